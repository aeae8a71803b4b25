/*
 * Describes a restricted map area with its enemies, metadata id, activation and cleared flags, and
 * the story events that unlock it. The area is kept as a text list of points and the unlock events
 * as text. Each is parsed on first use into a transient cache. Equality uses the id once it is
 * above zero and the area text before that.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import privabex.engine.client.domain.geometry.OrthogonalPolygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.geometry.Shape.Point;
import privabex.engine.client.util.TextUtils;

public class MapRestriction extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean activated;
	/**
	 * Parses text of the form "x,y|x,y". For example, "0,0|4,0|4,2|0,2" gives four points; the bar
	 * is escaped because split takes a regex. An empty string yields one empty piece, and parseInt
	 * then throws NumberFormatException, as it does for any non-integer coordinate.
	 */
	public static Point[] parsePoints(String pointsString) {
		String[] pointStrings = pointsString.split("\\|");
		Point[] points = new Point[pointStrings.length];
		for (int i = 0; i < pointStrings.length; i++) {
			String pointString = pointStrings[i];
			String[] xyStrings = pointString.split(new String(new char[]{','}));
			points[i] = new Point(Integer.parseInt(xyStrings[0]), Integer.parseInt(xyStrings[1]));
		}
		return points;
	}
	private boolean cleared;

	private Rectangle accessibleArea;
	
	private String accessibleAreaShape;
	
	private transient Shape accessibleAreaShapeCached;

	private Set<Enemy> enemies;
	
	private int metadataId;
	
	private String storyEventsForUnlockingString;
	
	private transient List<StoryEvent> _storyEventsForUnlockingCached;
	
	public MapRestriction() {
	}
	
	public MapRestriction(long id, int metadataId, Shape accessibleArea, Set<Enemy> enemies, List<StoryEvent> storyEventsForUnlocking) {
		super();
		this.id = id;
		// Only the text form of the area is stored; the rectangle field stays null for objects
		// built here.
		this.accessibleAreaShape = serializePoints(accessibleArea.getPoints());
		if (id <= 0)
			PendingRegistry.assignTemporaryId(this);
		this.enemies = enemies;
		this.metadataId = metadataId;
		this.storyEventsForUnlockingString = StoryEvent.serializeEvents(storyEventsForUnlocking);
	}
	
	/**
	 * Inverse of parsePoints. Each point becomes "x,y", with a bar between points but none after
	 * the last, so (0,0),(4,0) gives "0,0|4,0"; an empty array gives an empty string.
	 */
	public static String serializePoints(Point[] points) {
		String pointsStringBuilder = new String(new char[0]);
		for (int i = 0; i < points.length; i++) {
			Point point = points[i];
			pointsStringBuilder += new StringBuilder().append(point.getX()).append(new String(new char[]{',' })).append(point.getY()).append(i < points.length - 1 ? new String(new char[]{'|' }) : new String(new char[0])).toString();
		}
		return pointsStringBuilder;
	}

	public Shape getShape() {
		// When only the rectangle field is filled, its points are moved into the text and the
		// field is cleared, so later calls and equals work from the text alone.
		if (TextUtils.isBlank(accessibleAreaShape)) {
			accessibleAreaShape = serializePoints(accessibleArea.getPoints());
			accessibleArea = null;
		}
		if (accessibleAreaShapeCached == null) {
			Point[] points = parsePoints(accessibleAreaShape);
			// Points that Rectangle.isRectangle accepts become a Rectangle, and any others an
			// OrthogonalPolygon. The result is reused on later calls.
			accessibleAreaShapeCached = Rectangle.isRectangle(points) ? new Rectangle(points) : new OrthogonalPolygon(points);
		}
		return accessibleAreaShapeCached;
	}
	public Set<Enemy> getEnemies() {
		return enemies;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MapRestriction)) return false;
		MapRestriction restriction = (MapRestriction) obj;
		return id > 0 ? id == restriction.id : accessibleAreaShape.equals(restriction.accessibleAreaShape);
	}
	
	public int getMetadataId() {
		return metadataId;
	}

	public long getEffectiveId() {
		return id <= 0 ? getUnpersistedId() : id;
	}
	
	public List<StoryEvent> getStoryEventsForUnlocking() {
		if (_storyEventsForUnlockingCached == null) {
			_storyEventsForUnlockingCached = StoryEvent.parseEvents(storyEventsForUnlockingString);
		}
		return _storyEventsForUnlockingCached;
	}
	
	@Override
	public int hashCode() {
		// A constant hash stays consistent with equals whether it matches by id or by area text.
		// The cost is that all restrictions share one bucket in a hash set.
		return 1;
	}
	
	public boolean isActivated() {
		return activated;
	}
	
	public boolean isCleared() {
		return cleared;
	}
	
	
	
	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void setCleared(boolean cleared) {
		this.cleared = cleared;
	}

	@Override
	public String toString() {
		// Gives text like "id=5, enemies=3, area=[0,0|4,0]", with "null" in place of the count
		// when enemies is unset.
		return new StringBuilder().append(new String(new char[]{'i' , 'd', '=' })).append(id).append(new String(new char[]{',' , ' ', 'e' , 'n' , 'e' , 'm' , 'i' , 'e' , 's' , '=' })).append(enemies == null ? new String(new char[]{'n' , 'u' , 'l' , 'l' }) : new String(new char[0]) + enemies.size()).append(new String(new char[]{',' , ' ', 'a' , 'r' , 'e' , 'a' , '=' , '[' })).append(accessibleAreaShape).append(new String(new char[]{']' })).toString(); 

	}

	
}
