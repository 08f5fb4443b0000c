/*
 * Defines the /cyvavio command, with alias skriptyreload. After a permission check, it reloads the
 * config and reconnects sync through the plugin, and it offers reload as its only tab completion.
 */
package dev.cyvavio.plugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

final class CyvavioCommand extends Command {
  private final CyvavioPlugin plugin;

  CyvavioCommand(CyvavioPlugin plugin) {
    super("cyvavio");
    this.plugin = plugin;
    setAliases(List.of("skriptyreload"));
    setDescription("Reload the Cyvavio plugin config and reconnect the sync client.");
    setPermission("cyvavio.reload");
    setUsage("/cyvavio [reload]");
  }

  @Override
  public boolean execute(CommandSender sender, String commandLabel, String[] args) {
    if (!testPermission(sender)) {
      return true;
    }

    // Accepts no argument or exactly reload in any letter case, and both run the same reload:
    // /cyvavio RELOAD works, while /cyvavio stop prints the usage line.
    if (args.length > 1 || (args.length == 1 && !"reload".equalsIgnoreCase(args[0]))) {
      sender.sendMessage("Usage: /cyvavio [reload]");
      return true;
    }

    this.plugin.reloadSyncClient();
    sender.sendMessage("Reloaded Cyvavio config and reconnected the sync client.");
    return true;
  }

  @Override
  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    if (!sender.hasPermission("cyvavio.reload")) {
      return List.of();
    }

    // An empty first argument is also a prefix of reload, so reload is suggested before the player
    // types anything.
    if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
      return List.of("reload");
    }

    return List.of();
  }
}
