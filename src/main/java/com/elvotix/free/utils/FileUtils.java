/*
 * Keeps media and other files in a hidden, encrypted store under a ".hideme" folder, and brings
 * them back out on demand. To hide a file, it copies the original into a plain cache, builds a
 * JPEG thumbnail there, encrypts both into a data folder and its "thumbs" subfolder, logs each
 * change through DBEngine, and then removes the original and its MediaStore row. Reads go the
 * other way: the encrypted file is decrypted into the cache once, and later calls reuse that
 * cached copy until clearCache. Every data path goes through getDataFolder, so the active mode
 * decides which tree is used, while the cache is shared by both.
 */
package com.elvotix.free.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elvotix.free.DBEngine;
import com.elvotix.free.HiddenFile;
import com.elvotix.free.MyApplication;
import com.elvotix.free.mediafiles.MediaFile;
import com.elvotix.free.mediafiles.MediaFolder;
import com.elvotix.free.mediafiles.MediaImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtils {
	/**
	 * Name of the root folder that the constructor appends to the base path.
	 */
	public static final String MAIN_FOLDER_NAME = ".hideme";
	private final static String REAL_DATA_FOLDER="data";
	private final static String FAKE_DATA_FOLDER="data_fake";
	
	/**
	 * Checked on every call, so switching the mode at runtime sends later path lookups to the
	 * other tree, "data" or "data_fake".
	 */
	public String getDataFolder(){
		if(MyApplication.isModeFake()){
			return FAKE_DATA_FOLDER;
		}
		else{
			return REAL_DATA_FOLDER;
		}
	}
	
	/**
	 * An empty ".nomedia" file in the root makes the Android media scanner skip the folder tree. A
	 * failure to create it is only printed.
	 */
	public void createNoMedia(){
		File f = new File(pathToAppFolder,".nomedia");
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always ends with "/.hideme/". For example, the base "/sdcard" becomes "/sdcard/.hideme/",
	 * and pathToCache becomes "/sdcard/.hideme/cache/".
	 */
	private String pathToAppFolder;
	private String pathToCache;
	/**
	 * Passed to CryptBasic.get192Key on each encrypt and decrypt call. No key is stored.
	 */
	private String userPassword;
	
	/**
	 * The slash check stops a base with or without a trailing "/" from producing a double or a
	 * missing separator.
	 */
	public FileUtils(String path, String pass){
		pathToAppFolder = path;
		if(!pathToAppFolder.endsWith("/")){
			pathToAppFolder += "/";
		}
		pathToAppFolder += MAIN_FOLDER_NAME+"/";
		pathToCache = pathToAppFolder+"cache/";
		userPassword = pass;
	}
	

	/**
	 * Results of hideImage, hideVideo and hideFile. SUCCESS_CANT_REMOVE means the file was hidden
	 * but its original could not be deleted.
	 */
	public static final int HIDE_FILE_SUCCESS_REMOVED = 1;
	public static final int HIDE_FILE_SUCCESS_CANT_REMOVE = 2;
	public static final int HIDE_FILE_ERROR = 3;
	
	/**
	 * Decrypts the file into the cache, copies it to the target media folder, and removes the
	 * hidden copy only if that copy matches in length. If the copy throws, the method returns and
	 * the hidden file stays in place.
	 */
	public void unhideFile(Context ctx, String folder, HiddenFile hf, MediaFolder mf) {
		File from;
		// Videos go through video decryption. Every other type goes through the image path.
		if(hf.getFileType()==HiddenFile.FILE_TYPE_VIDEO){
			from = new File(getVideoFile(folder, hf.getFileName()));
		}
		else{
			 from = new File(getImageFile(folder, hf.getFileName()));
		}
		File to = new File(mf.getPathToFolder(), hf.getFileName());
		
		try {
			FileBasic.copy(from, to);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The length check compares the decrypted cache file with the copy, so a short write keeps
		// the hidden original.
		if(to.exists() && from.length()==to.length()){
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(new File(mf.getPathToFolder(), hf.getFileName()));
			mediaScanIntent.setData(contentUri);
			ctx.sendBroadcast(mediaScanIntent);
			// The HiddenFile overload is used, so the thumbnail is deleted under the name that
			// matches the file type.
			deleteFile(ctx, folder, hf);
		}
	}
	
	private boolean fileExistsInFolder(String folder, String fName){
		File toFile = new File(getPathToFolder(folder),fName);
		return toFile.exists();
	}
	
	/**
	 * Example: for folder "Inbox" in real mode, this gives "/sdcard/.hideme/data/Inbox".
	 */
	private String getPathToFolder(String folder){
		return pathToAppFolder+getDataFolder()+"/"+folder;
	}
	
	private String getPathToFile(String folder, String fileName){
		return getPathToFolder(folder)+"/"+fileName;
	}
	
	private String getPathToThumb(String folder, String fileName){
		return getPathToFolder(folder)+"/thumbs/"+fileName;
	}
	
	/**
	 * Cache entries are flattened into one directory by prefixing the folder name. For example,
	 * "Inbox" and "a.jpg" give "cache/Inbox_a.jpg", and the thumbnail gives
	 * "cache/Inbox_thumb_a.jpg".
	 */
	public String getPathToCacheFile(String folder, String fileName){
		return pathToCache+folder+"_"+fileName;
	}
	
	private String getPathToCacheThumb(String folder, String fileName){
		return pathToCache+folder+"_thumb_"+fileName;
	}

	/**
	 * A failure is passed on, so that callers keep the source.
	 */
	public void encryptPicture(Context ctx, String folder, String fName) throws Exception {
		try {
			// Reads the plain cache copy and writes the encrypted result into the data folder. The
			// DB event is logged only if encryption returns without an exception.
			CryptBasic.encrypt(getPathToCacheFile(folder, fName), getPathToFile(folder, fName), CryptBasic.get192Key(userPassword));
			DBEngine.getInstance(ctx).addEventFileAdded(getPathToFile(folder, fName));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public void encryptVideo(Context ctx, String folder, String fName) throws Exception {
		try {
			// Same flow as encryptPicture, but it goes through CryptBasic's video routines.
			CryptBasic.encryptVideo(getPathToCacheFile(folder, fName), getPathToFile(folder, fName), CryptBasic.get192Key(userPassword));
			DBEngine.getInstance(ctx).addEventFileAdded(getPathToFile(folder, fName));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public void encryptThumb(Context ctx, String folder, String fName) {
		try {
			// Errors are swallowed here, so a failed thumbnail does not make hideImage or
			// hideVideo report an error.
			CryptBasic.encrypt(getPathToCacheThumb(folder, fName), getPathToThumb(folder, fName), CryptBasic.get192Key(userPassword));
			DBEngine.getInstance(ctx).addEventFileAdded(getPathToThumb(folder, fName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getVideoFile(String folder, String fName) {
		File f = new File(pathToCache,folder+"_"+fName);
		// An existing cache file is returned without decrypting again. If decryption fails, the
		// cache path is still returned even though the file may not exist.
		if(!f.exists()){
			try {
				CryptBasic.decryptVideo(getPathToFile(folder, fName), getPathToCacheFile(folder, fName), CryptBasic.get192Key(userPassword));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getPathToCacheFile(folder, fName);
	}
	

	public String getImageFile(String folder, String fName) {
		File f = new File(pathToCache,folder+"_"+fName);
		Log.w("Getting file", f.getAbsolutePath());
		// The existence test uses the same name that getPathToCacheFile builds, so a decrypted
		// image is reused on later reads.
		if(!f.exists()){
			try {
				CryptBasic.decrypt(getPathToFile(folder, fName), getPathToCacheFile(folder, fName), CryptBasic.get192Key(userPassword));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			Log.w("File exists", f.getAbsolutePath());
		}
		return getPathToCacheFile(folder, fName);
	}
	
	public String getImageThumb(String folder, String fName) {
		// This mirrors getPathToCacheThumb, so the check and the decrypt target point at the same
		// file.
		File f = new File(pathToCache,folder+"_thumb_"+fName);
		if(!f.exists()){
			try {
				CryptBasic.decrypt(getPathToThumb(folder, fName), getPathToCacheThumb(folder, fName), CryptBasic.get192Key(userPassword));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getPathToCacheThumb(folder, fName);
	}
	
	public boolean doesFolderExist(String folderName) {
		File f = new File(getPathToFolder(folderName));
		return f.exists();
	}
	
	public void createFolder(Context ctx, String folderName) {
		// A single mkdirs call on the "thumbs" path creates both the folder and its thumbs
		// subfolder.
		File f = new File(getPathToFolder(folderName)+"/thumbs");
		f.mkdirs();
		DBEngine.getInstance(ctx).addEventFolderAdded(getPathToFolder(folderName)+"/thumbs");
	}
	
	public void renameFolder(Context ctx, String oldName, String newName) {
		File f = new File(getPathToFolder(oldName));
		File nf = new File(getPathToFolder(newName));
		// The return value of renameTo is not checked, so the DB event is logged even if the
		// rename did not happen.
		f.renameTo(nf);
		DBEngine.getInstance(ctx).addEventFolderRenamed(getPathToFolder(oldName),getPathToFolder(newName));
	}
	
	
	/**
	 * Also creates the cache directory, which every hide and read path writes into.
	 */
	public void createDefaultFolders(Context ctx) {
		createFolder(ctx, "Inbox");
		createFolder(ctx, "Wallet");
		createFolder(ctx, "Videos");
		File cf = new File(pathToCache);
		cf.mkdirs();	
	}
	
	/**
	 * Same steps as createDefaultFolders. The folders land in whichever data tree is active when
	 * it is called.
	 */
	public void createDekoyFolders(Context ctx) {
		createFolder(ctx, "Inbox");
		createFolder(ctx, "Wallet");
		createFolder(ctx, "Videos");
		File cf = new File(pathToCache);
		cf.mkdirs();	
	}
	
	public boolean doesHideFolderExist() {
		// Uses canWrite, so an existing but read-only folder also returns false.
		File f = new File(pathToAppFolder);
		return f.canWrite();
	}
	
	public String getPathToDataFolders() {
		return pathToAppFolder+getDataFolder()+"/";
	}
	
	public ArrayList<String> getListOfDataFolders(boolean addBreakIn) {
		return FileBasic.getListOfFolders(pathToAppFolder+getDataFolder()+"/", addBreakIn);
	}

	/**
	 * Moves every matching entry to index 0 and leaves the list unchanged when the name is absent.
	 */
	private static void addFolderToStart(ArrayList<String> list, String folder){
		for(int i=0; i<list.size(); i++){
			if(list.get(i).equals(folder)){
				list.remove(i);
				list.add(0, folder);
			}
		}
	}
	
	/**
	 * Each call puts its folder in front, so the calls run in reverse order. The result starts
	 * Inbox, Wallet, Documents, Videos, followed by the other folders in their original order.
	 */
	public ArrayList<String> getListOfSortedDataFolders(boolean addBreakIn) {
		ArrayList<String> res = getListOfDataFolders(addBreakIn);
		if(res!=null){
			addFolderToStart(res, "Videos");
			addFolderToStart(res, "Documents");
			addFolderToStart(res, "Wallet");
			addFolderToStart(res, "Inbox");
		}
		return res;
	}
	
	/**
	 * The main file and its thumbnail are renamed separately, and each move is logged. The rename
	 * results are not checked.
	 */
	public void moveFileWithThumb(Context ctx, HiddenFile hf, String oldFolder, String newFolder){
		File from = new File(getPathToFile(oldFolder, hf.getFileName()));
		File to = new File(getPathToFile(newFolder, hf.getFileName()));
		from.renameTo(to);
		DBEngine.getInstance(ctx).addEventFileMoved(getPathToFile(oldFolder, hf.getFileName()), getPathToFile(newFolder, hf.getFileName()));
		
		// Image thumbs share the file name. Video thumbs use the base name plus ".jpg".
		if(hf.getFileType()==HiddenFile.FILE_TYPE_IMAGE){
			from = new File(getPathToThumb(oldFolder, hf.getFileName()));
			to = new File(getPathToThumb(newFolder, hf.getFileName()));
			from.renameTo(to);
			DBEngine.getInstance(ctx).addEventFileMoved(getPathToThumb(oldFolder, hf.getFileName()),getPathToThumb(newFolder, hf.getFileName()));
		}
		else if(hf.getFileType()==HiddenFile.FILE_TYPE_VIDEO){
			String fName = hf.getFileNameNoExtension()+".jpg";
			from = new File(getPathToThumb(oldFolder, fName));
			to = new File(getPathToThumb(newFolder, fName));
			from.renameTo(to);
			DBEngine.getInstance(ctx).addEventFileMoved(getPathToThumb(oldFolder, fName),getPathToThumb(newFolder, fName));
		}
	}
	
	/**
	 * Example: a folder holding the thumbs subfolder and 3 files lists 4 entries and returns 3. An
	 * empty listing returns 0 through Math.max.
	 */
	public int getFilesNum(String folder){
		File f = new File(getPathToFolder(folder));
		if(f.listFiles()!=null){
			// the thumbs subfolder is not counted
			return Math.max(0, f.listFiles().length-1);
		}
		else{
			return 0;
		}
	}
	
	/**
	 * The removal event is logged before the delete is tried, whatever the delete returns.
	 */
	public boolean delete(Context ctx, String folder){
		File f = new File(getPathToFolder(folder));
		DBEngine.getInstance(ctx).addEventFileRemoved(getPathToFolder(folder));
		return FileBasic.delete(f);
	}

	public File createCacheFile(String folder, String fileName){
		return new File(getPathToCacheFile(folder, fileName));
	}

	public void renameCacheFile(String folder, String fileName, String newName){
		File file = new File(getPathToCacheFile(folder, fileName));
		file.renameTo(new File(getPathToCacheFile(folder, newName)));
	}
	
	/**
	 * Finds the largest power of two that still keeps both halved dimensions above the request.
	 * Example: a 4000x3000 image with a 360x270 request has halves of 2000 and 1500. These divide
	 * to 2000, 1000 and 500 (all above 360) and to 1500, 750 and 375 (all above 270), so the loop
	 * stops at 8.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public void makeThumbForImage(String folder, String fName, Activity act){
		int screenWid = ScreenUtils.getOneThird(act);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the bounds into options, so the full bitmap is not loaded just
		// to measure it.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(getPathToCacheFile(folder, fName), options);
		int width = options.outWidth;
		int height = options.outHeight;
		// The target height keeps the aspect ratio at one third of the screen width. For example,
		// a 4000x3000 image with a width of 360 gives 270.
		options.inSampleSize = calculateInSampleSize(options, screenWid, height*screenWid/width);
		options.inJustDecodeBounds = false;
		// The second pass decodes a subsampled bitmap, which is then cropped and scaled to exactly
		// the target size.
		Bitmap bit = BitmapFactory.decodeFile(getPathToCacheFile(folder, fName), options);
		
		Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bit, screenWid, height*screenWid/width);

		// Written to the cache thumb path, where encryptThumb later reads it.
		File file = new File(getPathToCacheThumb(folder, fName));
		if(file.exists()){
			file.delete();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			thumbImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			try { if(out!=null) out.close(); } catch(IOException e){}
		}
		bit.recycle();
		System.gc();
	}
	
	/**
	 * Returns the name of the newest regular file in the folder, or null when there are no entries
	 * or only directories such as thumbs.
	 */
	public String getLastFile(String folder){
	    String s = null;
		File dir = new File(getPathToFolder(folder));
	    File[] files = dir.listFiles();
	    if(files == null || files.length == 0){
	        return s;
	    }
	    else {
	        File lastModifiedFile = null;
	        int i =0;
	        // The first regular file seeds the comparison, so the thumbs directory is never
	        // chosen.
	        while(i<files.length){
	            if(files[i].isFile()){
	                lastModifiedFile = files[i];
	                break;
	            }
	            i++;
	        }
	        for (int f = i; f < files.length; f++) {
	            if (files[f].isFile()) {
	                if(lastModifiedFile.lastModified() < files[f].lastModified()){
	                    lastModifiedFile = files[f];
	                }
	            }
	        }
	    if(lastModifiedFile!=null){
	    	s = lastModifiedFile.getName();
	    }
	    return s;    
	    }
	}
	
	/**
	 * Lists only regular files, so the thumbs subfolder itself is left out.
	 */
	public ArrayList<String> getListOfThumbs(String folder){
		ArrayList<String> res = new ArrayList<String>();
		File dir = new File(getPathToFolder(folder));
		File[] files = dir.listFiles();
		if(files!=null){
			for(int i=0; i<files.length; i++){
				if(files[i].isFile()){
					res.add(files[i].getName());
				}
			}
		}
		return res;
	}
	
	/**
	 * Each HiddenFile is built from the stored name and its modification time.
	 */
	public ArrayList<HiddenFile> getListOfFilesInFolder(String folder){
		ArrayList<HiddenFile> res = new ArrayList<HiddenFile>();
		File dir = new File(getPathToFolder(folder));
		File[] files = dir.listFiles();
		if(files!=null){
			for(int i=0; i<files.length; i++){
				if(files[i].isFile()){
					res.add(new HiddenFile(files[i].getName(), files[i].lastModified()));
				}
			}
		}
		return res;
	}
	
	/**
	 * Deletes only regular files, so decrypted copies in the cache are removed and the cache
	 * directory stays.
	 */
	public void clearCache(){
		File dir = new File(pathToCache);
		File[] files = dir.listFiles();
		if(files!=null){
			for(int i=0; i<files.length; i++){
				if(files[i].isFile()){
					files[i].delete();
				}
			}
		}
	}


	/**
	 * Assumes the thumbnail has the same name as the file, which is how image thumbnails are
	 * stored.
	 */
	public void deleteFile(Context ctx, String folder, String fileName) {
		new File(getPathToFile(folder, fileName)).delete();
		DBEngine.getInstance(ctx).addEventFileRemoved(getPathToFile(folder, fileName));
		new File(getPathToThumb(folder, fileName)).delete();
		DBEngine.getInstance(ctx).addEventFileRemoved(getPathToThumb(folder, fileName));
	}
	
	/**
	 * Picks the thumbnail name by type. Images use the same name, and videos use the base name
	 * plus ".jpg", as in moveFileWithThumb.
	 */
	public void deleteFile(Context ctx, String folder, HiddenFile hf) {
		new File(getPathToFile(folder, hf.getFileName())).delete();
		DBEngine.getInstance(ctx).addEventFileRemoved(getPathToFile(folder, hf.getFileName()));
		if(hf.getFileType()==HiddenFile.FILE_TYPE_IMAGE){
			new File(getPathToThumb(folder, hf.getFileName())).delete();
			DBEngine.getInstance(ctx).addEventFileRemoved(getPathToThumb(folder, hf.getFileName()));
		}
		else if(hf.getFileType()==HiddenFile.FILE_TYPE_VIDEO){
			new File(getPathToThumb(folder, hf.getFileNameNoExtension()+".jpg")).delete();

			DBEngine.getInstance(ctx).addEventFileRemoved(getPathToThumb(folder, hf.getFileNameNoExtension()+".jpg"));
		}
	}
	
	public void deleteVideoFile(String folder, String fileName) {
		new File(getPathToFile(folder, fileName)).delete();
		// Replaces the last three characters with "jpg". For example, "clip.mp4" maps to the
		// thumbnail "clip.jpg". No DB events are logged here.
		new File(getPathToThumb(folder, fileName.substring(0, fileName.length()-3)+"jpg")).delete();
	}

	public void createCache() {
		File f = new File(pathToCache);
		f.mkdirs();
	}

	
	/**
	 * Stores the image under a random name so hidden files do not carry their original names.
	 */
	public int hideImage(Activity act, String folder, MediaImage mf) {
		int result;
		String ext = FileBasic.getFileExtension(mf.data);
		String fName = FileBasic.getRandomFileName()+"."+ ext;
		File file = createCacheFile(folder, fName);
		try {
			FileBasic.copy(new File(mf.data), file);
			if(mf instanceof MediaImage){
				// Rotation is baked into the pixels before the thumbnail and encryption steps, so
				// both come out upright.
				if (mf.orientation != 0) {
					try {
						Matrix matrix = new Matrix();
						matrix.postRotate(mf.orientation);
						Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						FileOutputStream fOut = new FileOutputStream(file.getAbsolutePath());
						boolean written;
						if(ext.equals("png")){
							written = bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
						}
						else{
							written = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
						}
						fOut.flush();
						fOut.close();
						bmp.recycle();
						if(!written) throw new IOException("Rotated image not written");
						// After re-encoding, any type other than PNG or JPEG holds JPEG data. It
						// is copied under a new random ".jpg" name, and the old cache copy is
						// deleted.
						if(!(ext.equals("jpg") || ext.equals("png"))){
							ext="jpg";
							fName = FileBasic.getRandomFileName()+"."+ ext;
							File file1 = createCacheFile(folder, fName);
							FileBasic.copy(file, file1);
							file.delete();
						}
		        	} catch (IOException e) {
		        		// The cache copy was being rewritten, so it is not hidden.
		        		throw e;
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
				}
				System.gc();
				makeThumbForImage(folder, fName, act);
				// A failure here escapes to the outer catch and gives HIDE_FILE_ERROR, so the
				// original is not deleted.
				encryptPicture(act.getApplicationContext(), folder, fName);
				encryptThumb(act.getApplicationContext(), folder, fName);
				
				File gFile = new File(mf.data);
				// The original and its MediaStore row by id are removed only when the parent
				// directory is writable. Otherwise the file stays hidden and visible at once.
				if(FileBasic.canWriteDir(gFile.getParent())){
					gFile.delete();
					ContentResolver cr = act.getContentResolver();
					cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID+"="+mf.id, null);
					result = FileUtils.HIDE_FILE_SUCCESS_REMOVED;
				}
				else{
					result = FileUtils.HIDE_FILE_SUCCESS_CANT_REMOVE;
				}
			}
			else{
				result = FileUtils.HIDE_FILE_ERROR;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			result = FileUtils.HIDE_FILE_ERROR;
		}
		return result;
	}

	public int hideVideo(Activity act, String folder, MediaFile mf) {
		int result;
		String ext = FileBasic.getFileExtension(mf.data);
		String fNameNoExt = FileBasic.getRandomFileName();
		String fName = fNameNoExt+"."+ ext;
		// The video keeps its extension. Its thumbnail takes the same random base with ".jpg".
		File file = createCacheFile(folder, fName);
		try {
			FileBasic.copy(new File(mf.data), file);
			System.gc();
			
			makeThumbForVideo(act, folder, fName);
			
			encryptVideo(act.getApplicationContext(), folder, fName);
			
			// The thumb name matches what makeThumbForVideo wrote, which is the name
			// moveFileWithThumb and deleteFile look for.
			encryptThumb(act.getApplicationContext(), folder, fNameNoExt+".jpg");
			File gFile = new File(mf.data);
			if(FileBasic.canWriteDir(gFile.getParent())){
				gFile.delete();
				ContentResolver cr = act.getContentResolver();
				cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID+"="+mf.id, null);
				result = FileUtils.HIDE_FILE_SUCCESS_REMOVED;
			}
			else{
				result = FileUtils.HIDE_FILE_SUCCESS_CANT_REMOVE;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			result = FileUtils.HIDE_FILE_ERROR;
		}
		return result;
	}
	

	public void makeThumbForVideo(Activity act, String folder, String fName){
		// Builds a mini-kind frame thumbnail from the plain cache copy, so it must run before the
		// cache copy is removed.
		Bitmap b = ThumbnailUtils.createVideoThumbnail(getPathToCacheFile(folder, fName), MediaStore.Video.Thumbnails.MINI_KIND);
		
		File file = new File(getPathToCacheThumb(folder, FileBasic.getFileNameNoExtension(fName)+".jpg"));
		if(file.exists()){
			file.delete();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			try { if(out!=null) out.close(); } catch(IOException e){}
		}
		System.gc();
	}
	

	/**
	 * Dispatches on mediaType. The cast assumes image entries are MediaImage instances.
	 */
	public int hideFile(Activity act, String folder, MediaFile mf) {
		if(mf.mediaType==MediaFile.MEDIA_TYPE_IMAGE){
			return hideImage(act, folder, (MediaImage)mf);
		}
		else if(mf.mediaType==MediaFile.MEDIA_TYPE_VIDEO){
			return hideVideo(act, folder, mf);
		}
		// 0 matches none of the HIDE_FILE codes and is returned for any media type other than image
		// or video.
		return 0;
	}
	
	/**
	 * Decrypts the thumbnail into the cache if needed and returns its cache path. Types other than
	 * image or video return null.
	 */
	public String getFileThumb(String folder, HiddenFile hf) {
		String s = null;
		if(hf.getFileType()==HiddenFile.FILE_TYPE_IMAGE || hf.getFileType()==HiddenFile.FILE_TYPE_VIDEO){
			String fName = hf.getFileName();
			if(hf.getFileType()==HiddenFile.FILE_TYPE_VIDEO){
				fName = hf.getFileNameNoExtension()+".jpg";
			}
			
			File f = new File(pathToCache,folder+"_thumb_"+fName);
			if(!f.exists()){
				try {
					CryptBasic.decrypt(getPathToThumb(folder, fName), getPathToCacheThumb(folder, fName), CryptBasic.get192Key(userPassword));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			s = getPathToCacheThumb(folder, fName);
		}
		return s;
	}


	/**
	 * Keeps the name if it is free. Otherwise it adds the first free counter. For example, if
	 * "a.txt" and "a_1.txt" both exist, the result is "a_2.txt".
	 */
	private String getNextFilename(String folder, String fName) {
		if(fileExistsInFolder(folder, fName)){
			int iter = 1;
			while(fileExistsInFolder(folder, FileBasic.getFileNameNoExtension(fName)+"_"+iter+"."+FileBasic.getFileExtension(fName))){
				iter++;
			}
			fName = FileBasic.getFileNameNoExtension(fName)+"_"+iter+"."+FileBasic.getFileExtension(fName);
		}
		return fName;
	}

	/**
	 * Unlike media, plain files keep their own deduplicated name, are encrypted through
	 * encryptPicture, and get no thumbnail.
	 */
	public void hideSimpleFile(Activity act, String folder, File myFile) {
		String fName = myFile.getName();
		fName = getNextFilename(folder, fName);
		File file = createCacheFile(folder, fName);
		try {
			FileBasic.copy(myFile, file);
			encryptPicture(act.getApplicationContext(), folder, fName);
			System.gc();
			// Reached only after encryption succeeds, because an exception skips this delete.
			myFile.delete();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
