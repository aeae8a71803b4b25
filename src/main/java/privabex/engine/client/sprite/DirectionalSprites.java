/*
 * Holds one sprite instance per compass direction, and all eight step through frames on one shared
 * frame pointer. That pointer reads its speed and frame count from the first loaded sprite.
 * Callers pick the instance for an orientation and advance or query the shared frame. They can
 * also set one velocity profile, which is scaled and turned for each direction, or scale every
 * sprite's speed at once. copy builds a separate set with its own frame pointer, built from the
 * sprites that the current instances return.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.domain.map.Orientation;

/** Eight directional sprite instances driven by one shared frame pointer. */
public class DirectionalSprites {
	/** Frame source which reads its values from the currently active sprite
	 * instance.
	 */
	static class ActiveFrameSource implements SpriteInstance.FrameSource {
		/**
		 * The owner is asked for its active instance on every read, so the values follow whichever
		 * sprite is picked as active.
		 */
		private DirectionalSprites owner;

		public ActiveFrameSource(DirectionalSprites owner) {
			this.owner = owner;
		}

		@Override
		public float getSpeed() {
			return owner.activeInstance().getSprite().getScale();
		}

		@Override
		public int getFrameCount() {
			return owner.activeInstance().getSprite().getFrameCount();
		}
	}

	/**
	 * Builds a profile with the given maximum velocities, keeping the start and end percentages
	 * and the decreasing flag of the passed profile.
	 */
	private static Sprite.SpriteVelocityProfile withVelocity(Sprite.SpriteVelocityProfile profile, Float xMax, Float yMax) {
		return new Sprite.SpriteVelocityProfile(
				xMax, yMax,
				profile.getStartpointPercent(), profile.getEndpointPercent(),
				profile.isDecreasingVelocity());
	}

	/**
	 * Field initializers run before the constructor body, so the pointer exists when the eight
	 * instances are built around it. Its frame source reads the owner only when a speed or frame
	 * count is asked for.
	 */
	private SpriteInstance.FramePointer framePointer = new SpriteInstance.FramePointer(new ActiveFrameSource(this));
	private SpriteInstance north;
	private SpriteInstance northEast;
	private SpriteInstance east;
	private SpriteInstance southEast;
	private SpriteInstance south;
	private SpriteInstance southWest;
	private SpriteInstance west;
	private SpriteInstance northWest;
	/** The first instance whose sprite is loaded; computed lazily and then
	 * kept.
	 */
	private SpriteInstance activeSprite;

	public DirectionalSprites(Sprite north,
							  Sprite northEast,
							  Sprite east,
							  Sprite southEast,
							  Sprite south,
							  Sprite southWest,
							  Sprite west,
							  Sprite northWest) {
		this.north = new SpriteInstance(north, framePointer);
		this.northEast = new SpriteInstance(northEast, framePointer);
		this.east = new SpriteInstance(east, framePointer);
		this.southEast = new SpriteInstance(southEast, framePointer);
		this.south = new SpriteInstance(south, framePointer);
		this.southWest = new SpriteInstance(southWest, framePointer);
		this.west = new SpriteInstance(west, framePointer);
		this.northWest = new SpriteInstance(northWest, framePointer);
	}

