package privabex.engine.client.dispatch;

import privabex.engine.client.util.Callback;

/**
 * createTask wraps a Callback as a WorkerTask, which submit accepts.
 */
public interface WorkerHost {

	public abstract void submit(WorkerTask task);

	public abstract int getPendingCount();

	public abstract WorkerTask createTask(Callback task);

	public abstract void setCompletion(Callback callback);

	public abstract int getQueueSize();

	/**
	 * Takes a submitted task out of the queue if it has not started yet.
	 */
	public abstract void remove(WorkerTask task);

}
