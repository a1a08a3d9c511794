/*
 * Loads the viewer's icon images once, when the class is first initialized, from absolute
 * classpath paths, and exposes them as shared constants.
 */
package net.galnelia.util.jersey.log.viewer;

import java.io.InputStream;

import javafx.scene.image.Image;

public class Resources {
	public static final Image IMAGE_APPLICATION_64PX =
		new Image(getResourceAsStream("/img/app-icon-64px.png"));

	public static final Image IMAGE_TIME_14PX =
		new Image(getResourceAsStream("/img/time-icon-14px.png"));

	public static final Image IMAGE_OK_14PX =
		new Image(getResourceAsStream("/img/ok-icon-14px.png"));

	public static final Image IMAGE_INFO_14PX =
		new Image(getResourceAsStream("/img/info-icon-14px.png"));

	public static final Image IMAGE_WARNING_14PX =
		new Image(getResourceAsStream("/img/warning-icon-14px.png"));

	public static final Image IMAGE_ERROR_14PX =
		new Image(getResourceAsStream("/img/error-icon-14px.png"));

	public Resources() {
	}

	/**
	 * Names that begin with "/" resolve from the classpath root; a missing resource yields null.
	 */
	public static InputStream getResourceAsStream(String name) {
		return Resources.class.getResourceAsStream(name);
	}
}
