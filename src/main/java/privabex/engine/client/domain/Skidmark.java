/*
 * A serializable skid mark with a position, a number, an angle, a blood alpha and two tire-screech
 * flags for remote games. The two-argument constructor sets only the position and the screech-only
 * flag. The three-argument constructor sets the position, number and angle and leaves both flags
 * false.
 */
package privabex.engine.client.domain;

import java.io.Serializable;

import privabex.engine.client.domain.map.Position;

public class Skidmark implements Serializable {
	private static final long serialVersionUID = 1L;

	private Position position;
	private int number;
	private double angle, bloodAlpha;
	private boolean playTireScreechInRemoteGame, playTireScreechInRemoteGameOnly;

	/**
	 * Leaves every field at its default: a null position, zeros and false.
	 */
	@Deprecated
	public Skidmark() {
	}

	public Skidmark(final Position position, final boolean playTireScreechInRemoteGameOnly) {
		this.position = position;
		this.playTireScreechInRemoteGameOnly = playTireScreechInRemoteGameOnly;
	}

	public Skidmark(final Position position, final int number, final double angle) {
		this.position = position;
		this.number = number;
		this.angle = angle;
	}

	public double getBloodAlpha() {
		return bloodAlpha;
	}

	public int getNumber() {
		return number;
	}

	public Position getPosition() {
		return position;
	}

	public boolean isPlayTireScreechInRemoteGame() {
		return playTireScreechInRemoteGame;
	}

	public boolean isPlayTireScreechInRemoteGameOnly() {
		return playTireScreechInRemoteGameOnly;
	}

	public void setAngle(final double angle) {
		this.angle = angle;
	}

	public void setBloodAlpha(final double bloodAlpha) {
		this.bloodAlpha = bloodAlpha;
	}

	public void setNumber(final int number) {
		this.number = number;
	}

	public void setPlayTireScreechInRemoteGame(final boolean playTireScreechInRemoteGame) {
		this.playTireScreechInRemoteGame = playTireScreechInRemoteGame;
	}

}
