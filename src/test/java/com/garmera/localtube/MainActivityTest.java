/*
 * Drives MainActivity under Robolectric through its own views. Each test writes media folders for
 * the video ids it needs, sets up the phone with PhoneStandIn, and types or pastes a link. It then
 * taps buttons and checks four outputs: the status text, the spinner items, the MediaStore
 * statements that ShadowContentResolver records, and the LocalTubeDiag log lines. Jobs run off the
 * UI thread. So tap idles the main looper for work the click posts, and PhoneStandIn.await keeps
 * idling it until the download button shows its idle label again. Every test calls open first,
 * because the helpers read the activity field it sets.
 */
package com.garmera.localtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The id abc123 matches the folder that open writes, so inspecting or downloading this link
     * finds all six formats.
     */
    private static final String LINK = "https://youtu.be/abc123";
    /** format_id, ext, vcodec, acodec, width, height, format_note, dynamic_range, client, first line of the media. */
    private static final String[][] FORMATS = {
            {"136", "mp4", "avc1.4d401f", "none", "1280", "720", "720p", "SDR", "android", "mime=video/avc durationUs=3000000"},
            {"137", "mp4", "avc1.640028", "none", "1920", "1080", "1080p", "SDR", "web", "mime=video/avc durationUs=3000000"},
            {"337", "webm", "vp09.02.51.10.01.09.16.09.00", "none", "3840", "2160", "2160p HDR", "HDR10", "web",
                    "mime=video/x-vnd.on2.vp9 color-standard=6 color-transfer=6 durationUs=3000000"},
            {"338", "webm", "vp09.02.51.10.01.09.16.09.00", "none", "3840", "2160", "2160p HDR", "HDR10", "web",
                    "mime=video/x-vnd.on2.vp9 durationUs=3000000"},
            {"139", "m4a", "none", "mp4a.40.5", "0", "0", "low", "SDR", "android", "mime=audio/mp4a-latm"},
            {"140", "m4a", "none", "mp4a.40.2", "0", "0", "medium", "SDR", "android", "mime=audio/mp4a-latm"},
            {"251", "webm", "none", "opus", "0", "0", "medium", "SDR", "web", "mime=audio/opus"},
    };

    /**
     * Kept next to the activity so a test can drive the lifecycle after setup, as
     * leavingTheScreenCancelsTheJob does with pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Writes a video of the YouTube stand-in with these formats; each media file is 40 kB. */
    private static void media(String id, String... formatIds) throws Exception {
        // One folder per video id under the LOCALTUBE_MEDIA environment folder. The mkdirs result
        // is not checked, so a folder that already exists is reused and its files are overwritten.
        File folder = new File(System.getenv("LOCALTUBE_MEDIA"), id);
        folder.mkdirs();
        List<String> formats = new ArrayList<>();
        for (String[] f : FORMATS) {
            // Only the rows whose ids were passed are written, and they follow FORMATS order, not
            // argument order. For example, media("noaac", "136", "251") writes 136.mp4 and
            // 251.webm and lists exactly those two formats.
            if (!List.of(formatIds).contains(f[0])) continue;
            // The row is cast to Object[] so its entries spread over the %s placeholders in column
            // order. The template has nine placeholders, so the tenth entry, the header line, goes
            // unused. tbr and abr are fixed at 128, which is why every audio label reads 128k.
            formats.add(String.format("{\"format_id\": \"%s\", \"ext\": \"%s\", \"vcodec\": \"%s\", \"acodec\": \"%s\", "
                    + "\"width\": %s, \"height\": %s, \"format_note\": \"%s\", \"dynamic_range\": \"%s\", "
                    + "\"clients\": [\"%s\"], \"tbr\": 128, \"abr\": 128}", (Object[]) f));
            // 40,000 bytes per track means a video plus audio pair comes to 80,000 bytes. That is
            // the gallery size the download tests assert, and the status shows it as 0.1 MB.
            byte[] data = new byte[40_000];
            // The first line is the header that PhoneStandIn parses into MediaFormat keys. The
            // rest of the array stays zero bytes, and the whole file is the sample data.
            byte[] header = (f[9] + "\n").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(header, 0, data, 0, header.length);
            // Named id plus extension, such as abc123/137.mp4. The failure test deletes a file by
            // this same name to make the download answer 404.
            Files.write(new File(folder, f[0] + "." + f[1]).toPath(), data);
        }
        // The title contains a colon. The download tests expect the gallery name "Test  clip.mp4",
        // where the colon has become a space.
        Files.writeString(new File(folder, "info.json").toPath(),
                "{\"title\": \"Test: clip\", \"formats\": [" + String.join(", ", formats) + "]}");
    }

    /**
     * Always writes abc123 with six formats, leaving out 338, which only the nocolour video uses.
     * The display and codecs are set before the activity is built and resumed.
     */
    private MainActivity open(boolean hdr) throws Exception {
        media("abc123", "136", "137", "337", "139", "140", "251");
        PhoneStandIn.setUp(hdr);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Generic so callers can assign straight to the view type they expect. A wrong type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String status() {
        return ((TextView) view(R.id.statusText)).getText().toString();
    }

    private void type(String link) {
        ((EditText) view(R.id.sourceInput)).setText(link);
    }

    /**
     * The click runs at once. Idling the main looper then runs whatever the click posted before
     * the test asserts. A background job is not awaited here; that needs PhoneStandIn.await.
     */
    private void tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every adapter item as a String. Labels keep their embedded newline between the kind
     * and the details.
     */
    private List<String> items(int spinnerId) {
        Spinner spinner = view(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add((String) spinner.getItemAtPosition(i));
        return items;
    }

    /**
     * Robolectric delivers the spinner's selection callback through the main looper. Idling runs
     * it, so the other spinner is refilled before the test reads it.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The gallery stream must be registered before the tap. PhoneStandIn.gallery derives the
     * target URI from the current insert count plus one, so it only catches the next insert.
     * Returns after the job has ended.
     */
    private ByteArrayOutputStream download() throws Exception {
        ByteArrayOutputStream gallery = PhoneStandIn.gallery(activity);
        tap(R.id.downloadButton);
        PhoneStandIn.await(activity);
        return gallery;
    }

    /**
     * Only the messages logged under the LocalTubeDiag tag, in the order they were logged.
     */
    private List<String> logs() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalTubeDiag")) lines.add(item.msg);
        return lines;
    }

    private void inspect(String link) throws Exception {
        type(link);
        tap(R.id.inspectButton);
        PhoneStandIn.await(activity);
    }

    @Test
    public void opensTheScreenAsLauncher() throws Exception {
        // Confirms the launcher entry and the initial screen: the track panel and progress bar
        // stay hidden until a job or inspect shows them.
        open(false);
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals(View.VISIBLE, view(R.id.sourceInput).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pasteButton).getVisibility());
        assertEquals(View.GONE, view(R.id.trackPanel).getVisibility());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertEquals("读取画质", ((Button) view(R.id.inspectButton)).getText().toString());
        assertEquals("下载", ((Button) view(R.id.downloadButton)).getText().toString());
    }

    @Test
    public void inspectListsTracksWithDefaultsOnAPlainPhone() throws Exception {
        open(false);
        inspect(LINK);
        // Without HDR the VP9 HDR format 337 and the Opus format 251 are not listed, leaving two
        // H.264 videos and two AAC tracks.
        assertEquals("已找到 2 条视频轨、2 条音频轨", status());
        assertEquals(List.of("视频\n720p（1280×720） · H.264 · 136", "视频\n1080p（1920×1080） · H.264 · 137"),
                items(R.id.videoSpinner));
        assertEquals(List.of("音频\nAAC · 128k · 139", "音频\nAAC · 128k · 140"), items(R.id.audioSpinner));
        // The defaults are the first video (136) and the second audio (140).
        // downloadWithoutInspectTakesTheDefaults shows the same pair being downloaded.
        assertEquals(0, ((Spinner) view(R.id.videoSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) view(R.id.audioSpinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, view(R.id.trackPanel).getVisibility());
        assertEquals(List.of("stage=catalog status=success ytdlp=2026.08.19 video_clients=android,web audio_clients=android,web"),
                logs());
    }

    /**
     * The pasted text is trimmed of surrounding spaces and the newline. Changing the input hides
     * the tracks from the earlier inspect.
     */
    @Test
    public void pasteTakesTheTrimmedClipboardAndDropsTracks() throws Exception {
        open(false);
        inspect(LINK);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "  https://youtu.be/other1 \n"));
        tap(R.id.pasteButton);
        assertEquals("https://youtu.be/other1", ((EditText) view(R.id.sourceInput)).getText().toString());
        assertEquals(View.GONE, view(R.id.trackPanel).getVisibility());
        clipboard.clearPrimaryClip();
        tap(R.id.pasteButton);
        // An empty clipboard leaves the input empty and shows a status message instead of keeping
        // the old link.
        assertEquals("", ((EditText) view(R.id.sourceInput)).getText().toString());
        assertEquals("剪贴板没有可粘贴内容", status());
    }

    @Test
    public void rejectsLinksOtherThanYoutubeHttps() throws Exception {
        open(false);
        for (String link : new String[] {"http://youtu.be/abc123", "https://vimeo.com/abc123",
                "https://music.youtube.com/watch?v=abc123", "youtu.be/abc123"}) {
            for (int button : new int[] {R.id.inspectButton, R.id.downloadButton}) {
                type(link);
                tap(button);
                assertEquals(link, "请输入有效的 YouTube HTTPS 链接", status());
                assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
                assertEquals("下载", ((Button) view(R.id.downloadButton)).getText().toString());
            }
        }
        assertTrue(ShadowLog.getLogsForTag("LocalTubeDiag").isEmpty());
    }

    @Test
    public void videoChoiceRefillsAudioOfItsKindAndEditingHidesTracks() throws Exception {
        // With HDR, 337 joins as a third video. Picking 137 keeps the chosen audio 139. Picking
        // VP9 narrows audio to Opus 251. Going back to 136 rebuilds the AAC list with the default
        // 140 selected rather than the earlier 139. Editing the link by a single character hides
        // the panel.
        open(true);
        inspect("https://www.youtube.com/watch?v=abc123");
        assertEquals("已找到 3 条视频轨、2 条音频轨", status());
        assertEquals("视频\n2160p HDR（3840×2160） · HDR · VP9.2 · 337", items(R.id.videoSpinner).get(2));
        select(R.id.audioSpinner, 0);
        select(R.id.videoSpinner, 1);
        assertEquals(0, ((Spinner) view(R.id.audioSpinner)).getSelectedItemPosition());
        select(R.id.videoSpinner, 2);
        assertEquals(List.of("音频\nOpus · 128k · 251"), items(R.id.audioSpinner));
        select(R.id.videoSpinner, 0);
        assertEquals(List.of("音频\nAAC · 128k · 139", "音频\nAAC · 128k · 140"), items(R.id.audioSpinner));
        assertEquals(1, ((Spinner) view(R.id.audioSpinner)).getSelectedItemPosition());
        type("https://youtu.be/abc12");
        assertEquals(View.GONE, view(R.id.trackPanel).getVisibility());
    }

    @Test
    public void inspectFailureIsShown() throws Exception {
        open(false);
        inspect("https://m.youtube.com/watch?v=nosuchvideo");
        // The status carries the Python error text after its prefix, and the download button
        // returning to its idle label shows the inspect job has ended.
        assertTrue(status(), status().startsWith("读取画质失败：DownloadError: ERROR: [LocalTubeYoutube] nosuchvideo: Video unavailable"));
        assertEquals("下载", ((Button) view(R.id.downloadButton)).getText().toString());
    }

    @Test
    public void downloadSavesTheChosenTracksToTheGallery() throws Exception {
        // Downloads 137 with 139. The gallery receives both 40,000-byte files joined, and the
        // progress bar ends at 1000. The localtube-current cache folder is gone. The entry is
        // inserted with IS_PENDING 1 and later updated to 0, with no delete.
        open(false);
        inspect(LINK);
        select(R.id.videoSpinner, 1);
        select(R.id.audioSpinner, 0);
        ByteArrayOutputStream gallery = download();
        assertEquals("已保存到相册 · 0.1 MB", status());
        assertEquals(80_000, gallery.size());
        assertEquals(1000, ((ProgressBar) view(R.id.progressBar)).getProgress());
        assertFalse(new File(activity.getCacheDir(), "localtube-current").exists());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Test  clip.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/LocalTube", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(resolver.getDeleteStatements().isEmpty());
        // The client in each log line comes from the format's clients list in FORMATS: web for
        // 137, android for 139.
        assertTrue(logs().containsAll(List.of("stage=track_download format=137 client=web attempt=1 status=success",
                "stage=track_download format=139 client=android attempt=1 status=success")));
    }

    @Test
    public void downloadWithoutInspectTakesTheDefaults() throws Exception {
        // Without an inspect, downloading picks 136 and 140 by itself and then shows the track
        // panel.
        open(false);
        type(LINK);
        download();
        assertEquals("已保存到相册 · 0.1 MB", status());
        assertTrue(logs().containsAll(List.of("stage=track_download format=136 client=android attempt=1 status=success",
                "stage=track_download format=140 client=android attempt=1 status=success")));
        assertEquals(View.VISIBLE, view(R.id.trackPanel).getVisibility());

        // Without AAC, the default audio is not the Opus track, which can't go with MP4 video.
        media("noaac", "136", "251");
        type("https://youtu.be/noaac");
        download();
        assertEquals("保存失败：没有可下载的兼容轨道", status());
    }

    @Test
    public void hdrPhoneSavesVp9WithOpusAsWebm() throws Exception {
        open(true);
        inspect(LINK);
        select(R.id.videoSpinner, 2);
        ByteArrayOutputStream gallery = download();
        assertEquals("已保存到相册 · 0.1 MB", status());
        assertEquals(80_000, gallery.size());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Test  clip.webm", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/webm", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(logs().contains("stage=track_download format=251 client=web attempt=1 status=success"));
    }

    @Test
    public void cancelStopsThePythonDownloadAndCleansUp() throws Exception {
        open(false);
        type(LINK);
        tap(R.id.downloadButton);
        tap(R.id.downloadButton);
        assertEquals("正在取消并清理…", status());
        PhoneStandIn.await(activity);
        assertEquals("已取消并清理临时文件", status());
        assertFalse(new File(activity.getCacheDir(), "localtube-current").exists());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals("stage=track_download format=136 client=android attempt=1 status=cancelled", logs().get(logs().size() - 1));
    }

    @Test
    public void leavingTheScreenCancelsTheJob() throws Exception {
        open(false);
        type(LINK);
        tap(R.id.downloadButton);
        controller.pause().stop().destroy();
        File cache = new File(activity.getCacheDir(), "localtube-current");
        for (int i = 0; i < 500 && !(logs().toString().endsWith("status=cancelled]") && !cache.exists()); i++) {
            Thread.sleep(10);
        }
        assertEquals("stage=track_download format=136 client=android attempt=1 status=cancelled", logs().get(logs().size() - 1));
        assertFalse(cache.exists());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void failuresShowSaveFailedAndPublishNothing() throws Exception {
        open(true);
        media("noopus", "337", "140");
        inspect("https://youtu.be/noopus");
        select(R.id.videoSpinner, 0);
        download();
        assertEquals("保存失败：没有可下载的兼容轨道", status());

        media("nocolour", "338", "251");
        inspect("https://youtu.be/nocolour");
        download();
        assertEquals("保存失败：HDR 色彩元数据校验失败", status());

        // A missing file answers 404, which no retry mends: one attempt, and nothing left behind.
        new File(System.getenv("LOCALTUBE_MEDIA"), "abc123/137.mp4").delete();
        inspect(LINK);
        select(R.id.videoSpinner, 1);
        download();
        assertTrue(status(), status().startsWith("保存失败：DownloadError: ERROR: unable to download video data: HTTP Error 404"));
        assertEquals("stage=track_download format=137 client=web attempt=1 status=failed HTTPError", logs().get(logs().size() - 1));
        assertFalse(new File(activity.getCacheDir(), "localtube-current").exists());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void remuxerRejectsAFileWithoutTheNeededTrack() throws Exception {
        open(false);
        File folder = new File(activity.getCacheDir(), "mux");
        folder.mkdirs();
        File video = new File(folder, "video.mp4");
        File audio = new File(folder, "audio.m4a");
        File output = new File(folder, "output.mp4");
        Files.writeString(video.toPath(), "mime=audio/mp4a-latm\nsamples");
        Files.writeString(audio.toPath(), "mime=audio/mp4a-latm\nsamples");
        try {
            MediaRemuxer.mux(video, audio, output, false, () -> false);
            throw new AssertionError("muxed a file without video");
        } catch (IOException expected) {
            assertEquals("文件缺少所需的音视频轨道", expected.getMessage());
        }
        assertFalse(output.exists());
    }
}
