package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of the Fabric crash-reporting service: nothing is collected.
 */
public class Crashlytics {
}
