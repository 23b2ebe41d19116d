/*
 * Loads the messages bundle once per instance, for one locale, and then answers label lookups by
 * key.
 */
package org.garravio.core;

import java.util.ResourceBundle;

/**
 * The labels of one SchedulerRuntime.Locale, from the bundle org/garravio/core/messages.
 */
class LocaleStrings {

	private final ResourceBundle bundle;

	LocaleStrings(SchedulerRuntime.Locale locale) {
		// The locale value must be a language and a country joined by '_'. A value with no '_'
		// makes index 1 throw ArrayIndexOutOfBoundsException.
		String[] languageAndCountry = locale.getValue().split("_");
		bundle = ResourceBundle.getBundle("org.garravio.core.messages", new java.util.Locale(languageAndCountry[0], languageAndCountry[1]));
	}

	String getString(String key) {
		// ResourceBundle throws MissingResourceException for a key that the bundle lacks.
		return bundle.getString(key);
	}
}
