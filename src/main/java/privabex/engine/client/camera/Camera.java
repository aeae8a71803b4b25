/*
 * Keeps a fixed-size view rectangle over the map and moves it once per frame through update. It
 * moves either along a pan started by panTo, or by easing a velocity toward a point that leads the
 * player in the direction they steer. All frame movement goes through moveBy, which clamps the
 * view to the map's accessible area. When the new view would leave the current sector's bounds,
 * moveBy asks the map screen to enter the sector covering most of the view instead of moving.
 * Pans, following and the idle pause share the velocity, transition and idle-timestamp fields, so
 * a finished pan holds following off for a while, while centerOn jumps directly and cancels any
 * pan.
 */
package privabex.engine.client.camera;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.PoofEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.tasks.WindowManager;

public class Camera {
	/**
	 * Top-left corner of the view in map pixels, kept as a float so pan steps can be fractional,
	 * while the public getters truncate to int.
	 */
	private float viewX;
	private float viewY;
	/**
	 * One rectangle reused by getViewport, so every call returns the same object with overwritten
	 * bounds.
	 */
	private RectangleMutable viewBounds;
	private PoofEffect pointer;
	private int viewWidth;
	private int viewHeight;
	private boolean scrollPaused;
	/**
	 * Per-frame scroll speed in pixels while following; update eases it toward a target and hands
	 * it to moveBy rounded.
	 */
	private float velocityX;
	private float velocityY;
	/**
	 * Time of the last idle pause; it starts at zero, so the first idle frame with no movement
	 * already passes the 30-second check.
	 */
	private long lastNudgeTime;
	/**
	 * Active pan per axis, null when none runs; panTo only starts a pan when both are null.
	 */
	private TransitionOld transitionX;
	private TransitionOld transitionY;
	/**
	 * Wall-clock millis before which following is suspended; set 1.5 s ahead when a pan ends.
	 */
	private long idleUntil;
	/**
	 * Set when the view moves; the renderer gathers the assets in use once the player stands
	 * still and then clears it.
	 */
	private boolean preloadPending;
	
