package ca.lanlano.gdx.music;

import ca.lanlano.math.Interpolation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * A collection of background tracks that can play one track at a time with an
 * optional transition effect.
 */
public class Soundtrack implements Disposable {

	private static final float DEFAULT_TIME = 1.5f;

	private Track playing;
	private float masterVol = 1.0f;
	private Array<Track> tracks = new Array<>();
	private boolean ownsChildren = true;
	private Array<Change> pending = new Array<>();
	private Array<Music> allPaused = new Array<>();
	/**
	 * Not final, but only read as the log tag.
	 */
	private static String LOG_TAG = "Soundtrack";

	public void setMasterVolume( float v ) {
		// Out-of-range volumes are clamped, e.g. 1.4 becomes 1.
		v = MathUtils.clamp( v, 0f, 1f );
		if (v != masterVol) {
			masterVol = v;
			for (Track t : tracks) {
				// Only playing tracks are updated; stopped ones get the new volume from
				// forceVolume when they start.
				t.updateVolume();
			}
		}
	}

	public float getMasterVolume() {
		return masterVol;
	}

	/**
	 * Add a track to the soundtrack.
	 *
	 * @param track the music to add
	 * @return the index number of the newly added track (with an initial index
	 * of 0)
	 */
	public int add( Music track ) {
		int number = tracks.size;
		tracks.add( new Track( track ) );
		return number;
	}

	/**
	 * Adds a track to the soundtrack.
	 *
	 * @param songName the name of the song to load
	 * @param looping true if the track should loop
	 * @return the index number of the newly added track (with an initial index
	 * of 0)
	 */
	public int add( String songName, boolean looping ) {
		Music m = loadMusic( songName );
		m.setLooping( looping );
		return add( m );
	}

	/**
	 * Loads a track. The default implementation loads an internal file,
	 * placing names without a path in the {@code music} folder and adding
	 * {@code .mp3} to names without an extension. Subclasses may override this
	 * to provide special loading behaviour.
	 *
	 * @param songName the song to load
	 * @return the loaded track
	 */
	protected Music loadMusic( String songName ) {
		// A name like "theme" becomes "music/theme.mp3"; "sfx/theme.ogg" is left as is.
		if (songName.indexOf( '/' ) < 0) {
			songName = "music/" + songName;
		}
		// Any dot counts as an extension, even one in a folder name.
		if (songName.lastIndexOf( '.' ) < 0) {
			songName += ".mp3";
		}
		return Gdx.audio.newMusic( Gdx.files.internal( songName ) );
	}

	/**
	 * Returns a track from the soundtrack. Tracks are numbered starting from 0.
	 *
	 * @param trackNumber the number of the track to return
	 * @return the music of the track
	 * @throws IndexOutOfBoundsException if the track number is not valid
	 */
	public Music get( int trackNumber ) {
		if (trackNumber < 0 || trackNumber >= tracks.size) {
			throw new IndexOutOfBoundsException( "trackNumber: " + trackNumber );
		}
		return tracks.get( trackNumber ).music;
	}

