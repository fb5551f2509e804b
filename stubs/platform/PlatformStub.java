/*
 * Platform stand-in: a small working replacement for the player's platform (the real one is a
 * server that can't be had here). It serves what the app calls, from a data folder:
 *   <data>/screens/<screen id>.json  one playlist a screen, in the shape the app reads
 *   <data>/<any path>                media files that the playlists name by relative path
 * and the panel's one action that a person uses: pairing a TV's code with a screen id,
 *   curl -X POST '<base>/panel/pair?code=123456&screen=lobby'
 * Built on the JDK's HTTP server; org.json as the app has it.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the player's HTTP calls from one handler that routes on method and path, with pairing
 * state held in three maps that only synchronized methods touch. A TV that asks for a code gets a
 * six-digit one, unique among pending and paired-but-unclaimed codes, and loses any screen it had.
 * The panel's pair call links that code to a screen. The TV's next status poll then moves the
 * screen onto its installation, drops the code and returns a player URL on the same base, while an
 * unpaired poll gets back its code or a fresh one. Playlist requests read screens/<id>.json, using
 * only the file-name part of the id, and add screenExists, generatedAt and totalDuration, the sum
 * of the item durations. Other GETs serve files whose canonical path lies inside the data folder,
 * and sync logs and playlist requests are kept for the caller to read.
 */
public class PlatformStub {
  private final URI base;
  private final File dataDir;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> codeByInstallation = new HashMap<>();
  private final Map<String, String> screenByInstallation = new HashMap<>();
  private final Map<String, String> screenByCode = new HashMap<>();
  private final List<JSONObject> syncLogs = Collections.synchronizedList(new ArrayList<>());
  private final AtomicInteger playlistRequests = new AtomicInteger();
  private HttpServer server;

  public PlatformStub(String baseUrl, File dataDir) {
    this.base = URI.create(baseUrl.replaceAll("/+$", ""));
    this.dataDir = dataDir;
  }

  public File screensDir() {
    File dir = new File(dataDir, "screens");
    dir.mkdirs();
    return dir;
  }

  public List<JSONObject> syncLogs() {
    return syncLogs;
  }

  public int playlistRequests() {
    return playlistRequests.get();
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception error) {
        send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("[platform] listening at " + base + ", data in " + dataDir.getAbsolutePath());
  }

  public void stop() {
    if (server != null) server.stop(0);
  }

  private void handle(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if ("POST".equals(method) && path.equals("/api/player/pairing-code")) {
      String installation = new JSONObject(body(exchange)).getString("installationId");
      sendJson(exchange, new JSONObject().put("code", newPairing(installation)));
    } else if ("POST".equals(method) && path.equals("/api/player/pairing-status")) {
      sendJson(exchange, pairingStatus(new JSONObject(body(exchange)).getString("installationId")));
    } else if ("GET".equals(method) && path.equals("/api/player/playlist")) {
      sendJson(exchange, playlist(query.getOrDefault("deviceId", "")));
      playlistRequests.incrementAndGet();
    } else if ("POST".equals(method) && path.equals("/api/player/sync-log")) {
      JSONObject log = new JSONObject(body(exchange));
      syncLogs.add(log);
      System.out.println("[platform] sync-log " + log);
      sendJson(exchange, new JSONObject().put("ok", true));
    } else if ("POST".equals(method) && path.equals("/panel/pair")) {
      boolean paired = pair(query.getOrDefault("code", ""), query.getOrDefault("screen", ""));
      send(exchange, paired ? 200 : 404, "text/plain", (paired ? "paired\n" : "unknown code\n").getBytes(StandardCharsets.UTF_8));
    } else if ("GET".equals(method) && path.equals("/player")) {
      String page = "<!doctype html><html><body style='background:#000;color:#fff'><h1>Zama Play</h1>"
        + "<p>Screen " + query.getOrDefault("deviceId", "") + "</p></body></html>";
      send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    } else if ("GET".equals(method)) {
      File file = new File(dataDir, path).getCanonicalFile();
      boolean inside = file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator);
      if (!inside || !file.isFile()) {
        send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
      }
    } else {
      send(exchange, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A fresh code for a TV that asks to be paired; it keeps its code until the panel pairs it. */
  private synchronized String newPairing(String installation) {
    screenByInstallation.remove(installation);
    String code = codeByInstallation.get(installation);
    if (code == null) {
      do {
        code = String.format("%06d", random.nextInt(1_000_000));
      } while (screenByCode.containsKey(code) || codeByInstallation.containsValue(code));
      codeByInstallation.put(installation, code);
    }
    System.out.println("[platform] pairing code " + code + " for installation " + installation);
    return code;
  }

  private synchronized JSONObject pairingStatus(String installation) throws Exception {
    String code = codeByInstallation.get(installation);
    if (code != null && screenByCode.containsKey(code)) {
      screenByInstallation.put(installation, screenByCode.remove(code));
      codeByInstallation.remove(installation);
    }
    String screen = screenByInstallation.get(installation);
    if (screen == null) {
      return new JSONObject().put("paired", false).put("code", code == null ? newPairing(installation) : code);
    }
    return new JSONObject().put("paired", true)
      .put("playerUrl", base + "/player?deviceId=" + URLEncoder.encode(screen, "UTF-8"));
  }

  private synchronized boolean pair(String code, String screen) {
    if (screen.isEmpty() || !codeByInstallation.containsValue(code)) return false;
    screenByCode.put(code, screen);
    System.out.println("[platform] code " + code + " paired with screen " + screen);
    return true;
  }

  private JSONObject playlist(String screen) throws Exception {
    File file = new File(screensDir(), new File(screen).getName() + ".json");
    if (screen.isEmpty() || !file.isFile()) return new JSONObject().put("screenExists", false);
    JSONObject playlist = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    JSONArray items = playlist.optJSONArray("items");
    int total = 0;
    for (int index = 0; items != null && index < items.length(); index += 1) {
      total += items.getJSONObject(index).optInt("duration", 0);
    }
    return playlist.put("screenExists", true).put("generatedAt", Instant.now().toString()).put("totalDuration", total);
  }

  private static String contentType(String name) {
    String lower = name.toLowerCase();
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".webp")) return "image/webp";
    if (lower.endsWith(".gif")) return "image/gif";
    if (lower.endsWith(".mp4")) return "video/mp4";
    if (lower.endsWith(".webm")) return "video/webm";
    if (lower.endsWith(".html")) return "text/html; charset=utf-8";
    if (lower.endsWith(".json")) return "application/json";
    return "application/octet-stream";
  }

  public static Map<String, String> query(String raw) throws Exception {
    Map<String, String> values = new HashMap<>();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
    }
    return values;
  }

  private static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
    send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
