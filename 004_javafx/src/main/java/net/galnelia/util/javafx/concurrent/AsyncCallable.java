/*
 * Declares chainable registration of handlers for an asynchronous task that produces a value of
 * type V; each registration method returns an AsyncCallable.
 */
package net.galnelia.util.javafx.concurrent;

public interface AsyncCallable<V> {

    public AsyncCallable<V> onCancelled(Async.Cancel handler);

    public AsyncCallable<V> onSucceeded(Success<V> handler);

    public AsyncCallable<V> onFailed(Async.Failure handler);

    public AsyncCallable<V> onCompleted(Async.Complete handler);

    @FunctionalInterface
    public interface Success<T> {
        /**
         * Receives the task's result and may throw any checked exception.
         */
        public void onSucceeded(T result) throws Exception;
    }
}
