package ca.lanlano.ortho;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.Locale;

/**
 * The permanent upgrades sold for diamonds in the diamond store. They take effect only in arcade
 * games (see {@link Diamonds#isUsable(Upgrade)}).
 * <p>
 * The declaration order is a storage format: {@link Diamonds} keeps one purchase bit per
 * {@code ordinal()} in an {@code int} shift, so constants are only ever appended (ordinals up
 * to 30) and never reordered. The order is the store's display order.
 * <p>
 * Choices made here, since the callers leave them open:
 * <ul>
 * <li>Prerequisites: the extra-time tiers and the battery tiers form two chains, each tier needing
 * the one below it (the callers count only the highest tier of an unbroken chain). Every other
 * upgrade stands alone.</li>
 * <li>Prices rise with each tier; the stand-alone upgrades cost 15 to 40 diamonds (at most 9
 * diamonds can be collected a day).</li>
 * <li>Icons: one atlas region per upgrade, named {@code "upgrade-"} plus the constant name in lower
 * case with dashes (for example {@code upgrade-extra-1s}, {@code upgrade-surge-protector}), shown
 * at 128 by 128 units in the 1920-wide store.</li>
 * <li>Purchase sounds: the effect sound of what the upgrade improves; the otherwise unused oil
 * sound is the rotors' sound.</li>
 * </ul>
 */
public enum Upgrade {
	/**
	 * A prerequisite must be a constant declared above the one naming it, because constants are
	 * created in declaration order.
	 */
	EXTRA_1S("Extra Time", "Every level starts with 1 extra second on the clock.", 5, null),
	EXTRA_2S("Extra Time II", "Every level starts with 2 extra seconds on the clock.", 10, EXTRA_1S),
	EXTRA_4S("Extra Time III", "Every level starts with 4 extra seconds on the clock.", 20, EXTRA_2S),
	EXTRA_6S("Extra Time IV", "Every level starts with 6 extra seconds on the clock.", 30, EXTRA_4S),
	EXTRA_8S("Extra Time V", "Every level starts with 8 extra seconds on the clock.", 40, EXTRA_6S),
	/**
	 * The battery chain starts here and has no link to the extra-time chain.
	 */
	BATT_4P("Efficient Robot", "The robot uses 4% less battery power for each word.", 5, null),
	BATT_7P("Efficient Robot II", "The robot uses 7% less battery power for each word.", 10, BATT_4P),
	BATT_10P("Efficient Robot III", "The robot uses 10% less battery power for each word.", 20, BATT_7P),
	BATT_15P("Efficient Robot IV", "The robot uses 15% less battery power for each word.", 30, BATT_10P),
	BATT_25P("Efficient Robot V", "The robot uses 25% less battery power for each word.", 50, BATT_15P),
	ROPE("Rope", "Hints come sooner when you are stuck, and every level up to 20 offers at least one hint.", 15, null),
	LAMP("Lamp", "Start every game with an extra gem.", 25, null),
	PICKAXE("Pickaxe", "About one puzzle in five is an easy one.", 20, null),
	ROTORS("Rotors", "The saboteur takes only one gem, and the spy steals two words instead of three.", 20, null),
	MAP("Treasure Map", "About one treasure in five is turned into a better one.", 20, null),
	DEBUGGER("Debugger", "An infinite loop no longer drains all of the robot's battery.", 15, null),
	SIGNAL_AMP("Signal Amplifier", "Decryption sometimes gives four hints instead of three.", 15, null),
	SURGE_PROTECTOR("Surge Protector", "Power surges no longer wipe out valuable bonus tiles.", 20, null),
	STONE("Stone of Logia", "Start every game with the Stone of Logia. Tap it once to hear the best word whispered.", 30, null),
	GLOVES("Insulated Gloves", "Keep playing while everything is frozen.", 25, null),
	BOOST("Emergency Generator", "Once a game, when time runs out and you have no gems, the generator gives you 15 seconds and a new puzzle.", 40, null);

	/** Width and height of a store icon, in store (1920-wide) units. */
	private static final float ICON_SIZE = 128f;

	private final String title;
	private final String description;
	private final int cost;
	private final Upgrade prerequisite;

	Upgrade(String title, String description, int cost, Upgrade prerequisite) {
		this.title = title;
		this.description = description;
		this.cost = cost;
		this.prerequisite = prerequisite;
	}

	/**
	 * Returns the price in diamonds.
	 */
	public int getCost() {
		return cost;
	}

	/**
	 * Returns the upgrade that must be bought before this one, or {@code null} if there is none.
	 */
	public Upgrade getPrerequisite() {
		return prerequisite;
	}

	/**
	 * Returns the name shown in the store and as the purchase dialog heading.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the store text that says what the upgrade does.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Creates a new store icon for this upgrade; each call returns a new actor.
	 */
	public Actor getIcon(Orthografiend game) {
		String region = "upgrade-" + name().toLowerCase(Locale.ROOT).replace('_', '-');
		return new SizedImage(game.textures.byName(region), ICON_SIZE, ICON_SIZE);
	}

	/**
	 * Creates a new action that plays this upgrade's sound once; each call returns a new action.
	 */
	public PlaySoundAction getPurchaseSound(Orthografiend game) {
		SoundEffectKit s = game.sounds;
		Sound sound;
		switch (this) {
			case EXTRA_1S: case EXTRA_2S: case EXTRA_4S: case EXTRA_6S: case EXTRA_8S:
				sound = s.clockBonus;
				break;
			case BATT_4P: case BATT_7P: case BATT_10P: case BATT_15P: case BATT_25P:
				sound = s.batteryCharge;
				break;
			case ROPE:
				sound = s.hint;
				break;
			case LAMP:
				sound = s.gemBonus;
				break;
			case PICKAXE:
				sound = s.oreSound;
				break;
			case ROTORS:
				sound = s.oil;
				break;
			case MAP:
				sound = s.treasureChestBonus;
				break;
			case DEBUGGER:
			// DEBUGGER falls through to share the surge protector's sound.
			case SURGE_PROTECTOR:
				sound = s.surgeProtector;
				break;
			case SIGNAL_AMP:
				sound = s.radio;
				break;
			case STONE:
				sound = s.whisper;
				break;
			case GLOVES:
				sound = s.freezeBonus;
				break;
			// BOOST is the only constant that reaches the default. A constant appended later also
			// gets the generator sound until it has its own case.
			default:
				sound = s.generator;
				break;
		}
		return new PlaySoundAction(sound);
	}
}
