/*
 * Plays an H.264 stream by feeding queued compressed frames into a MediaCodec decoder that renders
 * to a Surface. A producer adds frames with putVideoQueue. The caller then runs the calls in
 * order: videoConfiguration creates and configures the decoder and sets isRunning, VideoStart
 * starts it, and videoRun launches a thread that loops until isRunning is cleared by videoStop.
 * That thread moves frames from the queue into input buffers, renders each output buffer, and
 * counts rendered frames in gl_FPS. videoRelease frees the codec after stopping.
 */
package com.bravador;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

public class PlayerUtil {

    /** Time out value, in microseconds, of dequeuing decoder buffers. */
    long TIMEOUT_US = 10000;

    private MediaExtractor mExtractor;

    /** MediaCodec instance for video playback. */
    MediaCodec video_decoder;

    /**
     * Volatile because videoConfiguration and videoStop write it on the caller's thread while the
     * decoding thread reads it on every loop pass.
     */
    volatile boolean isRunning = false;

    /**
     * Atomic because the decoding thread increments it after each rendered frame while getFps
     * reads and resets it from another thread.
     */
    final AtomicInteger gl_FPS = new AtomicInteger();

    MediaFormat gl_VideoOutputFormat;

    private String TAG = "PlayerUtil";

    private static final String VIDEO = "video/";

    /** Queue for putting the video data from RTP packets. */
    BlockingQueue<FrameObject> video_data_Queue = new ArrayBlockingQueue<FrameObject>(10 * 1000);

