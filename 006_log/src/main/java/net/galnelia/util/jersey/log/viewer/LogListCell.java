/*
 * Renders one log item as a status area next to a date and time, building its graphic once and
 * reusing it for every item the cell shows. Because the list recycles cells, updateItem sets every
 * part in each branch, so nothing from an earlier item is left behind.
 */
package net.galnelia.util.jersey.log.viewer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class LogListCell extends ListCell<LogListItem> {

	private Node node;
	private ImageView imgView;
	private Label date;
	private Label time;
	private TimerImageView timerImgView;
	private Label elapsed;
	
	public LogListCell() {
		super();
		
		getStyleClass().add("log-list-cell");
		
		setPadding(new Insets(0, 0, 0, 0));
		
		imgView = new ImageView();
		
		date = new Label("");
		date.getStyleClass().add("date");
		time = new Label("");
		time.getStyleClass().add("time");
		
		elapsed = new Label("");
		elapsed.getStyleClass().add("elapsed");
		
		// The receiver is given the elapsed seconds on each tick and writes them into the label
		// under the timer.
		timerImgView = new TimerImageView(new TimerImageView.Receiver() {
			@Override
			public void handle(long elapsedSecond) {
				elapsed.setText(Long.toString(elapsedSecond));
			}
		});
		
		timerImgView.setVisible(false);
		
		// The stack lays the status icon, the running timer and the seconds count on top of each
		// other, with the count at the bottom.
		StackPane sp = new StackPane();
		sp.setPrefSize(32, 32);
		sp.getChildren().add(imgView);
		sp.getChildren().add(timerImgView);
		sp.getChildren().add(elapsed);
		
		StackPane.setAlignment(imgView, Pos.CENTER);
		StackPane.setAlignment(timerImgView, Pos.CENTER);
		StackPane.setAlignment(elapsed, Pos.BOTTOM_CENTER);
		
		VBox vbox = new VBox(date, time);
		vbox.setAlignment(Pos.CENTER_LEFT);
		
		node = new HBox(sp, vbox);
		
		setText(null);
		setGraphic(node);
	}
	
	@Override
	protected void updateItem(LogListItem item, boolean empty) {
		// The super call is needed so that ListCell records the item and its empty state.
		super.updateItem(item, empty);
		
		// Stopping the timer keeps an empty, recycled cell from ticking on.
		if (empty) {
			imgView.setImage(null);
			imgView.setVisible(false);
			date.setText("");
			time.setText("");
			timerImgView.stop();
			timerImgView.setVisible(false);
			elapsed.setVisible(false);
			
		} else {
			int status = item.getStatus();
			// Status 0 marks a request still in progress, timed from the item's epoch
			// milliseconds.
			if (status == 0) {
				timerImgView.start(item.getEpochMilli());
				timerImgView.setVisible(true);
				elapsed.setVisible(true);
				imgView.setVisible(false);
			} else {
				timerImgView.stop();
				timerImgView.setVisible(false);
				elapsed.setVisible(false);
				// Status -1 shows no icon; 200 shows OK; 404 and 500 show an error; any other
				// status of 400 or above shows a warning, so 403 gives a warning while 302 gives
				// info.
				if (status == -1) {
					imgView.setImage(null);
					imgView.setVisible(false);
				} else if (status == 200) {
					imgView.setImage(Resources.IMAGE_OK_14PX);
					imgView.setVisible(true);
				} else if (status == 404) {
					imgView.setImage(Resources.IMAGE_ERROR_14PX);
					imgView.setVisible(true);
				} else if (status == 500) {
					imgView.setImage(Resources.IMAGE_ERROR_14PX);
					imgView.setVisible(true);
				} else if (status >= 400) {
					imgView.setImage(Resources.IMAGE_WARNING_14PX);
					imgView.setVisible(true);
				} else {
					imgView.setImage(Resources.IMAGE_INFO_14PX);
					imgView.setVisible(true);
				}
			}
			
			// The datetime is yyyyMMddHHmmss and five fraction digits; its first 17 digits are shown
			// as "yyyy-MM-dd" and "HH:mm:ss.SSS". Fewer digits make substring throw.
			String s = Long.toString(item.getDatetime());
			date.setText(s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8));
			time.setText(s.substring(8, 10) + ":" + s.substring(10, 12) + ":" + s.substring(12, 14) + "." + s.substring(14, 17));
		}
	}
}
