/*
 * Builds and runs a zero-gravity JBox2D world for a map: load creates the world, adds solid boxes
 * for out-of-bounds areas and static props on one body, and adds walls with wider drag sensors
 * along the map bounds and elevation edges on a second body. Pixel coordinates become world units
 * through toMeters, which also divides Y values by 0.88. A contact listener passes contacts on to
 * fixture or body user data that implements CollisionListener or ContactNotifier. Rectangles given
 * to addRectangleBody become cached sensor bodies, removed after cacheTimeout. load must run
 * before step or the body methods, and step, addRectangleBody and destroyBody synchronize on
 * WorkerProxyRef.proxyClass.
 */
package privabex.engine.client.physics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.WorldManifold;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import privabex.engine.client.MapScreen;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Segment;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.event.model.ShapeEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.util.Log;

/**
 * Holds one world at a time: initWorld replaces it, load fills it, the shape event handler
 * rebuilds its walls and dispose drops it.
 */
public class MapPhysics {

  /**
   * Scratch manifold filled and read within one computeSlopeResult call; being static, it is
   * shared by every MapPhysics instance and every caller.
   */
  private static WorldManifold tmpWorldManifold = new WorldManifold();
  /**
   * Set by initWorld from whether a draw surface was given; load passes null, so a world built by
   * load starts with debugging off.
   */
  public boolean debugEnabled;
  private CanvasDebugDraw debugDraw;
  /**
   * Sensor bodies from addRectangleBody, keyed by their pixel rectangle; initWorld destroys their
   * bodies and then starts a new empty map.
   */
  private Map<Rectangle, Body> cachedBodies;
  /**
   * Static body at the origin carrying the out-of-bounds and static prop boxes; the shape event
   * rebuild leaves its fixtures alone.
   */
  private Body mapBody;
  /**
   * Static body at the origin that carries only buildWalls fixtures, so walls can be destroyed and
   * rebuilt without touching mapBody.
   */
  private Body wallBody;
  /**
   * Every fixture buildWalls added to wallBody, a solid wall followed by its sensor for each edge;
   * rebuildFromMap destroys exactly these.
   */
  private List<Fixture> wallFixtures = new ArrayList<Fixture>();
  /**
   * Seconds advanced by each step call, one sixtieth, whatever the real elapsed time between
   * calls.
   */
  float timeStep = 1.0f / 60.0f;
  /**
   * Velocity solver iterations passed to World.step; position iterations are fixed at 2 in step.
   */
  public static int velocityIterations = 6;
  public World world;
  /**
   * Age in milliseconds, measured by the game engine clock, after which addRectangleBody removes a
   * cached body.
   */
  public static int cacheTimeout = 60000;
  /**
   * Use this to display any text to the canvas debug layer
   */
  public static String debugText = null;

