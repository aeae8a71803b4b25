/*
 * Serializable request message that carries one HighscoreList.Highscore entry in a single field,
 * with no accessors shown.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.HighscoreList;

public class HighscoreSubmitRequest extends Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private HighscoreList.Highscore highscore;
}
