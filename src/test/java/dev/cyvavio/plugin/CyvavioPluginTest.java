package dev.cyvavio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cyvavio.stubs.SyncService;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

final class CyvavioPluginTest {
  private static final Logger PLUGIN_LOG = Logger.getLogger("Cyvavio");
  private static final String CONNECTED_ONE = "[INFO] [Cyvavio] Connected to Cyvavio sync websocket for project one.";

  /**
   * Raw plugin messages, without level or logger tag; a CopyOnWriteArrayList, so await can read
   * while other threads append.
   */
  private final List<String> log = new CopyOnWriteArrayList<>();
  private final List<String> messages = new CopyOnWriteArrayList<>();
  private final Handler logHandler = new Handler() {
    @Override
    public void publish(LogRecord record) {
      CyvavioPluginTest.this.log.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  };

  /**
   * New for each test and used as the server root, so config lands in plugins/Cyvavio, synced
   * scripts in plugins/Skript/scripts and service projects in service.
   */
  @TempDir
  private Path root;
  private Server server;
  private SyncService service;

  @BeforeEach
  void captureLog() {
    PLUGIN_LOG.addHandler(this.logHandler);
  }

  /**
   * PLUGIN_LOG outlives the test instance, so the handler must come off here or it would keep
   * filling this instance's list during later tests.
   */
  @AfterEach
  void stop() throws InterruptedException {
    PLUGIN_LOG.removeHandler(this.logHandler);
    if (this.server != null) {
      this.server.stop();
    }
    if (this.service != null) {
      this.service.stop(1000);
    }
  }

  /**
   * No config is written here, so the warning comes from the plugin running on the default file it
   * has just saved.
   */
  @Test
  void enableSavesTheDefaultConfigRegistersTheCommandAndWarnsUntilConfigured() throws Exception {
    startServer();

    assertTrue(Files.readString(this.root.resolve("plugins/Cyvavio/config.yml")).contains("sync-projects"));
    assertTrue(this.server.getCommandMap().getKnownCommands().keySet()
        .containsAll(List.of("cyvavio", "skriptyreload", "cyvavio:cyvavio")));
    assertTrue(this.log.stream().anyMatch(line -> line.startsWith("Cyvavio sync is not configured yet.")));
  }

  @Test
  void reloadConnectsAndSendsTheLastKeptConsoleLines() throws Exception {
    startServer();
    // These lines are logged before any service exists, so they can only reach it from the
    // plugin's backlog once the reload connects.
    for (int index = 0; index < 250; index++) {
      PLUGIN_LOG.info("line " + index);
    }
    startService(project("one"));
    writeConfig(true, entry("one", "key-one"));

    // The alias with no arguments; the expected reply shows that alone triggers the reload.
    this.server.getCommandMap().dispatch(sender(true), "skriptyreload");

    assertEquals(List.of("Reloaded Cyvavio config and reconnected the sync client."), this.messages);
    await(() -> received("[INFO] [Cyvavio] line 249") == 1);
    assertEquals(1, received("[INFO] [Cyvavio] line 100"));
    assertEquals(0, received("[INFO] [Cyvavio] line 0"));
  }

  @Test
  void settingsShareTopLevelKeysSkipIncompleteAndRepeatedProjectsAndFallBack() throws Exception {
    // The second entry lacks project-key and is skipped; the third repeats id one and is skipped
    // although its key and directory differ, so one config remains.
    List<SyncConfig> configs = SyncConfig.from(yaml("""
        api-url: https://cyvavio.example/api
        reconnect-seconds: 9
        sync-projects:
          - {project-id: one, project-key: k1}
          - {project-id: two}
          - {project-id: one, project-key: k2, sync-directory: other}
        """));
    // The flat layout, with project-id and project-key at the top level and no sync-projects list,
    // still yields one config.
    SyncConfig legacy = SyncConfig.from(yaml("{api-url: 'http://localhost:8080', project-id: p, project-key: k}")).get(0);

    // Unset fields fall back: sync-directory to plugins/Skript/scripts/cyvavio and auto-reload to
    // true, while api-url and reconnect-seconds 9 come from the top level.
    assertEquals(List.of(new SyncConfig("https://cyvavio.example/api", "one", "k1", "plugins/Skript/scripts/cyvavio", true, 9)), configs);
    // https becomes wss and http becomes ws; the base path /api is kept, then ws/server-sync/ and
    // the id are appended, and the key becomes the query.
    assertEquals("wss://cyvavio.example/api/ws/server-sync/one?key=k1", configs.get(0).toWebSocketUri().toString());
    assertEquals("ws://localhost:8080/ws/server-sync/p?key=k", legacy.toWebSocketUri().toString());
    assertEquals(List.of(), SyncConfig.from(yaml("{api-url: 'http://localhost', sync-projects: []}")));
  }

  @Test
  void snapshotWritesChangesRemovesStaleFilesSkipsUnsafePathsAndReloadsOnlyOnChangeOrRequest() throws Exception {
    Path folder = project("one", "a.sk", "sub/b.sk");
    startService(folder);
    writeConfig(true, entry("one", "key-one"));
    startServer();
    // The snapshot sent on connect has reloadScripts false, yet the files are new to the plugin,
    // so it reloads; the paths are relative to plugins/Skript/scripts.
    await(() -> received("[INFO] Reloaded 2 script(s): one/a.sk, one/sub/b.sk") == 1);

    // Stamps the synced a.sk; it still reads 1000 after the next snapshot, which shows that
    // unchanged content is not rewritten.
    Files.setLastModifiedTime(scripts("one").resolve("a.sk"), FileTime.fromMillis(1000));
    Files.delete(folder.resolve("sub/b.sk"));
    Files.writeString(folder.resolve("c.sk"), "c");
    this.service.sendSnapshots(false);
    await(() -> received("[INFO] Reloaded 2 script(s): one/a.sk, one/c.sk") == 1);
    assertFalse(Files.exists(scripts("one").resolve("sub")));
    assertEquals(1000, Files.getLastModifiedTime(scripts("one").resolve("a.sk")).toMillis());

    // Nothing changed, so this snapshot must not reload; the count of one checked below proves it.
    this.service.sendSnapshots(false);
    Files.writeString(folder.resolve("d.sk"), "d");
    this.service.sendSnapshots(false);
    // Again no change, but reloadScripts true forces a reload, so the three-script line arrives
    // twice.
    this.service.sendSnapshots(true);
    await(() -> received("[INFO] Reloaded 3 script(s): one/a.sk, one/c.sk, one/d.sk") == 2);
    assertEquals(1, received("[INFO] Reloaded 2 script(s): one/a.sk, one/c.sk"));

    // ../x.sk resolved against scripts/one would land at scripts/x.sk, outside the project's
    // directory.
    this.service.broadcast("{\"type\":\"sync:snapshot\",\"payload\":{\"files\":[{\"path\":\"../x.sk\",\"content\":\"x\"}]}}");
    await(() -> this.log.contains("Skipping unsafe synced path: ../x.sk"));
    assertFalse(Files.exists(scripts("x.sk")));
  }

  @Test
  void snapshotDoesNotReloadScriptsWhenAutoReloadIsOff() throws Exception {
    startService(project("one", "a.sk"));
    writeConfig(false, entry("one", "key-one"));
    startServer();
    await(() -> Files.exists(scripts("one").resolve("a.sk")));

    // The marker passes through an async task, then a main-thread task, and ends as a console
    // line; the test waits for it instead of asserting while a reload could still be on its way.
    BukkitScheduler scheduler = Bukkit.getScheduler();
    scheduler.runTaskAsynchronously(null, () -> scheduler.runTask(null, () -> Bukkit.getConsoleSender().sendMessage("marker")));

    await(() -> received("[INFO] marker") == 1);
    assertEquals(0, received("[INFO] Reloaded 1 script(s): one/a.sk"));
  }

  @Test
  void consoleCommandsRunAsTheConsoleAndBlankOrMissingOnesDoNot() throws Exception {
    startConnectedToOne();

    this.service.sendCommand(" ");
    this.service.broadcast("{\"type\":\"console:command\",\"payload\":{}}");
    this.service.sendCommand("skript reload scripts");

    // Runs as the console; project one's folder is empty, so no script is listed.
    await(() -> received("[INFO] Reloaded 0 script(s):") == 1);
    assertTrue(this.log.contains("Console command payload was missing a command."));
    assertTrue(this.service.consoleLines().stream().noneMatch(line -> line.contains("Unknown command")));
  }

  @Test
  void revokedKeyStopsReconnectsUntilReloadWhileAWrongKeyRetries() throws Exception {
    // The service expects key-one and key-two; project two is configured with wrong, so its
    // handshake is refused every time.
    startService(project("one"), project("two"));
    writeConfig(true, entry("one", "key-one"), entry("two", "wrong"));
    startServer();
    await(() -> this.log.contains("Cyvavio sync error [INVALID_PROJECT_KEY]: Unknown project id or wrong key."));
    await(() -> received(CONNECTED_ONE) == 1);
    this.service.broadcast("{}");
    await(() -> this.log.contains("Received an invalid Cyvavio sync payload."));

    this.service.revoke();
    await(() -> logged("The Cyvavio project key was regenerated for project one") == 1);
    // Project two retries every reconnect-seconds, 1 here, so three more attempts fit well within
    // await's 10 s.
    long retries = logged("Connecting to Cyvavio sync for project two");
    await(() -> logged("Connecting to Cyvavio sync for project two") >= retries + 3);
    assertEquals(1, logged("Connecting to Cyvavio sync for project one"));

    this.server.getCommandMap().dispatch(sender(true), "cyvavio reload");
    await(() -> logged("Connected to Cyvavio sync websocket for project one") == 2);
  }

  @Test
  void disableAfterAReloadUnregistersTheCommandClosesEveryConnectionAndDetachesTheConsole() throws Exception {
    startConnectedToOne();
    SimpleCommandMap commands = this.server.getCommandMap();
    // Reload closes the old connection and opens a new one, so the plugin stopped below has
    // already been through one reconnect.
    commands.dispatch(sender(true), "cyvavio reload");
    await(() -> logged("Cyvavio sync disconnected") == 1 && logged("Connected to Cyvavio sync websocket for project one") == 2);

    this.server.stop();
    this.server = null;

    // The map was fetched before the stop; every label, prefixed ones included, must be gone.
    assertTrue(Collections.disjoint(commands.getKnownCommands().keySet(), List.of("cyvavio", "skriptyreload", "cyvavio:cyvavio")));
    await(() -> this.service.getConnections().isEmpty());
    assertFalse(((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).getAppenders()
        .containsKey("CyvavioConsoleAppender"));
  }

  @Test
  void commandAnswersUsageRefusesWithoutPermissionAndCompletesReload() throws Exception {
    startServer();
    SimpleCommandMap commands = this.server.getCommandMap();

    commands.dispatch(sender(false), "cyvavio reload");
    commands.dispatch(sender(true), "cyvavio foo");
    commands.dispatch(sender(true), "cyvavio reload now");

    assertEquals(List.of("You do not have permission to use /cyvavio.", "Usage: /cyvavio [reload]", "Usage: /cyvavio [reload]"),
        this.messages);
    assertEquals(List.of("reload"), commands.tabComplete(sender(true), "cyvavio RE"));
    assertEquals(List.of(), commands.tabComplete(sender(true), "cyvavio x"));
    // The trailing space leaves an empty last word that would match any option, yet an unpermitted
    // sender gets none.
    assertEquals(List.of(), commands.tabComplete(sender(false), "cyvavio "));
  }

  private void startServer() throws Exception {
    this.server = new Server(this.root);
    this.server.load(Path.of("target/classes"));
  }

  private void startConnectedToOne() throws Exception {
    startService(project("one"));
    writeConfig(true, entry("one", "key-one"));
    startServer();
    await(() -> received(CONNECTED_ONE) == 1);
  }

  /**
   * Port 0 picks a free port, and the probe socket is closed before the service binds it. Ids are
   * folder names and keys are key- plus the name, so project one expects key-one.
   */
  private void startService(Path... folders) throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      this.service = new SyncService(socket.getLocalPort(), Stream.of(folders)
          .map(folder -> new SyncService.Project(folder.getFileName().toString(), "key-" + folder.getFileName(), folder))
          .toList());
    }
    this.service.start();
  }

