package com.selvoro.multishow.mswst;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
