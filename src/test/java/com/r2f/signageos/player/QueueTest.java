/*
 * Checks the queue zone of a split-50 template and the spoken queue calls. Panel tests seed a full
 * or empty queue object offline and compare the visible texts. The QR test starts QrServerStub,
 * then decodes the rendered bitmap with ZXing and checks the WhatsApp link. Speech tests serve
 * calls through PlatformStub and use sync() to step time in 500 ms slices until the stored
 * playlist holds the call's label. Then they compare what the shadow TextToSpeech was asked to
 * speak.
 */
package com.r2f.signageos.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import qrserver.QrServerStub;

/** Jobs 12 and 13: the queue panel with its WhatsApp QR card, and the spoken queue calls. */
public class QueueTest extends PlayerTestBase {
  /**
   * A queue zone q next to a media zone m.
   */
  private static final String ZONES = "\"template\":{\"layout\":\"split-50\",\"zones\":[{\"id\":\"q\",\"kind\":\"queue\"},{\"id\":\"m\",\"kind\":\"media\"}]}";
  /**
   * Started only by the QR test and stopped after each test.
   */
  private QrServerStub qrServer;

  @After
  public void stopQrServer() {
    if (qrServer != null) qrServer.stop();
  }

  /**
   * Builds a playlist with no items whose queue holds only a nowCalling entry at the same counter.
   * The id is what tells one call from the next.
   */
  private static String call(String id, String label, String settings) {
    return "{\"items\":[]," + ZONES + ",\"queue\":{\"settings\":{" + settings + "},\"nowCalling\":{\"id\":\"" + id
      + "\",\"label\":\"" + label + "\",\"counter\":\"Guiche 2\",\"calledAt\":\"2026-12-16T14:05:09Z\"}}}";
  }

  /**
   * Texts the last TextToSpeech instance was asked to speak, in order.
   */
  private List<String> spoken() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
  }

  /** Lets the 5 s offline sync run against the platform until the stored playlist holds the call. */
  private void sync(String label) throws Exception {
    // advance runs inside the condition, so each poll moves the clock 500 ms and lets the offline
    // sync timer fire.
    waitFor("a sync of " + label, () -> {
      advance(500);
      return prefs().getString("last_playlist_json", "").contains(label);
    });
  }

  @Test
  public void panelShowsTheQueueAndItsWhatsAppQrCode() throws Exception {
    qrServer = new QrServerStub();
    qrServer.start();
    // The accent colour is not a valid colour, and the panel must still render.
    launchOffline("desk", "{\"items\":[]," + ZONES + ",\"queue\":{"
      + "\"settings\":{\"title\":\"Farmacia\",\"primaryColor\":\"#123456\",\"accentColor\":\"bad\","
      + "\"whatsappNumber\":\"+55 (11) 99999-0000\",\"whatsappMessage\":\"Minha senha\"},"
      + "\"nowCalling\":{\"label\":\"A007\",\"counter\":\"Guiche 2\",\"calledAt\":\"2026-12-16T14:05:09Z\"},"
      + "\"nextTickets\":[{\"label\":\"A008\"},{\"label\":\"A009\"},{\"label\":\"A010\"}],"
      + "\"latestCalls\":[{\"label\":\"A006\",\"counter\":\"Guiche 3\"},{\"label\":\"A005\"},{\"label\":\"A004\"},{\"label\":\"A003\"}],"
      + "\"stats\":{\"waiting\":4,\"averageKind\":\"calls\",\"averageSeconds\":95}}}");
    // Latest calls without a counter are expected to show "Guiche 1", and 95 s as "1min 35s". The
    // media zone has no item, so it shows its placeholder.
    for (String text : Arrays.asList("Farmacia", "A007", "Guiche 2 / 14:05", "A008", "A009", "A006  Guiche 3",
      "A005  Guiche 1", "A004  Guiche 1", "4", "MEDIA CHAMADAS", "1min 35s", "Sem midia nesta area")) {
      assertTrue(text + " in " + shownTexts(), shows(text));
    }
    // Only two next tickets and three latest calls are shown, so the extra entries must not
    // appear.
    assertTrue(!shows("A010") && !shows("A003  Guiche 1"));

    waitFor("the QR image", () -> shown(ImageView.class).stream().anyMatch(view -> view.getDrawable() instanceof BitmapDrawable));
    Bitmap qr = shown(ImageView.class).stream().filter(view -> view.getDrawable() instanceof BitmapDrawable)
      .findFirst().map(view -> ((BitmapDrawable) view.getDrawable()).getBitmap()).get();
    // The QR bitmap is expected to be 360 px wide.
    assertEquals(360, qr.getWidth());
    int[] pixels = new int[qr.getWidth() * qr.getHeight()];
    qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
    String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
      new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    // The expected link keeps only the digits of the number and form-encodes the message, with "+"
    // for a space.
    assertEquals("https://wa.me/5511999990000?text=Minha+senha", link);
  }

  @Test
  public void panelWithoutSettingsShowsTheDefaults() {
    launchOffline("desk", "{\"items\":[]," + ZONES + ",\"queue\":{}}");
    // With an empty queue object every field falls back to a default text.
    for (String text : Arrays.asList("Fila de atendimento", "Acompanhe sua senha e aguarde a chamada.", "Guiche 1", "---", "0", "MEDIA ATENDIMENTO", "--")) {
      assertTrue(text + " in " + shownTexts(), shows(text));
    }
  }

  @Test
  public void aNewCallIsSpokenOnceUnlessTheVoiceIsOff() throws Exception {
    launchOffline("desk", "{\"items\":[]}");
    voiceReady();
    startPlatform();
    screen("desk", call("t7", "A007", ""));
    sync("A007");
    // The label's letter and number are spoken as words, followed by the counter.
    assertEquals(Arrays.asList("Senha A zero zero sete. Guiche 2."), spoken());
    int requests = platform.playlistRequests();
    // Waits for two more playlist requests, so the unchanged call id is seen again and must not be
    // spoken a second time.
    waitFor("the same call synced again", () -> {
      advance(500);
      return platform.playlistRequests() > requests + 1;
    });

    // B120 has the voice turned off and is never spoken, while the later C21 is, so switching the
    // voice off for one call does not silence the next.
    screen("desk", call("t8", "B120", "\"voiceEnabled\":false"));
    sync("B120");
    screen("desk", call("t9", "C21", ""));
    sync("C21");
    assertEquals(Arrays.asList("Senha A zero zero sete. Guiche 2.", "Senha C vinte e um. Guiche 2."), spoken());
  }

  @Test
  public void aCallHeardBeforeTheVoiceIsReadyIsSpokenOnALaterSync() throws Exception {
    startPlatform();
    screen("desk", call("t7", "A007", ""));
    launchOffline("desk", "{\"items\":[]}");
    // This sync arrives before onInit is delivered, so nothing may be spoken yet.
    waitFor("the first sync", () -> prefs().getString("last_playlist_json", "").contains("A007"));
    assertTrue(spoken().isEmpty());
    voiceReady();
    // After voiceReady, a later sync must speak the waiting call exactly once.
    waitFor("a later sync", () -> {
      advance(500);
      return !spoken().isEmpty();
    });
    assertEquals(Arrays.asList("Senha A zero zero sete. Guiche 2."), spoken());
  }
}