	/**
	 * The view starts at map position 0/0 with no velocity or pan, and no method changes its size
	 * afterward.
	 */
	public Camera(int viewWidth, int viewHeight) {
		this.viewBounds = new RectangleMutable();
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	/**
	 * Takes offsets from the current view, not absolute coordinates. Order matters: clamp to
	 * non-negative, then to the accessible area unless the map screen is in worker mode, then test
	 * against the current sector. When the area is narrower than the view, the inner min falls
	 * below the left edge and the outer max pins the view to that edge.
	 */
	private void moveBy(float x, float y, Rectangle visibleMapArea) {
		x = Math.max(viewX+x, 0);
		y = Math.max(viewY+y, 0);
		
		// don't let the view go too far off the edge of the visible map area
		if(!MapScreen.getInstance().isWorkerMode()) {
			x = Math.max(visibleMapArea.getMinX2(), Math.min(x, visibleMapArea.getMinX2()+visibleMapArea.getWidth()-viewWidth));
			y = Math.max(visibleMapArea.getMinY2(), Math.min(y, visibleMapArea.getMinY2()+visibleMapArea.getHeight()-viewHeight));
		}
		
		Rectangle currentSector = MapScreen.getInstance().getMap().getBounds();
		
		// if the new coordinates put the current view outside of its current sector
		if(!currentSector.containsRectangle((int)x, (int)y, getViewWidth(), getViewHeight())) {
			Rectangle largestContainedRectangle = null;
			Rectangle newViewRectangle = new Rectangle((int)x, (int)y, getViewWidth(), getViewHeight());
			int largestContainedArea = 0;
			// find the sector that contains most of the the current view... do this by finding the sector with the largest intersection w/ the screen
			for(int row=0; row<MapScreen.getInstance().getMap().getMetadata().sectors.length; row++) {
				for(int column=0; column<MapScreen.getInstance().getMap().getMetadata().sectors[0].length; column++) {
					Rectangle sectorRectangle = MapScreen.getInstance().getMap().getMetadata().sectors[row][column];
					if(!sectorRectangle.equals(currentSector)) {
						if(sectorRectangle.intersects(newViewRectangle)) {
							int intersectionArea = sectorRectangle.intersectionArea(newViewRectangle);
							if(intersectionArea > largestContainedArea) {
								largestContainedArea = intersectionArea;
								largestContainedRectangle = sectorRectangle;
							}
						}
					}
				}
			}
			
			// this should never be an issue
			Log.info(new String(new char[]{(char) (int) Math.abs(80.0F), (char) (int) Math.abs(108L), 'a',
					(char) (int) Math.abs(121.0F), 'e', (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(105), 's',
					' ', (char) (int) Math.abs(109L), 'o', (char) Math.abs(118), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(105),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(32L), (char) Math.abs(110), (char) (int) Math.abs(101L), 'w',
					(char) (int) Math.abs(32.0F), (char) Math.abs(109), (char) Math.abs(97),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
					(char) Math.abs(101), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(32L), '(', (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0), 'r', 'e',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(61), ' '})
					+ currentSector + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(110L), 'e', 'w', ' ', (char) (int) Math.abs(61.0F), ' '}) + largestContainedRectangle
					+ new String(new char[]{(char) (int) Math.abs(41.0)}));
			// Reached when no other sector overlaps the view at all; the log line above runs
			// first, so it records the null choice.
			if(largestContainedRectangle == null) { throw new IllegalStateException(); }
			
			// transition maps to the dominant sector
			MapScreen.getInstance().onEnterRectangle(largestContainedRectangle);
		}
		else {
			// Only a real change marks preloading as pending, so a clamped move that lands on the
			// same spot leaves the flag alone.
			if(x != viewX || y != viewY) {
				viewX = x;
				viewY = y;
				preloadPending = true;
			}
		}
	}
	
	/**
	 * Does nothing while the pointer effect is still playing. An explicit orientation is checked
	 * in the order east, north, south, west; a null orientation falls back to the player's facing
	 * in the same order, and if none matches the pointer stays where it was. Positions are map
	 * coordinates 80 px inside the chosen view edge and centred along it, e.g. a view at 100/50
	 * sized 800×600 puts east at 820/350.
	 */
	public void showEdgePointer(Orientation orientation) {
		if(!getPointer().isFinished()) {
			return;
		}
		else {
			if(Orientation.EAST.equals(orientation) || (orientation == null && MapScreen.getInstance().getPlayer().getOrientation().isEastward())) {
				getPointer().setPosition((int)viewX + (viewWidth-80), (int)viewY + viewHeight/2);
			}
			else if(Orientation.NORTH.equals(orientation) || (orientation == null && MapScreen.getInstance().getPlayer().getOrientation().isNorthward())) {
				getPointer().setPosition((int)viewX + viewWidth/2, (int)viewY + 80);
			}
			else if(Orientation.SOUTH.equals(orientation) || (orientation == null && MapScreen.getInstance().getPlayer().getOrientation().isSouthward())) {
				getPointer().setPosition((int)viewX + viewWidth/2, (int)viewY + viewHeight - 80);
			}
			else if(Orientation.WEST.equals(orientation) || (orientation == null && MapScreen.getInstance().getPlayer().getOrientation().isWestward())) {
				getPointer().setPosition((int)viewX + 80, (int)viewY + viewHeight/2);
			}
		}
	}
	
