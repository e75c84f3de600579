package com.selvoro.multishow.mswst.ui;

/**
 * Handles a back press for the live screens; doWork returns true when it consumed it.
 */
abstract class BackListener {
	abstract Boolean doWork();
}
