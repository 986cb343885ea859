package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.ScoreBuffer;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.multiplayer.PlayerInfo;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

/**
 * A table that displays information about a player, including their icon,
 * name, and score.
 */
public class PlayerInfoTable extends VerticalGroup {

    private Orthografiend game;

    private Image icon;
    private Label name;
    private Label score;

    private boolean isLocal;
    /**
     * The buffer is handed to the score label as its text, so setScore can reuse it rather than
     * building a new string for each update.
     */
    private ScoreBuffer scoreBuff = new ScoreBuffer();

    public PlayerInfoTable(Orthografiend game, boolean isLocal) {
        this.game = game;

        pad(20);

        icon = new SizedImage();
        icon.setSize(192, 192);
        icon.setScaling(Scaling.fit);
        addActor(icon);

        name = InterstitialScreen.createLabel(" ", UIScreenBase.L_SMALL_RUNNING, game);
        name.setFontScale(name.getFontScaleX() * 1.2f);
        name.setAlignment(Align.center);
        name.setEllipsis(true);
        name.setWrap(false);
        name.setWidth(600f);
        addActor(name);

        score = InterstitialScreen.createLabel(scoreBuff, UIScreenBase.L_FINAL_SCORE, game);
        score.setAlignment(Align.center);
        score.setWrap(false);
        score.setWidth(600f);
        addActor(score);

        setSize(600, 300);

        this.isLocal = isLocal;

        // Runs after isLocal is set, because the placeholder PlayerInfo built for null input reads
        // it.
        updateFromPlayerInfo(null);
    }

    /**
     * Updates the game icon and player name from the supplied player
     * information.
     *
     * @param info the player information to display
     */
    public void updateFromPlayerInfo(PlayerInfo info) {
        // Null shows a default PlayerInfo built for this table's local or remote side, rather than
        // clearing the icon and name.
        if (info == null) {
            info = new PlayerInfo(game, null, isLocal);
        }

        icon.setDrawable(info.icon);
        name.setText(info.name);
    }

    /**
     * Sets the score display to the given value. A negative number will hide
     * the score display.
     *
     * @param score the score to display, or a negative number to hide the score
     */
    public void setScore(int score) {
        if (score < 0) {
            this.score.setVisible(false);
        } else {
            // The label text is set again only when the buffer reports a change, so an unchanged
            // score costs nothing each frame.
            if (scoreBuff.setScore(score)) {
                this.score.setText(scoreBuff);
            }
            this.score.setVisible(true);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The translucent holder backdrop is drawn under the children; its alpha is half the
        // group's own alpha times the inherited one, so fades of the table or a parent apply to it.
        if (isVisible()) {
            batch.setColor(1, 1, 1, 0.5f * getColor().a * parentAlpha);
            batch.draw(game.textures.holderCenter, getX(), getY(), getWidth(), getHeight());
        }
        super.draw(batch, parentAlpha);
    }

}
