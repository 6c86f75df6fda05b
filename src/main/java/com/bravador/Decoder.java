/*
 * Wraps two MediaCodec decoders: a video one that renders straight to the given Surface, and an
 * optional audio one whose PCM output is written to an AudioTrack. decode does nothing until
 * initial has succeeded, and decodeAudio does nothing until initialAudio has succeeded. Each
 * decode call queues one input buffer through feed and then empties whatever output is ready
 * through drain, so output can lag input by the frames the codec holds. stopRunning clears running
 * and releases both codecs and the track.
 */
package com.bravador;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes H.264 Annex-B frames onto a Surface, and raw AAC (its ADTS header removed) to the
 * speaker, both through MediaCodec. Mode 3 is 640x360, 4 is 1280x720, others 1920x1080.
 */
public class Decoder {

	/**
	 * Input buffers are waited for up to 10 ms; if none frees up in time, feed drops the data.
	 */
	private static final long TIMEOUT_US = 10000;
	private static final int AUDIO_RATE = 11025;

	private final Surface surface;
	private final int mode;
	private MediaCodec video;
	private MediaCodec audio;
	private AudioTrack track;
	private long frameCount;
	private long audioCount;
	/**
	 * Volatile because stopRunning may run on a different thread from the decode calls that read
	 * it.
	 */
	private volatile boolean running = true;

	public Decoder(Surface surface, int mode) {
		this.surface = surface;
		this.mode = mode;
	}

	/** Starts the video decoder; false when the device has none. */
	public boolean initial() {
		// Example: mode 4 gives 1280 x 720, mode 3 gives 640 x 360, and mode 1 gives 1920 x 1080.
		int width = mode == 3 ? 640 : mode == 4 ? 1280 : 1920;
		int height = mode == 3 ? 360 : mode == 4 ? 720 : 1080;
		try {
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
			// One byte per pixel: 921600 bytes at 1280 x 720. Larger input is cut to the buffer
			// size in feed.
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
			video = MediaCodec.createDecoderByType("video/avc");
			video.configure(format, surface, null, 0);
			video.start();
			return true;
		} catch (Exception e) {
			video = null;
			return false;
		}
	}

	public void decode(byte[] frame) {
		if (video != null && running) {
			// Time stamps step by 33333 µs, about 30 frames a second, so the fourth frame (count
			// 3) gets 99999.
			feed(video, frame, frameCount++ * 33333);
			drain(video, true);
		}
	}

	public void initialAudio() {
		try {
			MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", AUDIO_RATE, 1);
			// A value of 0 makes the codec take AAC frames without an ADTS header.
			format.setInteger(MediaFormat.KEY_IS_ADTS, 0);
			audio = MediaCodec.createDecoderByType("audio/mp4a-latm");
			audio.configure(format, null, null, 0);
			audio.start();
			int size = AudioTrack.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
		} catch (Exception e) {
			audio = null;
		}
	}

	public void decodeAudio(byte[] aac) {
		if (audio != null && running) {
			// Each AAC frame spans 1024 samples. The 1000000L keeps the product in long, so frame
			// 1 gets 1024000000 / 11025 = 92879 µs.
			feed(audio, aac, audioCount++ * 1000000L * 1024 / AUDIO_RATE);
			drain(audio, false);
		}
	}

	public void stopRunning() {
		running = false;
		for (MediaCodec codec : new MediaCodec[] { video, audio }) {
			if (codec != null) {
				try {
					// stop can throw IllegalStateException for a codec in the wrong state; the
					// exception is swallowed so that release still runs.
					codec.stop();
				} catch (IllegalStateException ignored) {
				}
				codec.release();
			}
		}
		video = audio = null;
		if (track != null) {
			track.release();
			track = null;
		}
	}

	private static void feed(MediaCodec codec, byte[] data, long timeUs) {
		int index = codec.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0) {
			ByteBuffer in = codec.getInputBuffer(index);
			in.clear();
			// After clear, remaining equals capacity, so both counts cut oversized data to the
			// buffer's size.
			in.put(data, 0, Math.min(data.length, in.remaining()));
			codec.queueInputBuffer(index, 0, Math.min(data.length, in.capacity()), timeUs, 0);
		}
	}

	/** Renders decoded video, or plays decoded audio. */
	private void drain(MediaCodec codec, boolean render) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int index;
		// With a timeout of 0, the loop ends at the first negative index, such as no output ready
		// or a format change.
		while ((index = codec.dequeueOutputBuffer(info, 0)) >= 0) {
			if (!render && track != null && info.size > 0) {
				ByteBuffer out = codec.getOutputBuffer(index);
				byte[] pcm = new byte[info.size];
				// The PCM starts at info.offset within the buffer; get then copies info.size bytes
				// from there.
				out.position(info.offset);
				out.get(pcm);
				track.write(pcm, 0, pcm.length);
			}
			// Passing true renders a video frame to the Surface; passing false just hands an audio
			// buffer back.
			codec.releaseOutputBuffer(index, render);
		}
	}
}
