package ca.lanlano.ortho.gameplay.bonus;

import ca.lanlano.ortho.Orthografiend;

/**
 * Base class for bonuses that are computed at the end of a round. The subclass
 * should determine the number of items qualifying for the bonus when
 * {@link AbstractEndOfLevelBonus#test() test} is invoked, and return
 * <code>true</code> only if the number of qualifying items is non-zero. This
 * count should be passed to {@link
 * #setItemCount(int) setItemCount}.
 */
public abstract class AbstractEndOfLevelBonus {

	protected Orthografiend game;
	private int count;
	private String desc;
	private int value;

	/**
	 * Creates a custom computed bonus (e.g. a bonus that cannot be represented
	 * on its own as a non-negative number of times X points). Use this instead
	 * of
	 * {@link #AbstractEndOfLevelBonus(Orthografiend, java.lang.String, int) the other constructor}
	 * if you have to use a custom calculation.
	 *
	 * @param game will be used to display the bonus and apply points
	 */
	public AbstractEndOfLevelBonus(Orthografiend game) {
		this.game = game;
	}

	/**
	 * Creates an instance that will compute a bonus by multiplying a value by
	 * the number of qualifying items returned when the test is run.
	 *
	 * @param game will be used to display the bonus and apply points
	 * @param desc a short description of the item being counted to compute the
	 * bonus (for example, "Gems")
	 * @param pointValuePerItem the number of points to award per item
	 */
	public AbstractEndOfLevelBonus(Orthografiend game, String desc, int pointValuePerItem) {
		this.game = game;
		this.desc = desc;
		this.value = pointValuePerItem;
	}

	/**
	 * Called from the {@link AbstractEndOfLevelBonus#test() test} method to set
	 * the item count (the number of qualifying items that were found).
	 *
	 * @param count the number of items
	 */
	protected void setItemCount(int count) {
		this.count = count;
	}

	/**
	 * This applies the bonus. You must override it if you have created a custom
	 * computed bonus. It will award points for the total number of items
	 * counted multiplied by the point bonus per item when the instance was
	 * constructed.
	 *
	 * @param bonusIndex the index of the bonus when multiple bonuses of this
	 * type will be delivered simultaneously
	 */
	public void apply(int bonusIndex) {
		// Nothing is shown when there are no qualifying items or the per-item value is zero, so
		// custom bonuses built with the single-argument constructor (value 0) show nothing unless
		// apply is overridden.
		if (count == 0 || value == 0) {
			return;
		}

		int totalPoints = value * count;
		String text;
		// A count of one shows only the total, e.g. "Gems in stash: +50 points"; three gems give
		// "Gems in stash: 3 × 50 = 150 points".
		if (count > 1) {
			text = desc + ": " + count + " \u00D7 " + value + " = " + totalPoints + " point" + (totalPoints == 1 ? "" : "s");
		} else {
			text = desc + ": +" + totalPoints + " point" + (totalPoints == 1 ? "" : "s");
		}

		// Each simultaneous bonus floats one second after the previous one: index 0 at 1s, index 2
		// at 3s, so their texts do not overlap.
		float delay = 1 + 1f * bonusIndex;
		game.effects.floatText(text, delay, game.sounds.pointBonus, totalPoints);
	}

	/**
	 * The test method must be implemented by each subclass. The subclass
	 * determines whether the bonus is qualified for, and how many times,
	 * then stores this information for use when the bonus is applied.
	 *
	 * @return <code>true</code> if the bonus applies
	 */
	public abstract boolean test();

	/**
	 * Awarded when the level is completed on the first attempt.
	 */
	public static class FirstAttemptBonus extends AbstractEndOfLevelBonus {

		public FirstAttemptBonus(Orthografiend game) {
			super(game, "First attempt", 10);
		}

		@Override
		public boolean test() {
			// A levelAttempts of zero counts as the first attempt and yields a single item worth
			// 10 points.
			int count = (game.player.stats.levelAttempts == 0) ? 1 : 0;
			setItemCount(count);
			return (count > 0);
		}
	}

	/**
	 * Awards points for each point scored beyond the level's trophy goal.
	 */
	public static class OverGoalBonus extends AbstractEndOfLevelBonus {

		public OverGoalBonus(Orthografiend game) {
			super(game, "Over goal", 5);
		}

		@Override
		public boolean test() {
			boolean test = false;
			int goal = game.session.getCurrentLevel().getTrophyPointGoal();
			// A negative goal means the level has no trophy goal, so the count is left unchanged.
			if (goal >= 0) {
				// The count may be negative when the score is under the goal; test then returns
				// false, so apply is not expected to run with it.
				int over = game.player.getScoreThisRound() - goal;
				setItemCount(over);
				if (over > 0) {
					test = true;
				}
			}
			return test;
		}
	}

	/**
	 * Awards points for each gem left in the player's stash.
	 */
	public static class UnspentGemsBonus extends AbstractEndOfLevelBonus {

		public UnspentGemsBonus(Orthografiend game) {
			super(game, "Gems in stash", 50);
		}

		@Override
		public boolean test() {
			int gems = game.player.getGemCount();
			setItemCount(gems);
			return gems > 0;
		}
	}

	/**
	 * Awards points for each second left on the timer.
	 */
	public static class UnusedTimeBonus extends AbstractEndOfLevelBonus {

		public UnusedTimeBonus(Orthografiend game) {
			super(game, "Seconds left", 1);
		}

		@Override
		public boolean test() {
			// Rounds up so any fraction of a second left still scores: 0.2 seconds remaining
			// counts as 1.
			int over = (int) Math.ceil(game.gameScreen.timer.getTime());
			setItemCount(over);
			return over > 0;
		}
	}
}
