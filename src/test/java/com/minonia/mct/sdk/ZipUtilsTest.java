/*
 * Writes two small text files into a temporary folder, one at the top and one inside a numbered
 * subfolder, zips that folder, unzips the archive into a second folder and reads both files back,
 * so the round trip must keep relative paths and contents.
 */
package com.minonia.mct.sdk;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A folder zipped and unzipped elsewhere comes back with the same files. */
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipAndUnzipRoundTrip() throws Exception {
        File dir = tmp.newFolder("attachments");
        FileUtils.writeStringToFile(new File(dir, "1.jpg"), "picture", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "5/2.txt"), "text", StandardCharsets.UTF_8);
        File zip = new File(tmp.getRoot(), "attachments.zip");

        // Expects one counted entry per file, so the file in the subfolder must be included as
        // well.
        assertEquals(2, ZipUtils.zip(dir, zip));

        File out = new File(tmp.getRoot(), "mms.sync.attachments");
        ZipUtils.unzip(zip, out);
        assertEquals("picture", FileUtils.readFileToString(new File(out, "1.jpg"), StandardCharsets.UTF_8));
        assertEquals("text", FileUtils.readFileToString(new File(out, "5/2.txt"), StandardCharsets.UTF_8));
    }
}
