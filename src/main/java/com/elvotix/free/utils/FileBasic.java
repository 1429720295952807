package com.elvotix.free.utils;

import android.content.Context;
import android.os.Environment;

import com.elvotix.free.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Plain file helpers shared by the vault, the configs and the storage chooser.
 */
public class FileBasic {

	public static String getRandomFileName() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getFileExtension(String name) {
		int ind = name.lastIndexOf(".");
		return ind == -1 ? "" : name.substring(ind + 1);
	}

	public static String getFileNameNoExtension(String name) {
		int ind = name.lastIndexOf(".");
		return ind == -1 ? name : name.substring(0, ind);
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyDirectory(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			String[] children = src.list();
			if (children == null) {
				throw new IOException("Cannot list " + src);
			}
			for (String child : children) {
				copyDirectory(new File(src, child), new File(dst, child));
			}
		} else {
			copy(src, dst);
		}
	}

	/**
	 * Deletes a file or a whole folder tree. Returns whether f is gone.
	 */
	public static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return f.delete() || !f.exists();
	}

	public static boolean writeToFile(String dir, String name, byte[] content) {
		try {
			File d = new File(dir);
			d.mkdirs();
			OutputStream out = new FileOutputStream(new File(d, name));
			try {
				out.write(content);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the file's bytes, or null when it cannot be read.
	 */
	public static byte[] readTextFile(String dir, String name) {
		File f = new File(dir, name);
		try {
			InputStream in = new FileInputStream(f);
			try {
				byte[] data = new byte[(int) f.length()];
				int off = 0;
				for (int n; off < data.length && (n = in.read(data, off, data.length - off)) != -1;) {
					off += n;
				}
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Tries to create and remove a file in dir, since a folder's flags may not tell the truth on
	 * shared storage.
	 */
	public static boolean canWriteDir(File dir) {
		try {
			File probe = File.createTempFile("probe", null, dir);
			return probe.delete();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean canWriteDir(String dir) {
		return canWriteDir(new File(dir));
	}

	/**
	 * For example, 1536 gives "1.5 KB" and 3221225472 gives "3.0 GB".
	 */
	public static String calcSpace(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", size, units[unit]);
	}

	/**
	 * The external storage root, which outlives the app, then the app's own folder on each
	 * storage, which is removed with the app. The app folders are created here.
	 */
	public static ArrayList<Storage> getAllStorageLocations(Context ctx) {
		ArrayList<Storage> res = new ArrayList<Storage>();
		res.add(new Storage(Environment.getExternalStorageDirectory(), true));
		for (File f : ctx.getExternalFilesDirs(null)) {
			if (f != null) {
				f.mkdirs();
				res.add(new Storage(f, false));
			}
		}
		return res;
	}

	/**
	 * The names of the folders in path, sorted, or null when path cannot be listed.
	 */
	public static ArrayList<String> getListOfFolders(String path, boolean addBreakIn) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<String> res = new ArrayList<String>();
		for (File f : files) {
			if (f.isDirectory()) {
				res.add(f.getName());
			}
		}
		Collections.sort(res);
		return res;
	}
}
