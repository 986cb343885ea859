// Stand-in for libGDX's Android backend (com.badlogic.gdx.backends.android, gdx-backend-android):
// the settings an AndroidApplication is initialized with.
package com.badlogic.gdx.backends.android;

/**
 * Settings for {@link AndroidApplication#initialize}. The stand-in has no sensors and no system
 * bars to hide, so it reads none of these; they keep what the game asks for.
 */
public class AndroidApplicationConfiguration {
	/** Whether the accelerometer is read. */
	public boolean useAccelerometer = true;
	/** Whether the compass is read. */
	public boolean useCompass = true;
	/** Whether the system bars are hidden while the game shows. */
	public boolean useImmersiveMode = false;
}
