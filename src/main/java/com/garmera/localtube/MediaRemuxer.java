/*
 * Combines a separate video file and audio file into one MPEG-4 or WebM file without re-encoding.
 * mux opens one extractor per input, selects the first video track and the first audio track, and
 * registers both with a muxer. It then copies every video sample, then every audio sample. The
 * caller's Cancellation is polled before each sample read; true aborts with an IOException, and
 * the finally block releases everything.
 */
package com.garmera.localtube;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class MediaRemuxer {
    /**
     * Direct buffer size, 8 * 1024 * 1024 = 8,388,608 bytes, allocated once per copyTrack call and
     * reused for every sample of that track.
     */
    private static final int BUFFER_SIZE = 8 * 1024 * 1024;

    private MediaRemuxer() {
    }

    /**
     * Polled by copyTrack before each sample read; returning true makes mux throw an IOException.
     */
    public interface Cancellation {
        boolean isCancelled();
    }

    public static void mux(
            File videoFile,
            File audioFile,
            File outputFile,
            boolean webm,
            Cancellation cancellation
    ) throws IOException {
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer muxer = null;
        // True from start() until the last sample is copied, because stop() is valid only on a
        // started muxer; after a full copy, stop() is called in the try so its failure propagates.
        boolean started = false;
        try {
            video.setDataSource(videoFile.getAbsolutePath());
            audio.setDataSource(audioFile.getAbsolutePath());

            int videoTrack = findTrack(video, "video/");
            int audioTrack = findTrack(audio, "audio/");
            // A missing track fails before the muxer is constructed.
            if (videoTrack < 0 || audioTrack < 0) {
                throw new IOException("文件缺少所需的音视频轨道");
            }
            video.selectTrack(videoTrack);
            audio.selectTrack(audioTrack);

            muxer = new MediaMuxer(
                    outputFile.getAbsolutePath(),
                    webm ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                            : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            );
            // Both tracks must be added before start(); writeSampleData uses these returned
            // indices, not the extractor track indices.
            int muxerVideo = muxer.addTrack(video.getTrackFormat(videoTrack));
            int muxerAudio = muxer.addTrack(audio.getTrackFormat(audioTrack));
            muxer.start();
            started = true;
            copyTrack(video, muxer, muxerVideo, cancellation);
            copyTrack(audio, muxer, muxerAudio, cancellation);
            // Cleared before stop() so that, if stop() throws, the finally block does not call it
            // a second time.
            started = false;
            muxer.stop();
        } finally {
            video.release();
            audio.release();
            if (muxer != null) {
                if (started) {
                    // Reached only after an earlier exception: a stop failure is swallowed so
                    // release() still runs and the original exception is what propagates.
                    try {
                        muxer.stop();
                    } catch (RuntimeException ignored) {
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, so "video/avc"
     * matches "video/"; returns -1 when none does.
     */
    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            String mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return index;
            }
        }
        return -1;
    }

    private static void copyTrack(
            MediaExtractor extractor,
            MediaMuxer muxer,
            int trackIndex,
            Cancellation cancellation
    ) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!cancellation.isCancelled()) {
            ((Buffer) buffer).clear();
            int size = extractor.readSampleData(buffer, 0);
            // A negative size means the selected track has no more samples, which ends the copy
            // normally.
            if (size < 0) {
                return;
            }
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = extractor.getSampleTime();
            info.flags = extractor.getSampleFlags();
            muxer.writeSampleData(trackIndex, buffer, info);
            extractor.advance();
        }
        // Reached only when the loop sees cancellation; the end of data returns above instead.
        throw new IOException("下载已取消");
    }
}
