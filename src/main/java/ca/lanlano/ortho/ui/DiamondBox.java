/*
 * Shows a diamond icon with a right-aligned count in a 224-unit square group. setCount changes the
 * text immediately; setCountAnimated schedules the same change inside a fade and a shake of the
 * icon.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import java.text.NumberFormat;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

public class DiamondBox extends Group {
  private static final float W = 224;
  private SizedImage diamond;
  private Label countLabel;
  
  private int countValue;
  
  public DiamondBox(Orthografiend game) {
    setSize(W, W);
    diamond = new SizedImage(game.textures.byName("diamond"), 128, 128);
    // The icon's centre sits at x 112, y 128, so its 128-unit height spans y 64 to 192.
    diamond.setPosition(W / 2f, 128, Align.center);
    diamond.setOrigin(Align.center);
    addActor(diamond);
    
    countLabel = UIScreenBase.createLabel("1", UIScreenBase.L_HEADING, game);
    // Scales the heading font to 80% of whatever scale createLabel applied.
    countLabel.setFontScale(0.8f * countLabel.getFontScaleX());
    countLabel.setHeight(countLabel.getPrefHeight());
    countLabel.setColor(UIScreenBase.HEAD_COLOR);
    countLabel.setAlignment(Align.right);
    countLabel.setWidth(W - 48);
    addActor(countLabel);
    
    setCount(1);
  }
  
  public int getCount() {
    return countValue;
  }
  
  public void setCountAnimated(final int diamonds) {
    // No actions are queued when the value is unchanged.
    if (diamonds != countValue) {
      // Timeline: the label fades out from 0.5s to 0.8s, the count changes at 1.3s and the label
      // is back by 1.6s; the icon swings +30, -60 and back to 0 degrees between 0.9s and 1.2s.
      countLabel.addAction(
          sequence(
              delay(0.5f),
              fadeOut(0.3f),
              delay(0.5f),
              new Action() {
                public boolean act(float delta) {
                  setCount(diamonds);
                  // Returning true ends this action after one frame so the sequence moves on to
                  // fadeIn.
                  return true;
                }
              },
              fadeIn(0.3f)
          )
      );
      
      diamond.addAction(
          sequence(
              delay(0.9f),
              Actions.rotateBy(30f, 0.075f, Interpolation.pow2),
              Actions.rotateBy(-60f, 0.150f, Interpolation.pow2),
              rotateTo(0f, 0.075f, Interpolation.pow2)
          ));
    }
  }
  
  public void setCount(int diamonds) {
    countValue = diamonds;
    // Zero or negative counts show no text; positive counts use the default locale's grouping,
    // e.g. 1234 becomes "1,234" in English locales.
    if (diamonds > 0) {
      countLabel.setText(NumberFormat.getInstance().format(diamonds));
      countLabel.setPosition(W - 48, W / 2f, Align.right);
    } else {
      countLabel.setText("");
    }
  }
  
}
