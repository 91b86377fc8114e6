/* Stand-in for the platform: background work. It carries the caller's RequestContext, and the stand-in host waits for it to end. */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "ids-background");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    /** Runs the task after a delay, in the caller's request context. */
    public static void schedule(Runnable task, long delay, TimeUnit unit) {
        RequestContext rc = RequestContext.get();
        RequestContext copy = rc == null ? null : rc.copy();
        PENDING.incrementAndGet();
        POOL.schedule(() -> {
            RequestContext.set(copy);
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("background work failed: " + e);
            } finally {
                synchronized (PENDING) {
                    PENDING.decrementAndGet();
                    PENDING.notifyAll();
                }
            }
        }, delay, unit);
    }

    /** Waits until no background work is left (the stand-in host calls this before it prints). */
    public static void awaitIdle() {
        synchronized (PENDING) {
            while (PENDING.get() > 0) {
                try {
                    PENDING.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
