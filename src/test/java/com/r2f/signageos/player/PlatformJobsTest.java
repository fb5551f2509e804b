/*
 * Runs pairing and sync against PlatformStub over HTTP. The test reads the six-digit code from the
 * screen, pairs it through the stub's panel endpoint, and then follows the activity as it stores
 * and loads the player URL, syncs the screen's playlist, caches media and reports failures.
 * Screens are JSON files written with screen(), and deleting one removes that screen. The app
 * works on its own threads while the test idles the main looper, so every check waits through
 * waitFor, and advance(5000) is used to reach the next poll or sync.
 */
package com.r2f.signageos.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 2 to 7: pairing, its poll, the online player, playlist sync, sync report, screen removed. */
public class PlatformJobsTest extends PlayerTestBase {
  /**
   * Returns the first visible text of exactly six digits, or null; the placeholder dashes never
   * match.
   */
  private String shownCode() {
    for (String text : shownTexts()) if (text.matches("\\d{6}")) return text;
    return null;
  }

  /**
   * Returns the HTTP status. The tests expect 200 for the code on screen and 404 for any other
   * code.
   */
  private int pairInPanel(String code, String screen) throws Exception {
    URL url = new URL(context().getString(R.string.platform_base_url) + "/panel/pair?code=" + code + "&screen=" + screen);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    return connection.getResponseCode();
  }

  /**
   * Depends on the WebView being the second child of the content root.
   */
  private WebView webView() {
    return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
  }

  /** Launches, pairs the shown code with the screen and waits for the poll to open the player. */
  private void pairWith(String screen) throws Exception {
    launch();
    waitFor("the code", () -> shownCode() != null);
    assertEquals(200, pairInPanel(shownCode(), screen));
    // One 5 s step lets the pairing poll run, and its success shows up as last_player_url being
    // stored.
    advance(5000);
    waitFor("the player", () -> prefs().getString("last_player_url", null) != null);
  }

  private static String image(String id, String source, long size) {
    return "{\"duration\":30,\"asset\":{\"id\":\"" + id + "\",\"name\":\"" + id + ".png\",\"type\":\"image\","
      + "\"mimeType\":\"image/png\",\"size\":" + size + ",\"url\":\"" + source + "\"}}";
  }

  private static String playlist(String... items) {
    return "{\"items\":[" + String.join(",", items) + "]}";
  }

  @Test
  public void pairingShowsTheIssuedCode() throws Exception {
    startPlatform();
    launch();
    waitFor("the code", () -> shows("Aguardando pareamento no painel"));
    assertEquals(200, pairInPanel(shownCode(), "lobby"));
    // The other code always differs from the shown one, so the 404 is for an unknown code and
    // never for a collision.
    assertEquals(404, pairInPanel("000000".equals(shownCode()) ? "000001" : "000000", "lobby"));
  }

  @Test
  public void withoutThePlatformPairingSaysSoAndRetries() throws Exception {
    // No platform is started, so every request from the app fails.
    launch();
    waitFor("no connection", () -> shows("Sem conexao com a plataforma"));
    assertTrue(shows("------"));
    // Five seconds later the retry status must appear.
    advance(5000);
    waitFor("retry", () -> shows("Tentando reconectar..."));
  }

  @Test
  public void pairedPollOpensAndStoresThePlayerAndSyncsAtOnce() throws Exception {
    startPlatform();
    screen("lobby", playlist());
    pairWith("lobby");
    String playerUrl = context().getString(R.string.platform_base_url) + "/player?deviceId=lobby";
    assertEquals(playerUrl, prefs().getString("last_player_url", null));
    assertEquals(playerUrl, shadowOf(webView()).getLastLoadedUrl());
    assertFalse(shows("Aguardando pareamento no painel"));
    // The sync is expected right after pairing, with no further time step, as exactly one playlist
    // request.
    waitFor("the playlist sync", () -> platform.playlistRequests() == 1);
  }

