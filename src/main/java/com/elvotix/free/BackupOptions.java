/*
 * Shows backup settings: two toggles mirror the stored auto-backup and Wi-Fi-only flags, and two
 * buttons start BackupService in backup or restore mode, each with a toast. Every toggle change
 * writes 1 or 0 straight to DataStorage, so nothing is saved on leaving. onPause then starts
 * BackupService once more, without an OPTIONS extra.
 */
package com.elvotix.free;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

public class BackupOptions extends VersionStatusActivity {

	/**
	 * Left empty, so a change reported through this hook leaves the screen as it is.
	 */
	@Override
	protected void onSituationChanged() {
		
	}

	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.backup_options);
		
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Only a stored 1 shows a toggle as on, and any other value shows it off. The initial
		// states are set before the listeners are attached, so loading them writes nothing back to
		// DataStorage.
		if (DataStorage.getAutoBackupEnabled(BackupOptions.this) == 1) {
			((ToggleButton)findViewById(R.id.ToggleButton01)).setChecked(true);
		} else {
			((ToggleButton)findViewById(R.id.ToggleButton01)).setChecked(false);
		}
		
		if (DataStorage.getWifiOnlyEnabled(BackupOptions.this) == 1) {
			((ToggleButton)findViewById(R.id.ToggleButton02)).setChecked(true);
		} else {
			((ToggleButton)findViewById(R.id.ToggleButton02)).setChecked(false);
		}
		
		((ToggleButton)findViewById(R.id.ToggleButton01)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stored as 1 or 0, the same values the startup check reads.
				if (isChecked) {
					DataStorage.setAutoBackupEnabled(BackupOptions.this, 1);
				} else {
					DataStorage.setAutoBackupEnabled(BackupOptions.this, 0);
				}
			}
		});
		((ToggleButton)findViewById(R.id.ToggleButton02)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					DataStorage.setWifiOnlyEnabled(BackupOptions.this, 1);
				} else {
					DataStorage.setWifiOnlyEnabled(BackupOptions.this, 0);
				}
			}
		});
		((FrameLayout)findViewById(R.id.make)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each tap starts the service again, and the OPTIONS extra picks the mode.
				Intent in = new Intent(BackupOptions.this, BackupService.class);
				in.putExtra("OPTIONS", BackupService.STATE_BACKUP);
				startService(in);
				Toast.makeText(BackupOptions.this, getResources().getString(R.string.backup_process_started), Toast.LENGTH_LONG).show();
			}
		});
		((FrameLayout)findViewById(R.id.restore)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(BackupOptions.this, BackupService.class);
				in.putExtra("OPTIONS", BackupService.STATE_RESTORE);
				startService(in);
				Toast.makeText(BackupOptions.this, getResources().getString(R.string.restore_process_started), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void onPause() {
		super.onPause();
		// No OPTIONS extra is set, so BackupService gets a plain start each time this screen
		// leaves the foreground.
		Intent in = new Intent(this, BackupService.class);
		startService(in);
	}
}
