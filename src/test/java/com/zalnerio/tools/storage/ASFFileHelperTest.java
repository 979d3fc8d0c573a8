/*
 * Tests the folder helper's file calls against a picked folder on disk. A written file can be read
 * back, found, renamed and deleted. Missing names or a null folder yield null, false or an empty
 * array instead of throwing. A nested path is found through its folders, and a second write to the
 * same name replaces the content instead of adding a file.
 */
package com.zalnerio.tools.storage;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.zalnerio.xscanpet.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ASFFileHelperTest {

    @Test
    public void writtenFileIsFoundRenamedAndDeleted() throws Exception {
        File dir = Host.pickFolder();
        Context ctx = Host.context();
        Uri root = ASFFileHelper.getScanpetFolder(ctx);
        assertNotNull(ASFFileHelper.writeStringFile(ctx, root, "a.txt", "hello"));
        assertEquals("hello", ASFFileHelper.readStringFile(ctx, root, "a.txt"));
        // findFile returns a record whose fileName is the plain name searched for.
        assertEquals("a.txt", ASFFileHelper.findFile(ctx, root, "a.txt").fileName);
        assertNotNull(ASFFileHelper.renameFile(ctx, root, "a.txt", "b.txt"));
        // After the rename the old name must be gone, so renaming does not leave a copy behind.
        assertNull(ASFFileHelper.findFile(ctx, root, "a.txt"));
        assertEquals("hello", ASFFileHelper.readStringFile(ctx, root, "b.txt"));
        assertNotNull(ASFFileHelper.deleteFile(ctx, root, "b.txt"));
        assertFalse(ASFFileHelper.fileExists(ctx, root, "b.txt"));
        // Checking the real directory proves the delete removed the file on disk, not only from
        // the helper's listing.
        assertFalse(new File(dir, "b.txt").exists());
    }

    @Test
    public void missingFilesAnswerNullWithoutThrowing() throws Exception {
        Host.pickFolder();
        Context ctx = Host.context();
        Uri root = ASFFileHelper.getScanpetFolder(ctx);
        assertNull(ASFFileHelper.findFile(ctx, root, "none.xls"));
        assertNull(ASFFileHelper.findFile(ctx, null, "none.xls"));
        // getUri receives findFile's null result for the nested path and must also answer null.
        assertNull(ASFFileHelper.getUri(ASFFileHelper.findFile(ctx, root, "conf/none.xls")));
        assertNull(ASFFileHelper.readStringFile(ctx, root, "none.xls"));
        assertNull(ASFFileHelper.deleteFile(ctx, root, "none.xls"));
        assertNull(ASFFileHelper.renameFile(ctx, root, "none.xls", "x.xls"));
        assertNull(ASFFileHelper.copyFile(ctx, root, "none.xls", "x.xls"));
        assertFalse(ASFFileHelper.fileExists(ctx, null, "x.xls"));
        assertEquals(0, ASFFileHelper.listFiles(ctx, null).length);
    }

    @Test
    public void pathsAreWalkedAndFilesNeverDuplicated() throws Exception {
        File dir = Host.pickFolder();
        Context ctx = Host.context();
        Uri root = ASFFileHelper.getScanpetFolder(ctx);
        Uri conf = ASFFileHelper.createFolder(ctx, root, "conf").fileUri;
        ASFFileHelper.writeStringFile(ctx, conf, "p.xml", "1");
        // The second write uses the same name; reading back gives "2", and the conf directory
        // holds exactly one entry.
        ASFFileHelper.writeStringFile(ctx, conf, "p.xml", "2");
        // findOrCreateFile on an existing name must return the same uri that findFile reaches
        // through the "conf/p.xml" path.
        assertEquals(ASFFileHelper.findOrCreateFile(ctx, conf, "p.xml").fileUri, ASFFileHelper.findFile(ctx, root, "conf/p.xml").fileUri);
        assertEquals("2", ASFFileHelper.readStringFile(ctx, conf, "p.xml"));
        assertEquals(1, new File(dir, "conf").list().length);
    }
}
