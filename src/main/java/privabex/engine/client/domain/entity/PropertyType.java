/*
 * Catalogues every buildable property type as an enum constant that carries its category,
 * variation, class level, stat ratings, price, respect requirement, income yield, pedestrian rate
 * and commercial-traffic flag. Nested enums supply the category, the variation number and the
 * level number. The variation and level numbers are joined with the lowercased category name to
 * build the large and small image paths. Upgrades are found by asking the level for its successor,
 * then scanning all constants for one with the same category and variation at that level. Price,
 * respect and income figures come from shared GameConstants values, so several constants refer to
 * the same numbers.
 */
package privabex.engine.client.domain.entity;

import java.util.Locale;
import privabex.engine.client.config.GameConstants;

/**
 * Each property type has a name and a level.
 */
public enum PropertyType {
	/**
	 * Arguments follow the constructor's order: display name, category, variation, level, income
	 * stat, area stat, price, respect requirement, income yield, pedestrians per minute,
	 * commercial-traffic flag. Variation 1 takes price and respect from the class matching its
	 * level. Variations 2 to 6 pass the lower-class price and respect at every level, while their
	 * income yield still rises with level.
	 */
	RESIDENTIAL_VILLA_1_LEVEL_1(
			"Villa Level 1", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_1,
			PropertyLevel.LOWERCLASS, PropertyStat.LOW, PropertyStat.LOW,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldLowerClass, 1.0f, false),
	RESIDENTIAL_VILLA_1_LEVEL_2("Villa Level 2", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_1,
			PropertyLevel.MIDDLECLASS, PropertyStat.LOW, PropertyStat.MEDIUM,
			GameConstants.propertyPriceMiddleClass, GameConstants.propertyRespectRequirementMiddleClass, GameConstants.propertyIncomeYieldMiddleClass, 1.0f, false),
	RESIDENTIAL_VILLA_1_LEVEL_3("Villa Level 3", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_1,
			PropertyLevel.UPPERCLASS, PropertyStat.LOW, PropertyStat.HIGH,
			GameConstants.propertyPriceUpperClass, GameConstants.propertyRespectRequirementUpperClass, GameConstants.propertyIncomeYieldUpperClass, 1.0f, false),

	/**
	 * Display names repeat across variations, so a name alone does not identify a constant;
	 * category, variation and level together do.
	 */
	RESIDENTIAL_VILLA_2_LEVEL_1("Villa Level 1", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_2,
			PropertyLevel.LOWERCLASS, PropertyStat.LOW, PropertyStat.LOW,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldLowerClass, 1.0f, false),
	RESIDENTIAL_VILLA_2_LEVEL_2("Villa Level 2", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_2,
			PropertyLevel.MIDDLECLASS, PropertyStat.LOW, PropertyStat.MEDIUM,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldMiddleClass, 1.0f, false),
	RESIDENTIAL_VILLA_2_LEVEL_3("Villa Level 3", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_2,
			PropertyLevel.UPPERCLASS, PropertyStat.LOW, PropertyStat.HIGH,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldUpperClass, 1.0f, false),

	RESIDENTIAL_VILLA_3_LEVEL_1("Villa Level 1", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_3,
			PropertyLevel.LOWERCLASS, PropertyStat.LOW, PropertyStat.LOW,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldLowerClass, 1.0f, false),
	RESIDENTIAL_VILLA_3_LEVEL_2("Villa Level 2", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_3,
			PropertyLevel.MIDDLECLASS, PropertyStat.LOW, PropertyStat.MEDIUM,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldMiddleClass, 1.0f, false),
	RESIDENTIAL_VILLA_3_LEVEL_3("Villa Level 3", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_3,
			PropertyLevel.UPPERCLASS, PropertyStat.LOW, PropertyStat.HIGH,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldUpperClass, 1.0f, false),

	RESIDENTIAL_VILLA_4_LEVEL_1("Villa Level 1", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_4,
			PropertyLevel.LOWERCLASS, PropertyStat.LOW, PropertyStat.LOW,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldLowerClass, 1.0f, false),
	RESIDENTIAL_VILLA_4_LEVEL_2("Villa Level 2", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_4,
			PropertyLevel.MIDDLECLASS, PropertyStat.LOW, PropertyStat.MEDIUM,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldMiddleClass, 1.0f, false),
	RESIDENTIAL_VILLA_4_LEVEL_3("Villa Level 3", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_4,
			PropertyLevel.UPPERCLASS, PropertyStat.LOW, PropertyStat.HIGH,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldUpperClass, 1.0f, false),

