/*
 * Keeps a name-sorted queue of the files in the shared log directory and deletes from its head
 * whenever more than MAX_LOG_SIZE request headers exist. Only files ending in "-req.hdr" count
 * toward the limit, so a request's other files are deleted as they reach the head but never
 * counted. The startup scan, every append and every truncate share one class lock.
 */
package net.galnelia.util.jersey.log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

public class FileManager {

	public static final int MAX_LOG_SIZE = 1000;

	public static final File TMP_DIR = new File(new File(System.getProperty("java.io.tmpdir")), "jersey-logger");

	private static final Queue<File> queue = new LinkedList<>();

	private static int logSize = 0;

	static {
		if (!TMP_DIR.exists()) {
			TMP_DIR.mkdirs();
		}
		synchronized (FileManager.class) {
			File[] files = TMP_DIR.listFiles();
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File o1, File o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			for (File file : files) {
				// "_pid" is rewritten by ProcessIdentifier and read by the viewer: never deleted.
				if (file.getName().equals("_pid")) {
					continue;
				}
				if (file.getName().endsWith("-req.hdr")) {
					logSize++;
				}
				queue.offer(file);
			}
		}
	}

	public static synchronized void append(File file) {
		try {
			if (file != null && file.exists()) {
				if (file.getName().endsWith("-req.hdr")) {
					logSize++;
				}
				queue.offer(file);
			}
			truncateLogs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void truncateLogs() {
		try {
			// A header whose delete fails still leaves the queue but stays counted, so the loop
			// moves on to later files; an empty queue ends the loop.
			while (logSize > MAX_LOG_SIZE) {
				File file = queue.poll();
				if (file == null) {
					return;
				}
				if (file.getName().endsWith("-req.hdr")) {
					if (file.delete()) {
						logSize--;
					}
				} else {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
