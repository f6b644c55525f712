/*
 * Builds zip archives in a temporary folder and checks that ZipUtils.unzip writes their entries,
 * nested folders included, into a target folder and deletes the archive on success. An entry whose
 * path leaves the target folder makes it return false, write nothing outside and keep the archive.
 */
package com.nornelin.math.four.android.custom;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and text, so the pair at i and i + 1 becomes one entry.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return f;
    }

    @Test public void unzipsNestedEntriesAndDeletesTheArchive() throws Exception {
        File archive = zip("media/a.txt", "one", "b.txt", "two");
        // The target folder does not exist yet, so unzip has to create it and the media subfolder.
        File dir = new File(tmp.getRoot(), "unzipped/13");
        assertTrue(ZipUtils.unzip(archive, dir));
        assertEquals("one", new String(Files.readAllBytes(new File(dir, "media/a.txt").toPath()), "UTF-8"));
        assertEquals("two", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), "UTF-8"));
        assertFalse(archive.exists());
    }

    @Test public void refusesAnEntryThatEscapesTheFolder() throws Exception {
        File archive = zip("../evil.txt", "x");
        File dir = new File(tmp.getRoot(), "out");
        assertFalse(ZipUtils.unzip(archive, dir));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertTrue(archive.exists());
    }
}
