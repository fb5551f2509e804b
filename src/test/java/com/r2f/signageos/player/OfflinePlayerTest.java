/*
 * Drives the native offline player from a playlist that launchOffline stores in preferences, and
 * reads what it shows by walking the view tree. board() finds the area the player fills, and
 * color() reads the top-left pixel of the first image inside it. item() builds one playlist entry
 * whose image is a solid-colour PNG embedded as a data URL, so the colour on screen identifies the
 * entry. Time moves with advance(), which runs the app's scheduled work on the main looper, and
 * tests that need the platform start PlatformStub and poll with waitFor. The tests cover item
 * order and durations, a download that outlasts the sync interval, zone layouts and the HTML
 * fallback.
 */
package com.r2f.signageos.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Jobs 8, 9 and 14: the offline player, its templates, and its HTML fallback. */
public class OfflinePlayerTest extends PlayerTestBase {
  /**
   * The colours are 24-bit RGB with no alpha, so they compare directly with color(), which masks
   * each pixel to its low 24 bits.
   */
  private static final int RED = 0xff0000;
  private static final int GREEN = 0x00ff00;
  private static final int BLUE = 0x0000ff;

  /**
   * The asset id is "c" plus the decimal RGB value, so each colour gets a distinct id. An empty
   * zone string means the item names no template zone.
   */
  private static String item(int rgb, int duration, String zone) throws Exception {
    String dataUrl = "data:image/png;base64," + Base64.encodeToString(png(rgb), Base64.NO_WRAP);
    return "{\"duration\":" + duration + ",\"templateZoneId\":\"" + zone + "\",\"asset\":{\"id\":\"c" + rgb
      + "\",\"name\":\"c.png\",\"type\":\"image\",\"mimeType\":\"image/png\",\"dataUrl\":\"" + dataUrl + "\"}}";
  }

