package ca.lanlano.ortho;

import ca.lanlano.ortho.gameplay.arcade.ArcadeSession;

import com.badlogic.gdx.math.MathUtils;

import java.util.Collections;

/**
 * Diamond currency management class.
 */
public final class Diamonds {

	private Orthografiend game;
	
	/**
	 * Masks XORed with the stored diamond count and purchase flags. Changing either makes every
	 * existing saved value read back differently.
	 */
	private static final int OBF_COUNT = 0xdeadbeef;
	private static final long OBF_FLAGS = 0xfadedabefadebabeL;

	public Diamonds(Orthografiend game) {
		this.game = game;
	}

	/**
	 * Returns the player's current diamond count.
	 * @return the current number of gem points held by the player
	 */
	public int getCount() {
		// When the key is missing, the default equals the mask, which unmasks to 0 diamonds.
		int x = game.prefs.getInteger("cindex", OBF_COUNT);
		return saveHelperDiamondCount(x);
	}
	
	/**
	 * Reverses the stored encoding: XOR with the mask, then bit-reverse. Any result outside 0..MAX
	 * is treated as 0, so a damaged value yields no diamonds rather than a huge balance.
	 */
	public static int saveHelperDiamondCount(int x) {
		x ^= OBF_COUNT;
		x = Integer.reverse(x);
		if(x < 0 || x > MAX) return 0;
		return x;
	}
	
	/**
	 * Counts the set bits in the unmasked flag word. This is the number of upgrades recorded as
	 * purchased.
	 */
	public static int saveHelperPurchaseCount(long f) {
		f = Long.reverse(f ^ OBF_FLAGS);
		return Long.bitCount(f);
	}
	
	public void setCount(int newValue) {
		// Values above MAX are clamped to MAX before they are stored.
		if(newValue > MAX) newValue = MAX;
		
		// The achievement check uses the clamped value, so any balance of 50 or more qualifies.
		if(newValue >= 50) {
			game.cloud.awardAchievement(CloudServices.ACH_ALLOTROPY);
		}
		
		if(newValue < 0) {
			// A negative request is stored as a random negative number. getCount maps it back to
			// 0.
			newValue = -MathUtils.random(6, 2147483641);
		}
		// The encoding is the exact inverse of saveHelperDiamondCount: reverse the bits first,
		// then XOR. Keep this order.
		newValue = Integer.reverse(newValue);
		newValue ^= OBF_COUNT;
		game.prefs.putInteger("cindex", newValue);
		// Writes a random value under "diamonds" on every save; the real count lives under
		// "cindex".
		game.prefs.putInteger("diamonds", MathUtils.random(0, 2147483646));
		game.prefs.flush();
		getCount();
	}
	
	/**
	 * Removes points from the player's gem balance.
	 * @param points the number of points to remove
	 * @return {@code true} if the deduction succeeded;
	 * {@code false} if the amount was not positive or the deduction
	 * would have left a negative balance
	 */
	public boolean spend(int points) {
		// Rejects zero and negative amounts, so spend can never raise the balance.
		if(points <= 0) return false;
		
		int x = getCount();
		if(points > x) return false;
		
		x -= points;
		setCount(x);
		
		return true;
	}
	
	/**
	 * Gives a reward of gem points to the player.
	 * @param reason the reason for the award
	 * @return {@code true} if the points were awarded; {@code false}
	 * if the points could not be awarded (because that reason has
	 * been used before or because the player's balance is already
	 * at the maximum)
	 */
	public boolean award(int reason) {
		int x = getCount();
		// At MAX the award is refused before its once-per-puzzle marker is consumed.
		if(x == MAX) return false;

		boolean granted = false;
		
		// Reasons below Integer.MAX_VALUE are limited to one award per puzzle number. AW_FOUND
		// skips that check.
		if(reason < Integer.MAX_VALUE) {
			String key = "tile-cache-cindex-" + reason;
			long p = WotDTime.getCurrentPuzzleNumber();
			long q = game.prefs.getLong(key);
			// Grants only when the current puzzle number is newer than the last one recorded for
			// this reason. The missing key reads as 0.
			if(p > q) {
				game.prefs.putLong(key, p);
				granted = true;
			}
		} else {
			granted = true;
		}
		
		if(granted) {
			x = game.prefs.getInteger("total-awarded") + 1;
			game.prefs.putInteger("total-awarded", x);
			// On the first award ever, an item on the title screen is marked as newly unlocked.
			if(x == 1) {
				game.titleScreen.markNewlyUnlocked(4);
			}

			// Every award adds exactly one diamond, whatever the reason.
			setCount(getCount() + 1);

			game.cloud.trackAnalyticsEvent("D: Earned", Collections.singletonMap("Reason", String.valueOf(reason)));
		}
		
		return granted;
	}
	