  /**
   * Each file's content is its own relative path; for example sub/b.sk holds sub/b.sk.
   */
  private Path project(String id, String... scripts) throws IOException {
    Path folder = Files.createDirectories(this.root.resolve("service").resolve(id));
    for (String script : scripts) {
      Files.createDirectories(folder.resolve(script).getParent());
      Files.writeString(folder.resolve(script), script);
    }
    return folder;
  }

  /**
   * Must run after startService, since it reads the port; the result has api-url,
   * auto-reload-scripts, reconnect-seconds 1 and one sync-projects item per entry.
   */
  private void writeConfig(boolean autoReloadScripts, String... entries) throws IOException {
    Path folder = Files.createDirectories(this.root.resolve("plugins/Cyvavio"));
    Files.writeString(folder.resolve("config.yml"), "api-url: http://127.0.0.1:" + this.service.getPort()
        + "\nauto-reload-scripts: " + autoReloadScripts + "\nreconnect-seconds: 1\nsync-projects:\n"
        + Stream.of(entries).map(entry -> "  - " + entry + "\n").collect(Collectors.joining()));
  }

  /**
   * The absolute directory is single-quoted, so YAML keeps it as a plain string with any Windows
   * backslashes taken literally.
   */
  private String entry(String id, String key) {
    return "{project-id: " + id + ", project-key: " + key + ", sync-directory: '" + scripts(id) + "'}";
  }

  private Path scripts(String name) {
    return this.root.resolve("plugins/Skript/scripts").resolve(name);
  }

  /**
   * Counts exact matches, so a duplicate delivery shows up as 2.
   */
  private long received(String line) {
    return this.service.consoleLines().stream().filter(line::equals).count();
  }

  private long logged(String prefix) {
    return this.log.stream().filter(line -> line.startsWith(prefix)).count();
  }

  private CommandSender sender(boolean permitted) {
    return new CommandSender() {
      @Override
      public void sendMessage(String message) {
        CyvavioPluginTest.this.messages.add(message);
      }

      @Override
      public boolean hasPermission(String permission) {
        return permitted;
      }
    };
  }

  private static FileConfiguration yaml(String text) {
    return new FileConfiguration(new Yaml().load(text));
  }

  /**
   * Polls every 20 ms; once 10 s pass without the condition holding, the assert fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting");
    }
  }
}
