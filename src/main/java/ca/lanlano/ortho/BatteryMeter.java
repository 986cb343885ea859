package ca.lanlano.ortho;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

/**
 * Shows the charge of the player's robot battery on the game and bonus round screens, which are 11
 * units wide. The meter is a battery icon followed by a bar, centred across the screen; the
 * screens set only its height on the stage.
 * <p>
 * It draws the board's battery bonus cell ({@link TextureKit#boardBatteryBonus}) as the icon and
 * the trophy bar's {@code trophy-bg} and {@code trophy-fill} regions as the bar's track and
 * charge. The charge is tinted red below a quarter, the level at which the robot reports a low
 * battery. An animated change moves at one full charge per second.
 */
public class BatteryMeter extends Actor {

	private static final float HEIGHT = 0.5f;
	private static final float ICON_SIZE = 0.5f;
	private static final float BAR_WIDTH = 2f;
	private static final float BAR_HEIGHT = 0.25f;
	private static final float LOW = 0.25f;
	private static final float SPEED = 1f;

	private final TextureRegion icon, track, fill;

	/** The level drawn now and the level it is moving to, both 0 to 1. */
	private float shown, target;

	public BatteryMeter(Orthografiend game) {
		icon = game.textures.boardBatteryBonus;
		track = game.textures.byName("trophy-bg");
		fill = game.textures.byName("trophy-fill");
		setSize(ICON_SIZE + BAR_WIDTH, HEIGHT);
		// Centres the 2.5-unit meter on the 11-unit row: x = (11 - 2.5) / 2 = 4.25.
		setX((Orthografiend.ROW_WIDTH - getWidth()) / 2);
		setTouchable(Touchable.disabled);
	}

	/**
	 * Shows the current player's battery level at once, without animating.
	 */
	public void resetForRound(Orthografiend game) {
		// Setting both levels skips any animation left over from the previous round.
		shown = target = game.player.getRobotBatteryLevel();
	}

	/**
	 * Moves the shown level smoothly to a new level.
	 *
	 * @param level the new battery level, from 0 to 1
	 */
	public void animateLevel(float level) {
		target = level;
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		float step = SPEED * delta;
		// Snapping once the gap is within one step keeps the level from overshooting and
		// flickering around the target. At 60 frames a second, a step is about 0.017.
		if (Math.abs(target - shown) <= step) {
			shown = target;
		} else {
			shown += (target > shown) ? step : -step;
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		Color c = getColor();
		float a = c.a * parentAlpha;
		float x = getX();
		float y = getY();
		batch.setColor(c.r, c.g, c.b, a);
		batch.draw(icon, x, y + (HEIGHT - ICON_SIZE) / 2, ICON_SIZE, ICON_SIZE);

		float bx = x + ICON_SIZE;
		float by = y + (HEIGHT - BAR_HEIGHT) / 2;
		batch.draw(track, bx, by, BAR_WIDTH, BAR_HEIGHT);
		if (shown < LOW) {
			// The red tint applies to the charge only; the icon and track keep the actor's colour.
			batch.setColor(1f, 0.25f, 0.25f, a);
		}
		// The width is proportional to the charge: a charge of 0.5 fills 1 unit of the 2-unit
		// track.
		batch.draw(fill, bx, by, BAR_WIDTH * shown, BAR_HEIGHT);
		// Restores the actor's colour so later draws in the batch are not tinted red.
		batch.setColor(c.r, c.g, c.b, a);
	}
}
