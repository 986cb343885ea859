package ca.lanlano.ortho.gameplay;

import ca.lanlano.ortho.Orthografiend;

/**
 * The state of a player other than the local human: the 'Fiend in single
 * player games, or the opponent (online or AI) in a multiplayer game.
 * <p>
 * A multiplayer opponent plays on the same board as the local player, so it
 * shares the local player's used-word memory ({@link #useLocalMemoryState()})
 * and takes over the local player's robot battery charge whenever the turn
 * changes ({@link #synchWithLocalPlayer()}). The 'Fiend shares nothing.
 */
public class ForeignPlayerState extends PlayerState {

	public ForeignPlayerState(Orthografiend game) {
		super(game);
	}

	/**
	 * Returns {@code false}: this player is not the local human.
	 */
	@Override
	public boolean isLocalHuman() {
		return false;
	}

	/**
	 * Makes this player use the local player's set of used words, so a word
	 * used by either player counts as used for both.
	 */
	public void useLocalMemoryState() {
		// Both fields are set to the local player's objects, so a word recorded through either
		// player is seen by both; they are swapped together so the two never point into different
		// players.
		usedWords = game.localPlayer.usedWords;
		immutUsedWords = game.localPlayer.immutUsedWords;
	}

	/**
	 * Brings the state the two players share up to date with the local
	 * player: the robot battery charge.
	 */
	public void synchWithLocalPlayer() {
		// Charging by the difference leaves this level equal to the local one: at 0.4 against a
		// local 0.7 it adds 0.3, and a negative difference drains the charge.
		chargeBattery(game.localPlayer.getRobotBatteryLevel() - getRobotBatteryLevel(), false);
	}
}