  @Test
  public void syncCachesThePlaylistAndPlaysItOffline() throws Exception {
    startPlatform();
    byte[] relative = png(0xff0000);
    byte[] inline = png(0x00ff00);
    media("media/red.png", relative);
    String dataUrl = "data:image/png;base64," + Base64.encodeToString(inline, Base64.NO_WRAP);
    // One item points at a path relative to the platform and the other carries its bytes as a data
    // URL. Both are expected in the cache, two files in all.
    screen("lobby", playlist(image("red", "media/red.png", relative.length), image("green", dataUrl, inline.length)));
    pairWith("lobby");
    // The offline player is taken to be on when an image shows, the WebView is GONE and both files
    // are cached.
    waitFor("the offline player", () -> !shown(ImageView.class).isEmpty() && webView().getVisibility() == View.GONE && cacheDir().list().length == 2);
    ImageView first = shown(ImageView.class).get(0);
    waitFor("the image", () -> first.getDrawable() != null);

    // Dropping green should delete its cached file and rebuild the player, which shows up as a
    // different ImageView instance.
    screen("lobby", playlist(image("red", "media/red.png", relative.length)));
    advance(5000);
    waitFor("the unused file removed and the player rebuilt",
      () -> cacheDir().list().length == 1 && shown(ImageView.class).get(0) != first);
    // A cached file's name starts with its asset id and a dash.
    assertTrue(cacheDir().list()[0].startsWith("red-"));

    // A later sync of unchanged items must not rebuild, so the ImageView must stay the same
    // instance.
    ImageView rebuilt = shown(ImageView.class).get(0);
    int requests = platform.playlistRequests();
    advance(5000);
    waitFor("a sync with a new generatedAt", () -> platform.playlistRequests() > requests);
    // The short sleep and the small advance give the sync's thread time to post any rebuild before
    // the identity check.
    Thread.sleep(200);
    advance(100);
    assertSame(rebuilt, shown(ImageView.class).get(0));
  }

  @Test
  public void refusedMediaIsReportedOnce() throws Exception {
    startPlatform();
    byte[] good = png(0x0000ff);
    media("media/good.png", good);
    media("media/page.html", "<html>login</html>".getBytes());
    // The four items are one good PNG, one URL that serves HTML, one whose declared size is 5
    // bytes more than the file, and one ftp URL. Only the good one is expected in the cache.
    screen("lobby", playlist(image("good", "media/good.png", good.length), image("page", "media/page.html", 18),
      image("short", "media/good.png", good.length + 5), image("bad", "ftp://nowhere/x.png", 1)));
    pairWith("lobby");
    waitFor("the sync-log and the player", () -> platform.syncLogs().size() == 1 && !shown(ImageView.class).isEmpty());
    JSONObject log = platform.syncLogs().get(0);
    assertEquals("Falha ao baixar midia no APK", log.getString("title"));
    assertEquals("lobby", log.getString("screenId"));
    assertEquals(4, log.getInt("itemCount"));
    // Four items of 30 s each give 120.
    assertEquals(120, log.getInt("totalDuration"));
    String description = log.getString("description");
    assertTrue(description, description.contains("Baixadas no cache local: 1."));
    // Each refused item is named by its asset name followed by the exception type.
    for (String name : Arrays.asList("page.png: IllegalStateException", "short.png: IllegalStateException", "bad.png: IllegalStateException")) {
      assertTrue(description, description.contains(name));
    }
    assertEquals(1, cacheDir().list().length);

    int requests = platform.playlistRequests();
    advance(5000);
    waitFor("the next sync", () -> platform.playlistRequests() > requests);
    advance(100);
    Thread.sleep(200);
    // The same failures on the next sync must not send a second log.
    assertEquals(1, platform.syncLogs().size());
  }

  @Test
  public void removedScreenReturnsToPairing() throws Exception {
    startPlatform();
    media("media/red.png", png(0xff0000));
    screen("lobby", playlist(image("red", "media/red.png", 0)));
    launch();
    waitFor("the code", () -> shownCode() != null);
    String firstCode = shownCode();
    List<String> statuses = new ArrayList<>();
    // The index from shownTexts lines up with shown(TextView.class) because both walk the same
    // visible views in the same order.
    TextView status = shown(TextView.class).get(shownTexts().indexOf("Aguardando pareamento no painel"));
    // Records every status text, because the removal message may be replaced before waitFor looks
    // at the screen.
    status.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable text) {
        statuses.add(text.toString());
      }
    });
    assertEquals(200, pairInPanel(firstCode, "lobby"));
    advance(5000);
    waitFor("the offline player", () -> prefs().getString("last_playlist_json", null) != null && !shown(ImageView.class).isEmpty());

    // Deleting the file removes the screen. The next poll is then expected to clear the stored URL
    // and playlist, hide the WebView and issue a new code.
    assertTrue(new File(platform.screensDir(), "lobby.json").delete());
    advance(5000);
    waitFor("a new code", () -> shownCode() != null && !firstCode.equals(shownCode()));
    assertTrue(statuses.toString(), statuses.contains("Tela removida. Gere um novo pareamento."));
    assertNull(prefs().getString("last_player_url", null));
    assertNull(prefs().getString("last_playlist_json", null));
    assertEquals(View.GONE, webView().getVisibility());
  }
}
