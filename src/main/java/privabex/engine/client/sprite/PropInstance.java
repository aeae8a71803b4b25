/*
 * Holds one placed prop on the map: its position, elevation and sprites, plus a Box2D body whose
 * syncs update elevation. Each sync also moves the prop between the map's static collision layer
 * and a moving state. The default sprite is built lazily from the prop type's file. A strong
 * enough collision swaps in an animation sprite from the first damagable area that names one, and
 * updateAnimation clears it after its last frame. Damagable areas and the blocking MapArea are
 * built once, with offsets and elevation read back from this instance, so they follow it as it
 * moves.
 */
package privabex.engine.client.sprite;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jbox2d.dynamics.Body;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Prop;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinder.GraphForMap;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

/**
 * Represents an instance of <code>Prop</code> and manages the prop's
 * graphical state.
 * 
 * 
 */
public class PropInstance implements MapInstanceAbstract.DrawableLoadable,
		Drawable.DrawableWithBox2DBody, GraphForMap.GraphObject, Box2D.Box2DPostSolveHandler {

	public PropInstance(final Prop prop) {
		super();
		this.prop = prop;
		this.posX = prop.getX();
		this.posY = prop.getY();
		this.elevation = prop.getElevation();

		// Starts in the map's static collision layer. syncToBox2D clears this flag when the prop
		// begins moving.
		this.staticOnMap = true; // Set to static initially

		this.body = new Box2DSpriteBody(this) {

			private Body _body;
			private MapInstanceAbstract.MapQueryAbstract query;
			private RectangleMutable _positionRectangleBeforeUpdate = new RectangleMutable();

			@Override
			public Body getBox2dBody() {
				// The body is created on the first request, and its collision filter bits are set
				// once at that point.
				if (_body == null) {
					_body = super.getBox2dBody();

					_body.getFixtureList().getFilterData().categoryBits = 20;
					_body.getFixtureList().getFilterData().maskBits = 23;
				}
				return _body;
			}

			@Override
			boolean shouldBeActive(boolean active) {
				// The body stays inactive while the prop type disables it, whatever the caller
				// asks.
				super.shouldBeActive(active);
				return active && !PropInstance.this.isBodyDisabled();
			}

			@Override
			public boolean syncToBox2D(boolean force) {
				// Snapshot of the bounds before syncing. It is needed below to refresh the area
				// the prop leaves when it starts moving.
				_positionRectangleBeforeUpdate
						.copyFrom(PropInstance.this.getBoundsWithElevation());

				boolean ret = super.syncToBox2D(force);

				// When the sync returns true, elevation is read from the elevation areas under the
				// prop's center and the activity time is renewed. With no area there, the previous
				// elevation stays.
				if (ret) {
					if (query == null) {
						query = PrivabexEngineCore.getInstance().getMap()
								.getQuery();
					}

					List<MapArea.ElevationArea> elevation = query.getElevationAreas(
							PropInstance.this.getCenterX(), PropInstance.this.getCenterY());
					if (!elevation.isEmpty()) {
						int elevationAbsolute = MapMetadata
								.getElevationAbsoluteForPoint(elevation,
										PropInstance.this.getCenterX(), PropInstance.this.getCenterY());
						PropInstance.this.elevation = elevationAbsolute;
					}
					PropInstance.this.lastActivityTime = PrivabexEngineCore
							.getPlatform().getTimeMillis();
				}

				if (PropInstance.this.isMoving()) {
					// On a change from static to moving, the old area is refreshed in the
					// collision layer. A duplicate is passed because the snapshot rectangle is
					// rewritten on every sync.
					if (PropInstance.this.staticOnMap) {
						// If now moving, but was static, update map static
						// collision layer
						PrivabexEngineCore
								.getInstance()
								.getMap()
								.refreshArea(
										(Rectangle) _positionRectangleBeforeUpdate
												.duplicate(0, 0));
						PropInstance.this.staticOnMap = false;
					}
				} else {
					// Once the prop is no longer moving, refreshProp puts it back into the static
					// layer.
					if (!PropInstance.this.staticOnMap) {
						PrivabexEngineCore.getInstance().getMap()
								.refreshProp(PropInstance.this);
						PropInstance.this.staticOnMap = true;
					}
				}

				return ret;
			}
		};
	}

	private SpriteInstance defaultSprite, animationSprite;

	/**
	 * Time of the last movement or animation activity. isMoving counts the prop as moving for 3000
	 * ms after it.
	 */
	private int lastActivityTime;

	private Set<MapArea.PropDamagableArea> damagableAreas;

	private MapArea mapArea;

	private RectangleMutable bounds = new RectangleMutable(), boundsWithElevation = new RectangleMutable();

	private Position position = new Position(0, 0);

	private Box2D.ImpulseStrengthAndOrientation impulse = new Box2D.ImpulseStrengthAndOrientation(
			0f, null);

	private Box2DSpriteBody body;

	/**
	 * Whether updateGraphPosition last added this prop, so a removal is only sent once.
	 */
	private boolean inGraph;

	private boolean staticOnMap;

	private GraphForMap.GraphQuery graphQuery;

	/**
	 * Returns copies of the underlying Prop's damagable areas, attached to
	 * this instance
	 */
	private Set<MapArea.PropDamagableArea> createDamagableAreas() {
		Set<MapArea.PropDamagableArea> ret = new HashSet<MapArea.PropDamagableArea>();
		for (MapArea.PropDamagableArea damageable : prop.getType().getDamagableAreas()) {
			MapArea.PropDamagableArea damageableClone = new MapArea.PropDamagableArea(
					damageable.getShapeX(), damageable.getShapeY(), damageable
							.getShapeWidth(), damageable.getShapeHeight(),
					damageable.getEffectFilename(), damageable
							.getDeformationFilename(), damageable
							.getSoundFilename(), damageable
							.getAnimationFilename());
			ret.add(damageableClone);

			// Assign offsets so damagable areas are attached to the prop
			// instance, not the prop's template
			damageableClone.getShape().setOffset(new Shape.DynamicOffset() {
				@Override
				public int getXOffset() {
					return PropInstance.this.getX();
				}

				@Override
				public int getYOffset() {
					// The y offset is the instance's y plus 29, whereas the blocking area in
					// getMapArea uses y alone.
					return PropInstance.this.getY() + 29;
				}
			});

			// Assign elevation to prop instance
			damageableClone.setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getElevation() {
					// getY minus getYWithElevation equals the current elevation, so the area rises
					// with the prop.
					return PropInstance.this.getY() - PropInstance.this.getYWithElevation();
				}
			});
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#draw(privabex.engine.client.platform.ICanvas, int, int, privabex.engine.client.domain.geometry.Rectangle, int, int)
	 */
	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle bounds,
			int viewportX, int viewportY) {

		// Draws whichever sprite getSpriteInstance picks, so an active animation replaces the
		// default image.
		getSpriteInstance().draw(canvas, x, y, bounds);
	}

	/**
	 * Advances the current sprite, and calls
	 * <code>setAnimation(null)</code> once the animation is finished
	 */
	public void updateAnimation() {
		// This is checked before advancing. On the call that finds the last frame, the animation
		// is cleared after that frame has been shown.
		boolean animationComplete = this.animationSprite != null
				&& this.animationSprite.isLastFrame();

		getSpriteInstance().frameCycle();

		if (animationComplete) {
			setAnimation(null);
		}

		// Keeps isMoving true while an animation plays and for 3 seconds after its last step.
		if (this.animationSprite != null) {
			this.lastActivityTime = PrivabexEngineCore.getPlatform().getTimeMillis();
		}

	}

	public Box2DSpriteBody getBody() {
		return body;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getCurrentFrameSignature(java.lang.StringBuilder)
	 */
	@Override
	public void getCurrentFrameSignature(StringBuilder sb) {
		// The sprite is identified by its hash code plus the position. While moving, a random
		// number is appended so that calls rarely give the same signature.
		sb.append(getSpriteInstance().hashCode());
		sb.append("_");
		sb.append(getX());
		sb.append("_");
		sb.append(getY());
		sb.append("_");

		if (isMoving()) {
			sb.append("_");
			sb.append(Math.random());
		}
	}

	@Override
	public Rectangle getFootprint() {
		return prop.getFootprint();
	}

	@Override
	public Shape getGraphObjectShape() {
		// Builds a new rectangle matching the footprint on each call. The cache key below is the
		// prop type's name, so all instances of one type share it.
		return new Rectangle(getFootprint().getX(), getFootprint().getY(),
				getFootprint().getWidth(), getFootprint().getHeight());
	}

	@Override
	public String getGraphObjectShapeCacheKey() {
		return prop.getType().name();
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getHeight()
	 */
	@Override
	public int getHeight() {
		return getSpriteInstance().getSprite().getFrameHeight();
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getWidth()
	 */
	@Override
	public int getWidth() {
		return getSpriteInstance().getSprite().getFrameWidth();
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getX()
	 */
	@Override
	public int getX() {
		return posX;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getY()
	 */
	@Override
	public int getY() {
		return posY;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getYWithElevation()
	 */
	@Override
	public int getYWithElevation() {
		// Elevation raises the drawn position: y 200 with elevation 20 gives 180.
		return getY() - elevation;
	}

	/**
	 * Returns the animation sprite while one is set, else the default sprite;
	 * null if neither exists
	 * 
	 * @return
	 */
	SpriteInstance getSpriteInstance() {

		// Lazy load default sprite
		if (defaultSprite == null && !StringUtil.isEmpty(prop.getType().getFilename())) {
			// Created on first use. With no filename the default sprite stays null, and so does
			// the result while no animation is set. A positive frame count builds a multi-frame
			// sprite.
			String spritePath = "/gfx/props/" + prop.getType().getFilename();

			defaultSprite = this.prop.getType().getFrameCount() > 0 ? new SpriteInstance(
					new Sprite(PrivabexEngineCore.getPlatform()
							.getImageManager().getReady(spritePath), prop
							.getType().getFrameCount())) : new SpriteInstance(new Sprite(
					PrivabexEngineCore.getPlatform().getImageManager()
							.getReady(spritePath)));
		}

		return animationSprite != null ? animationSprite : defaultSprite;
	}

	@Override
	public void handlePostSolve(Object userData, boolean selfIsB,
			org.jbox2d.dynamics.contacts.Contact impulse, org.jbox2d.callbacks.ContactImpulse manifold) {

		// Collisions are ignored while an animation is set, so one cannot restart or replace it.
		if (animationSprite != null) {
			return;
		}

		// Fills the reused impulse field. Only a strength above 0.025 can trigger an animation.
		Box2D.getImpulseStrengthAndOrientation(selfIsB, impulse, manifold, this.impulse);
		if (this.impulse.strength > 0.025d) {

			// Use the first damagable area that defines an animation, if any
			for (MapArea.PropDamagableArea damagable : getDamagableAreas()) {
				// The first area naming an animation file supplies it, and the loop stops there.
				// HashSet iteration order decides which area comes first.
				if (damagable.getAnimationFilename() != null) {
					setAnimation(getProp().getType().getFrameCount() > 0 ? new SpriteInstance(
							new Sprite(PrivabexEngineCore
									.getImageManager()
									.getReady(
											"/gfx/props/propanimations/" + damagable.getAnimationFilename()),
									getProp().getType().getFrameCount()))
							: new SpriteInstance(
									new Sprite(PrivabexEngineCore
											.getImageManager()
											.getReady(
													"/gfx/props/propanimations/" + damagable.getAnimationFilename()))));
					break;
				}
			}
		}

	}

	public Set<MapArea.PropDamagableArea> getDamagableAreas() {
		if (this.damagableAreas == null) {
			this.damagableAreas = createDamagableAreas();
		}
		return damagableAreas;
	}

	public int getCenterX() {
		// Footprint center in map coordinates: x 100 with a footprint at 10 and 40 wide gives 100
		// + 10 + 20 = 130.
		return this.getX() + getFootprint().getX()
				+ this.getFootprint().getWidth() / 2;
	}

	public int getCenterY() {
		return this.getY() + getFootprint().getY()
				+ this.getFootprint().getHeight() / 2;
	}

	public Position getPosition() {
		// Returns the same Position object every time, refreshed with the current coordinates.
		position.set(this.getX(), this.getY());
		return position;
	}

	public Rectangle getBounds() {
		// The same rectangle is reused and rewritten by every call.
		bounds.setCoordinates(getX(), getY(), getWidth(), getHeight());
		return bounds;
	}
	
	public Rectangle getBoundsWithElevation() {
		// Shifted up by the elevation. syncToBox2D snapshots it before each sync.
		boundsWithElevation.setCoordinates(getX(), getY() - elevation, getWidth(), getHeight());
		return boundsWithElevation;
	}

	public Prop getProp() {
		return prop;
	}

	@Override
	public void onReady(VoidCallback callback) {
		getSpriteInstance().getSprite().whenReady(callback);
	}

	/**
	 * Generates (if necessary) and returns the MapArea describing the prop's
	 * blocking area extents, or null if the prop doesn't block.
	 * 
	 * @return
	 */
	public MapArea getMapArea() {
		// Non-blocking prop types have no blocking area.
		if (!prop.getType().isBlocking()) {
			return null;
		}

		if (this.mapArea == null) {
			// Built once. The duplicated type shape reads the instance's current position as its
			// offset, so it follows the prop without being rebuilt.
			Shape defaultShape = prop.getType().getShape().duplicate(0, 0);
			defaultShape.setOffset(new Shape.DynamicOffset() {
				@Override
				public int getXOffset() {
					return PropInstance.this.getX();
				}

				@Override
				public int getYOffset() {
					return PropInstance.this.getY();
				}
			});

			this.mapArea = new MapArea(defaultShape, null);
			mapArea.setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getElevation() {
					return PropInstance.this.getY() - PropInstance.this.getYWithElevation();
				}
			});
		}

		return mapArea;
	}

	public boolean isBodyDisabled() {
		return prop.getType().isBodyDisabled();
	}

	public boolean isMoving() {
		// True while an animation is set, while the body has speed, or within 3000 ms of the last
		// activity. A prop last active at 10000 counts as moving until 13000.
		return animationSprite != null || body.getSpeed() != 0f || PrivabexEngineCore.getPlatform().getTimeMillis() - lastActivityTime< 3000;
	}

	public void release() {
		// Unloads the images of whichever sprites have been created.
		if (this.defaultSprite != null) {
			this.defaultSprite.getSprite().unload();
		}
		if (this.animationSprite != null) {
			this.animationSprite.getSprite().unload();
		}
	}

	/**
	 * @param animationSprite
	 * Nullable
	 */
	public void setAnimation(SpriteInstance animationSprite) {
		this.animationSprite = animationSprite;
		// Both setting and clearing an animation count as activity.
		this.lastActivityTime = PrivabexEngineCore.getPlatform().getTimeMillis();
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#setX(int)
	 */
	@Override
	public void setX(int x) {
		this.posX = x;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#setY(int)
	 */
	@Override
	public void setY(int y) {
		this.posY = y;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#swap()
	 */
	@Override
	public boolean swap() {
		// Reports whether the current sprite's image is still loading.
		return this.getSpriteInstance().getSprite().isLoading();
	}

	public void updateGraphPosition(GraphForMap graph, boolean add) {
		// The query comes from the graph passed on the first call and is reused afterwards.
		if (this.graphQuery == null) {
			graphQuery = graph.createQuery();
		}

		// Adding sends the current position. Removing sends null, and only if the prop was added.
		if (add) {
			graphQuery.updateObjectPosition(this, getPosition());
			inGraph = true;
		} else if (inGraph) {
			graphQuery.updateObjectPosition(this, null);
			inGraph = false;
		}
	}

	/**
	 * Absolute elevation, taken from the prop at construction and then from the map's elevation
	 * areas during syncs.
	 */
	private int elevation;

	private Prop prop;

	private int posX, posY;

	@Override
	public String toString() {
		return "x/y=" + getX() + "/" + getY() + ", current animation = ["
				+ this.animationSprite + "], sprite instance = ["
				+ this.defaultSprite + "]";
	};

	/**
	 * Leaves the prop and body unset.
	 */
	public PropInstance() {
	}

}
