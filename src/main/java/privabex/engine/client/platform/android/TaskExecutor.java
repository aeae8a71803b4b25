/*
 * Runs engine callbacks on two fixed thread pools: a main pool of six threads with a 20-slot
 * queue, and a background pool of two threads with six slots. createTask wraps a Callback in a
 * ManagedTask; submit sends it to the main pool and counts it as pending, while submitBackground
 * flags it and uses the background pool uncounted. ManagedTask.call updates the counters, marks
 * its thread as a worker unless it is the render thread, runs the callback and reports any failure
 * instead of throwing. When the main queue is full, detached tasks are retried later through a
 * game loop, up to 25 times, and others run on the submitting thread. shutdown stops both pools,
 * forcing each after 500 ms.
 */
package privabex.engine.client.platform.android;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerHost;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

public class TaskExecutor implements WorkerHost {
    /**
     * Main-pool tasks submitted but not yet started: raised by submit, lowered when call begins or
     * by remove.
     */
    private AtomicInteger queuedCount = new AtomicInteger();
    /**
     * Counts main-pool tasks currently inside call: raised as one starts and lowered on both exit
     * paths, so it is back at zero when none is running.
     */
    private AtomicInteger completedCount = new AtomicInteger();
    private ThreadPoolExecutor mainPool;
    private ThreadPoolExecutor backgroundPool;

