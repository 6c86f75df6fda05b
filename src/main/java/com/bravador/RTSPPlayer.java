package com.bravador;

import android.view.Surface;

/**
 * Plays a stream's frames as they are handed in: H.264 onto the Surface and, when withAudio, AAC
 * to the speaker. Mode 4 is a 1280x720 stream, others as the Decoder takes them.
 */
public class RTSPPlayer {

	private final Decoder decoder;
	private final boolean withAudio;
	private boolean audioStarted;

	public RTSPPlayer(Surface surface, int mode, boolean withAudio, int frameRate) {
		this.withAudio = withAudio;
		decoder = new Decoder(surface, mode);
		decoder.initial();
	}

	public void setVideoData(byte[] frame) {
		decoder.decode(frame);
	}

	public void setAudioData(byte[] aac) {
		if (!withAudio) {
			return;
		}
		if (!audioStarted) {
			audioStarted = true;
			decoder.initialAudio();
		}
		decoder.decodeAudio(aac);
	}

	public void stopRunning() {
		decoder.stopRunning();
	}
}
