/*
 * The start: runs MainActivity as a TV under Robolectric, its Android host, against the platform
 * stand-in (stubs/platform) and the QR image service stand-in (stubs/qrserver), for -Dtv.seconds
 * seconds (60 by default):
 *   mvn -q test -Dtest=TvStart -Dtv.seconds=120
 * It does the host's part only: it pumps the main looper in real time, delivers the voice engine's
 * init, prints what the TV speaks and writes a screenshot of the screen to target/tv/ every
 * -Dtv.shotSeconds seconds (5). The platform's data folder is -Dplatform.data (platform-data/).
 */
package com.r2f.signageos.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import platform.PlatformStub;
import qrserver.QrServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class TvStart {
  @Test
  public void run() throws Exception {
    long runMillis = Long.getLong("tv.seconds", 60) * 1000;
    long shotMillis = Long.getLong("tv.shotSeconds", 5) * 1000;
    PlatformStub platform = new PlatformStub(
      RuntimeEnvironment.getApplication().getString(R.string.platform_base_url),
      new File(System.getProperty("platform.data", "platform-data")));
    platform.screensDir();
    platform.start();
    QrServerStub qrServer = new QrServerStub();
    qrServer.start();
    File shots = new File("target/tv");
    shots.mkdirs();

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    long start = System.currentTimeMillis();
    long last = start;
    long nextShot = start;
    int spoken = 0;
    int shot = 0;
    while (last - start < runMillis) {
      Thread.sleep(40);
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
      List<String> texts = voice.getSpokenTextList();
      while (spoken < texts.size()) System.out.println("[tv] speaks: " + texts.get(spoken++));
      if (now >= nextShot) {
        File file = new File(shots, String.format("screen-%03d.png", shot++));
        screenshot(controller.get().getWindow().getDecorView(), file);
        System.out.println("[tv] screenshot " + file.getPath());
        nextShot += shotMillis;
      }
    }
    controller.pause().stop().destroy();
    platform.stop();
    qrServer.stop();
  }

  private static void screenshot(View view, File file) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
  }
}