    public TaskExecutor() {
        // Six fixed threads with a bounded queue of 20; with core and max equal, the 60 s
        // keep-alive never retires a thread. newTaskFor wraps each submitted callable in a
        // TrackedFutureTask, which the rejection handler and remove rely on to get back to the
        // ManagedTask.
        mainPool = new ThreadPoolExecutor(6, 6, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20)) {
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                return new TrackedFutureTask<T>(callable);
            }
        };
        // Two threads and six slots with the standard caller-runs policy, so its tasks never take
        // the retry path below.
        backgroundPool = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(6));
        mainPool.setRejectedExecutionHandler(new CallerRunsRejectionHandler());
        backgroundPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private static class TrackedFutureTask<V> extends FutureTask<V> {
        /**
         * Kept because FutureTask does not expose its callable; remove compares it by identity and
         * rejectedExecution unwraps it.
         */
        private Callable<V> callable;

        public TrackedFutureTask(Callable<V> callable) {
            super(callable);
            this.callable = callable;
        }
    }

    private static class CallerRunsRejectionHandler extends ThreadPoolExecutor.CallerRunsPolicy {
        public void rejectedExecution (Runnable r, ThreadPoolExecutor executor) {
            TrackedFutureTask f = (TrackedFutureTask) r;
            if (f.callable instanceof ManagedTask) {
                final ManagedTask task = ((ManagedTask) f.callable);
                if (task.detached) {
                    // Post-increment: rejections seen with retryCount 0 through 24 are retried, 25
                    // retries in all; on the next one retryCount is 25, the test fails and the
                    // task falls through to run on the caller.
                    if (task.retryCount++ < 25) {
                        Log.debug(new String(new char[] {(char) Math.abs(80), 'r', (char) Math.abs(101), 'v', (char) Math.abs(101), 'n', (char) Math.abs(116), (char) Math.abs(105), 'n', (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(106), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(97), (char) Math.abs(115), (char) Math.abs(107), (char) Math.abs(32), (char) Math.abs(102), (char) Math.abs(114), (char) Math.abs(111), (char) Math.abs(109), (char) Math.abs(32), (char) Math.abs(98), (char) Math.abs(101), 'i', 'n', (char) Math.abs(103), (char) Math.abs(32), 'r', (char) Math.abs(117), 'n', (char) Math.abs(32), (char) Math.abs(98), (char) Math.abs(121), (char) Math.abs(32), (char) Math.abs(99), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(108), (char) Math.abs(101), 'r', (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(116), (char) Math.abs(114), (char) Math.abs(121), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(117), (char) Math.abs(98), 'm', (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(111), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(97), (char) Math.abs(115), (char) Math.abs(107), (char) Math.abs(32), (char) Math.abs(101), (char) Math.abs(120), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(117), (char) Math.abs(116), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(32), '(' }) + task.retryCount + new String(new char[] {')' }));

                        // Rather than running on the submitting thread, the same future is handed
                        // back to the pool from a game-loop task created with speed 200; execute,
                        // unlike submit, keeps the original future so its holder still sees the
                        // result. Another rejection comes back here with the higher count.
                        PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop gameLoop) {
                                executor.execute(r);
                            }
                        }).setSpeed(200);
                        // Skips super, so the task does not run now.
                        return;
                    } else {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), 'l', 'l',
                                (char) Math.abs(111), (char) (int) Math.abs(119L), 'i', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(114.0), 'e', 'j',
                                (char) (int) Math.abs(101.0F), 'c', (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                                'd', ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F), 's', 'k', ' ',
                                (char) Math.abs(116), (char) Math.abs(111), ' ', (char) (int) Math.abs(98.0F), 'e',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(117L), 'n',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0F), 'y',
                                (char) (int) Math.abs(32.0), 'c', (char) Math.abs(97), (char) (int) Math.abs(108L), 'l',
                                (char) (int) Math.abs(101.0F), (char) Math.abs(114), ',', (char) Math.abs(32),
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(101.0F), 't', (char) Math.abs(114), (char) (int) Math.abs(121L),
                                (char) Math.abs(32), (char) (int) Math.abs(108L), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105.0), (char) Math.abs(116),
                                (char) (int) Math.abs(32L), (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104L),
                                (char) (int) Math.abs(101.0), (char) Math.abs(100)}));
                    }
                }
            }
            // Reached for tasks that are not detached ManagedTasks or have used up their retries:
            // the task runs on the rejecting thread, or is dropped if the pool is already shut
            // down.
            super.rejectedExecution(r, executor);
        }
    }

    /**
     * Runs a Callback as a pool task and keeps the pending and running counters in step for
     * main-pool work.
     */
    public static class ManagedTask implements WorkerTask {
        /**
         * Set by execute; it changes only how a main-pool rejection is handled.
         */
        private boolean detached;
        /**
         * Read and raised only by the rejection handler.
         */
        private int retryCount;

        /**
         * Set by submitBackground; background tasks leave both counters alone.
         */
        private boolean background;
        private TaskExecutor owner;
        private Callback task;

        ManagedTask(TaskExecutor taskExecutor, Callback task) {
            this.owner = taskExecutor;
            this.task = task;
        }

        @Override
        public void execute() {
            // Runs nothing: it only marks the task detached, so a full main pool retries it later
            // instead of running it on the caller's thread.
            detached = true;
        }

        @Override
        public Void call() {
            // Checked for background tasks too, so once the main pool is shut down, queued
            // background work also returns without running.
            if (owner.mainPool.isShutdown()) {
                if (!background) {
                    // Still lowered so getPendingCount stops counting a task that will never run.
                    owner.queuedCount.decrementAndGet();
                }
                return null; // fail fast if we're shutting down.
            }

            if (!background) {
                // Example: with 3 tasks submitted, queuedCount is 3; when one starts it drops to 2
                // and completedCount becomes 1, and when that task returns completedCount is back
                // at 0.
                owner.queuedCount.decrementAndGet();
                owner.completedCount.incrementAndGet();

            }

            // A thread not yet marked as a worker thread is marked as one; the main thread is left
            // out.
            if (!PrivabexEngineCoreLoader.getPlatform().isWorkerThread()
                    && !Thread.currentThread().getName().equals(((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).getRenderThreadName())) {
                // Thanks to the short-circuit, the cast to LibgdxPlatform and the name lookup run
                // only on threads not yet marked.
                PrivabexEngineCoreLoader.getPlatform().markWorkerThread();
            }

            try {
                 runTask();
            } catch (Throwable t) {
                try {
                    // The throwable is kept as the cause; the future still completes normally with
                    // null, so get on it never surfaces a task failure.
                    PrivabexEngineCoreLoader.getPlatform().getInputDevice().reportError(new RuntimeException(new String(new char[] {'E', (char) Math.abs(114), (char) Math.abs(114), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(119), (char) Math.abs(104), (char) Math.abs(105), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(32), (char) Math.abs(101), (char) Math.abs(120), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(117), (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(97), (char) Math.abs(115), (char) Math.abs(107), (char) Math.abs(32), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(101), (char) Math.abs(120), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(117), (char) Math.abs(116), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(100) }), t));
                } catch (Throwable u) {
                    // ignore failures while reporting the error
                }

                if (!background) {
                    // Balances the increment made before runTask, on the failure path.
                    owner.completedCount.decrementAndGet();
                }
                return null;
            }

            if (!background) {
                // Same balancing on the success path.
                owner.completedCount.decrementAndGet();
            }

            return null;
        }



        /**
         * Runs the wrapped callback.
         */
        void runTask() {
            task.perform();
        }
    }

    @Override
    public void submit(WorkerTask task) {
            // Checked before counting, so a shut-down executor does not raise queuedCount for a
            // task it will refuse.
            if (mainPool.isShutdown()) {
                return;
            }
            queuedCount.incrementAndGet();
         // submitTo checks again; with the queue full, a rejection goes to
         // CallerRunsRejectionHandler instead of throwing.
         submitTo(task, mainPool);
    }

    @Override
    public void remove(WorkerTask task) {
        // Only main-pool tasks still waiting in the queue can be taken out; they were counted as
        // queued when submitted.
        for (Runnable queued : mainPool.getQueue()) {
            // Matches the wrapped callable by identity; mainPool.remove returns false if a worker
            // took the entry first, so the counter drops only for entries actually removed.
            // ArrayBlockingQueue's iterator is weakly consistent, so removing while iterating does
            // not throw.
            if (queued instanceof TrackedFutureTask && ((TrackedFutureTask) queued).callable == task && mainPool.remove(queued)) {
                queuedCount.decrementAndGet();
            }
        }
    }

    private void submitTo(WorkerTask task, ThreadPoolExecutor pool) {
        if (pool.isShutdown()) {
            return;
        }
        // On the main pool this goes through newTaskFor and yields a TrackedFutureTask.
        pool.submit(task);
    }

    @Override
    public int getPendingCount() {
        // Counts only main-pool tasks; background submissions are never included.
        return queuedCount.get();
    }

    @Override
    public WorkerTask createTask(Callback task) {
        return new ManagedTask(this, task);
    }

    @Override
    public void setCompletion(Callback task) {
        // Same as submit(createTask(task)): the callback goes to the main pool and counts as
        // pending.
        submit(createTask(task));
    }

    @Override
    public int getQueueSize() {
        // An ArrayBlockingQueue's size plus remaining capacity is its fixed capacity, so this is
        // always 20 (for example 7 waiting plus 13 free), not the number of waiting tasks.
        return mainPool.getQueue().size() + mainPool.getQueue().remainingCapacity();
    }

    public void submitBackground(WorkerTask task) {
        ((ManagedTask) task).background = true;
        submitTo(task, backgroundPool);
    }

    public void shutdown() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(104L),
                (char) (int) Math.abs(117.0F), 't', 't', 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(100L), 'o', (char) (int) Math.abs(119.0), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32.0F), 'e', (char) (int) Math.abs(120.0F),
                (char) (int) Math.abs(101L), (char) Math.abs(99), 'u', (char) (int) Math.abs(116.0),
                (char) Math.abs(111), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0), 'r', (char) (int) Math.abs(101.0),
                (char) Math.abs(97), (char) (int) Math.abs(100L), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(108.0), (char) Math.abs(115)}));
        // Both pools stop accepting work first, so they wind down together while the waits below
        // run, up to 500 ms each.
        mainPool.shutdown();
        backgroundPool.shutdown();
        try {
            if (!mainPool.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
                Log.debug(new String(new char[] {(char) Math.abs(83), 'h', (char) Math.abs(117), (char) Math.abs(116), (char) Math.abs(116), 'i', 'n', 'g', (char) Math.abs(32), 'd', (char) Math.abs(111), (char) Math.abs(119), (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(97), (char) Math.abs(115), (char) Math.abs(107), (char) Math.abs(32), (char) Math.abs(101), (char) Math.abs(120), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(117), (char) Math.abs(116), 'o', (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(112), 'o', 'o', (char) Math.abs(108), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(102), 'o', 'r', (char) Math.abs(99), 'i', 'n', (char) Math.abs(103) }));
                // shutdownNow interrupts running tasks and drops those still queued.
                mainPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            mainPool.shutdownNow();
            // Restores the interrupt flag; the background pool's awaitTermination below then
            // throws at once, so that pool is forced down too.
            Thread.currentThread().interrupt();
        }

        try {
            if (!backgroundPool.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
                Log.debug(new String(new char[] {(char) Math.abs(83), 'h', (char) Math.abs(117), (char) Math.abs(116), (char) Math.abs(116), 'i', (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(100), (char) Math.abs(111), (char) Math.abs(119), (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(97), (char) Math.abs(115), (char) Math.abs(107), (char) Math.abs(32), (char) Math.abs(101), (char) Math.abs(120), (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(117), (char) Math.abs(116), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(111), (char) Math.abs(111), (char) Math.abs(108), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(99), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103) }));
                backgroundPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            backgroundPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
