/*
 * Shows the vault's folders with their file counts, marks the chosen one, and offers the camera
 * and the gallery picker for that folder; Inbox is chosen at first. onCreate builds FileUtils from
 * the path and user pass held in MyApplication, so the session must be open before this screen
 * starts. Files shared into the app arrive as a comma-separated URI list in the Splash.URIS extra
 * and are hidden into Inbox.
 */
package com.elvotix.free;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotix.free.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The vault: its folders with their file counts, and the ways in: a photo, a video, or files
 * hidden from the gallery. Files shared to the app are hidden into Inbox when it opens.
 */
public class MainScreen extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication app = (MyApplication) getApplication();
		fUtils = new FileUtils(app.getPathToFiles(), app.getUserPass());
		fUtils.createCache();
		folder = "Inbox";
		findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraClicked(CAMERA_TAKE_PICTURE);
			}
		});
		findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraClicked(CAMERA_TAKE_VIDEO);
			}
		});
		findViewById(R.id.hide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainScreen.this, GalleryFolder.class);
				i.putExtra("FOLDER", folder);
				startActivity(i);
			}
		});
		// Shared files are hidden only on a fresh start; after a restore the same intent would
		// otherwise hide them a second time.
		if (savedInstanceState == null) {
			hideShared(getIntent().getStringExtra(Splash.URIS));
		}
	}

	/**
	 * uris is the comma-separated list that Splash builds from a share.
	 */
	private void hideShared(String uris) {
		if (uris == null) {
			return;
		}
		for (String s : uris.split(",")) {
			if (s.length() > 0) {
				fUtils.hideSimpleFile(this, "Inbox", new File(pathOf(Uri.parse(s))));
			}
		}
	}

	private String pathOf(Uri uri) {
		// file: URIs carry their path directly; any other URI is resolved through MediaStore's
		// DATA column, and a query with no row gives an empty path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadScreen();
	}

	@Override
	protected void reloadScreen() {
		LinearLayout list = (LinearLayout) findViewById(R.id.list);
		// The list is rebuilt from scratch on each call, including from onResume, so the counts
		// are current after returning from other screens.
		list.removeAllViews();
		ArrayList<String> folders = fUtils.getListOfSortedDataFolders(false);
		if (folders == null) {
			return;
		}
		for (final String f : folders) {
			View line = getLayoutInflater().inflate(R.layout.move_dialog_item, list, false);
			TextView name = (TextView) line.findViewById(R.id.TextView03);
			name.setText(f + " (" + fUtils.getFilesNum(f) + ")");
			name.setTextColor(getResources().getColor(f.equals(folder) ? R.color.purple_top : R.color.grey_text));
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Choosing a folder only redraws the list so that its name turns purple; the
					// photo, video and hide buttons then use the new folder.
					folder = f;
					reloadScreen();
				}
			});
			list.addView(line);
		}
	}

	@Override
	protected void onSituationChanged() {
	}
}
