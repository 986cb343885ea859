package ca.lanlano.ortho;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Disposable;

/**
 * This is a collection of the audio effects that are used in the game.
 */
public final class SoundEffectKit implements Disposable {

    /**
     * The sound played every second on the countdown clock.
     */
    public final Sound clockTick;
    /**
     * The final tick of the countdown clock.
     */
    public final Sound clockFinalTick;
    /**
     * The sound played when the player receives a bonus of extra time to fill
     * the clock up.
     */
    public final Sound clockBonus;
    /**
     * The sound played to indicate that play is temporarily blocked.
     */
    public final Sound blockedBonus;
    /**
     * The sound used when selecting a letter tile.
     */
    public final Sound tileTouch;
    /**
     * The sound used when removing a selected letter tile.
     */
    public final Sound tileUntouch;
    /**
     * The sound used when selecting a button.
     */
    public final Sound buttonTouch;
    /**
     * The sound used when navigating between regular menu pages.
     */
    public final Sound menuSwitch;
    /**
     * The sound used when the player successfully submits a word solution.
     */
    public final Sound acceptSolution;
    /**
     * The sound used when the player submits a word solution that can't be
     * accepted.
     */
    public final Sound rejectSolution;
    /**
     * The sound used when the player submits a word solution that is a
     * duplicate.
     */
    public final Sound rejectDuplicateSolution;
    /**
     * The sound used when the automatic solver adds a word to the solution list
     * for the player.
     */
    public final Sound autofillSolution;
    /**
     * The sound used when the player's input is in some way incomplete or
     * invalid.
     */
    public final Sound badInput;
    /**
     * The sound used when clearing the board.
     */
    public final Sound shakeClear;

    /**
     * The sound used when the player acquires the "freeze timer" bonus award.
     */
    public final Sound freezeBonus;
    /**
     * The sound used when the player acquires a "multiply" bonus.
     */
    public final Sound multiplyBonus;
    /**
     * The sound used when the player acquires a "move wall" bonus.
     */
    public final Sound moveWallBonus;
    /**
     * The sound used when the player is crushed by an encroaching wall.
     */
    public final Sound moveWallCrushBonus;
    /**
     * The sound used when the player acquires a "pass" bonus.
     */
    public final Sound passBonus;
    /**
     * The sound used when the player acquires a trophy.
     */
    public final Sound trophySound;
    /**
     * The sound used when the player acquires a trophy ore.
     */
    public final Sound oreSound;
    /**
     * The sound used when the player acquires a gem.
     */
    public final Sound gemBonus;
    /**
     * The sound used for the thief bonus.
     */
    public final Sound thiefBonus;
    /**
     * The sound used for the spy bonus.
     */
    public final Sound spyBonus;
    /**
     * The sound used when the player acquires a demolition bonus.
     */
    public final Sound demolitionBonus;

    /**
     * The sound used during the countdown leading up to the start of each
     * level.
     */
    public final Sound levelStartTick;

    /**
     * The sound used when the player acquires a "multiletter" bonus.
     */
    public final Sound multiletterBonus;
    /**
     * The sound used when the player acquires a "locked" bonus.
     */
    public final Sound lockedBonus;
    /**
     * The sound used when the player acquires a "substitute" bonus.
     */
    public final Sound substituteBonus;
    /**
     * The sound used when the player acquires a "chicken" bonus.
     */
    public final Sound chickenBonus;
    /**
     * The sound used when the player acquires a "magic word" bonus.
     */
    public final Sound magicWordBonus;
    /**
     * The sound used for the "surge" bonus.
     */
    public final Sound surgeBonus;
    /**
     * The sound used when the player acquires a "treasure chest" bonus.
     */
    public final Sound treasureChestBonus;
    /**
     * The sound used when the bonus at the end of the level is awarded.
     */
    public final Sound pointBonus;
    /**
     * The sound used when paging through pages.
     */
    public final Sound pageFlip;
    /**
     * The sound used for the final score.
     */
    public final Sound finalScore;
    /**
     * The sound used for a hint.
     */
    public final Sound hint;

    /**
     * A whisper sound.
     */
    public final Sound whisper;

    /**
     * The diamond sound.
     */
    public final Sound diamond;

    /**
     * The generator sound.
     */
    public final Sound generator;

    /**
     * The oil sound.
     */
    public final Sound oil;

    /**
     * The battery-charging sound.
     */
    public final Sound batteryCharge;

    /**
     * The infinite loop sound.
     */
    public final Sound infiniteLoop;

    /**
     * The decryption sound.
     */
    public final Sound decryption;

    /**
     * The radio sound.
     */
    public final Sound radio;

    /**
     * The sound of a surge protector activating.
     */
    public final Sound surgeProtector;

    /**
     * The multiplayer game victory sound.
     */
    public final Sound mpVictory;

    /**
     * The multiplayer game loss sound.
     */
    public final Sound mpDefeat;

    /**
     * The multiplayer end of round sound.
     */
    public final Sound mpEndOfRound;

    /**
     * Loads sounds/NAME.mp3 from internal assets; a missing file fails here, during construction.
     */
    private Sound load(String s) {
        return Gdx.audio.newSound(Gdx.files.internal("sounds/" + s + ".mp3"));
    }

