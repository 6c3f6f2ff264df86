package com.elrador.utils;

import com.elrador.api.interfaces.OperationControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Copies everything from in to out. Neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, null);
    }

    /**
     * Copies everything from in to out, reporting the bytes copied so far to the control's
     * continueOperation at most once per its getInterval() ms, and once more at the end. The copy
     * stops with whatever continueOperation throws (RequestCancelled to cancel). A null control
     * copies without reporting. Neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, OperationControl control) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        long lastReport = System.currentTimeMillis();
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            if (control != null) {
                long now = System.currentTimeMillis();
                if (now - lastReport >= control.getInterval()) {
                    lastReport = now;
                    control.continueOperation(total);
                }
            }
        }
        if (control != null) {
            control.continueOperation(total);
        }
        return total;
    }
}
