/*
 * Reads the bubble switch setting, which is on unless stored as false.
 */
package bubble;

import com.veldania.priritor.utils.SettingsPrefs;

public class BubbleSettings {
	public static boolean isBubbleEnabled() {
		return SettingsPrefs.getBoolean("bubbleSwitch", true);
	}
}
