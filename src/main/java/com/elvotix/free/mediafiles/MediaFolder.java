package com.elvotix.free.mediafiles;

public class MediaFolder {

	public boolean checked;
	public String data;
	public String bucketId;
	public String name;
	public int fNum;
	public int orientation;
	public String id;
	
	public MediaFolder(String data, String bucketId, String name, int fNum, int orientation, String id){
		
		this.data = data;
		this.bucketId = bucketId;
		this.name = name;
		this.fNum = fNum;
		this.checked = false;
		this.orientation = orientation;
		this.id = id;
	}
	
	/**
	 * Returns the path of the folder that contains the file in data
	 * @return path up to the last "/"
	 */
	public String getPathToFolder(){
		
		int p = this.data.lastIndexOf("/");
		return data.substring(0, p);
	}

		
}
