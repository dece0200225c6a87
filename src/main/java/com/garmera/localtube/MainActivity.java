/*
 * Lets the user paste a YouTube HTTPS link, lists the link's video and audio tracks through a
 * Python module called via Chaquopy, and saves a chosen pair as one file in the device's Movies
 * collection. Inspection and download run one at a time on a single background executor.
 * readCatalog turns the module's JSON into a Catalog, applyCatalog fills the video list, and
 * applyAudioTracks narrows audio to tracks whose codec matches the video's HDR flag. A download
 * fetches both tracks into a cache folder, muxes them with MediaRemuxer, checks the result, copies
 * it into MediaStore and deletes the folder. The shared flags working and cancelled gate the
 * buttons and let a running job stop.
 */
package com.garmera.localtube;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Log tag used by readCatalog and ProgressRelay.diagnostic, so both stages can be filtered
     * together.
     */
    private static final String DIAGNOSTIC_TAG = "LocalTubeDiag";
    private static final String YTDLP_VERSION = "2026.08.19";

    private EditText sourceInput;
    private TextView statusText;
    private ProgressBar progressBar;
    private LinearLayout trackPanel;
    private Spinner videoSpinner;
    private Spinner audioSpinner;
    private Button inspectButton;
    private Button downloadButton;
    private ImageButton pasteButton;

    /**
     * A single thread, so an inspect and a download never run at the same time and can never clean
     * the same cache folder concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set on the UI thread by cancelWork and onDestroy. It is read by the worker in publish,
     * before muxing, by the mux callback, and through ProgressRelay.isCancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * The video and audio lists below are touched only on the UI thread. allAudios holds every
     * audio track of the catalog, and audios holds the subset now shown in the audio spinner,
     * matched to the selected video.
     */
    private final List<VideoTrack> videos = new ArrayList<>();
    private final List<AudioTrack> audios = new ArrayList<>();
    private final List<AudioTrack> allAudios = new ArrayList<>();
    private String title = "YouTube 视频";
    /**
     * True from beginWork to finishWork. While it is set, the download button acts as a cancel
     * button and new inspect or download requests are ignored.
     */
    private boolean working;
    /**
     * Set only while paste rewrites the field, so its own setText calls do not trigger the
     * watcher's clearCatalog.
     */
    private boolean suppressInputReset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sourceInput = findViewById(R.id.sourceInput);
        statusText = findViewById(R.id.statusText);
        progressBar = findViewById(R.id.progressBar);
        trackPanel = findViewById(R.id.trackPanel);
        videoSpinner = findViewById(R.id.videoSpinner);
        audioSpinner = findViewById(R.id.audioSpinner);
        inspectButton = findViewById(R.id.inspectButton);
        downloadButton = findViewById(R.id.downloadButton);
        pasteButton = findViewById(R.id.pasteButton);
        // Any edit to the link drops the loaded tracks and hides the panel. Otherwise a later
        // download could use tracks read for a different link.
        sourceInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (!suppressInputReset) clearCatalog();
            }
            public void afterTextChanged(Editable value) {}
        });
        pasteButton.setOnClickListener(new ClickDispatcher(this, 0));
        inspectButton.setOnClickListener(new ClickDispatcher(this, 1));
        // Picking another video re-filters the audio list, because HDR video pairs only with Opus
        // audio and other video only with non-Opus audio.
        videoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < videos.size()) applyAudioTracks(videos.get(position));
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        downloadButton.setOnClickListener(new ClickDispatcher(this, 2));
    }

    /**
     * These static entry points take the activity as an argument, so holders of an instance, such
     * as the dispatcher and runnable objects created below, can reach the private methods.
     */
    public static void invokePaste(MainActivity activity, View view) { activity.paste(); }

    public static void onInspectClick(MainActivity activity, View view) { activity.inspectOnly(); }

    /**
     * One button does two things: it starts a download when idle and cancels the running job when
     * busy.
     */
    public static void onDownloadClick(MainActivity activity, View view) {
        if (activity.working) activity.cancelWork(); else activity.startDownload();
    }

    public static void showMuxingStatus(MainActivity activity) { activity.showMuxingStatus(); }

    public static void showSavingStatus(MainActivity activity) { activity.setSavingStatus(); }

    public static void showCancelledStatus(MainActivity activity) { activity.finishCancelled(); }

    public static void showVideoDownloadStatus(MainActivity activity) { activity.setVideoDownloadStatus(); }

    public static void showAudioDownloadStatus(MainActivity activity) { activity.setAudioDownloadStatus(); }

    /**
     * Used after an inspect-only run. It ends the busy state and reports how many video and audio
     * tracks are now shown.
     */
    public static void onCatalogInspected(MainActivity activity, Catalog catalog) {
        activity.applyCatalog(catalog);
        activity.finishWork("已找到 " + activity.videos.size() + " 条视频轨、" + activity.audios.size() + " 条音频轨");
    }

    /**
     * Used during a download that had to load the catalog first. It only fills the lists, because
     * the job keeps running and finishWork comes later.
     */
    public static void onCatalogReady(MainActivity activity, Catalog catalog) { activity.applyCatalog(catalog); }

    private void paste() {
        clearCatalog();
        // The catalog was already cleared explicitly on the line above, so the watcher is muted
        // for both setText calls.
        suppressInputReset = true;
        sourceInput.setText("");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // Only the first clip item is used. coerceToText turns non-text items, such as a URI, into
        // text when it can.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(this);
        String value = text == null ? "" : text.toString().trim();
        sourceInput.setText(value);
        sourceInput.setSelection(value.length());
        suppressInputReset = false;
        // With an empty clipboard the field stays empty and only a status message is shown.
        if (value.isEmpty()) setStatus("剪贴板没有可粘贴内容");
    }

    private void clearCatalog() {
        videos.clear();
        audios.clear();
        allAudios.clear();
        trackPanel.setVisibility(View.GONE);
    }

    private void inspectOnly() {
        String url = validatedUrl();
        // Validation runs before the busy check, so an invalid link still shows its status message
        // even while work is running.
        if (url == null || working) return;
        beginWork("正在读取可用画质…", true);
        worker.execute(() -> {
            try {
                Catalog catalog = readCatalog(url);
                // The UI update runs on the main thread. On any failure, fail posts finishWork, so
                // the busy state always ends.
                runOnUiThread(new CatalogRunnable(this, catalog, 0));
            } catch (Exception exception) {
                fail("读取画质失败", exception);
            }
        });
    }

    private void startDownload() {
        String url = validatedUrl();
        if (url == null || working) return;
        // If no catalog is loaded yet, the job reads one on the worker and picks defaults there.
        // Otherwise the spinner choices are captured now, on the UI thread, before the work
        // starts.
        boolean loadCatalog = videos.isEmpty();
        VideoTrack selectedVideo = loadCatalog ? null :
                videos.get(Math.max(0, Math.min(videoSpinner.getSelectedItemPosition(), videos.size() - 1)));
        AudioTrack selectedAudio = loadCatalog || audios.isEmpty() ? null :
                audios.get(Math.max(0, Math.min(audioSpinner.getSelectedItemPosition(), audios.size() - 1)));
        hideKeyboard();
        // Loading a catalog has no known length, so the bar starts indeterminate. A direct
        // download starts at determinate 0.
        beginWork(loadCatalog ? "正在读取可用画质…" : "准备下载…", loadCatalog);

        worker.execute(() -> {
            File root = new File(getCacheDir(), "localtube-current");
            try {
                // Leftovers from an earlier run are removed first, so every job starts with an
                // empty folder.
                clean(root);
                if (!root.mkdirs() && !root.isDirectory()) throw new IllegalStateException("无法创建下载缓存");
                VideoTrack video = selectedVideo;
                AudioTrack audio = selectedAudio;
                if (loadCatalog) {
                    Catalog catalog = readCatalog(url);
                    runOnUiThread(new CatalogRunnable(this, catalog, 1));
                    // Default indexes return 0 when nothing better matches. With an empty video
                    // list, get(0) throws and the job fails through the catch below. The audio
                    // default is taken from the tracks of the video's kind, as in applyAudioTracks;
                    // with none, audio stays null.
                    video = catalog.videos.get(defaultVideoIndex(catalog.videos));
                    List<AudioTrack> matching = new ArrayList<>();
                    for (AudioTrack track : catalog.audios) if (video.hdr == "opus".equals(track.codec)) matching.add(track);
                    audio = matching.isEmpty() ? null : matching.get(defaultAudioIndex(matching));
                }
                // Also reached when the chosen video has no audio track of the matching kind, for
                // example an HDR video when the catalog lists no Opus track.
                if (video == null || audio == null) throw new IllegalStateException("没有可下载的兼容轨道");
                // HDR video is VP9 in WebM with Opus audio, so all three files use .webm.
                // Otherwise they use .mp4 and .m4a.
                File videoFile = new File(root, video.hdr ? "video.webm" : "video.mp4");
                File audioFile = new File(root, video.hdr ? "audio.webm" : "audio.m4a");
                File output = new File(root, video.hdr ? "output.webm" : "output.mp4");
                runOnUiThread(new TaskDispatcher(this, 3));
                // The two downloads take 0.55 and 0.35 of the bar. ProgressRelay maps video to
                // 0–550 and audio to 550–900, which leaves 920 and 970 for the muxing and saving
                // stages.
                downloadTrack(url, video.id, video.client, videoFile, 0, 0.55);
                runOnUiThread(new TaskDispatcher(this, 4));
                downloadTrack(url, audio.id, audio.client, audioFile, 0.55, 0.35);
                // A cancel during the downloads is turned into an exception here, so muxing does
                // not start on partial files.
                if (cancelled.get()) throw new IllegalStateException("下载已取消");
                runOnUiThread(new TaskDispatcher(this, 0));
                MediaRemuxer.mux(videoFile, audioFile, output, video.hdr, cancelled::get);
                // Checks the muxed file before it is saved, so a broken file never reaches
                // MediaStore.
                validate(output, video.hdr);
                runOnUiThread(new TaskDispatcher(this, 1));
                // The size is read before clean deletes the file. For example, 12,345,678 bytes is
                // shown as 12.3 MB.
                long bytes = output.length();
                publish(output, title, video);
                clean(root);
                runOnUiThread(() -> {
                    progressBar.setProgress(1000);
                    finishWork(String.format(Locale.US, "已保存到相册 · %.1f MB", bytes / 1_000_000.0));
                });
            } catch (Exception exception) {
                // The cache folder is removed on every failure. A failure after cancelling is
                // reported as a cancel and not as an error.
                clean(root);
                if (cancelled.get()) runOnUiThread(new TaskDispatcher(this, 2));
                else fail("保存失败", exception);
            }
        });
    }

    private void downloadTrack(String url, String format, String client, File output, double base, double span) {
        PyObject bridge = Python.getInstance().getModule("localtube_bridge");
        // The relay is handed to the module so that it can report progress, check for cancellation
        // and log attempts for this track.
        bridge.callAttr("download", url, format, client, output.getAbsolutePath(), new ProgressRelay(base, span, format, client));
    }

    private Catalog readCatalog(String url) throws JSONException {
        String json = Python.getInstance().getModule("localtube_bridge")
                .callAttr("inspect", url, supportsHdrWebM()).toString();
        JSONObject root = new JSONObject(json);
        Catalog catalog = new Catalog();
        catalog.title = root.optString("title", "YouTube 视频");
        // The arrays "videos" and "audios" and each item's "id" are required, and a missing one
        // throws JSONException. Other fields fall back to defaults: 0 for ints, NaN for doubles,
        // false for hdr, and the given strings or "".
        JSONArray videoArray = root.getJSONArray("videos");
        for (int i = 0; i < videoArray.length(); i++) {
            JSONObject item = videoArray.getJSONObject(i);
            catalog.videos.add(new VideoTrack(
                    item.getString("id"), item.optInt("width"), item.optInt("height"),
                    item.optDouble("fps"), item.optDouble("rate"),
                    item.optString("client", "unknown"), item.optString("quality"),
                    item.optBoolean("hdr"), item.optString("container", "mp4")));
        }
        JSONArray audioArray = root.getJSONArray("audios");
        for (int i = 0; i < audioArray.length(); i++) {
            JSONObject item = audioArray.getJSONObject(i);
            catalog.audios.add(new AudioTrack(item.getString("id"), item.optDouble("rate"),
                    item.optString("client", "unknown"), item.optString("codec"),
                    item.optString("container", "m4a")));
        }
        // Logs each distinct client in first-seen order, for example "a,b" for tracks from clients
        // a, b and a.
        Log.i(DIAGNOSTIC_TAG, "stage=catalog status=success ytdlp=" + YTDLP_VERSION +
                " video_clients=" + catalog.videoClients() + " audio_clients=" + catalog.audioClients());
        return catalog;
    }

    private void applyCatalog(Catalog catalog) {
        videos.clear();
        videos.addAll(catalog.videos);
        allAudios.clear();
        allAudios.addAll(catalog.audios);
        title = catalog.title;
        List<String> videoLabels = new ArrayList<>();
        for (VideoTrack track : videos) videoLabels.add(track.label());
        setSpinner(videoSpinner, videoLabels);
        // Picks the default before applying audio tracks, so the audio list matches the video that
        // is actually selected. With no videos the audio list is left as it was.
        int defaultVideo = defaultVideoIndex();
        videoSpinner.setSelection(defaultVideo);
        if (!videos.isEmpty()) applyAudioTracks(videos.get(defaultVideo));
        trackPanel.setVisibility(View.VISIBLE);
    }

    private void applyAudioTracks(VideoTrack video) {
        // Remembers the id of the audio track selected now, using the old list, so the same track
        // can be re-selected if it survives the new filter.
        String current = audioSpinner.getSelectedItemPosition() >= 0 &&
                audioSpinner.getSelectedItemPosition() < audios.size()
                ? audios.get(audioSpinner.getSelectedItemPosition()).id : "";
        audios.clear();
        // HDR (WebM) video pairs only with Opus audio, other video only with non-Opus audio
        for (AudioTrack track : allAudios) {
            if (video.hdr == "opus".equals(track.codec)) audios.add(track);
        }
        List<String> labels = new ArrayList<>();
        for (AudioTrack track : audios) labels.add(track.label());
        setSpinner(audioSpinner, labels);
        int selected = defaultAudioIndex();
        // A remembered id wins over the default. With no match, the "140" or "251" default from
        // defaultAudioIndex applies.
        for (int i = 0; i < audios.size(); i++) if (audios.get(i).id.equals(current)) selected = i;
        if (!audios.isEmpty()) audioSpinner.setSelection(selected);
    }

    private void setSpinner(Spinner spinner, List<String> labels) {
        spinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, labels) {
            // The open list shows each two-line label on one line, with the newline turned into
            // two spaces and ellipsized at the end.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setText(labels.get(position).replace("\n", "  "));
                view.setTextSize(12);
                view.setTextColor(Color.rgb(32, 36, 33));
                view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                view.setSingleLine(true);
                view.setEllipsize(TextUtils.TruncateAt.END);
                // Converts dp to pixels. For example, at density 2.5, 16 becomes 40 px and 11
                // becomes 28 px, since 27.5 rounds up.
                int horizontal = Math.round(16 * getResources().getDisplayMetrics().density);
                int vertical = Math.round(11 * getResources().getDisplayMetrics().density);
                view.setPadding(horizontal, vertical, horizontal, vertical);
                return view;
            }

            // The closed spinner shows the label centred on up to two lines, which matches the
            // "\n" that label() places after the kind word.
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(11);
                view.setTextColor(Color.rgb(32, 36, 33));
                view.setGravity(Gravity.CENTER);
                view.setSingleLine(false);
                view.setMaxLines(2);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setIncludeFontPadding(false);
                int horizontal = Math.round(3 * getResources().getDisplayMetrics().density);
                view.setPadding(horizontal, 0, horizontal, 0);
                return view;
            }
        });
    }

    private int defaultVideoIndex() {
        return defaultVideoIndex(videos);
    }

    /**
     * Prefers the first non-HDR track whose quality starts with "720p", then the first non-HDR
     * track, then index 0. For example, for [1080p HDR, 1080p, 720p] it returns 2. For an empty
     * list it still returns 0.
     */
    private static int defaultVideoIndex(List<VideoTrack> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            VideoTrack track = tracks.get(i);
            if (!track.hdr && track.quality.startsWith("720p")) return i;
        }
        for (int i = 0; i < tracks.size(); i++) if (!tracks.get(i).hdr) return i;
        return 0;
    }

    private int defaultAudioIndex() {
        return defaultAudioIndex(audios);
    }

    /**
     * Prefers id "140", then "251", then index 0, and returns 0 for an empty list too.
     */
    private static int defaultAudioIndex(List<AudioTrack> tracks) {
        for (int i = 0; i < tracks.size(); i++) if ("140".equals(tracks.get(i).id)) return i;
        for (int i = 0; i < tracks.size(); i++) if ("251".equals(tracks.get(i).id)) return i;
        return 0;
    }

    private boolean supportsHdrWebM() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
        // HDR is offered only if the display reports at least one HDR type and some VP9 decoder
        // lists a Profile 2 HDR or HDR10+ profile.
        if (display == null || display.getHdrCapabilities().getSupportedHdrTypes().length == 0) return false;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!MediaFormat.MIMETYPE_VIDEO_VP9.equalsIgnoreCase(type)) continue;
                try {
                    for (MediaCodecInfo.CodecProfileLevel level :
                            codec.getCapabilitiesForType(type).profileLevels) {
                        if (level.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR
                                || level.profile == MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus) return true;
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return false;
    }

    private String validatedUrl() {
        String url = sourceInput.getText().toString().trim();
        Uri uri;
        try { uri = Uri.parse(url); } catch (RuntimeException ignored) { uri = null; }
        String host = uri == null ? null : uri.getHost();
        // The scheme must be https and the host must be exactly one of four names. For example,
        // http links and hosts such as music.youtube.com are rejected.
        boolean valid = uri != null && "https".equalsIgnoreCase(uri.getScheme()) && host != null
                && (host.equalsIgnoreCase("youtube.com") || host.equalsIgnoreCase("www.youtube.com")
                || host.equalsIgnoreCase("m.youtube.com") || host.equalsIgnoreCase("youtu.be"));
        if (valid) return url;
        setStatus("请输入有效的 YouTube HTTPS 链接");
        return null;
    }

    private void beginWork(String status, boolean indeterminate) {
        working = true;
        cancelled.set(false);
        sourceInput.setEnabled(false);
        pasteButton.setEnabled(false);
        inspectButton.setEnabled(false);
        // The download button stays enabled as the cancel button, while the input field and the
        // other buttons are locked.
        downloadButton.setEnabled(true);
        downloadButton.setText("取消");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(indeterminate);
        if (!indeterminate) progressBar.setProgress(0);
        setStatus(status);
    }

    private void cancelWork() {
        cancelled.set(true);
        // Disabled so a cancel is requested only once. finishWork enables the button again when
        // the worker ends.
        downloadButton.setEnabled(false);
        setStatus("正在取消并清理…");
    }

    private void finishWork(String status) {
        working = false;
        sourceInput.setEnabled(true);
        pasteButton.setEnabled(true);
        inspectButton.setEnabled(true);
        downloadButton.setEnabled(true);
        downloadButton.setText("下载");
        progressBar.setVisibility(View.GONE);
        setStatus(status);
    }

    private void setStatus(String value) { statusText.setText(value); }

    private void setVideoDownloadStatus() {
        setDeterminateStatus("正在下载视频轨…", 0);
    }

    private void setAudioDownloadStatus() {
        setDeterminateStatus("正在下载音频轨…", 550);
    }

    private void showMuxingStatus() {
        setDeterminateStatus("正在无损封装…", 920);
    }

    private void setSavingStatus() {
        setDeterminateStatus("正在保存到相册…", 970);
    }

    private void setDeterminateStatus(String value, int progress) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        setStatus(value);
    }

    private void fail(String action, Exception exception) {
        String detail = exception.getMessage();
        // With no usable message, the exception's class name is shown instead, for example
        // "NumberFormatException".
        if (detail == null || detail.trim().isEmpty()) detail = exception.getClass().getSimpleName();
        String message = action + "：" + detail;
        // Called from the worker thread, so the UI change is posted to the main thread.
        runOnUiThread(() -> finishWork(message));
    }

    private void finishCancelled() {
        finishWork("已取消并清理临时文件");
    }

    private void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(sourceInput.getWindowToken(), 0);
        sourceInput.clearFocus();
    }

    private void publish(File file, String name, VideoTrack video) throws IOException {
        // Replaces each of \ / : * ? " < > | with a space. An empty result becomes the default
        // title, and a longer one is cut to 80 characters.
        name = name.replaceAll("[\\\\/:*?\"<>|]", " ").trim();
        if (name.isEmpty()) name = "YouTube 视频";
        if (name.length() > 80) name = name.substring(0, 80).trim();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name + (video.hdr ? ".webm" : ".mp4"));
        values.put(MediaStore.MediaColumns.MIME_TYPE, video.hdr ? "video/webm" : "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/LocalTube");
        // The entry stays pending, so it is hidden from other apps until the copy finishes. The
        // finally block then clears the flag or deletes the entry.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri target = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (target == null) throw new IllegalStateException("无法创建相册文件");
        boolean closed = false;
        try (FileInputStream input = new FileInputStream(file);
             OutputStream output = resolver.openOutputStream(target)) {
            if (output == null) throw new IllegalStateException("无法写入相册");
            byte[] buffer = new byte[256 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                // Cancellation is checked before each 256 KiB chunk, and cancelling throws, which
                // takes the delete branch below.
                if (cancelled.get()) throw new IllegalStateException("下载已取消");
                output.write(buffer, 0, count);
            }
            // Closed here, so that an exception thrown during flush or close skips the flag and the
            // entry is deleted; the second close by try-with-resources does nothing.
            output.close();
            closed = true;
        } finally {
            if (closed) {
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(target, ready, null, null);
            } else {
                resolver.delete(target, null, null);
            }
        }
    }

    /**
     * Deletes depth-first, so a folder is emptied before it is removed. Failed deletes are
     * ignored. A plain file has no children and is simply deleted.
     */
    private static void clean(File directory) {
        if (directory == null || !directory.exists()) return;
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) clean(child);
        directory.delete();
    }

    private void validate(File file, boolean hdr) throws IOException {
        if (!file.isFile() || file.length() <= 0) throw new IllegalStateException("封装文件为空");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // The file must report a positive duration and both an audio and a video track. A
            // duration that is not a number throws NumberFormatException, which the download's
            // catch reports as a failure.
            if (duration == null || Long.parseLong(duration) <= 0 || !"yes".equals(hasAudio) || !"yes".equals(hasVideo)) {
                throw new IllegalStateException("封装文件缺少有效音视频轨道");
            }
        } finally {
            retriever.release();
        }
        if (hdr) validateHdrTrack(file);
    }

    private void validateHdrTrack(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            MediaFormat video = null;
            // Only the first video track is checked, and its type must be VP9.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String type = format.getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("video/")) { video = format; break; }
            }
            if (video == null || !MediaFormat.MIMETYPE_VIDEO_VP9.equals(video.getString(MediaFormat.KEY_MIME))) {
                throw new IllegalStateException("HDR 输出缺少 VP9 视频轨");
            }
            // A missing key becomes -1, which fails the check below. The file must declare BT.2020
            // with either the PQ (ST 2084) or the HLG transfer.
            int standard = video.containsKey(MediaFormat.KEY_COLOR_STANDARD)
                    ? video.getInteger(MediaFormat.KEY_COLOR_STANDARD) : -1;
            int transfer = video.containsKey(MediaFormat.KEY_COLOR_TRANSFER)
                    ? video.getInteger(MediaFormat.KEY_COLOR_TRANSFER) : -1;
            if (standard != MediaFormat.COLOR_STANDARD_BT2020 ||
                    (transfer != MediaFormat.COLOR_TRANSFER_ST2084 &&
                    transfer != MediaFormat.COLOR_TRANSFER_HLG)) {
                throw new IllegalStateException("HDR 色彩元数据校验失败");
            }
        } finally {
            extractor.release();
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set first, so steps that check it stop. shutdownNow then interrupts the
        // worker and discards queued jobs.
        cancelled.set(true);
        worker.shutdownNow();
        super.onDestroy();
    }

    public static final class VideoTrack {
        final String id;
        final int width;
        final int height;
        final double fps;
        final double rate;
        final String client;
        final String quality;
        final boolean hdr;
        final String container;
        public VideoTrack(String id, int width, int height, double fps, double rate, String client,
                   String quality, boolean hdr, String container) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.rate = rate;
            this.client = client;
            this.quality = quality;
            this.hdr = hdr;
            this.container = container;
        }
        /**
         * The label has two lines: the kind, then quality, size, codec and id. For example,
         * "1080p（1920×1080） · H.264 · 137" appears on the second line.
         */
        public String label() {
            return "视频\n" + quality + "（" + width + "×" + height + "） · " +
                    (hdr ? "HDR · VP9.2 · " : "H.264 · ") + id;
        }
    }

    public static final class AudioTrack {
        final String id;
        final double rate;
        final String client;
        final String codec;
        final String container;
        public AudioTrack(String id, double rate, String client, String codec, String container) {
            this.id = id;
            this.rate = rate;
            this.client = client;
            this.codec = codec;
            this.container = container;
        }
        public String label() {
            String name = "opus".equals(codec) ? "Opus" : "AAC";
            // The rate is shown rounded, for example 129.5 becomes "130k". A rate of 0 or NaN,
            // which is the default when "rate" is missing, is left out.
            return "音频\n" + name + " · " + (rate > 0 ? Math.round(rate) + "k · " : "") + id;
        }
    }

    public static final class Catalog {
        String title;
        final List<VideoTrack> videos = new ArrayList<>();
        final List<AudioTrack> audios = new ArrayList<>();

        /**
         * Only readCatalog creates a Catalog, so its lists are always filled from the module's
         * JSON.
         */
        private Catalog() {}

        public String videoClients() {
            LinkedHashSet<String> clients = new LinkedHashSet<>();
            for (VideoTrack track : videos) clients.add(track.client);
            return String.join(",", clients);
        }

        public String audioClients() {
            LinkedHashSet<String> clients = new LinkedHashSet<>();
            for (AudioTrack track : audios) clients.add(track.client);
            return String.join(",", clients);
        }
    }

    /**
     * An inner class, so it reads the activity's progressBar and cancelled flag. base and span are
     * fractions of the whole bar.
     */
    public final class ProgressRelay {
        private final double base;
        private final double span;
        private final String format;
        private final String client;

        public ProgressRelay(double base, double span, String format, String client) {
            this.base = base;
            this.span = span;
            this.format = format;
            this.client = client;
        }

        public void update(double value) {
            // Clamps the input to 0–1 before scaling. For example, audio at 0.5 gives (0.55 + 0.5
            // × 0.35) × 1000 = 725.
            double bounded = Math.max(0, Math.min(1, value));
            int progress = (int) Math.round((base + bounded * span) * 1_000);
            // May be called off the main thread, so the bar is updated through runOnUiThread.
            runOnUiThread(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            });
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        public void diagnostic(int attempt, String status) {
            Log.i(DIAGNOSTIC_TAG, "stage=track_download format=" + format +
                    " client=" + client + " attempt=" + attempt + " status=" + status);
        }
    }
}
