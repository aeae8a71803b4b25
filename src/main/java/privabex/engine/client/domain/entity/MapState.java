/*
 * Holds the state of one map: its name, enemies, gangs, properties, vehicles, neighborhoods,
 * restrictions, cleared positions, accessible characters and completed story events. Completed
 * events are stored as text, and a transient list is parsed from it on first read.
 * addStoryEventCompleted rewrites the text and drops that list, so the next read reparses.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains a map's state data.
 */
public class MapState extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;


	private Set<AccessibleCharacter> accessibleCharacters;

	private Set<MapClearedPosition> clearedPositions;
	
	private Set<Enemy> enemies;
	
	private Set<EnemyGang> gangs;
	
	private String mapName;

	private List<MapRestriction> mapRestrictions;

	private Set<Neighborhood> neighborhoods;

	private Set<Property> properties;
	private String storyEventsCompletedString;
	private transient List<StoryEvent> _storyEventsCompletedCached;

	private Set<Vehicle> vehicles;
	
	public MapState() {
	}

	/**
	 * Gangs are not set here and stay null until setGangs is called. Cleared positions and
	 * accessible characters start as empty sets.
	 */
	public MapState(long id, Set<Enemy> enemies, Set<EnemyGang> enemyGangs, Set<Property> properties, Set<Vehicle> vehicles, List<MapRestriction> mapRestrictions, String mapName, 
			Set<Neighborhood> neighborhoods) {
		super();
		this.id = id;
        this.enemies = enemies;
        this.properties = properties;
        this.vehicles = vehicles;
        this.mapRestrictions = mapRestrictions;
        this.mapName = mapName;
        this.neighborhoods =  neighborhoods;
		if (id <= 0) {
			PendingRegistry.assignTemporaryId(this);
		}
		this.clearedPositions = new HashSet<MapClearedPosition>();
		this.accessibleCharacters = new HashSet<AccessibleCharacter>();
	}

	private void setStoryEventsCompletedString(String storyEventsCompletedString) {
		this.storyEventsCompletedString = storyEventsCompletedString;
	}
	
	/**
	 * An event already in the list is skipped, so adding it twice leaves the text unchanged.
	 * Otherwise the event is appended, the whole list is serialized back to text, and the cache is
	 * cleared.
	 */
	public void addStoryEventCompleted(StoryEvent event) {
		List<StoryEvent> events = getStoryEventsCompleted();
		if (!events.contains(event)) {
			events.add(event);
			setStoryEventsCompletedString(StoryEvent.serializeEvents(events));
			_storyEventsCompletedCached = null;
		}
		}

	public Set<AccessibleCharacter> getAccessibleCharacters() {
		return accessibleCharacters;
	}

	public Set<MapClearedPosition> getClearedPositions() {
		return clearedPositions;
	}

	public Set<Enemy> getEnemies() {
		return enemies;
	}
	public Set<EnemyGang> getGangs() {
		return gangs;
	}

	public List<MapRestriction> getMapRestrictions() {
		return mapRestrictions;
	}
	public Set<Neighborhood> getNeighborhoods() {
		return neighborhoods;
	}

	public Set<Property> getProperties() {
		return properties;
	}
	/**
	 * Parses the text once and returns the same list until addStoryEventCompleted clears it.
	 * Changing this list directly does not change the stored text.
	 */
	public List<StoryEvent> getStoryEventsCompleted() {
		if (_storyEventsCompletedCached == null) {
			_storyEventsCompletedCached = StoryEvent.parseEvents(storyEventsCompletedString);
		}
		return _storyEventsCompletedCached;
	}
	public Set<Vehicle> getVehicles() {
		return vehicles;
	}
	
	public void setAccessibleCharacters(Set<AccessibleCharacter> accessibleCharacters) {
		this.accessibleCharacters = accessibleCharacters;
	}
	
	public void setEnemies(Set<Enemy> enemies) {
		this.enemies = enemies;
	}
	
	public void setGangs(Set<EnemyGang> gangs) {
		this.gangs = gangs;
	}
	
	public void setNeighborhoods(Set<Neighborhood> neighborhoods) {
		this.neighborhoods = neighborhoods;
	}
	
	@Override
	public String toString() {
		// Gives text like "id = 7, enemies size = 12, map restrictions = [[...]]", with the inner
		// brackets coming from the list's own toString. enemies must be non-null here.
		return new String(new char[]{'i' , 'd', ' ', '=', ' ' }) + id + new String(new char[]{',' , ' ', 'e' , 'n' , 'e' , 'm' , 'i' , 'e' , 's' , ' ', 's' , 'i' , 'z' , 'e' , ' ', '=', ' ' }) + enemies.size() + 
		new String(new char[]{',' , ' ', 'm' , 'a' , 'p' , ' ', 'r' , 'e' , 's' , 't' , 'r' , 'i' , 'c' , 't' , 'i' , 'o' , 'n' , 's' , ' ', '=', ' ' , '[' }) + mapRestrictions + 
		new String(new char[]{']' });
	}
}
