// Stand-in for the Bukkit API's PluginManager: the server's plugins by name, and its command map in a field named as on CraftBukkit.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
  private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
  private final SimpleCommandMap commandMap;

  public PluginManager(SimpleCommandMap commandMap) {
    this.commandMap = commandMap;
  }

  public Plugin getPlugin(String name) {
    return this.plugins.get(name);
  }

  public void enablePlugin(JavaPlugin plugin) {
    this.plugins.put(plugin.getName(), plugin);
    plugin.setEnabled(true);
  }

  public void disablePlugins() {
    List<JavaPlugin> enabled = new ArrayList<>(this.plugins.values());
    Collections.reverse(enabled);
    // Bukkit also cancels each plugin's tasks and listeners on disable.
    enabled.forEach(plugin -> plugin.setEnabled(false));
  }
}
