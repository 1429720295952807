/*
 * Checks ConfigUtils: the main config is written encrypted and read back, and reading still works
 * after the file is deleted, which writes the file again. The additional config opens only with
 * the PIN it was written with, and mail addresses are validated.
 */
package com.elvotix.free;

import static org.junit.Assert.*;

import android.os.Environment;

import com.elvotix.free.utils.ConfigUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ConfigUtilsTest extends AppTest {

	/**
	 * A JSON text with passhash and pathToFiles that every read must return unchanged.
	 */
	private final String json = "{\"passhash\":\"81dc9bdb52d04dc20036dbd8313ed055\",\"pathToFiles\":\"/sdcard\"}";

	protected File config(String name) {
		return new File(Environment.getExternalStorageDirectory(), ".hideme/" + name);
	}

	@Test
	public void mainConfigRoundTripAndRestoreFromSettings() throws Exception {
		assertTrue(ConfigUtils.writeConfigAndEncrypt(app(), json));
		// The key name must not appear in the stored file, so what is written is not the raw JSON.
		assertFalse(new String(Files.readAllBytes(config(ConfigUtils.CONFIG_FILE_NAME).toPath()), "UTF-8").contains("passhash"));
		assertEquals(json, ConfigUtils.readConfigAndDecrypt(app()));

		// After the file is deleted, the read still returns the JSON and the file is back, so the
		// second read can work from it.
		assertTrue(config(ConfigUtils.CONFIG_FILE_NAME).delete());
		assertEquals(json, ConfigUtils.readConfigAndDecrypt(app()));
		assertTrue(config(ConfigUtils.CONFIG_FILE_NAME).isFile());
		assertEquals(json, ConfigUtils.readConfigAndDecrypt(app()));
	}

	@Test
	public void additionalConfigOpensOnlyWithItsPin() {
		String userPass = "0123456789abcdef0123456789abcdef";
		ConfigUtils.writeAddConfigAndEncrypt(app(), userPass, "1234");
		assertEquals(userPass, ConfigUtils.readAddConfigAndDecrypt(app(), "1234"));
		// A wrong PIN yields an empty string rather than an exception.
		assertEquals("", ConfigUtils.readAddConfigAndDecrypt(app(), "9999"));
	}

	@Test
	public void mailValidation() {
		// A plus tag and a hyphenated domain with several dots pass; a domain without a dot and
		// parentheses in the local part fail.
		assertTrue(ConfigUtils.isMailValid("john.doe+vault@mail.com"));
		assertFalse(ConfigUtils.isMailValid("john.doe@mail"));
		assertTrue(ConfigUtils.isMailValid("jane-1@mail.example-host.info"));
		assertFalse(ConfigUtils.isMailValid("jo(hn)@mail.com"));
	}
}
