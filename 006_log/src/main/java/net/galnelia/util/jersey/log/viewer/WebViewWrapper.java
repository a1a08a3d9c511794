/*
 * Wraps a WebView in a Pane that can shrink wide pages to fit, routes clicks on page links through
 * JavaFX events, and sends engine calls to the FX application thread. A positive width given at
 * construction turns on auto-scaling: on every pane resize, resized keeps the WebView at that
 * layout width and scales it down. After each successful page load, every anchor then in the
 * document gets a click listener that fires a HyperlinkEvent on the WebView; a handler that
 * consumes it cancels the browser's navigation.
 */
package net.galnelia.util.jersey.log.viewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class WebViewWrapper extends Pane {
	/**
	 * Width reserved for the vertical scrollbar; it is added to content widths and subtracted from
	 * the preferred width.
	 */
	private static int SCROLLBAR_WIDTH = 14;

	private boolean isAutoScaling;
	private double width;
	private WebView webView;
	private String url;

	public WebViewWrapper() {
		this(0);
	}

	public WebViewWrapper(double width) {
		// A zero or negative width leaves scaling off for the wrapper's lifetime; setContentWidth
		// changes width but not this flag.
		isAutoScaling = width > 0;
		this.width = width;

		webView = new WebView();
		webView.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
			}
		});
		webView.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
			}
		});
		webView.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
				// Listeners are attached only once the document exists, so anchors added later by
				// script get none.
				if (newState == Worker.State.SUCCEEDED) {
					EventListener listener = new EventListener() {
						@Override
						public void handleEvent(Event event) {
							String type = event.getType();

							if (type.equals("click")) {
								// The listener sits on the anchor; the target may be an element inside it.
								Element element = (Element)event.getCurrentTarget();
								String href = element.getAttribute("href");

								HyperlinkEvent hyperlinkEvent =
									new HyperlinkEvent(WebViewWrapper.this, webView, href);

								// The event is dispatched synchronously, so handlers can consume
								// it before the browser follows the link.
								webView.fireEvent(hyperlinkEvent);

								if (hyperlinkEvent.isConsumed()) {
									event.preventDefault();
								}
							}
						}
					};

					Document doc = webView.getEngine().getDocument();
					NodeList nodeList = doc.getElementsByTagName("a");

					for (int i = 0; i < nodeList.getLength(); i++) {
						EventTarget n = (EventTarget)nodeList.item(i);
						n.addEventListener("click", listener, false);
					}
				}
			}
		});

		getChildren().add(webView);

		// Any change in either dimension recomputes scale and layout.
		widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				resized(newValue.doubleValue(), getHeight());
			}
		});
		heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				resized(getWidth(), newValue.doubleValue());
			}
		});
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * For example, width 800 in a 400 by 300 pane gives scale 0.5, a WebView laid out at 800 by
	 * 600, and a translation of -200, -150. Scaling pivots on the node's center, so this shift
	 * places the scaled view at the pane's top-left.
	 */
	protected void resized(double wrapperWidth, double wrapperHeight) {
		double scale;
		double webViewWidth;
		double webViewHeight = wrapperHeight;
		double translateX = 0;
		double translateY = 0;

		if (isAutoScaling &&
			wrapperWidth < width) {
			scale = wrapperWidth / width;
			webViewWidth = width;
			webViewHeight = wrapperHeight / scale;
			translateX -= ((width - wrapperWidth) / 2);
			translateY -= ((webViewHeight - wrapperHeight) / 2);
		}
		else {
			scale = 1;
			webViewWidth = wrapperWidth;
			translateX = 0;
			translateY = 0;
		}

		webView.setScaleX(scale);
		webView.setScaleY(scale);
		webView.setMinWidth(webViewWidth);
		webView.setMinHeight(webViewHeight);
		webView.setPrefWidth(webViewWidth - SCROLLBAR_WIDTH);
		webView.setPrefHeight(webViewHeight);
		webView.setTranslateX(translateX);
		webView.setTranslateY(translateY);
	}

	public void setUserStyleSheetLocation(String value) {
		if (!value.startsWith("file://") &&
			!value.startsWith("http://") &&
			!value.startsWith("https://")) {

			value = "file:///" + System.getProperty("java.application.path").replace('\\', '/') + value;
		}

		webView.getEngine().setUserStyleSheetLocation(value);
	}

	public void setContentWidth(int width) {
		// The stored width includes the scrollbar allowance, and the view rescales immediately at
		// the current size.
		this.width = width + SCROLLBAR_WIDTH;
		resized(getWidth(), getHeight());
	}

	public void load(String url) {
		load(url, false);
	}

	public void load(String url, boolean forceReload) {
		// The same URL without forceReload triggers a reload instead of a new load; a new URL is
		// recorded before its load task runs.
		if (this.url != null &&
			this.url.equals(url) &&
			!forceReload) {

			reload();
		}
		else {
			this.url = url;

			Runnable task = new Runnable() {
				@Override
				public void run() {
					webView.getEngine().load(url);
				}
			};

			// The WebEngine is used on the FX thread: the task runs now if already there, and is
			// otherwise queued.
			if (Platform.isFxApplicationThread()) {
				task.run();
			}
			else {
				Platform.runLater(task);
			}
		}
	}

	public void loadContent(String content) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				webView.getEngine().loadContent(content);
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
	}

	public void loadContent(InputStream stream) throws IOException {
		// Reads as UTF-8 and ends every line, the last one included, with \n; the stream is not
		// closed here.
		BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;

		while ((line = r.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}

		loadContent(sb.toString());
	}

	public void reload() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				webView.getEngine().reload();
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
	}
}
