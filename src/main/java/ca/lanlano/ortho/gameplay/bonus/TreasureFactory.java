/*
 * Picks a random bonus tile for a treasure on the board and shows floating text naming a matching
 * object. Every draw comes from game.mpRandom. A roll of 1 to 13 selects a category, and each
 * candidate may be changed by the level's transformTreasure. A candidate is rejected when the
 * level does not allow it or when the same bonus is already in columns 2 to 8 of the row, and then
 * the loop draws again. After more than 100 passes a points treasure is forced.
 */
package ca.lanlano.ortho.gameplay.bonus;

import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.ui.UIScreenBase;

import com.badlogic.gdx.Gdx;

/**
 * Determines which treasures appear in the game based on predetermined word
 * lists.
 */
public final class TreasureFactory {
	private TreasureFactory() {}
	
	/*
	 * Primitives/utilities
	 */
	
	/**
	 * Returns an integer in the given range inclusive.
	 */
	private static int random(Orthografiend game, int start, int end) {
		// For example, start 1 and end 13 gives nextInt(13) + 1, which is 1 to 13.
		return (game.mpRandom.nextInt(end-start+1)) + start;
	}
	
	/*
	 * Lists of bonus atom components.
	 */
	
	private static String[] pirateAdjectives = { "Arrr! ", "Ahoy! ", "Avast ye! ", "Booty! ", "Heave ho! ", "Yo ho ho! ", "Thar it be! " };
	
	/**
	 * Articles belong to the adjectives, so a noun is joined with a single space. The three bare
	 * "A" entries make a plain name come up 3 times in 21.
	 */
	private static String[] pointAdjectives = {
		"A crusty old", "An immaculate", "An impossible", "An ancient",
		"A roughly made", "A sort of", "A castoff", "A funny little", "An exceptional",
		"An ordinary", "A rugose", "An echinated",
		"A dull", "A pliant", "A droopy", "A slick",
		"A pulpy", "A satiny", "A", "A", "A"
	};
	
	private static String[] pointNouns = {
		"towel", "silver penny", "golden egg", "sack lunch", "ship in a bottle",
		"beckoning cat statue", "postage stamp", "bag of spices", "property deed",
		"soothsayer's rune", "pile of rags", "rusty shovel", "letter opener",
		"fountain pen", "brass lantern", "chicken", "clay pot", 
		"bar of gold", "piggy bank"
	};
	
	private static String[] timeWords = {
		"A bag of sand", "A weighted pendulum", "A broken sundial",
		"A bottle abuzz with tachyons", "A tall blue wooden box", "A watch winder",
		"A broken metronome", "A water clock", "The antikythera mechanism",
		"An overclocking kit"
	};
	
	private static String[] robotWords = {
		"A Robot-in-a-Box kit", "A hefty thesaurus", "A fortune cookie", 
		"A parchment-stuffed bottle", "An oracle's crystal", "A talking toaster",
		"An analog computer", "An answer key", "An abandoned prototype",
		"Some ambitious monkeys", "A Turing machine"
	};
	
	private static String[] batteryWords = {
		"A solar panel", "A lemon and some wires", "A \ufb01rmware patch",
		"An old car battery", "A chemistry set", "A quick charger",
		"A miniature wind turbine", "Bottled lightning", "A capacitor",
		"A kite and key", "A Leyden jar", "A bit of charged amber",
		"A portable generator"
	};
	 
	private static String[] dataPacketWords = {
		"A shopping list", "A mysterious code fragment", "A well-worn notebook",
		"Kosh\u2019s data crystal", "A satellite intercept",
		"An old DAT tape", "A steganographic poster", "A ROM module",
		"A hex dump", "A strange shell script", "A filled-in crossword",
		"A stupendous hack", "An insecure terminal", "A rootkit",
		"A zero-day exploit", "A core dump"
	};
	
	private static String[] freezeWords = {
		"A globe of swirling snow", "A sliver of blue crystal",
		"A pair of warm gloves", "A soapstone fetish", "A cutting gale",
		"An endothermic catalyst", "A nippy mist", "A hoary zephyr",
		"A frosty beaker", "A tube of refrigerant", "A heat pump",
		"A vacuum flask"
	};
	
	private static String[] gemAdjectives = {
		"A jewel-crusted", "A gleaming", "An impossibly bright", "An intricate",
		"A diamond-studded", "A delicate", "An ancient",
		"A faviform", "A cortinate", "An adamantine"
	};
	
	private static String[] gemNouns = {
		"bauble", "trinket", "orb", "brooch", "pendant", "knickknack", "anklet", "bangle", "tiara", "stickpin", "ring", "scepter"
	};
	
