/*
 * Shared setup for the player tests. It runs MainActivity under Robolectric on a 960x540 landscape
 * mdpi display with native graphics, and starts PlatformStub only on request, with its files in a
 * temporary folder. Tests seed preferences, screen JSON and media files, then launch the activity.
 * After that they move time with advance(), poll with waitFor() and read the results from the
 * visible view tree. stopAll tears down the activity and the stub after each test, so the stub is
 * stopped even when a test fails.
 */
package com.r2f.signageos.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import platform.PlatformStub;

/** Runs MainActivity as the TV does, against the platform stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class PlayerTestBase {
  /**
   * Root for the stub's screen and media files, which the JUnit rule deletes after each test.
   */
  @Rule public TemporaryFolder data = new TemporaryFolder();
  /**
   * Stays null unless a test calls startPlatform, which is why stopAll checks it.
   */
  protected PlatformStub platform;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  protected Context context() {
    return RuntimeEnvironment.getApplication();
  }

  protected SharedPreferences prefs() {
    // "zama_play" is the current preferences file, and LaunchTest expects older values moved into
    // it.
    return context().getSharedPreferences("zama_play", Context.MODE_PRIVATE);
  }

  protected void startPlatform() throws Exception {
    // The stub gets the same base URL string resource that the tests use to build player URLs.
    platform = new PlatformStub(context().getString(R.string.platform_base_url), data.getRoot());
    platform.start();
  }

  protected MainActivity launch() {
    // setup() drives create, start, resume and visible, so the activity is on screen when launch
    // returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    return activity;
  }

  /** Launches with a cached playlist of the screen, as a TV that was paired before. */
  protected void launchOffline(String screen, String playlist) {
    // commit() writes synchronously, so the values are stored before onCreate runs.
    prefs().edit().putString("last_playlist_json", playlist)
      .putString("last_player_url", context().getString(R.string.platform_base_url) + "/player?deviceId=" + screen).commit();
    launch();
  }

  /** The TTS engine's init, which Robolectric never delivers by itself. */
  protected void voiceReady() {
    // Calls the listener that the activity passed to the last TextToSpeech it built, with SUCCESS.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
  }

  @After
  public void stopAll() {
    if (controller != null) controller.pause().stop().destroy();
    if (platform != null) platform.stop();
  }

  /** Idles the main looper in small steps while the app's threads work, until the condition holds. */
  protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // The wait is capped at 15 s. After each idle the condition is checked, then the loop sleeps
    // 20 ms so background threads get time to run.
    long deadline = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < deadline) {
      // idle() runs the tasks already due without moving the clock, so delayed work still needs
      // advance().
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("timed out waiting for " + what);
  }

  /** Moves the app's clock on, as the TV's time passes. */
  protected void advance(long millis) {
    // idleFor moves the main looper's clock and runs every task that falls due within the span. It
    // does not wait for background threads.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  protected void screen(String id, String json) throws Exception {
    // The file is named by the screen id plus ".json" in the stub's screens directory.
    Files.write(new File(platform.screensDir(), id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
  }

  protected File media(String path, byte[] bytes) throws Exception {
    File file = new File(data.getRoot(), path);
    // Creates parent directories for nested paths such as "media/red.png".
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return file;
  }

  protected static byte[] png(int rgb) throws Exception {
    // A 16x9 image filled with one colour, so every pixel, including the (0,0) that tests read,
    // has that colour.
    BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 16; x += 1) for (int y = 0; y < 9; y += 1) image.setRGB(x, y, rgb);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ImageIO.write(image, "png", output);
    return output.toByteArray();
  }

  protected File cacheDir() {
    // The app's media cache directory under its files directory.
    return new File(context().getFilesDir(), "zama-media-cache");
  }

  /** The texts that a person sees: shown TextViews whose parents are shown too. */
  protected List<String> shownTexts() {
    List<String> texts = new ArrayList<>();
    for (TextView view : shown(TextView.class)) texts.add(view.getText().toString());
    return texts;
  }

  protected boolean shows(String text) {
    return shownTexts().contains(text);
  }

  protected <T extends View> List<T> shown(Class<T> type) {
    List<T> views = new ArrayList<>();
    collectViews(activity.getWindow().getDecorView(), type, views);
    return views;
  }

  private static <T extends View> void collectViews(View view, Class<T> type, List<T> views) {
    // A view that is not VISIBLE hides its whole subtree, so INVISIBLE and GONE branches are
    // skipped. Views are collected depth-first, each parent before its children.
    if (view.getVisibility() != View.VISIBLE) return;
    if (type.isInstance(view)) views.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index += 1) collectViews(((ViewGroup) view).getChildAt(index), type, views);
    }
  }
}
