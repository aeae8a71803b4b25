package privabex.engine.client.util;

import java.util.Random;

/**
 * A random sequence fixed by its seed: the same seed always gives the same values, so what is
 * drawn from it looks the same on every frame.
 */
public class SeededRandom extends Random {
	private static final long serialVersionUID = 1L;

	public SeededRandom(int seed) {
		super(seed);
	}

	/** The next value in [0, 1). */
	public double next() {
		return nextDouble();
	}
}
