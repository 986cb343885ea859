/*
 * Holds one integer price adjustment per store item; the constructors route the shared arguments
 * to single-player or multiplayer fields, and clean normalizes them.
 */
package ca.lanlano.ortho.gameplay;

/**
 * Prices for store items. {@link #clean} limits each price to the range -2
 * to 2.
 */
public final class StorePrices {

	public int swapPlayers;
	public int time, dictionary, robot, demolish, wordSwap, movingWalls;

	public StorePrices() {
	}

	public StorePrices(int time, int dictionary, int robot, int demolish, int wordSwap) {
		this(false, time, dictionary, robot, demolish, wordSwap);
	}

	/**
	 * When multiplayer is true, the first and last arguments set swapPlayers and movingWalls,
	 * leaving time and wordSwap at 0; otherwise it is the reverse.
	 */
	public StorePrices(boolean multiplayer, int swapPlayersOrTime, int dictionary, int robot, int demolish, int wordSwapOrMovingWalls) {
		if (multiplayer) {
			this.swapPlayers = swapPlayersOrTime;
			this.dictionary = dictionary;
			this.demolish = demolish;
			this.robot = robot;
			this.movingWalls = wordSwapOrMovingWalls;
		} else {
			this.time = swapPlayersOrTime;
			this.dictionary = dictionary;
			this.demolish = demolish;
			this.robot = robot;
			this.wordSwap = wordSwapOrMovingWalls;
		}
	}

	public static StorePrices clean(StorePrices p) {
		// A null input yields a new instance with every field 0; otherwise the given object is
		// changed in place and returned.
		if (p == null) {
			p = new StorePrices();
		} else {
			// Example: 5 becomes min(2, 5) = 2, and -7 becomes max(-2, -7) = -2.
			p.time = Math.max(-2, Math.min(2, p.time));
			p.dictionary = Math.max(-2, Math.min(2, p.dictionary));
			p.robot = Math.max(-2, Math.min(2, p.robot));
			p.demolish = Math.max(-2, Math.min(2, p.demolish));
			p.wordSwap = Math.max(-2, Math.min(2, p.wordSwap));
			p.swapPlayers = Math.max(-2, Math.min(2, p.swapPlayers));
			p.movingWalls = Math.max(-2, Math.min(2, p.movingWalls));
		}
		return p;
	}
}
