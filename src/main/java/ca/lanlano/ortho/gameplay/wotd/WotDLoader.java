/*
 * Gets the current Word of the Day level and starts a session for it. start records the current
 * puzzle number and sets the notification if it is enabled and not yet set. It then either uses
 * the JSON cached in preferences for that same number or downloads the level through the network
 * screen. A parsed download is cached and started as new, which makes the session count
 * achievements; a cached level starts as not new. Sessions are created on the application thread
 * through postRunnable.
 */
package ca.lanlano.ortho.gameplay.wotd;

import ca.lanlano.gdx.Preferences;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.WotDTime;
import ca.lanlano.ortho.gameplay.LevelProperties;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.Json;

/**
 * Loads and handles Word of the Day levels.
 */
public class WotDLoader implements Net.HttpResponseListener {

    private static final String URL = "http://wotd.example/wotd/get.php?day=";
    private static final String TAG = "WotD";
    private static final String KEY_LEVEL = "wotd-cache-data";
    private static final String KEY_TIME = "wotd-cache-time";
    /**
     * Package-visible because ProgrammedContent reads it to decide whether a score belongs to
     * today's puzzle.
     */
    static final String KEY_PUZZ_NUM = "wotd-cache-number";
    private Orthografiend game;
    /**
     * Set by start and used by the request, the cache lookup and the cache update, so start must
     * run first.
     */
    private int dayNumberToLoad;

    public WotDLoader(Orthografiend game) {
        this.game = game;
    }

    public void start() {
        dayNumberToLoad = WotDTime.getCurrentPuzzleNumber();
        setNotificationIfNotSet(game);
        LevelProperties level = readCache();
        if (level != null) {
            startLevel(level, false);
        } else {
            sendRequest();
        }
    }

    private void sendRequest() {
        game.networkScreen.startNetworkActivity(game.titleScreen, new Runnable() {
            @Override
            public void run() {
                Net.HttpRequest request = new Net.HttpRequest("GET");
                request.setUrl(URL + dayNumberToLoad);
                request.setHeader("Accept", "text/plain");
                request.setHeader("Accept-Charset", "utf-8");
                // The timeout is in milliseconds, and the response goes to this listener's
                // callbacks.
                request.setTimeOut(5000);
                Gdx.app.log(TAG, "downloading #" + dayNumberToLoad);
                Gdx.net.sendHttpRequest(request, WotDLoader.this);
            }
        });
    }

    private LevelProperties readCache() {
        Preferences prefs = game.prefs;
        // A missing number reads as Integer.MIN_VALUE rather than a real day. Cached JSON that
        // fails to parse also yields null, so start falls back to downloading.
        int cachedDay = prefs.getInteger(KEY_PUZZ_NUM, Integer.MIN_VALUE);
        if (dayNumberToLoad == cachedDay) {
            String cachedJson = prefs.getString(KEY_LEVEL);
            if (cachedJson != null) {
                Gdx.app.log(TAG, "using cached #" + cachedDay);
                return createLevelProperties(cachedJson);
            }
        }
        Gdx.app.log(TAG, "cache miss for #" + cachedDay);
        return null;
    }

    public static void setNotificationIfNotSet(Orthografiend game) {
        // The preference defaults to true, so the notification is set unless the preference was
        // stored as false.
        if (game.prefs.getBoolean(Orthografiend.KEY_NOTIFICATION, true)
                && !game.notificationManager.isSet()) {
            game.notificationManager.set();
        }
    }

    private void updateCache(String json) {
        if (json == null) {
            throw new NullPointerException();
        }

        Preferences prefs = game.prefs;
        String oldValue = prefs.getString(KEY_LEVEL);
        // If the JSON is unchanged, the stored time and puzzle number stay as they were.
        if (!json.equals(oldValue)) {
            prefs.putLong(KEY_TIME, WotDTime.getNowInWotDTime().getTimeInMillis());
            prefs.putString(KEY_LEVEL, json);
            prefs.putInteger(KEY_PUZZ_NUM, dayNumberToLoad);
        }
    }

    private LevelProperties createLevelProperties(String json) {
        LevelProperties properties = null;
        if (json != null) {
            final Json parser = new Json();
            // Unknown fields are skipped instead of failing the parse. Any other parse error is
            // logged and yields null.
            parser.setIgnoreUnknownFields(true);
            try {
                properties = parser.fromJson(LevelProperties.class, json);
            } catch (Exception e) {
                Gdx.app.log("WotD Loader", "create failure", e);
            }
        }
        return properties;
    }

    private void startLevel(final LevelProperties level, final boolean isNew) {
        if (level == null) {
            throw new NullPointerException();
        }

        // libGDX calls HTTP listeners off the render thread, so the session is started from a
        // posted runnable. Data with a format version above 1 shows a version error instead.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (level.v > 1) {
                    game.networkScreen.versionError();
                    return;
                }

                ProgrammedSession session = new ProgrammedSession(game, level, isNew);
                game.startNewGame(session);
            }
        });
    }

    @Override
    public void handleHttpResponse(Net.HttpResponse httpResponse) {
        String responseText = game.networkScreen.resultToString(httpResponse);
        // Missing text, or JSON that fails to parse, falls through to the failure path. The cache
        // is written only after a successful parse.
        if (responseText != null) {
            LevelProperties level = createLevelProperties(responseText);
            if (level != null) {
                updateCache(responseText);
                startLevel(level, true);
                return;
            }
        }

        Gdx.app.log(TAG, "bad status code " + httpResponse.getStatus().getStatusCode());
        game.networkScreen.networkActivityFailed();
    }

    @Override
    public void failed(Throwable t) {
        Gdx.app.log(TAG, "failed", t);
        game.networkScreen.networkActivityFailed();
    }

    @Override
    public void cancelled() {
        Gdx.app.log(TAG, "cancelled");
        game.networkScreen.networkActivityFailed();
    }
}
