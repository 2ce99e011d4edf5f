/*
 * Defines the application's two thread pools: a 15-thread scheduled pool wrapped as the Spring
 * task scheduler, and a small bounded pool for manual orders. The scheduled pool is kept in a
 * field so other code can reach the raw executor through the getter once Spring has built the
 * scheduler bean.
 */
package com.evmero.bot;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@Configuration
public class ExecutorConfig {
    private ScheduledExecutorService scheduledExecutor;

    @Bean(name = "taskScheduler")
    public TaskScheduler taskScheduler() {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("evmero-%d").build();

        // Stored so getScheduledExecutor can hand out the same pool; the field stays null until
        // this bean method has run.
        scheduledExecutor = Executors.newScheduledThreadPool(15, namedThreadFactory);
        return new ConcurrentTaskScheduler(scheduledExecutor);
    }

    @Bean(name = "manualOrderExecutor", destroyMethod = "shutdown")
    public ExecutorService manualOrderExecutor() {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("manual-order-%d").build();

        // Two fixed threads and a queue of 32: once both threads are busy and 32 tasks wait, the
        // next submission runs on the submitting thread instead of being rejected.
        return new ThreadPoolExecutor(
                2,
                2,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(32),
                namedThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }
}
