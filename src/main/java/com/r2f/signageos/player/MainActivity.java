/*
 * Turns an Android TV into a signage player that pairs with a remote platform and keeps the
 * assigned playlist and its media on disk, so playback continues without a network. At startup it
 * shows the cached offline player if a playlist is stored, otherwise the last web player URL,
 * otherwise the pairing screen. Three self-reposting runnables on one main-thread handler poll
 * pairing, refresh while the web player shows, or reconnect while offline. Background threads
 * fetch playlist JSON, download assets into a cache directory and store the rewritten playlist,
 * and a shared flag lets only one sync run at a time. Cached playlists render natively per
 * template zone, fall back to generated HTML in the WebView, and a loopback HTTP server streams
 * cached files.
 */
package com.r2f.signageos.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Preferences file that holds every persisted key below: installation id, last player URL,
   * prepared playlist and the signatures used to skip repeated work.
   */
  private static final String PREFS = "zama_play";
  /**
   * Older preferences file, read only by migrateLegacyPreferences, which copies its entries into
   * PREFS while PREFS has no installation id yet.
   */
  private static final String LEGACY_PREFS = "zama_midia_play";
  private static final String INSTALLATION_ID = "installation_id";
  /**
   * Player page URL from the last successful pairing. Its deviceId query parameter drives every
   * playlist request, and resetPairingAndRequestCode removes it when the server reports the screen
   * gone.
   */
  private static final String LAST_PLAYER_URL = "last_player_url";
  /**
   * Playlist JSON after prepareOfflinePlaylist rewrote asset sources to cached file names.
   * loadOfflinePlayer renders from it, and hasOfflinePlaylist tests it.
   */
  private static final String LAST_PLAYLIST_JSON = "last_playlist_json";
  /**
   * Raw server playlist with generatedAt removed. storePlaylist compares it with the next fetch to
   * decide whether the player must reload.
   */
  private static final String LAST_PLAYLIST_SIGNATURE = "last_playlist_signature";
  /**
   * Key of the last sync report posted to the platform. reportMediaSyncStatus skips the post when
   * the new key equals it.
   */
  private static final String LAST_MEDIA_SYNC_SIGNATURE = "last_media_sync_signature";
  /**
   * Identity of the last queue call spoken aloud, so the same call is announced once even though
   * every sync sees it again.
   */
  private static final String LAST_QUEUE_CALL_SIGNATURE = "last_queue_call_signature";
  /**
   * Time each video source gets to reach the ready state. When it elapses, the next source in the
   * fallback list is tried.
   */
  private static final long VIDEO_START_TIMEOUT_MS = 8000;
  /**
   * Period shared by the pairing poll, the online refresh and the offline reconnect runnables.
   */
  private static final long POLL_INTERVAL_MS = 5000;

  /**
   * Main-looper handler that carries every delayed task: polls, slide advances and video start
   * timeouts. onDestroy drops all of them at once through it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Handles of videos currently shown by the native player. releaseNativeVideo removes a handle,
   * and stopNativePlayback empties the list.
   */
  private final List<NativeVideoHandle> nativeVideoHandles = new ArrayList<>();
  /**
   * Slide-advance and video-timeout runnables posted to the handler, kept so stopNativePlayback
   * can cancel all of them before a redraw.
   */
  private final List<Runnable> nativePlaybackRunnables = new ArrayList<>();
  /**
   * Per-sync asset failures as readable strings. prepareOfflinePlaylist clears it,
   * cacheAssetForOffline appends to it, and reportMediaSyncStatus sends up to four of them.
   */
  private final List<String> mediaSyncErrors = new ArrayList<>();
  private TextToSpeech textToSpeech;
  /**
   * Becomes true only after the engine reports a successful init. Until then speakQueueCall
   * returns false, so storePlaylist keeps the old call signature and the call is retried on the
   * next sync.
   */
  private boolean textToSpeechReady = false;
  /**
   * True while the native or HTML offline player is on screen. syncPlayerPlaylist uses it to
   * switch from the web page to the offline player even when the playlist did not change.
   */
  private boolean offlinePlayerVisible = false;
  /**
   * Single-sync guard. It is read and written only inside the synchronized beginPlaylistSync and
   * finishPlaylistSync.
   */
  private boolean playlistSyncRunning = false;
  /**
   * Counters for the current sync, written on the sync thread. The sync guard keeps two syncs from
   * updating them together.
   */
  private int mediaSyncCached = 0;
  private int mediaSyncTotal = 0;
  /**
   * Loopback media server, created lazily by localMediaBaseUrl and replaced when it is no longer
   * running. onDestroy stops it.
   */
  private LocalMediaServer mediaServer;
  private LinearLayout pairingLayout;
  private WebView webView;
  private FrameLayout nativePlayerLayout;
  private TextView codeText;
  private TextView statusText;
  /**
   * Random UUID kept in PREFS and sent with every pairing request, so the platform recognises this
   * install across launches.
   */
  private String installationId;
  /**
   * Platform root URL with trailing slashes removed, so paths that begin with "/" concatenate
   * without a double slash.
   */
  private String baseUrl;
  /**
   * Pairing poll. It reposts itself every interval until showPlayer, loadOfflinePlayer or
   * resetPairingAndRequestCode removes it, and it does not wait for the previous request's thread
   * to finish.
   */
  private final Runnable pollRunnable = new Runnable() {
    @Override
    public void run() {
      requestPairingState();
      handler.postDelayed(this, POLL_INTERVAL_MS);
    }
  };

  /**
   * Runs while the offline player is visible and asks the platform for a newer playlist every
   * interval.
   */
  private final Runnable offlineSyncRunnable = new Runnable() {
    @Override
    public void run() {
      tryReconnectPlayer();
      handler.postDelayed(this, POLL_INTERVAL_MS);
    }
  };

  /**
   * Runs while the web player is visible and refreshes the cached playlist, so an offline copy
   * exists if the network drops.
   */
  private final Runnable onlineSyncRunnable = new Runnable() {
    @Override
    public void run() {
      syncLastPlayerPlaylist();
      handler.postDelayed(this, POLL_INTERVAL_MS);
    }
  };

  /**
   * Window flags are set before buildUi calls setContentView, and migration runs before the id
   * lookup so an id from the legacy file is reused instead of a new UUID being made.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prepareWindow();
    baseUrl = getString(R.string.platform_base_url).replaceAll("/+$", "");

    migrateLegacyPreferences();
    installationId = getOrCreateInstallationId();
    initTextToSpeech();
    buildUi();

    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String lastPlayerUrl = prefs.getString(LAST_PLAYER_URL, null);
    // Startup priority: a stored playlist wins, because it plays without the network.
    // tryReconnectPlayer then refreshes it right away instead of waiting one poll interval.
    if (hasOfflinePlaylist()) {
      loadOfflinePlayer();
      tryReconnectPlayer();
    } else if (lastPlayerUrl != null) {
      showPlayer(lastPlayerUrl);
    } else {
      // First run, or after a reset: show the placeholder code, request a real one, and start
      // polling until the platform reports the pairing.
      showPairing();
      requestPairingCode();
      handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }
  }

  /**
   * Cancels every pending handler post (polls, slide timers, video timeouts) before releasing
   * players, the speech engine and the loopback server.
   */
  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    stopNativePlayback();
    if (textToSpeech != null) {
      textToSpeech.stop();
      textToSpeech.shutdown();
    }
    if (mediaServer != null) {
      mediaServer.stop();
    }
    super.onDestroy();
  }

  /**
   * Speech engine setup is asynchronous. The listener enables speech with a Brazilian Portuguese
   * locale only when init succeeds, and failure leaves textToSpeechReady false.
   */
  private void initTextToSpeech() {
    textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
          textToSpeech.setLanguage(new Locale("pt", "BR"));
          textToSpeechReady = true;
        }
      }
    });
  }

  /**
   * requestWindowFeature must run before any content view is set, which is why onCreate calls this
   * before buildUi. FLAG_KEEP_SCREEN_ON keeps the display awake while content plays.
   */
  private void prepareWindow() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Copies String, Boolean, Integer, Long and Float entries from the legacy file. Other value
   * types such as string sets are not copied, and the legacy file is left untouched.
   */
  private void migrateLegacyPreferences() {
    SharedPreferences current = getSharedPreferences(PREFS, MODE_PRIVATE);
    // An installation id in PREFS means migration already happened or a fresh id was created, so
    // the legacy values must not overwrite current state.
    if (current.contains(INSTALLATION_ID)) return;

    SharedPreferences legacy = getSharedPreferences(LEGACY_PREFS, MODE_PRIVATE);
    Map<String, ?> values = legacy.getAll();
    if (values.isEmpty()) return;

    SharedPreferences.Editor editor = current.edit();
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      Object value = entry.getValue();
      String key = entry.getKey();
      if (value instanceof String) editor.putString(key, (String) value);
      else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
      else if (value instanceof Integer) editor.putInt(key, (Integer) value);
      else if (value instanceof Long) editor.putLong(key, (Long) value);
      else if (value instanceof Float) editor.putFloat(key, (Float) value);
    }
    editor.apply();
  }

  /**
   * Builds the pairing screen, the WebView and the native player container as three full-screen
   * layers of one FrameLayout. The show methods toggle visibility to choose which layer is seen,
   * and the native layer is added last so it sits on top.
   */
  private void buildUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    pairingLayout = new LinearLayout(this);
    pairingLayout.setOrientation(LinearLayout.VERTICAL);
    pairingLayout.setGravity(Gravity.CENTER);
    pairingLayout.setPadding(48, 48, 48, 48);
    pairingLayout.setBackgroundColor(Color.rgb(15, 15, 18));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.zama_logo_mark);
    logo.setAdjustViewBounds(true);
    logo.setPadding(0, 0, 0, 24);

    TextView title = new TextView(this);
    title.setText("Zama Play");
    title.setTextColor(Color.WHITE);
    title.setTextSize(30);
    title.setGravity(Gravity.CENTER);

    TextView instructions = new TextView(this);
    instructions.setText("Digite este codigo no painel para parear esta TV");
    instructions.setTextColor(Color.rgb(229, 231, 235));
    instructions.setTextSize(18);
    instructions.setGravity(Gravity.CENTER);
    instructions.setPadding(0, 20, 0, 20);

    codeText = new TextView(this);
    codeText.setText("------");
    codeText.setTextColor(Color.rgb(255, 200, 61));
    codeText.setTextSize(64);
    codeText.setGravity(Gravity.CENTER);
    codeText.setLetterSpacing(0.12f);
    codeText.setPadding(0, 16, 0, 16);

    statusText = new TextView(this);
    statusText.setText("Conectando...");
    statusText.setTextColor(Color.rgb(199, 0, 255));
    statusText.setTextSize(16);
    statusText.setGravity(Gravity.CENTER);
    statusText.setPadding(0, 12, 0, 0);

    ProgressBar progressBar = new ProgressBar(this);
    progressBar.setPadding(0, 28, 0, 0);

    // Logo is fixed at 140 by 140 pixels, not dp, so its on-screen size depends on display
    // density.
    pairingLayout.addView(logo, new LinearLayout.LayoutParams(140, 140));
    pairingLayout.addView(title);
    pairingLayout.addView(instructions);
    pairingLayout.addView(codeText);
    pairingLayout.addView(statusText);
    pairingLayout.addView(progressBar);

    // JavaScript, DOM storage and gesture-free media playback let the web player and the generated
    // offline page autoplay muted videos. The file access flags let the offline HTML file, loaded
    // from the cache directory, reference neighbouring cached media.
    webView = new WebView(this);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(true);
    webView.setWebChromeClient(new WebChromeClient());
    // Every finished page load tries a playlist sync with the loaded URL. URLs without a deviceId
    // parameter, such as about:blank, return early inside syncPlayerPlaylist.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        syncPlayerPlaylist(url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A load error switches to the offline player. loadOfflinePlayer returns without changes
        // when no playlist is cached, so the failed page stays.
        loadOfflinePlayer();
      }
    });
    webView.setBackgroundColor(Color.BLACK);

    nativePlayerLayout = new FrameLayout(this);
    nativePlayerLayout.setBackgroundColor(Color.BLACK);
    nativePlayerLayout.setVisibility(View.GONE);

    root.addView(pairingLayout, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    root.addView(webView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    root.addView(nativePlayerLayout, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    setContentView(root);
  }

  /**
   * Returns the stored UUID or creates and persists a new one. apply writes asynchronously, but
   * the value is returned at once.
   */
  private String getOrCreateInstallationId() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String existing = prefs.getString(INSTALLATION_ID, null);
    if (existing != null) return existing;
    String next = UUID.randomUUID().toString();
    prefs.edit().putString(INSTALLATION_ID, next).apply();
    return next;
  }

  /**
   * Does not schedule the pairing poll; callers that need polling post pollRunnable themselves
   * after calling this.
   */
  private void showPairing() {
    offlinePlayerVisible = false;
    handler.removeCallbacks(offlineSyncRunnable);
    handler.removeCallbacks(onlineSyncRunnable);
    stopNativePlayback();
    pairingLayout.setVisibility(View.VISIBLE);
    webView.setVisibility(View.GONE);
    nativePlayerLayout.setVisibility(View.GONE);
  }

  /**
   * Saving the URL first lets the next launch open the player directly. The sync started here and
   * the one from onPageFinished overlap harmlessly because beginPlaylistSync drops the second
   * while the first is still running.
   */
  private void showPlayer(String playerUrl) {
    offlinePlayerVisible = false;
    handler.removeCallbacks(pollRunnable);
    handler.removeCallbacks(offlineSyncRunnable);
    handler.removeCallbacks(onlineSyncRunnable);
    stopNativePlayback();
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(LAST_PLAYER_URL, playerUrl).apply();
    pairingLayout.setVisibility(View.GONE);
    nativePlayerLayout.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    webView.loadUrl(playerUrl);
    syncPlayerPlaylist(playerUrl);
    // Starts the online refresh loop; earlier loops were removed above, so only one instance is
    // queued.
    handler.postDelayed(onlineSyncRunnable, POLL_INTERVAL_MS);
  }

  /**
   * Asks the platform for a pairing code on a background thread. On any failure it shows the
   * cached offline player when one exists, otherwise a no-connection status.
   */
  private void requestPairingCode() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject body = basePayload();
          JSONObject response = postJson("/api/player/pairing-code", body);
          // A response without a code keeps the six-dash placeholder on screen.
          String code = response.optString("code", "------");
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              codeText.setText(code);
              statusText.setText("Aguardando pareamento no painel");
            }
          });
        } catch (Exception error) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (hasOfflinePlaylist()) {
                loadOfflinePlayer();
              } else {
                statusText.setText("Sem conexao com a plataforma");
              }
            }
          });
        }
      }
    }).start();
  }

  /**
   * Polls the pairing status. A paired response with a non-empty player URL opens the player, an
   * unpaired one may refresh the code, and errors fall back to the offline player when a playlist
   * is cached.
   */
  private void requestPairingState() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject response = postJson("/api/player/pairing-status", basePayload());
          boolean paired = response.optBoolean("paired", false);
          if (paired) {
            final String playerUrl = response.optString("playerUrl", "");
            // Paired but without a URL changes nothing; the poll keeps running and asks again next
            // interval.
            if (!playerUrl.isEmpty()) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showPlayer(playerUrl);
                }
              });
            }
          } else {
            final String code = response.optString("code", "");
            if (!code.isEmpty()) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  codeText.setText(code);
                }
              });
            }
          }
        } catch (Exception ignored) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (hasOfflinePlaylist()) {
                loadOfflinePlayer();
              } else {
                statusText.setText("Tentando reconectar...");
              }
            }
          });
        }
      }
    }).start();
  }

  /**
   * Identification fields sent with every pairing call. Device name is manufacturer and model,
   * formatted with a fixed locale so it does not vary with device language.
   */
  private JSONObject basePayload() throws Exception {
    JSONObject json = new JSONObject();
    json.put("installationId", installationId);
    json.put("platform", "android-tv");
    json.put("appVersion", BuildConfig.VERSION_NAME);
    json.put("deviceName", String.format(Locale.US, "%s %s", Build.MANUFACTURER, Build.MODEL));
    return json;
  }

  /**
   * POSTs JSON with 10-second timeouts. Any non-2xx status throws with the response body as
   * message, and a stream the reader cannot open also throws, so callers see every failure as an
   * exception.
   */
  private JSONObject postJson(String path, JSONObject body) throws Exception {
    URL url = new URL(baseUrl + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setDoOutput(true);

    try (OutputStream output = connection.getOutputStream()) {
      output.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    int status = connection.getResponseCode();
    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
      status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(),
      StandardCharsets.UTF_8
    ))) {
      String line;
      while ((line = reader.readLine()) != null) output.append(line);
    } finally {
      connection.disconnect();
    }
    if (status < 200 || status >= 300) throw new IllegalStateException(output.toString());
    return new JSONObject(output.toString());
  }

  /**
   * Fetches the playlist for the deviceId in playerUrl, caches it, and decides whether to show the
   * offline player. It returns without work when the URL carries no deviceId or another sync is
   * already running.
   */
  private void syncPlayerPlaylist(String playerUrl) {
    final String deviceId = extractDeviceId(playerUrl);
    if (deviceId == null || deviceId.isEmpty()) return;
    if (!beginPlaylistSync()) return;

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Read before storePlaylist writes, so the very first successful sync is known to be the
          // first and forces the offline player to load.
          boolean hasCachedPlaylistBeforeSync = hasOfflinePlaylist();
          String playlistJson = getText(playerPlaylistPath(deviceId));
          // The server can report the screen deleted; the device then forgets its pairing and
          // shows a new code instead of storing anything.
          if (playlistScreenMissing(playlistJson)) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                resetPairingAndRequestCode();
              }
            });
            return;
          }
          boolean changed = storePlaylist(playlistJson, deviceId);
          // Reload when content changed, when this is the first cache, or when the web page is
          // showing. Example: web player visible, identical playlist, changed false,
          // offlinePlayerVisible false, so the native player still takes over.
          if (changed || !hasCachedPlaylistBeforeSync || !offlinePlayerVisible) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                loadOfflinePlayer();
              }
            });
          }
        } catch (Exception ignored) {
        } finally {
          finishPlaylistSync();
        }
      }
    }).start();
  }

  /**
   * Online refresh step: re-syncs using the stored player URL, and does nothing when pairing has
   * been cleared.
   */
  private void syncLastPlayerPlaylist() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String lastPlayerUrl = prefs.getString(LAST_PLAYER_URL, null);
    if (lastPlayerUrl != null) syncPlayerPlaylist(lastPlayerUrl);
  }

  /**
   * Test-and-set under the activity's monitor, so the UI thread and sync threads can race for it
   * and exactly one wins.
   */
  private synchronized boolean beginPlaylistSync() {
    if (playlistSyncRunning) return false;
    playlistSyncRunning = true;
    return true;
  }

  private synchronized void finishPlaylistSync() {
    playlistSyncRunning = false;
  }

  /**
   * Offline counterpart of syncPlayerPlaylist: the offline player is already showing, so it
   * reloads only when storePlaylist reports a change, which avoids restarting slides every five
   * seconds.
   */
  private void tryReconnectPlayer() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String lastPlayerUrl = prefs.getString(LAST_PLAYER_URL, null);
    final String deviceId = lastPlayerUrl == null ? null : extractDeviceId(lastPlayerUrl);
    // Nothing to reconnect to without a stored URL carrying a deviceId; the offline runnable keeps
    // calling back and returns here each time.
    if (lastPlayerUrl == null || deviceId == null || deviceId.isEmpty()) return;
    if (!beginPlaylistSync()) return;

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String playlistJson = getText(playerPlaylistPath(deviceId));
          if (playlistScreenMissing(playlistJson)) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                resetPairingAndRequestCode();
              }
            });
            return;
          }
          boolean changed = storePlaylist(playlistJson, deviceId);
          if (changed) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                loadOfflinePlayer();
              }
            });
          }
        } catch (Exception ignored) {
        } finally {
          finishPlaylistSync();
        }
      }
    }).start();
  }

  /**
   * Clears the pairing after the server reports the screen gone: stops every loop, removes all
   * keys except the installation id, blanks both players and restarts code requests and polling.
   * Cached media files remain on disk.
   */
  private void resetPairingAndRequestCode() {
    handler.removeCallbacks(pollRunnable);
    handler.removeCallbacks(offlineSyncRunnable);
    handler.removeCallbacks(onlineSyncRunnable);
    offlinePlayerVisible = false;
    getSharedPreferences(PREFS, MODE_PRIVATE)
      .edit()
      .remove(LAST_PLAYER_URL)
      .remove(LAST_PLAYLIST_JSON)
      .remove(LAST_PLAYLIST_SIGNATURE)
      .remove(LAST_MEDIA_SYNC_SIGNATURE)
      .remove(LAST_QUEUE_CALL_SIGNATURE)
      .apply();
    // Loading a blank page stops whatever the web player was running, since showPairing only hides
    // the WebView.
    webView.loadUrl("about:blank");
    stopNativePlayback();
    showPairing();
    codeText.setText("------");
    statusText.setText("Tela removida. Gere um novo pareamento.");
    requestPairingCode();
    handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
  }

  /**
   * Runs on a sync thread: downloads assets through prepareOfflinePlaylist, maybe speaks a new
   * queue call, persists the prepared playlist, reports sync status, and returns whether content
   * differs from the stored copy.
   */
  private boolean storePlaylist(String playlistJson, String deviceId) throws Exception {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String nextSignature = playlistSignature(playlistJson);
    String previousSignature = prefs.getString(LAST_PLAYLIST_SIGNATURE, null);
    String previousPlaylist = prefs.getString(LAST_PLAYLIST_JSON, null);
    String preparedPlaylist = prepareOfflinePlaylist(playlistJson);
    String queueSignature = queueCallSignature(preparedPlaylist);
    String lastQueueSignature = prefs.getString(LAST_QUEUE_CALL_SIGNATURE, "");
    // Speak only when voice is enabled, a call exists and it differs from the last one. Example:
    // stored "7|t1", new "8|t2", so the call is spoken; a second fetch with "8|t2" stays silent.
    boolean shouldSpeakQueueCall = queueVoiceEnabled(preparedPlaylist) && !queueSignature.isEmpty() && !queueSignature.equals(lastQueueSignature);
    String nextQueueSignature = queueSignature;
    // If speaking fails, for example before the engine is ready, the old signature is stored so
    // the same call is tried again on the next sync.
    if (shouldSpeakQueueCall && !speakQueueCall(preparedPlaylist)) {
      nextQueueSignature = lastQueueSignature;
    }
    prefs.edit()
      .putString(LAST_PLAYLIST_JSON, preparedPlaylist)
      .putString(LAST_PLAYLIST_SIGNATURE, nextSignature)
      .putString(LAST_QUEUE_CALL_SIGNATURE, nextQueueSignature)
      .apply();
    reportMediaSyncStatus(deviceId, preparedPlaylist);
    // Changed when the raw signature differs or the prepared text differs. The second test also
    // catches an asset that was cached this time but not last time, since its dataUrl now names a
    // local file.
    boolean changed = previousSignature == null || !previousSignature.equals(nextSignature);
    if (previousPlaylist == null || !previousPlaylist.equals(preparedPlaylist)) changed = true;
    return changed;
  }

  /**
   * Parses the playlist, drops generatedAt, downloads every item asset into the cache, replaces
   * its dataUrl with the local file name, then deletes cache files the playlist no longer
   * references. The counters and error list are reset here, so they describe this sync only.
   */
  private String prepareOfflinePlaylist(String playlistJson) throws Exception {
    JSONObject playlist = new JSONObject(playlistJson);
    playlist.remove("generatedAt");
    JSONArray items = playlist.optJSONArray("items");
    Set<String> keepFileNames = new HashSet<>();
    mediaSyncTotal = 0;
    mediaSyncCached = 0;
    mediaSyncErrors.clear();
    // With no items array the keep set stays empty, so the cleanup deletes every cached file.
    if (items == null) {
      cleanupUnusedMediaFiles(keepFileNames);
      return playlist.toString();
    }
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject item = items.optJSONObject(index);
      JSONObject asset = item == null ? null : item.optJSONObject("asset");
      // Items without an asset object are skipped and not counted in mediaSyncTotal.
      if (asset == null) continue;
      mediaSyncTotal += 1;
      String localSource = cacheAssetForOffline(asset, keepFileNames);
      // A failed download returns the original source, so the asset keeps its remote URL and
      // cachedOffline is not set. A file: source is returned unchanged and still marked
      // cachedOffline without raising mediaSyncCached.
      if (localSource != null && !localSource.isEmpty()) {
        asset.put("dataUrl", localSource);
        asset.put("cachedOffline", true);
      }
    }
    // Any other file in the directory is deleted here, including a generated offline-player.html
    // or a leftover .tmp; loadOfflinePlayer rewrites the HTML whenever it needs it.
    cleanupUnusedMediaFiles(keepFileNames);
    return playlist.toString();
  }

  /**
   * Posts one human-readable sync summary to the platform per distinct result. It is skipped when
   * the playlist had no media, and all failures are swallowed, so reporting never affects
   * playback.
   */
  private void reportMediaSyncStatus(String deviceId, String playlistJson) {
    if (deviceId == null || deviceId.isEmpty() || mediaSyncTotal <= 0) return;
    try {
      StringBuilder details = new StringBuilder();
      details
        .append("Base do APK: ").append(baseUrl).append(". ")
        .append("Midias no playlist: ").append(mediaSyncTotal).append(". ")
        .append("Baixadas no cache local: ").append(mediaSyncCached).append(".");
      if (!mediaSyncErrors.isEmpty()) {
        details.append(" Falhas: ");
        // Only the first four failures appear in the text, but the dedupe key below includes the
        // full list.
        for (int index = 0; index < mediaSyncErrors.size() && index < 4; index += 1) {
          if (index > 0) details.append(" | ");
          details.append(mediaSyncErrors.get(index));
        }
      }
      // Example key: "scr1|3|2|[clip: IOException]". The key is stored only after the post
      // succeeds, so a failed post is retried on the next sync with the same result.
      String signature = deviceId + "|" + mediaSyncTotal + "|" + mediaSyncCached + "|" + mediaSyncErrors.toString();
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      if (signature.equals(prefs.getString(LAST_MEDIA_SYNC_SIGNATURE, ""))) return;

      JSONObject body = new JSONObject();
      body.put("actor", "APK da TV");
      body.put("screenId", deviceId);
      body.put("source", "APK da TV");
      body.put("title", mediaSyncErrors.isEmpty() ? "Midias baixadas pelo APK" : "Falha ao baixar midia no APK");
      body.put("description", details.toString());
      body.put("itemCount", mediaSyncTotal);
      body.put("appVersion", BuildConfig.VERSION_NAME);
      body.put("totalDuration", new JSONObject(playlistJson).optInt("totalDuration", 0));
      postJson("/api/player/sync-log", body);
      prefs.edit().putString(LAST_MEDIA_SYNC_SIGNATURE, signature).apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * Caches one asset and returns the name to play it from. Source priority is dataUrl, url,
   * publicUrl, src. The file name is the asset id, the first 16 hex digits of the SHA-256 of the
   * download URL, and an extension, so a changed URL yields a new file and cleanup removes the old
   * one.
   */
  private String cacheAssetForOffline(JSONObject asset, Set<String> keepFileNames) {
    String originalSource = "";
    try {
      originalSource = firstNonEmpty(
        asset.optString("dataUrl", ""),
        asset.optString("url", ""),
        asset.optString("publicUrl", ""),
        asset.optString("src", "")
      );
      // Empty sources have nothing to cache, and file: sources are already local, so both return
      // unchanged.
      if (originalSource.isEmpty() || originalSource.startsWith("file:")) return originalSource;

      String downloadSource = remoteMediaSource(originalSource);
      // Keeping the resolved remote URL lets the native video player fall back to the network when
      // the cached copy cannot play.
      asset.put("remoteDataUrl", downloadSource);
      String id = asset.optString("id", "");
      String assetName = asset.optString("name", "");
      String mimeType = asset.optString("mimeType", "");
      String sourceHash = sha256(downloadSource).substring(0, 16);
      String fileName = safeFileName(firstNonEmpty(id, "asset") + "-" + sourceHash) + extensionFor(downloadSource, assetName, mimeType);
      File file = new File(mediaCacheDir(), fileName);
      long assetSize = asset.optLong("size", 0);
      // Reuse rule: the file exists and is non-empty, and when the playlist states a positive size
      // the lengths match. Example: size 0 means any non-empty file is reused.
      if (file.exists() && file.length() > 0 && (assetSize <= 0 || file.length() == assetSize)) {
        keepFileNames.add(file.getName());
        mediaSyncCached += 1;
        return file.getName();
      }

      // Writing to a .tmp sibling first means an interrupted or rejected download never leaves a
      // truncated file under the final name.
      File tempFile = new File(file.getAbsolutePath() + ".tmp");
      if (tempFile.exists()) tempFile.delete();
      if (downloadSource.startsWith("data:")) {
        writeDataUrlToFile(downloadSource, tempFile);
      } else if (downloadSource.startsWith("http://") || downloadSource.startsWith("https://")) {
        downloadUrlToFile(downloadSource, tempFile, mimeType);
      } else {
        // Sources that are neither data: nor http(s) after resolution are recorded as failures and
        // played from the original string.
        mediaSyncErrors.add(firstNonEmpty(assetName, id, "midia") + ": origem invalida " + originalSource);
        return originalSource;
      }
      if (tempFile.length() == 0) {
        tempFile.delete();
        throw new IllegalStateException("Download vazio.");
      }
      // A size mismatch with a stated positive size rejects the download; the exception is caught
      // below and recorded as a failure.
      if (assetSize > 0 && tempFile.length() != assetSize) {
        tempFile.delete();
        throw new IllegalStateException("Tamanho diferente do esperado.");
      }
      replaceFile(tempFile, file);

      keepFileNames.add(file.getName());
      mediaSyncCached += 1;
      return file.getName();
    } catch (Exception error) {
      mediaSyncErrors.add(firstNonEmpty(asset.optString("name", ""), asset.optString("id", ""), "midia") + ": " + error.getClass().getSimpleName());
      return originalSource;
    }
  }

  /**
   * Deletes the old final file before renaming, since rename does not overwrite on every file
   * system; a delete failure aborts so the stale file stays in use.
   */
  private void replaceFile(File tempFile, File finalFile) throws Exception {
    if (finalFile.exists() && !finalFile.delete()) {
      throw new IllegalStateException("Nao foi possivel atualizar cache local.");
    }
    if (tempFile.renameTo(finalFile)) return;

    // Rename can fail across file systems; fall back to copying.
    try (InputStream input = new FileInputStream(tempFile);
         FileOutputStream output = new FileOutputStream(finalFile)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    } finally {
      tempFile.delete();
    }
  }

  /**
   * Leaves absolute and already-local sources alone and resolves any other path against the
   * platform. Example: "uploads/a.png" and "/uploads/a.png" both become baseUrl +
   * "/uploads/a.png".
   */
  private String remoteMediaSource(String source) {
    if (source == null) return "";
    String clean = source.trim();
    if (
      clean.isEmpty() ||
      clean.startsWith("data:") ||
      clean.startsWith("file:") ||
      clean.startsWith("http://") ||
      clean.startsWith("https://")
    ) return clean;
    if (clean.startsWith("/")) return baseUrl + clean;
    return baseUrl + "/" + clean;
  }

  /**
   * Cache directory inside the app's private files area, created on demand; both caching and the
   * loopback server read from it.
   */
  private File mediaCacheDir() {
    File dir = new File(getFilesDir(), "zama-media-cache");
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  /**
   * Synchronized because sync threads and the UI thread may both ask for the URL. A stopped or
   * missing server is replaced, and any start failure returns "", which callers treat as no
   * loopback source.
   */
  private synchronized String localMediaBaseUrl() {
    try {
      if (mediaServer == null || !mediaServer.isRunning()) {
        mediaServer = new LocalMediaServer(mediaCacheDir());
        mediaServer.start();
      }
      return mediaServer.baseUrl();
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * Escapes for a single-quoted JavaScript literal. Backslashes are doubled first so the backslash
   * added before each quote is not doubled again.
   */
  private String jsString(String value) {
    return (value == null ? "" : value)
      .replace("\\", "\\\\")
      .replace("'", "\\'");
  }

  /**
   * Decodes everything after the first comma as Base64; the header before the comma is not
   * inspected.
   */
  private void writeDataUrlToFile(String dataUrl, File file) throws Exception {
    int comma = dataUrl.indexOf(",");
    if (comma < 0) throw new IllegalArgumentException("Data URL invalida.");
    byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(bytes);
    }
  }

  /**
   * Streams a URL into file with 15 s connect and 30 s read timeouts. The expected MIME type goes
   * in the Accept header, and non-2xx statuses throw before any bytes are written.
   */
  private void downloadUrlToFile(String source, File file, String expectedMimeType) throws Exception {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(source);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setRequestProperty("Accept", firstNonEmpty(expectedMimeType, "*/*"));

      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        throw new IllegalStateException("Nao foi possivel baixar midia: " + status);
      }

      String contentType = firstNonEmpty(connection.getContentType(), "").toLowerCase(Locale.US);
      String expected = firstNonEmpty(expectedMimeType, "").toLowerCase(Locale.US);
      boolean expectsMedia = expected.startsWith("image/") || expected.startsWith("video/");
      // When an image or video is expected, an HTML or JSON body served with a success status is
      // rejected instead of being cached as media.
      if (expectsMedia && (contentType.contains("text/html") || contentType.contains("application/json"))) {
        throw new IllegalStateException("Resposta nao e midia: " + contentType);
      }

      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Deletes every regular file in the cache directory whose name is not in keepFileNames.
   * Subdirectories are left alone, and a null listing skips the cleanup.
   */
  private void cleanupUnusedMediaFiles(Set<String> keepFileNames) {
    File[] files = mediaCacheDir().listFiles();
    if (files == null) return;
    for (File file : files) {
      if (!file.isFile()) continue;
      if (!keepFileNames.contains(file.getName())) {
        file.delete();
      }
    }
  }

  /**
   * Returns the first argument with non-blank text, trimmed, or "" when all are null or blank.
   */
  private String firstNonEmpty(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) return value.trim();
    }
    return "";
  }

  /**
   * Replaces each character outside letters, digits, dot, underscore and hyphen with a hyphen.
   * Example: "a b/c" becomes "a-b-c".
   */
  private String safeFileName(String value) {
    return value.replaceAll("[^a-zA-Z0-9._-]", "-");
  }

  /**
   * Picks a cache file extension: first from the MIME type, then from a data URL's embedded type,
   * then from the name or source suffix, else ".bin".
   */
  private String extensionFor(String source, String name, String mimeType) {
    String mime = mimeType.toLowerCase(Locale.US);
    if (mime.contains("jpeg") || mime.contains("jpg")) return ".jpg";
    if (mime.contains("png")) return ".png";
    if (mime.contains("webp")) return ".webp";
    if (mime.contains("gif")) return ".gif";
    if (mime.contains("mp4")) return ".mp4";
    if (mime.contains("webm")) return ".webm";

    // Example: "data:image/png;base64,..." has its semicolon at index 14, so "image/png" is
    // re-checked and yields ".png".
    if (source.startsWith("data:")) {
      int semicolon = source.indexOf(";");
      if (semicolon > 5) return extensionFor("", "", source.substring(5, semicolon));
    }

    // Example: name "Clip.MOV" gives ".mov". A suffix longer than eight characters, dot included,
    // falls through to ".bin".
    String lowerName = firstNonEmpty(name, source).toLowerCase(Locale.US);
    int dot = lowerName.lastIndexOf(".");
    if (dot >= 0 && dot < lowerName.length() - 1) {
      String extension = lowerName.substring(dot);
      if (extension.length() <= 8) return extension.replaceAll("[^a-z0-9.]", "");
    }
    return ".bin";
  }

  /**
   * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; cacheAssetForOffline uses the
   * first 16.
   */
  private String sha256(String value) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder output = new StringBuilder();
    for (byte item : bytes) output.append(String.format(Locale.US, "%02x", item));
    return output.toString();
  }

  /**
   * Signature is the playlist without generatedAt, so a playlist that only got a new generation
   * time compares equal. Unparsable text is used as is.
   */
  private String playlistSignature(String playlistJson) {
    try {
      JSONObject playlist = new JSONObject(playlistJson);
      playlist.remove("generatedAt");
      return playlist.toString();
    } catch (Exception ignored) {
      return playlistJson;
    }
  }

  /**
   * Identifies the current queue call as id (or label when id is blank) plus "|" plus calledAt.
   * Example: label "A12", no id, calledAt "t1" gives "A12|t1". Returns "" when there is no call or
   * the JSON fails to parse.
   */
  private String queueCallSignature(String playlistJson) {
    try {
      JSONObject playlist = new JSONObject(playlistJson);
      JSONObject queue = playlist.optJSONObject("queue");
      JSONObject call = queue == null ? null : queue.optJSONObject("nowCalling");
      if (call == null) return "";
      return firstNonEmpty(call.optString("id", ""), call.optString("label", "")) + "|" + call.optString("calledAt", "");
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Voice defaults to on when the queue, its settings or the voiceEnabled flag is absent, and also
   * when the JSON cannot be parsed.
   */
  private boolean queueVoiceEnabled(String playlistJson) {
    try {
      JSONObject playlist = new JSONObject(playlistJson);
      JSONObject queue = playlist.optJSONObject("queue");
      JSONObject settings = queue == null ? null : queue.optJSONObject("settings");
      return settings == null || settings.optBoolean("voiceEnabled", true);
    } catch (Exception ignored) {
      return true;
    }
  }

  /**
   * Speaks the current call as "Senha" plus the spoken label plus the counter. Example: label
   * "A012" and counter "Guiche 2" give "Senha A zero doze. Guiche 2.". QUEUE_FLUSH drops any
   * announcement still in progress.
   */
  private boolean speakQueueCall(String playlistJson) {
    if (!textToSpeechReady || textToSpeech == null) return false;
    try {
      JSONObject playlist = new JSONObject(playlistJson);
      JSONObject queue = playlist.optJSONObject("queue");
      JSONObject call = queue == null ? null : queue.optJSONObject("nowCalling");
      if (call == null) return false;
      String label = call.optString("label", "").trim();
      // A call without a label is not spoken and returns false, so storePlaylist keeps the
      // previous signature.
      if (label.isEmpty()) return false;
      String counter = call.optString("counter", "").trim();
      String speakText = "Senha " + spokenTicketLabel(label);
      if (!counter.isEmpty()) speakText += ". " + counter + ".";
      textToSpeech.speak(speakText, TextToSpeech.QUEUE_FLUSH, null, "queue-call-" + queueCallSignature(playlistJson));
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Reads letters one by one, then digits with leading zeros spoken singly and the rest as a
   * Portuguese number. Letters always come first whatever their position: "12B" becomes "B doze".
   * A label with neither letters nor digits is returned unchanged.
   */
  private String spokenTicketLabel(String label) {
    String letters = label.replaceAll("[^A-Za-z]", "").trim();
    String digits = label.replaceAll("\\D", "");
    StringBuilder spoken = new StringBuilder();
    if (!letters.isEmpty()) {
      // Replacing "" with a space inserts a space between every character: "AB" becomes " A B ",
      // trimmed to "A B".
      spoken.append(letters.replace("", " ").trim().toUpperCase(Locale.US));
    }
    if (!digits.isEmpty()) {
      if (spoken.length() > 0) spoken.append(" ");
      int leadingZeros = 0;
      while (leadingZeros < digits.length() && digits.charAt(leadingZeros) == '0') leadingZeros += 1;
      for (int index = 0; index < leadingZeros; index += 1) {
        if (index > 0) spoken.append(" ");
        spoken.append("zero");
      }
      String numberPart = digits.substring(leadingZeros);
      if (!numberPart.isEmpty()) {
        if (leadingZeros > 0) spoken.append(" ");
        // A digit run too long for an int makes parseInt throw; speakQueueCall catches it and
        // reports the call as not spoken.
        spoken.append(numberToPortuguese(Integer.parseInt(numberPart)));
      }
    }
    return spoken.length() == 0 ? label : spoken.toString();
  }

  /**
   * Converts 0 to 99999 into Portuguese words; larger values come back as digits. Example: 1234
   * gives "mil duzentos e trinta e quatro", and 2050 gives "dois mil e cinquenta" because a
   * remainder under 100 joins with "e".
   */
  private String numberToPortuguese(int value) {
    if (value == 0) return "zero";
    if (value < 20) return smallNumberToPortuguese(value);
    if (value < 100) {
      int tens = (value / 10) * 10;
      int units = value % 10;
      return units == 0 ? tensToPortuguese(tens) : tensToPortuguese(tens) + " e " + smallNumberToPortuguese(units);
    }
    if (value < 1000) {
      int hundreds = value / 100;
      int rest = value % 100;
      // Exactly 100 is "cem", while 101 to 199 use "cento", as in "cento e um".
      String hundredsPart = value == 100 ? "cem" : hundredsToPortuguese(hundreds);
      return rest == 0 ? hundredsPart : hundredsPart + " e " + numberToPortuguese(rest);
    }
    if (value < 100000) {
      int thousands = value / 1000;
      int rest = value % 1000;
      String thousandsPart = thousands == 1 ? "mil" : numberToPortuguese(thousands) + " mil";
      if (rest == 0) return thousandsPart;
      return thousandsPart + (rest < 100 ? " e " : " ") + numberToPortuguese(rest);
    }
    return String.valueOf(value);
  }

  /**
   * Word for 1 to 19. Callers pass only that range, so the "zero" default is never reached by
   * them.
   */
  private String smallNumberToPortuguese(int value) {
    switch (value) {
      case 1: return "um";
      case 2: return "dois";
      case 3: return "tres";
      case 4: return "quatro";
      case 5: return "cinco";
      case 6: return "seis";
      case 7: return "sete";
      case 8: return "oito";
      case 9: return "nove";
      case 10: return "dez";
      case 11: return "onze";
      case 12: return "doze";
      case 13: return "treze";
      case 14: return "quatorze";
      case 15: return "quinze";
      case 16: return "dezesseis";
      case 17: return "dezessete";
      case 18: return "dezoito";
      case 19: return "dezenove";
      default: return "zero";
    }
  }

  /**
   * Word for an exact multiple of ten from 20 to 90; anything else yields "".
   */
  private String tensToPortuguese(int value) {
    switch (value) {
      case 20: return "vinte";
      case 30: return "trinta";
      case 40: return "quarenta";
      case 50: return "cinquenta";
      case 60: return "sessenta";
      case 70: return "setenta";
      case 80: return "oitenta";
      case 90: return "noventa";
      default: return "";
    }
  }

  /**
   * Word for a hundreds digit from 1 to 9; 100 itself is handled by the caller as "cem".
   */
  private String hundredsToPortuguese(int value) {
    switch (value) {
      case 1: return "cento";
      case 2: return "duzentos";
      case 3: return "trezentos";
      case 4: return "quatrocentos";
      case 5: return "quinhentos";
      case 6: return "seiscentos";
      case 7: return "setecentos";
      case 8: return "oitocentos";
      case 9: return "novecentos";
      default: return "";
    }
  }

  /**
   * Only an explicit screenExists false counts as missing; an absent flag or unparsable text keeps
   * the pairing.
   */
  private boolean playlistScreenMissing(String playlistJson) {
    try {
      return !new JSONObject(playlistJson).optBoolean("screenExists", true);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns null when the URL has no deviceId parameter or cannot be parsed, which makes syncs
   * skip.
   */
  private String extractDeviceId(String playerUrl) {
    try {
      return Uri.parse(playerUrl).getQueryParameter("deviceId");
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * The millisecond timestamp makes every request URL unique, working with the no-cache headers in
   * getText so no stale playlist is returned.
   */
  private String playerPlaylistPath(String deviceId) {
    return "/api/player/playlist?deviceId=" + Uri.encode(deviceId) + "&source=apk&appVersion=" + Uri.encode(BuildConfig.VERSION_NAME) + "&t=" + System.currentTimeMillis();
  }

  /**
   * GET counterpart of postJson, with caching disabled at both connection and header level. A
   * non-2xx status throws with the body as message.
   */
  private String getText(String path) throws Exception {
    URL url = new URL(baseUrl + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("GET");
    connection.setUseCaches(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestProperty("Cache-Control", "no-cache, no-store");
    connection.setRequestProperty("Pragma", "no-cache");

    int status = connection.getResponseCode();
    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
      status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(),
      StandardCharsets.UTF_8
    ))) {
      String line;
      while ((line = reader.readLine()) != null) output.append(line);
    } finally {
      connection.disconnect();
    }
    if (status < 200 || status >= 300) throw new IllegalStateException(output.toString());
    return output.toString();
  }

  /**
   * Uses the same rule as loadOfflinePlayer: a stored playlist shorter than ten characters counts
   * as none.
   */
  private boolean hasOfflinePlaylist() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String playlistJson = prefs.getString(LAST_PLAYLIST_JSON, null);
    return playlistJson != null && playlistJson.length() >= 10;
  }

  /**
   * Shows the stored playlist offline. It stops the other loops, tries native rendering, falls
   * back to the HTML player in the WebView on any exception, and finally schedules the offline
   * reconnect loop.
   */
  private void loadOfflinePlayer() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String playlistJson = prefs.getString(LAST_PLAYLIST_JSON, null);
    if (playlistJson == null || playlistJson.length() < 10) return;

    offlinePlayerVisible = true;
    handler.removeCallbacks(pollRunnable);
    handler.removeCallbacks(offlineSyncRunnable);
    handler.removeCallbacks(onlineSyncRunnable);
    pairingLayout.setVisibility(View.GONE);
    webView.setVisibility(View.GONE);
    nativePlayerLayout.setVisibility(View.VISIBLE);
    // Starting the loopback server before rendering makes its URL available both to native video
    // sources and to the HTML fallback.
    String mediaBaseUrl = localMediaBaseUrl();
    try {
      renderNativeOfflinePlayer(playlistJson);
    } catch (Exception ignored) {
      nativePlayerLayout.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
      try {
        // The HTML is written as a file in the cache directory so relative media names resolve
        // against the cached files.
        File offlineHtmlFile = new File(mediaCacheDir(), "offline-player.html");
        try (FileOutputStream output = new FileOutputStream(offlineHtmlFile)) {
          output.write(offlineHtml(playlistJson, mediaBaseUrl).getBytes(StandardCharsets.UTF_8));
        }
        webView.loadUrl(Uri.fromFile(offlineHtmlFile).toString());
      } catch (Exception fileError) {
        // If the file cannot be written, the same HTML loads inline with the cache directory as
        // base URL, keeping relative media names working.
        webView.loadDataWithBaseURL(
          Uri.fromFile(mediaCacheDir()).toString() + "/",
          offlineHtml(playlistJson, mediaBaseUrl),
          "text/html",
          "UTF-8",
          null
        );
      }
    }
    handler.postDelayed(offlineSyncRunnable, POLL_INTERVAL_MS);
  }

  /**
   * Clears previous native playback, then renders either one full-screen zone cycling every item
   * or a template board. Parse errors propagate so loadOfflinePlayer can fall back to HTML.
   */
  private void renderNativeOfflinePlayer(String playlistJson) throws Exception {
    stopNativePlayback();
    nativePlayerLayout.setBackgroundColor(Color.BLACK);
    JSONObject playlist = new JSONObject(playlistJson);
    List<JSONObject> items = nativeMediaItems(playlist.optJSONArray("items"));
    JSONObject template = playlist.optJSONObject("template");
    JSONArray zones = template == null ? null : template.optJSONArray("zones");
    if (template == null || zones == null || zones.length() == 0) {
      FrameLayout fullscreen = nativeZoneFrame();
      nativePlayerLayout.addView(fullscreen, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ));
      renderNativeMediaZone(fullscreen, items, 0);
      return;
    }
    View board = createNativeTemplateBoard(template, items, playlist.optJSONObject("queue"));
    nativePlayerLayout.addView(board, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
  }

  /**
   * Flattens playlist entries into playable assets: an entry's asset object or the entry itself,
   * kept only when it is an image or video with a source. Each result is a copy, with duration
   * defaulting to 10 seconds.
   */
  private List<JSONObject> nativeMediaItems(JSONArray source) throws Exception {
    List<JSONObject> items = new ArrayList<>();
    if (source == null) return items;
    for (int index = 0; index < source.length(); index += 1) {
      JSONObject item = source.optJSONObject(index);
      JSONObject asset = item == null ? null : item.optJSONObject("asset");
      if (asset == null) asset = item;
      if (asset == null) continue;

      String type = asset.optString("type", "");
      String dataUrl = firstNonEmpty(
        asset.optString("dataUrl", ""),
        asset.optString("url", ""),
        asset.optString("publicUrl", ""),
        asset.optString("src", "")
      );
      if (dataUrl.isEmpty() || !("image".equals(type) || "video".equals(type))) continue;

      // Round-tripping through text makes an independent copy, so normalising fields here leaves
      // the parsed playlist unchanged.
      JSONObject normalized = new JSONObject(asset.toString());
      normalized.put("dataUrl", dataUrl);
      // Playlist item values override the asset's own values.
      int duration = asset.optInt("duration", 10);
      if (item != null) duration = item.optInt("duration", duration);
      normalized.put("duration", duration);
      String templateZoneId = asset.optString("templateZoneId", "");
      if (item != null) templateZoneId = item.optString("templateZoneId", templateZoneId);
      normalized.put("templateZoneId", templateZoneId);
      items.add(normalized);
    }
    return items;
  }

  /**
   * Maps the template's layout name to nested weighted LinearLayouts, one zone view per slot. Zone
   * indexes past the array give a null zone, which renders as an empty area. Unknown names fall
   * through to an equal horizontal split.
   */
  private View createNativeTemplateBoard(JSONObject template, List<JSONObject> items, JSONObject queue) {
    String layout = template.optString("layout", "split-50");
    JSONArray zones = template.optJSONArray("zones");
    if (zones == null || zones.length() == 0) {
      FrameLayout fullscreen = nativeZoneFrame();
      renderNativeMediaZone(fullscreen, items, 0);
      return fullscreen;
    }

    Map<String, List<JSONObject>> grouped = groupNativeItemsByZone(items, zones);
    // Overlay layouts: the first zone fills the screen and the second floats as a fixed 390 by 220
    // dp box, 32 dp from the bottom right corner.
    if ("picture-in-picture".equals(layout) || "portrait-overlay".equals(layout)) {
      FrameLayout root = new FrameLayout(this);
      root.setBackgroundColor(Color.BLACK);
      FrameLayout main = nativeZoneView(zones.optJSONObject(0), grouped, queue);
      root.addView(main, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ));
      if (zones.length() > 1) {
        FrameLayout overlay = nativeZoneView(zones.optJSONObject(1), grouped, queue);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(390), dp(220));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, dp(32), dp(32));
        root.addView(overlay, params);
      }
      return root;
    }

    // Weights 1.25 to 0.60 give the top zone about two thirds of the height, and the bottom row
    // splits evenly between zones two and three.
    if ("three-zone".equals(layout) || "hero-two-bottom".equals(layout) || "portrait-hero-bottom".equals(layout)) {
      LinearLayout board = nativeLinear(LinearLayout.VERTICAL);
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(0), grouped, queue), 1.25f);
      LinearLayout bottom = nativeLinear(LinearLayout.HORIZONTAL);
      addWeightedZone(bottom, nativeZoneView(zones.optJSONObject(1), grouped, queue), 1f);
      addWeightedZone(bottom, nativeZoneView(zones.optJSONObject(2), grouped, queue), 1f);
      addWeightedZone(board, bottom, 0.60f);
      return board;
    }

    // Two rows of two equal cells in zone order: top left, top right, bottom left, bottom right.
    if ("quad-grid".equals(layout) || "portrait-quad".equals(layout)) {
      LinearLayout board = nativeLinear(LinearLayout.VERTICAL);
      LinearLayout top = nativeLinear(LinearLayout.HORIZONTAL);
      LinearLayout bottom = nativeLinear(LinearLayout.HORIZONTAL);
      addWeightedZone(top, nativeZoneView(zones.optJSONObject(0), grouped, queue), 1f);
      addWeightedZone(top, nativeZoneView(zones.optJSONObject(1), grouped, queue), 1f);
      addWeightedZone(bottom, nativeZoneView(zones.optJSONObject(2), grouped, queue), 1f);
      addWeightedZone(bottom, nativeZoneView(zones.optJSONObject(3), grouped, queue), 1f);
      addWeightedZone(board, top, 1f);
      addWeightedZone(board, bottom, 1f);
      return board;
    }

    if ("bottom-bar".equals(layout) || "bottom-20".equals(layout) || "portrait-main-footer".equals(layout) || "portrait-bottom-20".equals(layout)) {
      LinearLayout board = nativeLinear(LinearLayout.VERTICAL);
      // Example: "bottom-20" uses weights 4 and 1, an 80/20 split, while "bottom-bar" uses 1 and
      // 0.28, about 78/22.
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(0), grouped, queue), "bottom-20".equals(layout) || "portrait-bottom-20".equals(layout) ? 4f : 1f);
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(1), grouped, queue), "bottom-20".equals(layout) || "portrait-bottom-20".equals(layout) ? 1f : 0.28f);
      return board;
    }

    if ("top-bar".equals(layout)) {
      LinearLayout board = nativeLinear(LinearLayout.VERTICAL);
      // A top bar at 0.34 against 1 takes about a quarter of the height.
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(0), grouped, queue), 0.34f);
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(1), grouped, queue), 1f);
      return board;
    }

    if ("portrait-stack".equals(layout)) {
      LinearLayout board = nativeLinear(LinearLayout.VERTICAL);
      for (int index = 0; index < zones.length(); index += 1) {
        addWeightedZone(board, nativeZoneView(zones.optJSONObject(index), grouped, queue), 1f);
      }
      return board;
    }

    if ("portrait-duo".equals(layout)) {
      LinearLayout board = nativeLinear(LinearLayout.VERTICAL);
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(0), grouped, queue), 1f);
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(1), grouped, queue), 1f);
      return board;
    }

    // Example: "split-70-30" weights 1.60 to 0.65 give the first zone about 71% of the width.
    LinearLayout board = nativeLinear(LinearLayout.HORIZONTAL);
    if ("left-sidebar".equals(layout)) {
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(0), grouped, queue), 0.75f);
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(1), grouped, queue), 1.45f);
    } else if ("split-70-30".equals(layout) || "main-sidebar".equals(layout)) {
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(0), grouped, queue), 1.60f);
      addWeightedZone(board, nativeZoneView(zones.optJSONObject(1), grouped, queue), 0.65f);
    } else {
      for (int index = 0; index < zones.length(); index += 1) {
        addWeightedZone(board, nativeZoneView(zones.optJSONObject(index), grouped, queue), 1f);
      }
    }
    return board;
  }

  /**
   * Black container with 4 dp padding. With the 4 dp margins from addWeightedZone this gives 8 dp
   * gutters around and between zones.
   */
  private LinearLayout nativeLinear(int orientation) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(orientation);
    layout.setBackgroundColor(Color.BLACK);
    layout.setPadding(dp(4), dp(4), dp(4), dp(4));
    return layout;
  }

  /**
   * Zero size along the board's orientation lets the weight alone share out the space; the other
   * axis fills the parent.
   */
  private void addWeightedZone(LinearLayout board, View child, float weight) {
    LinearLayout.LayoutParams params;
    if (board.getOrientation() == LinearLayout.HORIZONTAL) {
      params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
    } else {
      params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight);
    }
    params.setMargins(dp(4), dp(4), dp(4), dp(4));
    board.addView(child, params);
  }

  /**
   * A queue zone gets the queue panel. Any other zone plays the items grouped under its id, or an
   * empty message when none were assigned.
   */
  private FrameLayout nativeZoneView(JSONObject zone, Map<String, List<JSONObject>> grouped, JSONObject queue) {
    FrameLayout frame = nativeZoneFrame();
    if (zone != null && "queue".equals(zone.optString("kind", ""))) {
      View queueView = createNativeQueueView(queue);
      frame.addView(queueView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ));
      return frame;
    }

    String zoneId = zone == null ? "" : zone.optString("id", "");
    List<JSONObject> zoneItems = grouped.containsKey(zoneId) ? grouped.get(zoneId) : new ArrayList<JSONObject>();
    renderNativeMediaZone(frame, zoneItems, 0);
    return frame;
  }

  private FrameLayout nativeZoneFrame() {
    FrameLayout frame = new FrameLayout(this);
    frame.setBackgroundColor(Color.BLACK);
    frame.setClipChildren(true);
    return frame;
  }

  /**
   * Assigns each item to the zone named by its templateZoneId. Items without one, or aimed at a
   * queue zone, go to the first non-queue zone, or to the first zone when all are queue zones. An
   * id that matches no zone keeps its own bucket, which no zone view reads.
   */
  private Map<String, List<JSONObject>> groupNativeItemsByZone(List<JSONObject> items, JSONArray zones) {
    Map<String, List<JSONObject>> map = new HashMap<>();
    Map<String, String> zoneKinds = new HashMap<>();
    String firstZoneId = "";
    for (int index = 0; index < zones.length(); index += 1) {
      JSONObject zone = zones.optJSONObject(index);
      if (zone == null) continue;
      String id = zone.optString("id", "");
      String kind = zone.optString("kind", "");
      zoneKinds.put(id, kind);
      if (firstZoneId.isEmpty() && !"queue".equals(kind)) firstZoneId = id;
    }
    if (firstZoneId.isEmpty() && zones.optJSONObject(0) != null) {
      firstZoneId = zones.optJSONObject(0).optString("id", "");
    }
    for (JSONObject item : items) {
      String targetId = item.optString("templateZoneId", "");
      if (targetId.isEmpty() || "queue".equals(zoneKinds.get(targetId))) targetId = firstZoneId;
      if (!map.containsKey(targetId)) map.put(targetId, new ArrayList<JSONObject>());
      map.get(targetId).add(item);
    }
    return map;
  }

  /**
   * Shows one item of a zone and schedules the next. Videos inside this frame are released before
   * the old views are removed, and the index wraps by modulo: with 3 items, index 4 shows item 1.
   */
  private void renderNativeMediaZone(FrameLayout parent, List<JSONObject> items, int startIndex) {
    stopNativeVideosInside(parent);
    parent.removeAllViews();
    if (items == null || items.isEmpty()) {
      // An empty list shows a message and schedules nothing, so the zone stays static until the
      // next full redraw.
      View empty = nativeMessageView("Sem midia nesta area", 22);
      parent.addView(empty, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ));
      return;
    }

    JSONObject item = items.get(Math.abs(startIndex) % items.size());
    String type = item.optString("type", "image");
    if ("video".equals(type)) {
      renderNativeVideo(parent, items, startIndex, item);
      return;
    }

    ImageView image = new ImageView(this);
    image.setBackgroundColor(Color.BLACK);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    String dataUrl = item.optString("dataUrl", "");
    // Inline image data is decoded on the UI thread; every other source goes through
    // setNativeImageSource, which loads off the UI thread where it can.
    if (dataUrl.startsWith("data:image/")) {
      Bitmap bitmap = decodeDataUrlBitmap(dataUrl);
      if (bitmap != null) image.setImageBitmap(bitmap);
    } else {
      setNativeImageSource(image, dataUrl);
    }
    parent.addView(image, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    // Duration is clamped to at least one second. Example: duration 0 gives a 1000 ms slide.
    long delay = Math.max(1, item.optInt("duration", 10)) * 1000L;
    scheduleNativeNext(parent, items, startIndex + 1, delay);
  }

  /**
   * Creates a muted, controller-free player view, registers its handle so stopNativeVideosInside
   * can find it by view ancestry, then starts the source attempts.
   */
  private void renderNativeVideo(FrameLayout parent, List<JSONObject> items, int index, JSONObject item) {
    PlayerView playerView = new PlayerView(this);
    playerView.setBackgroundColor(Color.BLACK);
    playerView.setUseController(false);
    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    NativeVideoHandle handle = new NativeVideoHandle(playerView);
    nativeVideoHandles.add(handle);
    parent.addView(playerView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    startNativeVideoPlayer(parent, items, index, item, handle, playerView);
  }

  /**
   * Builds the ordered source list for this item, then starts with ExoPlayer at the first source.
   */
  private void startNativeVideoPlayer(final FrameLayout parent, final List<JSONObject> items, final int index, JSONObject item, final NativeVideoHandle handle, final PlayerView playerView) {
    final List<String> sources = nativeVideoDataSources(
      item.optString("dataUrl", ""),
      item.optString("remoteDataUrl", "")
    );
    startNativeVideoAttempt(parent, items, index, handle, playerView, sources, 0);
  }

  // Tries each source with ExoPlayer, then falls back to VideoView.
  private void startNativeVideoAttempt(final FrameLayout parent, final List<JSONObject> items, final int index, final NativeVideoHandle handle, final PlayerView playerView, final List<String> sources, final int sourceIndex) {
    // A released handle means the zone moved on or playback stopped, so timeouts and listeners
    // arriving late must not start anything.
    if (handle.released) return;
    // All ExoPlayer attempts failed, so the same list is tried again from the start with the
    // platform VideoView.
    if (sourceIndex >= sources.size()) {
      startNativeVideoViewAttempt(parent, items, index, handle, sources, 0);
      return;
    }
    try {
      // Each attempt gets a fresh muted player with repeat off, so the end of the video is what
      // advances the zone.
      ExoPlayer player = new ExoPlayer.Builder(this).build();
      handle.player = player;
      player.setVolume(0f);
      player.setRepeatMode(ExoPlayer.REPEAT_MODE_OFF);
      playerView.setPlayer(player);
      String source = sources.get(sourceIndex);
      // If the player does not reach READY within the timeout, it is released and the next source
      // is tried.
      Runnable timeout = new Runnable() {
        @Override
        public void run() {
          if (handle.released) return;
          releaseNativeVideoPlayer(handle);
          startNativeVideoAttempt(parent, items, index, handle, playerView, sources, sourceIndex + 1);
        }
      };
      nativePlaybackRunnables.add(timeout);
      handler.postDelayed(timeout, VIDEO_START_TIMEOUT_MS);
      MediaItem mediaItem = new MediaItem.Builder()
        .setUri(nativeVideoUri(source))
        .setMimeType(nativeVideoMimeType(source))
        .build();
      player.setMediaItem(mediaItem);
      player.addListener(new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
          if (playbackState == Player.STATE_READY) {
            handler.removeCallbacks(timeout);
            nativePlaybackRunnables.remove(timeout);
          }
          // Playback ended: release this video for good and render the next item in the same zone.
          if (playbackState == Player.STATE_ENDED && !handle.released) {
            releaseNativeVideo(handle);
            renderNativeMediaZone(parent, items, index + 1);
          }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
          if (handle.released) return;
          handler.removeCallbacks(timeout);
          nativePlaybackRunnables.remove(timeout);
          releaseNativeVideoPlayer(handle);
          startNativeVideoAttempt(parent, items, index, handle, playerView, sources, sourceIndex + 1);
        }
      });
      player.prepare();
      player.play();
    } catch (Exception error) {
      releaseNativeVideoPlayer(handle);
      startNativeVideoAttempt(parent, items, index, handle, playerView, sources, sourceIndex + 1);
    }
  }

  /**
   * Second pass with the platform VideoView, which replaces the player view in the frame. When
   * every source fails here too, an error message shows for four seconds and the zone moves on.
   */
  private void startNativeVideoViewAttempt(final FrameLayout parent, final List<JSONObject> items, final int index, final NativeVideoHandle handle, final List<String> sources, final int sourceIndex) {
    if (handle.released) return;
    if (sourceIndex >= sources.size()) {
      showNativeVideoError(parent, items, index + 1);
      return;
    }
    try {
      releaseNativeVideoPlayer(handle);
      parent.removeAllViews();
      final VideoView videoView = new VideoView(this);
      videoView.setBackgroundColor(Color.BLACK);
      handle.videoView = videoView;
      parent.addView(videoView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      ));
      final Runnable timeout = new Runnable() {
        @Override
        public void run() {
          if (handle.released) return;
          releaseNativeVideoPlayer(handle);
          startNativeVideoViewAttempt(parent, items, index, handle, sources, sourceIndex + 1);
        }
      };
      nativePlaybackRunnables.add(timeout);
      handler.postDelayed(timeout, VIDEO_START_TIMEOUT_MS);
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          handler.removeCallbacks(timeout);
          nativePlaybackRunnables.remove(timeout);
          // Muting goes through the MediaPlayer handed to onPrepared, because VideoView has no
          // volume method of its own.
          try { mediaPlayer.setVolume(0f, 0f); } catch (Exception ignored) {}
          videoView.start();
        }
      });
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          handler.removeCallbacks(timeout);
          nativePlaybackRunnables.remove(timeout);
          releaseNativeVideo(handle);
          renderNativeMediaZone(parent, items, index + 1);
        }
      });
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
          // Returning true tells VideoView the error is handled, so it moves to the next source
          // instead of showing its own error dialog.
          if (handle.released) return true;
          handler.removeCallbacks(timeout);
          nativePlaybackRunnables.remove(timeout);
          releaseNativeVideoPlayer(handle);
          startNativeVideoViewAttempt(parent, items, index, handle, sources, sourceIndex + 1);
          return true;
        }
      });
      videoView.setVideoURI(nativeVideoUri(sources.get(sourceIndex)));
      videoView.start();
    } catch (Exception error) {
      releaseNativeVideoPlayer(handle);
      startNativeVideoViewAttempt(parent, items, index, handle, sources, sourceIndex + 1);
    }
  }

  /**
   * URLs and file: URIs are parsed as given; anything else is treated as a filesystem path.
   */
  private Uri nativeVideoUri(String source) {
    String value = source == null ? "" : source;
    if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file:")) {
      return Uri.parse(value);
    }
    return Uri.fromFile(new File(value));
  }

  /**
   * Infers the container from the suffix. Anything that is not WebM, including an unknown suffix,
   * is declared as MP4.
   */
  private String nativeVideoMimeType(String source) {
    String value = source == null ? "" : source.toLowerCase(Locale.US);
    if (value.endsWith(".mp4") || value.endsWith(".m4v")) return MimeTypes.VIDEO_MP4;
    if (value.endsWith(".webm")) return MimeTypes.VIDEO_WEBM;
    return MimeTypes.VIDEO_MP4;
  }

  /**
   * Message shown in place of a video that no source could play; the zone advances after four
   * seconds.
   */
  private void showNativeVideoError(FrameLayout parent, List<JSONObject> items, int nextIndex) {
    parent.removeAllViews();
    View message = nativeMessageView("Video nao reproduzido nesta TV", 24);
    parent.addView(message, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    scheduleNativeNext(parent, items, nextIndex, 4000);
  }

  /**
   * Resolves an image source: URLs as given, an absolute path as a file if it exists or else
   * through the platform, and a bare name as a file in the cache directory.
   */
  private Uri nativeMediaUri(String source) {
    String value = source == null ? "" : source;
    if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file:")) {
      return Uri.parse(value);
    }
    if (value.startsWith("/")) {
      File local = new File(value);
      return local.isFile() ? Uri.fromFile(local) : Uri.parse(remoteMediaSource(value));
    }
    return Uri.fromFile(new File(mediaCacheDir(), value));
  }

  /**
   * Remote images are downloaded and local files decoded on worker threads. The result is applied
   * only if the ImageView is still attached, since the zone may have moved to another slide
   * meanwhile. When a local decode fails, the URI is handed to the ImageView directly.
   */
  private void setNativeImageSource(final ImageView image, String source) {
    final Uri uri = nativeMediaUri(source);
    String scheme = uri.getScheme();
    if ("http".equals(scheme) || "https".equals(scheme)) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            final Bitmap bitmap = downloadBitmap(uri.toString());
            if (bitmap == null) return;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (image.getParent() != null) image.setImageBitmap(bitmap);
              }
            });
          } catch (Exception ignored) {
          }
        }
      }, "ZamaImageLoader").start();
      return;
    }

    final File localFile = localFileFromMediaSource(source);
    if (localFile != null && localFile.isFile()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            final Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
            if (bitmap == null) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  image.setImageURI(uri);
                }
              });
              return;
            }
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (image.getParent() != null) image.setImageBitmap(bitmap);
              }
            });
          } catch (Exception ignored) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                image.setImageURI(uri);
              }
            });
          }
        }
      }, "ZamaLocalImageLoader").start();
      return;
    }

    // Sources that are neither remote nor an existing local file are handed to the ImageView as a
    // URI on the UI thread.
    image.setImageURI(uri);
  }

  /**
   * Maps a source to a local File: file: URIs by path, absolute paths directly, bare names inside
   * the cache directory. Blank, http(s) and data: sources give null.
   */
  private File localFileFromMediaSource(String source) {
    if (source == null || source.trim().isEmpty()) return null;
    String value = source.trim();
    try {
      if (value.startsWith("file:")) {
        String path = Uri.parse(value).getPath();
        return path == null ? null : new File(path);
      }
    } catch (Exception ignored) {
      return null;
    }
    if (value.startsWith("/")) return new File(value);
    if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("data:")) return null;
    return new File(mediaCacheDir(), value);
  }

  /**
   * Downloads and decodes an image with 10 s connect and 20 s read timeouts. Non-2xx throws, and
   * an undecodable body returns null.
   */
  private Bitmap downloadBitmap(String source) throws Exception {
    URL url = new URL(source);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("GET");
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    int status = connection.getResponseCode();
    if (status < 200 || status >= 300) {
      throw new IllegalStateException("Imagem nao encontrada: " + status);
    }
    try (InputStream input = connection.getInputStream()) {
      return BitmapFactory.decodeStream(input);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Ordered video fallbacks. Example: cached name "42-ab.mp4" present in the cache gives the
   * loopback URL, then its absolute path, then remoteDataUrl. A name not found locally gives its
   * platform URL, then remoteDataUrl.
   */
  private List<String> nativeVideoDataSources(String dataUrl, String remoteDataUrl) {
    List<String> sources = new ArrayList<>();
    String value = dataUrl == null ? "" : dataUrl;
    if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file:")) {
      addVideoSource(sources, value);
      addVideoSource(sources, remoteDataUrl);
      return sources;
    }
    if (value.startsWith("/")) {
      File local = new File(value);
      if (local.isFile()) {
        addVideoSource(sources, localVideoUrlFor(local.getName()));
        addVideoSource(sources, local.getAbsolutePath());
        addVideoSource(sources, remoteDataUrl);
      } else {
        addVideoSource(sources, remoteMediaSource(value));
        addVideoSource(sources, remoteDataUrl);
      }
      return sources;
    }
    File cached = new File(mediaCacheDir(), value);
    if (cached.isFile()) {
      addVideoSource(sources, localVideoUrlFor(cached.getName()));
      addVideoSource(sources, cached.getAbsolutePath());
      addVideoSource(sources, remoteDataUrl);
    } else {
      addVideoSource(sources, remoteMediaSource(value));
      addVideoSource(sources, remoteDataUrl);
    }
    return sources;
  }

  /**
   * Skips blank and duplicate entries, so an empty loopback URL or a remote URL equal to the first
   * source is not tried twice.
   */
  private void addVideoSource(List<String> sources, String source) {
    if (source == null) return;
    String next = source.trim();
    if (!next.isEmpty() && !sources.contains(next)) sources.add(next);
  }

  /**
   * Percent-encodes the file name onto the loopback base; the server decodes it back. Cache names
   * contain only letters, digits, dot, underscore and hyphen, so encoding leaves them unchanged.
   */
  private String localVideoUrlFor(String fileName) {
    String localBase = localMediaBaseUrl();
    if (localBase.isEmpty()) return "";
    try {
      return localBase + URLEncoder.encode(fileName, "UTF-8");
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Decodes inline Base64 image data into a bitmap, returning null when there is no comma or the
   * data cannot be decoded.
   */
  private Bitmap decodeDataUrlBitmap(String dataUrl) {
    try {
      int comma = dataUrl.indexOf(",");
      if (comma < 0) return null;
      byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Records the runnable before posting it, so a redraw or stop can cancel the pending advance.
   */
  private void scheduleNativeNext(final FrameLayout parent, final List<JSONObject> items, final int nextIndex, long delay) {
    Runnable next = new Runnable() {
      @Override
      public void run() {
        renderNativeMediaZone(parent, items, nextIndex);
      }
    };
    nativePlaybackRunnables.add(next);
    handler.postDelayed(next, delay);
  }

  /**
   * Cancels every pending slide and timeout, releases all videos and empties the native layer. It
   * iterates over a copy because releaseNativeVideo removes handles from the list.
   */
  private void stopNativePlayback() {
    for (Runnable runnable : nativePlaybackRunnables) {
      handler.removeCallbacks(runnable);
    }
    nativePlaybackRunnables.clear();
    for (NativeVideoHandle handle : new ArrayList<>(nativeVideoHandles)) {
      releaseNativeVideo(handle);
    }
    nativeVideoHandles.clear();
    if (nativePlayerLayout != null) {
      nativePlayerLayout.removeAllViews();
    }
  }

  /**
   * Walks the list backwards because releaseNativeVideo removes entries, and a forward index would
   * skip one after each removal.
   */
  private void stopNativeVideosInside(ViewGroup root) {
    for (int index = nativeVideoHandles.size() - 1; index >= 0; index -= 1) {
      NativeVideoHandle handle = nativeVideoHandles.get(index);
      if (isDescendant(handle.view, root)) releaseNativeVideo(handle);
    }
  }

  /**
   * Marks the handle released before freeing the player, so any timeout or listener still queued
   * sees the flag and returns. A second call does nothing.
   */
  private void releaseNativeVideo(NativeVideoHandle handle) {
    if (handle == null || handle.released) return;
    handle.released = true;
    releaseNativeVideoPlayer(handle);
    nativeVideoHandles.remove(handle);
  }

  /**
   * Frees whichever player the current attempt created but leaves the handle live, which lets the
   * next source attempt reuse it. Listeners are cleared before stopPlayback so stopping does not
   * trigger them.
   */
  private void releaseNativeVideoPlayer(NativeVideoHandle handle) {
    if (handle == null) return;
    if (handle.player != null) {
      try { handle.player.stop(); } catch (Exception ignored) {}
      try { handle.player.release(); } catch (Exception ignored) {}
      handle.player = null;
    }
    if (handle.videoView != null) {
      try {
        handle.videoView.setOnPreparedListener(null);
        handle.videoView.setOnCompletionListener(null);
        handle.videoView.setOnErrorListener(null);
        handle.videoView.stopPlayback();
      } catch (Exception ignored) {}
      handle.videoView = null;
    }
  }

  /**
   * True when root is child itself or one of its ancestors, found by walking parents up to a
   * non-View parent.
   */
  private boolean isDescendant(View child, ViewGroup root) {
    View cursor = child;
    while (cursor != null) {
      if (cursor == root) return true;
      Object parent = cursor.getParent();
      cursor = parent instanceof View ? (View) parent : null;
    }
    return false;
  }

  /**
   * Centered bold message in the accent yellow used for empty zones and failed videos; size is in
   * scaled pixels.
   */
  private View nativeMessageView(String text, int size) {
    TextView message = new TextView(this);
    message.setText(text);
    message.setTextColor(Color.rgb(255, 200, 61));
    message.setTextSize(size);
    message.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    message.setGravity(Gravity.CENTER);
    message.setPadding(dp(20), dp(20), dp(20), dp(20));
    return message;
  }

  /**
   * Tracks one native video slot: the view is fixed, player or videoView holds whichever backend
   * the current attempt uses, and released turns true once and stays true.
   */
  private static class NativeVideoHandle {
    final View view;
    ExoPlayer player;
    VideoView videoView;
    boolean released;

    NativeVideoHandle(View view) {
      this.view = view;
    }
  }

  /**
   * Builds the native queue panel from the playlist's queue object. Every missing field has a
   * default, such as "---" for labels and "Guiche 1" for the counter, so a null queue still
   * renders a full panel.
   */
  private View createNativeQueueView(JSONObject queue) {
    JSONObject settings = queue == null ? null : queue.optJSONObject("settings");
    JSONObject nowCalling = queue == null ? null : queue.optJSONObject("nowCalling");
    JSONArray nextTickets = queue == null ? null : queue.optJSONArray("nextTickets");
    JSONArray latestCalls = queue == null ? null : queue.optJSONArray("latestCalls");
    JSONObject stats = queue == null ? null : queue.optJSONObject("stats");
    // Invalid or empty colour strings fall back to fixed blue and yellow, which also form the ends
    // of the background gradient.
    int primary = parseColor(settings == null ? "" : settings.optString("primaryColor", ""), Color.rgb(10, 13, 255));
    int accent = parseColor(settings == null ? "" : settings.optString("accentColor", ""), Color.rgb(255, 200, 61));
    String title = settings == null ? "Fila de atendimento" : firstNonEmpty(settings.optString("title", ""), "Fila de atendimento");
    String subtitle = settings == null ? "Acompanhe sua senha e aguarde a chamada." : firstNonEmpty(settings.optString("subtitle", ""), "Acompanhe sua senha e aguarde a chamada.");
    String counter = settings == null ? "Guiche 1" : firstNonEmpty(settings.optString("counterLabel", ""), "Guiche 1");
    String nowLabel = nowCalling == null ? "---" : firstNonEmpty(nowCalling.optString("label", ""), "---");
    String nowCounter = nowCalling == null ? counter : firstNonEmpty(nowCalling.optString("counter", ""), counter);
    String statsKind = stats == null ? "" : stats.optString("averageKind", "");
    // averageKind "calls" switches the label to call averages; any other value shows service
    // averages.
    String averageLabel = "calls".equals(statsKind) ? "MEDIA CHAMADAS" : "MEDIA ATENDIMENTO";
    String averageDuration = formatQueueDuration(stats == null ? 0 : stats.optInt("averageSeconds", 0));

    LinearLayout root = nativeLinear(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(22), dp(24), dp(22));
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
      primary,
      Color.rgb(16, 17, 22),
      accent
    });
    root.setBackground(gradient);

    LinearLayout top = nativeLinear(LinearLayout.HORIZONTAL);
    top.setBackgroundColor(Color.TRANSPARENT);
    LinearLayout titleBlock = nativeLinear(LinearLayout.VERTICAL);
    titleBlock.setBackgroundColor(Color.TRANSPARENT);
    titleBlock.addView(nativeText("ATENDIMENTO", Color.argb(190, 255, 255, 255), 18, Typeface.BOLD, Gravity.LEFT));
    titleBlock.addView(nativeText(title, Color.WHITE, 46, Typeface.BOLD, Gravity.LEFT));
    titleBlock.addView(nativeText(subtitle, Color.argb(210, 255, 255, 255), 20, Typeface.BOLD, Gravity.LEFT));
    top.addView(titleBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    LinearLayout waitingBox = nativeLinear(LinearLayout.VERTICAL);
    waitingBox.setBackgroundColor(Color.argb(38, 0, 0, 0));
    waitingBox.setPadding(dp(16), dp(12), dp(16), dp(12));
    waitingBox.addView(nativeText("AGUARDANDO", Color.argb(180, 255, 255, 255), 14, Typeface.BOLD, Gravity.CENTER));
    waitingBox.addView(nativeText(String.valueOf(stats == null ? 0 : stats.optInt("waiting", 0)), Color.WHITE, 42, Typeface.BOLD, Gravity.CENTER));
    waitingBox.addView(nativeText(averageLabel, Color.argb(180, 255, 255, 255), 11, Typeface.BOLD, Gravity.CENTER));
    waitingBox.addView(nativeText(averageDuration, Color.WHITE, 24, Typeface.BOLD, Gravity.CENTER));
    top.addView(waitingBox, new LinearLayout.LayoutParams(dp(170), LinearLayout.LayoutParams.WRAP_CONTENT));
    root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout now = nativeLinear(LinearLayout.VERTICAL);
    now.setBackgroundColor(Color.TRANSPARENT);
    now.addView(nativeText("CHAMANDO AGORA", Color.argb(190, 255, 255, 255), 30, Typeface.BOLD, Gravity.LEFT));
    TextView nowMain = nativeText(nowLabel, Color.WHITE, 104, Typeface.BOLD, Gravity.LEFT);
    nowMain.setSingleLine(true);
    now.addView(nowMain, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    // Counter plus call time. Example: calledAt "xT14:05:30" appends " / 14:05"; no call shows
    // only the counter.
    now.addView(nativeText(nowCounter + (nowCalling == null ? "" : " / " + formatQueueTime(nowCalling.optString("calledAt", ""))), Color.WHITE, 34, Typeface.BOLD, Gravity.LEFT));
    // Weights 1.25 for the current call and 0.78 for the cards give the call area about 62% of the
    // height left after the header.
    root.addView(now, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.25f));

    LinearLayout bottom = nativeLinear(LinearLayout.HORIZONTAL);
    bottom.setBackgroundColor(Color.TRANSPARENT);
    bottom.addView(queueCard("PROXIMOS NUMEROS", nextLabels(nextTickets)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    bottom.addView(queueQrCard(settings), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    bottom.addView(queueCard("ULTIMAS CHAMADAS", latestLabels(latestCalls, counter)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    root.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.78f));
    return root;
  }

  private TextView nativeText(String text, int color, int size, int textStyle, int gravity) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(size);
    view.setTypeface(Typeface.DEFAULT, textStyle);
    view.setGravity(gravity);
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * Rounded translucent card whose lines share its height equally and stay on one line each.
   */
  private View queueCard(String title, List<String> lines) {
    LinearLayout card = nativeLinear(LinearLayout.VERTICAL);
    card.setPadding(dp(14), dp(12), dp(14), dp(12));
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.argb(50, 0, 0, 0));
    background.setStroke(dp(1), Color.argb(55, 255, 255, 255));
    background.setCornerRadius(dp(14));
    card.setBackground(background);
    card.addView(nativeText(title, Color.argb(170, 255, 255, 255), 16, Typeface.BOLD, Gravity.LEFT));
    for (String line : lines) {
      TextView value = nativeText(line, Color.WHITE, 30, Typeface.BOLD, Gravity.LEFT);
      value.setSingleLine(true);
      card.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }
    return card;
  }

  /**
   * White QR card that adapts its arrangement to its measured size. The QR bitmap arrives later
   * from a network thread.
   */
  private View queueQrCard(JSONObject settings) {
    final LinearLayout card = nativeLinear(LinearLayout.HORIZONTAL);
    card.setPadding(dp(14), dp(12), dp(14), dp(12));
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.argb(235, 255, 255, 255));
    background.setCornerRadius(dp(14));
    card.setBackground(background);
    final ImageView qr = new ImageView(this);
    qr.setBackgroundColor(Color.WHITE);
    qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
    card.addView(qr, new LinearLayout.LayoutParams(dp(128), dp(128)));
    final LinearLayout textBlock = nativeLinear(LinearLayout.VERTICAL);
    textBlock.setBackgroundColor(Color.TRANSPARENT);
    textBlock.setGravity(Gravity.CENTER_VERTICAL);
    textBlock.setPadding(dp(12), 0, 0, 0);
    final TextView title = nativeText("WhatsApp", Color.BLACK, 26, Typeface.BOLD, Gravity.LEFT);
    final TextView description = nativeText("Leia o QR Code para acompanhar sua senha.", Color.rgb(35, 35, 35), 16, Typeface.BOLD, Gravity.LEFT);
    description.setMaxLines(3);
    textBlock.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    textBlock.addView(description, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    card.addView(textBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    card.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change triggers a resize. Setting layout params inside the callback causes
        // another layout pass, and this check stops it from looping once the size settles.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
        resizeQueueQrCard(card, qr, textBlock, title, description, right - left, bottom - top);
      }
    });
    loadQrInto(settings, qr);
    return card;
  }

  /**
   * Chooses stacked or side-by-side arrangement from the inner size. Example at density 1: inner
   * 220 by 140 is stacked but not compact, so the QR is min(220, 140 - 42, 138) = 98 dp. Inner 400
   * by 160 is side by side: min(200, 160, 172) = 160 dp with a 26 sp title.
   */
  private void resizeQueueQrCard(LinearLayout card, ImageView qr, LinearLayout textBlock, TextView title, TextView description, int width, int height) {
    if (width <= 0 || height <= 0) return;
    int innerWidth = width - card.getPaddingLeft() - card.getPaddingRight();
    int innerHeight = height - card.getPaddingTop() - card.getPaddingBottom();
    innerWidth = Math.max(dp(64), innerWidth);
    innerHeight = Math.max(dp(64), innerHeight);
    boolean stacked = innerWidth < dp(250) || innerHeight < dp(118);
    boolean compact = innerWidth < dp(185) || innerHeight < dp(92);

    if (stacked) {
      card.setOrientation(LinearLayout.VERTICAL);
      int textHeight = compact ? 0 : dp(42);
      int maxQrWidth = innerWidth;
      int maxQrHeight = Math.max(dp(64), innerHeight - textHeight);
      int qrSize = Math.min(Math.min(maxQrWidth, maxQrHeight), dp(compact ? 96 : 138));
      qrSize = Math.max(dp(64), qrSize);
      LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
      qrParams.gravity = Gravity.CENTER_HORIZONTAL;
      qr.setLayoutParams(qrParams);
      textBlock.setGravity(Gravity.CENTER_HORIZONTAL);
      textBlock.setPadding(0, compact ? 0 : dp(6), 0, 0);
      textBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
      title.setGravity(Gravity.CENTER);
      title.setTextSize(compact ? 14 : 18);
      description.setGravity(Gravity.CENTER);
      description.setTextSize(12);
      description.setVisibility(compact ? View.GONE : View.VISIBLE);
      return;
    }

    card.setOrientation(LinearLayout.HORIZONTAL);
    int maxQrWidth = Math.max(dp(80), innerWidth / 2);
    int maxQrHeight = innerHeight;
    int qrSize = Math.min(Math.min(maxQrWidth, maxQrHeight), dp(172));
    qrSize = Math.max(dp(88), qrSize);
    LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
    qrParams.gravity = Gravity.CENTER_VERTICAL;
    qr.setLayoutParams(qrParams);
    textBlock.setGravity(Gravity.CENTER_VERTICAL);
    textBlock.setPadding(dp(12), 0, 0, 0);
    textBlock.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    title.setGravity(Gravity.LEFT);
    title.setTextSize(innerWidth > dp(340) ? 26 : 22);
    description.setGravity(Gravity.LEFT);
    description.setTextSize(innerWidth > dp(340) ? 16 : 14);
    description.setVisibility(View.VISIBLE);
  }

  /**
   * Always two entries, the first two next tickets, with "---" for any missing ticket or blank
   * label.
   */
  private List<String> nextLabels(JSONArray nextTickets) {
    List<String> labels = new ArrayList<>();
    labels.add(nextTickets != null && nextTickets.optJSONObject(0) != null ? firstNonEmpty(nextTickets.optJSONObject(0).optString("label", ""), "---") : "---");
    labels.add(nextTickets != null && nextTickets.optJSONObject(1) != null ? firstNonEmpty(nextTickets.optJSONObject(1).optString("label", ""), "---") : "---");
    return labels;
  }

  /**
   * Always three lines, each "label  counter", with the panel's counter standing in when an entry
   * has none and "---" for missing entries.
   */
  private List<String> latestLabels(JSONArray latestCalls, String fallbackCounter) {
    List<String> labels = new ArrayList<>();
    for (int index = 0; index < 3; index += 1) {
      JSONObject item = latestCalls == null ? null : latestCalls.optJSONObject(index);
      if (item == null) {
        labels.add("---");
      } else {
        labels.add(firstNonEmpty(item.optString("label", ""), "---") + "  " + firstNonEmpty(item.optString("counter", ""), fallbackCounter));
      }
    }
    return labels;
  }

  /**
   * Requests a QR image of the WhatsApp link from a public QR-code service on a worker thread.
   * With no phone number configured nothing is fetched and the image stays plain white.
   */
  private void loadQrInto(JSONObject settings, final ImageView imageView) {
    final String link = whatsappLink(settings);
    if (link.isEmpty()) return;
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=360x360&margin=10&data=" + URLEncoder.encode(link, "UTF-8");
          final Bitmap bitmap;
          try (InputStream input = new URL(qrUrl).openStream()) {
            bitmap = BitmapFactory.decodeStream(input);
          }
          if (bitmap == null) return;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              imageView.setImageBitmap(bitmap);
            }
          });
        } catch (Exception ignored) {
        }
      }
    }).start();
  }

  /**
   * Keeps only the digits of the configured number and URL-encodes the message, falling back to a
   * default text. No digits means no link.
   */
  private String whatsappLink(JSONObject settings) {
    if (settings == null) return "";
    String phone = settings.optString("whatsappNumber", "").replaceAll("\\D", "");
    if (phone.isEmpty()) return "";
    try {
      String message = firstNonEmpty(settings.optString("whatsappMessage", ""), "Ola, quero acompanhar minha senha de atendimento.");
      return "https://wa.me/" + phone + "?text=" + URLEncoder.encode(message, "UTF-8");
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Takes the five characters after the first "T". Example: "xT14:05:30" gives "14:05". Values
   * without a T, or too short after it, are returned unchanged.
   */
  private String formatQueueTime(String value) {
    if (value == null) return "";
    int index = value.indexOf("T");
    if (index < 0 || value.length() < index + 6) return value;
    return value.substring(index + 1, index + 6);
  }

  /**
   * Examples: 45 gives "45s", 125 gives "2min 5s", 3660 gives "1h 1min" (seconds are dropped at an
   * hour or more), and zero or negative gives "--".
   */
  private String formatQueueDuration(int totalSeconds) {
    if (totalSeconds <= 0) return "--";
    if (totalSeconds < 60) return totalSeconds + "s";
    int totalMinutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;
    if (totalMinutes < 60) {
      return seconds > 0 ? totalMinutes + "min " + seconds + "s" : totalMinutes + "min";
    }
    int hours = totalMinutes / 60;
    int minutes = totalMinutes % 60;
    return minutes > 0 ? hours + "h " + minutes + "min" : hours + "h";
  }

  /**
   * Color.parseColor throws on empty or malformed input, which selects the fallback.
   */
  private int parseColor(String value, int fallback) {
    try {
      return Color.parseColor(value);
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * Converts dp to pixels with rounding. Example: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 pixels.
   */
  private int dp(int value) {
    float density = getResources().getDisplayMetrics().density;
    return (int) (value * density + 0.5f);
  }

  private String offlineHtml(String playlistJson, String mediaBaseUrl) {
    // Replacing "</" with "<\/" keeps the embedded JSON from closing the script element early,
    // while JavaScript still reads the same string.
    String safeJson = playlistJson.replace("</", "<\\/");
    String safeMediaBaseUrl = jsString(mediaBaseUrl);
    // Builds a self-contained page that mirrors the native player in JavaScript: the same zone
    // grouping, per-zone timers and queue panel. Bare media names resolve against the loopback
    // base when one exists. Videos loop in the page, so a zone advances on its duration timer
    // rather than at the end of the video.
    return "<!doctype html><html><head><meta charset='utf-8'>"
      + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
      + "<style>html,body,#stage{margin:0;width:100%;height:100%;background:#000;color:#fff;overflow:hidden;font-family:Arial,sans-serif}#stage{display:flex;align-items:center;justify-content:center}.fullscreen img,.fullscreen video{width:100vw;height:100vh;object-fit:contain;background:#000}.board{display:grid;height:100vh;width:100vw;box-sizing:border-box;gap:8px;padding:8px;background:#000}.board.portrait{height:100vh;width:56.25vh;max-width:100vw}.split-50{grid-template-columns:1fr 1fr}.split-70-30{grid-template-columns:1.7fr .75fr}.main-sidebar{grid-template-columns:1.6fr .65fr}.left-sidebar{grid-template-columns:.75fr 1.45fr}.bottom-bar{grid-template-rows:1fr .34fr}.bottom-20{grid-template-rows:4fr 1fr}.top-bar{grid-template-rows:.34fr 1fr}.three-zone,.hero-two-bottom{grid-template-columns:1fr 1fr;grid-template-rows:1fr .56fr}.quad-grid{grid-template-columns:1fr 1fr;grid-template-rows:1fr 1fr}.picture-in-picture{grid-template-columns:1fr .42fr;grid-template-rows:1fr .42fr}.portrait-stack{grid-template-rows:1fr 1fr 1fr}.portrait-duo{grid-template-rows:1fr 1fr}.portrait-bottom-20{grid-template-rows:4fr 1fr}.portrait-main-footer{grid-template-rows:1fr .24fr}.portrait-hero-bottom{grid-template-rows:1.25fr .6fr .6fr}.portrait-quad{grid-template-columns:1fr 1fr;grid-template-rows:1fr 1fr}.portrait-overlay{grid-template-columns:1fr .52fr;grid-template-rows:1fr .38fr}.zone{position:relative;display:flex;align-items:center;justify-content:center;min-width:0;min-height:0;overflow:hidden;background:#050505}.zone img,.zone video{width:100%;height:100%;object-fit:contain;background:#000}.zone video::-webkit-media-controls{display:none!important}.video-error{display:grid;place-items:center;width:100%;height:100%;padding:24px;box-sizing:border-box;background:#050505;color:#ffc83d;font-size:24px;font-weight:900;text-align:center}.zone-main{grid-column:span 2}.picture-in-picture .zone-main,.portrait-overlay .zone-main{grid-column:1/span 2;grid-row:1/span 2}.picture-in-picture .zone-overlay,.portrait-overlay .zone-overlay{grid-column:2;grid-row:2;z-index:2;border:2px solid rgba(255,255,255,.7)}"
      + ".queue-box{position:absolute;inset:0;display:grid;grid-template-rows:minmax(0,.72fr) minmax(0,1.32fr) auto;gap:14px;box-sizing:border-box;padding:18px;background:linear-gradient(135deg,var(--primary),#101116 58%,var(--accent));color:#fff}.queue-box:before{content:'';position:absolute;inset:0;background:radial-gradient(circle at 18% 15%,rgba(255,255,255,.24),transparent 30%)}.queue-box>*{position:relative;z-index:1}.queue-top{display:flex;align-items:flex-start;justify-content:space-between;gap:14px;min-width:0}.queue-pill{display:inline-flex;border:1px solid rgba(255,255,255,.2);border-radius:999px;background:rgba(255,255,255,.1);padding:5px 11px;font-size:12px;font-weight:900;text-transform:uppercase;color:rgba(255,255,255,.76)}.queue-title{margin:8px 0 0;font-size:clamp(25px,3.45vmin,44px);line-height:1;font-weight:900;white-space:normal;overflow:hidden;display:-webkit-box;-webkit-line-clamp:2;-webkit-box-orient:vertical}.queue-subtitle{margin:6px 0 0;max-width:100%;font-size:clamp(15px,1.75vmin,22px);line-height:1.22;font-weight:850;color:rgba(255,255,255,.74);white-space:normal;overflow:visible;text-overflow:clip}.queue-waiting{border:1px solid rgba(255,255,255,.15);border-radius:9px;background:rgba(0,0,0,.24);padding:8px 12px;text-align:right}.queue-waiting span,.queue-mini span{display:block;font-size:10px;font-weight:900;text-transform:uppercase;color:rgba(255,255,255,.5)}.queue-waiting strong{display:block;font-size:clamp(26px,3.2vmin,42px);line-height:1;font-weight:900}.queue-main{display:grid;grid-template-columns:minmax(0,1.65fr) minmax(120px,.45fr);gap:14px;align-items:center;min-height:0}.queue-now-label{margin:0 0 6px;font-size:clamp(16px,2.2vmin,28px);font-weight:900;text-transform:uppercase;letter-spacing:.08em;color:rgba(255,255,255,.62)}.queue-now{display:flex;align-items:flex-end;gap:14px;flex-wrap:wrap;min-width:0}.queue-now strong{display:block;max-width:100%;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:clamp(74px,12.2vmin,156px);line-height:.84;font-weight:900}.queue-counter{padding-bottom:8px}.queue-counter b{display:block;font-size:clamp(25px,3.8vmin,52px);line-height:1}.queue-counter span{display:block;margin-top:4px;font-size:clamp(12px,1.55vmin,18px);font-weight:750;color:rgba(255,255,255,.72)}.queue-side{display:grid;gap:8px}.queue-mini{border:1px solid rgba(255,255,255,.12);border-radius:10px;background:rgba(0,0,0,.2);padding:9px}.queue-mini strong{display:block;margin-top:4px;font-size:clamp(18px,2.25vmin,32px);line-height:1.08;font-weight:900;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.queue-bottom{display:grid;grid-template-columns:.88fr 1.02fr 1fr;gap:9px;min-height:0}.queue-card{min-width:0;min-height:0;border:1px solid rgba(255,255,255,.12);border-radius:10px;background:rgba(0,0,0,.22);padding:9px;overflow:hidden}.queue-card h3{margin:0 0 7px;font-size:11px;font-weight:900;text-transform:uppercase;color:rgba(255,255,255,.52)}.queue-next{display:grid;grid-template-columns:1fr 1fr;gap:7px}.queue-next div{display:grid;place-items:center;border-radius:8px;background:rgba(255,255,255,.1);padding:8px 6px;font-size:clamp(18px,2.35vmin,32px);line-height:1;font-weight:900;min-width:0;white-space:nowrap;overflow:visible;text-align:center}.queue-call{display:grid;grid-template-columns:minmax(76px,.42fr) minmax(0,1fr);gap:7px;align-items:center;margin-top:5px;border-radius:8px;background:rgba(255,255,255,.1);padding:8px 9px;min-width:0;overflow:hidden}.queue-call b{white-space:nowrap;font-size:clamp(18px,2.7vmin,34px);line-height:1;font-weight:900}.queue-call span{min-width:0;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:11px;color:rgba(255,255,255,.62)}.queue-qr{display:grid;grid-template-columns:92px 1fr;gap:9px;align-items:center}.queue-qr img{width:92px;height:92px;border-radius:9px;background:#fff;padding:6px;box-sizing:border-box}.queue-qr p{margin:0;font-size:12px;font-weight:850;line-height:1.24;color:rgba(255,255,255,.74)}.queue-box.compact{gap:9px;padding:12px}.queue-box.compact .queue-title{font-size:clamp(22px,4.1vmin,28px)}.queue-box.compact .queue-subtitle{font-size:clamp(12px,2.2vmin,16px);line-height:1.18}.queue-box.compact .queue-main{grid-template-columns:minmax(0,1.18fr) minmax(100px,.4fr);gap:9px}.queue-box.compact .queue-now strong{font-size:clamp(54px,9.2vmin,96px)}.queue-box.compact .queue-next div{font-size:clamp(17px,3vmin,28px);padding:8px 5px}.queue-box.compact .queue-qr{grid-template-columns:78px 1fr}.queue-box.compact .queue-qr img{width:78px;height:78px}.queue-box.compact .queue-bottom{grid-template-columns:1fr 1fr}.queue-box.compact .queue-latest-card{grid-column:1/span 2}.queue-box.compact .queue-call:nth-of-type(n+4){display:none}.queue-box.strip{grid-template-columns:1fr 1fr;grid-template-rows:1fr;align-items:stretch}.queue-box.strip .queue-top{display:none}.queue-box.strip .queue-main{grid-template-columns:1fr}.queue-box.strip .queue-side{display:none}.queue-box.strip .queue-bottom{grid-template-columns:1fr 1fr}.queue-box.strip .queue-latest-card{display:none}.queue-box.strip .queue-qr p{display:none}.empty{font-size:32px;text-align:center;color:#ffc83d}.small{font-size:22px;color:rgba(255,255,255,.58)}</style></head><body>"
      + "<div id='stage'></div>"
      + "<script>var mediaBase='" + safeMediaBaseUrl + "';var playlist=" + safeJson + ";var template=playlist.template||null;var queue=playlist.queue||{};var items=(playlist.items||[]).map(function(i){var source=i.asset||i;var a={};for(var key in source){a[key]=source[key];}a.duration=i.duration||source.duration||10;a.templateZoneId=i.templateZoneId||source.templateZoneId||'';return a;}).filter(function(a){return a&&a.dataUrl&&(a.type==='image'||a.type==='video')});var timers={};var indexes={};"
      + "function escapeHtml(v){return String(v||'').replace(/[&<>]/g,function(c){return {'&':'&amp;','<':'&lt;','>':'&gt;'}[c];});}"
      + "function safeId(v){return String(v||'zone').replace(/[^a-zA-Z0-9_-]/g,'-');}"
      + "function videoError(el){if(!el||!el.parentNode)return;el.parentNode.innerHTML='<div class=\"video-error\">Video nao reproduzido nesta TV. Use MP4 H.264 para melhor compatibilidade.</div>';}"
      + "function startVideos(root){var videos=(root||document).getElementsByTagName('video');for(var i=0;i<videos.length;i++){(function(video){try{video.muted=true;video.defaultMuted=true;video.autoplay=true;video.loop=true;video.playsInline=true;video.setAttribute('muted','');video.setAttribute('playsinline','');video.setAttribute('webkit-playsinline','');video.onerror=function(){videoError(video);};var tryPlay=function(){try{var p=video.play();if(p&&p.catch){p.catch(function(){setTimeout(function(){try{video.play();}catch(e){}},700);});}}catch(e){}};video.onloadeddata=tryPlay;video.oncanplay=tryPlay;video.load();tryPlay();}catch(e){}})(videos[i]);}}"
      + "function attr(v){return String(v||'').replace(/'/g,'&#39;');}"
      + "function mediaSrc(v){v=String(v||'');if(!v)return'';if(v.indexOf('data:')===0||v.indexOf('file:')===0||v.indexOf('http://')===0||v.indexOf('https://')===0||v.charAt(0)==='/')return v;return mediaBase?mediaBase+encodeURIComponent(v):v;}"
      + "function assetHtml(a){var src=mediaSrc(a.dataUrl);return a.type==='video'?'<video src=\\''+attr(src)+'\\' autoplay muted loop playsinline webkit-playsinline preload=\"auto\"><source src=\\''+attr(src)+'\\' type=\\''+attr(a.mimeType||'video/mp4')+'\\'></video>':'<img src=\\''+attr(src)+'\\' alt=\\''+attr(escapeHtml(a.name))+'\\'>';}"
      + "function formatTime(v){if(!v)return'--:--';try{return new Date(v).toLocaleTimeString('pt-BR',{hour:'2-digit',minute:'2-digit'});}catch(e){return'--:--';}}"
      + "function formatDuration(v){v=Math.max(0,Math.round(Number(v||0)));if(!v)return'--';if(v<60)return v+'s';var m=Math.floor(v/60),s=v%60;if(m<60)return s?m+'min '+s+'s':m+'min';var h=Math.floor(m/60),rm=m%60;return rm?h+'h '+rm+'min':h+'h';}"
      + "function queueSettings(){var s=queue.settings||{};return{title:s.title||'Fila de atendimento',subtitle:s.subtitle||'Acompanhe sua senha e aguarde a chamada.',counter:s.counterLabel||'Guiche 1',primary:s.primaryColor||'#0a0dff',accent:s.accentColor||'#ffc83d'};}"
      + "function onlyDigits(v){return String(v||'').replace(/\\D/g,'');}"
      + "function whatsappLink(){var st=queue.settings||{};var phone=onlyDigits(st.whatsappNumber);if(!phone)return'';return 'https://wa.me/'+phone+'?text='+encodeURIComponent(st.whatsappMessage||'Ola, quero acompanhar minha senha de atendimento.');}"
      + "function qrUrl(){var link=whatsappLink();return link?'https://api.qrserver.com/v1/create-qr-code/?size=360x360&margin=10&data='+encodeURIComponent(link):'';}"
      + "function renderQueue(zone){var node=document.getElementById('zone-'+safeId(zone.id));if(!node)return;var s=queueSettings();var now=queue.nowCalling||null;var next=queue.nextTickets||[];var latest=queue.latestCalls||[];var waiting=(queue.stats&&queue.stats.waiting)||0;var qr=qrUrl();var mode=(node.clientWidth<560||node.clientHeight<420)?' compact':'';if(node.clientHeight<260)mode+=' strip';var currentLocal=now&&now.counter||s.counter;var averageLabel=(queue.stats&&queue.stats.averageKind)==='calls'?'Media chamadas':'Media atendimento';var averageDuration=formatDuration(queue.stats&&queue.stats.averageSeconds);var qrCard=qr?'<div class=\"queue-card queue-qr-card\"><h3>WhatsApp</h3><div class=\"queue-qr\"><img alt=\"QR Code WhatsApp\" src=\"'+qr+'\"><p>Leia o QR Code para acompanhar pelo WhatsApp.</p></div></div>':'<div class=\"queue-card queue-qr-card\"><h3>WhatsApp</h3><div class=\"queue-call\"><b>QR</b><span>Configure o WhatsApp da fila</span></div></div>';var calls='';for(var i=0;i<Math.min(3,latest.length);i++){var t=latest[i];calls+='<div class=\"queue-call\"><b>'+escapeHtml(t.label||'---')+'</b><span>'+escapeHtml(t.counter||s.counter)+' / '+formatTime(t.calledAt||t.servedAt||t.skippedAt)+'</span></div>';}if(!calls){calls='<div class=\"queue-call\"><b>---</b><span>Sem chamadas ainda</span></div>';}node.innerHTML='<div class=\"queue-box'+mode+'\" style=\"--primary:'+s.primary+';--accent:'+s.accent+'\"><div class=\"queue-top\"><div class=\"min\"><span class=\"queue-pill\">Atendimento</span><h2 class=\"queue-title\">'+escapeHtml(s.title)+'</h2><p class=\"queue-subtitle\">'+escapeHtml(s.subtitle)+'</p></div><div class=\"queue-waiting\"><span>Aguardando</span><strong>'+waiting+'</strong></div></div><div class=\"queue-main\"><div><p class=\"queue-now-label\">Chamando agora</p><div class=\"queue-now\"><strong>'+escapeHtml(now&&now.label||'---')+'</strong><div class=\"queue-counter\"><b>'+escapeHtml(currentLocal)+'</b><span>'+(now?'Chamado as '+formatTime(now.calledAt):'Aguardando chamada')+'</span></div></div></div><div class=\"queue-side\"><div class=\"queue-mini\"><span>Local de atendimento</span><strong>'+escapeHtml(currentLocal)+'</strong></div><div class=\"queue-mini\"><span>Atendidos</span><strong>'+((queue.stats&&queue.stats.served)||0)+'</strong></div><div class=\"queue-mini\"><span>'+averageLabel+'</span><strong>'+averageDuration+'</strong></div></div></div><div class=\"queue-bottom\"><div class=\"queue-card queue-next-card\"><h3>Proximos numeros</h3><div class=\"queue-next\"><div>'+escapeHtml(next[0]&&next[0].label||'---')+'</div><div>'+escapeHtml(next[1]&&next[1].label||'---')+'</div></div></div>'+qrCard+'<div class=\"queue-card queue-latest-card\"><h3>Ultimas chamadas</h3>'+calls+'</div></div></div>';}"
      + "function clearTimers(){for(var key in timers){clearTimeout(timers[key]);}timers={};}"
      + "function zoneExtra(layout,index){if(layout==='picture-in-picture'||layout==='portrait-overlay')return index===0?' zone-main':' zone-overlay';if((layout==='three-zone'||layout==='hero-two-bottom')&&index===0)return ' zone-main';return '';}"
      + "function grouped(zones){var first='';var zoneMap={};zones.forEach(function(z){zoneMap[z.id]=z;if(!first&&z.kind!=='queue')first=z.id||'';});if(!first&&zones[0])first=zones[0].id||'';var groups={};items.forEach(function(a){var zoneId=a.templateZoneId||first;if(zoneMap[zoneId]&&zoneMap[zoneId].kind==='queue')zoneId=first;if(!groups[zoneId])groups[zoneId]=[];groups[zoneId].push(a);});return groups;}"
      + "function renderZone(zone,list){var node=document.getElementById('zone-'+safeId(zone.id));if(!node)return;if(zone.kind==='queue'){renderQueue(zone);return;}if(!list.length){node.innerHTML='<div class=\"empty small\">'+escapeHtml(zone.label||'Area')+'</div>';return;}var current=indexes[zone.id]||0;var a=list[current%list.length];node.innerHTML=assetHtml(a);startVideos(node);timers[zone.id]=setTimeout(function(){indexes[zone.id]=(current+1)%list.length;renderZone(zone,list);},Math.max(1,a.duration||10)*1000);}"
      + "function renderTemplate(){clearTimers();var zones=(template&&template.zones)||[];if(!zones.length){showSingle();return;}var s=document.getElementById('stage');s.className='';var classes='board '+(template.layout||'split-50')+(template.orientation==='portrait'?' portrait':'');var body='<div class=\"'+classes+'\">';zones.forEach(function(zone,index){body+='<div id=\"zone-'+safeId(zone.id)+'\" class=\"zone'+zoneExtra(template.layout,index)+'\"></div>';});body+='</div>';s.innerHTML=body;var groups=grouped(zones);zones.forEach(function(zone){renderZone(zone,groups[zone.id]||[]);});}"
      + "var idx=0;function showSingle(){var s=document.getElementById('stage');s.className='fullscreen';if(!items.length){s.innerHTML='';return;}var a=items[idx%items.length];s.innerHTML=assetHtml(a);startVideos(s);idx++;setTimeout(showSingle,Math.max(1,a.duration||10)*1000);}"
      + "if(template&&template.zones&&template.zones.length){renderTemplate();}else{showSingle();}</script></body></html>";
  }

  // Serves cached media files over loopback with HTTP range support for video players.
  private static class LocalMediaServer {
    /**
     * Directory files are served from; requests resolve only to files directly inside it.
     */
    private final File rootDir;
    private ServerSocket serverSocket;
    /**
     * Volatile because the accept thread reads it while stop writes it from another thread.
     */
    private volatile boolean running = false;
    private int port = 0;

    LocalMediaServer(File rootDir) {
      this.rootDir = rootDir;
    }

    /**
     * Binds to the loopback address on a free port chosen by the system, with a backlog of 50,
     * then accepts on a daemon thread and serves each connection on its own daemon thread so none
     * of them keeps the process alive.
     */
    void start() throws IOException {
      if (running) return;
      serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
      port = serverSocket.getLocalPort();
      running = true;
      Thread acceptThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // stop closes the socket, which makes accept throw; the exception is ignored and the
          // loop condition then ends the thread.
          while (running && serverSocket != null && !serverSocket.isClosed()) {
            try {
              final Socket socket = serverSocket.accept();
              Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                  handle(socket);
                }
              }, "ZamaMediaRequest");
              worker.setDaemon(true);
              worker.start();
            } catch (IOException ignored) {
            }
          }
        }
      }, "ZamaLocalMediaServer");
      acceptThread.setDaemon(true);
      acceptThread.start();
    }

    boolean isRunning() {
      // Also requires a port, so a server that was constructed but never started counts as not
      // running.
      return running && serverSocket != null && !serverSocket.isClosed() && port > 0;
    }

    String baseUrl() {
      return "http://127.0.0.1:" + port + "/";
    }

    void stop() {
      running = false;
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (IOException ignored) {
        }
      }
    }

    /**
     * Parses one request: method and path from the request line, then headers up to the blank
     * line, keeping only Range. Non-GET or HEAD methods get 405, missing files get 404, and any
     * exception just closes the socket.
     */
    private void handle(Socket socket) {
      try {
        socket.setSoTimeout(10000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String requestLine = reader.readLine();
        if (requestLine == null || requestLine.trim().isEmpty()) {
          socket.close();
          return;
        }
        String[] parts = requestLine.split(" ");
        String method = parts.length > 0 ? parts[0] : "GET";
        String rawPath = parts.length > 1 ? parts[1] : "";
        String rangeHeader = "";
        String headerLine;
        while ((headerLine = reader.readLine()) != null && headerLine.length() > 0) {
          if (headerLine.toLowerCase(Locale.US).startsWith("range:")) {
            rangeHeader = headerLine.substring(6).trim();
          }
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
          sendSimpleResponse(socket, 405, "Method Not Allowed", "text/plain", "Metodo nao permitido");
          return;
        }
        int queryIndex = rawPath.indexOf("?");
        if (queryIndex >= 0) rawPath = rawPath.substring(0, queryIndex);
        if (rawPath.startsWith("/")) rawPath = rawPath.substring(1);
        String decodedName = URLDecoder.decode(rawPath, "UTF-8");
        // The query string and leading slash are stripped, the name decoded, and only its last
        // path segment kept. Example: "/x/y.mp4?t=1" looks up "y.mp4" directly in rootDir.
        File file = new File(rootDir, new File(decodedName).getName());
        if (!file.isFile()) {
          sendSimpleResponse(socket, 404, "Not Found", "text/plain", "Arquivo nao encontrado");
          return;
        }
        sendFile(socket, method, file, rangeHeader);
      } catch (Exception ignored) {
        try {
          socket.close();
        } catch (IOException ignoredClose) {
        }
      }
    }

    /**
     * Serves a whole file or one byte range. Examples for a 1000-byte file: "bytes=100-199" sends
     * 100 bytes with 206; "bytes=-500" sends bytes 500 to 999; "bytes=0-" also answers 206 with
     * the full length.
     */
    private void sendFile(Socket socket, String method, File file, String rangeHeader) throws IOException {
      long fileLength = file.length();
      long start = 0;
      long end = Math.max(0, fileLength - 1);
      boolean partial = false;
      if (rangeHeader != null && rangeHeader.startsWith("bytes=") && fileLength > 0) {
        String value = rangeHeader.substring(6);
        String[] pieces = value.split("-", 2);
        try {
          if (pieces.length > 0 && pieces[0].length() > 0) start = Long.parseLong(pieces[0]);
          if (pieces.length > 1 && pieces[1].length() > 0) end = Long.parseLong(pieces[1]);
          // Suffix form "bytes=-N" means the last N bytes; it overrides the end value parsed just
          // above.
          if (pieces.length > 0 && pieces[0].length() == 0 && pieces.length > 1 && pieces[1].length() > 0) {
            long suffixLength = Long.parseLong(pieces[1]);
            start = Math.max(0, fileLength - suffixLength);
            end = fileLength - 1;
          }
        } catch (NumberFormatException ignored) {
          // An unparsable range falls back to the whole file, though partial stays set, so the
          // reply is still a 206 covering every byte.
          start = 0;
          end = fileLength - 1;
        }
        start = Math.max(0, start);
        end = Math.min(fileLength - 1, end);
        partial = start <= end;
      }
      // A start past the end, for example "bytes=2000-" on a 1000-byte file, gets 416 with the
      // real length.
      if (fileLength > 0 && start > end) {
        OutputStream output = socket.getOutputStream();
        String header = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + fileLength + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
        output.write(header.getBytes(StandardCharsets.US_ASCII));
        output.flush();
        socket.close();
        return;
      }

      // An empty file sends a zero-length body; otherwise the length covers start to end
      // inclusive.
      long contentLength = fileLength == 0 ? 0 : end - start + 1;
      OutputStream output = socket.getOutputStream();
      String header = "HTTP/1.1 " + (partial ? "206 Partial Content" : "200 OK") + "\r\n"
        + "Content-Type: " + contentTypeFor(file.getName()) + "\r\n"
        + "Content-Length: " + contentLength + "\r\n"
        + "Accept-Ranges: bytes\r\n"
        + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + fileLength + "\r\n" : "")
        + "Cache-Control: no-store\r\n"
        + "Connection: close\r\n\r\n";
      output.write(header.getBytes(StandardCharsets.US_ASCII));
      // HEAD gets the same headers as GET but no body.
      if (!"HEAD".equals(method) && contentLength > 0) {
        try (RandomAccessFile random = new RandomAccessFile(file, "r")) {
          random.seek(start);
          byte[] buffer = new byte[16384];
          long remaining = contentLength;
          while (remaining > 0) {
            // Each read is capped by the bytes still owed, so the body never exceeds the
            // advertised Content-Length. An early end of file stops the loop.
            int read = random.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) break;
            output.write(buffer, 0, read);
            remaining -= read;
          }
        }
      }
      output.flush();
      socket.close();
    }

    /**
     * Fixed small text reply with an accurate byte length, after which the connection is closed.
     */
    private void sendSimpleResponse(Socket socket, int status, String reason, String type, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      OutputStream output = socket.getOutputStream();
      String header = "HTTP/1.1 " + status + " " + reason + "\r\n"
        + "Content-Type: " + type + "; charset=utf-8\r\n"
        + "Content-Length: " + bytes.length + "\r\n"
        + "Connection: close\r\n\r\n";
      output.write(header.getBytes(StandardCharsets.US_ASCII));
      output.write(bytes);
      output.flush();
      socket.close();
    }

    /**
     * Content type from the suffix. Names extensionFor produces without a mapping here, such as
     * ".gif" or ".bin", are served as octet-stream.
     */
    private String contentTypeFor(String fileName) {
      String lower = fileName.toLowerCase(Locale.US);
      if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) return "video/mp4";
      if (lower.endsWith(".webm")) return "video/webm";
      if (lower.endsWith(".png")) return "image/png";
      if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
      if (lower.endsWith(".webp")) return "image/webp";
      return "application/octet-stream";
    }
  }
}
