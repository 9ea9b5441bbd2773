/*
 * Writes a small index and two part files, then reads entries through PackageArchive. Each index
 * record is a name, a length and an offset whose top byte picks the part file and whose low 24
 * bits give the position in it.
 */
package com.fs.arpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackageArchiveTest {

    @BeforeClass
    public static void writeArchive() throws Exception {
        TestFiles.Data idx = new TestFiles.Data();
        // 3 entries; "first" is 3 bytes at offset 2 of part 0: {1, 2, 3}.
        idx.writeShort(3);
        idx.writeUTF("first");
        idx.writeInt(3);
        idx.writeInt(2);
        idx.writeUTF("second");
        idx.writeInt(4);
        // Top byte 1 is pa_test1.pkg, and offset 1 gives {4, 5, 6, 7}.
        idx.writeInt(0x01000001);
        // Recorded longer than what its part file holds from its offset.
        idx.writeUTF("short");
        idx.writeInt(6);
        idx.writeInt(0x01000002);
        TestFiles.write("pa_test.idx", idx.bytes());
        TestFiles.write("pa_test0.pkg", new byte[] {9, 9, 1, 2, 3});
        TestFiles.write("pa_test1.pkg", new byte[] {8, 4, 5, 6, 7});
    }

    @AfterClass
    public static void deleteArchive() throws Exception {
        TestFiles.delete("pa_test.idx");
        TestFiles.delete("pa_test0.pkg");
        TestFiles.delete("pa_test1.pkg");
    }

    @Test
    public void entryOffsetTopByteChoosesThePartFile() {
        PackageArchive archive = new PackageArchive("/pa_test.idx", "/pa_test.pkg");
        assertTrue(archive.containsEntry("second"));
        assertFalse(archive.containsEntry("third"));
        assertArrayEquals(new byte[] {1, 2, 3}, archive.readBytes("first"));
        assertArrayEquals(new byte[] {4, 5, 6, 7}, archive.readBytes("second"));
    }

    @Test(expected = RuntimeException.class)
    public void unknownEntryThrows() {
        new PackageArchive("/pa_test.idx", "/pa_test.pkg").readBytes("third");
    }

    @Test(timeout = 20000)
    public void missingOrShortPartFileGivesNoBytes() throws Exception {
        // The short entry, and with part 1 deleted a missing file, both give null rather than
        // throwing.
        assertEquals(null, new PackageArchive("/pa_test.idx", "/pa_test.pkg").readBytes("short"));
        TestFiles.delete("pa_test1.pkg");
        try {
            assertEquals(null, new PackageArchive("/pa_test.idx", "/pa_test.pkg").readBytes("second"));
        } finally {
            // Part 1 is restored because test order is not fixed and other tests read it.
            TestFiles.write("pa_test1.pkg", new byte[] {8, 4, 5, 6, 7});
        }
    }
}
