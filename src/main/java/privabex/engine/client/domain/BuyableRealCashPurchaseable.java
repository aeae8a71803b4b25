package privabex.engine.client.domain;

/** In-app purchaseable item that requires a REALMONEY transaction. */
public interface BuyableRealCashPurchaseable extends Buyable {
	
	public static class PriceCalculator {
		/** Number of dollars to charge, based on how many in-game dollars the player would be receiving. */
		public static int calculatePriceRealDollars(int amount) {
			// The charge is the bit length of amount / 5000 rounded, with a floor of 1, so it
			// grows logarithmically. For 40000: 8 is "1000", which gives 4 dollars. For 0: 1 is
			// "1", which gives 1 dollar.
			return Integer.toBinaryString((int)
					Math.max(
							Math.round((float)amount / 5000),
							1)).length();
		}
	}

	public long getId();
	public BuyableRealCashPurchaseableCategory getBuyableCategory();
	public String getProductIdGooglePlay();
	public int getPriceRealDollars();
	public int getQuantity();

}
