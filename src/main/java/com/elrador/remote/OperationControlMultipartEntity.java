package com.elrador.remote;

import com.elrador.api.interfaces.OperationControl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart request body that reports upload progress. While the body is written, the bytes
 * written so far are passed to the control's continueOperation at most once per its
 * getInterval() ms (and at the start and the end). Whatever continueOperation throws stops the
 * upload: RequestCancelled, an IOException, leaves the request as a cancelled one.
 */
@SuppressWarnings("deprecation")
public class OperationControlMultipartEntity extends MultipartEntity {
    private final OperationControl control;

    public OperationControlMultipartEntity(HttpMultipartMode mode, OperationControl control) {
        super(mode);
        this.control = control;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (control == null) {
            super.writeTo(out);
            return;
        }
        // a request cancelled before it started sends nothing
        control.continueOperation(0);
        ProgressOutputStream progress = new ProgressOutputStream(out);
        super.writeTo(progress);
        progress.flush();
        control.continueOperation(progress.written);
    }

    private class ProgressOutputStream extends FilterOutputStream {
        private long written;
        private long lastReport = System.currentTimeMillis();

        ProgressOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            written++;
            report();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            written += len;
            report();
        }

        private void report() throws IOException {
            long now = System.currentTimeMillis();
            if (now - lastReport >= control.getInterval()) {
                lastReport = now;
                control.continueOperation(written);
            }
        }
    }
}
