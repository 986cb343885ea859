package ca.lanlano.math;

/**
 * Interpolation helpers. Unlike libGDX's {@code MathUtils.lerp}, the progress
 * comes first.
 */
public final class Interpolation {

	private Interpolation() {
	}

	/**
	 * Interpolates linearly between two values.
	 *
	 * @param t the progress, 0 for {@code from} and 1 for {@code to}
	 * @param from the value at 0
	 * @param to the value at 1
	 * @return the interpolated value; exactly {@code to} when t is 1
	 */
	public static float lerp(float t, float from, float to) {
		// This form is used instead of from + t * (to - from) so that t = 1 gives exactly to, with
		// no float rounding.
		return (1f - t) * from + t * to;
	}
}
