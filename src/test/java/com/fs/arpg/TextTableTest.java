/*
 * Writes a three-entry text table to txt_point.dat beside the test classes, then checks that
 * TextTable's singleton finds each entry by id and gives null, or appends nothing, for an id it
 * lacks.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in a JVM of its own (surefire reuseForks=false), so its table is the one loaded. */
public class TextTableTest {

    @BeforeClass
    public static void writeTable() throws Exception {
        // The ids' digits laid end to end; each entry is {id, offset, length} into these chars, so
        // 72 takes offset 1 and length 2, giving "72".
        String chars = "572110";
        short[][] entries = {{5, 0, 1}, {72, 1, 2}, {110, 3, 3}};
        TestFiles.Data table = new TestFiles.Data();
        table.writeShort(chars.length());
        table.writeChars(chars);
        table.writeShort(entries.length);
        for (int i = 0; i < entries.length; i++) {
            for (int k = 0; k < 3; k++) {
                table.writeShort(entries[i][k]);
            }
        }
        // Payload is char count, UTF-16 chars, entry count, then three shorts per entry: 2 + 12 +
        // 2 + 18 = 34 bytes, and the file puts that length before it.
        byte[] payload = table.bytes();
        TestFiles.Data file = new TestFiles.Data();
        file.writeShort(payload.length);
        file.write(payload);
        TestFiles.write("txt_point.dat", file.bytes());
    }

    @AfterClass
    public static void deleteTable() throws Exception {
        TestFiles.delete("txt_point.dat");
    }

    @Test
    public void looksUpEntriesBySortedId() {
        TextTable table = TextTable.getInstance();
        assertEquals("5", new String(table.getText((short) 5)));
        assertEquals("72", new String(table.getText((short) 72)));
        assertEquals("110", new String(table.getText((short) 110)));
        StringBuffer sb = new StringBuffer("#");
        table.appendText((short) 72, sb);
        // Id 71 is absent, so the buffer keeps "#72".
        table.appendText((short) 71, sb);
        assertEquals("#72", sb.toString());
    }

    @Test
    public void unknownIdsGiveNothing() {
        // 6 falls between ids, 111 above the last and 0 below the first.
        assertNull(TextTable.getInstance().getText((short) 6));
        assertNull(TextTable.getInstance().getText((short) 111));
        assertNull(TextTable.getInstance().getText((short) 0));
    }
}
