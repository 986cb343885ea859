package ca.lanlano.ortho;

import ca.lanlano.gdx.music.Soundtrack;

import com.badlogic.gdx.math.MathUtils;

/**
 * Provides access to game music, including volume preferences. Track indices
 * are fixed and can be used to request a particular music track at a particular
 * game situation.
 */
public class Music extends Soundtrack {
    /**
     * These indices must match the order of the add calls in the constructor.
     */
    public static final int TITLE = 0;
    public static final int INSTRUCTIONS = 1;
    public static final int SUCCESS = 2;
    public static final int FAILURE = 3;
    public static final int ARCADE_1 = 4;
    public static final int ARCADE_2 = 5;
    public static final int ARCADE_3 = 6;
    public static final int ARCADE_4 = 7;
    public static final int ARCADE_5 = 8;
    public static final int ARCADE_6 = 9;
    public static final int PUZZLE_1 = 10;
    public static final int PUZZLE_2 = 11;
    public static final int PUZZLE_3 = 12;
    public static final int MULTIPLAYER_VICTORY = 13;
    
    /** Preference key for storing the music volume level in settings. */
    public static final String KEY_MUSIC_VOLUME_PREF = "music-volume";
    
    private Orthografiend game;
    
    public Music(Orthografiend game) {
		this.game = game;

		// The boolean is passed to Soundtrack for each track; the title track, the arcade and
		// puzzle tracks are added with true, the rest with false.
		add("Industrial Revolution", true); // TITLE
		add("Danse Macabre - Violin Hook", false); // INSTRUCTIONS
		add("Lift Motif", false); // SUCCESS
		add("Danse Macabre - Sad Part", false); // FAILURE
		add("Sneaky Snitch", true); // ARCADE_1
		add("The Path of the Goblin King", true); // ARCADE_2
		add("Serpentine Trek", true); // ARCADE_3
		add("Not As It Seems", true); // ARCADE_4
		add("Prelude and Action", true); // ARCADE_5
		add("Feral Chase", true); // ARCADE_6
		add("Mechanolith", true); // PUZZLE_1
		add("Ghostpocalypse - 8 Epilog", true); // PUZZLE_2
		add("Sugar Plum Dark Mix", true); // PUZZLE_3
		add("Hero Theme", false); // MULTIPLAYER_VICTORY
		
		// The stored volume is used here without clamping, unlike getVolumePreference.
		setMasterVolume(game.prefs.getFloat(KEY_MUSIC_VOLUME_PREF, 0.67f));
	}
	
	/**
	 * Returns the current value of the music volume in settings.
	 * This may be less than the currently playing track volume if
	 * the track is fading in or out.
	 * 
	 * @return a volume from 0.0 to 1.0
	 * @see #setVolumePreference(float)
	 */
	public float getVolumePreference() {
		return MathUtils.clamp(game.prefs.getFloat(KEY_MUSIC_VOLUME_PREF, 0.67f), 0, 1);
	}
	
	/**
	 * Sets the new music volume. The change will take effect immediately,
	 * even if the music is currently fading in or out.
	 * @param v a value from 0.0 to 1.0
	 */
	public void setVolumePreference(float v) {
		v = MathUtils.clamp(v, 0, 1);
		game.prefs.putFloat(KEY_MUSIC_VOLUME_PREF, v);
		setMasterVolume(v);
	}
	
	/**
	 * Ensures that a track index is in the range of valid arcade music tracks.
	 * @param n a track index
	 * @return a valid arcade track index in the range {@link #ARCADE_1} to {@link #PUZZLE_3}
	 */
	public static int clampTrack(int n) {
		// The range includes the puzzle tracks, so 4 to 12 are valid; 2 becomes 4 and 20 becomes
		// 12.
		return MathUtils.clamp(n, ARCADE_1, PUZZLE_3);
	}
}
