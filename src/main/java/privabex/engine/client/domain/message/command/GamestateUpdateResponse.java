/*
 * Reply to a game state update holding a Long-to-Long map named databaseIds, a high score flag and
 * two high score lists.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.Map;

import privabex.engine.client.domain.HighscoreList;

public class GamestateUpdateResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<Long, Long> databaseIds;

	/**
	 * Read through isHasHighscore, the is-prefix added to the field name; it reads false unless
	 * set from outside.
	 */
	private boolean hasHighscore;

	private HighscoreList highscoresAllTime;
	private HighscoreList highscoresRecent;

	public Map<Long, Long> getDatabaseIds() {
		return databaseIds;
	}

	public HighscoreList getHighscoresAllTime() {
		return highscoresAllTime;
	}

	public HighscoreList getHighscoresRecent() {
		return highscoresRecent;
	}

	public boolean isHasHighscore() {
		return hasHighscore;
	}

}
