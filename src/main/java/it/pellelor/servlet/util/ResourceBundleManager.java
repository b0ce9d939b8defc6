/*
 * Looks up localized strings, falling back to the key itself when no text is available.
 */
package it.pellelor.servlet.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceBundleManager {

	private ResourceBundle res;

	public ResourceBundleManager() {
	}

	public ResourceBundleManager(String baseName, Locale locale) {
		res = ResourceBundle.getBundle(baseName, locale);
	}

	public String getString(String code) {
		String value = null;
		try {
			value = res != null ? res.getString(code) : code;
		} catch (Exception e) {
		}
		// The key comes back when no bundle was loaded, the lookup threw, or the text is blank.
		// For example, a missing key err.x yields err.x.
		return value != null && value.trim().length() > 0 ? value : code;
	}
	
	public Locale getLocale() {
		return res != null ? res.getLocale() : null;
	}
}
