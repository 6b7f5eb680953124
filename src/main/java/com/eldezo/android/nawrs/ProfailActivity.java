/*
 * Holds a static helper that reads a whole file into a byte array through an 8 KB buffer; the
 * activity adds nothing else to Activity.
 */
package com.eldezo.android.nawrs;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProfailActivity extends Activity {

    public static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // Closing in finally releases the file even when a read throws.
            in.close();
        }
    }
}
