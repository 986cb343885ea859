package ca.lanlano.gdx.stage2d;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

/**
 * An invisible, untouchable gap for layouts such as a vertical group. The
 * size may be negative, which pulls the next actor back. A spacer made with
 * only a height is 0 wide.
 */
public class Spacer extends Widget {

	private final float prefWidth, prefHeight;

	public Spacer(float height) {
		this(0f, height);
	}

	public Spacer(float width, float height) {
		// The preferred size is kept apart from the actor's size, so it stays the same when a
		// layout resizes the spacer.
		prefWidth = width;
		prefHeight = height;
		setSize(width, height);
		// Disabled touch means the gap never takes touches from actors behind it.
		setTouchable(Touchable.disabled);
	}

	@Override
	public float getPrefWidth() {
		return prefWidth;
	}

	@Override
	public float getPrefHeight() {
		return prefHeight;
	}
}
