/*
 * Plain unit checks on HiddenFile: the type comes from the last extension, ignoring case, with an
 * unknown or missing extension giving FILE_TYPE_DOCUMENT, and long names are shortened for
 * display.
 */
package com.elvotix.free;

import static org.junit.Assert.*;

import org.junit.Test;

public class HiddenFileTest {

	private static int type(String name) {
		return new HiddenFile(name).getFileType();
	}

	@Test
	public void typeFollowsExtension() {
		assertEquals(HiddenFile.FILE_TYPE_IMAGE, type("a.JPG"));
		assertEquals(HiddenFile.FILE_TYPE_VIDEO, type("a.b.mp4"));
		assertEquals(HiddenFile.FILE_TYPE_AUDIO, type("a.flac"));
		assertEquals(HiddenFile.FILE_TYPE_DOC, type("a.docx"));
		assertEquals(HiddenFile.FILE_TYPE_PDF, type("a.pdf"));
		assertEquals(HiddenFile.FILE_TYPE_TXT, type("a.txt"));
		assertEquals(HiddenFile.FILE_TYPE_DOCUMENT, type("a.xyz"));
		assertEquals(HiddenFile.FILE_TYPE_DOCUMENT, type("README"));
	}

	@Test
	public void longNamesAreShortened() {
		assertEquals("abcdefghij.jpg", new HiddenFile("abcdefghij.jpg").getFormattedName());
		assertEquals("abcdefghijk.jpg", new HiddenFile("abcdefghijk.jpg").getFormattedName());
		// Up to 11 characters before the extension stay whole; a 12-character base becomes its
		// first 7, three dots and its last 2, so abcdefghijkl gives abcdefg...kl and
		// holiday_photo_2 gives holiday..._2.
		assertEquals("abcdefg...kl.jpg", new HiddenFile("abcdefghijkl.jpg").getFormattedName());
		assertEquals("holiday..._2.jpg", new HiddenFile("holiday_photo_2.jpg").getFormattedName());
	}
}
