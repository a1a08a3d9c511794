/*
 * Animates a 14-pixel timer icon by cycling 24 frames once per second on each JavaFX
 * AnimationTimer pulse, and can report whole seconds elapsed. start fixes a reference epoch time,
 * which serves both as the animation's phase and as the zero point for elapsed seconds; stop halts
 * the pulses. The last frame index and the last reported second persist between pulses, so the
 * image and the receiver are updated only when they change.
 */
package net.galnelia.util.jersey.log.viewer;

import javafx.animation.AnimationTimer;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class TimerImageView extends ImageView {
	public static interface Receiver {
		public void handle(long elapsedSecond);
	}

	/**
	 * Order matters: the index computed in handle selects frames 0 to 23 in this sequence.
	 */
	private Image[] frame = {
		new Image(getClass().getResourceAsStream("/img/timer-icon-01-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-02-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-03-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-04-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-05-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-06-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-07-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-08-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-09-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-10-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-11-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-12-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-13-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-14-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-15-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-16-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-17-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-18-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-19-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-20-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-21-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-22-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-23-14px.png")),
		new Image(getClass().getResourceAsStream("/img/timer-icon-24-14px.png"))
	};

	private AnimationTimer timer;
	private int cycleTime = 1000;
	/**
	 * ceil(1000 / 24) = 42 ms per frame, so the largest index, 999 / 42 = 23, stays in bounds.
	 */
	private int frameTime = (int)Math.ceil((double)cycleTime / frame.length);
	private long epochMilli;
	private int previous = -1;
	private long elapsedSecond = -1;

	public TimerImageView(Receiver receiver) {
		timer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				// now is in nanoseconds, and adding epochMilli shifts the phase; for example, a
				// sum ending in 500 ms gives 500 / 42 = frame 11.
				int i = (int)((now / 1000000 + epochMilli) % cycleTime) / frameTime;
				if (i != previous) {
					setImage(frame[i]);
					previous = i;
				}

				if (receiver != null) {
					// Wall-clock seconds since the start offset. The value is negative before the
					// offset and is reported only when a new whole second is reached.
					long e = (System.currentTimeMillis() - epochMilli) / 1000;
					if (e >= 0 && e > elapsedSecond) {
						elapsedSecond = e;
						receiver.handle(elapsedSecond);
					}
				}
			}
		};
	}

	public void start(long offset) {
		this.epochMilli = offset;
		// Reset so that the first pulse at or after the offset reports its second, even when that
		// second is 0.
		elapsedSecond = -1;
		timer.start();
	}

	public void stop() {
		timer.stop();
	}
}
