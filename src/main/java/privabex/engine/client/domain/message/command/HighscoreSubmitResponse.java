/*
 * Serializable response message that holds two HighscoreList values, highscoresAllTime and
 * highscoresMonth, with no accessors shown.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.HighscoreList;

public class HighscoreSubmitResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private HighscoreList highscoresAllTime;
    private HighscoreList highscoresMonth;
}
