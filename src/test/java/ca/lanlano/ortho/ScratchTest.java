package ca.lanlano.ortho;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ca.lanlano.ortho.gameplay.words.Puzzle;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	void show(GameDriver d, String tag) {
		System.out.println("### " + tag + ": " + d.game.getScreen().getClass().getSimpleName() + " " + d.texts());
	}
	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
			catch (NoSuchFieldException e) {} catch (IllegalAccessException e) { throw new AssertionError(e); }
		}
		throw new AssertionError(name);
	}
	@Test
	public void explore() {
		GameDriver d = GameDriver.launch();
		d.game.prefs.putInteger("tutorial-level", 0);
		d.tap("Play");
		d.tap("Normal");
		show(d, "inter");
		d.tap((Actor) field(d.game.interstitialScreen, "nextButton")); d.frames(1f);
		show(d, "after next");
		d.frames(5f);
		show(d, "after 5");
		GameScreen gs = d.game.gameScreen;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 9; i++) sb.append(gs.tray.getLetterTile(i).getLetter());
		Puzzle p = (Puzzle) field(gs, "puzzle");
		System.out.println("### tray " + sb + " puzzle " + p + " " + p.getSolutions());
		int row = gs.getCurrentRow();
		StringBuilder bon = new StringBuilder();
		for (int i = 0; i < 9; i++) bon.append(gs.board.getRow(row).getBonus(i));
		System.out.println("### row " + row + " bonuses [" + bon + "] time " + gs.timer.getTime() + " score " + d.game.player.getScore() + " gems " + d.game.player.getGemCount());
		String w = p.getSolutions().iterator().next();
		for (char c : w.toCharArray()) { int i = gs.tray.findAvailableLetterTile(c); d.tap(gs.tray.getLetterTile(i)); d.frames(0.1f);}
		show(d, "typed " + w);
		System.out.println("### row text " + gs.board.getRow(row).asCharSequence());
		d.tap((Actor) field(gs.tray, "submit")); d.frames(1f);
		show(d, "submitted");
		System.out.println("### row " + gs.getCurrentRow() + " time " + gs.timer.getTime() + " score " + d.game.player.getScore() + " gems " + d.game.player.getGemCount());
		long t0 = System.currentTimeMillis();
		d.frames(70f);
		System.out.println("### 70s of frames took ms " + (System.currentTimeMillis() - t0));
		show(d, "after 70");
		d.frames(5f);
		show(d, "after 75");
	}
}
