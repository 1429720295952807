/*
 * Gives activities a shared way to take a photo or video with the camera app and bring it into an
 * encrypted folder. cameraClicked makes a random base name in photoName and points the capture at
 * a cache file in folder through fUtils, and onActivityResult later uses the same name to find
 * that file. After a successful capture, a background thread fixes the photo's rotation, makes a
 * thumbnail, encrypts the media and the thumbnail, and deletes the camera's gallery copy when its
 * size equals the captured file's. A progress dialog in dg covers that thread and is closed on the
 * UI thread on both outcomes, and on success subclasses refresh through reloadScreen.
 */
package com.elvotix.free;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.elvotix.free.utils.FileBasic;
import com.elvotix.free.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses must set fUtils and folder before cameraClicked runs; photoName links each capture
 * request to its result, so it must not change in between.
 */
abstract public class BaseActivity extends VersionStatusActivity {
	

	/** The Constant IMAGE_CAMERA_CAPTURE. */
	private static final int IMAGE_CAMERA_CAPTURE = 999;
	
	/** The Constant VIDEO_CAMERA_CAPTURE. */
	private static final int VIDEO_CAMERA_CAPTURE = 1001;
	
	/** The Constant CAMERA_TAKE_PICTURE. */
	public static final int CAMERA_TAKE_PICTURE=1;
	
	/** The Constant CAMERA_TAKE_VIDEO. */
	public static final int CAMERA_TAKE_VIDEO=2;
	
	/** The photo name. */
	protected String photoName;
	
	/** The f utils. */
	protected FileUtils fUtils;
	
	/** The folder. */
	protected String folder;
	
	/** The dg. */
	protected ProgressDialog dg;
	
