/*
 * Tests CellarStore's handling of the cellar document, both through the activity's bridge and
 * directly. The store saves and reads back only version-1 documents that pass validate; validate
 * returns the media names a document uses. restore accepts only a zip holding cellar.json and its
 * media, and leaves the stored document untouched whenever it refuses.
 */
package fr.belvino.cellarink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cellar document through the bridge, restore's refusals and validate's rules. */
@RunWith(RobolectricTestRunner.class)
public class CellarStoreTest {
    /**
     * A fresh UUID with .jpg, so it has the shape of a stored media name.
     */
    private static final String PHOTO = UUID.randomUUID() + ".jpg";
    /**
     * A valid version-1 cellar: one wine with a photo, a lot and a purchase priced in whole cents,
     * plus a note on that wine rated 4.
     */
    private static final String CELLAR = "{\"v\":1,\"wines\":[{\"id\":\"w1\",\"name\":\"Cahors\",\"photo\":\"" + PHOTO
            + "\",\"lots\":[{\"place\":\"A1\",\"qty\":6}],\"purchases\":[{\"at\":\"2026-01-02T10:00:00Z\","
            + "\"seller\":\"Cave\",\"place\":\"Paris\",\"qty\":6,\"unitCents\":1250}]}],"
            + "\"notes\":[{\"id\":\"n1\",\"wine\":\"w1\",\"date\":\"2026-02-01\",\"rating\":4}],\"imports\":[],\"lang\":\"\"}";

    @Test public void bridgeReadsANewCellarAndSavesOnlyVersionOneWithNotes() throws Exception {
        MainActivity activity = Start.launch().get();
        MainActivity.Bridge bridge = Start.bridge(Start.web(activity));
        // A store that has never saved reads as an empty version-1 document.
        assertEquals("{\"v\":1,\"wines\":[],\"notes\":[],\"imports\":[],\"lang\":\"\"}", bridge.read());
        assertTrue(bridge.save(CELLAR));
        assertEquals(CELLAR, bridge.read());
        // Only version 1 is saved; changing v to 2 makes save return false.
        assertFalse(bridge.save(CELLAR.replace("\"v\":1", "\"v\":2")));
        // A document without notes is refused, and the read below shows the earlier save is kept.
        assertFalse(bridge.save("{\"v\":1,\"wines\":[],\"imports\":[]}"));
        assertEquals(CELLAR, bridge.read());
    }

    /**
     * Builds a zip in memory: the entry cellar.json holds CELLAR, and any other entry holds the
     * single byte 7.
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals("cellar.json") ? CELLAR.getBytes("UTF-8") : new byte[] {7});
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test public void restoreRefusesAStrayEntryOrAMissingDocumentAndKeepsTheCellar() throws Exception {
        CellarStore store = new CellarStore(RuntimeEnvironment.getApplication());
        // Has no lang field; load must return it exactly as saved after each refusal.
        String kept = "{\"v\":1,\"wines\":[],\"notes\":[],\"imports\":[]}";
        store.save(kept);
        // The first archive carries a stray notes.txt, and the second lacks cellar.json.
        for (byte[] archive : new byte[][] {zip("cellar.json", "media/" + PHOTO, "notes.txt"), zip("media/" + PHOTO)}) {
            try {
                store.restore(new ByteArrayInputStream(archive));
                fail();
            } catch (Exception expected) {
                assertEquals(kept, store.load());
            }
        }
        // The valid archive with the document and its photo replaces the kept cellar.
        store.restore(new ByteArrayInputStream(zip("cellar.json", "media/" + PHOTO)));
        assertEquals(CELLAR, store.load());
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it escapes this catch and fails
     * the test when validate accepts json.
     */
    private static void refused(String json) {
        try {
            CellarStore.validate(json);
            fail(json);
        } catch (Exception expected) {
        }
    }

    @Test public void validateNamesTheMediaAndRefusesBrokenRules() throws Exception {
        // The set holds only the wine's photo name.
        assertEquals(Set.of(PHOTO), CellarStore.validate(CELLAR));
        // A second wine reusing the id w1.
        refused(CELLAR.replace("\"wines\":[{", "\"wines\":[{\"id\":\"w1\",\"name\":\"Twin\",\"lots\":[]},{"));
        // A note naming a wine that does not exist.
        refused(CELLAR.replace("\"wine\":\"w1\"", "\"wine\":\"w9\""));
        // A rating of 6, where 4 passes.
        refused(CELLAR.replace("\"rating\":4", "\"rating\":6"));
        // A price with a fraction of a cent.
        refused(CELLAR.replace("1250", "1250.5"));
        // A photo name ending in .png.
        refused(CELLAR.replace(PHOTO, PHOTO.replace(".jpg", ".png")));
    }
}
