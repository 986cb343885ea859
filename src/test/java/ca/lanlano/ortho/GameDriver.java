package ca.lanlano.ortho;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.math.Vector2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the game as a person would: starts MainActivity, lets frames pass, taps actors and reads what a screen shows. */
final class GameDriver {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final Orthografiend game;

	private GameDriver(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		this.game = activity.game;
	}

	/** Starts the game and lets it run to its title screen. */
	static GameDriver launch() {
		GameDriver d = new GameDriver(Robolectric.buildActivity(MainActivity.class).setup());
		d.frames(3f);
		return d;
	}

	/** Lets the given number of seconds of frames pass. */
	void frames(float seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** The stage of the current screen. */
	Stage stage() {
		return stageOf(game.getScreen());
	}

	static Stage stageOf(Screen screen) {
		return (Stage) field(screen, "stage");
	}

	/** The value of a field of the object (or of its superclasses), such as a screen's button that shows no text. */
	static Object field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name + " on " + owner);
	}

	/**
	 * Lets frames pass in step with the wall clock (which the game reads for some waits) until the
	 * condition holds; fails after the given seconds.
	 */
	void await(String what, BooleanSupplier condition, float seconds) {
		for (float t = 0; !condition.getAsBoolean(); t += 0.1f) {
			if (t > seconds) throw new AssertionError("timed out waiting for " + what + "; showing " + texts());
			frames(0.1f);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of every visible label on the current screen. */
	List<String> texts() {
		List<String> out = new ArrayList<>();
		for (Label l : labels(stage().getRoot(), new ArrayList<>())) out.add(l.getText().toString());
		return out;
	}

	private static List<Label> labels(Group g, List<Label> out) {
		for (Actor a : g.getChildren()) {
			if (!a.isVisible() || a.getColor().a == 0) continue;
			if (a instanceof Label) out.add((Label) a);
			if (a instanceof Group) labels((Group) a, out);
		}
		return out;
	}

	/** The visible label showing exactly this text. */
	Label label(String text) {
		for (Label l : labels(stage().getRoot(), new ArrayList<>())) {
			if (text.contentEquals(l.getText())) return l;
		}
		throw new AssertionError("no label \"" + text + "\" in " + texts());
	}

	/** Taps the label with this text, then lets a second pass. */
	void tap(String text) {
		tap(label(text));
		frames(1f);
	}

	/** Touches the centre of the actor and lifts. */
	void tap(Actor a) {
		Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
		a.getStage().stageToScreenCoordinates(p);
		Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
		Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
	}

	/** Presses on the actor's centre, drags it by the given distance on its stage in a few steps, and lifts. */
	void drag(Actor a, float dx, float dy) {
		Vector2 from = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
		Stage s = a.getStage();
		Vector2 p = s.stageToScreenCoordinates(from.cpy());
		Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
		for (int i = 1; i <= 4; i++) {
			p = s.stageToScreenCoordinates(new Vector2(from.x + dx * i / 4, from.y + dy * i / 4));
			Gdx.input.getInputProcessor().touchDragged((int) p.x, (int) p.y, 0);
		}
		Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
	}

	/** Presses and releases a key. */
	void key(int keycode) {
		Gdx.input.getInputProcessor().keyDown(keycode);
		Gdx.input.getInputProcessor().keyUp(keycode);
	}
}
