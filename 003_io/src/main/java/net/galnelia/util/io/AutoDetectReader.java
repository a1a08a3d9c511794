package net.galnelia.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Autodetection of Character Encoding Wrapper Reader
 */
public class AutoDetectReader extends BufferedReader {

	private static class Impl extends Reader {

		private static final Charset UTF_8 = Charset.forName("UTF-8");
		private static final Charset UTF_16BE = Charset.forName("UTF-16BE");
		private static final Charset UTF_16LE = Charset.forName("UTF-16LE");
		private static final Charset UTF_32BE = Charset.forName("UTF-32BE");
		private static final Charset UTF_32LE = Charset.forName("UTF-32LE");

		private static final int BUFSIZ = 0x10000;

		private PushbackInputStream in;
		private boolean isDetected;
		private Charset charset;
		private Reader reader;

		public Impl(InputStream in) {
			// The pushback capacity must be at least BUFSIZ, because detect() pushes back up to
			// BUFSIZ sniffed bytes.
			this.in = new PushbackInputStream(in, BUFSIZ);
		}

		public boolean isDetected() throws IOException {
			if (reader == null) detect();
			return isDetected;
		}

		public Charset getCharset() throws IOException {
			if (reader == null) detect();
			return charset;
		}

		private void detect() throws IOException {
			if (reader != null) return;

			UniversalDetector detector = new UniversalDetector(null);
			byte[] buf = new byte[BUFSIZ];
			int offset = 0;
			int length = BUFSIZ;
			int size;
			// Sniffs at most BUFSIZ bytes. It stops early once the detector is sure, or at end of
			// stream.
			while ((size = in.read(buf, offset, length)) > 0) {
				detector.handleData(buf, offset, size);
				offset += size;
				length -= size;
				if (detector.isDone() || length <= 0) break;
			}

			// Push back every sniffed byte so the decoder starts at byte 0. This must happen
			// before the byte order mark check, which reads from the restored bytes.
			in.unread(buf, 0, offset);

			// Ends detection even when the input was shorter than BUFSIZ or empty, so the detector
			// can still report a result.
			detector.dataEnd();

			if (detector.getDetectedCharset() != null) {
				charset = Charset.forName(detector.getDetectedCharset());
				isDetected = true;
			}

			// When nothing was recognized, the platform default charset is used and isDetected
			// stays false.
			if (charset == null) charset = Charset.defaultCharset();

			// skip the byte order mark, if present
			if (charset.equals(UTF_8) && (offset >= 3)) {
				byte[] bom = new byte[3];
				int bytesRead = in.read(bom);
				if ((bytesRead != 3) || (bom[0] != (byte) 0xef) || (bom[1] != (byte) 0xbb) || (bom[2] != (byte) 0xbf)) {
					in.unread(bom, 0, bytesRead);
				}
			} else if (charset.equals(UTF_16BE) && (offset >= 2)) {
				byte[] bom = new byte[2];
				int bytesRead = in.read(bom);
				if ((bytesRead != 2) || (bom[0] != (byte) 0xfe) || (bom[1] != (byte) 0xff)) {
					in.unread(bom, 0, bytesRead);
				}
			} else if (charset.equals(UTF_16LE) && (offset >= 2)) {
				byte[] bom = new byte[2];
				int bytesRead = in.read(bom);
				if ((bytesRead != 2) || (bom[0] != (byte) 0xff) || (bom[1] != (byte) 0xfe)) {
					in.unread(bom, 0, bytesRead);
				}
			} else if (charset.equals(UTF_32BE) && (offset >= 4)) {
				byte[] bom = new byte[4];
				int bytesRead = in.read(bom);
				if ((bytesRead != 4) || (bom[0] != (byte) 0x00) || (bom[1] != (byte) 0x00) || (bom[2] != (byte) 0xfe)
						|| (bom[3] != (byte) 0xff)) {
					in.unread(bom, 0, bytesRead);
				}
			} else if (charset.equals(UTF_32LE) && (offset >= 4)) {
				byte[] bom = new byte[4];
				int bytesRead = in.read(bom);
				if ((bytesRead != 4) || (bom[0] != (byte) 0xff) || (bom[1] != (byte) 0xfe) || (bom[2] != (byte) 0x00)
						|| (bom[3] != (byte) 0x00)) {
					in.unread(bom, 0, bytesRead);
				}
			}

			// Assigning reader last marks detection as done, since detect() and the getters use a
			// non-null reader as that flag.
			reader = new InputStreamReader(in, charset);
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			// The first read triggers detection through getCharset().
			if (charset == null) getCharset();
			return reader.read(cbuf, off, len);
		}

