/*
 * Stand-in for the app's API server, which can't be had here: a small HTTPS server on 127.0.0.1:443
 * for the four hosts the app's requests name (api.app.example, api.rosterhub.example,
 * api.service.example, backend.example; stubs/hosts points them here). Written from the app's own
 * request classes and parsers (src/main/java/app/api). Its certificate is made at build time
 * (pom.xml, stub-server-cert); it reads it from -Djavax.net.ssl.trustStore / trustStorePassword.
 *
 * The store is the seed JSON object, kept in memory: each array is a collection of rows, named by
 * the key the app's parser reads ("games", "contacts", "events", "team_movements", "notifications",
 * "appConfig", ...), plus "accounts" ({email, password, appUserId, gameId}), "sessions" ({token,
 * appUserId, gameId, viewAppUserId}; login adds to it), "disciplines" (expands the {disciplineId}
 * items the app sends), "userApps", "userGames", "files" ({path, content, contentType}: files served
 * at their path with no session, e.g. a resource's sourceUrl or wrapper.html) and "devices" (register/unregister). Rows with a gameId
 * are listed only to sessions of that game (except games); rows with a toUserId only to that user
 * (or the user the session views as). A resource's "pages" (html strings) make its zip. Other
 * collections it fills: "resourceAccess" (reports; the resource's lastAccess is set too),
 * "dispatchRequests" (POST api/dispatchRequests) and, from POST api/notifications, one
 * "notifications" row for each contact of the game named as a user or by a discipline (or for every
 * contact, for the "all" recipient).
 *
 * Tests: StubServer.start(seedJson) ... stop(); rows(name) shows a collection. Start command: main
 * [seed file], by default stubs/seed.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

  /** Path segments whose collection (and response key) has another name. */
  private static final Map<String, String> NAMES = Map.of(
      "teamMovements", "team_movements",
      "teamMovements/transportationModes", "transportation_modes",
      "userNotifications", "notifications");
  /** Id field of each collection the app reads or changes one row of. */
  private static final Map<String, String> IDS = Map.of(
      "contacts", "appUserId", "events", "eventId", "team_movements", "teamMovementId",
      "surveyResponses", "surveyResponseId", "resources", "resourceId", "userApps", "appUserId",
      "userGames", "userGameId", "dispatchRequests", "dispatchRequestId");
  /** Request field names that the app's parsers read under another name. */
  private static final Map<String, String> RENAMED = Map.of(
      "dateMovement", "movementDate", "firstName", "first", "lastName", "last");

  private final JSONObject store;
  private HttpsServer server;
  private long nextId = 100000;

  private StubServer(String seedJson) throws JSONException {
    store = new JSONObject(seedJson);
  }

  /** Starts a server on 127.0.0.1:443 with its store loaded from seedJson. */
  public static StubServer start(String seedJson) throws Exception {
    StubServer stub = new StubServer(seedJson);
    char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12"))) {
      keys.load(in, pass);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    stub.server.createContext("/", stub);
    stub.server.start();
    return stub;
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    byte[] seed = Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/seed.json"));
    start(new String(seed, StandardCharsets.UTF_8));
    System.out.println("stand-in API server listening on https://127.0.0.1:443");
  }

  /** The live rows of one collection (created empty when the seed has none). */
  public synchronized JSONArray rows(String name) throws JSONException {
    if (!store.has(name)) store.put(name, new JSONArray());
    return store.getJSONArray(name);
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath().substring(1);
      byte[] in = exchange.getRequestBody().readAllBytes();
      JSONObject body = new JSONObject(in.length == 0 ? "{}" : new String(in, StandardCharsets.UTF_8));
      Object out;
      if (path.equals("api/auth")) {
        out = login(body);
      } else if (path.startsWith("api/appConfigs/")) {
        // read at start-up even when logged out (the update check), so it needs no session
        out = new JSONObject().put("appConfig", new JSONArray(find(all("appConfig"), "appKey", path.substring(15), false)));
      } else if (!path.startsWith("api/")) {
        // plain web files (the "files" rows), e.g. wrapper.html, which the app fetches with no session
        out = route(exchange.getRequestMethod(), path, null, body, null);
      } else {
        List<JSONObject> sessions = find(all("sessions"), "token", exchange.getRequestHeaders().getFirst("auth-token"), true);
        if (sessions.isEmpty()) {
          reply(exchange, 401, new byte[0], null);
          return;
        }
        out = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), body, sessions.get(0));
      }
      if (out == null) {
        reply(exchange, 404, new byte[0], null);
      } else if (out instanceof byte[]) {
        reply(exchange, 200, (byte[]) out, "application/octet-stream");
      } else {
        reply(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
      }
    } catch (Exception e) {
      e.printStackTrace();
      reply(exchange, 500, new byte[0], null);
    }
  }

  private Object route(String method, String path, String query, JSONObject body, JSONObject session) throws Exception {
    String[] p = path.split("/");
    String whole = NAMES.get(path.replaceFirst("^api/", ""));
    String name = whole != null ? whole : p.length > 1 ? NAMES.getOrDefault(p[1], p[1]) : "";
    String id = whole == null && p.length > 2 ? p[2] : null;
    if (!p[0].equals("api")) {
      List<JSONObject> files = find(all("files"), "path", "/" + path, true);
      return method.equals("GET") && !files.isEmpty() ? files.get(0).optString("content").getBytes(StandardCharsets.UTF_8) : null;
    }
    if (path.equals("api/session")) {
      return method.equals("PUT") ? changeSession(body, session) : handoff(session);
    }
    if (path.startsWith("api/devices/")) {
      JSONArray devices = rows("devices");
      for (int i = devices.length() - 1; i >= 0; i--) {
        if (devices.getJSONObject(i).optString("device_id").equals(body.optString("device_id"))) devices.remove(i);
      }
      if (id.equals("register")) devices.put(body.put("appUserId", session.get("appUserId")));
      return ok();
    }
    if (path.equals("api/userNotifications/markAllAsRead")) {
      for (JSONObject row : visible("notifications", session)) row.put("status", "read");
      return ok();
    }
    if (path.equals("api/notifications")) {
      return send(body, session);
    }
    if (path.equals("api/teamMovements/export")) {
      String date = query == null ? "" : query.replaceFirst("^date=", "");
      for (JSONObject row : find(visible("team_movements", session), "movementDate", date, true)) {
        row.put("timeExported", now());
      }
      return ok();
    }
    if (name.equals("users")) {
      // userApps/{appUserId} -> {"userApp": row}, userGames/{userGameId} -> {"userGame": row}
      List<JSONObject> rows = find(all(id), IDS.get(id), p[3], true);
      return rows.isEmpty() ? null : new JSONObject().put(id.substring(0, id.length() - 1), rows.get(0));
    }
    List<JSONObject> rows = id == null ? null : find(visible(name, session), IDS.get(name), id, true);
    if (p.length == 4 && name.equals("resources")) {
      return rows.isEmpty() ? null : p[3].equals("zip") ? zip(rows.get(0)) : access(rows.get(0), body, session);
    }
    if (p.length == 4 && name.equals("events")) {
      return new JSONObject().put("resources", new JSONArray(find(visible("resources", session), "eventId", id, true)));
    }
    if (method.equals("GET") && id == null) {
      JSONObject out = new JSONObject().put(name, new JSONArray(visible(name, session)));
      return name.equals("gameConfigs") ? out.put("game", game(session.optString("gameId"))) : out;
    }
    if (method.equals("GET")) {
      // events/{eventId} -> {"event": row}
      return rows.isEmpty() ? null : new JSONObject().put(name.substring(0, name.length() - 1), rows.get(0));
    }
    if (method.equals("DELETE")) {
      if (rows.isEmpty()) return null;
      JSONArray all = rows(name);
      for (int i = 0; i < all.length(); i++) {
        if (all.get(i) == rows.get(0)) all.remove(i);
      }
      return ok();
    }
    return save(name, rows, body, session);
  }

  /** POST creates a row (events, team_movements), PUT updates the row found. */
  private JSONObject save(String name, List<JSONObject> found, JSONObject body, JSONObject session) throws JSONException {
    String idKey = IDS.get(name);
    JSONObject row;
    if (found == null) {
      row = new JSONObject().put(idKey, ++nextId).put("gameId", session.get("gameId"))
          .put("appUserId", session.get("appUserId")).put("created", now());
      rows(name).put(row);
    } else if (found.isEmpty()) {
      return null;
    } else {
      row = found.get(0);
    }
    if (name.equals("events")) row.remove("locationId");
    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = body.get(key);
      if (key.equals("location")) {
        row.put("locationId", ((JSONObject) value).get("locationId"));
      } else if (key.equals("disciplines")) {
        JSONArray disciplines = new JSONArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) {
          JSONObject given = ((JSONArray) value).getJSONObject(i);
          List<JSONObject> known = find(all("disciplines"), "disciplineId", given.optString("disciplineId"), true);
          disciplines.put(known.isEmpty() ? given : known.get(0));
        }
        row.put(key, disciplines);
      } else if (!key.equals(idKey) && !key.equals("movementId")) {
        row.put(RENAMED.getOrDefault(key, key), value);
      }
    }
    row.put("updated", now()).put("timeModified", now());
    return ok().put(idKey, row.get(idKey));
  }

  private JSONObject login(JSONObject body) throws JSONException {
    for (JSONObject account : find(all("accounts"), "email", body.optString("username"), true)) {
      if (!account.optString("password").equals(body.optString("password"))) continue;
      // the game asked for if it exists, else the account's own
      JSONObject game = game(body.optString("gameId"));
      if (game == null) game = game(account.optString("gameId"));
      JSONObject session = new JSONObject().put("token", UUID.randomUUID().toString())
          .put("appUserId", account.get("appUserId")).put("gameId", game.get("gameId"));
      rows("sessions").put(session);
      List<JSONObject> users = find(visible("contacts", session), "appUserId", account.optString("appUserId"), true);
      return new JSONObject().put("token", session.get("token")).put("game", game)
          .put("user", users.isEmpty() ? new JSONObject().put("appUserId", account.get("appUserId")).put("email", account.get("email")) : users.get(0))
          .put("games", rows("games"));
    }
    return new JSONObject().put("error", "Invalid email or password.");
  }

  /** PUT api/session: switch game (if given) and view-as user (none if not given). */
  private JSONObject changeSession(JSONObject body, JSONObject session) throws JSONException {
    JSONObject out = ok();
    if (body.has("gameId") && game(body.getString("gameId")) == null) {
      out = new JSONObject().put("success", false).put("error", "Unknown game.");
    } else {
      session.put("gameId", body.optLong("gameId", session.getLong("gameId"))).put("viewAppUserId", body.optLong("viewAppUserId"));
    }
    return out.put("session", new JSONObject().put("gameId", session.get("gameId")).put("viewAppUserId", session.optLong("viewAppUserId")));
  }

  /** POST api/session: a new token for the same session (handed to the web pages). */
  private JSONObject handoff(JSONObject session) throws JSONException {
    JSONObject handoff = new JSONObject(session.toString()).put("token", UUID.randomUUID().toString());
    rows("sessions").put(handoff);
    return ok().put("session", new JSONObject().put("token", handoff.get("token")));
  }

  /** POST api/notifications: the message goes to each contact of the game that a recipient names ("all": everyone). */
  private JSONObject send(JSONObject body, JSONObject session) throws JSONException {
    List<JSONObject> recipients = list(body.optJSONArray("recipients"));
    List<JSONObject> authors = find(visible("contacts", session), "appUserId", session.getString("appUserId"), true);
    int sent = 0;
    for (JSONObject contact : visible("contacts", session)) {
      for (JSONObject to : recipients) {
        String id = to.optString("id");
        if (to.optString("type").equals("all") || (to.optString("type").equals("user") ? contact.optString("appUserId").equals(id)
            : !find(list(contact.optJSONArray("disciplines")), "disciplineId", id, true).isEmpty())) {
          rows("notifications").put(new JSONObject().put("notificationId", ++nextId).put("gameId", session.get("gameId"))
              .put("toUserId", contact.get("appUserId")).put("timeSent", now()).put("status", "delivered")
              .put("message", body.optString("message")).put("linkUrl", body.opt("linkUrl")).put("linkLabel", body.opt("linkLabel"))
              .put("authorUserId", session.get("appUserId"))
              .put("authorName", authors.isEmpty() ? null : authors.get(0).optString("first") + " " + authors.get(0).optString("last")));
          sent++;
          break;
        }
      }
    }
    return sent > 0 ? ok() : new JSONObject().put("success", false).put("error", "No recipients.");
  }

  private JSONObject access(JSONObject resource, JSONObject body, JSONObject session) throws JSONException {
    resource.put("lastAccess", now());
    rows("resourceAccess").put(new JSONObject().put("resourceId", resource.get("resourceId"))
        .put("appUserId", session.get("appUserId")).put("platform", body.optString("platform")).put("time", now()));
    return ok();
  }

  /** The resource's pages as <last segment of contentUrl>/pg00001.html, ... */
  private byte[] zip(JSONObject resource) throws Exception {
    JSONArray pages = resource.optJSONArray("pages");
    if (pages == null) return null;
    String folder = resource.optString("contentUrl").replaceFirst(".*/", "");
    if (folder.isEmpty()) folder = resource.getString("resourceId");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(folder + "/"));
      for (int i = 0; i < pages.length(); i++) {
        zip.putNextEntry(new ZipEntry(String.format(Locale.US, "%s/pg%05d.html", folder, i + 1)));
        zip.write(pages.getString(i).getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  private JSONObject game(String gameId) throws JSONException {
    List<JSONObject> games = find(all("games"), "gameId", gameId, true);
    return games.isEmpty() ? null : games.get(0);
  }

  private List<JSONObject> all(String name) throws JSONException {
    return list(rows(name));
  }

  private static List<JSONObject> list(JSONArray rows) throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; rows != null && i < rows.length(); i++) out.add(rows.getJSONObject(i));
    return out;
  }

  /** Rows of the session's game (games: all) that are not meant for another user. */
  private List<JSONObject> visible(String name, JSONObject session) throws JSONException {
    long viewAs = session.optLong("viewAppUserId");
    String user = Long.toString(viewAs > 0 ? viewAs : session.getLong("appUserId"));
    List<JSONObject> rows = name.equals("games") ? all(name) : find(all(name), "gameId", session.getString("gameId"), false);
    return find(rows, "toUserId", user, false);
  }

  /** Rows whose key equals value (emails ignore case); unless required, rows without the key too. */
  private static List<JSONObject> find(List<JSONObject> rows, String key, String value, boolean required) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject row : rows) {
      String given = row.optString(key);
      if (row.has(key) ? (key.equals("email") ? given.equalsIgnoreCase(value) : given.equals(value)) : !required) out.add(row);
    }
    return out;
  }

  private static JSONObject ok() throws JSONException {
    return new JSONObject().put("success", true);
  }

  private static String now() {
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
