/*
 * Every /oauth and /appdata request is parsed as JSON and answered while holding the appData
 * monitor, the same lock that start and the public helpers take, so all five maps change together.
 * Other paths touch only the volatile feed and the atomic counter. A request token links the steps
 * of a sign-in: an empty action mails a six-digit PIN stored under that token, and verifyPin
 * consumes it and records the token as the account's session. From then on, checkSession, the
 * password actions and /appdata accept only a token whose session matches the e-mail. Integer
 * replies are sent as bare status codes with an empty JSON body, and any exception, such as a
 * missing field or malformed JSON, becomes a 400.
 */
package com.zalroria.remoteunlock.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * Stand-in for the unlock service (https://api.unlock-service.example: /oauth and /appdata) and
 * the update feed (https://updates.example), which can't be had here. One HTTPS server on
 * 127.0.0.1:443 with the certificate that build-resources.py makes; stubs/hosts.txt maps both
 * names here. It keeps accounts, e-mailed PINs, sessions per token and app data in memory and
 * answers from what it was sent. The feed serves what a run publishes, else 404.
 */
public final class UnlockServiceStandIn {
  private static final Map<String, String> passwords = new HashMap<>();
  private static final Map<String, String> pinsByToken = new HashMap<>();
  private static final Map<String, String> mailbox = new HashMap<>();
  private static final Map<String, String> sessions = new HashMap<>();
  private static final Map<String, Object> appData = new HashMap<>();
  private static final AtomicInteger feedRequests = new AtomicInteger();
  private static volatile String feed;
  private static HttpsServer server;

  private UnlockServiceStandIn() {
  }

  /** Starts the server once per JVM; later calls only forget every account and publication. */
  public static synchronized void start() throws Exception {
    synchronized (appData) {
      passwords.clear();
      pinsByToken.clear();
      mailbox.clear();
      sessions.clear();
      appData.clear();
    }
    feed = null;
    feedRequests.set(0);
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("target/stand-in/server.p12")) {
      keys.load(in, "stand-in".toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "stand-in".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", UnlockServiceStandIn::handle);
    server.start();
  }

  /** The last PIN e-mailed to this address, as its owner would read it. */
  public static String mail(String email) {
    synchronized (appData) {
      return mailbox.get(email);
    }
  }

  /** What the service keeps for an account under appId and keyName, or null. */
  public static Object data(String email, String appId, String keyName) {
    synchronized (appData) {
      return appData.get(email + "/" + appId + "/" + keyName);
    }
  }

  /** Stores a value for an account, as another client of the service (the PC agent) would. */
  public static void put(String email, String appId, String keyName, Object value) {
    synchronized (appData) {
      appData.put(email + "/" + appId + "/" + keyName, value);
    }
  }

  /** Forgets every session of an account, as when it signs in elsewhere or expires. */
  public static void endSessions(String email) {
    synchronized (appData) {
      sessions.values().removeIf(email::equals);
    }
  }

  /** Publishes the update feed's metadata; null makes it answer 404. */
  public static void publish(String metadata) {
    feed = metadata;
  }

  public static int feedRequests() {
    return feedRequests.get();
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.equals("/oauth") || path.equals("/appdata")) {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (appData) {
          Object reply = path.equals("/oauth") ? oauth(body) : appdata(body);
          if (reply instanceof Integer) send(exchange, (Integer) reply, "{}");
          else send(exchange, 200, reply.toString());
        }
      } else {
        feedRequests.incrementAndGet();
        String metadata = feed;
        if (path.equals("/com.zalroria.remoteunlock.json") && metadata != null) send(exchange, 200, metadata);
        else send(exchange, 404, "");
      }
    } catch (Exception e) {
      send(exchange, 400, "");
    }
  }

  private static JSONObject oauth(JSONObject body) throws Exception {
    String email = body.getString("email");
    String token = body.getString("token");
    String action = body.optString("action");
    boolean session = email.equals(sessions.get(token));
    switch (action) {
      case "":
        if (body.optString("deviceName").isEmpty()) return error("deviceName is required");
        passwords.putIfAbsent(email, null);
        return mailPin(email, token);
      case "resendPin":
        return passwords.containsKey(email) ? mailPin(email, token) : error("unknown account");
      case "verifyPin":
        if (!(email + "/" + body.optString("pin")).equals(pinsByToken.get(token))) return error("wrong PIN");
        pinsByToken.remove(token);
        return signIn(email, token);
      case "passwordLogin": {
        String password = passwords.get(email);
        return password != null && password.equals(body.optString("password")) ? signIn(email, token) : error("wrong password");
      }
      case "checkSession":
        return session ? account(email) : error("no session");
      case "createPassword":
      case "changePassword": {
        String password = body.optString("password");
        if (!session || password.length() < 4) return error("refused");
        if (action.equals("changePassword") && !body.optString("oldPassword").equals(passwords.get(email))) return error("wrong password");
        passwords.put(email, password);
        return new JSONObject().put("success", true);
      }
      default:
        return error("unknown action");
    }
  }

  private static Object appdata(JSONObject body) throws Exception {
    String email = body.getString("email");
    if (!email.equals(sessions.get(body.getString("token")))) return 401;
    String key = email + "/" + body.getString("appId") + "/" + body.getString("keyName");
    switch (body.optString("action")) {
      case "save":
        appData.put(key, body.get("value"));
        return new JSONObject().put("success", true);
      case "read":
        return appData.containsKey(key) ? new JSONObject().put("value", appData.get(key)) : 404;
      default:
        return error("unknown action");
    }
  }

  private static JSONObject mailPin(String email, String token) throws Exception {
    String pin = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    pinsByToken.put(token, email + "/" + pin);
    mailbox.put(email, pin);
    System.out.println("Unlock service stand-in: e-mailed PIN " + pin + " to " + email);
    return new JSONObject().put("pinSent", true);
  }

  private static JSONObject signIn(String email, String token) throws Exception {
    sessions.put(token, email);
    return account(email);
  }

  private static JSONObject account(String email) throws Exception {
    return new JSONObject().put("email", email).put("hasPassword", passwords.get(email) != null);
  }

  private static JSONObject error(String message) throws Exception {
    return new JSONObject().put("error", message);
  }

  private static void send(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
