// Stand-in for the Bukkit API's Server and a Minecraft server: loads the plugin jars in plugins/, logs through log4j,
// and runs console lines from standard input on the main thread until `stop`.
package org.bukkit;

import dev.cyvavio.stubs.SkriptStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface that server software implements; here it is a final class that
 * also acts as the server itself.
 */
public final class Server {
  private final Path root;
  private final SimpleCommandMap commandMap = new SimpleCommandMap();
  private final PluginManager pluginManager = new PluginManager(this.commandMap);
  private final BukkitScheduler scheduler = new BukkitScheduler();
  private final CommandSender consoleSender = new CommandSender() {
    @Override
    public void sendMessage(String message) {
      LogManager.getRootLogger().info(message);
    }

    @Override
    public boolean hasPermission(String permission) {
      return true;
    }
  };

  public Server(Path root) {
    this.root = root;
    java.util.logging.Logger julRoot = java.util.logging.Logger.getLogger("");
    for (Handler handler : julRoot.getHandlers()) {
      julRoot.removeHandler(handler);
    }
    julRoot.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        int level = record.getLevel().intValue();
        LogManager.getLogger(record.getLoggerName()).log(
            level >= 1000 ? Level.ERROR : level >= 900 ? Level.WARN : level >= 800 ? Level.INFO : Level.DEBUG,
            "[" + record.getLoggerName() + "] " + record.getMessage(),
            record.getThrown()
        );
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    Bukkit.setServer(this);
    enable(new SkriptStandIn(), "Skript");
  }

  public static void main(String[] args) throws IOException {
    Server server = new Server(Path.of(""));
    try (DirectoryStream<Path> jars = Files.newDirectoryStream(Files.createDirectories(Path.of("plugins")), "*.jar")) {
      for (Path jar : jars) {
        try {
          server.load(jar);
        } catch (Exception exception) {
          LogManager.getRootLogger().error("Could not load " + jar, exception);
        }
      }
    }
    LogManager.getRootLogger().info("Done! Type a command, or stop to stop the server.");

    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
      String consoleLine = line;
      server.scheduler.runTask(null, () -> server.runConsoleLine(consoleLine));
    }
    server.stop();
    System.exit(0);
  }

  public void load(Path path) throws IOException, ReflectiveOperationException {
    URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, getClass().getClassLoader());
    // Only main and name are read from plugin.yml; Bukkit also registers its commands section and
    // orders plugins by dependencies, neither of which happens here.
    try (InputStream pluginYml = loader.findResource("plugin.yml").openStream()) {
      Map<String, Object> description = new Yaml().load(pluginYml);
      Object plugin = loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
      enable((JavaPlugin) plugin, (String) description.get("name"));
    }
  }

  public void stop() {
    this.scheduler.runTask(null, this.pluginManager::disablePlugins);
    this.scheduler.shutdown();
  }

  private void enable(JavaPlugin plugin, String name) {
    plugin.init(this, name);
    this.pluginManager.enablePlugin(plugin);
  }

  private void runConsoleLine(String line) {
    if (line.endsWith("\t")) {
      this.consoleSender.sendMessage(String.join(" ", this.commandMap.tabComplete(this.consoleSender, line.substring(0, line.length() - 1))));
    } else if (!line.isBlank()) {
      this.commandMap.dispatch(this.consoleSender, line);
    }
  }

  public Path getRoot() {
    return this.root;
  }

  public SimpleCommandMap getCommandMap() {
    return this.commandMap;
  }

  public PluginManager getPluginManager() {
    return this.pluginManager;
  }

  public BukkitScheduler getScheduler() {
    return this.scheduler;
  }

  public CommandSender getConsoleSender() {
    return this.consoleSender;
  }
}
