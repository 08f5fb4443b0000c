/*
 * Holds a command map and a command; unregister drops every label mapped to that exact instance,
 * compared by identity.
 */
package dev.cyvavio.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;

record CommandRegistration(SimpleCommandMap commandMap, Command command) {
  void unregister() {
    this.commandMap.getKnownCommands().values().removeIf(registered -> registered == this.command);
  }
}
