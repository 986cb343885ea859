// Stand-in for libGDX's Android backend (com.badlogic.gdx.backends.android, gdx-backend-android):
// the Activity that hosts a libGDX game. The real backend needs the device's OpenGL ES; this one
// puts libGDX's headless pieces behind the Activity instead.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;

/**
 * An Activity that runs a libGDX {@link ApplicationListener} on the main thread, which is its
 * render thread.
 * <p>
 * {@link #initialize} loads libGDX's natives and sets the {@link Gdx} globals: graphics that report
 * the activity's display in pixels, turned to landscape (the longer side is the width); a GL that
 * draws nothing ({@link AndroidGL20}); libGDX's headless files, audio and net, whose URIs open in
 * an {@link Intent#ACTION_VIEW} intent on this activity; input that keeps
 * the processor it is given (touches reach the game only through that processor). Once the
 * activity is resumed, a {@link Handler} on the main looper draws a frame every
 * {@value #FRAME_MILLIS} ms; the first frame calls {@code create()} and {@code resize()}, and every
 * frame runs the posted runnables and then {@code render()}. Frame times are measured with
 * {@link SystemClock#uptimeMillis()}, the clock the looper runs on. {@code onPause},
 * {@code onResume} and {@code onDestroy} call {@code pause}, {@code resume} and {@code dispose}
 * (after the lifecycle listeners) once the game has been created.
 */
public class AndroidApplication extends Activity implements Application {
	private static final long FRAME_MILLIS = 16;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Array<Runnable> runnables = new Array<>();
	private final Array<Runnable> executedRunnables = new Array<>();
	private final Array<LifecycleListener> lifecycleListeners = new Array<>();
	private final Clipboard clipboard = new MemoryClipboard();

