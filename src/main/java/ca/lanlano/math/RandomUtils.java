package ca.lanlano.math;

import java.util.Random;

import com.badlogic.gdx.math.MathUtils;

/**
 * Random number helpers. The shared generator is libGDX's
 * {@link MathUtils#random}.
 */
public final class RandomUtils {

	private RandomUtils() {
	}

	/**
	 * Returns the shared generator, for randomness that need not be reproducible.
	 *
	 * @return the shared generator
	 */
	public static Random getRandom() {
		return MathUtils.random;
	}

	/**
	 * Shuffles an array in place with the shared generator.
	 *
	 * @param array the array to shuffle
	 */
	public static <T> void shuffle(T[] array) {
		shuffle(array, MathUtils.random);
	}

	/**
	 * Shuffles an array in place (Fisher-Yates), drawing only from the given
	 * generator, so the same generator state always gives the same order.
	 *
	 * @param array the array to shuffle
	 * @param rng the generator to draw from
	 */
	public static <T> void shuffle(T[] array, Random rng) {
		// The loop stops at 1 because index 0 has nothing left to swap with. Arrays of 0 or 1
		// elements are unchanged.
		for (int i = array.length - 1; i > 0; --i) {
			// The bound i + 1 includes i itself, so an element may stay in place. Every order is
			// equally likely.
			int j = rng.nextInt(i + 1);
			T temp = array[i];
			array[i] = array[j];
			array[j] = temp;
		}
	}
}
