package net.galnelia.util.jersey.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read into log. The log is closed, and the callback run, once: when a read
 * returns -1 or when this stream is closed, whichever comes first.
 */
public class LoggingInputStream extends InputStream {

	private InputStream in;

	private OutputStream log;

	private Runnable callback;

	public LoggingInputStream(InputStream in, OutputStream log, Runnable callback) {
		this.in = in;
		this.log = log;
		this.callback = callback;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		try {
			if (b == -1) {
				finish();
			} else {
				log.write(b);
			}
		} catch (Exception e) {
			// A log failure is only printed; the caller still gets the read result.
			e.printStackTrace();
		}
		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int size = in.read(b);
		try {
			if (size == -1) {
				finish();
			} else if (size > 0) {
				log.write(b, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int size = in.read(b, off, len);
		try {
			if (size == -1) {
				finish();
			} else if (size > 0) {
				log.write(b, off, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	@Override
	public void close() throws IOException {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		in.close();
	}

	private void finish() throws IOException {
		// Only the first call finishes the log.
		if (log != null) {
			log.close();
			log = null;
			if (callback != null) {
				callback.run();
			}
		}
	}
}
