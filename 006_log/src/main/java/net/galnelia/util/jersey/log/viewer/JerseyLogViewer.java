/*
 * Lists the HTTP request logs that are written as files into a temp "jersey-logger" directory,
 * groups each request's files into one LogListItem, and shows the selected item as HTML in a web
 * view. Once the window is shown, initialize sorts the files already present on a background
 * executor and posts each one to update on the FX thread. After that scan succeeds,
 * HtmlUpdateService renders offered items and FileWatchService feeds changed files back through
 * update. File names carry "-"-separated fields: a datetime, a process id, a hex hash code and,
 * for response headers, a status. The logListItems map, keyed by hash, and the list view's items
 * are the shared state that update keeps in step.
 */
package net.galnelia.util.jersey.log.viewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.script.ScriptException;

public class JerseyLogViewer extends JerseyLogViewerLayout {
	
    public static String APP_TITLE = "JERSEY LOG VIEWER";
    /**
     * Stays null when Util reports no version, and the layout's title then omits it.
     */
    public static String APP_VERSION;
    public static String APP_WINDOW_TITLE;

    /**
     * Counts calls to main, so only the first call launches the application.
     */
    private static volatile int count = 0;
    private static Stage sharedPrimaryStage;
	
    /**
     * Directory that is scanned and watched; the static block creates it on class load if it is
     * absent.
     */
    private static final File TMP_DIR = new File(new File(System.getProperty("java.io.tmpdir")), "jersey-logger");
	
	static {
		if (!TMP_DIR.exists()) {
			TMP_DIR.mkdirs();
		}
	}
	
	private HtmlUpdateService htmlUpdateService;
	private FileWatchService fileWatchService;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Map<Integer, LogListItem> logListItems = new HashMap<Integer, LogListItem>();
	private boolean isAutoScroll = true;
	private Tooltip tooltip;
	private Timeline tooltipTimer;
	private String pid = null;
	
	public static void main(String[] args) {
		// count++ == 0 is true only on the first call, because Application.launch can run once per
		// JVM; any later call just restores the existing window.
		if (count++ == 0) { // First activation
	        int[] version = Util.getApplicationVersion();
	        if (version != null) {
	        	// For example {1, 2, 0} gives "1.2" and {1, 2, 3} gives "1.2.3".
	        	if (version[2] == 0) {
	                APP_VERSION = String.format("%d.%d", version[0], version[1]);
	        	} else {
	                APP_VERSION = String.format("%d.%d.%d", version[0], version[1], version[2]);
	        	}
                APP_WINDOW_TITLE = APP_TITLE + " " + APP_VERSION;
	        } else {
                APP_WINDOW_TITLE = APP_TITLE;
	        }
			launch(args);
		} else { // Second activation
			// Deferred to the FX thread, since main is not called on it.
			Platform.runLater(() -> {
			    if (sharedPrimaryStage != null) {
			    	sharedPrimaryStage.setIconified(false);
			        sharedPrimaryStage.toFront();
			    }
			});
		}
	}
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		sharedPrimaryStage = primaryStage;
		
		htmlUpdateService = new HtmlUpdateService();
		fileWatchService = new FileWatchService(TMP_DIR.toPath());
		