		@Override
		public void close() throws IOException {
			// Closing the InputStreamReader also closes the wrapped stream. If detection never
			// ran, the stream is closed directly. A second close does nothing.
			if (reader != null) {
				reader.close();
				reader = null;
				in = null;
			} else if (in != null) {
				in.close();
				in = null;
			}
		}
	}

	/**
	 * Keeps the concrete Impl so getCharset() and isDetected() can reach it. The BufferedReader's
	 * own field is only a Reader.
	 */
	private Impl reader;

	private AutoDetectReader(Impl reader) {
		super(reader);
		this.reader = reader;
	}

	private AutoDetectReader(Impl reader, int bufferSize) {
		// bufferSize sizes the BufferedReader's buffer only. Detection always sniffs up to BUFSIZ
		// bytes.
		super(reader, bufferSize);
		this.reader = reader;
	}

	/**
	 * Create an AutoDetectReader object from an InputStream.
	 * @param in An input stream
	 */
	public AutoDetectReader(InputStream in) {
		this(new Impl(in));
	}

	/**
	 * Create an AutoDetectReader object from an InputStream, setting the size of the buffer used for reading.
	 * @param in An input stream
	 * @param bufferSize buffer size
	 */
	public AutoDetectReader(InputStream in, int bufferSize) {
		this(new Impl(in), bufferSize);
	}

	/**
	 * Create an AutoDetectReader object from a File.
	 * @param file A file object
	 * @throws FileNotFoundException
	 */
	public AutoDetectReader(File file) throws FileNotFoundException {
		this(new FileInputStream(file));
	}

	/**
	 * Create an AutoDetectReader object from a File, setting the size of the buffer used for reading.
	 * @param file A file object
	 * @param bufferSize buffer size
	 * @throws FileNotFoundException
	 */
	public AutoDetectReader(File file, int bufferSize) throws FileNotFoundException {
		this(new FileInputStream(file), bufferSize);
	}

	/**
	 * Create an AutoDetectReader object from a file path string.
	 * @param filename A file path string
	 * @throws FileNotFoundException
	 */
	public AutoDetectReader(String filename) throws FileNotFoundException {
		this(new FileInputStream(filename));
	}

	/**
	 * Create an AutoDetectReader object from a file path string, setting the size of the buffer used for reading.
	 * @param filename A file path string
	 * @param bufferSize buffer size
	 * @throws FileNotFoundException
	 */
	public AutoDetectReader(String filename, int bufferSize) throws FileNotFoundException {
		this(new FileInputStream(filename), bufferSize);
	}

	/**
	 * Create an AutoDetectReader object from a Path instance.
	 * @param path An instance of Path
	 * @throws IOException
	 */
	public AutoDetectReader(Path path) throws IOException {
		this(Files.newInputStream(path));
	}

	/**
	 * Create an AutoDetectReader object from a Path instance, setting the size of the buffer used for reading.
	 * @param path An instance of Path
	 * @param bufferSize buffer size
	 * @throws IOException
	 */
	public AutoDetectReader(Path path, int bufferSize) throws IOException {
		this(Files.newInputStream(path), bufferSize);
	}

