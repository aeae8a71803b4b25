package privabex.engine.client.defaults;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;

/**
 * Defaults for a map without metadata of its own: no label, the map origin and facing south.
 */
public class MapDefaults {

	public static final String LABEL = "";

	public static final Position POSITION = new Position(0, 0);

	public static final Orientation ORIENTATION = Orientation.SOUTH;

}
