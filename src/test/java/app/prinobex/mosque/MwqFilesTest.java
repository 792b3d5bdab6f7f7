/*
 * Checks that the MwqFiles provider serves files straight from the cache folder share. For a file
 * there it checks the MIME type, a query row of name and byte size, and the file's bytes. Each
 * name holds one path segment, so %2F keeps a slash inside the name. A name that climbs out of the
 * folder, one pointing into a subfolder and a missing file all fail to open with
 * FileNotFoundException.
 */
package app.prinobex.mosque;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files for other apps (job 18): MwqFiles as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class MwqFilesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void filesAreServedFromTheShareFolderOnly() throws Exception {
        File dir = new File(app.getCacheDir(), "share");
        dir.mkdirs();
        Files.write(new File(dir, "a.png").toPath(), new byte[]{ 1, 2, 3 });
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b.png").toPath(), new byte[]{ 4 });
        Uri u = Uri.parse("content://" + MwqFiles.AUTH + "/a.png");
        assertEquals("image/png", app.getContentResolver().getType(u));
        try (Cursor c = app.getContentResolver().query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 is the name and column 1 the size, 3 bytes for a.png.
            assertEquals("a.png", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        assertArrayEquals(new byte[]{ 1, 2, 3 }, BridgeTest.read(app, u));
        for (String bad : new String[]{ "..%2Fshare%2Fa.png", "sub%2Fb.png", "missing.png" }) {
            try {
                BridgeTest.read(app, Uri.parse("content://" + MwqFiles.AUTH + "/" + bad));
                fail(bad);
            } catch (FileNotFoundException expected) {}
        }
    }
}
