/*
 * Defines buyable items, each with a price, a respect requirement, small and large icon file names
 * and a display name. It also defines a sub-interface for items traded on deal missions, plus
 * shared constant instances. Product prices come from GameConstants. Every constant shown has a
 * respect requirement of 0, except LOCKED, which returns -1. Deal items turn a unit count into a
 * change in the character's drug total: add and decrease multiply the count by
 * getProductAmountPerUnit and write the result through BaseCharacter.setDrugs.
 * PRODUCT_KILO_CASH_PACK is a real-money purchase that reuses the kilo deal's icons and name.
 */
package privabex.engine.client.domain;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.BaseCharacter;

public interface Buyable {

	public abstract int getPrice();
	public abstract int getRespectRequirement();

	public abstract String getIconItemSmall();
	public abstract String getIconItemBig();
	public abstract String getName();

	/**
	 * Extends Buyable with the data a deal mission needs: whether the item is product, a per-deal
	 * cap, the product amount and respect bonus per unit, the floating bonus type shown, and the
	 * calls that apply or remove units on a character.
	 */
	public interface BuyableOnDealMission extends Buyable {

		public abstract boolean isProduct();
		public abstract void add(BaseCharacter player, int amountPerUnit);
		public abstract void decrease(BaseCharacter player, int amountPerUnit);
		public abstract int getMaxAmountPerDeal();
		public abstract int getProductAmountPerUnit();
		public abstract double getRespectBonusPerUnit();
		public abstract FloatingBonusType getFloatType();

	}

	public static final Buyable PRODUCT_BASIC = new Buyable() {

		public int getPrice() { return GameConstants.PRICE_PRODUCT_BASIC; }
		public int getRespectRequirement() { return 0; }

		public String getIconItemSmall() { return "item_small_drugs.png"; }
		public String getIconItemBig() { return "item_large_drugs.png"; }
		public String getName() { return "Product"; }

	};

	public static final Buyable PRODUCT_ADVANCED = new Buyable() {

		public int getPrice() { return GameConstants.PRICE_PRODUCT_ADVANCED; }
		public int getRespectRequirement() { return 0; }

		public String getIconItemSmall() { return "item_small_drugs.png"; }
		public String getIconItemBig() { return "item_large_drugs.png"; }
		public String getName() { return "Product"; }

	};

	public static final BuyableOnDealMission PRODUCT_DEAL = new BuyableOnDealMission() {

		public int getPrice() { return GameConstants.PRICE_PRODUCT_DEAL; }
		public int getRespectRequirement() { return 0; }

		public boolean isProduct() { return true; }
		public int getMaxAmountPerDeal() { return 9; }
		public int getProductAmountPerUnit() { return 100; }
		public double getRespectBonusPerUnit() { return 5d; }
		public FloatingBonusType getFloatType() { return FloatingBonusType.PRODUCT; }

		// Example: with 40 drugs, adding 3 units sets 40 + 3 * 100 = 340.
		public void add(BaseCharacter player, int amountPerUnit) {
			player.setDrugs(player.getDrugs() + (amountPerUnit * getProductAmountPerUnit()));
		}
		// Clamps the result at zero. With 150 drugs, decreasing 2 units would give 150 - 200 =
		// -50, so it sets 0 instead.
		public void decrease(BaseCharacter player, int amountPerUnit) {
			player.setDrugs(Math.max(0, player.getDrugs() - (amountPerUnit * getProductAmountPerUnit())));
		}

		public String getIconItemSmall() { return "item_small_drugs.png"; }
		public String getIconItemBig() { return "item_large_drugs.png"; }
		// Builds the label from the constant's own per-unit amount, giving "Product (100)", so the
		// label follows any change to getProductAmountPerUnit.
		public String getName() { return "Product (" + Buyable.PRODUCT_DEAL.getProductAmountPerUnit() + ")"; }

	};

	public static final BuyableOnDealMission PRODUCT_KILO_DEAL = new BuyableOnDealMission() {

		public int getPrice() { return GameConstants.PRICE_PRODUCT_KILO_DEAL; }
		public int getRespectRequirement() { return 0; }

		public boolean isProduct() { return true; }
		// Returns -1, whereas PRODUCT_DEAL returns a cap of 9.
		public int getMaxAmountPerDeal() { return -1; }
		public int getProductAmountPerUnit() { return 1000; }
		public double getRespectBonusPerUnit() { return 50d; }
		public FloatingBonusType getFloatType() { return FloatingBonusType.PRODUCT_KILO; }

		// Same arithmetic as PRODUCT_DEAL but with 1000 per unit, so adding 2 units adds 2000.
		public void add(BaseCharacter player, int amountPerUnit) {
			player.setDrugs(player.getDrugs() + (amountPerUnit * getProductAmountPerUnit()));
		}
		public void decrease(BaseCharacter player, int amountPerUnit) {
			player.setDrugs(Math.max(0, player.getDrugs() - (amountPerUnit * getProductAmountPerUnit())));
		}

		public String getIconItemSmall() { return "item_small_drugskilo.png"; }
		public String getIconItemBig() { return "item_large_drugskilo.png"; }
		// Reads "Product, kilo (1000)".
		public String getName() { return "Product, kilo (" + Buyable.PRODUCT_KILO_DEAL.getProductAmountPerUnit() + ")"; }

	};

	/**
	 * Uses id 20 and category DRUGSKILO. The real-dollar price is fixed at 1 here rather than
	 * taken from PriceCalculator.
	 */
	public static final BuyableRealCashPurchaseable PRODUCT_KILO_CASH_PACK = new BuyableRealCashPurchaseable() {

		public int getPrice() { return GameConstants.PRICE_PRODUCT_KILO_CASH_PACK; }
		public int getRespectRequirement() { return 0; }
		public BuyableRealCashPurchaseableCategory getBuyableCategory() { return BuyableRealCashPurchaseableCategory.DRUGSKILO; }

		public int getPriceRealDollars() { return 1; }
		public long getId() { return 20L; }
		public String getProductIdGooglePlay() { throw new UnsupportedOperationException(); }
		public int getQuantity() { return 1; }

		public String getIconItemSmall() { return "item_small_drugskilo.png"; }
		public String getIconItemBig() { return "item_large_drugskilo.png"; }
		// Takes its name from PRODUCT_KILO_DEAL, so the pack shows the same label as the kilo deal
		// item.
		public String getName() { return "Product, kilo (" + Buyable.PRODUCT_KILO_DEAL.getProductAmountPerUnit() + ")"; }

	};

	public static final Buyable LOCKED = new Buyable() {

		public int getPrice() { return -1; }
		public int getRespectRequirement() { return -1; }

		public String getIconItemSmall() { return "lock_50.png"; }
		public String getIconItemBig() { return "lock_50.png"; }
		public String getName() { return "Locked"; }

	};

}