	/**
	 * Returns the index of {@code possibleTrack} if it is a member of this
	 * {@code Soundtrack}, or -1 if it is not (the first track number is 0).
	 *
	 * @param possibleTrack the music to look for
	 * @return the index of the track or -1
	 */
	public int getTrackNumber( Music possibleTrack ) {
		if (possibleTrack != null) {
			for (int i = 0; i < tracks.size; ++i) {
				// Matched with equals, so the first matching track wins if the same music was
				// added twice.
				if (possibleTrack.equals( tracks.get( i ).music )) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getActiveTrackNumber() {
		return (playing == null) ? -1 : getTrackNumber( playing.music );
	}

	public int size() {
		return tracks.size;
	}

	/**
	 * Plays a track with a transition effect from the currently playing track
	 * (if any), using a transition time of {@link #DEFAULT_TIME} seconds.
	 *
	 * @param trackNumber the number of the track to begin
	 */
	public void play( int trackNumber ) {
		play( trackNumber, DEFAULT_TIME );
	}

	/**
	 * Plays a track with a transition effect from the currently playing track
	 * (if any), starting immediately. The fade out and fade in each take two
	 * thirds of the transition time and overlap by one third.
	 *
	 * @param trackNumber the number of the track to begin
	 * @param transitionTime the number of seconds the transition should take
	 */
	public void play( int trackNumber, float transitionTime ) {
		// With 1.5 s: fade out 1 s, pause -0.5 s, fade in 1 s; the new track starts at 0.5 s, so
		// both overlap 0.5 s.
		float thirdTime = transitionTime / 3f;
		play( trackNumber,
				0f,
				thirdTime * 2f,
				-thirdTime,
				thirdTime * 2f,
				null );
	}

	/**
	 * Plays a track with a complex transition effect. This method can be used
	 * to customize exactly how the transition occurs if the default
	 * {@code play} methods do not help.
	 *
	 * @param trackNumber the track to play, or a negative number to stop the
	 * soundtrack
	 * @param beginMove the delay before moving out of the currently playing
	 * track (can be 0 or negative for no delay)
	 * @param fadeOutTime number of seconds to spend reducing the volume of the
	 * currently playing track to silence (0 for instant stop)
	 * @param pauseTime the number of seconds to delay between tracks once the
	 * currently playing track falls silent (or 0 for an immediate switch)
	 * @param fadeInTime the number of seconds to spend increasing the volume of
	 * the new track from silent to full
	 * @param fadeOutMode the action to perform on tracks when they are silent
	 * after their fadeout
	 */
	public void play( int trackNumber, float beginMove, float fadeOutTime, float pauseTime, float fadeInTime, OnTrackResume fadeOutMode ) {
		// Negative numbers mean silence; an index past the end throws from the array.
		Track t = (trackNumber < 0) ? null : tracks.get( trackNumber );

		// Asking for the current track again does nothing, even mid-fade.
		if (playing != t) {
			// abort any pending transition for either the previous or new track
			clearPending( playing );
			clearPending( t );

			// A silent or absent current track needs no fade, so the new one starts after
			// beginMove plus pause.
			if (playing == null || !playing.music.isPlaying()) {
				// instant switch ignoring anything but the start offset
				fadeOutTime = 0f;
			}

			beginMove = Math.max( 0, beginMove );
			// A negative pause may overlap the fades but never schedules before time zero.
			float delay = Math.max( 0, beginMove + fadeOutTime + pauseTime );

			if (playing != null && playing.isPlaying()) {
				change( playing, beginMove, fadeOutTime, 0, fadeOutMode, false );
			}
			// A null t adds nothing, so stopping clears playing here.
			change( t, delay, fadeInTime, 1, null, true );
			if (t == null) {
				playing = null;
			}
		}
	}

	public void stop() {
		stop( DEFAULT_TIME );
	}

	public void stop( float fadeOutTime ) {
		stop( 0, fadeOutTime, null );
	}

	public void stop( float beginMove, float fadeOutTime, OnTrackResume fadeOutMode ) {
		play( -1, beginMove, fadeOutTime, 0, 0, fadeOutMode );
	}

	public void stopAll() {
		for (Track t : tracks) {
			t.music.stop();
		}
		playing = null;
	}

	public void fade( int trackNumber, float fadeVol, float fadeTime ) {
		fade( trackNumber,
				0,
				fadeVol,
				fadeTime,
				null );
	}

	public void fade( int trackNumber, float beginFade, float fadeVol, float fadeTime, OnTrackResume fadeOutMode ) {
		Track t = (trackNumber < 0) ? null : tracks.get( trackNumber );
		// Does not change which track counts as playing; an end volume of 0 or less stops or
		// pauses the track.
		change( t, beginFade, fadeTime, fadeVol, fadeOutMode, false );
	}

	private void change( Track track, float beginMove, float time, float vol, OnTrackResume fadeOutMode, boolean setsPlaying ) {
		if (track != null) {
			pending.add( new Change( track, beginMove, time, vol, fadeOutMode, setsPlaying ) );
		}
	}

	private void clearPending( Track track ) {
		if (track != null) {
			// Walked backwards so removeIndex does not skip the next element.
			for (int i = pending.size - 1; i >= 0; --i) {
				if (pending.get( i ).track == track) {
					pending.removeIndex( i );
				}
			}
		}
	}

	/**
	 * Updates the settings of the soundtrack; this method should be called
	 * once per frame.
	 *
	 * @param dt the time since the last frame
	 * @return {@code true} if the soundtrack is still changing
	 */
	public boolean update( float dt ) {
		// Backwards so finished changes can be removed during the walk.
		for (int i = pending.size - 1; i >= 0; --i) {
			Change ch = pending.get( i );
			if (ch.update( dt )) {
				pending.removeIndex( i );
			}
		}
		return pending.size > 0;
	}

	public void finishAllTransitions() {
		// One huge step ends every delay and fade; a zero-length fade gives elapsed/time NaN,
		// which the clamp leaves NaN, so that change never finishes and is left in pending.
		update( Float.MAX_VALUE );
		if (pending.size > 0) {
			Gdx.app.log( LOG_TAG, "finishAll did not clear pending events" );
		}
	}

	public final void setOwnsMusic( boolean ownsMusic ) {
		this.ownsChildren = ownsMusic;
	}

	@Override
	public void dispose() {
		// Stops even when the music is not owned, since the caller may still reuse it.
		stopAll();
		if (ownsChildren) {
			for (Track t : tracks) {
				t.music.stop();
				t.music.dispose();
			}
		}
		// The soundtrack cannot be used after this; later calls fail with NullPointerException.
		pending = null;
		tracks = null;
	}

	/**
	 * Completes any pending transitions immediately, then pauses any tracks
	 * that are still playing. This does not change which track is "playing",
	 * only which tracks are actually producing sound. The paused tracks can
	 * be restarted with {@link #resumeAll}.
	 */
	public void pauseAll() {
		finishAllTransitions();
		for (Track t : tracks) {
			if (t.music.isPlaying()) {
				// Only tracks audible after transitions are recorded, so resumeAll does not
				// restart stopped ones.
				allPaused.add( t.music );
				t.music.pause();
			}
		}
	}

	/**
	 * Resumes tracks previously paused using {@link #pauseAll}.
	 */
	public void resumeAll() {
		for (Music m : allPaused) {
			m.play();
		}
		allPaused.clear();
	}

	private class Track {

		public Music music;
		public float fadeVol = 0f;

		public Track( Music m ) {
			this.music = m;
		}

		public void updateVolume() {
			if (music.isPlaying()) {
				// Effective volume is master times fade, e.g. 0.5 * 0.4 = 0.2.
				music.setVolume( masterVol * fadeVol );
			}
		}

		public void forceVolume() {
			music.setVolume( masterVol * fadeVol );
		}

		public boolean isPlaying() {
			// A track faded to zero counts as not playing even if its music still runs.
			return (fadeVol > 0f) && music.isPlaying();
		}
	}

	private class Change {

		private float delay;
		private float time;
		private float elapsed;
		private float startVol;
		private float endVol;
		private Track track;
		private OnTrackResume type;
		private boolean affectsPlaying;

		public Change( Track track, float beginMove, float time, float vol, OnTrackResume fadeOutMode, boolean setsPlaying ) {
			this.track = track;
			this.delay = beginMove;
			this.time = time;
			// Starts from the current fade volume so a changed fade continues from where the last
			// one stopped.
			startVol = track.fadeVol;
			endVol = vol;
			this.type = (fadeOutMode == null) ? OnTrackResume.RESTART : fadeOutMode;
			affectsPlaying = setsPlaying;
		}

		public boolean update( float dt ) {
			// not started yet
			if (delay > 0) {
				if (dt >= delay) {
					dt -= delay;
					delay = 0;
				} else {
					delay -= dt;
					return false;
				}
			}

			// start
			if (elapsed == 0) {
				if (affectsPlaying) {
					playing = track;
				}
				// A track already sounding keeps its level; a stopped one is first set to the
				// start volume so it does not blare.
				if (!this.track.music.isPlaying()) {
					track.fadeVol = startVol;
					track.forceVolume();
					this.track.music.play();
				}
			}

			elapsed += dt;
			float progress = MathUtils.clamp( elapsed / time, 0f, 1f );
			float oldVol = track.fadeVol;
			track.fadeVol = Interpolation.lerp( progress, startVol, endVol );
			if (oldVol != track.fadeVol) {
				track.updateVolume();
			}
			// Only a fade to silence ends in stop or pause; fades to any other level keep the
			// music running.
			if (progress >= 1f && endVol <= 0) {
				switch (type) {
					case RESTART:
						track.music.stop();
						break;
					case RESUME:
						track.music.pause();
						break;
					default:
						throw new AssertionError();
				}
			}
			return progress >= 1f;
		}
	}
}
