package kz.dorvaro.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Picks the en, ru or kz text of a localized row by the device language.
 */
public class L10nHelper {
	private static final String LANG_KZ = "kk";
	private static final String LANG_RU = "ru";
	private static final String LANG_EN = "en";

	/**
	 * Device language stored by init; null until then, and Locale.getDefault() is used instead.
	 */
	private static String sLanguage;

	public static void init(Context context) {
		sLanguage = context.getResources().getConfiguration().locale.getLanguage();
	}

	private static String getLanguage() {
		return sLanguage != null ? sLanguage : Locale.getDefault().getLanguage();
	}

	/**
	 * Base of the ORMLite rows Name and Image: it must hold no fields, only the language choice.
	 */
	public abstract static class Localizable {
		public abstract String getEn();

		public abstract String getRu();

		public abstract String getKz();

		/**
		 * Kazakh for "kk", English for "en", Russian (the catalog's main language) for "ru" and any
		 * other language. An empty text falls back to ru, then en, then kz; all empty gives "".
		 */
		public String localize() {
			String language = getLanguage();
			String text;
			if (LANG_KZ.equals(language)) {
				text = getKz();
			} else if (LANG_EN.equals(language)) {
				text = getEn();
			} else {
				text = getRu();
			}

			if (TextUtils.isEmpty(text))
				text = getRu();
			if (TextUtils.isEmpty(text))
				text = getEn();
			if (TextUtils.isEmpty(text))
				text = getKz();
			return text == null ? "" : text;
		}
	}
}