	RESIDENTIAL_VILLA_5_LEVEL_1("Villa Level 1", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_5,
			PropertyLevel.LOWERCLASS, PropertyStat.LOW, PropertyStat.LOW,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldLowerClass, 1.0f, false),
	RESIDENTIAL_VILLA_5_LEVEL_2("Villa Level 2", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_5,
			PropertyLevel.MIDDLECLASS, PropertyStat.LOW, PropertyStat.MEDIUM,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldMiddleClass, 1.0f, false),
	RESIDENTIAL_VILLA_5_LEVEL_3("Villa Level 3", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_5,
			PropertyLevel.UPPERCLASS, PropertyStat.LOW, PropertyStat.HIGH,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldUpperClass, 1.0f, false),

	RESIDENTIAL_VILLA_6_LEVEL_1("Villa Level 1", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_6,
			PropertyLevel.LOWERCLASS, PropertyStat.LOW, PropertyStat.LOW,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldLowerClass, 1.0f, false),
	RESIDENTIAL_VILLA_6_LEVEL_2("Villa Level 2", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_6,
			PropertyLevel.MIDDLECLASS, PropertyStat.LOW, PropertyStat.MEDIUM,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldMiddleClass, 1.0f, false),
	RESIDENTIAL_VILLA_6_LEVEL_3("Villa Level 3", PropertyCategory.RESIDENTIAL_VILLA, PropertyVariation.VARIATION_6,
			PropertyLevel.UPPERCLASS, PropertyStat.LOW, PropertyStat.HIGH,
			GameConstants.propertyPriceLowerClass, GameConstants.propertyRespectRequirementLowerClass, GameConstants.propertyIncomeYieldUpperClass, 1.0f, false),

	/**
	 * Rowhouse, highrise and commercial types exist only at level 1, with null income and area
	 * stats and zero price, respect and yield, so getNextLevelType finds no successor for them and
	 * returns null.
	 */
	RESIDENTIAL_ROWHOUSE_1_LEVEL_1("Rowhouse Level 1",
			PropertyCategory.RESIDENTIAL_ROWHOUSE, PropertyVariation.VARIATION_1,
			PropertyLevel.LOWERCLASS, null, null,
			0, 0, 0, 1.5f, false),

	RESIDENTIAL_HIGHRISE_1_LEVEL_1("Highrise Level 1",
			PropertyCategory.RESIDENTIAL_HIGHRISE, PropertyVariation.VARIATION_1,
			PropertyLevel.LOWERCLASS, null, null,
			0, 0, 0, 1.5f, false),

	/**
	 * Commercial units produce no pedestrians but set the commercial-traffic flag, the reverse of
	 * every residential constant.
	 */
	COMMERCIAL_SINGLE_1_LEVEL_1("Commercial Unit Level 1",
			PropertyCategory.COMMERCIAL_SINGLE, PropertyVariation.VARIATION_1,
			PropertyLevel.LOWERCLASS, null, null,
			0, 0, 0, 0, true),

	COMMERCIAL_DOUBLE_1_LEVEL_1("Commercial Unit (double) Level 1",
			PropertyCategory.COMMERCIAL_DOUBLE, PropertyVariation.VARIATION_1,
			PropertyLevel.LOWERCLASS, null, null,
			0, 0, 0, 0, true),

	/**
	 * The rail yard is the only FEATURE constant and the only one with a null level and no stats;
	 * being alone in its category, it never matches another constant in the upgrade scan.
	 */
	RAILYARD("Rail yard",
			PropertyCategory.FEATURE, PropertyVariation.VARIATION_1,
			null, null, null,
			0, 0, 0, 0, false);

	/**
	 * Coarse rating used for the income and area stats; declaration order LOW, MEDIUM, HIGH is the
	 * order compareTo uses.
	 */
	public enum PropertyStat {
		LOW, MEDIUM, HIGH;
	}

	public enum PropertyVariation {
		/**
		 * The number is the variation's index in image file names, so VARIATION_4 contributes
		 * "_4".
		 */
		VARIATION_1(1), VARIATION_2(2), VARIATION_3(3), VARIATION_4(4), VARIATION_5(5), VARIATION_6(6);

		private int number;

		private PropertyVariation(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	}

	public enum PropertyLevel {
		/**
		 * Level numbers step by ten and appear in image file names, so a level-2 villa yields
		 * "_20" rather than "_2".
		 */
		LOWERCLASS(10), MIDDLECLASS(20), UPPERCLASS(30);

		private int number;

