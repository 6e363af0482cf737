package ru.ralrovik.app.api.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Обёртка над HttpEntity, сообщающая, сколько байт тела уже отправлено. Everything else (length,
 * content type, chunking) is the wrapped entity's.
 */
public class CountingHttpEntity extends HttpEntityWrapper {

    /**
     * Gets the total number of bytes written so far, after every write.
     */
    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CountingHttpEntity(HttpEntity entity, ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    /**
     * Passes bytes through unchanged and counts them.
     */
    static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream would write byte by byte; pass the whole block on instead
            out.write(b, off, len);
            count(len);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count(1);
        }

        private void count(long len) {
            transferred += len;
            if (listener != null) {
                listener.transferred(transferred);
            }
        }
    }
}
