package com.selvoro.multishow.mswst.ui;

/**
 * A single unit of work that reports success as a Boolean.
 */
abstract class BackListener {
	abstract Boolean doWork();
}
