/*
 * Enum of preference keys, with string constants for the noon and night themes.
 */
package yuku.morneve.app.storage;

public enum Prefkey {
	theme,
	appLastStopped,
	textSizeRelative;

	public static final String THEME_NOON = "noon";
	public static final String THEME_NIGHT = "night";
}
