/*
 * Serializable snapshot of a map: its name, hosting profile ids, restriction, enemy types grouped
 * by weapon type, pedestrian types, properties, vehicles and a distributor flag. The full
 * constructor stores each argument as given. Each getter returns the stored collection itself, so
 * a caller that changes a returned list or map changes this state.
 */
package privabex.engine.client.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;

public class RemoteMapState implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mapname;
	private ArrayList<Long> hostingProfileIds;
	private MapRestriction mapRestriction;
	/**
	 * Each weapon type maps to a list of enemy type names. Looking up a weapon type that is not a
	 * key gives null rather than an empty list.
	 */
	private HashMap<WeaponType, ArrayList<String>> accessibleEnemyTypes;
	private ArrayList<String> accessiblePedestrianTypes;
	private ArrayList<Property> properties;
	private ArrayList<Vehicle> vehicles;

	private boolean distributorEnabled;

	/**
	 * Leaves every reference null and distributorEnabled false.
	 */
	@Deprecated
	public RemoteMapState() {

	}

	public RemoteMapState(String mapname, ArrayList<Long> hostingProfileIds, MapRestriction mapRestriction,
			HashMap<WeaponType, ArrayList<String>> accessibleEnemyTypes,
			ArrayList<String> accessiblePedestrianTypes, ArrayList<Property> properties,
			ArrayList<Vehicle> vehicles, boolean distributorEnabled) {
		this.mapname = mapname;
		this.hostingProfileIds = hostingProfileIds;
		this.mapRestriction = mapRestriction;
		this.accessibleEnemyTypes = accessibleEnemyTypes;
		this.accessiblePedestrianTypes = accessiblePedestrianTypes;
		this.properties = properties;
		this.vehicles = vehicles;
		this.distributorEnabled = distributorEnabled;
	}

	public HashMap<WeaponType, ArrayList<String>> getAccessibleEnemyTypes() {
		return accessibleEnemyTypes;
	}

	public ArrayList<String> getAccessiblePedestrianTypes() {
		return accessiblePedestrianTypes;
	}

	public ArrayList<Long> getHostingProfileIds() {
		return hostingProfileIds;
	}

	public MapRestriction getMapRestriction() {
		return mapRestriction;
	}

	public String getMapname() {
		return mapname;
	}

	public ArrayList<Property> getProperties() {
		return properties;
	}

	public ArrayList<Vehicle> getVehicles() {
		return vehicles;
	}

	public boolean isDistributorEnabled() {
		return distributorEnabled;
	}
}
