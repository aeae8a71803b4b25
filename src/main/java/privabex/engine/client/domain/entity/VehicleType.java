/*
 * Each constant holds a car's id, display name, price, respect requirement, respect bonus and
 * motion preset, and the constructor wraps its health and body size into Stats and BodyDefinition
 * objects built once per constant. The purchase interfaces read these same fields under other
 * names, so the price doubles as type id and as the basis of the stack limit, while icon and
 * sprite paths come from the constant's name.
 */
package privabex.engine.client.domain.entity;

import java.util.Locale;

import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.BuyableRealCashPurchaseableCategory;
import privabex.engine.client.domain.CountedProduct;
import privabex.engine.client.domain.RealCashProduct;

/**
 * The kinds of car. The respect bonus is the capacity, as with houses; the type id is the price,
 * as with weapons and houses.
 */
public enum VehicleType implements CountedProduct, RealCashProduct, Buyable {
	/**
	 * Columns: id, name, price, respect requirement, respect bonus, preset, health, body width,
	 * body height; HONDA_CIVIC_1990 costs 2000, needs no respect, grants 5 and has 100 health on a
	 * 40x20 body.
	 */
	HONDA_CIVIC_1990(100L, "Honda Civic 1990", 2000, 0, 5, MotionPreset.presetSmall, 100, 40, 20),
	TOYOTA_COROLLA_1992(200L, "Toyota Corolla 1992", 3000, 100, 10, MotionPreset.presetSmall, 100, 40, 20),
	GENERIC_SEDAN_HONDAACCORD(300L, "Honda Accord", 5000, 500, 20, MotionPreset.presetMedium, 120, 44, 20),
	STANDARD_HATCHBACK(400L, "Hatchback", 1500, 0, 5, MotionPreset.presetCompact, 100, 40, 20),
	LUXURY_SUV(500L, "Luxury SUV", 15000, 2000, 50, MotionPreset.presetLarge, 150, 48, 24),
	SPORTS_CAR(600L, "Sports car", 25000, 5000, 100, MotionPreset.presetWide, 110, 44, 20),
	LAMBORGHINI_GALLARDO(700L, "Lamborghini Gallardo", 60000, 10000, 250, MotionPreset.presetWide, 120, 44, 20);

	/**
	 * Durability of a car.
	 */
	public static class Stats {
		public final int maxHealth;

		Stats(int maxHealth) {
			this.maxHealth = maxHealth;
		}
	}

	/**
	 * Size of a car's body, in pixels.
	 */
	public static class BodyDefinition {
		public final float width;
		public final float height;

		BodyDefinition(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	private final long id;
	private final String displayName;
	private final int price;
	private final int respectRequirement;
	private final int respectBonus;
	private final MotionPreset motionPreset;
	private final Stats stats;
	private final BodyDefinition bodyDefinition;

	VehicleType(long id, String displayName, int price, int respectRequirement, int respectBonus, MotionPreset motionPreset, int maxHealth,
			float width, float height) {
		this.id = id;
		this.displayName = displayName;
		this.price = price;
		this.respectRequirement = respectRequirement;
		this.respectBonus = respectBonus;
		this.motionPreset = motionPreset;
		this.stats = new Stats(maxHealth);
		this.bodyDefinition = new BodyDefinition(width, height);
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return displayName;
	}

	@Override
	public int getPrice() {
		return price;
	}

	@Override
	public int getRespectRequirement() {
		return respectRequirement;
	}

	public int getRespectBonus() {
		return respectBonus;
	}

	public MotionPreset getMotionPreset() {
		return motionPreset;
	}

	public Stats getStats() {
		return stats;
	}

	public BodyDefinition getBodyDefinition() {
		return bodyDefinition;
	}

	public String getSoundPath() {
		return "sound/fx/engine-rev.mp3";
	}

	@Override
	public String getIconItemSmall() {
		// Locale.ENGLISH keeps the lower-casing the same under any default locale; LUXURY_SUV
		// gives item_small_luxury_suv.png.
		return "item_small_" + name().toLowerCase(Locale.ENGLISH) + ".png";
	}

	@Override
	public String getIconItemBig() {
		return "item_large_" + name().toLowerCase(Locale.ENGLISH) + ".png";
	}

	@Override
	public String getIconPath() {
		return getIconItemBig();
	}

	@Override
	public String getSpritePath() {
		return getIconItemSmall();
	}

	@Override
	public int getTypeId() {
		// All seven prices differ, so each type id is unique; SPORTS_CAR has type id 25000.
		return price;
	}

	@Override
	public int getRequiredLevel() {
		// The required level is the respect requirement, so LUXURY_SUV reports 2000.
		return respectRequirement;
	}

	@Override
	public int getCapacity() {
		return respectBonus;
	}

	@Override
	public BuyableRealCashPurchaseableCategory getCategory() {
		return BuyableRealCashPurchaseableCategory.CAR;
	}

	@Override
	public int getStackLimit() {
		// The limit comes from TierCalculator applied to the price, the same value as the type id.
		return TierCalculator.tierOf(getTypeId());
	}

	@Override
	public String getDescription() {
		// Cars have no description: every call throws, so callers must not ask one.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public String toString() {
		// Printing a type shows its display name, such as Sports car.
		return getName();
	}
}
