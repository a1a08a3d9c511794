/*
 * Works out the process id once from the runtime bean's name, caches it in pid and writes it to
 * "_pid" in the log directory. The lock makes sure only the first caller does this work.
 */
package net.galnelia.util.jersey.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

public class ProcessIdentifier {

	public static String pid = null;

	public static synchronized String getId() {
		if (pid == null) {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int atPosition = name.indexOf('@');
			// The part before '@' is taken only if it is non-empty: "1234@host" gives "1234",
			// while a name with no '@', or one starting with it, is kept whole.
			if (atPosition >= 1) {
				pid = name.substring(0, atPosition).trim();
			} else {
				pid = name.trim();
			}
			File file = new File(FileManager.TMP_DIR, "_pid");
			for (int i = 0; i < 10; i++) {
				Writer w = null;
				try {
					w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
					w.write(pid);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						// ignore
					}
				} finally {
					if (w != null) {
						try { w.close(); } catch (Exception e) { /* ignore */ }
					}
				}
			}
			if (pid == null || pid.length() == 0) {
				pid = "none";
			}
		}
		return pid;
	}

}
