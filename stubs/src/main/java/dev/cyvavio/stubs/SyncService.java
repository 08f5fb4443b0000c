// Stand-in for the Cyvavio sync service: a WebSocket service on a loopback port that checks each project's id and key,
// sends snapshots of a folder's files, console commands and `key:revoked`, and prints the console lines it receives.
package dev.cyvavio.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Stream;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class SyncService extends WebSocketServer {
  private final Gson gson = new Gson();
  private final Map<String, Project> projects = new HashMap<>();
  private final List<String> consoleLines = new CopyOnWriteArrayList<>();

  public record Project(String id, String key, Path folder) {
  }

  public SyncService(int port, List<Project> projects) {
    super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    projects.forEach(project -> this.projects.put(project.id(), project));
  }

  public static void main(String[] args) throws IOException {
    List<Project> projects = new ArrayList<>();
    for (int index = 1; index + 2 < args.length; index += 3) {
      projects.add(new Project(args[index], args[index + 1], Path.of(args[index + 2])));
    }
    SyncService service = new SyncService(Integer.parseInt(args[0]), projects);
    service.start();

    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      switch (line.strip()) {
        case "snapshot" -> service.sendSnapshots(false);
        case "snapshot reload" -> service.sendSnapshots(true);
        case "revoke" -> service.revoke();
        default -> service.sendCommand(line.strip());
      }
    }
  }

  public void sendSnapshots(boolean reloadScripts) {
    sendToProjects("sync:snapshot", project -> snapshot(project, reloadScripts));
  }

  public void sendCommand(String command) {
    sendToProjects("console:command", project -> Map.of("command", command));
  }

  public void revoke() {
    sendToProjects("key:revoked", project -> Map.of());
  }

  public List<String> consoleLines() {
    return this.consoleLines;
  }

  @Override
  public void onOpen(WebSocket connection, ClientHandshake handshake) {
    URI uri = URI.create(handshake.getResourceDescriptor());
    Project project = this.projects.get(uri.getPath().replaceFirst("^/ws/server-sync/", ""));
    if (project == null || !("key=" + project.key()).equals(uri.getQuery())) {
      send(connection, "error", Map.of("code", "INVALID_PROJECT_KEY", "message", "Unknown project id or wrong key."));
      connection.close(CloseFrame.POLICY_VALIDATION, "Invalid project key");
      return;
    }
    connection.setAttachment(project);
    send(connection, "sync:snapshot", snapshot(project, false));
  }

  @Override
  public void onMessage(WebSocket connection, String message) {
    JsonObject json = JsonParser.parseString(message).getAsJsonObject();
    if (!"console:output".equals(json.get("type").getAsString())) {
      return;
    }
    for (JsonElement line : json.getAsJsonObject("payload").getAsJsonArray("lines")) {
      this.consoleLines.add(line.getAsString());
      System.out.println("[" + connection.<Project>getAttachment().id() + "] " + line.getAsString());
    }
  }

  @Override
  public void onClose(WebSocket connection, int code, String reason, boolean remote) {
  }

  @Override
  public void onError(WebSocket connection, Exception exception) {
    System.err.println("Sync service error: " + exception);
  }

  @Override
  public void onStart() {
    System.out.println("Cyvavio sync stand-in listening on ws://127.0.0.1:" + getPort());
  }

  private void sendToProjects(String type, Function<Project, Object> payload) {
    for (WebSocket connection : getConnections()) {
      Project project = connection.getAttachment();
      if (project != null) {
        send(connection, type, payload.apply(project));
      }
    }
  }

  private void send(WebSocket connection, String type, Object payload) {
    connection.send(this.gson.toJson(Map.of("type", type, "payload", payload)));
  }

  private static Map<String, Object> snapshot(Project project, boolean reloadScripts) {
    try (Stream<Path> walk = Files.walk(project.folder())) {
      List<Map<String, String>> files = new ArrayList<>();
      for (Path file : walk.filter(Files::isRegularFile).toList()) {
        String path = project.folder().relativize(file).toString().replace('\\', '/');
        files.add(Map.of("path", path, "content", Files.readString(file)));
      }
      return Map.of("files", files, "reloadScripts", reloadScripts);
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }
}