	public boolean isUsable(Upgrade u) {
		// Upgrades count only during an arcade session, even when they have been bought.
		return (game.session != null && game.session instanceof ArcadeSession) ?
			isPurchased(u) :
			false;
	}

	public boolean isPurchased(Upgrade u) {
		long f = game.prefs.getLong("gpu-flags", OBF_FLAGS);
		f = Long.reverse(f ^ 0xfadedabefadebabeL);
		// One bit per Upgrade ordinal. For example, ordinal 3 gives the mask 0b1000.
		long bit = 1 << u.ordinal();
		return (f & bit) == bit;
	}

	/**
	 * Purchase the specified upgrade.
	 * @param u the upgrade to purchase
	 * @return true if successful; false if its prerequisite is missing,
	 * it was already purchased, or it was too expensive
	 */
	public boolean purchase(Upgrade u) {
		// An upgrade whose prerequisite has not been bought cannot be purchased.
		if(u.getPrerequisite() != null) {
			if(!isPurchased(u.getPrerequisite())) return false;
		}
		long f = game.prefs.getLong("gpu-flags", OBF_FLAGS);
		f = Long.reverse(f ^ 0xfadedabefadebabeL);
		long bit = 1 << u.ordinal();
		if((f & bit) != 0) return false;
		int cost = u.getCost();
		int funds = getCount();
		if(funds < cost) return false;
		// Diamonds are deducted before the flag is saved. A failure between the two writes leaves
		// the diamonds spent without the upgrade.
		setCount(funds - cost);
		
		// Encodes in the opposite order to decoding: bit-reverse, then XOR.
		f = Long.reverse(f | bit) ^ 0xfadedabefadebabeL;
		game.prefs.putLong("gpu-flags", f);
		game.prefs.putInteger("upgrades", MathUtils.random(0, 2147483646));
		game.analytics.upgradePurchase(u);
		return true;
	}
	
	/**
	 * Clears all purchases and refunds by resetting the balance to the lifetime total of awards,
	 * so diamonds already spent come back.
	 */
	public void reset() {
		game.prefs.putLong("gpu-flags", OBF_FLAGS);
		setCount(game.prefs.getInteger("total-awarded"));
	}
	
	public static void awardPerformanceDiamond(Orthografiend game) {
		// The effects only play on the game screen, but the sound plays whenever the award
		// succeeds.
		if(game.diamonds.award(Diamonds.AW_PERFORMANCE)) {
			if(game.getScreen() == game.gameScreen) {
				game.effects.flyToGems(game.textures.byName("diamond"), 4, game.gameScreen.getCurrentRow());
				game.effects.floatText("Awarded performance diamond!");
			}
			game.sounds.diamond.play();
		}
	}

	/**
	 * Upper bound on the balance, enforced by both setCount and saveHelperDiamondCount.
	 */
	private static final int MAX = 99999;
	
	/** Awarded without the once-per-puzzle limit */
	public static final int AW_FOUND = Integer.MAX_VALUE;

	/** Gave a diamond for finding the treasure */
	public static final int	AW_TREASURE = 4;

	/** Gave a diamond for playing word of the day */
	public static final int	AW_PLAY_WOTD = 2;

	/** Gave a diamond for multiplay */
	public static final int	AW_PLAY_MP = 3;
	
	/** Filled up all four gems in the bonus row */
	public static final int	AW_GEMS_FULL = 1;

	public static final int	AW_L20 = 6;

	/** Gave a diamond for performance */
	public static final int	AW_PERFORMANCE = 5;
	
	/** Entered a word on a special tile */
	public static final int	AW_MAGIC_WORD = 7;
	
	public static final int	AW_L7 = 8;
	
	public static final int	AW_L14 = 9;
}
