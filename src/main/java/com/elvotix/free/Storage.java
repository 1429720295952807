/*
 * Pairs a storage directory with a flag that says whether it is permanent.
 */
package com.elvotix.free;

import java.io.File;

public class Storage {
	public File file;
	public boolean isPermanent;
	public Storage(File file, boolean isPermanent) {
		this.file = file;
		this.isPermanent = isPermanent;
	}
}