	private static String[] bookAdjectives = {
		"A yellowed", "A blue-jacketed", "A musty old",
		"A leather-clad", "A long-lost", "A forbidden",
		"An illuminated", "An ancient", "An unread",
		"An unpublished", "A page-worn", "A well-loved"
	};
	
	private static String[] bookNouns = {
		"tome", "monograph", "folio", "treatise", "text", "dissertation",
		"travel brochure", "lexicon", "anthology", "comic book", "journal"
	};
	
	/**
	 * Three tile characters share the time texts. Any character not listed is logged and then
	 * throws AssertionError, so a transformed bonus must also appear here.
	 */
	private static String createBoonText(Orthografiend game, char boon) {
		String boonText;
		switch(boon) {
			case '\'': // fall-through
			case '~': // fall-through
			case '\"': boonText = pick(game, timeWords); break;
			case '@': boonText = pick(game, robotWords); break;
			case ']': boonText = pick(game, batteryWords); break;
			case '*': boonText = pick(game, freezeWords); break;
			case '{': boonText = pick(game, dataPacketWords); break;
			case ' ': boonText = pick(game, pointAdjectives) + ' ' + pick(game, pointNouns); break;
			case '$': boonText = pick(game, gemAdjectives) + ' ' + pick(game, gemNouns); break;
			case '%': boonText = pick(game, bookAdjectives) + ' ' + pick(game, bookNouns); break;
			case '?': boonText = "A diamond!"; break;
			default:
				Gdx.app.log("Treasures", "Unknown tile for boon text " + boon);
				throw new AssertionError();
		}
		
		return boonText;
	}
	
	/**
	 * Pick a treasure randomly.
	 * @param game the game
	 * @return the bonus tile of the randomly-selected treasure
	 */
	public static char pickTreasure(Orthografiend game, BoardRow boardRow, int row, int col) {
		Level level = game.session.getCurrentLevel();
		
		int sanity = 0;
		String boon = null;
		char bonusToApply;
		do {
			// Rolls 1 to 5 fall to the default case, a points treasure, so the odds are 5 in 13
			// for points, 2 in 13 for gems and 1 in 13 for each other bonus.
			int pick = random(game, 1, 13);
			// after too many failed attempts, fall back to a points treasure
			if (sanity++ > 100) {
				pick = 1;
				boon = createBoonText(game, ' ');
			}
			
			// Categories skipped for the variant or the gem cap leave boon null and bonusToApply '
			// ', so the loop draws again.
			bonusToApply = ' ';
			switch (pick) {
				case 6:
					if (game.session.getVariant() != Variant.TIMELESS) {
						boon = createBoonText(game, '\'');
						bonusToApply = '\'';
					}
				break;
				case 7:
					boon = createBoonText(game, '@');
					bonusToApply = '@';
				break;
				case 8:
					boon = createBoonText(game, '*');
					bonusToApply = '*';
				break;
				case 9:
				case 10:
					if (game.player.getGemCount() < PlayerState.MAX_GEMS) {
						boon = createBoonText(game, '$');
						bonusToApply = '$';
					}
				break;
				case 11:
					if (game.session.getVariant() != Variant.EIDETIC) {
						boon = createBoonText(game, '%');
						bonusToApply = '%';
					}
				break;
				case 12:
					boon = createBoonText(game, ']');
					bonusToApply = ']';
				break;
				case 13:
					boon = createBoonText(game, '{');
					bonusToApply = '{';
				break;
				default:
					if (level.isTreasureAvailable(' ')) {
						boon = createBoonText(game, ' ');
					}
				break;
			}
			
			final char txBonus = level.transformTreasure(bonusToApply);
			if (txBonus != bonusToApply) {
				bonusToApply = txBonus;
				// A transformed bonus gets fresh text with a pirate exclamation in front, for
				// example "Arrr! " followed by the new object's text.
				boon = pick(game, pirateAdjectives) + createBoonText(game, bonusToApply);
			}
			
			// Points treasures are checked only in the default case, so the availability and
			// duplicate checks here apply to bonus tiles. A negative row skips the duplicate
			// check.
			if (bonusToApply != ' ') {
				if (!level.isTreasureAvailable(bonusToApply)) {
					boon = null;
				} else if (row>=0) {
					for (int i=2; i < 9; ++i) {
						if (boardRow.getBonus(i) == bonusToApply) {
							boon = null;
							break;
						}
					}
				}
			}
			
		} while (boon==null);
		
		game.effects.createFloatText(boon, 0, null, 0, UIScreenBase.HEAD_COLOR).start();
		
		return bonusToApply;
	}
	
	private static String pick(Orthografiend game, String[] words) {
		// Uniform choice over the whole array using the same generator as random.
		return words[game.mpRandom.nextInt(words.length)];
	}
}
