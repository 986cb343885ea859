/*
 * A shared static random source for level generation, with an inclusive integer range and a
 * rounded Gaussian row pick.
 */
package ca.lanlano.ortho.gameplay.arcade;

import com.badlogic.gdx.math.MathUtils;

import java.util.Random;

final class Rng {

    public static Random rng = new Random();

    private Rng() {
    }

    public static int range(int min, int max) {
        // Both ends are included: range(1, 48) gives 1 to 48.
        return rng.nextInt(max - min + 1) + min;
    }

    public static int pickNormalRow(int centre, int drift) {
        double mean = centre;
        double stddev = drift / 3.0;
        return MathUtils.clamp((int) (rng.nextGaussian() * stddev + mean + 0.5), 1, 48);
    }
}
