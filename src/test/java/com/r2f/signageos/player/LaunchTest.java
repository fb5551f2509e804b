/*
 * Launches MainActivity through PlayerTestBase and checks what a first start sets up: the window
 * flags, the pairing screen with its placeholder code and image, the speech locale, the one-time
 * move of preferences from the older "zama_midia_play" file into the current one, and the
 * installation id. Each test starts a fresh activity with launch(). Tests that launch twice
 * destroy the controller first, so the second onCreate runs over the preferences the first one
 * left.
 */
package com.r2f.signageos.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 1: the window, the preferences, the installation id, the voice and the start screen. */
public class LaunchTest extends PlayerTestBase {
  @Test
  public void firstLaunchShowsPairingFullScreenWithAVoice() {
    launch();
    int flags = activity.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue(shows("Zama Play"));
    assertTrue(shows("------"));
    assertNotNull(shown(ImageView.class).get(0).getDrawable());
    // onInit is delivered by hand before the locale is read, because the locale is checked on the
    // last TextToSpeech instance the activity created.
    voiceReady();
    assertEquals(new Locale("pt", "BR"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
  }

  @Test
  public void legacyPreferencesMoveOnceAndTheInstallationIdStays() {
    // The values go into the legacy file before the first launch, and the test expects them copied
    // into prefs().
    context().getSharedPreferences("zama_midia_play", Context.MODE_PRIVATE).edit()
      .putString("installation_id", "legacy-tv").putInt("volume", 7).commit();
    launch();
    assertEquals("legacy-tv", prefs().getString("installation_id", null));
    assertEquals(7, prefs().getInt("volume", 0));

    // The legacy file changes after the move, yet the second launch must keep the earlier values,
    // so the copy happens only once and does not overwrite.
    context().getSharedPreferences("zama_midia_play", Context.MODE_PRIVATE).edit()
      .putString("installation_id", "other").putInt("volume", 1).commit();
    controller.pause().stop().destroy();
    launch();
    assertEquals("legacy-tv", prefs().getString("installation_id", null));
    assertEquals(7, prefs().getInt("volume", 0));
  }

  @Test
  public void theInstallationIdIsMadeOnce() {
    launch();
    String id = prefs().getString("installation_id", null);
    assertNotNull(id);
    controller.pause().stop().destroy();
    launch();
    assertEquals(id, prefs().getString("installation_id", null));
  }

  @Test
  public void aStoredPlayerUrlOpensTheOnlinePlayer() {
    // The URL comes from the same platform_base_url resource, so it can be compared exactly with
    // the WebView's last loaded URL.
    String playerUrl = context().getString(R.string.platform_base_url) + "/player?deviceId=hall";
    prefs().edit().putString("last_player_url", playerUrl).commit();
    launch();
    // With a stored player URL the placeholder code must not be visible.
    assertTrue(!shows("------"));
    assertEquals(playerUrl, shadowOf(shown(WebView.class).get(0)).getLastLoadedUrl());
  }
}
