/*
 * Declares a loop that repeatedly runs a LoopTask, which receives the loop, with pause, speed and
 * frame-rate controls.
 */
package privabex.engine.client.platform;

public interface GameLoop {

	public interface LoopTask {
		void run(GameLoop loop);
	}
	
	void pause();
	

	boolean isRunning();

	void setSpeed(int speed);
	
	void setFrameRate(int targetFramerate);
	
	void run();
}
