/*
 * Draws a progress bar as a scene2d actor from three texture-kit regions: a full-width background
 * strip, a fill strip sized by the stored fraction, and the frame drawn over both; it ignores
 * touches and takes its size from the frame region.
 */
package ca.lanlano.ortho;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

public final class TrophyBar extends Actor {

    private TextureRegion bar, fill, bg;

    public TrophyBar(Orthografiend game) {
        bar = game.textures.byName("trophy-bar");
        fill = game.textures.byName("trophy-fill");
        bg = game.textures.byName("trophy-bg");
        setSize(bar.getRegionWidth(), bar.getRegionHeight());
        setTouchable(Touchable.disabled);
    }

    /**
     * Fraction of the bar to fill, kept within 0 to 1 by the clamp in setProgress.
     */
    private float percent = 0f;

    public void setProgress(float newPercent) {
        percent = MathUtils.clamp(newPercent, 0f, 1f);
    }

    public float getProgress() {
        return percent;
    }

    /**
     * A zero goal counts as full, which also avoids dividing by zero; value 3 with goal 4 gives
     * 0.75, and 5 over 4 clamps to 1.
     */
    public void setProgress(float value, float goal) {
        if (goal == 0f) {
            setProgress(1f);
        } else {
            setProgress(value / goal);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float x = getX();
        float y = getY();
        float dw = getWidth() * getScaleX();
        float dh = getHeight() * getScaleY();
        // The frame is drawn last so it covers the edges of both strips.
        drawBar(batch, bg, 1f, x, y, dw, dh);
        drawBar(batch, fill, percent, x, y, dw, dh);
        batch.draw(bar, x, y, dw, dh);
    }

    private static final float FX0 = 0.12992126f;
    private static final float FX1 = 0.96850395f;
    private static final float FY0 = 0.15873016f;
    private static final float FH = 0.46031746f;

    // the fill grows leftward from FX1 towards FX0 as the percentage rises
    private void drawBar(Batch batch, TextureRegion fill, float percent, float x, float y, float dw, float dh) {
        // At percent 0.5 this gives about 0.549, so the fill spans about 0.419 of the width,
        // ending at FX1.
        final float fx1 = FX1 - (FX1 - FX0) * percent;
        final float fx0 = dw * fx1;
        float fy = FY0 * dh;
        float fh = FH * dh;
        float fw = FX1 * dw - fx0;
        batch.draw(fill, x + fx0, y + fy, fw, fh);
    }
}
