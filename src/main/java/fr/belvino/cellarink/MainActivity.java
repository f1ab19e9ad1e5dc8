/*
 * Hosts an HTML interface in a WebView and connects it to device features. Pages and media are
 * served from app assets and private media files under one fixed https host. JavaScript calls
 * Bridge, and command requests hop to the UI thread into handle, which starts the camera, pickers,
 * recorder, speech recognition or label reading. Results come back through onActivityResult or
 * worker tasks and reach the page through event. Events produced before the page calls ready are
 * queued and replayed in order, and loaded also decides whether Back goes to the page; the intro
 * card is released once ready arrives.
 */
package fr.belvino.cellarink;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Nidovino opens its cellar on the device; the interface stays the HTML app. */
public final class MainActivity extends Activity {
    /**
     * Request codes tell onActivityResult which launched activity a result belongs to; MIC is used
     * only for the microphone permission request.
     */
    private static final int CAMERA = 10, GALLERY = 11, SHEET = 12, BACKUP = 13, RESTORE = 14,
            EXPORT = 15, SPEECH = 16, MIC = 17;
    /**
     * The camera writes into this URI and savePhoto reads it back after a CAMERA result; its path
     * must match the single path PhotoProvider accepts.
     */
    private static final android.net.Uri CAPTURE =
            android.net.Uri.parse("content://fr.belvino.cellarink.photo/label.jpg");

    /**
     * Photo saving, sheet reading, backup, restore, export and label reading all run here one
     * after another, off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * JavaScript calls waiting for the page; only touched on the UI thread (event posts through
     * runOnUiThread, ready runs there), so it needs no lock.
     */
    private final ArrayList<String> events = new ArrayList<>();
    private CellarStore store;
    private WebView web;
    private LaunchIntro launchIntro;
    private MediaRecorder recorder;
    /**
     * Read by stopRecording after recorder has already been cleared, so it must keep the name
     * until the stop finishes.
     */
    private String recordingName;
    /**
     * False until the page calls Bridge.ready; nothing shown resets it.
     */
    private boolean loaded;