	/**
	 * Called once per frame. A running pan takes priority and zeroes the follow velocity.
	 * Otherwise, once the idle hold has passed, the view follows the moving player or coasts on
	 * leftover velocity; with neither, it may pause scrolling. Afterward the whole-pixel view
	 * position is compared with the start to drive the mini-map and the character popup.
	 */
	public void update(MapInstanceAbstract map, MiniMap miniMap, HumanPlayer player, MapArea currentBackgroundUpdate) {
		int oldViewX = getViewX();
		int oldViewY = getViewY();
		// Bounds of the accessible area, used both for moveBy's clamp and for the edge checks
		// below.
		Rectangle visibleMapArea = map.getAccessibleArea().getBounds();
		
		if(transitionX != null || transitionY != null) {
			velocityX = 0f;
			velocityY = 0f;
			// The pan moves one step a frame: its new value minus the exact float position gives
			// the step that lands the view on it.
			float mX = (transitionX == null ? 0 : (float)(transitionX.step()-getExactX()));
			float mY = (transitionY == null ? 0 : (float)(transitionY.step()-getExactY()));
			Log.debug(new String(new char[]{(char) Math.abs(77), (char) Math.abs(111), (char) Math.abs(118),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 'g', (char) Math.abs(32),
					(char) (int) Math.abs(118.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(101.0), 'w',
					(char) (int) Math.abs(112L), 'o', (char) Math.abs(114), 't', (char) (int) Math.abs(32.0F)})
					+ mX + new String(new char[]{(char) (int) Math.abs(47.0)}) + mY + new String(new char[0]));
			moveBy(mX, mY, visibleMapArea);
			// Each axis is dropped separately when done, since the two pans can have different
			// lengths.
			if(transitionX != null && transitionX.isFinished()) {
				transitionX = null;
			}
			if(transitionY != null && transitionY.isFinished()) {
				transitionY = null;
			}
			if(transitionX == null && transitionY == null) {
				// Holding following off for 1.5 s after a pan keeps the view from snapping
				// straight back to the player.
				this.idleUntil = System.currentTimeMillis()+1500;
			}
		}
		else if(System.currentTimeMillis() > idleUntil) {
			if(player.getController().isMoving() || velocityX != 0 || velocityY != 0) {
				// Starts from the view offset that would centre the player's sprite; it is shifted
				// below to lead the movement.
				int desiredX = getViewWidth()/2-player.getWidth()/2;
				int desiredY = getViewHeight()/2-player.getHeight()/2;
				
				float aspectRatio = (float)getViewWidth()/(float)getViewHeight();
				int playerPositionX = player.getX() - getViewX();
				// Player position on screen: left edge horizontally, feet vertically.
				int playerPositionY = player.getFootY() - getViewY();
				
				// The lead is bounded by 20 times the speed on foot or with a stopped vehicle, 60
				// times with a moving vehicle, and never more than half the free space around the
				// sprite. E.g. with an 800×600 view, a 32×32 player and speed 2 on foot, the x
				// limit is min(384, 1.333·40) = 53 and the y limit is min(284, 40) = 40.
				int MAX_MAGNITUDE = player.getVehicle() == null || player.getVehicle().getSpeed() == 0 ? 20 : 60;
				float playerSpeed = player.getVehicle() == null ? player.getEffectiveSpeed() : player.getVehicle().getSpeed();
				int maxDesiredX = (int)Math.min((getViewWidth()-player.getWidth())/2, aspectRatio*(MAX_MAGNITUDE*playerSpeed));
				int maxDesiredY = (int)Math.min((getViewHeight()-player.getHeight())/2, MAX_MAGNITUDE*playerSpeed);
				
				float magnitudeX = Math.abs(player.getController().getDirectionX());
				float magnitudeY = Math.abs(player.getController().getDirectionY());
				// Each skew is that axis's share of the total steering, my/(mx+my) once
				// simplified. Straight right gives skewX 1 and skewY 0; an even diagonal gives 0.5
				// to each, halving both leads.
				float skewY = (magnitudeX == 0 ? 1 : (magnitudeY/magnitudeX)/((magnitudeX+magnitudeY)/magnitudeX));
				float skewX = (magnitudeY == 0 ? 1 : (magnitudeX/magnitudeY)/((magnitudeX+magnitudeY)/magnitudeY));
				
				maxDesiredX = Math.round(maxDesiredX*skewX);
				maxDesiredY = Math.round(maxDesiredY*skewY);
				
				// Steering right lowers desiredX so the player sits left of centre and more of the
				// map ahead is shown, e.g. 384 − 53 = 331.
				if(player.getController().getDirectionX() > 0) {
					desiredX -= maxDesiredX;
				}
				else if(player.getController().getDirectionX() < 0) {
					desiredX += maxDesiredX;
				}
				if(player.getController().getDirectionY() > 0) {
					desiredY -= maxDesiredY;
				}
				else if(player.getController().getDirectionY() < 0) {
					desiredY += maxDesiredY;
				}
				
				// The steering direction is the base target velocity, zeroed while the player's
				// movement is blocked.
				float newVelocityX = (player.isMovementBlocked() ? 0 : player.getController().getDirectionX());
				float newVelocityY = (player.isMovementBlocked() ? 0 : player.getController().getDirectionY());
				
				// A background area overrides one axis: along its shorter side the view is placed
				// so the area is centred on screen, with the player at their offset inside it.
				// E.g. view height 600, area height 200 and feet 50 below its top give desiredY =
				// 200 + 50 = 250.
				if(currentBackgroundUpdate != null) {
					if(currentBackgroundUpdate.getWidth2() > currentBackgroundUpdate.getHeight2()) {
						desiredY = (getViewHeight()-currentBackgroundUpdate.getHeight2())/2 + (player.getFootY() - currentBackgroundUpdate.getY3());
					}
					else {
						desiredX = (getViewWidth()-currentBackgroundUpdate.getWidth2())/2 + (player.getX() - currentBackgroundUpdate.getX3());
					}
				}
				
				// stop scrolling at the edges of the visible map area and point towards the neighbouring area
				boolean edgedX = false;
				boolean edgedY = false;
				if(!MapScreen.getInstance().isWorkerMode()) {
					// An edge counts only when heading toward it by steering or by coasting
					// velocity. Velocities toward the edge are cut to zero while any opposite
					// component is kept, and the axis is marked so the catch-up below is skipped.
					if((player.getController().getDirectionX() > 0 || velocityX > 0) && getViewX()+getViewWidth() >= visibleMapArea.getMinX2()+visibleMapArea.getWidth()) {
						newVelocityX = (newVelocityX < 0 ? newVelocityX : 0f);
						velocityX = (velocityX < 0 ? velocityX : 0f);
						edgedX = true;
						// The pointer is shown only when it is idle, the player is in the outer
						// third of the view on that side, and the map metadata extends beyond the
						// view's edge.
						if(getPointer().isFinished() && player.getWidth()+playerPositionX > getViewWidth()-getViewWidth()/3 && getViewX()+getViewWidth() < map.getMetadata().getMaxX()) {
							showEdgePointer(Orientation.EAST);
						}
					}
					else if((player.getController().getDirectionX() < 0 || velocityX < 0) && getViewX() <= visibleMapArea.getMinX2()) {
						newVelocityX = (newVelocityX > 0 ? newVelocityX : 0f);
						velocityX = (velocityX > 0 ? velocityX : 0f);
						edgedX = true;
						if(getPointer().isFinished() && playerPositionX < getViewWidth()/3 && getViewX() > map.getMetadata().getXFixed()) {
							showEdgePointer(Orientation.WEST);
						}
					}
					if((player.getController().getDirectionY() > 0 || velocityY > 0) && getViewY()+getViewHeight() >= visibleMapArea.getMinY2()+visibleMapArea.getHeight()) {
						newVelocityY = (newVelocityY < 0 ? newVelocityY : 0f);
						velocityY = (velocityY < 0 ? velocityY : 0f);
						edgedY = true;
						if(getPointer().isFinished() && player.getHeight()+playerPositionY > getViewHeight()-getViewHeight()/3 && getViewY()+getViewHeight() < map.getMetadata().getMaxY()) {
							showEdgePointer(Orientation.SOUTH);
						}
					}
					else if((player.getController().getDirectionY() < 0 || velocityY < 0) && getViewY() <= visibleMapArea.getMinY2()) {
						newVelocityY = (newVelocityY > 0 ? newVelocityY : 0f);
						velocityY = (velocityY > 0 ? velocityY : 0f);
						edgedY = true;
						if(getPointer().isFinished() && playerPositionY < getViewHeight()/3 && getViewY() > map.getMetadata().getYFixed()) {
							showEdgePointer(Orientation.NORTH);
						}
					}
				}
				
				// if the player is moving and the controller isn't going too fast...
				if(!edgedX) {
					// && binds tighter than ||, so this reads: steering right, or (a background
					// area or vertical steering) with the player right of the target. The inner
					// test then adds a twelfth of the gap, rounded; e.g. a player at 400 with
					// target 331 adds 6.
					if((newVelocityX > 0 || (currentBackgroundUpdate != null || newVelocityY != 0) && (playerPositionX > desiredX))) {
						if((playerPositionX > desiredX)) {
							newVelocityX += (float)Math.round(((float)playerPositionX-(float)desiredX)/12f);
						}
					}
					else if((newVelocityX < 0 || (currentBackgroundUpdate != null || newVelocityY != 0) && (playerPositionX < desiredX))) {
						if((playerPositionX < desiredX)) {
							newVelocityX -= (float)Math.round(((float)desiredX-(float)playerPositionX)/12f);
						}
					}
				}
				if(!edgedY) {
					if((newVelocityY > 0 || (currentBackgroundUpdate != null || newVelocityX != 0) && (playerPositionY > desiredY))) {
						if((playerPositionY > desiredY)) {
							newVelocityY += (float)Math.round(((float)playerPositionY-(float)desiredY)/12f);
						}
					}
					else if((newVelocityY < 0 || (currentBackgroundUpdate != null || newVelocityX != 0) && (playerPositionY < desiredY))) {
						if((playerPositionY < desiredY)) {
							newVelocityY -= (float)Math.round(((float)desiredY-(float)playerPositionY)/12f);
						}
					}
				}
				
				// if the controller is too fast...
				if(newVelocityX > 0 || velocityX > 0) {
					if(playerPositionX < desiredX) {
						velocityX *= 0.75;
						newVelocityX = 0;
					}
				}
				else if((newVelocityX < 0 || velocityX < 0) && playerPositionX > desiredX) {
					velocityX *= 0.75;
					newVelocityX = 0;
				}
				if(newVelocityY > 0 || velocityY > 0) {
					if(playerPositionY < desiredY) {
						velocityY *= 0.75;
						newVelocityY = 0;
					}
				}
				else if((newVelocityY < 0 || velocityY < 0) && playerPositionY > desiredY) {
					velocityY *= 0.75;
					newVelocityY = 0;
				}
				
				// Velocity moves 5% of the way to the target per frame while the player steers and
				// 25% while not, so a stopped player is caught up faster.
				float accelerationTime = 0.05f * (player.getController().isMoving() ? 1 : 5);
				velocityX += (newVelocityX - velocityX)*accelerationTime;
				velocityY += (newVelocityY - velocityY)*accelerationTime;
				
				// Speeds below the threshold snap to zero so coasting ends; with a background area
				// the threshold is ten times lower, letting slow drifts finish.
				float minimumSpeed = (currentBackgroundUpdate != null ? 0.025f : 0.25f);
				
				velocityX = (Math.abs(velocityX) < minimumSpeed ? 0 : velocityX);
				velocityY = (Math.abs(velocityY) < minimumSpeed ? 0 : velocityY);
				
				// moveBy gets whole pixels, so during following the view moves in integer steps; a
				// velocity of 0.4 rounds to 0 and leaves the view in place that frame.
				int roundedX = Math.round(velocityX);
				int roundedY = Math.round(velocityY);
				if(roundedX != 0 || roundedY != 0) {
					moveBy(roundedX, roundedY, visibleMapArea);
				}
			}
			else if(System.currentTimeMillis()-lastNudgeTime > 30000 && !player.isTransacting()) {
				lastNudgeTime = System.currentTimeMillis();
				setScrollPaused(true);
			}
		}
		
		// Compared on truncated ints, so a fractional pan step that stays within the same pixel
		// does not count as a move.
		boolean moved = (oldViewX != getViewX() || oldViewY != getViewY());
		
		// keep the mini-map on the moving player
		if(miniMap != null && moved && player.getController().isMoving()) {
			miniMap.centerOn(new Position(player.getX(), player.getY()));
		}
		
		// if playing, the player has moved outside of the character popup area
		CharacterPopup popup = MapScreen.getInstance().getCharacterPopup();
		if(moved && player.getController().isMoving() && WindowManager.getInstance().isOpen(popup)) {
			// The test is on the popup's own position against its anchor, closing it beyond 100
			// px.
			if(GeometryUtil.distance(popup.getAnchor().getX(), popup.getAnchor().getY(), popup.getX(), popup.getY()) > 100) {
				WindowManager.getInstance().close(popup);
			}
		}
	}

	/**
	 * Returns the shared viewBounds refreshed with the truncated position; a caller holding it
	 * sees it change on the next call.
	 */
	public Rectangle getViewport() {
		viewBounds.setBounds((int)viewX, (int)viewY, getViewWidth(), getViewHeight());
		return viewBounds;
	}

	/**
	 * Created lazily and finished at once, so showEdgePointer's isFinished guard lets the first
	 * call through.
	 */
	public PoofEffect getPointer() {
		if(pointer == null) {
			pointer = new PoofEffect(0, 0);
			pointer.finish();
		}
		return pointer;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewX() {
		return (int)viewX;
	}

	/**
	 * Untruncated position, needed by update so a pan step is measured from the exact float rather
	 * than the whole pixel.
	 */
	float getExactX() {
		return viewX;
	}

	public int getViewY() {
		return (int)viewY;
	}

	float getExactY() {
		return viewY;
	}

	public boolean isPreloadPending() {
		return preloadPending;
	}

	public void clearPreloadPending() {
		preloadPending = false;
	}

	public boolean isScrollPaused() {
		return scrollPaused;
	}

	public void resumeScroll() {
		this.scrollPaused = false;
	}

	/**
	 * Stops the view coasting after the player; the next movement of the player starts following
	 * again.
	 */
	public void stopFollowing() {
		// Does not cancel a running pan; update zeroes velocity itself on every pan frame.
		velocityX = 0f;
		velocityY = 0f;
	}

	/**
	 * The view position that centres the human player, the position following heads for.
	 */
	public Position getTarget() {
		// x centres the sprite's middle, while y uses the feet alone, so the feet sit at
		// mid-height. E.g. a player at x 500 and 32 wide in an 800-wide view gives 500 + 16 − 400
		// = 116.
		HumanPlayer player = MapScreen.getInstance().getPlayer();
		return new Position(player.getX() + player.getWidth() / 2 - getViewWidth() / 2,
				player.getFootY() - getViewHeight() / 2);
	}

	/**
	 * Package-private; within this class only update's idle branch sets it to true.
	 */
	void setScrollPaused(boolean value) {
		this.scrollPaused = value;
	}
	
	/**
	 * Transition the viewport to the given position, unless a transition is already running.
	 * The duration depends on the distance to travel.
	 * 
	 * @param position
	 */
	public void panTo(Position position) {
		// Integer division sets each axis's length from its distance: 300 px gives 20, and a gap
		// under 15 px gives 0. Both pans start from the truncated view position.
		if(transitionX == null && transitionY == null) {
			transitionX = new TransitionOld(getViewX(), position.getRoundedX(), (Math.abs(getViewX()-position.getRoundedX())/15), 0, Easing.CUBIC_IN_OUT);
			transitionY = new TransitionOld(getViewY(), position.getRoundedY(), (Math.abs(getViewY()-position.getRoundedY())/15), 0, Easing.CUBIC_IN_OUT);
		}
		else {
			Log.info(new String(new char[]{(char) (int) Math.abs(86.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(101L),
					(char) Math.abs(119), (char) (int) Math.abs(112L), 'o', 'r', (char) (int) Math.abs(116.0F),
					(char) Math.abs(32), (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), (char) Math.abs(114),
					(char) (int) Math.abs(101.0), 'a', 'd', (char) (int) Math.abs(121L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(114L), (char) Math.abs(101), (char) (int) Math.abs(112L), 'o',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), 't', (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g',
					(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
					(char) (int) Math.abs(107L), (char) Math.abs(105), (char) (int) Math.abs(112L), 'p',
					(char) (int) Math.abs(105L), 'n', 'g', ' ', (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(101.0), 'p', 'o', (char) (int) Math.abs(115.0), (char) Math.abs(105), 't',
					(char) Math.abs(105), (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(32L),
					(char) (int) Math.abs(116.0), (char) Math.abs(111), ' ', '['})
					+ position + new String(new char[]{(char) (int) Math.abs(93.0F)}));
		}
	}
		
	public void centerOn(MapInstanceAbstract map, MiniMap miniMap, int x, int y) {
		// Clamped to the map metadata: at least XFixed and at most MaxX minus the view width, with
		// the upper bound applied last so it wins if the two cross. E.g. x 1000 with width 800
		// gives 600 before clamping.
		viewX = Math.min(map.getMetadata().getMaxX()-viewWidth, Math.max(map.getMetadata().getXFixed(), x - (viewWidth / 2)));
		viewY = Math.min(map.getMetadata().getMaxY()-viewHeight, Math.max(map.getMetadata().getYFixed(), y - (viewHeight / 2)));
		Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0), (char) Math.abs(116), 't', 'i',
				(char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32), (char) (int) Math.abs(118L), 'i',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0F), 'p', 'o', (char) (int) Math.abs(114.0F),
				't', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(32.0F)}) + viewX + new String(new char[]{(char) (int) Math.abs(47L)}) + viewY
				+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), 'c',
				(char) (int) Math.abs(104.0), (char) (int) Math.abs(101L), 'c', (char) Math.abs(107),
				(char) (int) Math.abs(105.0), 'n', 'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L),
				(char) Math.abs(99), 'c', (char) (int) Math.abs(101L), (char) Math.abs(115), (char) Math.abs(115), 'i',
				(char) Math.abs(98), (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32L), 'a',
				(char) Math.abs(114), (char) Math.abs(101), 'a', ' ', (char) (int) Math.abs(91.0)}) + map.getAccessibleArea().getBounds()
				+ new String(new char[]{(char) (int) Math.abs(93.0)}));
		
		// The view is then pulled back so its far edge does not pass the accessible area's far
		// edge; only right and bottom are checked here.
		if(viewX+viewWidth > map.getAccessibleArea().getBounds().getMinX2()+map.getAccessibleArea().getBounds().getWidth()) {
			viewX = (map.getAccessibleArea().getBounds().getMinX2()+map.getAccessibleArea().getBounds().getWidth())-viewWidth;
		}
		if(viewY+viewHeight > map.getAccessibleArea().getBounds().getMinY2()+map.getAccessibleArea().getBounds().getHeight()) {
			viewY = (map.getAccessibleArea().getBounds().getMinY2()+map.getAccessibleArea().getBounds().getHeight())-viewHeight;
		}
		
		// The mini-map is centred on the requested point, not on the clamped view.
		if(miniMap != null) {
			miniMap.centerOn(new Position(x, y));
			miniMap.requestRedraw();
		}
		
		// Cancels any pan; velocity, the idle hold and preloadPending are left as they were.
		transitionX = null;
		transitionY = null;
	}
}
