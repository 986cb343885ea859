package ca.lanlano.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Detects the device being shaken, from the accelerometer.
 * <p>
 * Call {@link #update()} once a frame. A jolt is a moment when the
 * acceleration differs from gravity by more than {@value #JOLT_THRESHOLD} g;
 * {@value #JOLTS_PER_SHAKE} separate jolts within {@value #SHAKE_WINDOW_MS} ms
 * make a shake. After a shake, no other is reported for
 * {@value #COOL_DOWN_MS} ms, so one shake of the device is reported once.
 * Detection is off until {@link #setEnabled(boolean) enabled}.
 */
public class ShakeDetector {

	/**
	 * Notified when the device is shaken.
	 */
	public interface ShakeListener {
		/**
		 * Called on the render thread, from {@link ShakeDetector#update()}.
		 *
		 * @param magnitude the strongest jolt of the shake, in g beyond gravity
		 */
		void onDeviceShaken(float magnitude);
	}

	private static final float JOLT_THRESHOLD = 1f;
	private static final int JOLTS_PER_SHAKE = 3;
	private static final long SHAKE_WINDOW_MS = 1000L;
	private static final long COOL_DOWN_MS = 1000L;
	/**
	 * This is standard gravity in m/s². Dividing the acceleration by it gives g.
	 */
	private static final float GRAVITY = 9.80665f;

	private final Array<ShakeListener> listeners = new Array<>();
	private boolean enabled;
	/** Whether the last sample was part of a jolt, so a long jolt counts once. */
	private boolean inJolt;
	private int jolts;
	private long firstJoltTime;
	private long quietUntil;
	private float strongest;

	/**
	 * Returns whether shakes can be detected on this device.
	 *
	 * @return true if there is an accelerometer
	 */
	public static boolean isSupported() {
		return Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer);
	}

	public void addListener(ShakeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Turns detection on or off. Turning it on starts afresh, so movement from
	 * before is not counted.
	 *
	 * @param enabled true to detect shakes
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// quietUntil is not reset, so a cool-down still running carries over when detection is
		// turned on again.
		inJolt = false;
		jolts = 0;
		strongest = 0f;
	}

	/**
	 * Reads the accelerometer and notifies the listeners if a shake is complete.
	 */
	public void update() {
		if (!enabled || !isSupported()) {
			return;
		}
		long now = TimeUtils.millis();
		// During cool-down no sample is read and inJolt stays true from the shake. A jolt still
		// going when the cool-down ends is therefore not counted again.
		if (now < quietUntil) {
			return;
		}
		float ax = Gdx.input.getAccelerometerX();
		float ay = Gdx.input.getAccelerometerY();
		float az = Gdx.input.getAccelerometerZ();
		// At rest the length is about 1 g, so force is near 0. A total of 2.5 g gives 1.5. Free
		// fall gives exactly 1, which is not above the threshold.
		float force = Math.abs((float) Math.sqrt(ax * ax + ay * ay + az * az) / GRAVITY - 1f);

		if (force <= JOLT_THRESHOLD) {
			inJolt = false;
			return;
		}
		if (inJolt) {
			strongest = Math.max(strongest, force);
			return;
		}
		inJolt = true;
		// A jolt too long after the first one of the count starts a new count.
		if (jolts == 0 || now - firstJoltTime > SHAKE_WINDOW_MS) {
			jolts = 0;
			firstJoltTime = now;
			strongest = 0f;
		}
		++jolts;
		strongest = Math.max(strongest, force);
		if (jolts >= JOLTS_PER_SHAKE) {
			// The magnitude is copied because the count is reset before the listeners run.
			float magnitude = strongest;
			jolts = 0;
			strongest = 0f;
			quietUntil = now + COOL_DOWN_MS;
			// size is read on every pass, so a listener added during notification is also called.
			for (int i = 0; i < listeners.size; ++i) {
				listeners.get(i).onDeviceShaken(magnitude);
			}
		}
	}
}
