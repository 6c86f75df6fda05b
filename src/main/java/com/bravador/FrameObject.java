package com.bravador;

/**
 * One encoded frame with its time stamp and whether it is a key frame.
 */
public class FrameObject {

	private final byte[] data;
	private final long timeStamp;
	private boolean iFlag;

	public FrameObject(byte[] data, long timeStamp) {
		this.data = data;
		this.timeStamp = timeStamp;
	}

	public byte[] getData() {
		return data;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setIFlag(boolean iFlag) {
		this.iFlag = iFlag;
	}

	public boolean getIFlag() {
		return iFlag;
	}
}
