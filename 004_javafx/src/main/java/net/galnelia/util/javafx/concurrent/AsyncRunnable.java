/*
 * Declares chainable registration of cancel, success, failure and completion handlers for an
 * asynchronous task without a result.
 */
package net.galnelia.util.javafx.concurrent;

public interface AsyncRunnable {

    public AsyncRunnable onCancelled(Async.Cancel handler);

    public AsyncRunnable onSucceeded(Success handler);
    
    public AsyncRunnable onFailed(Async.Failure handler);

    public AsyncRunnable onCompleted(Async.Complete handler);

    @FunctionalInterface
    public interface Success {
        /**
         * Takes no argument and may throw checked exceptions.
         */
        public void onSucceeded() throws Exception;
    }
}
