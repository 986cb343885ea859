package ca.lanlano.ortho;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Scaling;

/**
 * The full-screen background pictures drawn behind the screens. There are {@value #COUNT}
 * numbered backgrounds and one for the network screens.
 * <p>
 * Each background is one image in the resolution group's background folder, the folder of the
 * letter tray picture: for the texture base {@code "gfx/128/"} these are
 * {@code gfx/bkg128/bg0.png} to {@code gfx/bkg128/bg26.png} and {@code gfx/bkg128/network.png}
 * (likewise under {@code gfx/bkg256/}). An image is loaded the first time it is shown and kept
 * until {@link #dispose()}.
 * <p>
 * A stage holds at most one background, behind all its other actors, filling the stage while
 * keeping the picture's proportions (the overflow is cut off). The amount given to
 * {@link #addBackgroundToStage(Stage, float)} is the picture's opacity over the screen's black,
 * so smaller amounts give a darker background.
 */
public class BackgroundArt implements Disposable {

	/** The number of numbered backgrounds; valid indices are 0 to COUNT - 1. */
	public static final int COUNT = 27;

	/** The index used for the network background in the texture cache. */
	private static final int NETWORK = -1;

	private final String folder;
	private final IntMap<Texture> textures = new IntMap<>();
	/**
	 * Background 0 is shown until changeBackground is first called.
	 */
	private int current = 0;

	/**
	 * @param textureBase the resolution group's texture folder, such as {@code "gfx/128/"}
	 */
	public BackgroundArt(String textureBase) {
		// For example, "gfx/128/" becomes "gfx/bkg128/".
		folder = textureBase.replace("gfx/", "gfx/bkg");
	}

	/**
	 * Selects the background that later calls to {@link #addBackgroundToStage(Stage)} show.
	 *
	 * @param index a background index from 0 to {@value #COUNT} - 1
	 */
	public void changeBackground(int index) {
		// The index is stored unchecked; clampArt brings an outside value into range.
		current = index;
	}

	/**
	 * Puts the selected background behind everything on the stage, at full strength.
	 */
	public void addBackgroundToStage(Stage stage) {
		addBackgroundToStage(stage, 1f);
	}

	/**
	 * Puts the selected background behind everything on the stage, dimmed.
	 *
	 * @param amount the background's opacity, from 0 (black) to 1 (full strength)
	 */
	public void addBackgroundToStage(Stage stage, float amount) {
		install(stage, texture(current), amount);
	}

	/**
	 * Puts the network screens' background behind everything on the stage, at full strength. The
	 * selected background is unchanged.
	 */
	public void addNetworkBackground(Stage stage) {
		install(stage, texture(NETWORK), 1f);
	}

	/**
	 * Clamps a background index into the valid range.
	 *
	 * @return n clamped to 0 to {@value #COUNT} - 1
	 */
	public static int clampArt(int n) {
		return MathUtils.clamp(n, 0, COUNT - 1);
	}

	@Override
	public void dispose() {
		// After disposal the cache is emptied, so a later show reloads the image instead of
		// drawing a disposed texture.
		for (Texture t : textures.values()) {
			t.dispose();
		}
		textures.clear();
	}

	private Texture texture(int index) {
		Texture t = textures.get(index);
		if (t == null) {
			// NETWORK is negative, so it can never collide with a numbered background in the
			// cache.
			String name = (index == NETWORK) ? "network" : "bg" + index;
			t = new Texture(Gdx.files.internal(folder + name + ".png"));
			t.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			textures.put(index, t);
		}
		return t;
	}

	/** Reuses the stage's background actor, or adds one at the back of the stage. */
	private static void install(Stage stage, Texture texture, float amount) {
		Backdrop backdrop = null;
		// The backdrop need not still be child 0 once other actors have been inserted at the
		// front, so every child is searched.
		for (Actor a : stage.getRoot().getChildren()) {
			if (a instanceof Backdrop) {
				backdrop = (Backdrop) a;
			}
		}
		if (backdrop == null) {
			backdrop = new Backdrop();
			stage.getRoot().addActorAt(0, backdrop);
		}
		backdrop.texture = texture;
		// This opacity is multiplied by parentAlpha in draw; over the black screen, 0.5 shows the
		// picture at half brightness.
		backdrop.getColor().a = amount;
		// Moves the reused backdrop behind any actors inserted in front of it since it was
		// installed.
		backdrop.toBack();
	}

	/** Draws one picture over the whole stage, whatever the stage's units. */
	private static final class Backdrop extends Actor {
		Texture texture;

		Backdrop() {
			// Because it takes no touches, input reaches the stage and the actors drawn above it.
			setTouchable(Touchable.disabled);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			Stage stage = getStage();
			float sw = stage.getWidth();
			float sh = stage.getHeight();
			// The bounds follow the stage on every frame, so a resized stage is still covered.
			setBounds(0, 0, sw, sh);
			// Fill scales the picture until it covers both sides. For example, a 1024 by 512
			// picture on an 11 by 22 stage becomes 44 by 22 and is drawn at x = (11 - 44) / 2 =
			// -16.5, so the sides are cut off.
			Vector2 size = Scaling.fill.apply(texture.getWidth(), texture.getHeight(), sw, sh);
			float w = size.x;
			float h = size.y;
			batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);
			batch.draw(texture, (sw - w) / 2, (sh - h) / 2, w, h);
		}
	}
}
