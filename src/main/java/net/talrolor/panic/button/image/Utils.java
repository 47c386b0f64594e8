package net.talrolor.panic.button.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /** Copies everything from is to os; neither stream is closed. */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = is.read(buffer)) > 0; ) {
            os.write(buffer, 0, count);
        }
    }
}
