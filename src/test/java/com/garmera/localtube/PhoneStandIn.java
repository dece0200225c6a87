package com.garmera.localtube;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The phone under Robolectric, for the start and the tests: its display, its VP9 decoder, its
 * gallery and its media framework. A media file's first line names its one track as MediaFormat
 * keys ("mime=video/avc durationUs=3000000", numbers as integers) and the whole file is the sample
 * data. Opening a mux's video input, then its audio input, also tells the metadata retriever and the
 * extractor what the joined output holds.
 */
@Implements(MediaExtractor.class)
public class PhoneStandIn extends ShadowMediaExtractor {
    /** A display with HDR10 and a VP9 Profile 2 HDR decoder when hdr is set; else neither. */
    public static void setUp(boolean hdr) {
        // Without hdr the display lists no HDR type at all.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY,
                500, 500, 0, hdr ? new int[] {Display.HdrCapabilities.HDR_TYPE_HDR10} : new int[0]);
        // A plain phone gets no VP9 decoder added.
        if (!hdr) return;
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("vp9.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 3840, 2160))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    /** Where the next gallery entry that the activity inserts is written (its ids count from 1). */
    public static ByteArrayOutputStream gallery(Activity activity) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The id is the number of inserts so far plus one, so call this just before the insert it
        // should catch.
        resolver.registerOutputStream(Uri.parse(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                + "/" + (resolver.getInsertStatements().size() + 1)), stream);
        return stream;
    }

    /** Runs the UI thread until the job ends (the download button reads 下载 again). */
    public static void await(MainActivity activity) throws InterruptedException {
        Button download = activity.findViewById(R.id.downloadButton);
        // 30 000 passes of 10 ms give a job about five minutes before the test fails.
        for (int i = 0; i < 30_000; i++) {
            // Idling each pass runs what the job posts, including the button's text change.
            shadowOf(Looper.getMainLooper()).idle();
            if ("下载".contentEquals(download.getText())) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the job did not end");
    }

    @Implementation
    protected void setDataSource(String path) {
        File file = new File(path);
        String name = file.getName();
        // Output files are skipped because their tracks were set when the video input was opened.
        if (file.isFile() && !name.startsWith("output")) {
            byte[] data;
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            MediaFormat format = new MediaFormat();
            // Only the first 200 bytes are read; ISO-8859-1 maps every byte to one char, so binary
            // data cannot fail decoding.
            String header = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1);
            for (String pair : header.split("\n", 2)[0].trim().split(" ")) {
                String[] field = pair.split("=", 2);
                if (field.length < 2) continue;
                // Only all-digit values become integers, so durationUs=3000000 is an int and
                // video/avc a string.
                if (field[1].matches("\\d+")) format.setInteger(field[0], Integer.parseInt(field[1]));
                else format.setString(field[0], field[1]);
            }
            // A missing mime gives the string "null", which matches neither video/ nor audio/.
            String mime = String.valueOf(format.getString(MediaFormat.KEY_MIME));
            // The output sits beside the input: output.webm for a WebM input, output.mp4
            // otherwise.
            String output = new File(file.getParent(), name.endsWith(".webm") ? "output.webm" : "output.mp4").getPath();
            // Opening the video input clears earlier tracks and metadata, so it must come before
            // the audio input.
            if (name.startsWith("video")) {
                reset();
                ShadowMediaMetadataRetriever.reset();
                // The output's extractor gets the video format with no sample data.
                addTrack(toDataSource(output), format, new byte[0]);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // Duration in ms: durationUs 3000000 / 1000 = 3000.
                    ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_DURATION,
                            String.valueOf(format.getInteger(MediaFormat.KEY_DURATION) / 1000));
                }
                // HAS_VIDEO is yes only when the input holds a video track, else null.
                ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO,
                        mime.startsWith("video/") ? "yes" : null);
            } else {
                ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO,
                        mime.startsWith("audio/") ? "yes" : null);
            }
            // The input itself gets its format with the whole file as sample data.
            addTrack(toDataSource(path), format, data);
        }
        super.setDataSource(path);
    }
}
