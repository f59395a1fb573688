/*
 * Builds once, at class load, a sorted table of the JVM's available locales keyed by a readable
 * label, and maps a label back to its language and country.
 */
package mellano.uamsimpl.tools.log.edit;

import java.util.Locale;
import java.util.TreeMap;

/**
 * The locales a message can be written for: display name -> {language, country}.
 */
class LocaleProvider {

	private static final TreeMap locales = new TreeMap();

	static {
		Locale[] all = Locale.getAvailableLocales();
		// Locales with no language (the root locale) or with a variant are skipped; fr_FR, for
		// example, gets the key "French (France) [fr_FR]".
		for (int i = 0; i < all.length; i++)
			if (all[i].getLanguage().length() > 0 && all[i].getVariant().length() == 0)
				locales.put(all[i].getDisplayName(Locale.ENGLISH) + " [" + all[i] + "]",
						new String[] {all[i].getLanguage(), all[i].getCountry()});
	}

	static Object[] listKeys() {
		return locales.keySet().toArray();
	}

	static String[] keyValues(String key) {
		return (String[]) locales.get(key);
	}

	/**
	 * Gives "de" for ("de", "") or ("de", null), and "de_AT" when the country is "AT".
	 */
	static String getLocaleName(String language, String country) {
		return (country == null || country.length() == 0) ? language : language + "_" + country;
	}
}
