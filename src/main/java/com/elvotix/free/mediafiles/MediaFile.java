/*
 * Plain holder for one media item: its id, path, type code, date added, optional bucket id and a
 * checked flag that every constructor starts as false.
 */
package com.elvotix.free.mediafiles;

public class MediaFile {


	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	public long id;
	public boolean checked;
	public String data;
	public int mediaType;
	public long dateAdded;
	public String bucketId;
	
	/**
	 * This form leaves bucketId null; use the five-argument form when the bucket is known.
	 */
	public MediaFile(long id, String data, int mediaType, long dateAdded){
	
		this.id = id;
		this.data = data;
		this.mediaType = mediaType;
		this.checked = false;
		this.dateAdded = dateAdded;
	}
	
	public MediaFile(long id, String data, int mediaType, long dateAdded, String bucketId){
		
		this.id = id;
		this.data = data;
		this.mediaType = mediaType;
		this.checked = false;
		this.dateAdded = dateAdded;
		this.bucketId = bucketId;
	}
}
