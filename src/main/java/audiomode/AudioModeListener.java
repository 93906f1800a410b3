/*
 * Callbacks for showing or hiding a title icon and showing tip text.
 */
package audiomode;

public interface AudioModeListener {
	void showTitleIcon();

	void hideTitleIcon();

	void showTipsText(int stringResId);
}
