/*
 * Holds one queued download: file name, type, retry count, whether the device still has the file,
 * and the list position reported back after the download.
 */
package com.drasatix;

public class DownloadObject {
	String mFileName = "";
	int mFileType = 0;
	int mDownloadCount = 0;
	boolean mIsExist = false;
	int mIndex = 0;
	
	/**
	 * Both constructors start with zero retries and the device flag set; this one leaves the index
	 * at 0.
	 */
	public DownloadObject(String fileName,int fileType) {
		mFileName = fileName;
		mFileType = fileType;
		mDownloadCount = 0;
		mIsExist = true;
	}
	
	public DownloadObject(String fileName,int fileType,int index) {
		mFileName = fileName;
		mFileType = fileType;
		mDownloadCount = 0;
		mIsExist = true;
		mIndex = index;
	}
	
	
	public String getFileName(){
		return mFileName;
	}
	
	/**
	 * Cleared when the device reports the file missing, which stops retries.
	 */
	public void setExistInDeviceTag(boolean IsFileExistInDevice){
		mIsExist = IsFileExistInDevice;
	}
	
	public boolean getExistInDeviceTag(){
		return mIsExist;
	}
	
	public int getFileType(){
		return mFileType;
	}
	
	public int getIndex(){
		return mIndex;
	}
	
	public int getDownloadCount(){
		return mDownloadCount;
	}
	
	public void setDownloadCount(int count){
		mDownloadCount = count;
	}
}
