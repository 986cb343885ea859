package ca.lanlano.ortho;

import ca.lanlano.gdx.NinePatchScaler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

/**
 * A kit of textures used in the game. Provides access to the textures, and
 * methods to load them for use at runtime.
 */
public final class TextureKit implements Disposable {

    /**
     * The background tray image, loaded as a mipmapped texture.
     */
    public final TextureRegion retroTray;

    /**
     * AtlasRegion representing a small padlock graphic.
     */
    public final AtlasRegion lockedObject;

    /**
     * AtlasRegions representing the letter and back of a raised tile.
     */
    public final AtlasRegion letterTile, letterTileUsed, letterTileBack;

    /**
     * AtlasRegion for representing a regular empty board cell.
     */
    public final AtlasRegion boardCell, boardCellMinlen;
    /**
     * AtlasRegions for the various bonus board cells.
     */
    public final AtlasRegion boardTimeBonusSmall, boardTimeBonusMedium, boardTimeBonusLarge, boardRobotBonus, boardBatteryBonus;
    /**
     * Further bonus and edge cell regions; each is null if its name is in neither atlas.
     */
    public final AtlasRegion boardInfLoopBonus, boardDictionaryBonus, boardBlockerBonus, boardRightEdge, boardLeftEdge;
    public final AtlasRegion boardTrophyBonus, boardOreBonus, boardFreezeBonus, board2XBonus, board3XBonus, board5XBonus, boardGemBonus, boardDemolitionBonus;
    public final AtlasRegion boardMovingWall, boardMultiletterBonus, boardWordSwapBonus, boardLockedBonus;
    public final AtlasRegion boardSubtituteBonus, boardSaboteurBonus, boardSpyBonus, boardFiendBonus, boardPassBonus, boardThiefBonus;

    /**
     * AtlasRegions for rendering the word holder slots.
     */
    public final AtlasRegion holderLeft, holderCenter, holderRight;

    /**
     * AtlasRegions for rendering the score panel.
     */
    public final AtlasRegion scoreLeft, scoreCenter, scoreRight;

    /**
     * Trophy icon displayed on the EOL screen during a win.
     */
    public final AtlasRegion winTrophyIcon;

    /**
     * Up and down arrow graphics.
     */
    public final AtlasRegion blueUp, blueDown, redUp, redDown;

    /**
     * The word-box buttons and icons on the main game screen.
     */
    public final AtlasRegion submit, backspace, giveUp, play, purchaseBox, quasar;

    /**
     * The gem/heart indicators.
     */
    public final AtlasRegion gemEmpty, gemFilled, mpGemFilled, gemSparkle;

    /**
     * A large bubble background used to display messages.
     */
    public final NinePatch tutorialBackground;
    /**
     * Rescales the tutorial bubble's patch; see rescaleNinePatches.
     */
    private NinePatchScaler tutorialBackgroundScaler;

    /**
     * A simpler rectangular background than the tutorial bubble.
     */
    public final NinePatch menuBackground;

    /**
     * The slider groove and button graphic used to draw a slider.
     */
    public final NinePatch sliderBackground;
    public final AtlasRegion sliderButton;

    /**
     * The vertical scroll bar.
     */
    public final NinePatch verticalScroll;

    /**
     * Patch used to render the help bubble.
     */
    public final NinePatch helpBubble;

    /**
     * Patch used to render the generic help bubble icon.
     */
    public final AtlasRegion helpIcon;

    /**
     * "Rockslide" graphic.
     */
    public final AtlasRegion rockslide;

    /**
     * The vignette is a texture that is drawn over scene 2D elements when a
     * certain gameplay state is reached.
     */
    public final TextureRegion vignette;

    /**
     * The frost is a texture that is drawn over scene 2D elements when a
     * certain gameplay state is reached.
     */
    public final TextureRegion frost;

    /**
     * The letters A through Z; returned by {@link #letter(char)}.
     */
    private final AtlasRegion[] letters = new AtlasRegion[26];

