package ca.lanlano.gdx.stage2d.actions;

public class CompoundEffect extends Effect {

	private int active;
	private Effect[] effects;

	public CompoundEffect(Effect... effects) {
		this.effects = effects;
	}

	/**
	 * Starts each child when the one before it finishes, and finishes the compound after the last.
	 */
	private final EffectListener chain = new EffectListener() {
		@Override
		public void effectCancelled(Effect effect) {
		}

		@Override
		public void effectFinished(Effect effect) {
			if (++active < effects.length) {
				effects[active].addListener(this);
				effects[active].start();
			} else {
				onEffectFinished();
				dispose();
				fireEffectFinished();
			}
		}
	};

	@Override
	protected void createEffect() {
		// The children run one after another, from the first; the active index selects the child
		// that is cancelled along with the compound.
		active = 0;
		if (effects.length > 0) {
			effects[0].addListener(chain);
			effects[0].start();
		}
	}

	@Override
	protected void onEffectFinished() {
		// An index of -1 marks the compound as finished, so no child is cancelled after that.
		active = -1;
	}

	@Override
	protected void onEffectCancelled() {
		if (active >= 0) {
			effects[active].cancel();
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("CompoundEffect{");
		for(Effect e : effects) {
			b.append(e);
		}
		b.append("}: ");
		b.append(super.toString());
		return b.toString();
	}
}