		super.start(primaryStage);
	}
	
	@Override
	protected void onAutoScrollChanged() {
		isAutoScroll = isAutoScroll ? false : true;
		
		Control control = listView;
		
		double duration = 1000;
		double offsetX = 8;
		double offsetY = listView.getHeight() - 33;
		Point2D p = control.localToScene(0.0, 0.0);
		
		// The old timer is stopped first because its handler hides whatever the tooltip field
		// holds, so left running it would close the new tooltip early.
		if (tooltip != null) {
			if (tooltipTimer != null) {
				tooltipTimer.stop();
			}
			tooltip.hide();
		}
		
		tooltip = new Tooltip();
		tooltip.getStyleClass().add("log-list-view-tooltip");
		tooltip.setAutoHide(true);
		// Detaching the tooltip once it hides stops it from showing again when the pointer hovers
		// over the list.
		tooltip.setOnHidden(event -> {control.setTooltip(null);});
		tooltip.setText("Auto Scroll " + (isAutoScroll ? "ON" : "OFF"));
		
		control.setTooltip(tooltip);
		
		// Screen position is the list's scene coordinate, plus the scene's offset inside its
		// window, plus the window's screen position, plus the offsets.
		tooltip.show(primaryStage, 
				p.getX() + control.getScene().getX() + control.getScene().getWindow().getX() + offsetX, 
				p.getY() + control.getScene().getY() + control.getScene().getWindow().getY() + offsetY);
		
		// One-shot timer that hides the tooltip after duration milliseconds.
		tooltipTimer = new Timeline(new KeyFrame(new Duration(duration), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				tooltip.hide();
			}
		}));
		tooltipTimer.setCycleCount(1);
		tooltipTimer.play();
	}
	
	@Override
	protected void onWindowCloseRequest(WindowEvent event) throws Exception {
		// shutdown refuses new tasks but lets a scan that is already running finish.
		executor.shutdown();
	}
	
	@Override
	protected void onWindowShowing(WindowEvent event) throws Exception {
		webViewContent.loadContent(HtmlUpdateService.BLANK_HTML);
	}
	
	@Override
	protected void onWindowShown(WindowEvent event) throws Exception {
		initialize();
	}
	
	protected void initialize() throws IOException, NoSuchMethodException, ScriptException { 
		// Files are listed and sorted on the executor thread, and each update is posted back to
		// the FX thread through runLater.
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				File[] files = TMP_DIR.listFiles();
				
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						// A request's "-req.bdy" shares the base name of its "-req.hdr" and would sort
						// before it, so the header, which creates the item, is ordered first.
						return o1.getName().replace("-req.hdr", "-req.").compareTo(o2.getName().replace("-req.hdr", "-req."));
					}
				});
				
				for (File file : files) {
					// runLater runs its actions in the order they are posted, so the sorted order
					// survives and each header creates its item before that item's other files
					// arrive.
					Platform.runLater(() -> {update(file);});
				}
				
				return null;
			}
		};
		// The succeeded handler is itself posted to the FX thread after call returns, so the
		// queued updates run first and the watcher starts with the initial items already in place.
		task.setOnSucceeded(taskEvent -> {
			htmlUpdateService.setOnSucceeded(htmlEvent -> {
				webViewContent.loadContent(htmlUpdateService.getValue());
			});
			htmlUpdateService.start();
			
			// A changed file re-renders the HTML only when it belongs to the selected item;
			// refresh then redraws the cells so status changes show.
			fileWatchService.setOnSucceeded(fileEvent -> {
				for (File file : fileWatchService.getValue()) {
					LogListItem listItem = update(file);
					if (listItem != null) {
						if (listItem.equals(listView.getSelectionModel().getSelectedItem())) {
							htmlUpdateService.offer(listItem);
						}
					}
				}
				listView.refresh();
			});
			fileWatchService.start();
		});

		executor.execute(task);
	}
	
	/**
	 * Picks the case from the file name's suffix and returns the item the file belongs to, or null
	 * for "_pid", an unknown suffix or a hash with no item.
	 */
	protected LogListItem update(File file) {
		LogListItem listItem = null;
		
		String filename = file.getName();
		
		// A changed "_pid" file means the process id may have changed, so the cached pid is
		// dropped and getProcessIdentifier reads the file again.
		if (filename.equals("_pid")) {
        	pid = null;
        	
        	// Wait until pid of the other process is changed. 
        	try {Thread.sleep(200);} catch (InterruptedException ignore) {}
        	
        	// Change status from "in process" to "fail" for items of other process. 
        	for (LogListItem item : logListItems.values()) {
        		if (item.getStatus() == 0) {
        			if (!item.getPid().equals(getProcessIdentifier())) {
        				item.setStatus(-1);
        			}
        		}
        	}
			
		} else if (filename.endsWith("-req.hdr")) {
			// "D-P-H-req.hdr" loses its extension and splits into [D, P, H, "req"], and H is read
			// as hex, so "ff" gives 255.
			String[] s = filename.substring(0, filename.lastIndexOf('.')).split("-");
    		long datetime = Long.parseLong(s[0]);
    		// This local pid comes from the file name and hides the field of the same name.
    		String pid = s[1];
    		int hashCode = Integer.parseInt(s[2], 16);
    		
    		if (file.exists()) {
    			listItem = logListItems.get(hashCode);
    			
    			// A new item is made when the hash is unknown or when its item was made from a
    			// different header file; the map then points to the newer item while the older one
    			// stays in the list.
    			if (listItem == null || !file.equals(listItem.getRequestHeaderFile())) {
    				listItem = new LogListItem(datetime, pid, hashCode, file);
    				// Items logged by another process are marked -1 at once.
    				if (!getProcessIdentifier().equals(pid)) {
    					listItem.setStatus(-1);
    				}
    				logListItems.put(hashCode, listItem);
    				listView.getItems().add(listItem);
                	// Selecting the new item fires listView_onChanged, which renders it; with auto
                	// scroll off the view keeps the current selection in sight.
                	if (isAutoScroll) {
                        listView.scrollTo(listItem);
                        listView.getSelectionModel().select(listItem);
                	} else {
                        listView.scrollTo(listView.getSelectionModel().getSelectedIndex());
                	}
    			}
    		} else {
    			// A deleted request header removes its own item from the list, and from the map only
    			// while the map still holds that item and not a newer one with the same hash.
    			listItem = listView.getItems().stream().filter(item -> file.equals(item.getRequestHeaderFile())).findFirst().orElse(null);
    			if (listItem != null) {
    				logListItems.remove(hashCode, listItem);
    				listView.getItems().remove(listItem);
    			}
    		}
    		
    	} else if (filename.endsWith("-req.bdy")) {
			// Request body, resource, log and response files only attach to an item whose header
			// has already been handled; if no item exists yet, the file is ignored.
			String[] s = filename.substring(0, filename.lastIndexOf('.')).split("-");
    		int hashCode = Integer.parseInt(s[2], 16);
    		listItem = logListItems.get(hashCode);
    		if (listItem != null) {
    			// Each file setter takes the lock on the item, the same as every other branch
    			// here.
    			synchronized (listItem) {
    				if (file.exists()) {
    		    		listItem.setRequestBodyFile(file);
    				} else {
    		    		listItem.setRequestBodyFile(null);
    				}
    			}
    		}
    		
    	} else if (filename.endsWith("-req.rsc")) {
			String[] s = filename.substring(0, filename.lastIndexOf('.')).split("-");
    		int hashCode = Integer.parseInt(s[2], 16);
    		listItem = logListItems.get(hashCode);
    		if (listItem != null) {
    			synchronized (listItem) {
    				if (file.exists()) {
    					listItem.setResourceFile(file);
    				} else {
    					listItem.setResourceFile(null);
    				}
    			}
    		}
    		
    	} else if (filename.endsWith(".log")) {
			String[] s = filename.substring(0, filename.lastIndexOf('.')).split("-");
    		int hashCode = Integer.parseInt(s[2], 16);
    		listItem = logListItems.get(hashCode);
    		if (listItem != null) {
    			synchronized (listItem) {
    				if (file.exists()) {
    		    		listItem.setLogFile(file);
    				} else {
    		    		listItem.setLogFile(null);
    				}
    			}
    		}
    		
    	} else if (filename.endsWith("-res.hdr")) {
			// Response header names carry a fourth field, so "D-P-H-404-res" gives s[3] = "404".
			String[] s = filename.substring(0, filename.lastIndexOf('.')).split("-");
    		int hashCode = Integer.parseInt(s[2], 16);
    		int status = Integer.parseInt(s[3]);

    		listItem = logListItems.get(hashCode);
    		if (listItem != null) {
    			synchronized (listItem) {
    				if (file.exists()) {
    		    		listItem.setStatus(status);
    		    		listItem.setResponseHeaderFile(file);
    				} else {
    		       		// The status from the name is kept even after the file is deleted.
    		       		listItem.setStatus(status);
    		    		listItem.setResponseHeaderFile(null);
    				}
    			}
    		}
    		
    	} else if (filename.endsWith("-res.bdy")) {
			String[] s = filename.substring(0, filename.lastIndexOf('.')).split("-");
    		int hashCode = Integer.parseInt(s[2], 16);
    		listItem = logListItems.get(hashCode);
    		if (listItem != null) {
    			synchronized (listItem) {
    				if (file.exists()) {
    		    		listItem.setResponseBodyFile(file);
    				} else {
    		    		listItem.setResponseBodyFile(null);
    				}
    			}
    		}
    	}
		
		return listItem;
	}
	
	@Override
	protected void listView_onChanged(ObservableValue<? extends LogListItem> observable, LogListItem oldValue, LogListItem newValue) {
		if (newValue != null) {
			// EMPTY is offered when the selection is cleared, so the web view is reset instead of
			// keeping the last item.
			htmlUpdateService.offer(newValue);
		} else {
			htmlUpdateService.offer(LogListItem.EMPTY);
		}
	}
	
	/**
	 * Returns the cached pid or reads the first line of "_pid", trying 10 times in all and pausing
	 * 50 ms after each failed read; pid keeps the last value that was read.
	 */
	protected String getProcessIdentifier() {
		if (pid == null) {
			File file = new File(TMP_DIR, "_pid");

			for (int i = 0; i < 10; ++i) {
				BufferedReader reader = null;
					
				try {
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
						
					// An empty file makes readLine return null, and the exception that follows
					// counts as a failed try.
					pid = reader.readLine().trim();
				} catch (Exception e) {
					e.printStackTrace();
					
					try {Thread.sleep(50);} catch (InterruptedException ignore) {}
				} finally {
					if (reader != null) {
						try {reader.close();} catch (Exception ignore) {}
					}
				}
			}
			
			// Falls back to "none" so that the comparisons in update never see a null pid.
			if (pid == null || pid.length() == 0) {
				pid = "none";
			}
		}
		
		return pid;
	}
}
