/*
 * Hides gallery photos through GalleryFolder. Two JPEGs are written to DCIM and added to
 * MainScreenTest.Gallery, both are selected, the lock button is pressed and textView3 in the
 * dialog is clicked. The test then waits for the screen to finish and checks that the photos are
 * in the vault's Inbox and that their media rows were deleted.
 */
package com.elvotix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class GalleryFolderTest extends AppTest {

	@Test
	public void checkedGalleryImagesAreHiddenAndRemoved() throws Exception {
		register("1234");
		MainScreenTest.Gallery.install();
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		File[] photos = { new File(dcim, "a.jpg"), new File(dcim, "b.jpg") };
		for (File f : photos) {
			FileOutputStream out = new FileOutputStream(f);
			// Real JPEG data is written, since two thumbnails are expected in the vault
			// afterwards.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			MainScreenTest.Gallery.add(f);
		}

		Intent i = new Intent(app(), GalleryFolder.class).putExtra("FOLDER", "Inbox");
		GalleryFolder g = Robolectric.buildActivity(GalleryFolder.class, i).setup().get();
		// One click on imageView4 brings the selection count in textView1 to 2.
		g.findViewById(R.id.imageView4).performClick();
		assertEquals("2", ((TextView) g.findViewById(R.id.textView1)).getText().toString());
		g.findViewById(R.id.lock).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.textView3).performClick();
		// The hiding finishes asynchronously; the loop idles the main looper every 20 ms for up to
		// 5 s so posted work runs and the activity can finish.
		long end = System.currentTimeMillis() + 5000;
		while (!g.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(g.isFinishing());
		File inbox = new File(app().getPathToFiles(), ".hideme/data/Inbox");
		// Inbox then holds the two hidden photos and the thumbs folder.
		assertEquals(3, inbox.list().length);
		assertEquals(2, new File(inbox, "thumbs").list().length);
		assertFalse(photos[0].exists() || photos[1].exists());
		// Deletes arrive newest id first, the same order Gallery.query lists rows in.
		assertEquals(Arrays.asList("_id=2", "_id=1"), MainScreenTest.Gallery.deleted);
	}
}
