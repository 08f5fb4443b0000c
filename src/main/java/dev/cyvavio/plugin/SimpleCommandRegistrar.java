/*
 * Registers a command directly in the server's command map, which it reaches by reflection through
 * the plugin manager's commandMap field. It returns a CommandRegistration that holds both, and
 * onDisable later uses it to unregister.
 */
package dev.cyvavio.plugin;

import java.lang.reflect.Field;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.java.JavaPlugin;

final class SimpleCommandRegistrar {
  private SimpleCommandRegistrar() {
  }

  static CommandRegistration register(JavaPlugin plugin, Command command) {
    SimpleCommandMap commandMap = resolveCommandMap(plugin.getServer());
    // The lowercase plugin name becomes the fallback prefix, so a plugin named Cyvavio also
    // exposes cyvavio:cyvavio.
    commandMap.register(plugin.getName().toLowerCase(), command);
    return new CommandRegistration(commandMap, command);
  }

  private static SimpleCommandMap resolveCommandMap(Server server) {
    try {
      // getDeclaredField looks only at the plugin manager's concrete class, so a manager without
      // this field ends in IllegalStateException and fails onEnable.
      Field commandMapField = server.getPluginManager().getClass().getDeclaredField("commandMap");
      commandMapField.setAccessible(true);
      return (SimpleCommandMap) commandMapField.get(server.getPluginManager());
    } catch (ReflectiveOperationException exception) {
      throw new IllegalStateException("Could not access the Bukkit command map.", exception);
    }
  }
}
