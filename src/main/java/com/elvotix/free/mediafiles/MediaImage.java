/*
 * Image kind of MediaFile that fixes mediaType to MEDIA_TYPE_IMAGE and adds an orientation value,
 * with or without a bucket id.
 */
package com.elvotix.free.mediafiles;

public class MediaImage extends MediaFile {

	public int orientation;
	
	public MediaImage(long id, String data, int orientation, long dateAdded) {
		super(id, data, MediaFile.MEDIA_TYPE_IMAGE, dateAdded);
		this.orientation = orientation;
	}
	
	public MediaImage(long id, String data, int orientation, long dateAdded, String bucketId) {
		
		super(id, data, MediaFile.MEDIA_TYPE_IMAGE, dateAdded, bucketId);
		this.orientation = orientation;
	}

}
