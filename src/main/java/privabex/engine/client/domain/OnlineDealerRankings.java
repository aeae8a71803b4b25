/*
 * Serializable list of rankings, each pairing a dealer's TargetInfo with an integer market share.
 * The outer class exposes the list only through its getter, with no constructor argument or setter
 * for it.
 */
package privabex.engine.client.domain;

import java.io.Serializable;
import java.util.List;

public class OnlineDealerRankings implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Ranking> rankings;

	public List<Ranking> getRankings() {
		return rankings;
	}

	public static class Ranking implements Serializable {

		private static final long serialVersionUID = 1L;
		private TargetInfo dealer;
		private int marketshare;

		public Ranking() {
		}

		public Ranking(TargetInfo dealer, int marketshare) {
			this.dealer = dealer;
			this.marketshare = marketshare;
		}

		public TargetInfo getDealer() {
			return dealer;
		}

		public int getMarketshare() {
			return marketshare;
		}
	}
}
