/*
 * Checks FileUtils against a vault made by registration, working on the real folders under
 * .hideme. It covers folder order, creating, renaming and deleting folders, and hiding files so
 * that the stored bytes read back only through the cache with the same user pass. It also covers
 * hiding into a deleted folder, moving a file together with its thumb, and the separate data_fake
 * tree used in fake mode. Each test calls openVault first, because that is where the shared fu
 * field is set.
 */
package com.elvotix.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.elvotix.free.mediafiles.MediaFile;
import com.elvotix.free.mediafiles.MediaImage;
import com.elvotix.free.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class VaultFilesTest extends AppTest {

	/**
	 * Built in openVault from the registered vault's path and user pass; stays null until
	 * openVault runs.
	 */
	private FileUtils fu;

	/** A vault made through Registration1; returns the MainScreen it opens. */
	protected Activity openVault() {
		Registration1 r = register("1234");
		fu = new FileUtils(app().getPathToFiles(), app().getUserPass());
		// MainScreen is built from the intent that registration queued, so it opens with whatever
		// extras registration passed on.
		return Robolectric.buildActivity(MainScreen.class, shadowOf(r).getNextStartedActivity()).setup().get();
	}

	protected File data(String rel) {
		// Maps a path relative to the vault's .hideme folder, e.g. data("data/Inbox") is
		// <pathToFiles>/.hideme/data/Inbox.
		return new File(app().getPathToFiles() + "/.hideme/" + rel);
	}

	protected static File write(File f, String text) throws Exception {
		// Parents are made first, and Files.write truncates an existing file, so the same File can
		// be written again after a hide has moved it away.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void defaultFoldersComeFirstThenTheRestSorted() {
		openVault();
		fu.createFolder(app(), "Albums");
		fu.createFolder(app(), "Documents");
		fu.createFolder(app(), "Zeta");
		// Documents was already a default folder, so creating it again adds no second entry. The
		// defaults keep their fixed order, and only Albums and Zeta follow, sorted.
		assertEquals(Arrays.asList("Inbox", "Wallet", "Documents", "Videos", "Albums", "Zeta"), fu.getListOfSortedDataFolders(false));
	}

	@Test
	public void folderCreateRenameDelete() {
		openVault();
		fu.createFolder(app(), "Trips");
		// A new folder is made with its thumbs subfolder and counts no files.
		assertTrue(data("data/Trips/thumbs").isDirectory());
		assertEquals(0, fu.getFilesNum("Trips"));
		fu.renameFolder(app(), "Trips", "Holidays");
		assertFalse(fu.doesFolderExist("Trips"));
		assertTrue(data("data/Holidays/thumbs").isDirectory());
		assertTrue(fu.delete(app(), "Holidays"));
		assertFalse(fu.doesFolderExist("Holidays"));
	}

	@Test
	public void hiddenFileReadsBackOnlyWithItsUserPass() throws Exception {
		Activity main = openVault();
		String text = "my secret note, not for prying eyes";
		File src = write(new File(app().getPathToFiles(), "note.txt"), text);
		fu.hideSimpleFile(main, "Inbox", src);
		// The same source path is hidden twice; the second copy lands as note_1.txt because
		// note.txt is already in Inbox.
		fu.hideSimpleFile(main, "Inbox", write(src, "second"));
		assertFalse(src.exists());
		File stored = data("data/Inbox/note.txt");
		// The stored bytes differ from the plain text, so hiding did more than move the file.
		assertFalse(text.equals(new String(Files.readAllBytes(stored.toPath()), "UTF-8")));
		assertTrue(data("data/Inbox/note_1.txt").isFile());
		assertEquals(2, fu.getFilesNum("Inbox"));
		// Moving note.txt's time a minute into the future makes it the newest of the two, so
		// getLastFile has to pick it over note_1.txt.
		stored.setLastModified(System.currentTimeMillis() + 60000);
		assertEquals("note.txt", fu.getLastFile("Inbox"));

		fu.clearCache();
		assertEquals(0, data("cache").listFiles().length);
		// After the cache is emptied, getImageFile returns a path to a newly written plain copy,
		// which must match the original text.
		String plain = fu.getImageFile("Inbox", "note.txt");
		assertEquals(text, new String(Files.readAllBytes(new File(plain).toPath()), "UTF-8"));

		fu.clearCache();
		FileUtils other = new FileUtils(app().getPathToFiles(), "another-user-pass");
		File wrong = new File(other.getImageFile("Inbox", "note.txt"));
		// A FileUtils with another user pass may either write no file or write one with different
		// bytes; both outcomes pass.
		assertFalse(wrong.exists() && text.equals(new String(Files.readAllBytes(wrong.toPath()), "UTF-8")));
	}

	@Test
	public void hidingIntoAFolderThatIsGoneKeepsTheOriginals() throws Exception {
		Activity main = openVault();
		assertTrue(fu.delete(app(), "Wallet"));
		File note = write(new File(app().getPathToFiles(), "note.txt"), "note");
		fu.hideSimpleFile(main, "Wallet", note);
		assertTrue(note.exists());

		File photo = new File(app().getPathToFiles(), "DCIM/a.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		// The photo is a real 30x20 JPEG, so the HIDE_FILE_ERROR below comes from the missing
		// Wallet folder and not from an unreadable image.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		assertEquals(FileUtils.HIDE_FILE_ERROR, fu.hideFile(main, "Wallet", new MediaImage(1, photo.getPath(), 0, 0)));
		assertTrue(photo.exists());
		File video = write(new File(app().getPathToFiles(), "DCIM/v.mp4"), "video");
		assertEquals(FileUtils.HIDE_FILE_ERROR, fu.hideFile(main, "Wallet", new MediaFile(2, video.getPath(), MediaFile.MEDIA_TYPE_VIDEO, 0)));
		assertTrue(video.exists());
	}

	@Test
	public void moveTakesImageAndVideoThumbs() throws Exception {
		openVault();
		write(data("data/Inbox/a.jpg"), "img");
		write(data("data/Inbox/thumbs/a.jpg"), "thumb");
		write(data("data/Inbox/v.mp4"), "video");
		// A video's thumb is stored as a .jpg with the same base name, so v.mp4 pairs with
		// thumbs/v.jpg.
		write(data("data/Inbox/thumbs/v.jpg"), "vthumb");
		fu.moveFileWithThumb(app(), new HiddenFile("a.jpg"), "Inbox", "Wallet");
		fu.moveFileWithThumb(app(), new HiddenFile("v.mp4"), "Inbox", "Wallet");
		for (String f : new String[] { "a.jpg", "thumbs/a.jpg", "v.mp4", "thumbs/v.jpg" }) {
			assertTrue(f, data("data/Wallet/" + f).isFile());
			assertFalse(f, data("data/Inbox/" + f).exists());
		}
		// Thumbs are not counted: Wallet holds four moved files but counts two.
		assertEquals(2, fu.getFilesNum("Wallet"));
	}

	@Test
	public void fakeModeUsesTheDecoyTree() {
		openVault();
		fu.createFolder(app(), "Private");
		MyApplication.setFakeMode(true);
		// createDekoyFolders makes the data_fake tree while fake mode is on.
		fu.createDekoyFolders(app());
		assertTrue(data("data_fake/Inbox/thumbs").isDirectory());
		// In fake mode only the three decoy folders are listed, and folders from the real tree,
		// such as Private, are not seen.
		assertEquals(Arrays.asList("Inbox", "Wallet", "Videos"), fu.getListOfSortedDataFolders(false));
		assertFalse(fu.doesFolderExist("Private"));
		MyApplication.setFakeMode(false);
		// Turning fake mode off shows the real tree again, Private included.
		assertTrue(fu.doesFolderExist("Private"));
	}
}
