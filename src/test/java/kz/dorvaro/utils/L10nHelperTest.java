/*
 * Checks that Name.localize picks the text of the device's language: English for "en", Russian for
 * "ru", the kz text for "kk", and Russian for any other language.
 */
package kz.dorvaro.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import kz.dorvaro.entities.Name;

@RunWith(RobolectricTestRunner.class)
public class L10nHelperTest {

	@After
	public void tearDown() {
		// L10nHelper keeps the language in a static field, so it is cleared after each test to
		// keep other tests in the JVM from inheriting it.
		ReflectionHelpers.setStaticField(L10nHelper.class, "sLanguage", null);
	}

	@Test
	public void namesFollowTheDeviceLanguageWithKkForKazakhAndRussianForOthers() {
		Name name = new Name();
		name.en = "Banks";
		name.ru = "Банки";
		name.kz = "Банктер";
		String[][] cases = { { "en", "Banks" }, { "ru", "Банки" }, { "kk", "Банктер" }, { "de", "Банки" } };
		for (String[] c : cases) {
			// The locale qualifier is changed before init is called again, so each case makes the
			// helper take up the new language.
			RuntimeEnvironment.setQualifiers(c[0]);
			L10nHelper.init(RuntimeEnvironment.getApplication());
			assertEquals(c[0], c[1], name.localize());
		}
		name.kz = "";
		assertEquals("an empty text falls back to ru", "Банки", name.localize());
	}
}
