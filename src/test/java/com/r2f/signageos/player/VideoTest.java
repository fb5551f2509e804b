/*
 * Seeds the media cache with a small MP4 from the test resources and a red PNG, stores a two-item
 * playlist that names them by file, and launches the player. The tests check that the video plays
 * through ExoPlayer's PlayerView from an HTTP server on 127.0.0.1. They also check that a video
 * nothing can play falls back to VideoView, shows a message and moves on. Last, they check how
 * that local server answers whole, ranged, past-end, HEAD, unknown-file and POST requests.
 */
package com.r2f.signageos.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.VideoView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Jobs 10 and 11: video through ExoPlayer or VideoView, and the local media server. */
public class VideoTest extends PlayerTestBase {
  /**
   * Bytes of tiny.mp4, kept for comparison with the server's responses.
   */
  private byte[] clip;

  private void launchWithVideo(String dataUrl) throws Exception {
    clip = Files.readAllBytes(new File(getClass().getResource("/tiny.mp4").toURI()).toPath());
    cacheDir().mkdirs();
    Files.write(new File(cacheDir(), "clip.mp4").toPath(), clip);
    Files.write(new File(cacheDir(), "after.png").toPath(), png(0xff0000));
    // Both items name cache file names in dataUrl, and the test expects them to be resolved from
    // cacheDir.
    prefs().edit().putString("last_playlist_json", "{\"items\":["
      + "{\"duration\":10,\"asset\":{\"id\":\"v\",\"type\":\"video\",\"mimeType\":\"video/mp4\",\"dataUrl\":\"" + dataUrl + "\"}},"
      + "{\"duration\":10,\"asset\":{\"id\":\"i\",\"type\":\"image\",\"mimeType\":\"image/png\",\"dataUrl\":\"after.png\"}}]}").commit();
    launch();
  }

  /**
   * True when no video view is visible and the first visible ImageView has a drawable, meaning the
   * item after the video is on screen.
   */
  private boolean imageShows() {
    return shown(PlayerView.class).isEmpty() && shown(VideoView.class).isEmpty() && !shown(ImageView.class).isEmpty()
      && shown(ImageView.class).get(0).getDrawable() != null;
  }

  private HttpURLConnection request(String url, String method, String range) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    if (range != null) connection.setRequestProperty("Range", range);
    return connection;
  }

  private byte[] body(HttpURLConnection connection) throws Exception {
    try (InputStream input = connection.getInputStream()) {
      return input.readAllBytes();
    }
  }

  @Test
  public void cachedVideoPlaysFromTheLocalServerThenTheNextItemShows() throws Exception {
    launchWithVideo("clip.mp4");
    Player player = shown(PlayerView.class).get(0).getPlayer();
    String source = player.getCurrentMediaItem().localConfiguration.uri.toString();
    // The media item's URI must point at the loopback server, with the file name as the path.
    assertTrue(source, source.matches("http://127\\.0\\.0\\.1:\\d+/clip\\.mp4"));
    waitFor("the video ready", () -> {
      advance(50);
      return player.getPlaybackState() == Player.STATE_READY;
    });
    waitFor("the video ended and the next item", () -> {
      advance(100);
      // An assertion inside the condition ends the wait at once if playback ever falls back to
      // VideoView.
      assertTrue("no fallback to VideoView", shown(VideoView.class).isEmpty());
      return imageShows();
    });
  }

  @Test
  public void videoThatNothingPlaysSaysSoThenMovesOn() throws Exception {
    launchWithVideo("missing.mp4");
    // missing.mp4 is not in the cache, so a VideoView is expected once ExoPlayer's attempts fail.
    waitFor("ExoPlayer's sources tried", () -> {
      advance(500);
      return !shown(VideoView.class).isEmpty();
    });
    // 8 s later the failure message must show, and after 4 s more the next item must take over.
    advance(8000);
    assertTrue(shows("Video nao reproduzido nesta TV"));
    advance(4000);
    waitFor("the next item", this::imageShows);
  }

  @Test
  public void localMediaServerServesRangesAndRefusesTheRest() throws Exception {
    launchWithVideo("clip.mp4");
    String url = shown(PlayerView.class).get(0).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    int length = clip.length;

    HttpURLConnection whole = request(url, "GET", null);
    assertEquals(200, whole.getResponseCode());
    assertEquals("video/mp4", whole.getContentType());
    assertArrayEquals(clip, body(whole));

    // The range is inclusive, so 10-19 covers 10 bytes, the same as copyOfRange(clip, 10, 20).
    HttpURLConnection range = request(url, "GET", "bytes=10-19");
    assertEquals(206, range.getResponseCode());
    assertEquals("bytes 10-19/" + length, range.getHeaderField("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(clip, 10, 20), body(range));

    // A suffix range asks for the last 100 bytes. For a 1000-byte clip the header would read
    // "bytes 900-999/1000".
    HttpURLConnection suffix = request(url, "GET", "bytes=-100");
    assertEquals(206, suffix.getResponseCode());
    assertEquals("bytes " + (length - 100) + "-" + (length - 1) + "/" + length, suffix.getHeaderField("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(clip, length - 100, length), body(suffix));

    // A start equal to the length lies past the end, so the answer is 416 with "*" in place of the
    // range.
    HttpURLConnection past = request(url, "GET", "bytes=" + length + "-");
    assertEquals(416, past.getResponseCode());
    assertEquals("bytes */" + length, past.getHeaderField("Content-Range"));

    HttpURLConnection head = request(url, "HEAD", null);
    assertEquals(200, head.getResponseCode());
    assertEquals(String.valueOf(length), head.getHeaderField("Content-Length"));

    // An unknown file must get 404 and any method other than GET or HEAD 405.
    assertEquals(404, request(url.replace("clip.mp4", "other.mp4"), "GET", null).getResponseCode());
    assertEquals(405, request(url, "POST", null).getResponseCode());
  }
}
