/*
 * Keeps a cellar's JSON document and its photo and audio files in one directory under the app's
 * files area, with the directory's name remembered in shared preferences so a restore can swap in
 * a new one. load and save read and atomically replace cellar.json, and validate checks the
 * document and collects the media names it references. backup and restore carry the JSON and those
 * media files through a zip archive. Every method that reads or changes root is synchronized, so a
 * restore's directory switch cannot interleave with a load, save or media lookup.
 */
package fr.belvino.cellarink;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class CellarStore {
	private static final String ACTIVE = "active";
	/**
	 * Names are 36 lowercase hex digits or hyphens plus .jpg or .m4a, so no match can contain a
	 * path separator.
	 */
	static final String MEDIA = "[0-9a-f-]{36}\\.(jpg|m4a)";
	private final Context context;
	/**
	 * Not final because restore points it at the staging directory after a successful commit.
	 */
	private File root;

	CellarStore(Context context) {
		this.context = context;
		String name = context.getSharedPreferences("store", Context.MODE_PRIVATE).getString(ACTIVE, "cellar");
		root = new File(context.getFilesDir(), name);
		root.mkdirs();
	}

	/**
	 * The limit is checked before each write, so an overlong source throws without writing the
	 * chunk that crossed it; with limit 40000 and full reads, the second read brings total to
	 * 65536 and throws with 32768 bytes written.
	 */
	static void stream(InputStream input, OutputStream output, long limit) throws IOException {
		byte[] data = new byte[32768];
		for (long total = 0;;) {
			int count = input.read(data);
			if (count == -1) return;
			total += count;
			if (total > limit) throw new IOException("size");
			output.write(data, 0, count);
		}
	}

	/**
	 * Closes input in every case; 64 << 20 as maxLength allows 64 MiB.
	 */
	static byte[] bytes(InputStream input, int maxLength) throws IOException {
		try (input) {
			try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				stream(input, output, maxLength);
				return output.toByteArray();
			}
		}
	}

	synchronized String load() throws Exception {
		AtomicFile file = new AtomicFile(new File(root, "cellar.json"));
		try {
			return new String(bytes(file.openRead(), 64 << 20), "UTF-8");
		} catch (FileNotFoundException ignored) {
			// A missing cellar.json means a new cellar, so an empty version-1 document is returned
			// instead of an error.
			return "{\"v\":1,\"wines\":[],\"notes\":[],\"imports\":[],\"lang\":\"\"}";
		}
	}

	synchronized boolean save(String json) {
		AtomicFile file = new AtomicFile(new File(root, "cellar.json"));
		FileOutputStream out = null;
		try {
			JSONObject parsed = new JSONObject(json);
			// Only version 1 and the presence of wines and notes are checked here; the full rules
			// in validate apply on backup and restore.
			if (parsed.getInt("v") != 1 || !parsed.has("wines") || !parsed.has("notes")) return false;
			// Until finishWrite the previous content stays in place; if anything fails after
			// startWrite, failWrite drops the partial write and the old file remains.
			out = file.startWrite();
			out.write(json.getBytes("UTF-8"));
			file.finishWrite(out);
			return true;
		} catch (Exception exception) {
			if (out != null) file.failWrite(out);
			return false;
		}
	}

	synchronized File media(String name) {
		if (!name.matches(MEDIA)) throw new IllegalArgumentException();
		return new File(root, name);
	}

	/**
	 * An absent or empty key means no reference; any other value must match MEDIA or the whole
	 * document is rejected.
	 */
	static void refs(JSONObject object, String key, Set<String> names) throws Exception {
		String name = object.optString(key, "");
		if (name.isEmpty()) return;
		if (!name.matches(MEDIA)) throw new IOException("media");
		names.add(name);
	}

	/**
	 * Getters whose results are ignored still enforce presence and type, because they throw on a
	 * missing or mistyped field.
	 */
	static Set<String> validate(String json) throws Exception {
		JSONObject document = new JSONObject(json);
		if (document.getInt("v") != 1) throw new IOException("version");
		JSONArray wines = document.getJSONArray("wines");
		JSONArray notes = document.getJSONArray("notes");
		document.getJSONArray("imports");
		Set<String> media = new HashSet<>();
		Set<String> wineIds = new HashSet<>();
		Set<String> noteIds = new HashSet<>();
		for (int i = 0; i < wines.length(); i++) {
			JSONObject wine = wines.getJSONObject(i);
			// Wine ids must be unique; notes are later checked against this set.
			if (wine.getString("name").trim().isEmpty() || !wineIds.add(wine.getString("id"))) throw new IOException("wine");
			if (wine.has("dishPairings")) {
				JSONArray pairings = wine.getJSONArray("dishPairings");
				Set<String> dishes = new HashSet<>();
				for (int j = 0; j < pairings.length(); j++) {
					JSONObject pairing = pairings.getJSONObject(j);
					String dish = pairing.getString("dishId");
					if (dish.isEmpty() || !dishes.add(dish) || pairing.getString("title").trim().isEmpty()) throw new IOException("dish pairing");
					pairing.getString("reason");
				}
			}
			if (wine.has("purchases")) {
				JSONArray purchases = wine.getJSONArray("purchases");
				for (int j = 0; j < purchases.length(); j++) {
					JSONObject purchase = purchases.getJSONObject(j);
					// Rejects any text that is not an ISO-8601 instant.
					Instant.parse(purchase.getString("at"));
					purchase.getString("seller");
					purchase.getString("place");
					long quantity = purchase.getLong("qty");
					if (quantity < 0 || quantity > 999_999) throw new IOException("purchase quantity");
					if (!purchase.isNull("unitCents")) {
						long cents = purchase.getLong("unitCents");
						// getLong truncates fractions, so comparing with getDouble rejects
						// non-integral prices: 12.5 gives cents 12, and 12.5 != 12 throws.
						if (cents < 0 || cents > 999_999_999 || purchase.getDouble("unitCents") != cents) throw new IOException("purchase price");
					}
				}
			}
			refs(wine, "photo", media);
			JSONArray lots = wine.getJSONArray("lots");
			for (int j = 0; j < lots.length(); j++) {
				JSONObject lot = lots.getJSONObject(j);
				lot.getString("place");
				if (lot.getInt("qty") < 0) throw new IOException("qty");
			}
		}
		for (int i = 0; i < notes.length(); i++) {
			JSONObject note = notes.getJSONObject(i);
			// Notes are checked after every wine, so a note may name any wine regardless of array
			// order.
			if (!noteIds.add(note.getString("id")) || !wineIds.contains(note.getString("wine"))) throw new IOException("journal");
			note.getString("date");
			int rating = note.getInt("rating");
			if (rating < 0 || rating > 5) throw new IOException("rating");
			refs(note, "audio", media);
		}
		return media;
	}

	/**
	 * Validates first, so no archive is written for a document restore would refuse. A referenced
	 * file that does not exist makes the backup throw.
	 */
	synchronized void backup(OutputStream output) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(output)) {
			String json = load();
			Set<String> media = validate(json);
			zip.putNextEntry(new ZipEntry("cellar.json"));
			zip.write(json.getBytes("UTF-8"));
			zip.closeEntry();
			for (String name : media) {
				zip.putNextEntry(new ZipEntry("media/" + name));
				try (InputStream input = new FileInputStream(media(name))) {
					stream(input, zip, 128 << 20);
				}
				zip.closeEntry();
			}
		}
	}

	/**
	 * Only direct children are deleted before the directory itself, so this assumes a flat
	 * directory.
	 */
	private void discard(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) child.delete();
		}
		directory.delete();
	}

	synchronized void restore(InputStream source) throws Exception {
		// Unpack into a fresh directory and switch to it only once everything validates.
		File staging = new File(context.getFilesDir(), "cellar-" + UUID.randomUUID());
		staging.mkdir();
		boolean committed = false;
		try (ZipInputStream input = new ZipInputStream(source)) {
			Set<String> entries = new HashSet<>();
			long total = 0;
			for (;;) {
				ZipEntry entry = input.getNextEntry();
				if (entry == null) break;
				String name = entry.getName();
				// An explicit media/ directory entry is skipped rather than rejected.
				if ("media/".equals(name) && entry.isDirectory()) continue;
				if (!"cellar.json".equals(name) && !name.matches("media/" + MEDIA)) throw new IOException("entry");
				// Drops the media/ prefix so files land flat in staging; the set then catches the
				// same name given twice.
				name = name.substring(name.lastIndexOf('/') + 1);
				if (!entries.add(name)) throw new IOException("duplicate");
				File file = new File(staging, name);
				try (OutputStream output = new FileOutputStream(file)) {
					stream(input, output, name.equals("cellar.json") ? 64 << 20 : 128 << 20);
				}
				// Sums bytes on disk across entries, capping the archive at 4 GiB beyond the
				// per-entry caps.
				total += file.length();
				if (total > (4L << 30)) throw new IOException("size");
			}
			// An archive without cellar.json fails here because the file does not exist.
			String json = new String(bytes(new FileInputStream(new File(staging, "cellar.json")), 64 << 20), "UTF-8");
			for (String name : validate(json)) if (!new File(staging, name).isFile()) throw new IOException("missing media");
			// commit() writes synchronously, and root changes only after it succeeds, so a later
			// start opens the same directory.
			if (!context.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString(ACTIVE, staging.getName()).commit()) throw new IOException("commit");
			File old = root;
			root = staging;
			// Marked before the old directory is removed, so the finally block keeps staging.
			committed = true;
			discard(old);
		} finally {
			if (!committed) discard(staging);
		}
	}
}
