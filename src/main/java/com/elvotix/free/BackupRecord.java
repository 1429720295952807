/*
 * Holds one plain data row: an id, two path strings, an action code and a timestamp, all set by
 * the constructor and left public for direct change.
 */
package com.elvotix.free;

public class BackupRecord {
		public long id;
		public String file1;
		public String file2;
		public int action;
		public long tstamp;
		/**
		 * Action codes run from 1 to 7. The class checks none of them, so the constructor accepts
		 * any int as action.
		 */
		public static final int ACTION_FILE_ADD = 1;
		public static final int ACTION_FILE_REMOVE = 2;
		public static final int ACTION_FILE_MOVE = 3;
		public static final int ACTION_FOLDER_ADDED = 4;
		public static final int ACTION_FOLDER_RENAMED = 5;
		public static final int ACTION_FILE_RESTORE = 6;
		public static final int ACTION_FOLDER_RESTORE = 7;
		
		public BackupRecord(long id, String file1, String file2, int action, long tstamp) {
			this.id = id;
			this.file1 = file1;
			this.file2 = file2;
			this.action = action;
			this.tstamp = tstamp;
		}
}