    /**
     * Menu navigation regions; back is a mirrored copy of next.
     */
    public final AtlasRegion divider, next, back, continueGame, settings;

    public final AtlasRegion playWotD, playMultiplayer;

    public final AtlasRegion genericPlayerIcon;

    /**
     * The atlas for loading the textures.
     */
    public final TextureAtlas atlas;

    /**
     * Secondary atlas, searched only when a name is missing from the main atlas.
     */
    private final TextureAtlas uiAtlas;

    /**
     * Amount to scale the width of each letter tile.
     */
    public final static float letterWScale = 0.735f,
            letterHScale = 0.675f,
            letterXOffs = 0.15f,
            letterYOffs = 0.09f;

    /**
     * Base is a path prefix ending in a slash; it is used for the main atlas and, with "gfx/"
     * replaced by "gfx/bkg", for the tray background.
     */
    public TextureKit(String base) {
        atlas = new TextureAtlas(base + "textures.atlas");
        uiAtlas = new TextureAtlas("gfx/ui/ui.atlas");

        String backTex = base.replace("gfx/", "gfx/bkg") + "retro-tray.png";

        // The true argument builds mipmaps, which the MipMap minification filter below requires.
        Texture backTexture = new Texture(Gdx.files.internal(backTex), true);
        backTexture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);

        retroTray = new TextureRegion(backTexture);

        lockedObject = byName("lock");

        letterTile = byName("tile");
        letterTileUsed = byName("tile-used");
        letterTileBack = byName("tile-back");
        boardCell = byName("cell");
        boardCellMinlen = byName("cell-minlen");

        boardTimeBonusSmall = byName("cell-time-small");
        boardTimeBonusMedium = byName("cell-time");
        boardTimeBonusLarge = byName("cell-time-large");

        boardRobotBonus = byName("cell-autofill");
        boardBatteryBonus = byName("cell-battery");
        boardInfLoopBonus = byName("cell-loop");
        boardDictionaryBonus = byName("cell-dictionary");
        boardBlockerBonus = byName("cell-block");
        boardRightEdge = byName("cell-edge");
        // Both edges share one region, so changing one changes the other.
        boardLeftEdge = boardRightEdge;
        boardTrophyBonus = byName("cell-trophy");
        boardOreBonus = byName("cell-ore");
        boardFreezeBonus = byName("cell-freeze");
        board2XBonus = byName("cell-2x");
        board3XBonus = byName("cell-3x");
        board5XBonus = byName("cell-5x");
        boardGemBonus = byName("cell-jewel");
        boardDemolitionBonus = byName("cell-demo");
        boardMovingWall = byName("cell-moving-wall");
        boardMultiletterBonus = byName("cell-star");
        boardWordSwapBonus = byName("cell-swap");
        boardLockedBonus = byName("cell-locked");
        boardSubtituteBonus = byName("cell-subst");
        boardSaboteurBonus = byName("cell-saboteur");
        boardSpyBonus = byName("cell-spy");
        boardFiendBonus = byName("cell-fiend");
        boardPassBonus = byName("cell-pass");
        boardThiefBonus = byName("cell-thief");

        holderLeft = byName("tile-holder-l");
        holderCenter = byName("tile-holder-c");
        // The right holder end is a horizontally mirrored copy of the left end, so no separate
        // image is needed.
        holderRight = new AtlasRegion(holderLeft);
        holderRight.flip(true, false);

        // The score panel reuses the holder graphics flipped vertically; the centre piece is
        // shared unflipped.
        scoreLeft = new AtlasRegion(holderLeft);
        scoreLeft.flip(false, true);
        scoreCenter = holderCenter;
        scoreRight = new AtlasRegion(holderRight);
        scoreRight.flip(false, true);

        winTrophyIcon = byName("eol-trophy");
        blueUp = byName("blue-up");
        blueDown = byName("blue-down");
        redUp = byName("red-up");
        redDown = byName("red-down");

        submit = byName("submit");
        backspace = byName("delete");
        giveUp = byName("give-up");

        play = byName("play");

        purchaseBox = byName("purchase-box");
        quasar = byName("quasar");