  /**
   * Follows first children down to an ImageView and returns the RGB of its pixel (0,0). It returns
   * -1 when the path ends in a view that is not an ImageView or in an ImageView without a
   * BitmapDrawable. For example, a FrameLayout wrapping an ImageView of a red png() gives
   * 0xff0000.
   */
  private static int color(View zone) {
    if (!(zone instanceof ImageView)) {
      return zone instanceof ViewGroup && ((ViewGroup) zone).getChildCount() > 0 ? color(((ViewGroup) zone).getChildAt(0)) : -1;
    }
    if (!(((ImageView) zone).getDrawable() instanceof BitmapDrawable)) return -1;
    return ((BitmapDrawable) ((ImageView) zone).getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff;
  }

  /**
   * Depends on the board's container being the content root's third child (index 2). Any change to
   * that view order breaks every test that calls this.
   */
  private View board() {
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return ((ViewGroup) root.getChildAt(2)).getChildAt(0);
  }

  private static View child(View parent, int index) {
    return ((ViewGroup) parent).getChildAt(index);
  }

  @Test
  public void cachedPlaylistPlaysInTurnWithoutThePlatformAndPicksUpChanges() throws Exception {
    // Red lasts 3 s and blue 5 s. At 2.9 s red still shows, at 3.1 s blue shows, and 5 s later the
    // list has wrapped back to red.
    launchOffline("lobby", "{\"items\":[" + item(RED, 3, "") + "," + item(BLUE, 5, "") + "]}");
    assertEquals(RED, color(board()));
    advance(2900);
    assertEquals(RED, color(board()));
    advance(200);
    assertEquals(BLUE, color(board()));
    advance(5000);
    assertEquals(RED, color(board()));

    // The platform starts only now, so the launch ran without a server. The next offline sync must
    // still reach it once time moves on.
    startPlatform();
    screen("lobby", "{\"items\":[" + item(GREEN, 10, "") + "]}");
    advance(5000);
    waitFor("the changed playlist", () -> color(board()) == GREEN);
    // Once the green-only playlist has been applied, the cache must hold exactly one file.
    assertEquals(1, cacheDir().list().length);
  }

  @Test
  public void aDownloadLongerThanTheSyncIntervalIsNotStartedAgain() throws Exception {
    // Every request blocks on the latch, so the download stays open across sync ticks until the
    // test releases it.
    byte[] video = new byte[4096];
    CountDownLatch release = new CountDownLatch(1);
    AtomicInteger downloads = new AtomicInteger();
    HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    slow.createContext("/", exchange -> {
      downloads.incrementAndGet();
      try {
        release.await();
      } catch (InterruptedException ignored) {
      }
      exchange.getResponseHeaders().set("Content-Type", "video/mp4");
      exchange.sendResponseHeaders(200, video.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(video);
      }
    });
    // A cached thread pool lets the blocked handler hold its own thread while other requests can
    // still be served.
    slow.setExecutor(Executors.newCachedThreadPool());
    slow.start();
    try {
      startPlatform();
      screen("lobby", "{\"items\":[{\"duration\":10,\"asset\":{\"id\":\"big\",\"type\":\"video\",\"mimeType\":\"video/mp4\",\"size\":"
        + video.length + ",\"url\":\"http://127.0.0.1:" + slow.getAddress().getPort() + "/big.mp4\"}}]}");
      // The offline launch comes after the screen lists the video, so the first sync starts the
      // slow download.
      launchOffline("lobby", "{\"items\":[" + item(RED, 10, "") + "]}");
      waitFor("the download", () -> downloads.get() == 1);
      // After 5 s and a pause for the app's threads, the platform must still have served only one
      // playlist request, so no second sync ran while the download was held.
      advance(5000);
      Thread.sleep(300);
      assertEquals(1, platform.playlistRequests());
      release.countDown();
      // After release, the single .mp4 must be complete, of exactly the served length, and fetched
      // by one request.
      waitFor("the cached video", () -> cacheDir().list().length == 1 && cacheDir().listFiles()[0].getName().endsWith(".mp4"));
      assertEquals(video.length, cacheDir().listFiles()[0].length());
      assertEquals(1, downloads.get());
    } finally {
      // Counting down again here frees the handler thread when an assertion failed earlier, so
      // stop(0) does not leave it blocked.
      release.countDown();
      slow.stop(0);
    }
  }

  @Test
  public void templatesLayZonesOutAndItemsGoToTheirZone() throws Exception {
    // q is a queue zone and a, b and c are media zones. Red names no zone, green names b and blue
    // names q.
    String zones = "\"zones\":[{\"id\":\"q\",\"kind\":\"queue\"},{\"id\":\"a\",\"kind\":\"media\"},{\"id\":\"b\",\"kind\":\"media\"},{\"id\":\"c\",\"kind\":\"media\"}]";
    String items = item(RED, 10, "") + "," + item(GREEN, 10, "b") + "," + item(BLUE, 10, "q");
    // quad-grid is expected as a vertical LinearLayout of two rows. The top row holds two areas,
    // the queue panel and the area where red shows, and the bottom row holds green's area and an
    // empty one.
    launchOffline("lobby", "{\"items\":[" + items + "],\"template\":{\"layout\":\"quad-grid\"," + zones + "}}");
    LinearLayout grid = (LinearLayout) board();
    assertEquals(LinearLayout.VERTICAL, grid.getOrientation());
    View top = child(grid, 0);
    View bottom = child(grid, 1);
    assertEquals(2, ((ViewGroup) top).getChildCount());
    assertTrue(shows("CHAMANDO AGORA"));
    assertEquals(RED, color(child(top, 1)));
    assertEquals(GREEN, color(child(bottom, 0)));
    // The zone with no item holds a TextView placeholder inside a container.
    assertEquals("Sem midia nesta area", ((TextView) child(child(bottom, 1), 0)).getText().toString());
    // After red's 10 s, blue, whose zone is the queue zone, is expected in the same top-right
    // area.
    advance(10000);
    assertEquals(BLUE, color(child(top, 1)));

    controller.pause().stop().destroy();
    // The queue zone is renamed to a media zone p. Picture-in-picture is expected to give two
    // children, the second an overlay 390 px wide pinned bottom-right.
    launchOffline("lobby", "{\"items\":[" + items + "],\"template\":{\"layout\":\"picture-in-picture\"," + zones.replace("\"q\",\"kind\":\"queue\"", "\"p\",\"kind\":\"media\"") + "}}");
    FrameLayout pip = (FrameLayout) board();
    assertEquals(2, pip.getChildCount());
    FrameLayout.LayoutParams overlay = (FrameLayout.LayoutParams) child(pip, 1).getLayoutParams();
    assertEquals(Gravity.BOTTOM | Gravity.RIGHT, overlay.gravity);
    assertEquals(390, overlay.width);
    assertEquals(RED, color(child(pip, 0)));

    controller.pause().stop().destroy();
    // split-50 is expected as a horizontal row of all four zones, with green, in zone b, at index
    // 2.
    launchOffline("lobby", "{\"items\":[" + items + "],\"template\":{\"layout\":\"split-50\"," + zones + "}}");
    LinearLayout split = (LinearLayout) board();
    assertEquals(LinearLayout.HORIZONTAL, split.getOrientation());
    assertEquals(4, split.getChildCount());
    assertEquals(GREEN, color(child(split, 2)));
  }

  @Test
  public void aPlaylistTheNativePlayerCannotBuildPlaysAsHtml() throws Exception {
    // The text is not valid JSON. The test expects it written unchanged into a cached HTML page as
    // a script variable, and that page loaded in the WebView by file URL.
    launchOffline("lobby", "{\"items\": not json");
    File html = new File(cacheDir(), "offline-player.html");
    assertTrue(html.isFile());
    assertTrue(new String(Files.readAllBytes(html.toPath())).contains("var playlist={\"items\": not json;"));
    WebView webView = shown(WebView.class).get(0);
    assertEquals("file://" + html.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
  }
}
