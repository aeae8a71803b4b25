/*
 * Task contract: a Callable<Void> that also offers a plain execute().
 */
package privabex.engine.client.dispatch;

import java.util.concurrent.Callable;

public interface WorkerTask extends Callable<Void> {
	public void execute();
}
