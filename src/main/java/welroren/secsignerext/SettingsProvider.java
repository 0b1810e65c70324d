package welroren.secsignerext;

/**
 * Provides the desktop signer's settings, as read from its settings file.
 */
public interface SettingsProvider {

	MenuLayoutMetrics getSettings();
}
