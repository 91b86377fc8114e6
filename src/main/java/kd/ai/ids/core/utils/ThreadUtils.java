/*
 * Thin wrappers over the platform thread pools: run a task once with the caller's request context,
 * run a task once after a delay, and sleep without letting an interrupt escape.
 */
package kd.ai.ids.core.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.threads.ThreadPools;

/**
 * 后台任务工具：任务交给平台线程池执行，并带上当前请求上下文
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void execute(Runnable task) {
        ThreadPools.executeOnceIncludeRequestContext("ids-task", task);
    }

    /**
     * 延迟 delay 后执行一次
     */
    public static void schedule(Runnable task, long delay, TimeUnit unit) {
        ThreadPools.schedule(task, delay, unit);
    }

    /**
     * 休眠，被中断时恢复中断标记并返回
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