    /**
     * Loads every effect at once, except the invitation sound, which invite() loads on first use.
     */
    public SoundEffectKit() {

        clockTick = load("tick");
        clockFinalTick = load("deathtick");
        clockBonus = load("wind-up");
        blockedBonus = load("blocked");
        tileTouch = load("tile-click");
        tileUntouch = load("tile-unclick");
        buttonTouch = load("button-click");
        menuSwitch = load("menu");
        acceptSolution = load("solution-accept");
        rejectSolution = load("solution-reject");
        rejectDuplicateSolution = load("solution-duplicate");
        autofillSolution = load("autofill");
        badInput = load("input-error");
        shakeClear = load("shake-clear");
        freezeBonus = load("freeze");
        multiplyBonus = load("multiply");
        moveWallBonus = load("move-wall");
        moveWallCrushBonus = load("wall-crush");
        passBonus = load("pass");
        trophySound = load("trophy");
        oreSound = load("ore");
        gemBonus = load("gems");
        thiefBonus = load("thief");
        spyBonus = load("burn");
        demolitionBonus = load("demolish");
        levelStartTick = load("123go");
        multiletterBonus = load("multiletter");
        lockedBonus = load("locked");
        substituteBonus = load("substitute");
        chickenBonus = load("chicken");
        magicWordBonus = load("magic");
        surgeBonus = load("surge");
        treasureChestBonus = load("treasure");
        pointBonus = load("eol-bonus");
        pageFlip = load("pages");
        finalScore = load("final-score");
        hint = load("hint");
        whisper = load("whisper");
        diamond = load("diamond");
        generator = load("generator");
        oil = load("oil");
        batteryCharge = load("charging");
        infiniteLoop = load("inf-loop");
        decryption = load("decrypt");
        radio = load("radio");
        surgeProtector = load("debugger");
        mpVictory = load("mp-victory");
        mpDefeat = load("mp-defeat");
        mpEndOfRound = load("mp-end-round");
    }

    /**
     * Every sound loaded in the constructor must be disposed here; a sound added to one list but
     * not the other leaks its native resources.
     */
    @Override
    public void dispose() {
        gemBonus.dispose();
        thiefBonus.dispose();
        spyBonus.dispose();
        trophySound.dispose();
        oreSound.dispose();
        tileUntouch.dispose();
        tileTouch.dispose();
        buttonTouch.dispose();
        menuSwitch.dispose();
        clockBonus.dispose();
        clockTick.dispose();
        clockFinalTick.dispose();
        blockedBonus.dispose();
        lockedBonus.dispose();
        substituteBonus.dispose();
        acceptSolution.dispose();
        rejectSolution.dispose();
        rejectDuplicateSolution.dispose();
        autofillSolution.dispose();
        shakeClear.dispose();
        badInput.dispose();
        freezeBonus.dispose();
        multiplyBonus.dispose();
        moveWallBonus.dispose();
        moveWallCrushBonus.dispose();
        passBonus.dispose();
        demolitionBonus.dispose();
        levelStartTick.dispose();
        multiletterBonus.dispose();
        chickenBonus.dispose();
        magicWordBonus.dispose();
        surgeBonus.dispose();
        treasureChestBonus.dispose();
        pointBonus.dispose();
        pageFlip.dispose();
        finalScore.dispose();
        hint.dispose();
        batteryCharge.dispose();
        infiniteLoop.dispose();
        decryption.dispose();
        whisper.dispose();
        oil.dispose();
        diamond.dispose();
        generator.dispose();
        radio.dispose();
        surgeProtector.dispose();
        mpVictory.dispose();
        mpDefeat.dispose();
        mpEndOfRound.dispose();
        // The invitation sound exists only if invite() was called.
        if (invite != null) {
            invite.dispose();
        }
    }

    /**
     * Play a sound effect using a random volume, pitch, and pan.
     *
     * @param sfx the sound to play
     */
    public static void variablePlayback(Sound sfx) {
        // Volume varies between 85% and 100%, pitch by up to 20% either way, and pan by up to a
        // quarter toward either side.
        float volume = MathUtils.random(0.85f, 1f);
        float pitch = MathUtils.random(0.8f, 1.2f);
        float pan = MathUtils.random(-0.25f, 0.25f);
        sfx.play(volume, pitch, pan);
    }

    /**
     * Maps a board column to a stereo pan. Column 0 gives -0.8, column 4 gives 0 and column 8
     * gives 0.8; the clamp keeps columns past 9 or below -1 within -1 to 1.
     */
    public static float columnToPan(int column) {
        return MathUtils.clamp((column / 8f) * 1.6f - 0.8f, -1f, 1f);
    }

    private Sound invite;

    /**
     * Gets the sound effect for new multiplayer game invitations. Loads the
     * sound the first time this method is called.
     *
     * @return the multiplayer invitation sound
     */
    public Sound invite() {
        // Loaded lazily; later calls return the same instance, which dispose releases.
        if (invite == null) {
            invite = load("invite");
        }
        return invite;
    }
}
