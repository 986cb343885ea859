/*
 * Shows a holding screen while a network task runs, and handles how that task ends.
 * startNetworkActivity stores the task and a screen to fall back to, switches here and runs the
 * task. The task's response listener reports failure through networkActivityFailed, which either
 * reruns the task quietly or fades in a menu offering retry or cancel. resultToString turns a
 * response into text and decides, through silentRetries and retrySilently, whether a failure is
 * retried without showing that menu. reportAnIssue is one such task: it posts feedback and moves
 * to a confirmation screen on success, while versionError shows a separate menu that only leads
 * back to the title screen.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;

public class NetworkActivityScreen extends UIScreenBase {
	public static final String BASE_URL = "http://wordpuzzle.example/wotd/";
	
	private static final String TAG = "NetworkActivity";
	private static final String REPORT_URL = BASE_URL + "report_issue.php";
	
	/**
	 * Both menus are hidden and made fully transparent by resetMenu in show, and are faded in only
	 * when an outcome needs them.
	 */
	private Menu failMenu, versionMenu;
	/**
	 * The task being run and the screen Cancel returns to; both are set by startNetworkActivity
	 * and cleared in hide.
	 */
	private Runnable activity;
	private Screen cancelScreen;
	/**
	 * Set by the first tap on any menu button, so a second tap during the 0.2 s fade is ignored;
	 * cleared in show and whenever the fail menu reappears.
	 */
	private boolean ignoreTouches;
	/**
	 * Counts consecutive negative statuses seen by resultToString; reset on each start and on each
	 * manual retry.
	 */
	private int silentRetries;
	/**
	 * Set by resultToString in the response listener, then read and cleared by the runnable that
	 * networkActivityFailed posts to the render thread.
	 */
	private boolean retrySilently;

	public NetworkActivityScreen(final Orthografiend game) {
		super(game);
		
		versionMenu = new Menu(game);
		versionMenu.addMenuHeading("App update required");
		versionMenu.addMenuText("Today's puzzle uses new game features");
		versionMenu.addMenuHeading(" ");
		// Back fades the update menu out over 0.2 s, and only after the fade does it switch to the
		// title screen.
		PushButton back = new PushButton(game, true, game.textures.back, new Runnable() {
			@Override
			public void run() {
				if (!ignoreTouches) {
					ignoreTouches = true;
					versionMenu.addAction(Actions.sequence(Actions.fadeOut(0.2f), new Action() {
						@Override
						public boolean act(float delta) {
							game.setScreen(game.titleScreen);
							return true;
						}
					}));
				}
			}
		});
		versionMenu.addMenuItem(back, "Back to title screen");
		versionMenu.pack();
		stage.addActor(versionMenu);
		
		failMenu = new Menu(game);
		failMenu.addMenuHeading("Can\u2019t connect");
		failMenu.addMenuText("Check your network settings");
		failMenu.addMenuHeading(" ");
		// Retry hides the fail menu and reruns the stored task with a fresh silent-retry budget;
		// the screen stays the same, so a new failure shows the menu again.
		PushButton retry = new PushButton(game, false, null, new Runnable() {
			@Override
			public void run() {
				if (!ignoreTouches) {
					ignoreTouches = true;
					failMenu.addAction(Actions.fadeOut(0.2f));
					silentRetries = 0;
					activity.run();
				}
			}
		});
		failMenu.addMenuItem(retry, "Try again");
		PushButton cancel = new PushButton(game, true, game.textures.back, new Runnable() {
			@Override
			public void run() {
				if (!ignoreTouches) {
					ignoreTouches = true;
					failMenu.addAction(Actions.sequence(Actions.fadeOut(0.2f), new Action() {
						@Override
						public boolean act(float delta) {
							game.setScreen(cancelScreen);
							return true;
						}
					}));
				}
			}
		});
		failMenu.addMenuItem(cancel, "Cancel");
		failMenu.pack();
		stage.addActor(failMenu);
	}

	@Override
	public boolean overrideBackKey() {
		// Always consumes the back key, so a request in progress cannot be paused or left this
		// way; the title screen is shown only when one of the menus is visible.
		if (versionMenu.isVisible() || failMenu.isVisible()) {
			game.setScreen(game.titleScreen);
		}
		return true;
	}

	/**
	 * Switches here and fades in the update menu; continuous rendering is turned back on so the
	 * fade plays, because show turns it off.
	 */
	public void versionError() {
		game.setScreen(this);
		versionMenu.setVisible(true);
		versionMenu.addAction(Actions.fadeIn(0.2f));
		Gdx.graphics.setContinuousRendering(true);
	}
	
	/**
	 * Both arguments are required because the Retry and Cancel buttons later use them without
	 * checks; the task must report failures through networkActivityFailed for the fail menu to
	 * appear.
	 */
	public void startNetworkActivity(final Screen cancelScreen, final Runnable activity) {
		if (activity == null || cancelScreen == null) {
			throw new NullPointerException();
		}
		this.activity = activity;
		this.cancelScreen = cancelScreen;
		game.setScreen(this);
		silentRetries = 0;
		activity.run();
	}
	
	public void networkActivityFailed() {
		// Posted so the rerun or the menu change happens on the render thread, since libGDX
		// delivers HTTP listener callbacks on another thread.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (retrySilently) {
					retrySilently = false;
					// hide() drops the activity once the screen is left, and the retry with it.
					if (activity != null) {
						activity.run();
					}
				} else {
					ignoreTouches = false;
					failMenu.setVisible(true);
					failMenu.addAction(Actions.fadeIn(0.2f));
					Gdx.graphics.setContinuousRendering(true);
				}
			}
		});
	}

	@Override
	public void show() {
		game.backgroundArt.addNetworkBackground(stage);
		ignoreTouches = false;
		
		resetMenu(failMenu);
		resetMenu(versionMenu);
		// Rendering stays on demand while waiting, and one frame is requested so the background is
		// drawn.
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		
		super.show();
	}
	
	private void resetMenu(Menu menu) {
		menu.setVisible(false);
		menu.clearActions();
		menu.getColor().a = 0f;
	}

	@Override
	public void hide() {
		activity = null;
		cancelScreen = null;
		Gdx.graphics.setContinuousRendering(true);
		super.hide();
	}

	@Override
	protected void updateLayout(float oHeight, float nHeight) {
		failMenu.setCenterPosition(960f, HEIGHT / 2);
		versionMenu.setCenterPosition(960f, HEIGHT / 2);
	}
	
	/**
	 * Sends the feedback as a POST through startNetworkActivity with the title screen as the
	 * cancel target, so a failed send gets the usual retry menu and each retry rebuilds the same
	 * request.
	 */
	public void reportAnIssue(final String reason, final String message, final boolean exitWhenDone) {
		final Net.HttpResponseListener listener = new Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				String responseText = resultToString(httpResponse);
				if (responseText != null) {
					Gdx.app.log(TAG, "Issue reported");
					final ContentProvider cp = new ContentProvider() {
						@Override
						public void installContent(Orthografiend game, InterstitialScreen screen) {
							screen.setUtilityFlag();
							screen.setTitle("Feedback Sent");
							screen.addParagraph("Your feedback has been sent. Thanks for taking the time to contact us.");
							screen.setButtonText(exitWhenDone ? "Exit" : "To Title Screen");
							// With exitWhenDone the button quits the app; otherwise no action is
							// set here, and getNextScreen leads to the title screen.
							if (exitWhenDone) { screen.setButtonAction(new Runnable() { @Override public void run() { Gdx.app.exit(); } }); }
							screen.setMusicTrack(Music.SUCCESS);
						}
						@Override
						public Screen getNextScreen() {
							return game.titleScreen;
						}
					};
					// Screen changes are posted to the render thread because this listener runs on
					// the request's thread.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {		
							try {
								game.backgroundArt.changeBackground(10);
								game.interstitialScreen.setContentProvider(cp);
								game.setScreen(game.interstitialScreen);
							} catch(Exception ex) {
								Gdx.app.log(TAG, "Uncaught", ex);
							}
						}
					});
				} else {
					// Null text means either a status other than 200 or an armed quiet retry;
					// networkActivityFailed tells the two apart through retrySilently.
					Gdx.app.log(TAG, "bad status code " + httpResponse.getStatus().getStatusCode());
					game.networkScreen.networkActivityFailed();
				}
			}
			@Override
			public void failed(Throwable t) {				
				game.networkScreen.networkActivityFailed();
			}

			@Override
			public void cancelled() {
				game.networkScreen.networkActivityFailed();
			}
		};
		Runnable post = new Runnable() {
			@Override
			public void run() {
				Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.POST);
				request.setUrl(REPORT_URL);
				request.setHeader("Accept", "text/plain");
				request.setHeader("Accept-Charset", "utf-8");
				request.setHeader("Content-Type", "application/x-www-form-urlencoded");
				request.setTimeOut(15_000);

				HashMap<String, String> params = new HashMap<>();
				params.put("REASON", reason);
				params.put("MESSAGE", message);

				// The two fields are form-encoded to match the Content-Type header set above.
				request.setContent(HttpParametersUtils.convertHttpParameters(params));
				Gdx.net.sendHttpRequest(request, listener);
			}
		};
		startNetworkActivity(game.titleScreen, post);
	}

	/**
	 * Returns the body only for status 200, joining lines with '\n', so line endings become '\n'
	 * and a trailing newline is dropped; any other status, a missing stream or a read error gives
	 * null.
	 */
	public String resultToString(Net.HttpResponse response) {
		String result = null;
		int status = response.getStatus().getStatusCode();
		if (status < 0) {
			// negative status: retry quietly a few times before giving up
			if (++silentRetries < 4) {
				Gdx.app.log(TAG, "got status -1, silently retrying");
				try { Thread.sleep(500); } catch (InterruptedException canceled) {}
				retrySilently = true;
			} else {
				Gdx.app.log(TAG, "got status -1, giving up");
			}
		} else if (status == HttpStatus.SC_OK) {
			StringBuilder sb = new StringBuilder(1024);
			BufferedReader reader = null;
			try {
				InputStream in = response.getResultAsStream();
				if (in == null) {
					return result;
				}
				reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
				String s;
				while ((s = reader.readLine()) != null) {
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(s);
				}
			} catch (Exception ex) {
				Gdx.app.log(TAG, "stream read failed", ex);
				return result;
			} finally {
				// The reader is closed even after a read error, and a failure while closing is
				// only logged.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
						Gdx.app.log(TAG, "stream close", ex);
					}
				}
			}
			result = sb.toString();
		}
		return result;
	}	
}
