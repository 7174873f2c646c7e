package net.cybefen.esrigeocoder.kettle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the dialog's texts from messages/messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "net.cybefen.esrigeocoder.kettle.messages.messages";

	/**
	 * A key missing from the bundle comes back as !key!.
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
