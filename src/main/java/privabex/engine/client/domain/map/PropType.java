/*
 * Lists map prop kinds. Each has a sprite file, a footprint rectangle, a shield flag, an immovable
 * flag, a set of damageable areas and a sprite frame width. Each damageable area pairs a region
 * with optional effect, sound and animation file names. The five-argument constructor delegates to
 * the six-argument one with a frame width of 0. Only SWING and PROPERTY_SALESIGN pass a width. The
 * constructor's canDodgeUnder and cantPushThrough arguments are stored as shield and immovable, so
 * callers read them through isShield and isImmovable.
 */
package privabex.engine.client.domain.map;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.domain.geometry.Rectangle;

public enum PropType {

	/**
	 * Streetlights are not shields but are immovable. Their areas mix a steel ricochet effect with
	 * a shattering effect on one part.
	 */
	STREETLIGHT_EAST("streetlight_east.png", new Rectangle(85, 106, 16, 16), false, createDamagableAreas(new MapArea.PropDamagableArea(87, 25, 13, 94, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null), new MapArea.PropDamagableArea(23, 22, 32, 12, "/gfx/effects/streetlight_shatters___w70_h70_n15.png", null, "sound/fx/electric_arcs.mp3", null)), true),
	STREETLIGHT_SOUTH("streetlight_south.png", new Rectangle(14, 85, 15, 15), false, createDamagableAreas(new MapArea.PropDamagableArea(16, 8, 10, 34, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null), new MapArea.PropDamagableArea(15, 42, 12, 30, "/gfx/effects/streetlight_shatters___w70_h70_n15.png", null, "sound/fx/electric_arcs.mp3", null), new MapArea.PropDamagableArea(15, 72, 13, 28, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null)), true),
	STREETLIGHT_WEST("streetlight_west.png", new Rectangle(22, 109, 17, 11), false, createDamagableAreas(new MapArea.PropDamagableArea(24, 25, 13, 93, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null), new MapArea.PropDamagableArea(66, 24, 34, 8, "/gfx/effects/streetlight_shatters___w70_h70_n15.png", null, "sound/fx/electric_arcs.mp3", null)), true),

	/**
	 * Barrels are shields but not immovable. Their single area also names a movement animation
	 * sprite.
	 */
	BARREL_CLOSED("barrel_closed.png", new Rectangle(23, 31, 29, 23), true, createDamagableAreas(
			new MapArea.PropDamagableArea(23, 11, 29, 43, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", "barrel_moves_lid_south___w70_h70_n15.png")), false),
	BARREL_OPEN("barrel_open.png", new Rectangle(23, 31, 29, 23), true, createDamagableAreas(
			new MapArea.PropDamagableArea(23, 11, 29, 43, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", "barrel_moves_nolid_south___w70_h70_n15.png")), false),

	/**
	 * Trashcan areas pass null for the effect path and give only a sound and a movement animation
	 * sprite.
	 */
	TRASHCAN_BLACK_OPEN_TURNED("trashcan_black_open_turned.png", new Rectangle(20, 18, 35, 33), true, createDamagableAreas(
			new MapArea.PropDamagableArea(18, 5, 41, 49, null, null, "sound/fx/bullet_wat1_16.mp3", "trashcan_black_open_turned_moves___w70_h70_n25.png")), false),
	TRASHCAN_GREEN("trashcan_green.png", new Rectangle(20, 23, 30, 27), true, createDamagableAreas(
			new MapArea.PropDamagableArea(18, 9, 35, 41, null, null, "sound/fx/bullet_wat1_16.mp3", "trashcan_green_moves___w70_h70_n25.png")), false),
	TRASHCAN_BLUE("trashcan_blue.png", new Rectangle(20, 23, 30, 27), true, createDamagableAreas(
			new MapArea.PropDamagableArea(18, 9, 35, 41, null, null, "sound/fx/bullet_wat1_16.mp3", "trashcan_blue_moves___w70_h70_n25.png")), false),

	TRAFFICLIGHT_SOUTHWEST("trafficlight_southwest.png", new Rectangle(0, 85, 12, 8), false, createDamagableAreas(new MapArea.PropDamagableArea(1, 0, 9, 93, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null)), true),

	/**
	 * Passes 120 as spriteFrameWidth through the six-argument constructor. Two of the four areas
	 * name separate animation sprites.
	 */
	SWING("swing.png", new Rectangle(5, 24, 113, 155), false,
			createDamagableAreas(
					new MapArea.PropDamagableArea(8, 0, 108, 38, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null),
					new MapArea.PropDamagableArea(41, 50, 40, 41, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", "swing1___w120_h180_n25.png"),
					new MapArea.PropDamagableArea(41, 96, 40, 45, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", "swing2___w120_h180_n25.png"),
					new MapArea.PropDamagableArea(9, 139, 108, 40, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null)), true, 120),

	/**
	 * Passes 135 as spriteFrameWidth.
	 */
	PROPERTY_SALESIGN("property_sale.png", new Rectangle(79, 55, 8, 5), false,
			createDamagableAreas(new MapArea.PropDamagableArea(13, 10, 56, 33, "/gfx/effects/ricochet_steel.png", null, "sound/fx/bullet_snd1_16.mp3", null)), true, 135);

	// App data.
	private String spriteFilename;
	/**
	 * Rectangle taken from the constant's declaration.
	 */
	private Rectangle footprint;

	// Player-game interactions.
	private boolean shield;
	/**
	 * Kept as a HashSet, so areas that are equal collapse into one, and iteration order need not
	 * follow the declaration order.
	 */
	private Set<MapArea.PropDamagableArea> damagableAreas;
	private boolean immovable;
	/**
	 * 0 unless the six-argument constructor supplies a value.
	 */
	private int spriteFrameWidth;

	private PropType(String spriteFilename, Rectangle footprint, boolean canDodgeUnder, Set<MapArea.PropDamagableArea> damagableAreas, boolean cantPushThrough) {
		this(spriteFilename, footprint, canDodgeUnder, damagableAreas, cantPushThrough, 0);
	}

	/**
	 * Called while the enum constants initialise. A null or empty argument yields an empty
	 * HashSet; otherwise the areas are copied into a new HashSet.
	 */
	private static Set<MapArea.PropDamagableArea> createDamagableAreas(MapArea.PropDamagableArea... area) {
		if (area == null || area.length == 0) { return new HashSet<MapArea.PropDamagableArea>(); }
		return new HashSet<MapArea.PropDamagableArea>(Arrays.asList(area));
	}

	public Rectangle getFootprint() { return footprint; }
	public String getSpriteFilename() { return spriteFilename; }
	public int getSpriteFrameWidth() { return spriteFrameWidth; }
	/**
	 * Returns the stored set itself, so a caller that changes it changes it for every use of that
	 * constant.
	 */
	public Set<MapArea.PropDamagableArea> getDamagableAreas() { return damagableAreas; }
	public boolean isImmovable() { return immovable; }
	public boolean isShield() { return shield; }

	private PropType(String spriteFilename, Rectangle footprint, boolean canDodgeUnder, Set<MapArea.PropDamagableArea> damagableAreas, boolean cantPushThrough, int spriteFrameWidth) {
		this.spriteFilename = spriteFilename;
		this.footprint = footprint;
		this.shield = canDodgeUnder;
		this.damagableAreas = damagableAreas;
		// Holds the constructor's cantPushThrough argument.
		this.immovable = cantPushThrough;
		this.spriteFrameWidth = spriteFrameWidth;
	}

}