	/**
	 * Checks the instances in the order north, north-east, east, south-east, south, south-west,
	 * west, north-west, and caches the first one whose sprite is loaded. Later calls return that
	 * cached instance unchanged. When nothing is loaded, it throws an IllegalStateException with
	 * the north sprite appended to the message and caches nothing, so a later call tries again.
	 */
	private SpriteInstance activeInstance() {
		if (activeSprite != null)
			return activeSprite;

		else if (north.getSprite().isLoaded())
			activeSprite = north;

		else if (northEast.getSprite().isLoaded())
			activeSprite = northEast;

		else if (east.getSprite().isLoaded())
			activeSprite = east;

		else if (southEast.getSprite().isLoaded())
			activeSprite = southEast;

		else if (south.getSprite().isLoaded())
			activeSprite = south;

		else if (southWest.getSprite().isLoaded())
			activeSprite = southWest;

		else if (west.getSprite().isLoaded())
			activeSprite = west;

		else if (northWest.getSprite().isLoaded())
			activeSprite = northWest;

		else {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(78.0), 'o', ' ',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0), (char) Math.abs(114), 'i',
					(char) Math.abs(116), (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(105), 'm',
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F), 's',
					' ', (char) (int) Math.abs(108.0), (char) Math.abs(111), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(44.0),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(112L),
					(char) Math.abs(114), (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(101.0F),
					(char) Math.abs(32), (char) (int) Math.abs(40.0), 'n', (char) (int) Math.abs(111L),
					(char) Math.abs(114), 't', (char) (int) Math.abs(104.0), (char) Math.abs(41), ' ', '=',
					(char) Math.abs(32)}) + north.getSprite());
		}

		return activeSprite;
	}

	/** Creates a new set over the same sprites with its own frame pointer,
	 * copying each instance's velocity profile.
	 */
	public DirectionalSprites copy() {
		// The new set starts with no cached active instance and has its own frame pointer, so
		// advancing one set's frames does not move the other's.
		DirectionalSprites clone = new DirectionalSprites(
				north.getSprite(), northEast.getSprite(), east.getSprite(),
				southEast.getSprite(), south.getSprite(), southWest.getSprite(),
				west.getSprite(), northWest.getSprite());
		clone.east.setVelocityProfile(east.getVelocityProfile());
		clone.north.setVelocityProfile(north.getVelocityProfile());
		clone.northEast.setVelocityProfile(northEast.getVelocityProfile());
		clone.northWest.setVelocityProfile(northWest.getVelocityProfile());
		clone.south.setVelocityProfile(south.getVelocityProfile());
		clone.southEast.setVelocityProfile(southEast.getVelocityProfile());
		clone.southWest.setVelocityProfile(southWest.getVelocityProfile());
		clone.west.setVelocityProfile(west.getVelocityProfile());
		return clone;
	}

	/**
	 * Returns the active sprite's frame count.
	 */
	public int getFrameIndex() {
		return activeInstance().getSprite().getFrameCount();
	}

	float getSpeed() {
		return activeInstance().getSprite().getScale();
	}

	/** Gets the instance corresponding to the given orientation. */
	public SpriteInstance getSprite(Orientation orientation) {
		switch(orientation) {
		case NORTH: return north;
		case NORTHEAST: return northEast;
		case EAST: return east;
		case SOUTHEAST: return southEast;
		case SOUTH: return south;
		case SOUTHWEST: return southWest;
		case WEST: return west;
		case NORTHWEST: return northWest;
		// Only a value outside the eight listed orientations reaches this branch; a null
		// orientation fails at the switch itself with a NullPointerException.
		default: throw new IllegalArgumentException(new String(new char[0]) + orientation);
		}
	}

	public boolean isFrameDone() {
		// All eight instances share this one pointer, so the answer is the same for every
		// direction.
		return framePointer.isDone();
	}

	public void advanceFrame(int animationDuration){
		// The duration goes straight to the shared pointer, so every direction's instance moves
		// together.
		this.framePointer.setFrame(animationDuration);
	}

	public boolean isAnyLoading() {
		// The |= operator does not short-circuit, so isLoading is called on all eight sprites.
		boolean result = false;
		result |= this.north.getSprite().isLoading();
		result |= this.northEast.getSprite().isLoading();
		result |= this.east.getSprite().isLoading();
		result |= this.southEast.getSprite().isLoading();
		result |= this.south.getSprite().isLoading();
		result |= this.southWest.getSprite().isLoading();
		result |= this.west.getSprite().isLoading();
		result |= this.northWest.getSprite().isLoading();
		return result;
	}

	/** Passes the factor on to each of the eight sprites. */
	public DirectionalSprites scaleSpeed(float factor) {
		// The factor is applied to each direction's sprite in turn, and this set is returned so
		// calls can be chained.
		north.getSprite().scaleSpeed(factor);
		northEast.getSprite().scaleSpeed(factor);
		east.getSprite().scaleSpeed(factor);
		southEast.getSprite().scaleSpeed(factor);
		south.getSprite().scaleSpeed(factor);
		southWest.getSprite().scaleSpeed(factor);
		west.getSprite().scaleSpeed(factor);
		northWest.getSprite().scaleSpeed(factor);
		return this;
	}

	/** Scales the given profile and sets a version of it turned to each
	 * direction on the matching instance; null clears all of them.
	 */
	public DirectionalSprites setVelocity(Sprite.SpriteVelocityProfile profile) {
		// Both maximum velocities are first scaled by 0.44802865, and the percentages and
		// decreasing flag are kept. For example, x 10 and y 0 become about 4.48 and 0.
		if (profile != null) {
			profile = new Sprite.SpriteVelocityProfile(
					profile.getXVelocityMax() * 0.44802865F,
					profile.getYVelocityMax() * 0.44802865F,
					profile.getStartpointPercent(), profile.getEndpointPercent(),
					profile.isDecreasingVelocity());
		}

		// Each direction turns the scaled (x, y). East keeps it and west negates x. North uses (y,
		// -x) and south uses (-y, x). The diagonals take 0.75 of each part, so north-east is
		// (0.75x, 0.75y - 0.75x). With x 4.48 and y 0, east gets (4.48, 0), north (0, -4.48),
		// north-east (3.36, -3.36) and south-west (-3.36, 3.36).
		north.setVelocityProfile(profile == null ? null
				: withVelocity(profile, profile.getYVelocityMax(), -1 * profile.getXVelocityMax()));
		northEast.setVelocityProfile(profile == null ? null
				: withVelocity(profile, profile.getXVelocityMax() * 0.75f, (profile.getYVelocityMax() * 0.75f) - (profile.getXVelocityMax() * 0.75f)));
		east.setVelocityProfile(profile == null ? null : withVelocity(profile, profile.getXVelocityMax(), profile.getYVelocityMax()));
		southEast.setVelocityProfile(profile == null ? null
				: withVelocity(profile, profile.getXVelocityMax() * 0.75f, (profile.getYVelocityMax() * 0.75f) + (profile.getXVelocityMax() * 0.75f)));
		south.setVelocityProfile(profile == null ? null
				: withVelocity(profile, -1 * profile.getYVelocityMax(), profile.getXVelocityMax()));
		southWest.setVelocityProfile(profile == null ? null
				: withVelocity(profile, (profile.getXVelocityMax() * 0.75f) * -1, (profile.getYVelocityMax() * 0.75f) + (profile.getXVelocityMax() * 0.75f)));
		west.setVelocityProfile(profile == null ? null
				: withVelocity(profile, -1 * profile.getXVelocityMax(), profile.getYVelocityMax()));
		northWest.setVelocityProfile(profile == null ? null
				: withVelocity(profile, (profile.getXVelocityMax() * 0.75f) * -1, (profile.getYVelocityMax() * 0.75f) - (profile.getXVelocityMax() * 0.75f)));
		return this;
	}

}
