/*
 * Stand-in for the Tesseract Android library's TessBaseAPI, whose native code cannot load on the
 * JVM host. It holds only the members LabelReader calls and does the real work by handing the
 * image to Debian's tesseract command with the tessdata folder under the given datapath, the
 * given languages and page segmentation mode.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_SPARSE_TEXT = 11;
    }

    private File tessdata;
    private String language;
    private int pageSegMode = 3;
    private File image;

    public boolean init(String datapath, String language) {
        File folder = new File(datapath, "tessdata");
        for (String name : language.split("\\+")) {
            if (!new File(folder, name + ".traineddata").isFile()) return false;
        }
        this.tessdata = folder;
        this.language = language;
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Bitmap bitmap) {
        try {
            recycle();
            image = File.createTempFile("label", ".png");
            try (OutputStream output = new FileOutputStream(image)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("png");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUTF8Text() {
        if (tessdata == null || image == null) return null;
        try {
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", tessdata.getPath(), "-l", language,
                    "--psm", Integer.toString(pageSegMode)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? text.trim() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void recycle() {
        if (image != null) image.delete();
        image = null;
    }
}