        gemEmpty = byName("heart-empty");
        gemFilled = byName("heart-full");
        mpGemFilled = byName("mp-heart-full");
        gemSparkle = byName("sparkle");
        tutorialBackground = createPatch("tutorial-bubble");
        tutorialBackgroundScaler = new NinePatchScaler(tutorialBackground);
        menuBackground = createPatch("menu");
        sliderBackground = createPatch("slider-track");
        sliderButton = byName("slider-button");
        verticalScroll = createPatch("v-scrollbar");
        helpBubble = createPatch("bubble");
        helpIcon = byName("bubble-icon");
        rockslide = byName("rockslide");

        // Caches A to Z once, in alphabetical order, so letter() can index by letter minus 'A'.
        for (int i = 0; i < 26; ++i) {
            char c = (char) ('A' + i);
            letters[i] = byName(String.valueOf(c));
        }

        divider = byName("divider");
        next = byName("continue");
        back = new AtlasRegion(next);
        back.flip(true, false);
        continueGame = byName("continue-game");
        settings = byName("settings");

        playWotD = byName("wotd");
        playMultiplayer = byName("multiplayer");

        genericPlayerIcon = byName("generic-player");

        vignette = loadLargeTexture("vignette.png");
        frost = loadLargeTexture("frost.png");
    }

    /**
     * Loads and returns a large texture mostly intended to be used as a
     * fullscreen or multi-tile background. Large textures have non-mipmapped
     * filtering applied.
     */
    private TextureRegion loadLargeTexture(String pathAndName) {
        // Loaded without mipmaps, so only non-mipmap filters are valid here.
        Texture tex = new Texture(Gdx.files.internal("gfx/" + pathAndName), false);
        tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        return new TextureRegion(tex);
    }

    /**
     * Gets a texture region from the main or UI atlas with the specified name.
     * If the region is not found, null is returned.
     *
     * @param name the name of the region
     * @return the atlas region, or null if there is none with that name
     */
    public AtlasRegion byName(String name) {
        // The main atlas takes priority when both atlases contain the same name.
        AtlasRegion r = atlas.findRegion(name);
        if (r == null) {
            r = uiAtlas.findRegion(name);
        }
        return r;
    }

    /**
     * Gets a nine patch with the specified name from the main or UI atlas.
     *
     * @param name the name of the patch
     * @return the patch
     */
    public NinePatch createPatch(String name) {
        // Unlike byName, this does not return null: if the name is in neither atlas the UI atlas
        // call fails.
        return (atlas.findRegion(name) != null) ? atlas.createPatch(name) : uiAtlas.createPatch(name);
    }

    /**
     * Gets the atlas region for an upper-case letter. The letter must be one of
     * <code>A</code>, <code>B</code>, ..., <code>Z</code>. If <code>letter</code>
     * is not within that range, null is returned instead.
     *
     * @param letter an upper-case latin character
     * @return the atlas region for that letter (tile face appearance)
     */
    public AtlasRegion letter(char letter) {
        // could get this from the atlas every time, but it scans all regions in
        // the atlas each time it is looked up, so we precompute the values and
        // only look them up once
        if (letter >= 'A' && letter <= 'Z') {
            // For example, 'C' gives index 2.
            return letters[letter - 'A'];
        }
        return null;
    }

    /**
     * Regions from the atlases are released with their atlases; the three standalone textures need
     * explicit disposal.
     */
    @Override
    public void dispose() {
        retroTray.getTexture().dispose();
        uiAtlas.dispose();
        atlas.dispose();
        vignette.getTexture().dispose();
        frost.getTexture().dispose();
    }

    /**
     * Scales the tutorial patch so the screen width equals 11 units; a 1100-pixel-wide display
     * gives a scale of 0.01. Call again after the display size changes.
     */
    public void rescaleNinePatches(Orthografiend game) {
        float dw = Gdx.graphics.getWidth();
        float appWidth = 11f;
        float scale = appWidth / dw;
        tutorialBackgroundScaler.scale(scale);
    }
}
