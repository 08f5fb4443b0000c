// Stand-in for the Bukkit API's JavaPlugin: its name, data folder, config.yml read with SnakeYAML, logger and enabled state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private String name;
  private Path dataFolder;
  private FileConfiguration config;
  private boolean enabled;

  public final void init(Server server, String name) {
    this.server = server;
    this.name = name;
    this.dataFolder = server.getRoot().resolve("plugins").resolve(name);
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }
    this.enabled = enabled;
    if (enabled) {
      getLogger().info("Enabling " + this.name);
      onEnable();
    } else {
      getLogger().info("Disabling " + this.name);
      onDisable();
    }
  }

  @Override
  public final boolean isEnabled() {
    return this.enabled;
  }

  @Override
  public final String getName() {
    return this.name;
  }

  @Override
  public final Logger getLogger() {
    // Bukkit gives a PluginLogger that tags messages with the plugin name; this plain logger
    // doesn't.
    return Logger.getLogger(this.name);
  }

  public final Server getServer() {
    return this.server;
  }

  public final File getDataFolder() {
    return this.dataFolder.toFile();
  }

  public void saveDefaultConfig() {
    Path file = this.dataFolder.resolve("config.yml");
    try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      if (!Files.exists(file)) {
        Files.createDirectories(this.dataFolder);
        Files.copy(defaults, file);
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  public FileConfiguration getConfig() {
    if (this.config == null) {
      reloadConfig();
    }
    return this.config;
  }

  public void reloadConfig() {
    Path file = this.dataFolder.resolve("config.yml");
    try (Reader reader = Files.exists(file) ? Files.newBufferedReader(file) : Reader.nullReader()) {
      // Bukkit's reloadConfig also sets the jar's config.yml as defaults; not here, so absent keys
      // get each getter's def.
      this.config = new FileConfiguration(new Yaml().load(reader));
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }
}
