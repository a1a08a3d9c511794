/*
 * Unchecked wrapper that lets a checked Exception travel through code that only permits runtime
 * exceptions.
 */
package net.galnelia.util.javafx.event;

public class SilentWrappedException extends RuntimeException {

    public SilentWrappedException(Exception cause) {
        super(cause);
    }
}
