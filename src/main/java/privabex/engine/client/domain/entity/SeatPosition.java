/*
 * Lists the four car seats, each described by whether it is in the front row and whether it is on
 * the left side, so row and side can be tested separately.
 */
package privabex.engine.client.domain.entity;

public enum SeatPosition {
	
	FRONT_LEFT  (true, true), 
	FRONT_RIGHT (true, false), 
	BACK_LEFT   (false, true), 
	BACK_RIGHT  (false, false);
	
	private boolean front;
	private boolean left;
	
	SeatPosition(boolean front, boolean left) {
		this.front = front;
		this.left = left;
	}
	
	public boolean isFront() {
		return front;
	}
	
	public boolean isLeft() {
		return left;
	}
}
