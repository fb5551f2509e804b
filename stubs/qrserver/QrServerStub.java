/*
 * QR image service stand-in: answers GET /v1/create-qr-code/?size=WxH&margin=M&data=TEXT with a
 * real QR code PNG of TEXT (zxing encodes it), over HTTPS on loopback port 443, for the queue
 * panel's WhatsApp card, whose service can't be reached here. The start and the tests point its
 * host name at this machine (stubs/qrserver/hosts as -Djdk.net.hosts.file) and trust its
 * certificate, which scripts/qr-cert.sh makes at build time with keytool (-Dqrserver.keystore).
 */
package qrserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import platform.PlatformStub;

/**
 * Loads a PKCS12 key from -Dqrserver.keystore with a fixed password and serves one HTTPS path on
 * loopback port 443. There, answer turns the query's size (200x200 by default), margin (1 by
 * default) and data into a black-on-white PNG. Any failure, such as missing data or a badly formed
 * number, becomes an empty 400.
 */
public class QrServerStub {
  private HttpsServer server;

  public void start() throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("qrserver.keystore", "target/qr/qr-stub.p12"))) {
      keyStore.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/v1/create-qr-code/", exchange -> {
      try {
        answer(exchange);
      } catch (Exception error) {
        exchange.sendResponseHeaders(400, -1);
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("[qrserver] listening at https://127.0.0.1:443/v1/create-qr-code/");
  }

  public void stop() {
    if (server != null) server.stop(0);
  }

  private void answer(HttpExchange exchange) throws Exception {
    Map<String, String> query = PlatformStub.query(exchange.getRequestURI().getRawQuery());
    String[] size = query.getOrDefault("size", "200x200").split("x");
    Map<EncodeHintType, Object> hints = new HashMap<>();
    hints.put(EncodeHintType.MARGIN, Integer.parseInt(query.getOrDefault("margin", "1")));
    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    BitMatrix matrix = new QRCodeWriter().encode(query.get("data"), BarcodeFormat.QR_CODE,
      Integer.parseInt(size[0]), Integer.parseInt(size[1]), hints);
    BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < matrix.getWidth(); x += 1) {
      for (int y = 0; y < matrix.getHeight(); y += 1) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    exchange.getResponseHeaders().set("Content-Type", "image/png");
    exchange.sendResponseHeaders(200, png.size());
    try (OutputStream output = exchange.getResponseBody()) {
      png.writeTo(output);
    }
    System.out.println("[qrserver] QR code for " + query.get("data"));
  }
}
