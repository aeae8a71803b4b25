package privabex.engine.client.domain.map;

import java.util.Set;

import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;

/**
 * Fence styles placed around plots. Images live under maps/fences/ in a folder named after the
 * constant in lower case (corner_horizontal, corner_vertical, vertical, horizontalN). The bounds
 * are the part of each image that stands on the ground; the sizes are the images' sizes. A fence
 * is hit like its material's terrain.
 */
public enum FenceType {

	RESIDENTIAL1_LEVEL1(null, null, MapArea.TerrainTypeArea.TerrainType.METAL,
			new Size(20, 40), new Rectangle(0, 30, 20, 10),
			new Size(10, 60), new Rectangle(0, 0, 10, 60),
			new Size(50, 40), new Rectangle(0, 30, 50, 10),
			new Size(10, 50), new Rectangle(0, 0, 10, 50),
			new Integer[] { 1 }, true);

	private final Set<PropertyType.PropertyCategory> categories;
	private final Set<PropertyType.PropertyLevel> levels;
	private final MapArea.TerrainTypeArea.TerrainType material;
	private final Size coverSizeAlongX;
	private final Rectangle coverBoundsAlongX;
	private final Size coverSizeAlongY;
	private final Rectangle coverBoundsAlongY;
	private final Size sectionSizeAlongX;
	private final Rectangle sectionBoundsAlongX;
	private final Size sectionSizeAlongY;
	private final Rectangle sectionBoundsAlongY;
	private final Integer[] horizontalVariants;
	private final boolean coversBetweenSections;

	private FenceType(Set<PropertyType.PropertyCategory> categories, Set<PropertyType.PropertyLevel> levels,
			MapArea.TerrainTypeArea.TerrainType material,
			Size coverSizeAlongX, Rectangle coverBoundsAlongX, Size coverSizeAlongY, Rectangle coverBoundsAlongY,
			Size sectionSizeAlongX, Rectangle sectionBoundsAlongX, Size sectionSizeAlongY, Rectangle sectionBoundsAlongY,
			Integer[] horizontalVariants, boolean coversBetweenSections) {
		this.categories = categories;
		this.levels = levels;
		this.material = material;
		this.coverSizeAlongX = coverSizeAlongX;
		this.coverBoundsAlongX = coverBoundsAlongX;
		this.coverSizeAlongY = coverSizeAlongY;
		this.coverBoundsAlongY = coverBoundsAlongY;
		this.sectionSizeAlongX = sectionSizeAlongX;
		this.sectionBoundsAlongX = sectionBoundsAlongX;
		this.sectionSizeAlongY = sectionSizeAlongY;
		this.sectionBoundsAlongY = sectionBoundsAlongY;
		this.horizontalVariants = horizontalVariants;
		this.coversBetweenSections = coversBetweenSections;
	}

	/** Property categories this fence suits; null means any. */
	public Set<PropertyType.PropertyCategory> getCategories() {
		return categories;
	}

	/** Property levels this fence suits; null means any. */
	public Set<PropertyType.PropertyLevel> getLevels() {
		return levels;
	}

	public String getResourceName() {
		return name().toLowerCase(java.util.Locale.ENGLISH);
	}

	public Size getCoverSizeAlongX() {
		return coverSizeAlongX;
	}

	public Rectangle getCoverBoundsAlongX() {
		return coverBoundsAlongX;
	}

	public Size getCoverSizeAlongY() {
		return coverSizeAlongY;
	}

	public Rectangle getCoverBoundsAlongY() {
		return coverBoundsAlongY;
	}

	public Size getSectionSizeAlongX() {
		return sectionSizeAlongX;
	}

	public Rectangle getSectionBoundsAlongX() {
		return sectionBoundsAlongX;
	}

	public Size getSectionSizeAlongY() {
		return sectionSizeAlongY;
	}

	public Rectangle getSectionBoundsAlongY() {
		return sectionBoundsAlongY;
	}

	/** Numbers of the horizontalN images, used in turn along a fence. */
	public Integer[] getHorizontalVariants() {
		return horizontalVariants;
	}

	/** Whether a vertical fence gets a cover image between its sections. */
	public boolean hasCoversBetweenSections() {
		return coversBetweenSections;
	}

	private MapArea.DamagableArea materialArea() {
		return material.createDamagableArea(new Rectangle(0, 0, 1, 1), null);
	}

	/** Effect file shown where the fence is hit. */
	public String getEffectFilename() {
		return materialArea().getEffectFilename();
	}

	/** Deformation file left where the fence is hit. */
	public String getDeformationFilename() {
		return materialArea().getDeformationFilename();
	}

	/** Sound file played when the fence is hit. */
	public String getSoundFilename() {
		return materialArea().getSoundFilename();
	}

	public String getEffectShotgunFilename() {
		return materialArea().getEffectShotgunFilename();
	}

	public String getDeformationShotgunFilename() {
		return materialArea().getDeformationShotgunFilename();
	}
}
