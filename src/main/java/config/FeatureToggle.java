/*
 * Holds app-wide switches for the status bar mode and the float window, read through static
 * getters.
 */
package config;

// Plain static switches, so that a test can set them.
public class FeatureToggle {
	public static final int STATUS_BAR_SYSTEM = 0;
	public static final int STATUS_BAR_CUSTOM = 1;

	/**
	 * Defaults are the system status bar and the float window off.
	 */
	public static int statusBarMode = STATUS_BAR_SYSTEM;
	public static boolean floatWindowEnabled = false;

	public static int getStatusBarMode() {
		return statusBarMode;
	}

	public static boolean isFloatWindowEnabled() {
		return floatWindowEnabled;
	}
}