	/**
	 * Returns the charset detected.
	 * @return The charset detected
	 * @throws IOException
	 */
	public Charset getCharset() throws IOException {
		return reader.getCharset();
	}

	/**
	 * Returns whether or not the charset was detected.
	 * @return true to isDetected; otherwise, false
	 * @throws IOException
	 */
	public boolean isDetected() throws IOException {
		return reader.isDetected();
	}

	/**
	 * Read all lines from a file.
	 * @param path An instance of Path
	 * @return A list of strings containing the lines of the file
	 * @throws IOException
	 */
	public static List<String> readAllLines(Path path) throws IOException {
		try(BufferedReader reader = new AutoDetectReader(path)) {
			List<String> result = new ArrayList<String>();
			for (;;) {
				String line = reader.readLine();
				if (line == null) break;
				result.add(line);
			}
			return result;
		}
	}

	/**
	 * Read all lines from a file.
	 * @param path An instance of Path
	 * @param timeout timeout in msec, or 0 for no timeout
	 * @return A list of strings containing the lines of the file, or null on timeout
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static List<String> readAllLines(Path path, long timeout) throws IOException, InterruptedException {
		try(FileChannel fc = FileChannel.open(path, StandardOpenOption.READ)) {
			long start = System.currentTimeMillis();
			// With a timeout of 0 this loops until a read succeeds. Otherwise it returns null once
			// the deadline passes.
			while (timeout == 0 || (System.currentTimeMillis() - start) < timeout) {
				// The shared lock spans the whole file. A null result means another holder has a
				// conflicting lock, and the loop retries after the sleep.
				try (FileLock lock = fc.tryLock(0, Long.MAX_VALUE, true)) {
					if (lock != null) {
						FileTime lastModifiedTime = Files.getLastModifiedTime(path);
						// This opens a second stream. The lock is held only on fc, which is opened
						// for reading as a shared lock requires.
						List<String> lines = readAllLines(path);
						// retry if the file was modified while reading
						if (lastModifiedTime.equals(Files.getLastModifiedTime(path))) {
							return lines;
						}
					}
				}
				// The lock is released by try-with-resources before sleeping, so a writer can get
				// in between attempts.
				Thread.sleep(16);
			}
			return null;
		}
	}

	/**
	 * Read all from a file.
	 * @param path An instance of Path
	 * @return A string containing the contents of the file
	 * @throws IOException
	 */
	public static String readAll(Path path) throws IOException {
		try(BufferedReader reader = new AutoDetectReader(path)) {
			StringBuilder sb = new StringBuilder();
			char[] cbuf = new char[8192];
			for (;;) {
				int len = reader.read(cbuf);
				if (len < 0) break;
				// A read of zero characters is skipped. Only -1 ends the loop.
				if (len > 0) sb.append(cbuf, 0, len);
			}
			return sb.toString();
		}
	}

	/**
	 * Read all from a file.
	 * @param path An instance of Path
	 * @param timeout timeout in msec, or 0 for no timeout
	 * @return A string containing the contents of the file, or null on timeout
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String readAll(Path path, long timeout) throws IOException, InterruptedException {
		try (FileChannel fc = FileChannel.open(path, StandardOpenOption.READ)) {
			long start = System.currentTimeMillis();
			// Same lock, retry and timeout rules as readAllLines(Path, long).
			while (timeout == 0 || (System.currentTimeMillis() - start) < timeout) {
				try (FileLock lock = fc.tryLock(0, Long.MAX_VALUE, true)) {
					if (lock != null) {
						FileTime lastModifiedTime = Files.getLastModifiedTime(path);
						String content = readAll(path);
						// retry if the file was modified while reading
						if (lastModifiedTime.equals(Files.getLastModifiedTime(path))) {
							return content;
						}
					}
				}
				Thread.sleep(16);
			}
			return null;
		}
	}

}
