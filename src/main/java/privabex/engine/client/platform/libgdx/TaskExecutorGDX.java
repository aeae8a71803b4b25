/*
 * Runs worker tasks on two fixed thread pools: a main pool of six threads with a queue of 20, and
 * an image pool of two threads with a queue of 6. Tasks are PreparedTaskGDX wrappers around
 * callbacks. submit counts a task as queued, and call moves it from queued to active and then out
 * again; image tasks skip both counts. When a pool and its queue are full, the submitting thread
 * runs the task itself. shutdown stops both pools, waiting up to 500 ms each before interrupting
 * their threads.
 */
package privabex.engine.client.platform.libgdx;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.worker.TaskExecutor;
import privabex.engine.client.worker.WorkerTask;

public class TaskExecutorGDX implements TaskExecutor {
    /**
     * Tasks submitted to the main pool that have not started yet.
     */
    private AtomicInteger queuedCount = new AtomicInteger();
    /**
     * Non-image tasks currently running.
     */
    private AtomicInteger activeCount = new AtomicInteger();
    private ThreadPoolExecutor mainPool;
    private ThreadPoolExecutor imagePool;

    public TaskExecutorGDX() {
        // Rejected tasks run in the caller's thread
        mainPool = new ThreadPoolExecutor(6, 6, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20));
        imagePool = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(6));
        mainPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        imagePool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private void submitTo(final WorkerTask task, final ThreadPoolExecutor pool) {
        // Once a pool is shut down, tasks sent to it are dropped without running.
        if (pool.isShutdown())
            return;
        // submit wraps the task in a Future that is discarded, so an exception would go unseen;
        // call therefore catches and reports its own errors.
        pool.submit(task);
    }

    @Override
    public void submit(final WorkerTask task) {
        // Decremented again when the task starts running
        queuedCount.incrementAndGet();
        submitTo(task, mainPool);
    }

    @Override
    public int getQueuedCount() {
        return queuedCount.get();
    }

    @Override
    public WorkerTask prepare(VoidCallback runnable) {
        return new PreparedTaskGDX(this, runnable);
    }

    @Override
    public void execute(VoidCallback runnable) {
        submit(prepare(runnable));
    }

    @Override
    public int getRemainingCapacity() {
        // Free slots in the main pool's queue; idle threads are not counted.
        return mainPool.getQueue().remainingCapacity();
    }

    public void loadImage(WorkerTask task) {
        ((PreparedTaskGDX)task).imageLoading = true;
        submitTo(task, imagePool);
    }

    public void shutdown() {
        Logger2.info("Shutting down task executor thread pools");
        mainPool.shutdown();
        imagePool.shutdown();
        try {
            // The pools are awaited one after the other, so shutdown can take about a second in
            // all.
            if (!mainPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                Logger2.info("Shutting down task executor thread pool, forcing");
                mainPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            mainPool.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        try {
            if (!imagePool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                Logger2.info("Shutting down task executor thread pool, forcing");
                imagePool.shutdownNow();
            }
        } catch (InterruptedException e) {
            imagePool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public static class PreparedTaskGDX implements WorkerTask {
        private TaskExecutorGDX taskExecutorGDX;
        private VoidCallback task;
        private boolean imageLoading;

        PreparedTaskGDX(TaskExecutorGDX taskExecutorGDX, VoidCallback task) {
            this.taskExecutorGDX = taskExecutorGDX;
            this.task = task;
        }

        void doWork() {
            task.perform();
        }

        @Override
        public Void call() {
            // Checks the main pool even for image tasks, so once shutdown begins, waiting tasks
            // from either pool return without running.
            if (taskExecutorGDX.mainPool.isShutdown())
                return null;
            if (!imageLoading) {
                taskExecutorGDX.queuedCount.decrementAndGet();
                taskExecutorGDX.activeCount.incrementAndGet();
            }
            // Until the platform is initialized, each worker thread needs its own setup; a task
            // run on the main thread, for example by the caller-runs policy, skips it.
            if (!PrivabexEngineCoreLoader.getPlatform().isInitialized()) {
                if (!Thread.currentThread().getName().equals(((PlatformLibGDX)
                        PrivabexEngineCoreLoader.getPlatform()).getMainThreadName())) {
                    // Not initialized and not on the main thread: prepare this worker thread
                    PrivabexEngineCoreLoader.getPlatform().initializeCurrentThread();
                }
            }
            try {
                doWork();
            } catch (Throwable e) {
                // Both the task's error and any failure while reporting it are absorbed, so the
                // pool thread survives and the finally block still releases the active count.
                try {
                    PrivabexEngineCoreLoader.getPlatform().getUncaughtExceptionHandler()
                            .onUncaughtException(new RuntimeException("Error while executing task in executor thread", e));
                } catch (Throwable ignored) {}
            } finally {
                if (!imageLoading)
                    taskExecutorGDX.activeCount.decrementAndGet();
            }
            return null; // basically Void for a Callable<Void>
        }
    }
}
