package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes resource files for a test beside the test classes, where the game's loaders find them. */
final class TestFiles {
    private TestFiles() {
    }

    static File resource(String path) throws Exception {
        // This is the folder the test classes load from, which is on the class path.
        File root = new File(TestFiles.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new File(root, path);
    }

    static void write(String path, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(resource(path));
        out.write(data);
        out.close();
    }

    static void delete(String path) throws Exception {
        // The result is ignored, so a missing file is no error.
        resource(path).delete();
    }

    /** A DataOutputStream whose bytes are taken with bytes(). */
    static final class Data extends DataOutputStream {
        Data() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() throws IOException {
            flush();
            // The constructor always passes a ByteArrayOutputStream, so the cast holds.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
