package ca.lanlano.ortho;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
		// Each launch is a new process: the ad server, set up once per process, starts afresh.
		ca.lanlano.gdx.ads.AdServer.setPlatformAdServer(null);
		return open();
	}

	private static GameDriver open() {
		GameDriver d = new GameDriver(Robolectric.buildActivity(MainActivity.class).setup());
		// Three seconds of frames are enough to reach the title screen.
		d.frames(3f);
		return d;
	}

	/** From the title screen, with the tutorial played in an earlier game: Play, Normal, then past the level-1 instructions into the game. */
	void startNormalGame() {
		game.prefs.putInteger("tutorial-level", 0);
		tap("Play");
		tap("Normal");
		tapButton("Let\u2019s Play!");
	}

	/** Lets the given number of seconds of frames pass. */
	void frames(float seconds) {
		// Frames are driven by the Robolectric main looper. The seconds become whole milliseconds,
		// so any fraction below 1 ms is dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** Leaves the app (its activity is destroyed) and starts it again; the preferences stay. */
	GameDriver relaunch() {
		// Unlike reopen, this goes through launch, which resets the ad server as a new process
		// would.
		controller.pause().stop().destroy();
		return launch();
	}

	/** Leaves the app and opens it again in the same process, whose ad server stays. */
	GameDriver reopen() {
		controller.pause().stop().destroy();
		return open();
	}

	/**
	 * Lets frames pass in step with the wall clock (which the game reads for some waits, and by which
	 * work on other threads, such as a download, arrives) until the condition holds; fails after 20 s.
	 */
	void until(BooleanSupplier condition) {
		// The limit is 20 s of wall time. Each round passes 0.1 s of frames and sleeps 0.1 s, so
		// game time and wall time advance together.
		for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + game.getScreen() + " showing " + texts());
			frames(0.1f);
			try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Lets frames pass until a label shows this text. */
	void untilShown(String text) {
		until(() -> texts().contains(text));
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
		// Walks up the class chain; the first class that declares the name wins, so a subclass
		// field hides a superclass field with the same name.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// Needed for the private fields of screens and actors.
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

	/** The text of every visible label on the current screen. */
	List<String> texts() {
		List<String> out = new ArrayList<>();
		for (Label l : labels(stage().getRoot(), new ArrayList<>())) out.add(l.getText().toString());
		return out;
	}

	private static List<Label> labels(Group g, List<Label> out) {
		for (Actor a : g.getChildren()) {
			// Hidden and fully transparent actors are skipped together with all of their children.
			if (!a.isVisible() || a.getColor().a == 0) continue;
			if (a instanceof Label) out.add((Label) a);
			if (a instanceof Group) labels((Group) a, out);
		}
		return out;
	}

	/** The visible label showing exactly this text. */
	Label label(String text) {
		for (Label l : labels(stage().getRoot(), new ArrayList<>())) {
			// contentEquals compares the label's text directly, without turning it into a String
			// first.
			if (text.contentEquals(l.getText())) return l;
		}
		throw new AssertionError("no label \"" + text + "\" in " + texts());
	}

	/** Taps the label with this text, then lets a second pass. */
	void tap(String text) {
		tap(label(text));
		frames(1f);
	}

	/** Taps the button whose caption is this text (a button with its caption label after it in one group, as on the interstitial), then lets a second pass. */
	void tapButton(String caption) {
		Label l = label(caption);
		Group g = l.getParent();
		// Searches backward from the caption for the nearest earlier PushButton in the same group.
		for (int i = g.getChildren().indexOf(l, true) - 1; i >= 0; i--) {
			if (g.getChildren().get(i) instanceof ca.lanlano.ortho.ui.PushButton) {
				tap(g.getChildren().get(i));
				frames(1f);
				return;
			}
		}
		throw new AssertionError("no button captioned \"" + caption + "\"");
	}

	/** Touches the centre of the actor and lifts. */
	void tap(Actor a) {
		// The centre is turned into stage coordinates and then into screen coordinates, which is
		// what the input processor expects.
		Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
		a.getStage().stageToScreenCoordinates(p);
		Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
		Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
	}

	/** Types the text key by key, as on a keyboard (letters also give their key codes). */
	void type(String text) {
		for (char c : text.toCharArray()) {
			// Letter key codes run A to Z in order, so 'c' gives Keys.A + 2, which is Keys.C. Any
			// other character sends key code 0.
			int keycode = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ? com.badlogic.gdx.Input.Keys.A + Character.toUpperCase(c) - 'A' : 0;
			Gdx.input.getInputProcessor().keyDown(keycode);
			Gdx.input.getInputProcessor().keyTyped(c);
			Gdx.input.getInputProcessor().keyUp(keycode);
		}
	}

	/** Presses on the actor's centre, drags it by the given distance on its stage in a few steps, and lifts. */
	void drag(Actor a, float dx, float dy) {
		Vector2 from = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
		Stage s = a.getStage();
		Vector2 p = s.stageToScreenCoordinates(from.cpy());
		Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
		for (int i = 1; i <= 4; i++) {
			// Four equal steps, so dx = -2 moves to -0.5, -1, -1.5 and then -2 from the start.
			p = s.stageToScreenCoordinates(new Vector2(from.x + dx * i / 4, from.y + dy * i / 4));
			Gdx.input.getInputProcessor().touchDragged((int) p.x, (int) p.y, 0);
		}
		// The touch is lifted at the last dragged point.
		Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
	}

	/** Presses and releases a key. */
	void key(int keycode) {
		Gdx.input.getInputProcessor().keyDown(keycode);
		Gdx.input.getInputProcessor().keyUp(keycode);
	}
	/** The first visible actor of this type on the current screen. */
	<T extends Actor> T find(Class<T> type) {
		T found = find(stage().getRoot(), type, null);
		if (found == null) throw new AssertionError("no " + type.getSimpleName() + " on " + game.getScreen());
		return found;
	}

	/** The visible image showing the atlas region of this name, or null when none shows it. */
	Image image(String region) {
		// Regions are compared by identity with the region the atlas returns for this name.
		return find(stage().getRoot(), Image.class, game.textures.byName(region));
	}

	private static <T extends Actor> T find(Group g, Class<T> type, TextureRegion region) {
		for (Actor a : g.getChildren()) {
			if (!a.isVisible()) continue;
			// The region test casts to Image, so a region is only passed when looking for an
			// Image.
			if (type.isInstance(a) && (region == null || ((Image) a).getDrawable() instanceof TextureRegionDrawable
					&& ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion() == region)) return type.cast(a);
			if (a instanceof Group) {
				T t = find((Group) a, type, region);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Touches the current screen at this point of its stage and lifts. */
	void tapAt(float stageX, float stageY) {
		Vector2 p = stage().stageToScreenCoordinates(new Vector2(stageX, stageY));
		Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
		Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
	}
}
