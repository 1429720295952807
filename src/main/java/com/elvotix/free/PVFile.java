package com.elvotix.free;

/**
 * One entry of a local or Dropbox listing in BackupService.
 */
public class PVFile {

	public String path;
	public boolean isFolder;

	public PVFile(String path, boolean isFolder) {
		this.path = path;
		this.isFolder = isFolder;
	}

	public boolean isSame(PVFile other) {
		return isFolder == other.isFolder && path.equals(other.path);
	}
}
