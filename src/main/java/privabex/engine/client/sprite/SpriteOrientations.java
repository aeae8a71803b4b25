/*
 * Groups eight directional SpriteInstances of one animation so that they advance together. All
 * eight share one FramePointer, whose speed and frame count come from the first loaded sprite,
 * checked from north clockwise to northwest. getOrientationInstance picks the instance for a
 * facing. setFrame and isLastFrame act on the shared pointer, so changing facing keeps the current
 * frame. setVelocityProfiles derives eight rotated profiles from one, and scale changes the Sprite
 * objects that a copy shares.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.domain.map.Orientation;

public class SpriteOrientations {
	/**
	 * Initialised before the constructor body runs, so every instance created there receives this
	 * same pointer.
	 */
	private SpriteInstance.FramePointer framePointer = new SpriteInstance.FramePointer(
		new FramePointerInfoProviderSpriteOrientations(this)
	);
	
	/**
	 * Answers the pointer from whichever instance loaded first, reporting that sprite's scale as
	 * the speed. Asking before any sprite has loaded throws IllegalStateException from
	 * getLoadedInstance.
	 */
	static class FramePointerInfoProviderSpriteOrientations implements SpriteInstance.FrameSource {
		private SpriteOrientations spriteOrientations;
		
		public FramePointerInfoProviderSpriteOrientations(SpriteOrientations spriteOrientations) {
			this.spriteOrientations = spriteOrientations;
		}
		
		@Override
		public float getSpeed() {
			return this.spriteOrientations.getLoadedInstance().getSprite().getScale();
		}
		
		@Override
		public int getFrameCount() {
			return this.spriteOrientations.getLoadedInstance().getSprite().getFrameCount();
		}
	}
	
	private SpriteInstance east;
	
	private SpriteInstance northEast;
	
	private SpriteInstance north;
	
	private SpriteInstance northWest;
	
	private SpriteInstance south;
	
	private SpriteInstance southEast;
	
	private SpriteInstance southWest;
	
	private SpriteInstance west;
	
	/**
	 * Cached result of getLoadedInstance; once set it is never recomputed.
	 */
	private SpriteInstance firstLoaded;
	
	public SpriteOrientations(Sprite north, Sprite northEast, Sprite east, Sprite southEast, Sprite south, Sprite southWest, Sprite west, Sprite northWest) {
		this.north = new SpriteInstance(
			north,
			this.framePointer
		);
		this.northEast = new SpriteInstance(
			northEast,
			this.framePointer
		);
		this.east = new SpriteInstance(
			east,
			this.framePointer
		);
		this.southEast = new SpriteInstance(
			southEast,
			this.framePointer
		);
		this.south = new SpriteInstance(
			south,
			this.framePointer
		);
		this.southWest = new SpriteInstance(
			southWest,
			this.framePointer
		);
		this.west = new SpriteInstance(
			west,
			this.framePointer
		);
		this.northWest = new SpriteInstance(
			northWest,
			this.framePointer
		);
	}
	
	/**
	 * Builds a profile with new maximum x and y velocities, keeping the start point, end point and
	 * decreasing flag.
	 */
	private static Sprite.SpriteVelocityProfile withVelocity(
		Sprite.SpriteVelocityProfile velocity,
		Float xVelocityMax, Float yVelocityMax
	) {
		return new Sprite.SpriteVelocityProfile(
			xVelocityMax,
			yVelocityMax,
			velocity.getStartpointPercent(),
			velocity.getEndpointPercent(),
			velocity.isDecreasingVelocity()
		);
	}
	
	/**
	 * Throws rather than returning null when no direction has loaded yet.
	 */
	private SpriteInstance getLoadedInstance() {
		if (this.firstLoaded != null) {
			return this.firstLoaded;
		}
		if (this.north.getSprite().isLoaded()) {
			this.firstLoaded = this.north;
			return this.firstLoaded;
		}
		else if (this.northEast.getSprite().isLoaded()) {
			this.firstLoaded = this.northEast;
			return this.firstLoaded;
		}
		else if (this.east.getSprite().isLoaded()) {
			this.firstLoaded = this.east;
			return this.firstLoaded;
		}
		else if (this.southEast.getSprite().isLoaded()) {
			this.firstLoaded = this.southEast;
			return this.firstLoaded;
		}
		else if (this.south.getSprite().isLoaded()) {
			this.firstLoaded = this.south;
			return this.firstLoaded;
		}
		else if (this.southWest.getSprite().isLoaded()) {
			this.firstLoaded = this.southWest;
			return this.firstLoaded;
		}
		else if (this.west.getSprite().isLoaded()) {
			this.firstLoaded = this.west;
			return this.firstLoaded;
		}
		else if (this.northWest.getSprite().isLoaded()) {
			this.firstLoaded = this.northWest;
			return this.firstLoaded;
		}
		throw new IllegalStateException("No sprite images loaded, sprite (north) = " + this.north.getSprite());
	}
	
	/**
	 * The copy gets its own FramePointer, so its frames advance independently. It holds the same
	 * Sprite objects, so scale on either one affects both. Velocity profiles are set afterwards
	 * because the constructor does not take them.
	 */
	public SpriteOrientations copy() {
		SpriteOrientations copy = new SpriteOrientations(
			this.north.getSprite(),
			this.northEast.getSprite(),
			this.east.getSprite(),
			this.southEast.getSprite(),
			this.south.getSprite(),
			this.southWest.getSprite(),
			this.west.getSprite(),
			this.northWest.getSprite()
		);
		copy.east.setVelocityProfile(this.east.getVelocityProfile());
		copy.north.setVelocityProfile(this.north.getVelocityProfile());
		copy.northEast.setVelocityProfile(this.northEast.getVelocityProfile());
		copy.northWest.setVelocityProfile(this.northWest.getVelocityProfile());
		copy.south.setVelocityProfile(this.south.getVelocityProfile());
		copy.southEast.setVelocityProfile(this.southEast.getVelocityProfile());
		copy.southWest.setVelocityProfile(this.southWest.getVelocityProfile());
		copy.west.setVelocityProfile(this.west.getVelocityProfile());
		return copy;
	}
	
	public int getFrameCount() {
		return this.getLoadedInstance().getSprite().getFrameCount();
	}
	
	/**
	 * Read from the loaded sprite's scale, as the frame source does.
	 */
	float getFrameRate() {
		return this.getLoadedInstance().getSprite().getScale();
	}
	
	public SpriteInstance getOrientationInstance(Orientation orientation) {
		switch (orientation) {
			case NORTH:
				return this.north;
			case NORTHEAST:
				return this.northEast;
			case EAST:
				return this.east;
			case SOUTHEAST:
				return this.southEast;
			case SOUTH:
				return this.south;
			case SOUTHWEST:
				return this.southWest;
			case WEST:
				return this.west;
			case NORTHWEST:
				return this.northWest;
			default:
				// Reached for an Orientation outside the eight handled; a null orientation fails
				// earlier, at the switch, with a NullPointerException.
				throw new IllegalArgumentException("" + orientation);
		}
	}
	
	public boolean isLastFrame() {
		return this.framePointer.isDone();
	}

	public void setFrame(int frameCurrent) {
		this.framePointer.setFrame(frameCurrent);
	}
	
	/**
	 * True if any of the eight sprites is animated. All eight are queried before the result is
	 * combined.
	 */
	public boolean isAnimated() {
		boolean northIsAnimated = this.north.getSprite().isAnimated();
		boolean northEastIsAnimated = this.northEast.getSprite().isAnimated();
		boolean eastIsAnimated = this.east.getSprite().isAnimated();
		boolean southEastIsAnimated = this.southEast.getSprite().isAnimated();
		boolean southIsAnimated = this.south.getSprite().isAnimated();
		boolean southWestIsAnimated = this.southWest.getSprite().isAnimated();
		boolean westIsAnimated = this.west.getSprite().isAnimated();
		boolean northWestIsAnimated = this.northWest.getSprite().isAnimated();
		return northIsAnimated || northEastIsAnimated || eastIsAnimated || southEastIsAnimated || southIsAnimated || southWestIsAnimated || westIsAnimated || northWestIsAnimated;
	}
	
	/**
	 * Changes the eight Sprite objects in place and returns this for chaining.
	 */
	public SpriteOrientations scale(float scale) {
		this.north.getSprite().setScale(scale);
		this.northEast.getSprite().setScale(scale);
		this.east.getSprite().setScale(scale);
		this.southEast.getSprite().setScale(scale);
		this.south.getSprite().setScale(scale);
		this.southWest.getSprite().setScale(scale);
		this.west.getSprite().setScale(scale);
		this.northWest.getSprite().setScale(scale);
		return this;
	}

	/**
	 * Scales the base x and y maxima by 0.44802865; both must be non-null. East gets (x, y), west
	 * (-x, y), north (y, -x) and south (-y, x). With k = 0.75, each diagonal gets ±k·x
	 * horizontally and k·y ± k·x vertically, minus for the northern ones. Example: x 10, y 0
	 * becomes x 4.48, so east is (4.48, 0), north (0, -4.48) and northeast (3.36, -3.36). A null
	 * profile clears all eight.
	 */
	public SpriteOrientations setVelocityProfiles(Sprite.SpriteVelocityProfile velocityProfile) {
		double sqrt2_over_2 = 0.75;
		float mapScaleFactor = 0.44802865F;

		if (velocityProfile != null) {
			Sprite.SpriteVelocityProfile scaledVelocityProfile = new Sprite.SpriteVelocityProfile(
					velocityProfile.getXVelocityMax().floatValue() * mapScaleFactor,
					velocityProfile.getYVelocityMax().floatValue() * mapScaleFactor,
					velocityProfile.getStartpointPercent(), velocityProfile.getEndpointPercent(), velocityProfile.isDecreasingVelocity());

			velocityProfile = scaledVelocityProfile;
		}

		this.north.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
				velocityProfile,
				velocityProfile.getYVelocityMax(),
				-1f * velocityProfile.getXVelocityMax()
			)
		);
		this.northEast.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
					velocityProfile,
					(float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue()),
					(float) (sqrt2_over_2 * velocityProfile.getYVelocityMax().floatValue()) - (float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue())
			)
		);
		this.east.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
				velocityProfile,
				velocityProfile.getXVelocityMax(),
				velocityProfile.getYVelocityMax()
			)
		);
		this.southEast.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
					velocityProfile,
					(float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue()),
					(float) (sqrt2_over_2 * velocityProfile.getYVelocityMax().floatValue()) + (float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue())
			)
		);
		this.south.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
				velocityProfile,
				-1f * velocityProfile.getYVelocityMax(),
				velocityProfile.getXVelocityMax()
			)
		);
		this.southWest.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
					velocityProfile,
					-1f * ((float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue()) ),
					(float) (sqrt2_over_2 * velocityProfile.getYVelocityMax().floatValue()) + (float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue())
			)
		);
		this.west.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
				velocityProfile,
				-1f * velocityProfile.getXVelocityMax(),
				velocityProfile.getYVelocityMax()
			)
		);
		this.northWest.setVelocityProfile(
			velocityProfile == null ? null :
			withVelocity(
					velocityProfile,
					-1f * ((float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue())),
					(float) (sqrt2_over_2 * velocityProfile.getYVelocityMax().floatValue()) - (float) (sqrt2_over_2 * velocityProfile.getXVelocityMax().floatValue())
			)
		);
		return this;
	}

}
