/*
 * Tests the main screen with Gallery, a content provider registered under the media authority that
 * answers MediaStore image queries. Gallery keeps its rows and the selections of delete calls in
 * static lists, so install clears them before use and the asserts read them afterwards;
 * GalleryFolderTest uses it as well. The tests cover taking a photo through a camera intent and
 * encrypting it into the folder picked in the list, hiding a file handed over in Splash.URIS, and
 * recreating the cache folder that a restored vault lacks.
 */
package com.elvotix.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotix.free.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTest {

	/**
	 * The device's media store: images it was told of (id, path), newest last; the selections of
	 * the deletes it was sent. Scanning a file adds it, as the camera's file: URI is turned into one.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Each row is {id, absolute path}; the id is the list size plus one at insertion, so ids
		 * run 1, 2, 3 in the order files are added.
		 */
		static final List<Object[]> images = new ArrayList<Object[]>();
		static final List<String> deleted = new ArrayList<String>();

		static void install() {
			images.clear();
			deleted.clear();
			// Registered under media, MediaStore URIs resolve to this provider in the test.
			Robolectric.setupContentProvider(Gallery.class, "media");
		}

		/**
		 * Synchronized, like query and delete, so no row is appended while another call reads or
		 * appends to the lists.
		 */
		static synchronized Uri add(File f) {
			long id = images.size() + 1;
			images.add(new Object[] { id, f.getAbsolutePath() });
			// The returned URI is EXTERNAL_CONTENT_URI with the id appended, so the first file
			// added gets id 1.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(proj);
			// Only the exact EXTERNAL_CONTENT_URI gets rows, walked from the last added back to
			// the first, so results come newest first; any other URI gets an empty cursor with the
			// requested columns.
			for (int i = images.size() - 1; uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && i >= 0; i--) {
				Object[] row = new Object[proj.length];
				for (int j = 0; j < proj.length; j++) {
					// _id and date_added both take the id, so a later file also counts as newer by
					// date; _data gives the path, orientation gives 0, and any other column gives
					// the text Camera.
					row[j] = proj[j].equals("_id") || proj[j].equals("date_added") ? images.get(i)[0]
							: proj[j].equals("_data") ? images.get(i)[1] : proj[j].equals("orientation") ? 0 : "Camera";
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			// Every call is taken as a scan of the file named in arg: it adds a row and returns
			// its URI under EXTRA_STREAM.
			b.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return b;
		}

		@Override
		public synchronized int delete(Uri uri, String sel, String[] args) {
			// Only the selection is recorded, such as _id=1, and one row is always reported
			// deleted.
			deleted.add(sel);
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	/**
	 * Reads the TextView03 caption of row i in the folder list, such as Inbox (0).
	 */
	private static String line(MainScreen m, int i) {
		LinearLayout list = (LinearLayout) m.findViewById(R.id.list);
		return ((TextView) list.getChildAt(i).findViewById(R.id.TextView03)).getText().toString();
	}

	@Test
	public void photoFromCameraIsEncryptedIntoChosenFolder() throws Exception {
		register("1234");
		Gallery.install();
		String path = app().getPathToFiles();
		// A camera activity answering ACTION_IMAGE_CAPTURE in the default category is declared, so
		// the photo button finds an activity to start.
		ComponentName camera = new ComponentName("com.example.camera", "Camera");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, filter);

		MainScreen m = Robolectric.buildActivity(MainScreen.class).setup().get();
		LinearLayout list = (LinearLayout) m.findViewById(R.id.list);
		// A new vault lists exactly three empty folders in this order.
		assertEquals(3, list.getChildCount());
		assertEquals("Inbox (0)", line(m, 0));
		assertEquals("Wallet (0)", line(m, 1));
		assertEquals("Videos (0)", line(m, 2));

		// Clicking the Wallet row picks the folder the photo goes into.
		list.getChildAt(1).performClick();
		m.findViewById(R.id.photo).performClick();
		Intent take = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// the file: URI was scanned into the gallery; the camera writes to the item's file
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), take.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The test does the camera's part: it writes a red 60×40 JPEG into the file behind gallery
		// row 1.
		File out = new File((String) Gallery.images.get(0)[1]);
		Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream os = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		byte[] jpeg = Files.readAllBytes(out.toPath());
		// The cache file name carries a Wallet_ prefix; the rest is the name the photo gets inside
		// the vault.
		String name = out.getName().substring("Wallet_".length());

		// RESULT_OK starts the encryption behind a progress dialog; the loop idles the main looper
		// until the dialog closes or 5 s pass.
		shadowOf(m).receiveResult(take, Activity.RESULT_OK, null);
		File enc = new File(path, ".hideme/data/Wallet/" + name);
		File thumb = new File(path, ".hideme/data/Wallet/thumbs/" + name);
		long end = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(enc.exists() && thumb.exists() && thumb.length() > 0);
		assertEquals("Wallet (1)", line(m, 1));
		// The stored bytes differ from the JPEG, yet getImageFile below decrypts them back to
		// exactly those bytes.
		assertFalse(Arrays.equals(jpeg, Files.readAllBytes(enc.toPath())));
		// the gallery's copy of the photo, the cache file itself, is removed once encrypted
		assertEquals(Arrays.asList("_id=1"), Gallery.deleted);
		assertFalse(out.exists());
		String plain = new FileUtils(path, app().getUserPass()).getImageFile("Wallet", name);
		assertArrayEquals(jpeg, Files.readAllBytes(new File(plain).toPath()));
	}

	@Test
	public void sharedFileIsHiddenIntoInbox() throws Exception {
		register("1234");
		File shared = new File(app().getExternalFilesDir(null), "note.txt");
		Files.write(shared.toPath(), "secret".getBytes());
		// The file: URI goes in as a string under Splash.URIS.
		Intent i = new Intent(app(), MainScreen.class).putExtra(Splash.URIS, Uri.fromFile(shared).toString());
		MainScreen m = Robolectric.buildActivity(MainScreen.class, i).setup().get();
		// Opening the screen moves the file: the original is gone and Inbox holds and counts it.
		assertFalse(shared.exists());
		assertTrue(new File(app().getPathToFiles(), ".hideme/data/Inbox/note.txt").exists());
		assertEquals("Inbox (1)", line(m, 0));
	}

	@Test
	public void openingMakesTheCacheThatARestoredVaultLacks() throws Exception {
		register("1234");
		FileUtils fu = new FileUtils(app().getPathToFiles(), app().getUserPass());
		Files.write(fu.createCacheFile("Inbox", "r.jpg").toPath(), "photo".getBytes());
		fu.encryptPicture(app(), "Inbox", "r.jpg");
		// A restore brings back the configs and the data folders, not the cache.
		File cache = new File(app().getPathToFiles(), ".hideme/cache");
		for (File f : cache.listFiles()) {
			assertTrue(f.delete());
		}
		// The whole cache folder is removed, leaving only the configs and the encrypted data.
		assertTrue(cache.delete());

		// Just opening the screen must recreate the cache folder, and the photo must still decrypt
		// to its text.
		Robolectric.buildActivity(MainScreen.class).setup();
		assertTrue(cache.isDirectory());
		assertEquals("photo", new String(Files.readAllBytes(new File(fu.getImageFile("Inbox", "r.jpg")).toPath())));
	}
}
