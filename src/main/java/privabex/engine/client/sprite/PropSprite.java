/*
 * Represents one map prop as a drawable, collidable and physics-driven object: position and
 * elevation live here, while the sprite shown is either a lazily built base sprite or a temporary
 * override animation. The physics body's position sync reads back elevation from the map's
 * elevation areas and stamps activity time; isActive combines that stamp, body speed and any
 * override, and each flip of that state enqueues one map region refresh. A strong enough collision
 * swaps in a damage animation taken from the prop type's damagable areas, and update clears it
 * once it finishes. Bounds, position and slope results are written into reused scratch objects, so
 * callers must copy them before the next call.
 */
package privabex.engine.client.sprite;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapArea.DynamicElevation;
import privabex.engine.client.domain.map.MapArea.PropDamagableArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Prop;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.ContactHelper;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.TextUtils;

/**
 * Bridges the map, the obstacle grid and the physics world for one prop, keeping their views of
 * its position and elevation in step.
 */
public class PropSprite
        implements
            MapInstanceAbstract.MapObject,
            Drawable.Sizable,
            ObstacleGrid.ShapeKey,
        MapPhysics.CollisionListener {
    /**
     * The override, when set, is drawn in place of the base sprite; the base is built on first use
     * by getSpriteInstance.
     */
    private SpriteInstance baseSprite, overrideSprite;
    /**
     * Built lazily by getDamagableAreas so each sprite gets its own copies with offsets bound to
     * its own position.
     */
    private Set<PropDamagableArea> damagableAreas;
    /**
     * Tracks whether the footprint was placed, so disabling collision removes it only once.
     */
    private boolean registered;
    /**
     * Game-engine time of the last move, override change or override frame; isActive treats the
     * prop as active for a window after it.
     */
    private long lastActivityTime;
    /**
     * Created from the first grid passed to setCollidable and reused for every later call.
     */
    private ObstacleGrid.AgentFootprint footprint;
    private MapArea area;
    /**
     * Reused by getPosition, so its contents change on each call.
     */
    private Position tempPosition = new Position(0, 0);
    /**
     * Scratch result filled by MapPhysics.computeSlopeResult on every collision.
     */
    private MapPhysics.SlopeResult impulseResult = new MapPhysics.SlopeResult(0.0f, null);

    private Prop prop;
    private int posX, posY;
    private int elevation;
    /**
     * Flipped by syncPosition each time isActive changes, so the map refresh is enqueued only once
     * per change.
     */
    private boolean active;
    private PhysicsBody body;
    /**
     * boundsScratch backs getBounds and offsetBoundsScratch backs getBoundsWithOffset; both are
     * overwritten on every call.
     */
    private RectangleMutable boundsScratch = new RectangleMutable();
    private RectangleMutable offsetBoundsScratch = new RectangleMutable();

    public PropSprite() {
    }

    /**
     * Copies the prop's rounded position and elevation, then builds a physics body whose overrides
     * tie physics state back into this sprite.
     */
    public PropSprite(final Prop prop) {
        this.prop = prop;
        posX = prop.getRoundedX();
        posY = prop.getRoundedY();
        elevation = prop.getElevation();
        active = true;
        body = new PhysicsBody(this) {
            private org.jbox2d.dynamics.Body cachedBody;
            private MapInstanceAbstract.MapQueryAbstract query;
            private RectangleMutable queryBounds = new RectangleMutable();

            @Override
            public org.jbox2d.dynamics.Body getBody() {
                // Fetches and configures the Box2D body once; the lock is held while the super
                // call runs and the filter bits are set on its first fixture.
                if (cachedBody == null) {
                    synchronized (WorkerProxyRef.proxyClass) {
                        cachedBody = super.getBody();
                        cachedBody.getFixtureList().getFilterData().categoryBits = 20;
                        cachedBody.getFixtureList().getFilterData().maskBits = 22 | (1 << 0);
                    }
                }
                return cachedBody;
            }

            @Override
            boolean filterActive(boolean value) {
                // The super call still runs for its side effects, but an immovable prop type
                // always reports its filter as inactive.
                super.filterActive(value);
                return value && !PropSprite.this.isStatic();
            }

            @Override
            public boolean syncPosition(final boolean init) {
                // Captured before the super sync moves the prop, so queryBounds holds the old
                // elevated bounds that the deferred refresh covers.
                queryBounds.copyBounds(PropSprite.this.getBoundsWithOffset());
                final boolean synced = super.syncPosition(init);
                if (synced) {
                    // The map query is created on the first successful sync and reused after that.
                    if (query == null) {
                        query = MapScreen.getInstance().getMap().createQuery();
                    }
                    List<MapArea.ElevationArea> currentElevationAreas =
                            query.getElevationAreas(PropSprite.this.getCenterX(), PropSprite.this.getCenterY());
                    // With no elevation area under the centre, elevation keeps its previous value.
                    if (!currentElevationAreas.isEmpty()) {
                        final int elevationValue =
                                MapMetadata.getElevationAt(currentElevationAreas, PropSprite.this.getCenterX(),
                                        PropSprite.this.getCenterY());
                        PropSprite.this.elevation = elevationValue;

                    }
                    PropSprite.this.lastActivityTime = MapScreen.getGameEngine().currentTimeMillis();
                }
                // Notify the map once when the prop starts or stops moving
                if (PropSprite.this.isActive()) {
                    // While isActive holds, only the first sync with the flag set enqueues the
                    // refresh of the old bounds and clears the flag; later syncs return here.
                    if (!PropSprite.this.active)
                        return synced;
                    PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
                        @Override
                        public void perform() {
                            MapScreen.getInstance().getMap().refreshRegion((Rectangle) queryBounds.translated(
                                    0,
                                    0));
                        }
                    });
                    PropSprite.this.active = false;
                } else {
                    // Once isActive turns false, the first sync with the flag clear refreshes the
                    // current bounds and sets the flag again.
                    if (PropSprite.this.active)
                        return synced;
                    PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
                        @Override
                        public void perform() {
                            MapScreen.getInstance().getMap().refreshRegion(PropSprite.this.getBounds());
                        }
                    });
                    PropSprite.this.active = true;
                }
                return synced;
            }
        };
    }

    /**
     * Clones each of the type's damagable areas, so that moving this prop shifts only its own
     * copies and not the shared type data.
     */
    private Set<PropDamagableArea> copyDamagableAreas() {
        Set<PropDamagableArea> copy = new HashSet<MapArea.PropDamagableArea>();
        for (PropDamagableArea damagableArea : prop.getType().getDamagableAreas()) {
            PropDamagableArea duped =
                    new PropDamagableArea(damagableArea.getX3(), damagableArea.getY3(),
                            damagableArea.getWidth2(), damagableArea.getHeight2(),
                            damagableArea.getEffectFilename(), damagableArea.getDeformationFilename(), damagableArea.getSoundFilename(),
                            damagableArea.getAnimationFilename());
            copy.add(duped);
            // The copied shape follows the sprite's live position, with a fixed vertical shift
            // added to y.
            duped.getShape().withOffset(new Shape.Offset() {
                @Override
                public int getOffsetX() {
                    return getX();
                }

                @Override
                public int getOffsetY() {
                    return getY() + 29;
                }
            });
            duped.setDynamicElevation(new DynamicElevation() {
                @Override
                public int getElevation() {
                    // getY() minus getDepth() equals elevation: with y 100 and elevation 8, depth
                    // is 92 and this returns 8.
                    return getY() - getDepth();
                }
            });
        }
        return copy;
    }

    /**
     * Raises the plain bounds by the elevation: y 200 with elevation 16 gives a top of 184.
     */
    public Rectangle getBoundsWithOffset() {
        RectangleMutable offsetBounds = offsetBoundsScratch;
        offsetBounds.setBounds(getX(), getY() - elevation, getWidth(), getHeight());
        return offsetBounds;
    }

    public Prop getProp() {
        return prop;
    }

    /**
     * Returns null when the prop type has no footprint; otherwise builds the area once, with its
     * offset and elevation following the current position.
     */
    public MapArea getArea() {
        if (prop.getType().getFootprint() != null) {
            if (area == null) {
                Shape areaShape = prop.getType().getFootprint().translated(0, 0);
                areaShape.withOffset(new Shape.Offset() {
                    @Override
                    public int getOffsetX() {
                        return getX();
                    }

                    @Override
                    public int getOffsetY() {
                        return getY();
                    }
                });
                area = new MapArea(areaShape, null);
                area.setDynamicElevation(new DynamicElevation() {
                    @Override
                    public int getElevation() {
                        return getY() - getDepth();
                    }
                });
            }
            return area;
        }
        return null;
    }

    @Override
    public void setOffsetX(int motion) {
        this.posX = motion;
    }

    public boolean isStatic() {
        return prop.getType().isImmovable();
    }

    public boolean isActive() {
        // Active while an override plays, while the body moves, or within (1)*(3)*1000 = 3000 ms
        // of lastActivityTime as measured by the game engine clock.
        return overrideSprite != null || body.getSpeed() != 0.0f
                || (MapScreen.getGameEngine().currentTimeMillis() - lastActivityTime) < (0x01 | 0x00)
                        * (0x01 | 0x02)
                        * 1000;
    }

    @Override
    public boolean isLoading() {
        return getSpriteInstance().getSprite().isLoading();
    }

    @Override
    public void setOffsetY(int motion) {
        this.posY = motion;
    }

    public void setOverrideSprite(SpriteInstance overrideSprite) {
        // Refreshing the activity time here means that clearing an override still keeps the prop
        // active for the full window afterwards.
        this.overrideSprite = overrideSprite;
        lastActivityTime = MapScreen.getGameEngine().currentTimeMillis();
    }

    /**
     * Placing with the current position registers the prop; turning collision off only touches the
     * grid if it was placed earlier.
     */
    public void setCollidable(ObstacleGrid grid, boolean collidable) {
        if (footprint == null) {
            footprint = grid.createFootprint();
        }

        if (collidable) {
            footprint.place(this, getPosition());
            registered = true;
        } else if (registered) {
            footprint.place(this, null);
            registered = false;
        }
    }

    @Override
    public Rectangle getClip() {
        return prop.getBounds();
    }

    @Override
    public int getDepth() {
        // Depth is y minus elevation, so raising a prop lowers its depth by the same amount.
        return getY() - elevation;
    }

    /**
     * Unloads the sprite images but keeps both references in place.
     */
    public void releaseSprites() {
        if (baseSprite != null) {
            baseSprite.getSprite().unload();
        }
        if (overrideSprite != null) {
            overrideSprite.getSprite().unload();
        }
    }

    @Override
    public void onCollision(Object source, boolean collidable, org.jbox2d.dynamics.contacts.Contact contact,
            org.jbox2d.callbacks.ContactImpulse agentFixture) {
        // While a damage animation plays, further hits are ignored, so an animation that has
        // started is not replaced.
        if (overrideSprite != null) {
            return;
        }
        MapPhysics.SlopeResult result = impulseResult;
        MapPhysics.computeSlopeResult(collidable, contact, agentFixture, result);
        // Only impulses above this magnitude trigger damage; the first damagable area found that
        // has an animation filename is used, and HashSet order decides which one that is.
        if (result.magnitude > 0.025) {
            for (PropDamagableArea area : getDamagableAreas()) {
                if (area.getAnimationFilename() != null) {
                    // A positive frame width builds a sprite split into frames of that width;
                    // otherwise the image is used as a single sprite. Both build the path from a
                    // fixed prefix plus the area's filename.
                    if (getProp().getType().getSpriteFrameWidth() > 0) {
                        setOverrideSprite(new SpriteInstance(new Sprite(MapScreen.getImageManager()
                                .getReady(new String(new char[]{(char) Math.abs(47),
                                        (char) Math.abs(103), (char) Math.abs(102),
                                        (char) Math.abs(120.), (char) Math.abs(47),
                                        112, (char) Math.abs(114), (char) Math.abs(111.),
                                        (char) Math.abs(112.), (char) Math.abs(97.), 110,
                                        (char) Math.abs(105), 109, 97,
                                        (char) Math.abs(116.), (char) Math.abs(105), (char) Math.abs(111.), (char) Math.abs(110.),
                                        (char) Math.abs(115.), (char) Math.abs(47)})
                                                + area.getAnimationFilename()),
                                getProp().getType().getSpriteFrameWidth())));
                    } else {
                        setOverrideSprite(new SpriteInstance(new Sprite(MapScreen.getImageManager()
                                .getReady(new String(new char[]{(char) Math.abs(47),
                                        (char) Math.abs(103), (char) Math.abs(102.), 120,
                                        (char) Math.abs(47), 112, (char) Math.abs(114),
                                        (char) Math.abs(111), 112,
                                        (char) Math.abs(97.), (char) Math.abs(110.), 105,
                                        109, (char) Math.abs(97.), (char) Math.abs(116),
                                        (char) Math.abs(105.), 111, (char) Math.abs(110.), (char) Math.abs(115.),
                                        (char) Math.abs(47.)})
                                                + area.getAnimationFilename()))));
                    }
                    return;
                }
            }
        }
    }

    @Override
    public Shape getShape() {
        // Builds a new rectangle from the prop's clip on each call instead of using a scratch
        // object.
        return new Rectangle(getClip().getMinX2(), getClip().getMinY2(),
                getClip().getWidth(), getClip().getHeight());
    }

    @Override
    public String getId() {
        return prop.getType().name();
    }

    public void scheduleTask(Callback callback) {
        // Hands the callback to the game engine's setMainLoop.
        MapScreen.getGameEngine().setMainLoop(callback);
    }

    @Override
    public int getHeight() {
        return getSpriteInstance().getSprite().getFrameHeight();
    }

    @Override
    public int getWidth() {
        return getSpriteInstance().getSprite().getFrameWidth();
    }

    @Override
    public int getX() {
        return posX;
    }

    @Override
    public int getY() {
        return posY;
    }

    @Override
    public void onPreSolve(org.jbox2d.dynamics.contacts.Contact contact, MapPhysics.ContactData contactData) {
        ContactHelper.handleContact(this, contact, contactData);
    }

    public void update() {
        // Checked before advance, so a finished override gets one more advance and is then cleared
        // within the same update.
        boolean overrideFinished = overrideSprite != null && overrideSprite.isFinished();
        getSpriteInstance().advance();
        if (overrideFinished) {
            setOverrideSprite(null);
        }
        // Each frame of an override keeps the prop active.
        if (overrideSprite != null) {
            lastActivityTime = MapScreen.getGameEngine().currentTimeMillis();
        }
    }

    public PhysicsBody getBody() {
        return body;
    }

    /**
     * Loads the sprite image this prop shows. A prop without a sprite has nothing to load, so the
     * callback runs at once.
     */
    @Override
    public void load(Callback callback) {
        // getSpriteInstance returns null only when there is no override and the type's sprite
        // filename is blank.
        SpriteInstance spriteInstance = getSpriteInstance();
        if (spriteInstance == null) {
            if (callback != null) {
                callback.perform();
            }
            return;
        }
        spriteInstance.getSprite().loadWithCallback(callback);
    }

    SpriteInstance getSpriteInstance() {
        // The base sprite is built on first use from a fixed path prefix plus the type's sprite
        // filename, split into frames when the type gives a positive frame width.
        if (baseSprite == null && !TextUtils.isBlank(prop.getType().getSpriteFilename())) {
            final String path = new String(new char[]{(char) Math.abs(47.), 'g',
                    'f', (char) Math.abs(120L), (char) Math.abs(47L), (char) Math.abs(103),
                    (char) Math.abs(102.), (char) Math.abs(120.), '_', (char) Math.abs(117.), 'n',
                    (char) Math.abs(112.), 'a', (char) Math.abs(99.), (char) Math.abs(107.),
                    (char) Math.abs(101L), (char) Math.abs(100), '/', 'u', 'n', (char) Math.abs(112), 'a',
                    'c', 'k', (char) Math.abs(101), 'd', (char) Math.abs(45.), (char) Math.abs(109L),
                    (char) Math.abs(97), 'p', (char) Math.abs(115L), (char) Math.abs(47),
                    (char) Math.abs(112.), (char) Math.abs(114L), 'o', (char) Math.abs(112L), 's', '/'})
                            + prop.getType().getSpriteFilename();
            baseSprite = prop.getType().getSpriteFrameWidth() > 0
                    ? new SpriteInstance(new Sprite(MapScreen.getGameEngine().getImageManager()
                            .getReady(path), prop.getType().getSpriteFrameWidth()))
                    : new SpriteInstance(

                            new Sprite(MapScreen.getGameEngine().getImageManager().getReady(path)));
        }
        // The override always takes precedence over the base sprite.
        return overrideSprite != null ? overrideSprite : baseSprite;
    }

    public Set<PropDamagableArea> getDamagableAreas() {
        if (damagableAreas == null) {
            damagableAreas = copyDamagableAreas();
        }
        return damagableAreas;
    }

    public int getCenterX() {
        // Integer division: x 100, clip min x 10 and width 31 give 100 + 10 + 15 = 125.
        return getX() + getClip().getMinX2() + getClip().getWidth() / 2;
    }

    @Override
    public String toString() {
        // Formats the position and both sprite instances, with the fixed text pieces built from
        // char arrays.
        return new String(new char[]{(char) Math.abs(120), '/',
                (char) Math.abs(121.), '='}) + getX()
                + new String(new char[]{(char) Math.abs(47.)})
                + getY() + new String(
                        new char[]{(char) Math.abs(44.), (char) Math.abs(32.),
                                (char) Math.abs(99), (char) Math.abs(117), 114, 114, 101,
                                (char) Math.abs(110.), (char) Math.abs(116.), (char) Math.abs(32), 97,
                                110, (char) Math.abs(105), 109, (char) Math.abs(97.), 116,
                                (char) Math.abs(105), (char) Math.abs(111.), 110, (char) Math.abs(32), (char) Math.abs(61.),
                                (char) Math.abs(32.), (char) Math.abs(91)})
                + overrideSprite
                + new String(new char[]{(char) Math.abs(93.), (char) Math.abs(44.), (char) Math.abs(32.),
                        (char) Math.abs(115.), 112, (char) Math.abs(114.), (char) Math.abs(105.), 116,
                        (char) Math.abs(101), 32, (char) Math.abs(105), 110, (char) Math.abs(115.), (char) Math.abs(116), 97,
                        110, 99, (char) Math.abs(101), 32, (char) Math.abs(61), (char) Math.abs(32.),
                        (char) Math.abs(91)})
                + baseSprite + new String(new char[]{(char) Math.abs(93)});
    }

    @Override
    public void appendIdentity(StringBuilder builder) {
        // Combines sprite hash and position with a one-character separator; while active, a random
        // number is also appended, so successive identities of a moving prop differ.
        builder.append(getSpriteInstance().hashCode());
        builder.append(new String(new char[]{(char) Math.abs(95)}));
        builder.append(getX());
        builder.append(new String(new char[]{(char) Math.abs(95)}));
        builder.append(getY());
        builder.append(new String(new char[]{(char) Math.abs(95)}));
        if (isActive()) {
            builder.append(new String(new char[]{(char) Math.abs(95)}));
            builder.append(Math.random());
        }
    }

    @Override
    public void draw(ICanvas canvas, int xOffset, int yOffset, Rectangle clip, int width,
            int height) {
        // Width and height are ignored; the current sprite draws itself at the given offsets
        // inside the clip.
        getSpriteInstance().draw(canvas, xOffset, yOffset, clip);
    }

    public int getCenterY() {
        // Same rule as getCenterX, using the clip's min y and half its height.
        return getY() + getClip().getMinY2() + getClip().getHeight() / 2;
    }

    public Position getPosition() {
        // Returns the shared tempPosition, so holding the result across calls sees later
        // positions.
        Position position = tempPosition;
        position.setIntegerCoordinates(getX(), getY());
        return position;
    }

    public Rectangle getBounds() {
        RectangleMutable bounds = boundsScratch;
        // Unlike getBoundsWithOffset, these bounds are not shifted by elevation.
        bounds.setBounds(getX(), getY(), getWidth(), getHeight());
        return bounds;
    }

}