    // Process-wide: the opening plays at most once per process.
    private static boolean introShownInProcess;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Created before the WebView so request interception and the bridge can reach it from the
        // first load.
        store = new CellarStore(this);
        web = new WebView(this);
        FrameLayout content = CellarWindow.show(this, web);
        // Reduced motion (animators disabled): the intro does not open.
        // A recreated activity must not replay the opening.
        if (state == null || !introShownInProcess) {
            // With a null state the intro opens on every fresh launch whatever the flag says; a
            // restored activity opens it only if this process has not shown it yet.
            if (android.animation.ValueAnimator.areAnimatorsEnabled()) {
                introShownInProcess = true;
                launchIntro = new LaunchIntro(this, CellarWindow.enterIntro(this));
                content.addView(launchIntro, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Hand-off: the card takes over as soon as the system splash leaves.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    final LaunchIntro card = launchIntro;
                    getSplashScreen().setOnExitAnimationListener(splash -> {
                        splash.remove();
                        card.systemSplashExited();
                    });
                }
            }
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // With file and content access off, the page reaches files only through the intercepted
        // https host below.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        web.setWebChromeClient(new WebChromeClient());
        // Exposed as window.Cellar; bridge methods run on a WebView background thread, which is
        // why ready and command hop to the UI thread.
        web.addJavascriptInterface(new Bridge(), "Cellar");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return true; // HTML navigation is closed inside the app
            }
            // Every request is answered here, never from the network: anything off the fixed https
            // host, or any failure at all, becomes an empty 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                android.net.Uri uri = req.getUrl();
                String path = uri.getPath();
                try {
                    if (!"https".equals(uri.getScheme()) || !"cellar.local".equals(uri.getHost())
                            || path == null) {
                        throw new IOException();
                    }
                    // Media names are 36 characters of hex digits and dashes plus .jpg or .m4a,
                    // the shape savePhoto and startRecording produce, so no slash can reach
                    // store.media.
                    if (path.matches("/media/[0-9a-f-]{36}\\.(jpg|m4a)")) {
                        String name = path.substring("/media/".length());
                        File file = store.media(name);
                        FileInputStream stream = new FileInputStream(file);
                        long size = file.length();
                        // Media players seek: a range request answers 206 with Content-Range.
                        String range = req.getRequestHeaders().get("Range");
                        // Only open-ended ranges of the form bytes=N- are honoured; bytes=0-99 or
                        // suffix ranges get the whole file with 200. Example: size 1000 and
                        // bytes=400- give offset 400, Content-Length 600, Content-Range bytes
                        // 400-999/1000, status 206.
                        boolean partial = range != null && range.matches("bytes=[0-9]+-");
                        long offset = 0;
                        if (partial) {
                            // Drops the six characters of the bytes= prefix and the trailing dash;
                            // a number too large for a long throws and ends as a 404.
                            offset = Long.parseLong(range.substring(6, range.length() - 1));
                            if (offset >= size) { stream.close(); throw new IOException(); }
                            stream.getChannel().position(offset);
                        }
                        java.util.Map<String, String> headers = new java.util.HashMap<>();
                        headers.put("Accept-Ranges", "bytes");
                        headers.put("Content-Length", Long.toString(size - offset));
                        if (partial) {
                            headers.put("Content-Range",
                                    "bytes " + offset + "-" + (size - 1) + "/" + size);
                        }
                        return new WebResourceResponse(
                                name.endsWith(".jpg") ? "image/jpeg" : "audio/mp4",
                                null, partial ? 206 : 200, partial ? "Partial Content" : "OK",
                                headers, stream);
                    }
                    // Assets must be a single path segment with no subfolders; the type follows
                    // the extension with text/html as default, so /app.js gives
                    // application/javascript and /index.html gives text/html.
                    if (!path.matches("/[a-zA-Z0-9._-]+")) throw new IOException();
                    String type = path.endsWith(".js") ? "application/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".png") ? "image/png"
                            : path.endsWith(".jpg") ? "image/jpeg" : "text/html";
                    return new WebResourceResponse(type, "utf-8",
                            getAssets().open(path.substring(1)));
                } catch (Exception ex) {
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Missing",
                            java.util.Collections.emptyMap(),
                            new java.io.ByteArrayInputStream(new byte[0]));
                }
            }
        });
        web.loadUrl("https://cellar.local/index.html");
    }

    /** Calls the HTML callback; if the page is not ready yet (return from the camera),
     *  the message is queued and replayed by {@link Bridge#ready}. */
    private void event(String method, String value) {
        // Both arguments are quoted as JSON string literals, so quotes or newlines in value stay
        // inside a string. Callable from any thread; the UI thread then delivers or queues, which
        // keeps events in order.
        final String json = "window.receiveNative(" + org.json.JSONObject.quote(method) + ","
                + org.json.JSONObject.quote(value) + ")";
        runOnUiThread(() -> {
            if (loaded) web.evaluateJavascript(json, null);
            else events.add(json);
        });
    }

    /** Runs on the UI thread; commands come from JavaScript through the bridge. */
    private void handle(String action, String value) {
        // Unknown actions do nothing. Any exception sends an error event carrying the action name.
        try {
            switch (action) {
                case "photo": {
                    new File(getCacheDir(), "label.jpg").delete(); // no stale capture from an earlier attempt
                    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE);
                    // Clip data plus both grant flags give the camera app temporary read and write
                    // access to the capture URI.
                    capture.setClipData(android.content.ClipData.newRawUri("label", CAPTURE));
                    capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(capture, CAMERA); break;
                }
                case "gallery": pick(GALLERY, "image/*"); break;
                case "sheet": pick(SHEET, "*/*"); break;
                case "backup": create(BACKUP, "application/zip", "Nidovino-backup.zip"); break;
                case "restore": pick(RESTORE, "*/*"); break;
                case "export":
                    // Value is the base64 workbook; it is written to the cache before the picker
                    // opens because the EXPORT result copies this cache file. Invalid base64
                    // throws and reports error export.
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                            new File(getCacheDir(), "export.xlsx"))) {
                        out.write(Base64.decode(value, Base64.DEFAULT));
                    }
                    create(EXPORT, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            "Nidovino.xlsx"); break;
                case "record":
                    // Without the permission, recording resumes in onRequestPermissionsResult
                    // under code MIC.
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, MIC);
                    else startRecording();
                    break;
                case "stop": stopRecording(); break;
                case "speech":
                    // Speech recognition in the requested language, offline when possible.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Value is passed to the recognizer unchanged as the language tag.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, value);
                    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                    startActivityForResult(intent, SPEECH);
                    break;
                case "exit": finish(); break;
                case "ocr": {
                    // On-device text reading of a label photo; the answer goes back
                    // together with the media name.
                    String media = value;
                    // Names of any other shape are ignored without any event. The reply is always
                    // sent, with empty text on any failure or linkage error, as the media name, a
                    // newline, then the text.
                    if (!media.matches("[0-9a-f-]{36}\\.jpg")) break;
                    worker.execute(() -> {
                        String text = "";
                        try {
                            text = LabelReader.read(this, store.media(media));
                        } catch (Exception | LinkageError ignored) {}
                        event("labelText", media + "\n" + text);
                    });
                    break;
                }
                case "website": {
                    // Only the app's website, only the five known language versions.
                    String language = value;
                    // Unknown values fall back to fr; fr maps to index.html, the others to files
                    // such as en.html.
                    if (!java.util.Arrays.asList("fr", "en", "de", "it", "es").contains(language)) language = "fr";
                    android.net.Uri destination = android.net.Uri
                            .parse("https://cellar-site.example/").buildUpon()
                            .appendPath(language.equals("fr") ? "index.html" : language + ".html").build();
                    startActivity(new Intent(Intent.ACTION_VIEW, destination));
                    break;
                }
            }
        }
        catch (Exception ex) { event("error", action.equals("speech") ? "speech" : action); }
    }

    private void pick(int code, String type) {
        // The chosen document arrives as data.getData() in onActivityResult under the same code.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE), code);
    }

    private void create(int code, String type, String name) {
        // EXTRA_TITLE only proposes the file name; the user may change it in the picker.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type)
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name), code);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == MIC) {
            // An empty results array, as when the request is interrupted, counts as a refusal and
            // reports error mic.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startRecording();
            else event("error", "mic");
        }
    }

    /** The file receives a UUID name as soon as the recording starts.
     *  Maximum 15 minutes — a voice note, not infinite storage. */
    private void startRecording() {
        // A second record command while recording is ignored. The setters run in the order
        // MediaRecorder requires: source, format, encoder, bit rate, file, duration, then prepare
        // and start.
        if (recorder != null) return;
        try {
            recordingName = UUID.randomUUID() + ".m4a";
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(store.media(recordingName).getAbsolutePath());
            // 15 * 60 * 1000 = 900000 ms.
            recorder.setMaxDuration(15 * 60 * 1000);
            recorder.setOnInfoListener((recorder, what, extra) -> {
                // Reaching the limit goes through the normal stop, so the page still receives the
                // audio event.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
            });
            recorder.prepare();
            recorder.start();
            event("recording", "");
        } catch (Exception ex) {
            // On any failure the recorder is released and cleared so the next record command can
            // start over.
            if (recorder != null) recorder.release();
            recorder = null;
            event("error", "mic");
        }
    }

    /** Finalises the file, then hands its name to the HTML page. */
    private void stopRecording() {
        if (recorder == null) return;
        MediaRecorder toRelease = recorder;
        // Cleared before stop so a second call, from onStop or the duration listener, returns
        // early.
        recorder = null;
        // stop throws when no usable data was recorded, for example when stopped right after
        // starting, which leads to the delete below.
        try { toRelease.stop(); event("audio", recordingName); }
        catch (Exception ex) {
            store.media(recordingName).delete(); // nothing usable: the half file disappears
            event("error", "mic");
        } finally { toRelease.release(); }
    }

    @Override protected void onStop() {
        stopRecording(); // a recording must never outlive the visible activity
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Queued tasks may still finish after this; no new task is accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() { // once the page is loaded, Back is handled by the HTML app
        if (loaded) web.evaluateJavascript("window.cellarBack()", null); else super.onBackPressed();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Every non-OK result, whether from the camera, pickers or speech, sends the same cancel
        // event without the request code.
        if (result != RESULT_OK) { event("cancel", ""); return; } // reported as a cancel, never an error
        if (code == SPEECH) {
            ArrayList<String> spoken = data == null ? null
                    : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (spoken == null || spoken.isEmpty()) event("cancel", "");
            else event("speech", spoken.get(0)); // most likely recognition
            return;
        }
        // The camera returns no URI, so CAMERA uses CAPTURE instead; for the other codes a missing
        // URI makes the open call throw, and that is reported as an error.
        android.net.Uri uri = data == null ? null : data.getData();
        worker.execute(() -> {
            if (code == CAMERA || code == GALLERY) {
                try { event("photo", savePhoto(code == CAMERA ? CAPTURE : uri)); }
                catch (Exception ex) { event("error", "file"); }
            } else if (code == SHEET) {
                // The read is passed a limit of 20 * 1024 * 1024 = 20971520 bytes; the result is
                // sent as base64 without line breaks.
                try { event("sheet", Base64.encodeToString(CellarStore.bytes(
                        getContentResolver().openInputStream(uri), 20 * 1024 * 1024), Base64.NO_WRAP)); }
                catch (Exception ex) { event("error", "sheet"); }
            } else if (code == BACKUP) {
                // Mode wt truncates the chosen file, so a shorter backup leaves no old bytes
                // behind.
                try { store.backup(getContentResolver().openOutputStream(uri, "wt")); event("done", ""); }
                catch (Exception ex) { event("error", "file"); }
            } else if (code == RESTORE) {
                try { store.restore(getContentResolver().openInputStream(uri)); event("restored", ""); }
                catch (Exception ex) { event("error", "restore"); }
            } else if (code == EXPORT) {
                try (InputStream in = new FileInputStream(
                        new File(getCacheDir(), "export.xlsx"));
                     OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    // 64L << 20 = 67108864 bytes is passed as the limit; done is sent only after
                    // both streams have closed without error.
                    CellarStore.stream(in, out, 64L << 20);
                } catch (Exception ex) { event("error", "file"); return; }
                event("done", "");
            }
        });
    }

    /** Scales, applies EXIF orientation, removes metadata (including GPS): 1600 px maximum. */
    private String savePhoto(android.net.Uri source) throws Exception {
        // Each decoding pass opens the source again, since a decode consumes the stream.
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(source)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2600) sample *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        Bitmap image;
        try (InputStream input = resolver.openInputStream(source)) {
            image = BitmapFactory.decodeStream(input, null, bounds);
        }
        if (image == null) throw new IOException();
        Matrix matrix = new Matrix();
        try (InputStream input = resolver.openInputStream(source)) {
            ExifInterface exif = new ExifInterface(input);
            int turn = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Rotation is applied first, then the mirror below for the flip cases; FLIP_VERTICAL
            // is a 180° turn plus a horizontal mirror, TRANSPOSE is 90° plus a mirror. An
            // unreadable EXIF leaves the matrix unchanged.
            if (turn == ExifInterface.ORIENTATION_ROTATE_180 || turn == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postRotate(180);
            if (turn == ExifInterface.ORIENTATION_ROTATE_90 || turn == ExifInterface.ORIENTATION_TRANSPOSE) matrix.postRotate(90);
            if (turn == ExifInterface.ORIENTATION_ROTATE_270 || turn == ExifInterface.ORIENTATION_TRANSVERSE) matrix.postRotate(270);
            if (turn == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || turn == ExifInterface.ORIENTATION_FLIP_VERTICAL
                    || turn == ExifInterface.ORIENTATION_TRANSPOSE || turn == ExifInterface.ORIENTATION_TRANSVERSE)
                matrix.postScale(-1, 1);
        } catch (Exception ignored) {}
        // Never enlarges: factor is at most 1, and the scale comes after rotation and mirroring in
        // the same matrix.
        float factor = Math.min(1f, 1600f / Math.max(image.getWidth(), image.getHeight()));
        matrix.postScale(factor, factor);
        Bitmap picture = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        String name = UUID.randomUUID() + ".jpg";
        try (OutputStream output = new java.io.FileOutputStream(store.media(name))) {
            if (!picture.compress(Bitmap.CompressFormat.JPEG, 87, output)) throw new IOException();
        }
        if (image != picture) image.recycle(); // when no resizing is needed, createBitmap returns the source
        picture.recycle();
        return name;
    }

    public final class Bridge {
        @JavascriptInterface public String read() {
            // Any load failure returns the literal string ERROR, which the page has to tell apart
            // from real data.
            try { return store.load(); } catch (Exception ex) { return "ERROR"; }
        }

        /** Returns the store's save result. */
        @JavascriptInterface public boolean save(String data) { return store.save(data); }

        /** The page has initialised its listeners: queued events are delivered now, and
         *  the intro is told once the page has drawn. */
        @JavascriptInterface public void ready(final String locale) {
            runOnUiThread(() -> {
                // A second ready, after a page reload, finds the queue empty and the intro already
                // null, and only sets loaded again.
                loaded = true;
                for (String json : events) web.evaluateJavascript(json, null);
                events.clear();
                // Replay-safe: the intro is handed over only once.
                if (launchIntro == null) return;
                final LaunchIntro intro = launchIntro;
                launchIntro = null;
                intro.setCaptionLanguage(locale);
                // The callback fires once the current page state would be drawn, so the intro
                // steps aside over a visible page and not a blank one.
                web.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long requestId) {
                        intro.pageReady();
                    }
                });
            });
        }

        @JavascriptInterface public void command(String action, String value) {
            // Every command runs on the UI thread in arrival order.
            runOnUiThread(() -> handle(action, value));
        }
    }
}
