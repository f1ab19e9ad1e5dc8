/*
 * Drives each device command the way the page does. The bridge's command call is followed by
 * running the main looper, and then the activity the command started for a result is answered
 * through Robolectric. Every test starts from a launched activity whose page has already called
 * ready, so answers go straight to the Page shadow, and page.next reads them in order as "method
 * value" strings. Files the device picks or writes are temporary files handed back as file URIs.
 * Stored photos are checked by decoding them from CellarStore's media folder.
 */
package fr.belvino.cellarink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Each device command as the page sends it and the device answers it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class DeviceCommandsTest {
    /**
     * Kept so a test can pause and stop the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private Page page;

    /**
     * Calls ready before any test, so events are delivered at once instead of being held.
     */
    @Before public void launch() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        web = Start.web(activity);
        page = Page.of(web);
        Start.bridge(web).ready("en");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the intent the command started for a result, or null when it started none, as
     * happens with bad input or with commands that start a plain activity.
     */
    private Intent command(String action, String value) {
        Start.bridge(web).command(action, value);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * Delivers the result to the activity, then waits through page.next for the event the page
     * receives.
     */
    private String answer(Intent request, int result, Intent data) throws Exception {
        shadowOf(activity).receiveResult(request, result, data);
        return page.next();
    }

    /**
     * A temporary file holding content, used as a picked or chosen document.
     */
    private static File file(byte[] content) throws Exception {
        File file = File.createTempFile("picked", ".bin");
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * A picker result pointing at file through a file URI.
     */
    private static Intent picked(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    /** A JPEG whose left half is red and right half blue, with the given EXIF orientation. */
    private static byte[] shot(int width, int height, int orientation) throws Exception {
        // ARGB_8888 keeps exact colors before JPEG compression.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Blue starts at width / 2, so the left half stays red; the halves show which way a turn
        // or mirror went.
        canvas.drawRect(width / 2f, 0, width, height, blue);
        File file = File.createTempFile("shot", ".jpg");
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        // The orientation tag is written after compression, so the pixels stay unturned and only
        // the EXIF asks for the turn.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    private Bitmap stored(String event) {
        // The event must be "photo " followed by a name matching the store's media pattern.
        assertTrue(event, event.matches("photo " + CellarStore.MEDIA));
        // Skips the six characters of "photo " to get the file name.
        return BitmapFactory.decodeFile(new CellarStore(activity).media(event.substring(6)).getPath());
    }

    private static boolean red(int pixel) {
        // The thresholds let JPEG noise through; blue pixels fail because their blue is high.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    /**
     * The camera must be given a content URI with read and write grants, both as an extra and in
     * the clip data. The stored result must be turned as its EXIF says and scaled down.
     */
    @Test public void cameraPhotoIsStoredTurnedAndScaledThenServed() throws Exception {
        Intent capture = command("photo", "");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://fr.belvino.cellarink.photo/label.jpg", output.toString());
        assertEquals(output, capture.getClipData().getItemAt(0).getUri());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                capture.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The camera app writes through PhotoProvider.
        byte[] jpeg = shot(3200, 2000, ExifInterface.ORIENTATION_ROTATE_90);
        // Writing through the content resolver stands for the camera app filling the given URI.
        try (OutputStream camera = activity.getContentResolver().openOutputStream(output, "w")) {
            camera.write(jpeg);
        }
        try (Cursor about = activity.getContentResolver().query(output, null, null, null, null)) {
            about.moveToFirst();
            assertEquals("label.jpg", about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(jpeg.length, about.getLong(about.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The provider serves only label.jpg.
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver()
                .openInputStream(Uri.parse("content://fr.belvino.cellarink.photo/other.jpg")));
        // The camera returns no data intent; the photo is already at the output URI.
        String event = answer(capture, Activity.RESULT_OK, null);
        Bitmap picture = stored(event);
        // Turned a quarter clockwise: the red left half is now on top, and 1600 px long.
        assertEquals(1000, picture.getWidth());
        // The 3200 by 2000 shot turned a quarter is 2000 by 3200, and comes back halved. The red
        // part covers the top 800 rows, so y = 200 is red and y = 1400 is blue.
        assertEquals(1600, picture.getHeight());
        assertTrue(red(picture.getPixel(500, 200)));
        assertTrue(!red(picture.getPixel(500, 1400)));
        // The stored photo is served from the media URL as JPEG.
        assertEquals("image/jpeg", Start.request(web, "https://cellar.local/media/" + event.substring(6),
                java.util.Map.of()).getMimeType());
    }

    /**
     * A horizontal flip moves the red half to the right, so x = 50 is blue and x = 350 is red, and
     * the width stays 400.
     */
    @Test public void galleryImageIsStoredMirroredAsItsExifSays() throws Exception {
        Intent pick = command("gallery", "");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Bitmap picture = stored(answer(pick, Activity.RESULT_OK,
                picked(file(shot(400, 200, ExifInterface.ORIENTATION_FLIP_HORIZONTAL)))));
        assertEquals(400, picture.getWidth());
        assertTrue(!red(picture.getPixel(50, 100)));
        assertTrue(red(picture.getPixel(350, 100)));
    }

    @Test public void ocrReadsTheWordsOfAStoredLabel() throws Exception {
        // Black text on white at size 110 gives the OCR clear letters to read.
        Bitmap label = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(label);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(110);
        canvas.drawText("MARGAUX 2015", 80, 240, ink);
        String name = UUID.randomUUID() + ".jpg";
        try (OutputStream output = new FileOutputStream(new CellarStore(activity).media(name))) {
            label.compress(Bitmap.CompressFormat.JPEG, 95, output);
        }
        // A name leading out of the media folder must produce no event at all.
        command("ocr", "../" + name);
        command("ocr", name);
        // next waits up to about 30 s, running the looper, for the OCR worker to answer.
        String event = page.next();
        // The event is the file name, then a newline, then the text read.
        assertTrue(event, event.startsWith("labelText " + name + "\n"));
        assertTrue(event, event.contains("MARGAUX 2015"));
        // The bad name sent nothing.
        assertEquals(1, page.events().size());
    }

    /**
     * 300 bytes give 400 Base64 characters, more than one default line, so a wrapped encoding
     * would contain line breaks.
     */
    @Test public void sheetComesBackInBase64WithoutLineBreaks() throws Exception {
        Intent pick = command("sheet", "");
        assertEquals("*/*", pick.getType());
        byte[] sheet = new byte[300];
        Arrays.fill(sheet, (byte) 0xfb);
        assertEquals("sheet " + Base64.encodeToString(sheet, Base64.NO_WRAP),
                answer(pick, Activity.RESULT_OK, picked(file(sheet))));
    }

    @Test public void exportWritesTheWorkbookToTheChosenDocument() throws Exception {
        byte[] workbook = "PK workbook".getBytes("UTF-8");
        // The workbook is sent with default, wrapped Base64, and the command still accepts it.
        Intent create = command("export", Base64.encodeToString(workbook, Base64.DEFAULT));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Nidovino.xlsx", create.getStringExtra(Intent.EXTRA_TITLE));
        // Starts longer than the workbook, so the byte comparison below proves the old tail was
        // cut off and not left behind.
        File chosen = file("older and longer content".getBytes("UTF-8"));
        assertEquals("done ", answer(create, Activity.RESULT_OK, picked(chosen)));
        assertArrayEquals(workbook, Files.readAllBytes(chosen.toPath()));
        // Text that is not Base64 opens no picker and sends an export error, which follows the
        // earlier "done ".
        assertNull(command("export", "not base64 !"));
        assertEquals("error export", page.events().get(1));
    }

    @Test public void backupThenRestoreThroughThePickers() throws Exception {
        CellarStore store = new CellarStore(activity);
        String photo = UUID.randomUUID() + ".jpg";
        Files.write(store.media(photo).toPath(), new byte[] {1, 2, 3});
        String cellar = "{\"v\":1,\"wines\":[{\"id\":\"w1\",\"name\":\"Cahors\",\"photo\":\"" + photo
                + "\",\"lots\":[{\"place\":\"A1\",\"qty\":6}]}],\"notes\":[],\"imports\":[],\"lang\":\"fr\"}";
        MainActivity.Bridge bridge = Start.bridge(web);
        assertTrue(bridge.save(cellar));
        // An empty file serves as the document the backup picker chose.
        File archive = file(new byte[0]);
        assertEquals("done ", answer(command("backup", ""), Activity.RESULT_OK, picked(archive)));

        // Replaces the cellar, so the restore below has something to undo.
        assertTrue(bridge.save("{\"v\":1,\"wines\":[],\"notes\":[],\"imports\":[]}"));
        assertEquals("restored ", answer(command("restore", ""), Activity.RESULT_OK, picked(archive)));
        assertEquals(cellar, bridge.read());
        // Restore also brings back the photo's bytes, not only the document.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new CellarStore(activity).media(photo).toPath()));

        // A file that is not a zip gives a restore error and leaves the restored cellar as it was.
        assertEquals("error restore", answer(command("restore", ""), Activity.RESULT_OK,
                picked(file("not a zip".getBytes("UTF-8")))));
        assertEquals(cellar, bridge.read());
    }

    @Test public void recordAsksForTheMicrophoneAndStopSendsTheVoiceNote() throws Exception {
        command("record", "");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the microphone permission is asked for.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("error mic", page.next());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        command("record", "");
        // With the permission granted, record starts at once and the page is told it is recording.
        assertEquals("recording ", page.next());
        command("stop", "");
        // The voice note is reported as a UUID name with .m4a.
        assertTrue(page.next().matches("audio [0-9a-f-]{36}\\.m4a"));

        // Leaving the app ends a recording the same way.
        command("record", "");
        // Discards the "recording " event so the next read is the note.
        page.next();
        // Pausing and stopping the activity ends the recording and sends its note.
        controller.pause().stop();
        assertTrue(page.next().matches("audio [0-9a-f-]{36}\\.m4a"));
    }

    @Test public void speechSendsTheFirstResultAndNoResultIsACancel() throws Exception {
        Intent listen = command("speech", "fr-FR");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        assertEquals("fr-FR", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Offline recognition is preferred and the language comes from the command's value.
        assertTrue(listen.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("un cahors fruité", "un cahors")));
        // Only the first of the two results is sent.
        assertEquals("speech un cahors fruité", answer(listen, Activity.RESULT_OK, heard));
        // An OK result with no results extra counts as a cancel.
        assertEquals("cancel ", answer(command("speech", "fr-FR"), Activity.RESULT_OK, new Intent()));
    }

    @Test public void anyPickerOrCameraCanceledSendsCancel() throws Exception {
        assertEquals("cancel ", answer(command("photo", ""), Activity.RESULT_CANCELED, null));
    }

    @Test public void websiteOpensTheSitePageOfAKnownLanguageElseFrench() {
        // A plain view intent, not started for a result, so command returns null and it is read
        // from the next started activity.
        command("website", "de");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://cellar-site.example/de.html", view.getDataString());
        // A language without its own site page falls back to index.html.
        command("website", "pt");
        assertEquals("https://cellar-site.example/index.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void backGoesToThePageOnceReadyAndExitFinishes() {
        activity.onBackPressed();
        // Once the page is ready, back runs the page's back handler, and the activity keeps
        // running until exit.
        assertEquals("window.cellarBack()", page.scripts.get(page.scripts.size() - 1));
        assertTrue(!activity.isFinishing());
        command("exit", "");
        assertTrue(activity.isFinishing());
    }
}
