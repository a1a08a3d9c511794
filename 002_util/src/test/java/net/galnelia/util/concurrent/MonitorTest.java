package net.galnelia.util.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class MonitorTest {

    @Test
    void waiterWakesOnlyForItsObject() throws Exception {
        Monitor monitor = new Monitor();
        Monitor.MultipleObjects waiter = monitor.newMultipleObjects(5000, "mine", 42L);
        FutureTask<Object> task = new FutureTask<>(waiter::waitForMultipleObjects);
        Thread t = start(task);
        awaitWaiting(t);
        monitor.notifyAll("other");
        // still waiting after another object's notification
        awaitWaiting(t);
        assertFalse(task.isDone());
        // matched by equals, not identity
        monitor.notifyAll(new String("mine"));
        assertEquals("mine", task.get(5, TimeUnit.SECONDS));
    }

    @Test
    void oneArgumentWaitAndTimeouts() throws Exception {
        Monitor monitor = new Monitor();
        Monitor.MultipleObjects waiter = monitor.newMultipleObjects(100, "a");
        long start = System.nanoTime();
        assertNull(waiter.waitForMultipleObjects());
        assertTrue(System.nanoTime() - start >= 100_000_000L);
        assertNull(waiter.waitForMultipleObjects(50));

        // the one-argument wait uses its own timeout, not the spent one of the instance
        FutureTask<Object> task = new FutureTask<>(() -> waiter.waitForMultipleObjects(5000));
        Thread t = start(task);
        awaitWaiting(t);
        monitor.notifyAll("a");
        assertEquals("a", task.get(5, TimeUnit.SECONDS));
    }

    @Test
    void notificationBeforeTheWaiterWaitsIsNotLost() throws Exception {
        Monitor monitor = new Monitor();
        Field signal = Monitor.class.getDeclaredField("notifySynchronizer");
        signal.setAccessible(true);
        Monitor.MultipleObjects waiter = monitor.newMultipleObjects(5000, "a");
        for (Callable<Object> wait : List.<Callable<Object>>of(waiter::waitForMultipleObjects, () -> waiter.waitForMultipleObjects(5000))) {
            FutureTask<Object> task = new FutureTask<>(wait);
            Thread notifier;
            // Holding the signal lock stops the waiter once it holds the read lock; the notifier
            // publishes "a" and stops there too. HotSpot then lets the later thread in first.
            synchronized (signal.get(monitor)) {
                awaitBlocked(start(task));
                notifier = awaitBlocked(start(() -> monitor.notifyAll("a")));
            }
            assertEquals("a", task.get(2, TimeUnit.SECONDS));
            notifier.join();
        }
    }

    static Thread awaitBlocked(Thread t) throws InterruptedException {
        for (int i = 0; t.getState() != Thread.State.BLOCKED; i++) {
            assertTrue(i < 5000, "the thread never blocked");
            Thread.sleep(1);
        }
        return t;
    }

    static Thread start(Runnable task) {
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Waits until the thread sits in Object.wait called from Monitor, so that a notification sent
     * next cannot come before the waiter waits.
     */
    public static void awaitWaiting(Thread t) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(1)) {
            StackTraceElement[] stack = t.getStackTrace();
            int i = 0;
            while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
                i++;
            }
            if (i > 0 && i < stack.length && stack[i].getClassName().startsWith(Monitor.class.getName())) {
                return;
            }
        }
        fail("the thread never waited on the monitor");
    }
}
