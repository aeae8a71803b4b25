/*
 * Runs timed callbacks on demand. Each ScheduledTask registers itself with a due time in epoch
 * milliseconds. Each runDueTasks pass runs the tasks whose time has come and moves repeating ones
 * forward by their interval. Cancelled, failed and one-shot tasks are collected during the pass
 * and removed only after the loop. schedule, runDueTasks and cancelAll all synchronize on the
 * scheduler. Cancelling only sets a flag on the task, so a cancelled task leaves the list on the
 * following pass.
 */
package privabex.engine.client.platform.android;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.util.Log;

/**
 * Rudimentary implementation of task scheduler.
 */
public class TaskScheduler {
	
	/**
	 * Registered tasks in insertion order. schedule appends without checking, so a task
	 * rescheduled while still listed appears more than once.
	 */
	private List<ScheduledTask> tasks = new ArrayList<>();
	/**
	 * Scratch list that is filled during a pass and drained after it. Removing while the indexed
	 * loop still walks tasks would shift its indices.
	 */
	private List<ScheduledTask> finished = new ArrayList<>();

	/**
	 * Called from ScheduledTask.reschedule after dueTime has been set to now plus the delay.
	 */
	synchronized void schedule(ScheduledTask task) {		
		// A due time of zero or below is rejected. isRunning treats 0 as never scheduled.
		if (task.dueTime <= 0) // sanity check
			throw new IllegalArgumentException();
		
		tasks.add(task);		
	}
	
	/**
	 * This routine will have 0(n) complexity and
	 * should be periodically called to actually
	 * execute the scheduled tasks.
	 * 
	 * Cancelled tasks, failed tasks and non-repeating
	 * tasks that have run are removed from this instance.
	 */
	public synchronized void runDueTasks() {
		// The bound is re-read on every iteration. Tasks appended during this pass, such as a task
		// rescheduled by its own callback, are visited before the pass ends.
		for (int i = 0; i < tasks.size(); i++) {
			ScheduledTask task = tasks.get(i);
			if (task.cancelled == true) {
				// no longer scheduled !
				this.finished.add(task);
				continue;
			}
			
			if (System.currentTimeMillis() >= task.dueTime) {
				// Remembers the due time from before the run. If the callback rescheduled the
				// task, dueTime differs afterwards, so the task is not marked cancelled and its
				// fresh entry stays active.
				long due = task.dueTime;
				try {
					task.run();
				} catch (Exception e) {
					// Logs the task and the exception, then reports a wrapped exception to the
					// core loader. The task is queued for removal and is cancelled unless it
					// rescheduled itself.
					Log.error(new String(new char[]{(char) (int) Math.abs(69.0F), 'r',
							(char) Math.abs(114), (char) (int) Math.abs(111L), 'r', ' ', 'e',
							(char) (int) Math.abs(120.0), (char) Math.abs(101), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(117L), (char) Math.abs(116), 'i', (char) (int) Math.abs(110L), 'g',
							(char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
							(char) Math.abs(109), 'e', (char) Math.abs(114), ' ', '['}) + task
							+ new String(new char[]{']', ',', (char) (int) Math.abs(32L), (char) (int) Math.abs(115L),
							(char) Math.abs(107), (char) (int) Math.abs(105.0), (char) (int) Math.abs(112.0F), 'p',
							(char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(58.0F), ' '}) + e);
					PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(114.0F), 'r', 'o',
							'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F), 'x',
							(char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(117.0),
							(char) (int) Math.abs(116L), 'i', (char) Math.abs(110), (char) Math.abs(103),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
							(char) Math.abs(109), 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), '['})
							+ task + new String(new char[]{(char) (int) Math.abs(93.0)}), e));
					this.finished.add(task);
					if (task.dueTime == due)
						task.cancelled = true;
				}
				// One-shot tasks are queued for removal after running. Cancellation follows the
				// same rescheduling check as the failure path.
				if (task.repeating == false) {
					this.finished.add(task);
					if (task.dueTime == due)
						task.cancelled = true;
				} else {
					// Advances from the previous due time rather than from now, which keeps a
					// fixed cadence. Example: due at 1000 with interval 16 and run at 1030 gives a
					// next due time of 1016, so the task runs again on the next pass.
					task.dueTime += task.interval;
				}
			}
		}
		
		int num = this.finished.size();
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				ScheduledTask task = finished.get(i);
				// List.remove(Object) drops only the first matching entry. A task that rescheduled
				// itself from its callback therefore keeps its later, newly appended entry.
				this.tasks.remove(task);
			}
			this.finished.clear();
		}
		
	}
	
	/**
	 * Cancels every scheduled task; runDueTasks removes them on its next pass.
	 */
	public synchronized void cancelAll() {
		for (ScheduledTask task : tasks) {
			task.pause();
		}
	}
	
	/**
	 * Timed wrapper around a GameLoop.LoopTask. setSpeed schedules a single run, setFrameRate
	 * schedules a repeating one, and pause cancels.
	 */
	public static class ScheduledTask implements GameLoop {
				
		public ScheduledTask(GameLoop.LoopTask callback) {				
			this.callback = callback;			
		}
		
		private boolean repeating;
		private long interval;
		/**
		 * Absolute due time in epoch milliseconds; it stays 0 until the first reschedule.
		 */
		private long dueTime;
		private boolean cancelled;
		private GameLoop.LoopTask callback;
		
		
		@Override
		public void pause() {
			cancelled = true;
		}

		@Override
		public boolean isRunning() {
			// False before the first reschedule, while dueTime is still 0, and false after pause
			// or after the scheduler cancels the task.
			return dueTime > 0 && cancelled == false;
		
		}

		/**
		 * Clears the cancel flag, so a cancelled task can be scheduled again. Each call appends
		 * another entry to the engine's scheduler.
		 */
		private void reschedule(int delaySpeed, boolean repeating, long interval) {
			this.repeating = repeating;
			this.interval = interval;
			this.cancelled = false;
			// Example: a delaySpeed of 250 at time 10000 gives a due time of 10250.
			this.dueTime = System.currentTimeMillis() + delaySpeed;
			
			((LibgdxPlatform)MapScreen.getGameEngine()).getTaskScheduler().schedule(this);
		}
	
		@Override
		public void setSpeed(int delay) {
			reschedule(delay, false, 0);
		}

		@Override
		public void setFrameRate(int frameRate) {			
			// The same value is both the first delay and the repeat interval in milliseconds.
			// setFrameRate(50) runs first 50 ms from now and then every 50 ms.
			reschedule(frameRate, true, frameRate);
		}

		@Override
		public void run() {
			// Passes itself so the callback can pause or reschedule this task.
			callback.run(this);
		}	
	}
}