	private ApplicationListener listener;
	private DisplayGraphics graphics;
	private Audio audio;
	private ProcessorInput input;
	private Files files;
	private Net net;
	private ApplicationLogger applicationLogger = new LogcatLogger();
	private int logLevel = LOG_INFO;
	private boolean created;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (!created) {
				listener.create();
				// resize is called only here, with the size fixed in initialize; the real backend
				// calls it again whenever the surface changes size.
				listener.resize(graphics.getWidth(), graphics.getHeight());
				created = true;
			}
			synchronized (runnables) {
				executedRunnables.addAll(runnables);
				runnables.clear();
			}
			for (int i = 0; i < executedRunnables.size; i++) {
				executedRunnables.get(i).run();
			}
			executedRunnables.clear();
			graphics.updateTime();
			graphics.incrementFrameId();
			listener.render();
			// Queued 16 ms after this frame ends, so the period grows with render time, unlike the
			// real backend, whose frames follow the GL surface's own render loop.
			handler.postDelayed(this, FRAME_MILLIS);
		}
	};

	/**
	 * Sets up libGDX for the given game. The game is created on the first frame after the
	 * activity resumes.
	 *
	 * @param listener the game
	 * @param config the settings (the stand-in reads none of them)
	 */
	public void initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
		GdxNativesLoader.load();
		this.listener = listener;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		graphics = new DisplayGraphics(Math.max(metrics.widthPixels, metrics.heightPixels),
				Math.min(metrics.widthPixels, metrics.heightPixels));
		GL20 gl = AndroidGL20.create();
		graphics.setGL20(gl);
		// Sounds and music are silent here, unlike the real backend, which plays them on the
		// device.
		audio = new MockAudio();
		input = new ProcessorInput();
		// Internal files resolve against the working folder and classpath here, not against the
		// APK's assets as in the real backend.
		files = new HeadlessFiles();
		net = new HeadlessNet(new HeadlessApplicationConfiguration()) {
			/** Starts an {@link Intent#ACTION_VIEW} intent for the URI; false when no activity takes it. */
			@Override
			public boolean openURI(String URI) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URI)));
					return true;
				} catch (RuntimeException e) {
					return false;
				}
			}
		};

		Gdx.app = this;
		Gdx.graphics = graphics;
		Gdx.gl = gl;
		Gdx.gl20 = gl;
		Gdx.audio = audio;
		Gdx.input = input;
		Gdx.files = files;
		Gdx.net = net;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listener == null) return;
		if (created) {
			synchronized (lifecycleListeners) {
				for (LifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.resume();
				}
			}
			listener.resume();
		}
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(frame);
		if (created) {
			synchronized (lifecycleListeners) {
				for (LifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.pause();
				}
			}
			listener.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(frame);
		if (created) {
			synchronized (lifecycleListeners) {
				for (LifecycleListener lifecycleListener : lifecycleListeners) {
					lifecycleListener.dispose();
				}
			}
			listener.dispose();
			created = false;
		}
		super.onDestroy();
	}

	@Override
	public ApplicationListener getApplicationListener() {
		return listener;
	}

	@Override
	public Graphics getGraphics() {
		return graphics;
	}

	@Override
	public Audio getAudio() {
		return audio;
	}

	@Override
	public Input getInput() {
		return input;
	}

	@Override
	public Files getFiles() {
		return files;
	}

	@Override
	public Net getNet() {
		return net;
	}

	@Override
	public void log(String tag, String message) {
		if (logLevel >= LOG_INFO) applicationLogger.log(tag, message);
	}

	@Override
	public void log(String tag, String message, Throwable exception) {
		if (logLevel >= LOG_INFO) applicationLogger.log(tag, message, exception);
	}

	@Override
	public void error(String tag, String message) {
		if (logLevel >= LOG_ERROR) applicationLogger.error(tag, message);
	}

	@Override
	public void error(String tag, String message, Throwable exception) {
		if (logLevel >= LOG_ERROR) applicationLogger.error(tag, message, exception);
	}

	@Override
	public void debug(String tag, String message) {
		if (logLevel >= LOG_DEBUG) applicationLogger.debug(tag, message);
	}

	@Override
	public void debug(String tag, String message, Throwable exception) {
		if (logLevel >= LOG_DEBUG) applicationLogger.debug(tag, message, exception);
	}

	@Override
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	@Override
	public void setApplicationLogger(ApplicationLogger applicationLogger) {
		this.applicationLogger = applicationLogger;
	}

	@Override
	public ApplicationLogger getApplicationLogger() {
		return applicationLogger;
	}

	@Override
	public ApplicationType getType() {
		return ApplicationType.Android;
	}

	@Override
	public int getVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	public long getJavaHeap() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	@Override
	public long getNativeHeap() {
		return Debug.getNativeHeapAllocatedSize();
	}

	/** Returns preferences kept in this activity's {@code SharedPreferences} of the given name. */
	@Override
	public Preferences getPreferences(String name) {
		return new AndroidPreferences(getSharedPreferences(name, MODE_PRIVATE));
	}

	@Override
	public Clipboard getClipboard() {
		return clipboard;
	}

	/** Queues a runnable to run on the render thread before the next frame is rendered. */
	@Override
	public void postRunnable(Runnable runnable) {
		synchronized (runnables) {
			runnables.add(runnable);
		}
	}

	/** Finishes the activity once the current frame is done. */
	@Override
	public void exit() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void addLifecycleListener(LifecycleListener lifecycleListener) {
		synchronized (lifecycleListeners) {
			lifecycleListeners.add(lifecycleListener);
		}
	}

	@Override
	public void removeLifecycleListener(LifecycleListener lifecycleListener) {
		synchronized (lifecycleListeners) {
			lifecycleListeners.removeValue(lifecycleListener, true);
		}
	}

	/** Headless graphics with a fixed size in pixels and a frame clock on the looper's time. */
	private static final class DisplayGraphics extends MockGraphics {
		private final int width;
		private final int height;
		private long lastFrameMillis = -1;
		private float deltaTime;

		DisplayGraphics(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getBackBufferWidth() {
			return width;
		}

		@Override
		public int getBackBufferHeight() {
			return height;
		}

		/** Measures the time since the last frame; the first frame's delta is 0. */
		@Override
		public void updateTime() {
			long now = SystemClock.uptimeMillis();
			deltaTime = lastFrameMillis < 0 ? 0 : (now - lastFrameMillis) / 1000f;
			lastFrameMillis = now;
		}

		@Override
		public float getDeltaTime() {
			return deltaTime;
		}
	}

	/** Headless input that keeps the processor it is given. */
	private static final class ProcessorInput extends MockInput {
		private InputProcessor processor;

		@Override
		public void setInputProcessor(InputProcessor processor) {
			this.processor = processor;
		}

		@Override
		public InputProcessor getInputProcessor() {
			return processor;
		}
	}

	/** A clipboard held in memory. */
	private static final class MemoryClipboard implements Clipboard {
		private String contents;

		@Override
		public boolean hasContents() {
			return contents != null && !contents.isEmpty();
		}

		@Override
		public String getContents() {
			return contents;
		}

		@Override
		public void setContents(String contents) {
			this.contents = contents;
		}
	}

	/** Writes libGDX's log to {@link Log}. */
	private static final class LogcatLogger implements ApplicationLogger {
		@Override
		public void log(String tag, String message) {
			Log.i(tag, message);
		}

		@Override
		public void log(String tag, String message, Throwable exception) {
			Log.i(tag, message, exception);
		}

		@Override
		public void error(String tag, String message) {
			Log.e(tag, message);
		}

		@Override
		public void error(String tag, String message, Throwable exception) {
			Log.e(tag, message, exception);
		}

		@Override
		public void debug(String tag, String message) {
			Log.d(tag, message);
		}

		@Override
		public void debug(String tag, String message, Throwable exception) {
			Log.d(tag, message, exception);
		}
	}
}
