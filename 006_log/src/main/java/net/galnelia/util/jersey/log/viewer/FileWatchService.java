/*
 * Watches one directory and, on each run of the scheduled service, returns the files that were
 * created, deleted or modified there. The constructor registers the directory with a watcher held
 * in a field, and every task from createTask blocks on that same watcher, so changes made between
 * runs wait in the watcher until the next run. Names ending in .tmp are dropped, and a task keeps
 * waiting until at least one other file has been seen.
 */
package net.galnelia.util.jersey.log.viewer;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

public class FileWatchService extends ScheduledService<File[]> {

    private Path dir;
    private WatchService watcher;

    /**
     * コンストラクタ
     * @param dir 監視対象のディレクトリ
     * @throws IOException
     */
    public FileWatchService(Path dir) throws IOException {
        this.dir = dir;
        WatchEvent.Kind<Path>[] events = new WatchEvent.Kind[] {
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY};
        this.watcher = FileSystems.getDefault().newWatchService();
        // Registration must happen here, before any task calls take, or the watcher would never
        // signal a key.
        dir.register(watcher, events);
    }

    @Override
    protected Task<File[]> createTask() {
        return new Task<File[]>() {
            @Override
            protected File[] call() throws Exception {
                // A LinkedHashSet keeps first-seen order and merges repeated events: a create
                // followed by two modifies of the same file gives one entry.
                Set<File> files = new LinkedHashSet<>();
                do {
                    final WatchKey key = watcher.take();
                    key.pollEvents().forEach(e -> {
                        // Other kinds, such as OVERFLOW, carry no path and are skipped.
                        if (e.kind() == StandardWatchEventKinds.ENTRY_CREATE
                                || e.kind() == StandardWatchEventKinds.ENTRY_DELETE
                                || e.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                            WatchEvent<Path> event = (WatchEvent<Path>)e;
                            Path path = dir.resolve(event.context());
                            File file=path.toFile();

                            if(!file.getName().endsWith(".tmp")) {
                                files.add(file);
                            }
                        }
                    });
                    // Without reset the key is not queued again, and later changes in the
                    // directory would never be delivered.
                    key.reset();
                } while(files.size()==0);
                return files.toArray(new File[0]);
            }
        };
    }
}
