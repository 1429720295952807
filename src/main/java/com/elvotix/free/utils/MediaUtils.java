/*
 * Collects the device's images and videos from MediaStore into one list, with images as MediaImage
 * carrying their orientation. The merged list is sorted by date added, newest first.
 */
package com.elvotix.free.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvotix.free.mediafiles.MediaFile;
import com.elvotix.free.mediafiles.MediaImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the device's images and videos from MediaStore, newest first.
 */
public class MediaUtils {

	public static ArrayList<MediaFile> getMediaFiles(Context ctx) {
		ArrayList<MediaFile> res = new ArrayList<MediaFile>();
		addFiles(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaFile.MEDIA_TYPE_IMAGE, res);
		addFiles(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaFile.MEDIA_TYPE_VIDEO, res);
		Collections.sort(res, new Comparator<MediaFile>() {
			@Override
			public int compare(MediaFile a, MediaFile b) {
				// Comparing b to a reverses the usual order, so a dateAdded of 200 sorts before
				// 100.
				return Long.compare(b.dateAdded, a.dateAdded);
			}
		});
		return res;
	}

	private static void addFiles(Context ctx, Uri uri, int mediaType, ArrayList<MediaFile> res) {
		boolean image = mediaType == MediaFile.MEDIA_TYPE_IMAGE;
		String[] proj = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME };
		if (image) {
			// Images need one extra column, so the projection is rebuilt with ORIENTATION at index
			// 4; indexes 0 to 3 mean the same for both kinds.
			proj = new String[] { proj[0], proj[1], proj[2], proj[3], MediaStore.Images.Media.ORIENTATION };
		}
		Cursor c = ctx.getContentResolver().query(uri, proj, null, null, null);
		// A null cursor, as when the provider cannot be reached, adds nothing to the list.
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				if (image) {
					res.add(new MediaImage(c.getLong(0), c.getString(1), c.getInt(4), c.getLong(2), c.getString(3)));
				} else {
					res.add(new MediaFile(c.getLong(0), c.getString(1), mediaType, c.getLong(2), c.getString(3)));
				}
			}
		} finally {
			c.close();
		}
	}
}
