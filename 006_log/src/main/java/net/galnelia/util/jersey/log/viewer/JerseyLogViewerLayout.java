/*
 * Builds the viewer window, with a list of log items on the left and a web view in the centre, and
 * passes window events, selection changes and the Space key to empty protected hooks that a
 * subclass overrides. Each hook that is called from a listener has its exceptions printed instead
 * of thrown, so a failing hook does not break event dispatch.
 */
package net.galnelia.util.jersey.log.viewer;

import java.net.URL;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class JerseyLogViewerLayout extends Application {

	protected Stage primaryStage;
	protected MenuBar menuBar;
	protected ListView<LogListItem> listView;
	protected WebViewWrapper webViewContent;
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		// Kept so that subclasses can place popups on the stage.
		this.primaryStage = primaryStage;
		
 		primaryStage.getIcons().add(Resources.IMAGE_APPLICATION_64PX);          
		primaryStage.setTitle(JerseyLogViewer.APP_TITLE + (JerseyLogViewer.APP_VERSION != null ? " " + JerseyLogViewer.APP_VERSION : ""));
		primaryStage.setMinWidth(400);
		primaryStage.setMinHeight(180);
		Scene scene = createScene(primaryStage);
		primaryStage.setScene(scene);
		
		// WINDOW_SHOWING fires before the window appears and WINDOW_SHOWN after it, both during
		// show below.
		primaryStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
			try {
				onWindowCloseRequest(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> {
			try {
				onWindowShowing(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
			try {
				onWindowShown(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		// Must come after the handlers are added, or the showing and shown hooks would never run.
		primaryStage.show();
	}
	
	protected Scene createScene(Stage primaryStage) {
		webViewContent = new WebViewWrapper();
		webViewContent.getStyleClass().add("log-web-view");
		webViewContent.getWebView().setContextMenuEnabled(false);
		
		listView = new ListView<LogListItem>();
		listView.getStyleClass().add("log-list-view");
		listView.setCellFactory(new Callback<ListView<LogListItem>, ListCell<LogListItem>>() {
			@Override
			public ListCell<LogListItem> call(ListView<LogListItem> param) {
				return new LogListCell();
			}
		});
		// Forwards every selection change, including a change to null when the selection is
		// cleared.
		listView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<LogListItem>() {
			@Override
			public void changed(ObservableValue<? extends LogListItem> observable, LogListItem oldValue, LogListItem newValue) {
				try {
					listView_onChanged(observable, oldValue, newValue);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		BorderPane bp = new BorderPane();
		bp.getStyleClass().add("primary-pane");
		bp.setLeft(listView);
		bp.setCenter(webViewContent);
		
		Scene scene = new Scene(bp);
		
		// An event filter sees Space before the focused list view can consume it, so the toggle
		// works whatever has focus.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.SPACE) {
					onAutoScrollChanged();
				}
			}
		});

		// getClass() returns the runtime subclass, so the stylesheet is looked up under that
		// class's package; if it is absent, default styling is used.
		String pkg = JerseyLogViewerLayout.this.getClass().getPackage().getName();
		URL url = JerseyLogViewerLayout.this.getClass().getResource("/" + pkg.replace('.', '/') + "/stylesheet.css");
		if (url != null) {
			scene.getStylesheets().add(url.toExternalForm());
		}

		return scene;
	}
	
	/**
	 * No-op hooks; the layout works without overriding them.
	 */
	protected void onAutoScrollChanged() {
		
	}
	
	protected void onWindowCloseRequest(WindowEvent event) throws Exception {
		
	}
	
	protected void onWindowShowing(WindowEvent event) throws Exception {
		
	}
	
	protected void onWindowShown(WindowEvent event) throws Exception {
		
	}
	
	protected void listView_onChanged(ObservableValue<? extends LogListItem> observable, LogListItem oldValue, LogListItem newValue) {
		
	}
}
