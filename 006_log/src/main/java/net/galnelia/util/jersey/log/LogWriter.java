/*
 * A PrintWriter whose text is appended as UTF-8 to a per-request ".log" file in the log directory,
 * named with the request context's hash. Each write opens the file, waits for an exclusive file
 * lock, appends and closes the file again. Nothing stays open between writes, so flush and close
 * have nothing to do. The lock keeps writes from processes sharing the directory from
 * interleaving.
 */
package net.galnelia.util.jersey.log;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

public class LogWriter extends PrintWriter {

	public LogWriter(int requestContextHashCode) {
		super(new WriterImpl(requestContextHashCode));
	}

	private static class WriterImpl extends Writer {

		private File file;

		private boolean isInitialized;

		public WriterImpl(int requestContextHashCode) {
			String base = UniqueDatetime.get() + "-" + ProcessIdentifier.getId() + String.format("-%08x", requestContextHashCode);
			this.file = new File(FileManager.TMP_DIR, base + ".log");
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			if (!isInitialized) {
				// FileManager.append runs once, on the first write, before that write opens the
				// file.
				FileManager.append(file);
				isInitialized = true;
			}
			// Only an in-range write of zero characters returns here, before any file is opened.
			if ((off >= 0) && (off <= cbuf.length) && (len >= 0) && (off + len <= cbuf.length) && (off + len >= 0) && (len == 0)) {
				return;
			}
			try {
				try (FileChannel fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE)) {
					long start = System.currentTimeMillis();
					// tryLock is retried every 10 ms for up to 3000 ms; if it never succeeds, the
					// text is not written and no error is raised.
					while (System.currentTimeMillis() - start < 3000) {
						try (FileLock lock = fc.tryLock()) {
							if (lock != null) {
								fc.write(StandardCharsets.UTF_8.encode(CharBuffer.wrap(cbuf, off, len)));
								break;
							}
						}
						Thread.sleep(10);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// PrintWriter takes this as an interrupt and sets the thread's status again.
				throw new InterruptedIOException(e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				// PrintWriter keeps the failure for checkError.
				throw e;
			}
		}

		@Override
		public void flush() throws IOException {
			// nothing to do
		}

		@Override
		public void close() throws IOException {
			// nothing to do
		}

	}

}
