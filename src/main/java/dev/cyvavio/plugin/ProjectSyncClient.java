/*
 * Keeps one websocket per configured project, mirrors server-sent file snapshots into each
 * project's sync directory, runs console commands sent by the server and streams the server log
 * back. Socket callbacks route here: messages go to handleMessage, opens replay recent console
 * lines, and closes drop the socket from the map and, unless shutting down, schedule a reconnect.
 * Disk work runs on async scheduler tasks, while command dispatch and Skript reloads move to the
 * main thread. A log4j appender on the root logger feeds a bounded line buffer guarded by
 * consoleLock.
 */
package dev.cyvavio.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class ProjectSyncClient {
  /**
   * Upper bound on the lines in one console:output message; longer lists are split, so 320 lines
   * go out as 150, 150 and 20.
   */
  private static final int MAX_CONSOLE_BATCH_LINES = 150;
  /**
   * The replay buffer keeps only the newest 200 lines, dropping older ones from the front as new
   * ones arrive.
   */
  private static final int RECENT_CONSOLE_LINE_LIMIT = 200;
  private static final String LOG4J_APPENDER_NAME = "CyvavioConsoleAppender";

  private final CyvavioPlugin plugin;
  private final Gson gson = new Gson();
  /**
   * Guards recentConsoleLines, which is written from logging threads and copied from websocket
   * threads.
   */
  private final Object consoleLock = new Object();
  private final Deque<String> recentConsoleLines = new ArrayDeque<>();
  private final LiveConsoleAppender consoleAppender = new LiveConsoleAppender();
  /**
   * Keyed by project id, and concurrent because socket callbacks, async reconnect tasks and
   * callers of reload or shutdown all touch these collections.
   */
  private final Map<String, SyncWebSocketClient> sockets = new ConcurrentHashMap<>();
  private final Map<String, BukkitTask> reconnectTasks = new ConcurrentHashMap<>();
  /**
   * Holds projects whose key the server reported as revoked; connect and reconnect skip them until
   * reload clears the set.
   */
  private final Set<String> suspendedProjectIds = ConcurrentHashMap.newKeySet();

  private boolean consoleAppenderAttached;
  /**
   * Each socket reads this through a supplier, so a close caused by shutdown neither logs a
   * warning nor schedules a reconnect.
   */
  private volatile boolean shuttingDown;

  ProjectSyncClient(CyvavioPlugin plugin) {
    this.plugin = plugin;
  }

  void start() {
    shuttingDown = false;
    attachConsoleAppender();
    reconnectAll();
  }

  /**
   * Closing sockets here leaves shuttingDown false, so their close callbacks may queue reconnect
   * tasks; reconnectAll cancels those before opening fresh sockets.
   */
  void reload() {
    shuttingDown = false;
    suspendedProjectIds.clear();
    cancelReconnects();
    shutdownSockets();
    reconnectAll();
  }

  /**
   * Sets the flag before closing so onClose skips reconnecting, then removes the log appender so
   * no more lines are buffered.
   */
  void shutdown() {
    shuttingDown = true;
    cancelReconnects();
    shutdownSockets();
    detachConsoleAppender();
  }

  private void reconnectAll() {
    // Also clears reconnects queued while the old sockets were closing.
    cancelReconnects();

    List<SyncConfig> configs = SyncConfig.from(this.plugin.getConfig());
    // Empty when neither sync-projects nor the top-level keys describe a complete project, so
    // nothing connects.
    if (configs.isEmpty()) {
      this.plugin.getLogger().warning(
          "Cyvavio sync is not configured yet. Set api-url and add entries under sync-projects in config.yml."
      );
      return;
    }

    for (SyncConfig config : configs) {
      reconnectProject(config);
    }
  }

  private void reconnectProject(SyncConfig config) {
    // Removing this project's pending task is required, because scheduleReconnect refuses to queue
    // a new one while the id still has an entry; when run from that task, this call removes the
    // task itself.
    cancelReconnect(config.projectId());
    if (this.suspendedProjectIds.contains(config.projectId())) {
      return;
    }

    URI uri;
    try {
      uri = config.toWebSocketUri();
    } catch (URISyntaxException exception) {
      this.plugin.getLogger().severe("Cyvavio sync URI is invalid: " + exception.getMessage());
      return;
    }

    this.plugin.getLogger()
        .info("Connecting to Cyvavio sync for project " + config.projectId() + " into " + config.syncDirectory() + "...");

    // Each callback is bound to this project's config, so every event from the socket is handled
    // for the right project.
    SyncWebSocketClient socket = new SyncWebSocketClient(
        this.plugin,
        uri,
        config,
        () -> handleConnected(config),
        this::handleMessage,
        () -> handleDisconnected(config),
        () -> scheduleReconnect(config),
        () -> this.shuttingDown
    );
    this.sockets.put(config.projectId(), socket);
    // The websocket library connects on its own thread and returns at once, so onOpen or onClose
    // fire later.
    socket.connect();
  }

  /**
   * Skips when shutting down, when the project is suspended or when a reconnect for it is already
   * pending, so repeated closes yield one retry.
   */
  private void scheduleReconnect(SyncConfig config) {
    if (this.shuttingDown
        || this.suspendedProjectIds.contains(config.projectId())
        || this.reconnectTasks.containsKey(config.projectId())) {
      return;
    }

    // Bukkit runs 20 ticks per second, so 5 seconds gives 100 ticks, and 0 or a negative value is
    // raised to 20 ticks, one second.
    long delayTicks = Math.max(20L, config.reconnectSeconds() * 20L);
    BukkitTask reconnectTask = Bukkit.getScheduler().runTaskLaterAsynchronously(
        this.plugin,
        () -> reconnectProject(config),
        delayTicks
    );
    this.reconnectTasks.put(config.projectId(), reconnectTask);
  }

  private void cancelReconnects() {
    for (BukkitTask reconnectTask : this.reconnectTasks.values()) {
      reconnectTask.cancel();
    }
    this.reconnectTasks.clear();
  }

  private void cancelReconnect(String projectId) {
    BukkitTask reconnectTask = this.reconnectTasks.remove(projectId);
    if (reconnectTask != null) {
      reconnectTask.cancel();
    }
  }

  private void shutdownSockets() {
    // Copies and clears the map first. closeBlocking waits for the close, during which onClose
    // removes the entry and may schedule a reconnect.
    List<SyncWebSocketClient> openSockets = new ArrayList<>(this.sockets.values());
    this.sockets.clear();
    for (SyncWebSocketClient socket : openSockets) {
      try {
        socket.closeBlocking();
      } catch (InterruptedException exception) {
        // Restores the interrupt flag and moves on to the next socket.
        Thread.currentThread().interrupt();
      }
    }
  }

  private void handleConnected(SyncConfig config) {
    sendRecentConsoleHistory(config);
  }

  /**
   * Dropping the entry stops console output from being sent to this closed socket.
   */
  private void handleDisconnected(SyncConfig config) {
    this.sockets.remove(config.projectId());
  }

  private void handleMessage(SyncConfig config, String rawMessage) {
    // Runs on the socket thread; Gson throws on malformed JSON and returns null for an empty body.
    JsonObject message = this.gson.fromJson(rawMessage, JsonObject.class);
    if (message == null || !message.has("type")) {
      this.plugin.getLogger().warning("Received an invalid Cyvavio sync payload.");
      return;
    }

    String type = message.get("type").getAsString();
    // payload may be null, and each handler below checks for that itself.
    JsonObject payload = message.has("payload") ? message.getAsJsonObject("payload") : null;

    switch (type) {
      case "sync:snapshot" -> applySnapshot(config, payload);
      case "console:command" -> dispatchConsoleCommand(payload);
      // Marks the project suspended before closing, so the close callback's reconnect attempt
      // returns early; only reload clears the mark.
      case "key:revoked" -> {
        this.suspendedProjectIds.add(config.projectId());
        cancelReconnect(config.projectId());
        this.plugin.getLogger().warning(
            "The Cyvavio project key was regenerated for project " + config.projectId()
                + ". Update config.yml and reconnect."
        );
        shutdownSocket(config.projectId());
      }
      case "error" -> {
        String code = payload != null && payload.has("code") ? payload.get("code").getAsString() : "UNKNOWN";
        String messageText = payload != null && payload.has("message")
            ? payload.get("message").getAsString()
            : "Unknown server sync error.";
        this.plugin.getLogger().warning("Cyvavio sync error [" + code + "]: " + messageText);
      }
      default -> this.plugin.getLogger().fine("Ignoring Cyvavio sync message type " + type + ".");
    }
  }

  private void dispatchConsoleCommand(JsonObject payload) {
    // The command runs as the console sender with surrounding whitespace trimmed, and a blank
    // command is dropped silently.
    if (payload == null || !payload.has("command")) {
      this.plugin.getLogger().warning("Console command payload was missing a command.");
      return;
    }

    String command = payload.get("command").getAsString().trim();
    if (command.isEmpty()) {
      return;
    }

    // Bukkit command dispatch must happen on the main thread, so it is queued for the next tick.
    Bukkit.getScheduler().runTask(
        this.plugin,
        () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)
    );
  }

  /**
   * Parses on the socket thread, and each entry must carry path and content strings. Writing
   * starts only after the whole list is built, on an async task.
   */
  private void applySnapshot(SyncConfig config, JsonObject payload) {
    if (payload == null || !payload.has("files")) {
      this.plugin.getLogger().warning("Cyvavio sync snapshot payload was missing files.");
      return;
    }

    // The server may ask for a reload even when no local file changed.
    boolean reloadScripts = payload.has("reloadScripts") && payload.get("reloadScripts").getAsBoolean();
    JsonArray filesArray = payload.getAsJsonArray("files");
    List<RemoteFile> files = new ArrayList<>(filesArray.size());
    for (JsonElement element : filesArray) {
      JsonObject fileObject = element.getAsJsonObject();
      files.add(new RemoteFile(
          fileObject.get("path").getAsString(),
          fileObject.get("content").getAsString()
      ));
    }

    Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
      try {
        boolean changed = writeSnapshot(config, files);
        // A reload is scheduled only when auto-reload-scripts is true, whether a file change or
        // the server's flag triggered it.
        if (changed || reloadScripts) {
          if (config.autoReloadScripts()) {
            scheduleScriptReload();
          }
        }
      } catch (IOException exception) {
        this.plugin.getLogger().severe("Failed to apply Cyvavio sync snapshot: " + exception.getMessage());
      }
    });
  }

  /**
   * Returns true when any file was written or deleted. Files whose content already matches are
   * left untouched, and any file under the root that the snapshot does not list is deleted,
   * including files never synced.
   */
  private boolean writeSnapshot(SyncConfig config, List<RemoteFile> files) throws IOException {
    Path projectRoot = config.projectRoot();
    Files.createDirectories(projectRoot);

    Set<Path> desiredFiles = new HashSet<>();
    boolean changed = false;

    for (RemoteFile file : files) {
      Path relativePath = sanitizeRelativePath(file.path());
      if (relativePath == null) {
        this.plugin.getLogger().warning("Skipping unsafe synced path: " + file.path());
        continue;
      }

      // Resolves against the sync directory. desiredFiles keeps these paths so the cleanup walk
      // below, which yields paths in the same form, can match them by equality.
      Path targetPath = projectRoot.resolve(relativePath).normalize();
      desiredFiles.add(targetPath);

      Path parent = targetPath.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }

      // Comparing before writing keeps unchanged files from counting as changes, so they do not
      // trigger a Skript reload on every snapshot.
      String existingContent = Files.exists(targetPath) ? Files.readString(targetPath) : null;
      if (existingContent != null && existingContent.equals(file.content())) {
        continue;
      }

      Files.writeString(
          targetPath,
          file.content(),
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING,
          StandardOpenOption.WRITE
      );
      changed = true;
    }

    // Remove local files that are no longer part of the snapshot.
    if (Files.exists(projectRoot)) {
      try (Stream<Path> walk = Files.walk(projectRoot)) {
        // Reverse order lists children before their parents.
        List<Path> existingPaths = walk.sorted(Comparator.reverseOrder()).toList();
        for (Path path : existingPaths) {
          // Directories are kept here and removed later only if they are empty.
          if (Files.isDirectory(path) || desiredFiles.contains(path)) {
            continue;
          }
          Files.deleteIfExists(path);
          changed = true;
        }
      }
    }

    // Runs even when nothing changed; it removes empty subfolders but never the sync root itself.
    pruneEmptyDirectories(projectRoot);

    if (changed) {
      this.plugin.getLogger().info("Applied Cyvavio sync snapshot with " + desiredFiles.size() + " file(s).");
    }

    return changed;
  }

  /**
   * The post-order visit checks a directory after its children were pruned, so nested empty
   * folders collapse in one pass: an empty a/b removes b, then a.
   */
  private void pruneEmptyDirectories(Path root) throws IOException {
    Files.walkFileTree(root, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exception) throws IOException {
        if (exception != null) {
          throw exception;
        }

        if (!dir.equals(root) && isDirectoryEmpty(dir)) {
          Files.deleteIfExists(dir);
        }

        return FileVisitResult.CONTINUE;
      }
    });
  }

  private boolean isDirectoryEmpty(Path directory) throws IOException {
    try (Stream<Path> children = Files.list(directory)) {
      return children.findAny().isEmpty();
    }
  }

  /**
   * On the main thread at run time, checks that Skript is loaded and enabled, then issues its
   * reload command as the console.
   */
  private void scheduleScriptReload() {
    Bukkit.getScheduler().runTask(this.plugin, () -> {
      Plugin skriptPlugin = Bukkit.getPluginManager().getPlugin("Skript");
      if (skriptPlugin == null || !skriptPlugin.isEnabled()) {
        this.plugin.getLogger().warning("Skript is not enabled, so synced files were written but not reloaded.");
        return;
      }

      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "skript reload scripts");
    });
  }

  /**
   * Copies the buffer under the lock and sends outside it, so socket writes do not hold up logging
   * threads.
   */
  private void sendRecentConsoleHistory(SyncConfig config) {
    List<String> snapshot;
    synchronized (this.consoleLock) {
      snapshot = new ArrayList<>(this.recentConsoleLines);
    }

    sendConsoleOutput(config, snapshot);
  }

  /**
   * Strips carriage returns and drops empty lines, then sends to every configured project with an
   * open socket; the config is re-read on each call.
   */
  private void sendConsoleOutput(List<String> lines) {
    if (lines.isEmpty()) {
      return;
    }

    List<String> sanitizedLines = lines.stream()
        .map(line -> line.replace("\r", ""))
        .filter(line -> !line.isEmpty())
        .toList();
    if (sanitizedLines.isEmpty()) {
      return;
    }

    for (SyncConfig config : SyncConfig.from(this.plugin.getConfig())) {
      sendConsoleOutput(config, sanitizedLines);
    }
  }

  /**
   * Does nothing when the project has no open socket, so lines logged while disconnected survive
   * only in the replay buffer.
   */
  private void sendConsoleOutput(SyncConfig config, List<String> lines) {
    SyncWebSocketClient socket = this.sockets.get(config.projectId());
    if (socket == null || !socket.isOpen() || lines.isEmpty()) {
      return;
    }

    // Each batch carries the project id and up to 150 lines, so 200 buffered lines replay as 150,
    // then 50.
    for (int startIndex = 0; startIndex < lines.size(); startIndex += MAX_CONSOLE_BATCH_LINES) {
      int endIndex = Math.min(lines.size(), startIndex + MAX_CONSOLE_BATCH_LINES);
      JsonObject payload = new JsonObject();
      payload.addProperty("projectId", config.projectId());

      JsonArray linesArray = new JsonArray();
      for (String line : lines.subList(startIndex, endIndex)) {
        linesArray.add(line);
      }
      payload.add("lines", linesArray);

      JsonObject message = new JsonObject();
      message.addProperty("type", "console:output");
      message.add("payload", payload);
      socket.send(this.gson.toJson(message));
    }
  }

  /**
   * Removes the entry first, so the removal in the close callback finds nothing.
   */
  private void shutdownSocket(String projectId) {
    SyncWebSocketClient socket = this.sockets.remove(projectId);
    if (socket != null) {
      socket.close();
    }
  }

  /**
   * The flag keeps a second start from adding a duplicate appender.
   */
  private void attachConsoleAppender() {
    if (this.consoleAppenderAttached) {
      return;
    }

    Logger rootLogger = (Logger) LogManager.getRootLogger();
    this.consoleAppender.start();
    rootLogger.addAppender(this.consoleAppender);
    this.consoleAppenderAttached = true;
  }

  private void detachConsoleAppender() {
    if (!this.consoleAppenderAttached) {
      return;
    }

    Logger rootLogger = (Logger) LogManager.getRootLogger();
    rootLogger.removeAppender(this.consoleAppender);
    this.consoleAppender.stop();
    this.consoleAppenderAttached = false;
  }

  /**
   * Called on whichever thread logs the event. The buffer is updated under the lock, and then the
   * lines go live to open sockets.
   */
  private void handleConsoleEvent(LogEvent event) {
    List<String> lines = toConsoleLines(event);
    if (lines.isEmpty()) {
      return;
    }

    synchronized (this.consoleLock) {
      for (String line : lines) {
        this.recentConsoleLines.addLast(line);
        // Trims after each added line so the buffer never exceeds 200 lines.
        while (this.recentConsoleLines.size() > RECENT_CONSOLE_LINE_LIMIT) {
          this.recentConsoleLines.removeFirst();
        }
      }
    }

    sendConsoleOutput(lines);
  }

  /**
   * Splits a log event into lines prefixed with the level, so a two-line WARN message gives two
   * lines starting with [WARN]. Stack trace lines of an attached throwable follow without a
   * prefix, and blank lines are skipped.
   */
  private List<String> toConsoleLines(LogEvent event) {
    List<String> lines = new ArrayList<>();
    String message = event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
    message = message.stripTrailing();
    if (!message.isBlank()) {
      for (String line : message.split("\\R")) {
        if (!line.isBlank()) {
          lines.add("[" + event.getLevel().name() + "] " + line);
        }
      }
    }

    if (event.getThrown() != null) {
      StringWriter buffer = new StringWriter();
      event.getThrown().printStackTrace(new PrintWriter(buffer));
      for (String line : buffer.toString().split("\\R")) {
        if (!line.isBlank()) {
          lines.add(line);
        }
      }
    }

    return lines;
  }

  /**
   * Turns a server path into a relative path, or null to skip it. Backslashes become slashes and
   * leading slashes are removed, so \scripts\a.sk becomes scripts/a.sk. Any .. anywhere, even
   * inside a name such as a..b.sk, rejects the path, as does a path that still has a root, such as
   * a Windows drive letter.
   */
  private Path sanitizeRelativePath(String rawPath) {
    String normalized = rawPath.replace('\\', '/').strip();
    while (normalized.startsWith("/")) {
      normalized = normalized.substring(1);
    }

    if (normalized.isEmpty() || normalized.contains("..")) {
      return null;
    }

    Path path = Path.of(normalized);
    return path.getRoot() == null ? path : null;
  }

  /**
   * Log4j appender with a %msg layout that hands every non-null event to handleConsoleEvent; its
   * ignoreExceptions flag is true.
   */
  private final class LiveConsoleAppender extends AbstractAppender {
    private LiveConsoleAppender() {
      super(
          LOG4J_APPENDER_NAME,
          null,
          PatternLayout.newBuilder().withPattern("%msg").build(),
          true,
          Property.EMPTY_ARRAY
      );
    }

    @Override
    public void append(LogEvent event) {
      if (event == null) {
        return;
      }

      // toImmutable copies the event, since log4j may reuse mutable event objects after append
      // returns.
      handleConsoleEvent(event.toImmutable());
    }
  }
}
