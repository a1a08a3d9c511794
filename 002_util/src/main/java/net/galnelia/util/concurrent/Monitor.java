package net.galnelia.util.concurrent;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jersey.repackaged.com.google.common.collect.Sets;

/**
 * オブジェクトに対する変更投入を待ち受けて通知する機能を提供します。
 *
 */
public class Monitor {
	/**
	 * notifySynchronizer carries the wait/notify signal. lockSynchronizer serializes notifyAll
	 * calls, so only one object is published at a time.
	 */
	private final Object notifySynchronizer = new Object();
    private final Object lockSynchronizer = new Object();
	/**
	 * The fair read-write lock works like this: waiters hold the read lock while they wait and
	 * check. notifyAll needs the write lock before it clears object, so it cannot clear it until
	 * every such waiter has done its check.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	/**
	 * Volatile so waiters see the value notifyAll publishes. Null means no notification is in
	 * progress.
	 */
	private volatile Object object;

	/**
	 * 指定のオブジェクトの変更投入を監視する {@link MultipleObjects} を生成し、返します。
	 * @param timeout タイムアウトのミリ秒の数値
	 * @param objects 監視対象
	 * @return 監視用のオブジェクト
	 */
	public MultipleObjects newMultipleObjects(long timeout, Object... objects) {
		return new MultipleObjects(timeout, objects);
	}

	/**
	 * 指定されたオブジェクトを変更新規投入されたことを通知します。
	 * <p>
	 * 通知された <code>object</code> オブジェクトを {@link newMultipleObjects(long, Object)} の
	 * パラメータで指定した <code>object</code> がある場合、<code>waitForMultipleObjects()</code> で
	 * 待ち受けているスレッドは、待ち受けを終了します。
	 * </p>
	 * @param object 変更投入されたオブジェクト
	 */
	public void notifyAll(Object object) {
		// Null is rejected because a null object already means "nothing published".
		if (object == null) {
			throw new IllegalArgumentException();
		}

        // Holding this monitor across publish, wake and clear keeps a second notifyAll from
        // overwriting object before waiters have read it.
        synchronized (lockSynchronizer) {
            this.object = object;
            synchronized (notifySynchronizer) {
                notifySynchronizer.notifyAll();
            }
            try {
                // This blocks until every waiter holding the read lock has released it. Only then
                // is the published object cleared.
                lock.writeLock().lock();
                this.object = null;
            } finally {
                lock.writeLock().unlock();
            }
        }
	}

	/**
	 * オブジェクトの変更新規投入の待ち受けを制御します。
	 */
	public class MultipleObjects {
		/** 待ち受け開始時の {@link System#nanoTime()}  */
		private long startNanoTime = System.nanoTime();
		/** タイムアウトのミリ秒 */
		private long timeout;
		/** 監視対象のオブジェクト */
		private Set<Object> objects;

		/**
		 * The timeout is in milliseconds, counted from construction. A zero timeout makes the
		 * no-argument wait return null at once.
		 */
		protected MultipleObjects(long timeout, Object... objects) {
			if (timeout < 0) {
				throw new IllegalArgumentException();
			}
			if (objects == null) {
				throw new IllegalArgumentException();
			}
			this.timeout = timeout;
			// Duplicates collapse and matching uses equals/hashCode. An empty array gives a set
			// that never matches.
			this.objects = Sets.newHashSet(objects);
		}

		/**
         * タイムアウトのミリ秒数を設定します。
         * @param timeout ミリ秒の数値
         */
        public void setTimeout(long timeout) {
			if (timeout < 0) {
				throw new IllegalArgumentException();
			}
			this.timeout = timeout;
			// Restarts the clock, so the new timeout counts from this call rather than from
			// construction.
			startNanoTime = System.nanoTime();
        }

        /**
         * オブジェクトの変更投入を待ち受けます。
         * @return 新規変更投入されたオブジェクト、それ以外の場合は null
         * @throws InterruptedException サスペンド中にウェイトがキャンセルされた場合
         * @see #setTimeout(long)
         */
	    public Object waitForMultipleObjects() throws InterruptedException {
	        long restMillis;
	        // The deadline is fixed by construction or setTimeout, so repeated calls share one
	        // time budget. Example: timeout 5000 with 1200.7 ms elapsed gives 5000 - 1200 = 3800.
	        // Because rest must be > 0, wait(0), which waits forever, is never reached.
	        while ((restMillis = this.timeout - ((System.nanoTime() - this.startNanoTime) / 1000000)) > 0) {
	        	try {
		        	lock.readLock().lock();
		            synchronized (notifySynchronizer) {
		                // A notifyAll that published after the read lock was taken may already have
		                // signalled; it waits for this read lock, so its object is checked below.
		                if (Monitor.this.object == null) {
		                    notifySynchronizer.wait(restMillis);
		                }
		            }

		            // A wakeup for an unrelated object, a timed-out wait or a spurious wakeup
		            // falls through and loops with the remaining time.
		            if (Monitor.this.object != null && this.objects.contains(Monitor.this.object)) {
		                return Monitor.this.object;
		            }
	        	} finally {
	        		lock.readLock().unlock();
	        	}

                //notifyAll を呼んだ側よりスレッドが先にここに来た場合は、Monitor.this.object は null に設定されていないので
	            //notifyAll を呼んだ側によって Monitor.this.object が null に設定されるまで、待つ
	            synchronized (lockSynchronizer) { ; }
	        }
	        return null;
	    }

        /**
         * オブジェクトの変更投入を待ち受けます。
         * @param timeout タイムアウトのミリ秒
         * @return 新規変更投入されたオブジェクト、それ以外の場合は null
         * @throws InterruptedException サスペンド中にウェイトがキャンセルされた場合
         * @see newMultipleObjects(long, Object)
         */
        public Object waitForMultipleObjects(long timeout) throws InterruptedException {
            if (timeout < 0) {
                throw new IllegalArgumentException();
            }

            // Uses its own start time and the timeout passed here. The instance's timeout and
            // start time are not touched.
            long startNanoTime = System.nanoTime();
            long restMillis;
            while ((restMillis = timeout - ((System.nanoTime() - startNanoTime) / 1000000)) > 0) {
                try {
                    lock.readLock().lock();
                    synchronized (notifySynchronizer) {
                        // A notifyAll that published after the read lock was taken may already have
                        // signalled; it waits for this read lock, so its object is checked below.
                        if (Monitor.this.object == null) {
                            notifySynchronizer.wait(restMillis);
                        }
                    }

                    if (Monitor.this.object != null && this.objects.contains(Monitor.this.object)) {
                        return Monitor.this.object;
                    }
                } finally {
                    lock.readLock().unlock();
                }

                //notifyAll を呼んだ側よりスレッドが先にここに来た場合は、Monitor.this.object は null に設定されていないので
                //notifyAll を呼んだ側によって Monitor.this.object が null に設定されるまで、待つ
                synchronized (lockSynchronizer) { ; }
            }
            return null;
        }
	}
}