  /**
   * For each edge of a closed outline, adds to wallBody an axis-aligned solid box padded 10 px
   * around the edge and a sensor box padded 100 px. The solid fixture gets the given category
   * bits; the sensor gets a RectangleDrag of 50 holding the solid box's pixel rectangle. One
   * PolygonShape is reused for every fixture, which works because Box2D's createFixture copies the
   * shape.
   */
  private void buildWalls(Shape.Point[] shape, int collisionCategory) {

    // Creates a wall between every point of the shape and the point before it
    PolygonShape rectangle = new PolygonShape();

    for (int i = 0; i < shape.length; i++) {
      Shape.Point a = shape[i];
      // Index 0 pairs with the last point, so the outline is closed; a one-point array pairs the
      // point with itself and gives a 20x20 box.
      Shape.Point b = i == 0 ? shape[shape.length - 1] : shape[i - 1];

      // Warns when the edge is diagonal; the box built below still spans the edge's whole bounding
      // box, so a diagonal edge becomes a filled rectangle rather than a thin wall.
      if (a.getX() != b.getX() && a.getY() != b.getY()) {
        Log.warn(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g',
                (char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(111.0F), 'x', (char) Math.abs(50),
                (char) Math.abs(100), (char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(108L),
                (char) (int) Math.abs(111.0F), 'c', (char) (int) Math.abs(107.0F), 'i',
                (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
                (char) Math.abs(114), (char) Math.abs(101), 'a', (char) (int) Math.abs(32L),
                (char) Math.abs(102), (char) Math.abs(111), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(32L), 'l', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), 'h', 'a',
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'i', 's', ' ',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 't', (char) (int) Math.abs(32.0F),
                'a', 'x', (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) Math.abs(32), 'a',
                (char) (int) Math.abs(108.0F), (char) Math.abs(105), (char) Math.abs(103), (char) Math.abs(110),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), ' ', '-', (char) Math.abs(32),
                (char) Math.abs(116), 'h', (char) (int) Math.abs(105.0F), 's', (char) Math.abs(32), 'w',
                (char) Math.abs(105), (char) (int) Math.abs(108.0F), (char) Math.abs(108), (char) Math.abs(32),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(99.0F),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(101L), (char) Math.abs(100), ' ',
                (char) Math.abs(116), (char) Math.abs(104), (char) (int) Math.abs(101L), (char) Math.abs(32),
                (char) (int) Math.abs(108L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                (char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(97L)}));
      }
      // Example for the edge (100,50)-(300,50): x=90, y=40, w=220, h=20, so a horizontal edge
      // becomes a wall 20 px thick that runs 10 px past each end.
      int x = Math.min(a.getX(), b.getX()) - 10;
      int y = Math.min(a.getY(), b.getY()) - 10;
      int w = Math.abs(a.getX() - b.getX()) + 20;
      int h = Math.abs(a.getY() - b.getY()) + 20;

      // Pixel rectangle of the solid wall, used only as the sensor's RectangleDrag data.
      Rectangle newRect = new Rectangle(x, y, w, h);

      // Width is converted as X and height with the Y flag; for the example, 220/41.666 ≈ 5.28 and
      // 20/41.666/0.88 ≈ 0.55.
      float width = toMeters(w, false);
      float height = toMeters(h, true);
      // Box centre in pixels before conversion; integer division drops half a pixel on odd sizes.
      // For the example, 90+110=200 gives ≈ 4.8 and 40+10=50 gives ≈ 1.36.
      float lowX = toMeters(x + w / 2, false);
      float lowY = toMeters(y + h / 2, true);
      // setAsBox takes half extents and a centre in body coordinates, which equal world
      // coordinates because wallBody sits at the origin.
      rectangle.setAsBox(width / 2, height / 2, new Vec2(lowX, lowY), 0.0f);

      // Density 0 suits a static body; friction 0 lets bodies slide along walls instead of
      // sticking.
      Fixture f = wallBody.createFixture(rectangle, 0.0f);
      f.setFriction(0.0f);
      // Category set right after creation: rebuildFromMap passes 8 for map bounds and 16 for
      // elevation edges, while buildStaticBodies uses 1 for its own boxes.
      f.getFilterData().categoryBits = collisionCategory;
      // A fixed string becomes the solid fixture's user data, so the contact listener hands this
      // string, not wallBody's user data, to the other side.
      f.setUserData(new String(new char[]{(char) (int) Math.abs(111.0F), 'f', 'f', 'm', (char) (int) Math.abs(97.0),
              (char) (int) Math.abs(112L)}));
      // Recorded so the next rebuild removes this wall.
      wallFixtures.add(f);

      // a larger sensor around the wall carries the drag data
      x = Math.min(a.getX(), b.getX()) - 100;
      // Same edge, padded by 100 px: the example gives x=0, y=-50, w=400, h=200, a wide zone
      // around the wall.
      y = Math.min(a.getY(), b.getY()) - 100;
      w = Math.abs(a.getX() - b.getX()) + 200;
      h = Math.abs(a.getY() - b.getY()) + 200;
      width = toMeters(w, false);
      height = toMeters(h, true);
      lowX = toMeters(x + w / 2, false);
      lowY = toMeters(y + h / 2, true);
      rectangle.setAsBox(width / 2, height / 2, new Vec2(lowX, lowY), 0.0f);

      // Sensor fixture: it reports contacts but gives no collision response, and it keeps
      // FixtureDef's default filter rather than collisionCategory.
      FixtureDef fixtureDef = new FixtureDef();
      fixtureDef.shape = rectangle;
      fixtureDef.isSensor = true;
      f = wallBody.createFixture(fixtureDef);

      // The drag of 50 is the same for every wall; the rectangle is the solid wall's, so whoever
      // reads this data gets the wall's padded extent and not the sensor's.
      RectangleDrag dragData = new RectangleDrag(50, newRect);
      f.setUserData(dragData);

      // The sensor is tracked too, so it is destroyed together with its wall.
      wallFixtures.add(f);
    }
  }

  /**
   * Replaces all wall fixtures using the map's current bounds and elevation areas; load and the
   * shape event handler both call it, so the map may have changed in between. It needs the
   * wallBody that load creates.
   */
  private void rebuildFromMap(MapInstanceAbstract map) {
    // Destroying the old fixtures first keeps repeated rebuilds from stacking duplicate walls on
    // wallBody.
    for (Fixture f : wallFixtures) {
      wallBody.destroyFixture(f);
    }
    wallFixtures.clear();
    // The map bounds outline becomes walls of category 8.
    buildWalls(map.getBounds().getPoints(), 8);
    // Logs a fixed debug message before the elevation walls are built.
    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100L),
            (char) (int) Math.abs(100.0), 'i', 'n', (char) Math.abs(103), ' ', 'b', 'o',
            (char) (int) Math.abs(120.0F), (char) (int) Math.abs(50.0F), (char) (int) Math.abs(68L),
            (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0), 'l', (char) (int) Math.abs(111L),
            (char) Math.abs(99), (char) (int) Math.abs(107L), (char) Math.abs(105), (char) Math.abs(110),
            (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F), 'e',
            (char) (int) Math.abs(103.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(111L),
            (char) (int) Math.abs(110.0), 's', ' ', 'f', (char) Math.abs(111), (char) Math.abs(114),
            (char) Math.abs(32), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0),
            (char) (int) Math.abs(101L), 'v', (char) (int) Math.abs(97.0F), (char) Math.abs(116),
            (char) (int) Math.abs(105.0F), (char) Math.abs(111), (char) (int) Math.abs(110.0),
            (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(114.0F), (char) Math.abs(101),
            (char) (int) Math.abs(97L), 's'}));

    // Each remaining elevation edge becomes its own two-point outline with rounded endpoints and
    // is built as category 16 walls; the area keys are not used here.
    for (Map.Entry<MapArea.ElevationArea, List<Segment>> entry : MapPhysics.buildElevationEdges(map.getElevationAreas()).entrySet()) {
      for (Segment segment : entry.getValue()) {
        buildWalls(new Shape.Point[]{
                new Shape.Point(segment.getStart().getRoundedX(), segment.getStart().getRoundedY()),
                new Shape.Point(segment.getEnd().getRoundedX(), segment.getEnd().getRoundedY())
        }, 16);
      }
    }
  }

  /**
   * Determines, for every slope or raised elevation area, which of its edges should become walls.
   */
  public static Map<MapArea.ElevationArea, List<Segment>> buildElevationEdges(List<MapArea.ElevationArea> elevationAreas) {
    // Keys are only areas that slope or sit above stack 0, and an area whose edges were all
    // removed maps to an empty list. Being a HashMap, it returns the areas in no fixed order.
    Map<MapArea.ElevationArea, List<Segment>> areaEdges = new HashMap<MapArea.ElevationArea, List<Segment>>();
    for (MapArea.ElevationArea area : elevationAreas) {
      /**
       * Flat areas on the lowest level get no edges
       */
      if (area.getSlopeDirection() == null && area.getStackNumber() == 0) {
        continue;
      }
      // The list goes into the map before it is filled, so every later removal and split acts on
      // the list the result holds.
      List<Segment> segments = new ArrayList<Segment>();
      areaEdges.put(area, segments);
      Shape.Point[] points = area.getShape().getPoints();
      for (int i = 0; i < points.length; i++) {
        Shape.Point a = points[i];
        // Each edge runs from the previous point to the current one, wrapping around: points
        // p0..p3 give p3→p0, p0→p1, p1→p2, p2→p3.
        Shape.Point b = i == 0 ? points[points.length - 1] : points[i - 1];
        segments.add(new Segment(new Position(b.getX(), b.getY()),
                new Position(a.getX(), a.getY())));
      }

      if (area.getSlopeDirection() != null) {
        /*
        Slopes drop the edges that run across the slope direction and keep
        the ones running along it.
         */
        Iterator<Segment> i = segments.iterator();
        while (i.hasNext()) {
          Segment segment = i.next();
          // Example: a NORTH slope of height 100 has a threshold of 10, so its top and bottom
          // edges (dY 0) are removed and only its two sides (dY 100) stay as walls.
          if (area.getSlopeDirection().equals(Orientation.NORTH) || area.getSlopeDirection().equals(Orientation.SOUTH)) {
            /**
             * Remove an edge whose endpoints differ in Y by less than a tenth of the area's height
             */
            if (Math.abs(segment.getStart().getY() - segment.getEnd().getY()) < area.getHeight2() * 0.1) {
              // Iterator.remove lets the list shrink during the loop without a
              // ConcurrentModificationException.
              i.remove();
            }
          } else if (area.getSlopeDirection().equals(Orientation.EAST) || area.getSlopeDirection().equals(Orientation.WEST)) {
            /**
             * Remove an edge whose endpoints differ in X by less than a tenth of the area's width
             */
            if (Math.abs(segment.getStart().getX() - segment.getEnd().getX()) < area.getWidth2() * 0.1) {
              // Same rule on X for EAST and WEST slopes: for width 200 the threshold is 20, so the
              // left and right edges go and the top and bottom stay.
              i.remove();
            }
          } else {
            // Any other slope direction aborts the whole computation, not just this area.
            throw new UnsupportedOperationException();
          }
        }
      } else {
        /**
         * Non-slope areas: trim the edges against the neighbouring areas
         */
        for (MapArea.ElevationArea other : elevationAreas) {
          // equals, not identity, decides whether the other area is this one.
          if (other.equals(area)) {
            continue;
          }

          // only areas that touch this one matter
          if (!area.getShape().intersects(other.getShape())) {
            // Only intersecting areas can trim this outline; the next check also skips areas lying
            // wholly inside this one.
            continue;
          }
          if (area.getShape().containsShape(other.getShape())) {
            continue;
          }
          /**
           * A slope only matters if it leads to this area
           */
          if (other.getSlopeDirection() != null) {
            // A slope that neither descends to this area nor starts from it does not trim this
            // area, so the edges against it stay as walls.
            if (!other.getSlopeDownTo().equals(area) && !other.getSlopeFrom().equals(area)) {
              continue;
            }
          }

          // true if the other area encloses this one
          boolean containLower = other.getShape().containsShape(area.getShape());
          // An enclosing area counts only when it is exactly one stack lower; for example, an area
          // at stack 2 is trimmed by an enclosing stack-1 area but not by a stack-0 one.
          if (containLower && other.getStackNumber() != area.getStackNumber() - 1) {
            continue;
          }
          // An enclosing area also needs an elevation within 15 of this one; a bigger step keeps
          // the edges as walls.
          if (containLower && Math.abs(area.getElevation() - other.getElevation()) > 15) {
            continue;
          }

          // A flat neighbour that overlaps without enclosing must share this area's elevation;
          // otherwise the map is rejected with an exception that names both shapes.
          if (!containLower && other.getSlopeDirection() == null && other.getElevation() != area.getElevation()) {
            throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(73L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(118L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(108.0F), 'i', (char) (int) Math.abs(100L), (char) Math.abs(32),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), 'f',
                    (char) (int) Math.abs(105L), (char) Math.abs(103), (char) Math.abs(117),
                    (char) Math.abs(114), 'a', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
                    'o', (char) (int) Math.abs(102.0), (char) Math.abs(32), 'e', 'l',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0F), (char) Math.abs(97),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L),
                    'n', ' ', 'a', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(97.0F), 's', (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
                    (char) Math.abs(105), 'n', 't', (char) Math.abs(101), (char) Math.abs(114),
                    (char) (int) Math.abs(115L), (char) Math.abs(101), (char) (int) Math.abs(99.0F),
                    (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103.0F), ' ', 'a', (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), 's',
                    (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(114.0F), 'e',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0), 'f',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                    'e', (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'e',
                    (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(118.0F), (char) Math.abs(97),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) Math.abs(111), 'n',
                    (char) Math.abs(58), (char) Math.abs(32)}) + area.getShape() + new String(new char[]{' ', 'v', 's',
                    (char) (int) Math.abs(46.0), (char) (int) Math.abs(32.0F)}) + other.getShape()
                    + new String(new char[0]));
          }
          // edges lying inside the other area are dropped, edges crossing its border are cut at the border
          for (int i = 0; i < segments.size(); i++) {
            // The list changes size inside the loop, so index i is corrected after each removal or
            // split instead of using an iterator.
            Segment segment = segments.get(i);
            Position a = segment.getStart();
            Position b = segment.getEnd();
            // Containment is tested on rounded coordinates, so an endpoint moved onto a border by
            // an earlier area is tested at its rounded value.
            boolean aIn = other.getShape().containsPoint(a.getRoundedX(), a.getRoundedY());
            boolean bIn = other.getShape().containsPoint(b.getRoundedX(), b.getRoundedY());
            if (aIn && bIn) {
              // totally within area, the edge should not be used
              segments.remove(segment);
              // Stepping i back makes the next pass read the element that moved into this index
              // after the removal.
              i--;
              continue;
            }
            // One endpoint inside means the edge should cross the other area's border exactly
            // once.
            if (aIn != bIn) {
              // move the inner endpoint onto the border of the other area
              Position pt0 = new Position(0, 0);
              // pt0 and pt1 receive clipSegment's results, and the code reads an X of
              // Integer.MIN_VALUE as "no point written". The cast needs the other area's shape to
              // be a Rectangle; any other Shape throws ClassCastException.
              Position pt1 = new Position(0, 0);
              GeometryUtil.clipSegment(a.getRoundedX(), a.getRoundedY(), b.getRoundedX(), b.getRoundedY(), (Rectangle) other.getShape(), pt0, pt1);
              // No crossing throws here, and so does a second crossing in pt1. Otherwise the inner
              // endpoint is moved onto pt0 in place, so the segment already in the list changes
              // without being replaced.
              if (pt0.getX() == Integer.MIN_VALUE) {
                throw new IllegalStateException(new String(new char[]{(char) Math.abs(78),
                        (char) (int) Math.abs(111L), (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), 'e',
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(116L), 'i',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), ' ', 'b',
                        (char) (int) Math.abs(101.0F), 't', (char) Math.abs(119), 'e',
                        (char) (int) Math.abs(101L), (char) Math.abs(110), ' ', 'l',
                        (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(101), ' ',
                        (char) Math.abs(91)}) + segment + new String(new char[]{(char) (int) Math.abs(93.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(104L), (char) Math.abs(32), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(101L), (char) Math.abs(32), '['}) + other.getShape()
                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
              } else if (pt1.getX() != Integer.MIN_VALUE) {
                throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(120.0), 'p', (char) (int) Math.abs(101.0),
                        (char) Math.abs(99), 't', 'e', (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), 'e',
                        (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), 'i', 'n', 't',
                        (char) (int) Math.abs(101L), (char) Math.abs(114), 's',
                        (char) (int) Math.abs(101.0F), (char) Math.abs(99), (char) Math.abs(116),
                        (char) Math.abs(105), (char) (int) Math.abs(111.0F), 'n', ' ', (char) Math.abs(98),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(116L), 'w',
                        (char) (int) Math.abs(101.0), (char) Math.abs(101), 'n', (char) Math.abs(32), 'l',
                        'i', 'n', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), '['}) + segment
                        + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(119.0), 'i', (char) (int) Math.abs(116.0F),
                        (char) Math.abs(104), (char) (int) Math.abs(32.0), 's', (char) Math.abs(104),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L), 'e',
                        (char) (int) Math.abs(32L), (char) Math.abs(91)}) + other.getShape()
                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
              }
              (aIn ? a : b).setDecimalCoordinates(pt0.getX(), pt0.getY());
            } else {
              // both endpoints outside: if the edge crosses the other area, split it into the two outer parts
              Position pt0 = new Position(0, 0);
              // Both endpoints outside: two crossings mean the edge passes through the other area,
              // and none means it misses.
              Position pt1 = new Position(0, 0);
              GeometryUtil.clipSegment(a.getRoundedX(), a.getRoundedY(), b.getRoundedX(), b.getRoundedY(), (Rectangle) other.getShape(), pt0, pt1);
              // A single crossing (only one MIN_VALUE) throws; two MIN_VALUEs mean a miss, and the
              // edge is left unchanged.
              if (pt0.getX() == Integer.MIN_VALUE || pt1.getX() == Integer.MIN_VALUE) {
                if (pt0.getX() != pt1.getX()) {
                  throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0), 'n', 'e',
                          'x', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L),
                          (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0), 'e',
                          (char) Math.abs(100), (char) (int) Math.abs(32L), 's', 'i',
                          (char) (int) Math.abs(110.0F), 'g', (char) Math.abs(108), (char) Math.abs(101),
                          (char) Math.abs(32), 'i', (char) (int) Math.abs(110.0), (char) Math.abs(116),
                          (char) (int) Math.abs(101L), 'r', 's', (char) (int) Math.abs(101.0F), 'c', 't',
                          (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(32.0),
                          (char) (int) Math.abs(98.0), 'e', (char) (int) Math.abs(116.0F),
                          (char) (int) Math.abs(119L), 'e', (char) (int) Math.abs(101L),
                          (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 'l', 'i',
                          (char) Math.abs(110), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                          (char) (int) Math.abs(91.0F)}) + segment
                          + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(32L),
                          'a', 'n', (char) (int) Math.abs(100.0), (char) Math.abs(32), (char) Math.abs(115),
                          (char) Math.abs(104), 'a', (char) (int) Math.abs(112.0F), 'e', ' ',
                          (char) Math.abs(91)}) + other.getShape()
                          + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                }
              } else {
                /**
                 * Replace the line with the two parts outside of the other area
                 */
                segments.remove(segment);

                // Each outer part pairs an original endpoint with its nearer crossing. Example:
                // a=(0,0), b=(100,0) through a box with pt0=(60,0) and pt1=(40,0): b is nearer
                // pt0, so the parts are b–(60,0) and a–(40,0).
                if (GeometryUtil.distanceBetween(a, pt0) < GeometryUtil.distanceBetween(b, pt0)) {
                  segments.add(i, new Segment(a, pt0));
                  // Both inserts go at index i, so this second part ends up at i and the first at
                  // i+1.
                  segments.add(i, new Segment(b, pt1));
                } else {
                  segments.add(i, new Segment(b, pt0));
                  segments.add(i, new Segment(a, pt1));
                }
                // Together with the loop's own increment, this moves past both new parts, so they
                // are not tested again against this area; areas later in the outer loop still test
                // them.
                i++;
              }
            }
          }
        }
      }
    }


    return areaEdges;
  }

  /**
   * Both bodies' velocities as preSolve saw them before solving; the listener passes clones, so
   * later steps do not change the stored vectors.
   */
  public static class ContactData {
    public Vec2 velocityA;
    public Vec2 velocityB;

    /**
     * Either velocity may be null when the matching fixture is null in the listener's checks.
     */
    public ContactData(Vec2 velocityA, float angularVelocityA, Vec2 velocityB, float angularVelocityB) {
      this.velocityA = velocityA;
      this.velocityB = velocityB;
    }
  }

  /**
   * Output holder that computeSlopeResult resets and refills on each call; the volatile fields
   * make its writes visible to other threads that read them.
   */
  public static class SlopeResult {
    public SlopeResult(float magnitude, Orientation orientation) {
      this.magnitude = magnitude;
      this.orientation = orientation;
    }

    public volatile float magnitude;
    public volatile Orientation orientation;
  }

  /**
   * Implemented by fixture or body user data to get postSolve and preSolve callbacks; when both
   * are set, the fixture's user data is the one used.
   */
  public static interface CollisionListener {
    /**
     * @param b          the object the fixture collided with
     * @param isFixtureA true if the listener's object is fixture A of the contact
     */
    void onCollision(Object b, boolean isFixtureA, Contact contact, ContactImpulse impulse);

    /**
     * Called for every contact preSolve sees, including one just disabled because neither body
     * moves along its up axis.
     */
    void onPreSolve(Contact contact, ContactData contactData);
  }

  /**
   * Implemented by user data to hear of contacts beginning and ending, sensor contacts included,
   * along with the other side's user data.
   */
  public static interface ContactNotifier {
    public void notifyContact(Object b, boolean isEndContact);
  }

  /**
   * The variable named velocity actually holds the body's local down axis in world space, and
   * getUpAxis gives the velocity projected on local up. Their dot product is minus the speed along
   * up, clamped at 0. Example: an unrotated body moving (0,-3) gives 3; one moving (0,2) gives 0.
   */
  static float getVerticalSpeed(Body body) {
    final Vec2 velocity = body.getWorldVector(new Vec2(0, -1));
    return Math.max(0, Vec2.dot(getUpAxis(body), velocity));
  }

  /**
   * Fills and returns the given result: magnitude is the sum of all entries in the contact's
   * normal impulse array, and orientation comes from the world manifold normal. Box2D points that
   * normal from fixture A toward fixture B, so the result depends on which fixture is A.
   */
  public static SlopeResult computeSlopeResult(boolean reverseForDebugging, Contact contact, ContactImpulse impulse, SlopeResult result) {
    // Reset first, so a missing normal leaves orientation null and not the value from a previous
    // call.
    result.magnitude = 0;
    result.orientation = null;
    float impulseMagnitude = 0;
    for (float v : impulse.normalImpulses) {
      impulseMagnitude += v;
    }
    result.magnitude = impulseMagnitude;

    /*
      The normal of the contact determines the orientation of the slope
     */
    contact.getWorldManifold(tmpWorldManifold);
    final Vec2 normal = tmpWorldManifold.normal;
    if (normal != null) {
      // The angle from the origin to the normal goes through Orientation.fromRadians and two
      // clockwise turns; reverseForDebugging adds four more clockwise turns.
      double angle = GeometryUtil.angleRadians(0, 0, normal.x, normal.y);
      Orientation orientation = Orientation.fromRadians(angle, true).rotateClockwise().rotateClockwise();
      if (reverseForDebugging) {
        orientation = orientation.rotateClockwise().rotateClockwise().rotateClockwise().rotateClockwise();
      }
      result.orientation = orientation;
    } else {
      // With no normal, only the magnitude is filled, and a warning including the impulse sum is
      // logged.
      Log.warn(new String(new char[]{(char) (int) Math.abs(73.0), (char) Math.abs(109), 'p',
              (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L), ' ', 'f',
              'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), ' '})
              + impulseMagnitude + new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(100.0),
              (char) Math.abs(105), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), 'n',
              (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
              (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), 'd', 'i', (char) (int) Math.abs(99.0F),
              (char) (int) Math.abs(97L), (char) Math.abs(116), (char) (int) Math.abs(101.0), ' ', 'c',
              (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0), 'l', (char) (int) Math.abs(105L),
              (char) (int) Math.abs(115.0F), 'i', 'o', (char) (int) Math.abs(110.0F), (char) Math.abs(32),
              (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(114L), 'e', 'c',
              (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110.0F)}));
    }

    return result;
  }

  /**
   * Linear velocity projected onto the body's local X axis, given as a world vector; an unrotated
   * body moving (3,4) gives (3,0).
   */
  static Vec2 getRightAxis(Body body) {
    Vec2 axis = body.getWorldVector(new Vec2(1, 0));
    return axis.mul(Vec2.dot(axis, body.getLinearVelocity()));
  }

  /**
   * Same projection onto local Y: (3,4) gives (0,4). Its length is zero only when the body has no
   * velocity along that axis, which preSolve relies on.
   */
  static Vec2 getUpAxis(Body body) {
    Vec2 axis = body.getWorldVector(new Vec2(0, 1));
    return axis.mul(Vec2.dot(axis, body.getLinearVelocity()));
  }

  /**
   * User data holding a drag value.
   */
  public static class DragData {
    /**
     * Fixed at construction; there is no setter.
     */
    private float drag;

    public DragData(float drag) {
      this.drag = drag;
    }

    public float getDrag() {
      return drag;
    }
  }

  /**
   * Drag data that also carries a pixel rectangle; buildWalls gives each sensor one with drag 50
   * and the solid wall's rectangle.
   */
  public static class RectangleDrag extends DragData {
    Rectangle rectangle;

    public RectangleDrag(float drag, Rectangle rectangle) {
      super(drag);
      this.rectangle = rectangle;
    }
  }

  /**
   * Inverse of toMeters for X values: 5.28 becomes about 220 px.
   */
  public static float toPixels(float n) {
    return toPixelsScaled(n, false);
  }

  /**
   * With isWall true it also multiplies by 0.88, which undoes toMeters with its flag set: 0.545
   * becomes about 20 px.
   */
  public static float toPixelsScaled(float n, boolean isWall) {
    return n * 41.666F * (isWall ? 0.88F : 1);
  }

  /**
   * Divides by 41.666 pixels per unit, and by another 0.88 when the flag is set; every Y value in
   * this class passes true. Example: 100 px gives 2.4 as X and about 2.73 as Y.
   */
  public static float toMeters(int n, boolean is) {
    return n / 41.666F / (is ? 0.88F : 1);
  }

  /**
   * Makes a new world: destroys the old cached bodies, creates a zero-gravity world with the
   * contact listener, and, given a draw surface, sets up debug drawing and a debug scene. Other
   * bodies stay with the old World object, which this class no longer references.
   */
  private void initWorld(ICanvas drawSurface) {
    this.debugEnabled = drawSurface != null;

    /*
    Destroy the bodies of the cached rectangles before the world is recreated.
     */
    if (cachedBodies != null) {
      // Runs against the current world before it is replaced, so that world must still be set; on
      // the first call cachedBodies is null and this loop is skipped.
      for (Map.Entry<Rectangle, Body> entry : cachedBodies.entrySet()) {
        destroyBody(entry.getValue());
      }
    }

    // Fresh cache for the new world.
    cachedBodies = new HashMap<Rectangle, Body>();


    // --------------------------
    // Init world
    Vec2 gravity = new Vec2(0.0f, 0.0f);
    // With zero gravity, bodies move only through velocities and impulses set elsewhere.
    world = new World(gravity);
    world.setContactListener(new ContactListener() {

      // Returns the user data for one side of a contact, the side chosen by fixtureA; the body is
      // read from that same fixture.
      private Object userDataOf(Contact contact, boolean fixtureA) {
        Fixture fixture = fixtureA ? contact.getFixtureA() : contact.getFixtureB();
        Body body = (fixtureA ? contact.getFixtureA() : contact.getFixtureB()).getBody();
        // the fixture's user data takes precedence over the body's
        return fixture.getUserData() != null ? fixture.getUserData() : body.getUserData();
      }

      // Tells each side that implements ContactNotifier about the other side's user data; one,
      // both or neither may be told.
      private void notifyBoth(Object userDataA, Object userDataB, boolean isEndContact) {
        if (userDataA instanceof ContactNotifier) {
          ((ContactNotifier) userDataA).notifyContact(userDataB, isEndContact);
        }
        if (userDataB instanceof ContactNotifier) {
          ((ContactNotifier) userDataB).notifyContact(userDataA, isEndContact);
        }
      }

      @Override
      public void postSolve(Contact contact, ContactImpulse impulse) {
        // Box2D reports postSolve only for touching, non-sensor contacts, with impulse holding the
        // applied normal impulses; each listening side gets isFixtureA set to whether it is
        // fixture A.
        Object userDataA = userDataOf(contact, true);
        Object userDataB = userDataOf(contact, false);
        if (userDataA instanceof CollisionListener) {
          ((CollisionListener) userDataA).onCollision(userDataB, true, contact, impulse);
        }
        if (userDataB instanceof CollisionListener) {
          ((CollisionListener) userDataB).onCollision(userDataA, false, contact, impulse);
        }
      }

      @Override
      public void preSolve(Contact contact, Manifold oldManifold) {

        // contacts between two bodies without upward motion are disabled
        float upAVel = getUpAxis(contact.getFixtureA().getBody()).length();
        // If both bodies are still or move only along their local X axes, both up projections have
        // length 0 and the contact is disabled. Box2D re-enables contacts every step, so this is
        // decided again each step; the second body is checked only when the first has length 0.
        if (upAVel == 0 && getUpAxis(contact.getFixtureB().getBody()).length() == 0) {
          contact.setEnabled(false);
        }


        Object userDataA = userDataOf(contact, true);
        Object userDataB = userDataOf(contact, false);
        // Each listening side gets a ContactData with both velocities cloned before solving; the
        // null checks guard only the opposite fixture.
        if (userDataA instanceof CollisionListener) {
          ((CollisionListener) userDataA).onPreSolve(contact, new ContactData(contact.getFixtureA().getBody().getLinearVelocity().clone(),
                  contact.getFixtureA().getBody().getAngularVelocity(),
                  contact.getFixtureB() == null ? null : contact.getFixtureB().getBody().getLinearVelocity().clone(),
                  contact.getFixtureB() == null ? 0 : contact.getFixtureB().getBody().getAngularVelocity()));
        }
        if (userDataB instanceof CollisionListener) {
          ((CollisionListener) userDataB).onPreSolve(contact, new ContactData(contact.getFixtureA() == null ? null : contact.getFixtureA().getBody().getLinearVelocity().clone(),
                  contact.getFixtureA() == null ? 0 : contact.getFixtureA().getBody().getAngularVelocity(),
                  contact.getFixtureB().getBody().getLinearVelocity().clone(),
                  contact.getFixtureB().getBody().getAngularVelocity()));
        }
      }

      // Sensor fixtures report here too, which is how the wall drag sensors and cached-body
      // sensors reach notifiers.
      @Override
      public void beginContact(Contact contact) {
        // notifyBoth passes its flag as the notifier's second argument: false when a contact
        // begins (here), true when it ends (below).
        notifyBoth(userDataOf(contact, true), userDataOf(contact, false), false);
      }

      @Override
      public void endContact(Contact contact) {
        notifyBoth(userDataOf(contact, true), userDataOf(contact, false), true);
      }
    });

    // --------------------------
    // Init debug draw
    if (debugEnabled) {
      // Debug shapes are drawn on the given canvas, which is scaled by 2, so they show at twice
      // their size.
      debugDraw = new CanvasDebugDraw(10, 10);
      debugDraw.setCanvas(drawSurface);
      world.setDebugDraw(debugDraw);
      debugDraw.setFlags(2);
      debugDraw.getCanvas().scale(2, 2);

      // --------------------------
      // Debug scene: border walls, a 3x3 grid of boxes and a player box
      BodyDef groundBodyDef = new BodyDef();
      // The debug scene uses raw world units, with no toMeters conversion.
      groundBodyDef.position.set(0.0f, 0.0f);
      Body groundBody = world.createBody(groundBodyDef);
      PolygonShape groundShape = new PolygonShape();
      float halfWidth = 275;
      float halfThickness = 2;
      // Top wall centred at (275,0), spanning X 0 to 550 with half-thickness 2; the next box
      // reuses the shape for a bottom wall at Y 350.
      groundShape.setAsBox(halfWidth, halfThickness, new Vec2(halfWidth, 0), 0.0f);
      Fixture f = groundBody.createFixture(groundShape, 0.0f);
      f.setFriction(0);
      groundShape.setAsBox(halfWidth, halfThickness, new Vec2(halfWidth, 350), 0.0f);
      groundBody.createFixture(groundShape, 0.0f).setFriction(0);
      float halfHeight = 175;
      // Left and right walls span Y 0 to 350 at X 0 and X 550, closing the frame.
      groundShape.setAsBox(halfThickness, halfHeight, new Vec2(0, halfHeight), 0.0f);
      groundBody.createFixture(groundShape, 0.0f).setFriction(0);
      groundShape.setAsBox(halfThickness, halfHeight, new Vec2(550, halfHeight), 0.0f);
      groundBody.createFixture(groundShape, 0.0f).setFriction(0);

      for (int x = 0; x < 3; x++) {
        for (int y = 0; y < 3; y++) {
          // Nine 122x56 boxes with centres at X 111, 274 and 437 and Y 78, 174 and 270 for indices
          // 0, 1 and 2.
          groundShape.setAsBox(61, 28, new Vec2((x + 1) * 40 + x * 123 + 10 + 61, (y + 1) * 40 + y * 56 + 10 + 28), 0.0f);
          groundBody.createFixture(groundShape, 0.0f).setFriction(0);
        }
      }

      // A 20x20 sensor centred at (100,100) whose body carries DragData 0.25; the BodyDef type is
      // left at its default.
      BodyDef player = new BodyDef();
      player.position.set(100f, 100f);
      Body playerBody = world.createBody(player);
      PolygonShape playerShape = new PolygonShape();
      playerShape.setAsBox(10, 10);
      FixtureDef playerFixtureDef = new FixtureDef();
      playerFixtureDef.shape = playerShape;
      playerFixtureDef.isSensor = true;
      playerBody.createFixture(playerFixtureDef);
      playerBody.setUserData(new DragData(0.25f));
    }
  }

  /**
   * Adds a sensor body over a pixel rectangle, with a CachedBody as its fixture data, then removes
   * every cached body older than cacheTimeout. The world from load must exist.
   */
  public void addRectangleBody(Rectangle newRect) {
    synchronized (WorkerProxyRef.proxyClass) {
      BodyDef bodyDef = new BodyDef();
      // The body sits at the rectangle's centre and the box is built around the body origin,
      // unlike the walls. Example: 100x40 at (0,0) has centre (50,20), giving (1.2, ≈0.545).
      bodyDef.position.set(toMeters(newRect.getMinX2() + newRect.getWidth() / 2, false), toMeters(newRect.getMinY2() + newRect.getHeight() / 2, true));
      Body bod = world.createBody(bodyDef);
      PolygonShape rect = new PolygonShape();


      rect.setAsBox(toMeters(newRect.getWidth(), false) / 2, toMeters(newRect.getHeight(), true) / 2);
      FixtureDef fixtureDef = new FixtureDef();
      fixtureDef.shape = rect;
      fixtureDef.isSensor = true;
      // The CachedBody records its creation time now, which the expiry check below reads.
      CachedBody bodyData = new CachedBody(newRect);
      Fixture fixture = bod.createFixture(fixtureDef);
      fixture.setUserData(bodyData);
      cachedBodies.put(newRect, bod);
    }

    // remove cached bodies older than the cache timeout
    Body[] bodies = cachedBodies.values().toArray(new Body[0]);
    // Iterates a copy of the values because removeRectangle changes the map during the loop.
    for (int i = 0; i < bodies.length; i++) {
      Body body = bodies[i];
      // Each cached body has only the fixture created above, so the first fixture's user data is
      // its CachedBody.
      CachedBody bodyData = (CachedBody) body.getFixtureList().getUserData();
      // Bodies older than cacheTimeout (60000 ms) are removed.
      if (MapScreen.getGameEngine().currentTimeMillis() - bodyData.createdAt > MapPhysics.cacheTimeout) {
        removeRectangle(bodyData.rectangle);
      }
    }


  }

  /**
   * Logs, destroys every body in the world, drops the world and releases the debug canvas if one
   * was set up; step and the body methods need a new load after this.
   */
  public void dispose() {
    Log.debug(new String(new char[]{'D', 'e', 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
            (char) (int) Math.abs(111L), 'y', (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F),
            (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111L),
            (char) Math.abs(120), (char) (int) Math.abs(50.0), (char) (int) Math.abs(100.0F)}));
    destroyBodies(null);
    world = null;
    if (debugDraw != null) {
      debugDraw.getCanvas().release();
    }
  }

  /**
   * Walks the world's body list and destroys every body not in rejects, or all bodies when rejects
   * is null; each destruction takes the lock through destroyBody.
   */
  public void destroyBodies(Collection<Body> rejects) {
    Body body = world.getBodyList();
    while (body != null) {
      if (rejects == null || !rejects.contains(body)) {
        destroyBody(body);
      }
      body = body.getNext();
    }
  }

  /**
   * Same lock as step and addRectangleBody, so a body is not destroyed while another thread is
   * inside a world step.
   */
  public void destroyBody(Body body) {
    synchronized (WorkerProxyRef.proxyClass) {
      world.destroyBody(body);
    }
  }

  /**
   * The cache entry is removed first; a rectangle not in the cache changes nothing.
   */
  public void removeRectangle(Rectangle r) {
    Body body = cachedBodies.remove(r);
    if (body != null) {
      destroyBody(body);
    }
  }

  /**
   * Removes every cached rectangle that intersects the given pixel rectangle; the keys are copied
   * first because removal changes the map.
   */
  public void removeRectanglesIn(int x, int y, int w, int h) {
    Rectangle[] keys = cachedBodies.keySet().toArray(new Rectangle[0]);
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].intersectsRectangle(x, y, w, h)) {
        removeRectangle(keys[i]);
      }
    }
  }

  /**
   * Creates a new world with the static bodies and walls of the given map.
   *
   * @param map the map to load
   */
  public void load(MapInstanceAbstract map) {
    // Any previous world is replaced, along with its cached bodies and its walls.
    initWorld(null);
    // Old wall fixtures belong to the replaced world, so the list is only cleared, not destroyed.
    wallFixtures.clear();
    BodyDef groundBodyDef = new BodyDef();
    groundBodyDef.position.set(0.0f, 0.0f);
    // Both bodies use a default BodyDef, which Box2D makes static, at the origin, so fixtures
    // given in world coordinates land where they are placed.
    mapBody = world.createBody(groundBodyDef);
    wallBody = world.createBody(groundBodyDef);
    buildStaticBodies(map);
    // Each shape event rebuilds the walls from the map passed to this load; mapBody keeps the
    // boxes it was given.
    ShapeEvent.subscribe(new ShapeEvent.Handler() {
      @Override
      public void onShape(ShapeEvent e) {
        Log.debug(new String(new char[]{(char) Math.abs(72), (char) (int) Math.abs(97.0F), 'n',
                (char) (int) Math.abs(100.0), 'l', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0F), 'i', (char) Math.abs(116),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) Math.abs(121), ' ',
                (char) (int) Math.abs(117.0), 'n', (char) Math.abs(108), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(99.0), (char) Math.abs(107), 'e', 'd', (char) (int) Math.abs(32.0), 'e',
                (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) Math.abs(110),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(117.0),
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(100.0F), (char) Math.abs(97),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'n', 'g', ' ',
                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(120.0),
                (char) Math.abs(50), (char) (int) Math.abs(68L), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(102L),
                (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0F), ' ',
                (char) (int) Math.abs(98.0F), 'l', (char) (int) Math.abs(111.0F), (char) Math.abs(99), 'k', 'i',
                (char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), (char) (int) Math.abs(103.0), 'i',
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(115L)}));
        // The rebuild reads the map's bounds and elevation areas as they are when the event
        // arrives.
        rebuildFromMap(map);
      }
    }, false);

  }

  /**
   * Adds out-of-bounds areas and static props to mapBody as solid category-1 boxes, then builds
   * the walls; it needs the mapBody and wallBody from load.
   */
  public void buildStaticBodies(MapInstanceAbstract map) {
    PolygonShape rect = new PolygonShape();
    for (MapArea area : map.getOutOfBoundsAreas()) {
      float meterW = toMeters(area.getWidth2(), false);
      float meterH = toMeters(area.getHeight2(), true);
      // Centre is the area's X3/Y3 corner plus half its size; for example, 200x100 at (0,0) gives
      // (100,50), which becomes (2.4, ≈1.36).
      float meterX = toMeters(area.getX3() + area.getWidth2() / 2, false);
      float meterY = toMeters(area.getY3() + area.getHeight2() / 2, true);

      rect.setAsBox(meterW / 2, meterH / 2, new Vec2(meterX, meterY), 0);
      Fixture fixture = mapBody.createFixture(rect, 0.0f);
      fixture.setFriction(0);
      fixture.getFilterData().categoryBits = 1;
    }


    // build the walls for the static props
    for (PropSprite propSprite : map.getMapQuery().findProps(null, false, false)) {
      // Only static props become boxes; the rest are skipped.
      if (!propSprite.isStatic()) {
        continue;
      }
      float meterW = toMeters(propSprite.getClip().getWidth(), false);
      float meterH = toMeters(propSprite.getClip().getHeight(), true);
      // The clip is relative to the sprite, so its minimum corner is added to the sprite position
      // before taking the centre.
      float meterX = toMeters(propSprite.getX() + propSprite.getClip().getMinX2() + propSprite.getClip().getWidth() / 2, false);
      float meterY = toMeters(propSprite.getY() + propSprite.getClip().getMinY2() + propSprite.getClip().getHeight() / 2, true);

      rect.setAsBox(meterW / 2, meterH / 2, new Vec2(meterX, meterY), 0);
      Fixture fixture = mapBody.createFixture(rect, 0.0f);
      fixture.setFriction(0);
      fixture.getFilterData().categoryBits = 1;
    }
    // Walls are built last, on wallBody, so wallFixtures ends up holding only this map's walls.
    rebuildFromMap(map);
  }

  /**
   * Advances one fixed step under the lock; the contact listener callbacks run inside world.step
   * and so also run while the lock is held. With debugging on, it clears the whole canvas,
   * redraws, and writes debugText at (0,20) when set.
   */
  public void step() {
    synchronized (WorkerProxyRef.proxyClass) {
      world.step(timeStep, velocityIterations, 2);
      if (debugEnabled) {
        debugDraw.getCanvas().clearRect(0, 0, debugDraw.getCanvas().getWidth(), debugDraw.getCanvas().getHeight());
        world.drawDebugData();
        if (debugText != null) {
          debugDraw.getCanvas().fillText(debugText, 0, 20);
        }
      }
    }
  }

  /**
   * Fixture user data for cached rectangle sensors; its rectangle lets the expiry check find the
   * cache key to remove.
   */
  public static class CachedBody {
    long lastContactTime;
    int contactCount;
    Rectangle rectangle;
    /**
     * Timestamp that the rectangle was added
     */
    long createdAt;

    /**
     * Creation time from the game engine clock, the same clock addRectangleBody compares against
     * cacheTimeout.
     */
    CachedBody(Rectangle rectangle) {
      this.rectangle = rectangle;
      createdAt = MapScreen.getGameEngine().currentTimeMillis();
    }

    public int getContactCount() {
      return contactCount;
    }
  }

}
