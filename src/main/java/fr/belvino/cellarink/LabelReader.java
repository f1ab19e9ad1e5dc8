/*
 * Reads up to 4096 characters of French and English text from an image file with Tesseract. On
 * first use it copies the fra and eng models from assets into tessdata, then decodes the image,
 * runs sparse-text recognition and always frees the engine and bitmap.
 */
package fr.belvino.cellarink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LabelReader {
	static String read(Context context, File image) throws IOException {
		File base = new File(context.getFilesDir(), "label-ocr-v1");
		File data = new File(base, "tessdata");
		if (!data.isDirectory() && !data.mkdirs()) throw new IOException("model directory");
		for (String language : new String[] { "fra", "eng" }) {
			String file = language + ".traineddata";
			File model = new File(data, file);
			if (model.isFile()) continue;
			// Copying to a .tmp name and renaming means an interrupted copy never leaves a partial
			// file that the isFile check would accept.
			File staged = new File(data, file + ".tmp");
			try (InputStream input = context.getAssets().open(file); OutputStream output = new FileOutputStream(staged)) {
				CellarStore.stream(input, output, 16 << 20);
			}
			if (!staged.renameTo(model)) throw new IOException("model");
		}
		Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
		if (bitmap == null) throw new IOException("image");
		TessBaseAPI api = new TessBaseAPI();
		try {
			// init takes the parent of tessdata, and "fra+eng" loads both models together.
			if (!api.init(base.getPath(), "fra+eng")) throw new IOException("OCR");
			api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
			api.setImage(bitmap);
			String text = api.getUTF8Text();
			return text == null ? "" : text.substring(0, Math.min(4096, text.length()));
		} finally {
			api.recycle();
			bitmap.recycle();
		}
	}

}