	/**
	 *	Open camera
	 *	param CAMERA_TAKE_PICTURE take a photo
	 *	param CAMERA_TAKE_VIDEO take a video
	 */		
	protected void cameraClicked(int actionType)
	{
		// Any other actionType does nothing.
		switch(actionType)
		{
			case CAMERA_TAKE_PICTURE: Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    // When no app handles the capture intent, nothing is launched and no name is made.
		    if (takePictureIntent.resolveActivity(getPackageManager()) != null) 
		    {
		        photoName = FileBasic.getRandomFileName();
		        File photoFile = fUtils.createCacheFile(folder, photoName+".jpg");
		        // A null cache file from createCacheFile means the camera is never started.
		        if (photoFile != null) 
		        {
		            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
		            startActivityForResult(takePictureIntent, IMAGE_CAMERA_CAPTURE);			        
		        }
		    }
			break;
			case CAMERA_TAKE_VIDEO:	Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		    if (takeVideoIntent.resolveActivity(getPackageManager()) != null) 
		    {
		        photoName = FileBasic.getRandomFileName();
		        //Android API 11
		        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		        {
		        	// From API 11 the camera writes the video straight into the cache file; on
		        	// older versions no output is given, and onActivityResult copies the video
		        	// from the returned content URI.
		        	File photoFile = fUtils.createCacheFile(folder, photoName+".mp4");
		        	takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
		        }
		        setLongCloseTime();		        	
		        // Launched even when no output file was set, because the copy on return still
		        // needs photoName.
		        startActivityForResult(takeVideoIntent, VIDEO_CAMERA_CAPTURE);
		    }
			break;	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.w("OnResult", "Called");
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture gets no processing.
		if (requestCode == IMAGE_CAMERA_CAPTURE && resultCode == RESULT_OK)
		{
        	// Shown before the worker starts, and every path of the thread closes it on the UI
        	// thread.
        	dg = ProgressDialog.show(this, "", getResources().getString(R.string.processing));
        	dg.show();		        	
        	Thread t1 = new Thread()
        	{
        		@Override
        		public void run()
        		{
        			// originalSize stays 0 unless the gallery query finds a row. The cache file size is
        			// read before any rotation rewrites the file, so it still matches a duplicate
        			// the camera saved to the gallery.
        			long originalSize = 0;
        			//Check if original is same
        	        long capturedSize = new File(fUtils.getPathToCacheFile(folder, photoName+".jpg")).length();
        	        try
        	        {
            			String id = "";
            			String originalPath = "";
            			ContentResolver content = getContentResolver();
            			int rotation = 0;
            			// Rows come newest first, so only the latest gallery image is read; it may
            			// be the camera's own copy of this photo.
            			Cursor mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Images.Media.ORIENTATION,MediaStore.Images.Media.DATE_ADDED,MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA},null,null,MediaStore.Images.Media.DATE_ADDED+" DESC");
            			if(mediaCursor!=null)
            			{
	                        if(mediaCursor.getCount()!=0)
	                        {
	                        	if (mediaCursor.moveToNext())
	                        	{
	                        		// The gallery orientation is only a fallback angle, and the
	                        		// EXIF of the captured file replaces it below when it names a
	                        		// turn.
	                        		rotation = mediaCursor.getInt(0);
	                        		id = mediaCursor.getString(2);
	                        		originalPath = mediaCursor.getString(3);
	                        		File f = new File(originalPath);
	                        		originalSize = f.length();
	                        	}
	                        }
	                        mediaCursor.close();
            			}
	        	                    
	                    boolean ifExif = false;
	                    
	                    try{

	                        ExifInterface exif = new ExifInterface(fUtils.getPathToCacheFile(folder, photoName+".jpg"));
	                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

	                        // Only 90, 180 and 270 are taken; a normal, flipped or missing EXIF
	                        // orientation keeps the gallery angle and leaves ifExif false, and a
	                        // read error is ignored.
	                        switch (orientation) {
	                        case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270;
	                        														ifExif = true;
	                                                                                break;
	                        case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180;
	                        														  ifExif = true;
	                                                                                  break;
	                        case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90;	
	                        													ifExif = true;
	                                                                                break;
	                        }

	                    }catch (Exception e) { }

	                    // The gallery angle counts only when the latest gallery image has the
	                    // captured file's size, which marks it as this photo; with a gallery angle
	                    // of 90, sizes of 2,100,000 and 1,800,000 bytes and no EXIF turn, nothing
	                    // is rotated.
	                    if(rotation!=0 && (originalSize==capturedSize || ifExif))
	                    {
		                    Matrix matrix = new Matrix();
		
		                    matrix.postRotate(rotation);
		                    
		                    // A failed decode gives null, and the resulting NullPointerException
		                    // lands in the outer catch, which shows the error message.
		                    Bitmap bmp = BitmapFactory.decodeFile(fUtils.getPathToCacheFile(folder, photoName+".jpg"));
		
		                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		                    
		                    FileOutputStream fOut = null;
		                    try {
					            fOut = new FileOutputStream(fUtils.getPathToCacheFile(folder, photoName+".jpg"));
					            // Re-encodes at JPEG quality 90 with the pixels already turned,
					            // before the thumbnail and encryption steps read the file. A failed
					            // write stops the processing, so nothing is deleted.
					            if(!bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut))
					            	throw new IOException("Rotated photo not written");
					            fOut.flush();
					            bmp.recycle();
					        } catch (Exception e) {
					            e.printStackTrace();
					            throw e;
					        } finally {
					            if(fOut!=null) fOut.close();
					        }
	                    }
	                    // The thumbnail is made from the plain image before encryptPicture and
	                    // encryptThumb work on the files.
	                    fUtils.makeThumbForImage(folder, photoName+".jpg", BaseActivity.this);
	                    fUtils.encryptPicture(getApplicationContext(),folder, photoName+".jpg");
	                    fUtils.encryptThumb(getApplicationContext(),folder, photoName+".jpg");
	  
	                    // An empty id means the gallery query returned no row, so nothing in the
	                    // gallery is touched.
	                    if(!id.equals(""))
	                    {
		                    //Delete original if everything is ok
		                    if(originalSize==capturedSize)
		                    {
		     
				                // Equal sizes are taken to mean the newest gallery image is the
				                // camera's duplicate, so both the file and its MediaStore row are
				                // deleted.
				                File file = new File(originalPath);

			                    file.delete();
			                    ContentResolver cr = getContentResolver();
			                    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID+"="+id,null);
		                    }
	                    }

	                    //Sending data back to main thread
		    			runOnUiThread(new Runnable()
		    	    	    {
		    	    	        @Override
		    					public void run() {
		    	    	        	dg.dismiss();
		    	    	        	System.gc();		    	    	        	
		    	    				// Runs on the UI thread after the dialog is closed.
		    	    				reloadScreen();
		    				    }
		    	    	    });	

        	        }
        	        catch(Exception ex)
        	        {
        	        	ex.printStackTrace();
        	        	// Any failure, including a failed write of the rotated image, closes the
        	        	// dialog and shows the generic error.
        	        	runOnUiThread(new Runnable()
		    	    	    {
		    	    	        public void run() {
		    	    	        	dg.dismiss();
		    	    	        	Toast.makeText(BaseActivity.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
		    				    }
		    	    	    });
        	        }
        		}
        	};
        	t1.start();
	    }				    
			
		if (requestCode == VIDEO_CAMERA_CAPTURE && resultCode == RESULT_OK)
		{
        	//Android API 11
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
			{
				try 
				{
					// Before API 11 the camera returns a content URI, and its bytes are copied
					// into the cache file, where the later steps read them, in chunks of 1,048,576
					// bytes.
					AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
					FileInputStream fis = videoAsset.createInputStream();
					
					File videoFile = new File(fUtils.getPathToCacheFile(folder, photoName+".mp4")); 
					FileOutputStream fos = new FileOutputStream(videoFile);
							
					// Create a byte array to read data into 
					byte[] buf = new byte[1048576];
					int len;
					// read returns -1 at the end of the stream, which ends the loop.
					while ((len = fis.read(buf)) > 0) {
					    fos.write(buf, 0, len);
					}
					fis.close();
					fos.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					Toast.makeText(this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
					// A copy error shows the message and stops before the dialog and the worker
					// start.
					return;
				}
					        	    
			}

	        dg = ProgressDialog.show(this, "", getResources().getString(R.string.processing));
        	dg.show();
        	   
        	Thread t1 = new Thread()
        	{
        		public void run()
        		{
        			long originalSize = 0;
        	        // Read before the thumbnail and encryption steps, so it is the size of the
        	        // plain video.
        	        long capturedSize = new File(fUtils.getPathToCacheFile(folder, photoName+".mp4")).length();
        			try
        			{
	    				
	        			String id = "";
	        			String originalPath = "";
	        			ContentResolver content = getContentResolver();
	        			Cursor mediaCursor = content.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Video.Media.DATE_ADDED,MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA},null,null,MediaStore.Video.Media.DATE_ADDED+" DESC");
	        			
	                    
	        			if(mediaCursor!=null)
	        			{
	        				if(mediaCursor.getCount()!=0)
	        				{	                        
		                        // The loop breaks after the first row, so, as on the photo path,
		                        // only the newest gallery video is read.
		                        while (mediaCursor.moveToNext())
		                        {
		                        	id = mediaCursor.getString(1);
		                        	originalPath = mediaCursor.getString(2);
		                        	File f = new File(originalPath);
		                    		originalSize = f.length();
		                            break;
		                        }
	        				}
	        				mediaCursor.close();
	        			}
	        			// The video thumbnail is written as photoName.jpg, which is why
	        			// encryptThumb is given the .jpg name.
	        			fUtils.makeThumbForVideo(BaseActivity.this,folder,photoName+".mp4");		
	        			fUtils.encryptVideo(getApplicationContext(),folder, photoName+".mp4");
	        			fUtils.encryptThumb(getApplicationContext(),folder, photoName+".jpg");
	        	
	
			            // On older versions the item behind the returned URI is deleted after the
			            // copy and the encryption.
			            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
			            {
			            	ContentResolver cr = getContentResolver();
			            	cr.delete(data.getData(), null, null);	
			            }
	
			            if(!id.equals(""))
				     	{
			                    	                    
			                    //Delete original if everything is ok
			                    if(originalSize==capturedSize)
			                    {
			                        
			                        // The same size rule as for photos applies: the newest gallery
			                        // video is deleted with its row only when its size equals the
			                        // captured file's.
			                        File file = new File(originalPath);
	
			    					file.delete();

			                    	//Delete original file
	                                ContentResolver cr = getContentResolver();
	                                cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID+"="+id,null);
	
			                    }
				     	}
  			                        
			            //Sending data back to main thread
		    			runOnUiThread(new Runnable()
		    	    	    {
		    	    	        public void run() {
		    	    	        	dg.dismiss();
		    	    	        	System.gc();
		    	    	        	reloadScreen();
		    				    }
		    	    	    });	
        			}
        			catch(Exception ex)
        	        {
        	        	ex.printStackTrace();
        	        	runOnUiThread(new Runnable()
		    	    	    {
		    	    	        public void run() {
		    	    	        	dg.dismiss();
		    	    	        	Toast.makeText(BaseActivity.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
		    				    }
		    	    	    });
        	        }
        		}
        	};
        	t1.start();
        }
	}
	
	/**
	 * Called on the UI thread after each successful capture, so the subclass can show the new
	 * item.
	 */
	abstract protected void reloadScreen();
}