    /** Queue for putting the audio data from RTP packets. */
    BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10 * 1000);

    /**
     * Frame rate passed to videoConfiguration; the loop uses it for fallback timestamps and for
     * its per-pass time budget.
     */
    int mCurrentFrameRate = 0;

    /**
     * Runs on the thread started by videoRun; it needs a configured and started decoder because it
     * dequeues buffers immediately.
     */
    Runnable mediaRunnable4 = new Runnable() {
        public void run() {
            ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (isRunning) {
                long currTime = System.currentTimeMillis();
                int inIndex;
                // A failing input dequeue ends the thread without stopping the decoder
                try {
                    inIndex = video_decoder.dequeueInputBuffer(TIMEOUT_US);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        // Resets position and limit so the frame bytes start at offset 0, matching
                        // the offset passed to queueInputBuffer; a frame larger than the buffer
                        // makes put throw, and the outer catch skips to the next pass.
                        buffer.clear();

                        int sampleSize = 0;
                        if (video_data_Queue.isEmpty() == false) {
                            try {
                                // Reached only after the queue was seen non-empty; each frame is
                                // queued whole, with its own timestamp and no flags, whatever the
                                // frame rate.
                                FrameObject frameObj = video_data_Queue.take();
                                byte[] data = frameObj.getData();
                                sampleSize = data.length;
                                buffer.put(data);
                                if (mCurrentFrameRate == 15 ) {
                                    video_decoder.queueInputBuffer(inIndex, 0, sampleSize, frameObj.getTimeStamp(), 0);
                                } else if (mCurrentFrameRate == 30) {
                                    video_decoder.queueInputBuffer(inIndex, 0, sampleSize, frameObj.getTimeStamp(), 0);
                                } else {
                                    video_decoder.queueInputBuffer(inIndex, 0, sampleSize, frameObj.getTimeStamp(), 0);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With nothing queued, an empty input buffer is still submitted,
                            // timestamped from the frame rate: 15 gives 66, 30 gives 33, and for
                            // example 25 gives 1000 / 25 = 40.
                            if (mCurrentFrameRate == 15 ) {
                                video_decoder.queueInputBuffer(inIndex, 0, sampleSize, 66, 0);
                            } else if (mCurrentFrameRate == 30) {
                                video_decoder.queueInputBuffer(inIndex, 0, sampleSize, 33, 0);
                            } else {
                                video_decoder.queueInputBuffer(inIndex, 0, sampleSize, 1000 / mCurrentFrameRate, 0);
                            }
                        }
                    }


                    // The output side is polled once per pass whether or not input was queued,
                    // waiting at most TIMEOUT_US (10 ms).
                    int outIndex = video_decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d( "RTSP Player","INFO_OUTPUT_BUFFERS_CHANGED");
                            // Older codec APIs replace the output buffer array on this signal, so
                            // the local array is refreshed before it is indexed again.
                            outputBuffers = video_decoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Log.d( "RTSP Player","New format " + video_decoder.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            ByteBuffer buffer = outputBuffers[outIndex];
                            // Passing true renders the buffer to the Surface given to configure;
                            // only these rendered frames are counted toward gl_FPS.
                            video_decoder.releaseOutputBuffer(outIndex, true);
                            gl_FPS.incrementAndGet();
                            break;

                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d("RTSP Player","OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    continue;
                }
                // Measures how long this pass took against one frame interval; at 30 fps the
                // interval is 1000 / 30 = 33 ms, so a 10 ms pass leaves 23 ms.
                long nowTime =System.currentTimeMillis()-currTime;
                if (nowTime < (1000 / mCurrentFrameRate))
                {
                    int sleepTime = (int) (1000 / mCurrentFrameRate - nowTime);
                }
            }
            // Runs once the flag is cleared or end of stream is seen; it stops the codec but
            // leaves releasing it to videoRelease.
            try {
                if (video_decoder != null) {
                    video_decoder.stop();
                }
            }catch (Exception e)
            {
                Log.d(TAG,"decoder stop exception ="+e.toString());
            }
        }
    };

    public PlayerUtil() {
        video_data_Queue.clear();
        audio_data_Queue.clear();
        video_decoder = null;
        isRunning = false;
    }


    /**
     * Returns the frames rendered since the previous call and resets the count, so calling it once
     * a second yields frames per second.
     */
    public int getFps()
    {

        return gl_FPS.getAndSet(0);
    }


    /**
     * Returns true only when no decoder existed and one was configured; while a decoder is held it
     * returns false and changes nothing but the extractor.
     */
    public boolean videoConfiguration(Surface surface,String filePath , int FrameRate, int state){
        mExtractor = new MediaExtractor();
        boolean ret = false;

        if (video_decoder == null) {
            videoConfiguration(FrameRate, state, surface);

            ret = true;
        }


        return ret;
    }


    public void audioConfiguration(){}

    /**
     * Lombok rethrows the checked IOException from createDecoderByType without declaring it, so a
     * missing decoder surfaces as an unchecked exception to the caller.
     */
    @SneakyThrows
    public void videoConfiguration(int frameRate, int state, Surface surface){
        mCurrentFrameRate = frameRate;

        video_decoder = MediaCodec.createDecoderByType("video/avc");


        MediaFormat format;
        // State 3 selects 640x360, state 4 selects 1280x720, and any other value selects
        // 1920x1080. Each resolution gets its own fixed parameter-set bytes as csd-0 and csd-1, so
        // the decoder has them at configure time. The maximum input size is width times height,
        // for example 640*360 = 230400 bytes.
        if (state == 3 ) {
            format = MediaFormat.createVideoFormat("video/avc", 640, 360);
            byte[] header_sps = {0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 10, 2, (byte) 255, (byte) 149};
            byte[] header_pps = {0, 0, 0, 1, 104, (byte) 238, 56, (byte) 128};

            format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640*360);
            format.setInteger(MediaFormat.KEY_DURATION, 63446722);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        else if (state == 4) {
            format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            byte[] header_sps = {0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 5, 0, 91, (byte) 144};
            byte[] header_pps = {0, 0, 0, 1, 104, (byte) 238, 56, (byte) 128};

            format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280*720);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        else {
            format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            byte[] header_sps = {0, 0, 0, 1, 103, 100, 64, 41, (byte) 172, 44, (byte) 168, 7, (byte) 128, 34, 126, 84};
            byte[] header_pps = {0, 0, 0, 1, 104, (byte) 238, 56, (byte) 128};

            format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920*1080);
            format.setInteger(MediaFormat.KEY_DURATION, 63446722);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }

        if (video_decoder != null) {
            // Binds the output Surface, so decoded frames go straight to it rather than to
            // readable buffers. isRunning becomes true only after configure returns.
            video_decoder.configure(format, surface, null, 0);
            try {
                gl_VideoOutputFormat = video_decoder.getOutputFormat();
            } catch (Exception ex) {}

            isRunning = true;
        }
    }

    public void clearVideoQueue() {
        if (video_data_Queue != null) {
            video_data_Queue.clear();
        }


    }

    /**
     * Blocks when the queue already holds its capacity of 10000 frames, until the decoding thread
     * takes one.
     */
    public void putVideoQueue(FrameObject obj) throws InterruptedException {
        if (video_data_Queue != null) {
            video_data_Queue.put(obj);
        }
    }


    /**
     * Must follow videoConfiguration. Flushing right after start discards any buffers the codec
     * holds, and the FPS count restarts from zero.
     */
    public void VideoStart(boolean isFlush) {
        if (video_decoder != null) {
            video_decoder.start();
            if(isFlush)
            {
                video_decoder.flush();
            }
            gl_FPS.set(0);
        }
    }

    /**
     * Each call starts a separate thread running the same runnable against the shared decoder.
     */
    public void videoRun(){

        Thread t = new Thread(mediaRunnable4);
        t.start();

    }

    public void audioPlay(){}

    public void audioRun(){}

    public void getPreviewSize(){}

    /**
     * Only clears the flag; the decoding thread notices it at its next loop check and stops the
     * decoder itself.
     */
    public void videoStop(){isRunning = false;}
    /**
     * Nulling the reference lets a later videoConfiguration(Surface, ...) call create a new
     * decoder.
     */
    public void videoRelease(){  if (video_decoder != null) {
        video_decoder.release();
        video_decoder = null;
    }}
    public void audioClose(){}
}
