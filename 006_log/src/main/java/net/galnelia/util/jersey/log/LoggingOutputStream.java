package net.galnelia.util.jersey.log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies every byte written into log. The log is closed, and the callback run, when this stream is
 * closed.
 */
public class LoggingOutputStream extends OutputStream {

	private OutputStream out;

	private OutputStream log;

	private Runnable callback;

	public LoggingOutputStream(OutputStream out, OutputStream log, Runnable callback) {
		this.out = out;
		this.log = log;
		this.callback = callback;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		try {
			log.write(b);
		} catch (Exception e) {
			// A log failure is only printed; the caller's write still goes through.
			e.printStackTrace();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		try {
			log.write(b, off, len);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		// Only the first close finishes the log.
		if (log != null) {
			try {
				log.close();
				if (callback != null) {
					callback.run();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			log = null;
		}
		out.close();
	}
}