		private PropertyLevel(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		/**
		 * Walks the chain from lower to middle to upper class; UPPERCLASS returns null to mark the
		 * top, and getNextLevelType then matches no levelled constant.
		 */
		public PropertyLevel getNextLevel() {
			if (this.equals(LOWERCLASS))
				return MIDDLECLASS;
			else if (this.equals(MIDDLECLASS))
				return UPPERCLASS;
			else if (this.equals(UPPERCLASS))
				return null;

			// Reached only if a constant is added to PropertyLevel without a branch above.
			throw new IllegalStateException("Unknown property level [" + this + "]");
		}
	}

	public enum PropertyCategory {
		RESIDENTIAL_VILLA, RESIDENTIAL_ROWHOUSE, RESIDENTIAL_HIGHRISE, COMMERCIAL_SINGLE, COMMERCIAL_DOUBLE, FEATURE;
	}

	// Properties and values
	private String displayName;
	private PropertyCategory category;
	private PropertyVariation variation;
	private PropertyLevel level;
	private PropertyStat income;
	private PropertyStat area;
	private int price;
	private int respectRequirement;
	private int incomeYield;
	/**
	 * Fractional rate: villas produce 1.0, rowhouses and highrises 1.5, and the commercial units
	 * and rail yard 0 pedestrians per minute.
	 */
	private float producesPedestriansPerMinute;
	private boolean attractsCommercialTraffic;

	/**
	 * Stores every argument as given without validation, so null level and stat values are
	 * accepted.
	 */
	private PropertyType(String displayName, PropertyCategory category, PropertyVariation variation, PropertyLevel level,
			PropertyStat income, PropertyStat area, int price, int respectRequirement, int incomeYield, float producesPedestriansPerMinute, boolean attractsCommercialTraffic) {
		this.displayName = displayName;
		this.category = category;
		this.variation = variation;
		this.level = level;
		this.income = income;
		this.area = area;
		this.price = price;
		this.respectRequirement = respectRequirement;
		this.incomeYield = incomeYield;
		this.producesPedestriansPerMinute = producesPedestriansPerMinute;
		this.attractsCommercialTraffic = attractsCommercialTraffic;
	}

	public int getIncomeYield() {
		return incomeYield;
	}

	/**
	 * Builds a classpath-style path from category, variation and level numbers; for example,
	 * RESIDENTIAL_VILLA_3_LEVEL_2 gives
	 * "/gfx/properties/itemimages/residential_villa_3_20_large.png". Locale.ENGLISH keeps the
	 * lowercased "I" in category names from becoming a locale-specific letter such as the Turkish
	 * dotless i.
	 */
	public String getImagePath() {
		return 	"/gfx/properties/itemimages/" + this.getCategory().name().toLowerCase(Locale.ENGLISH) +
				"_" + this.getVariation().getNumber() +
				"_" + this.getLevel().getNumber() +
				"_large.png";
	}

	/**
	 * Same path as getImagePath apart from the "_small" suffix; keep the two in step when changing
	 * the naming scheme.
	 */
	public String getIconPath() {
		return 	"/gfx/properties/itemimages/" + this.getCategory().name().toLowerCase(Locale.ENGLISH) +
				"_" + this.getVariation().getNumber() +
				"_" + this.getLevel().getNumber() +
				"_small.png";
	}

	public PropertyLevel getLevel() {
		return level;
	}

	/**
	 * Scans values() in declaration order and returns the first constant with the same category
	 * and variation at the next level; for example, RESIDENTIAL_VILLA_2_LEVEL_1 gives MIDDLECLASS
	 * and then RESIDENTIAL_VILLA_2_LEVEL_2. It returns null when nothing matches, which covers
	 * both UPPERCLASS types and the level-1-only categories.
	 */
	public PropertyType getNextLevelType() {
		PropertyLevel nextLevel = this.level.getNextLevel();

		for (PropertyType propertyType : PropertyType.values()) {
			// Category is tested first, so the short-circuit skips the level comparison for
			// constants of other categories, including the rail yard with its null level.
			if (	propertyType.getCategory().equals(this.category) &&
					propertyType.getVariation().equals(this.variation) &&
					propertyType.getLevel().equals(nextLevel) ) {
				return propertyType;
			}
		}

		return null;
	}

	public int getPrice() {
		return price;
	}

	public float getPedestriansPerMinute() {
		return producesPedestriansPerMinute;
	}

	public PropertyStat getArea() {
		return area;
	}

	public int getRespectRequirement() {
		return respectRequirement;
	}

	public PropertyCategory getCategory() {
		return category;
	}

	public String getDisplayName() {
		return displayName;
	}

	public PropertyVariation getVariation() {
		return variation;
	}

	public PropertyStat getIncome() {
		return income;
	}
}
