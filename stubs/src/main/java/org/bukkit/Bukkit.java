// Stand-in for the Bukkit API's static entry point: it hands on to the one running stand-in Server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static Server server;

  private Bukkit() {
  }

  /**
   * Overwrites silently; Bukkit's setServer throws once set.
   */
  static void setServer(Server server) {
    Bukkit.server = server;
  }

  public static BukkitScheduler getScheduler() {
    return server.getScheduler();
  }

  public static PluginManager getPluginManager() {
    return server.getPluginManager();
  }

  public static CommandSender getConsoleSender() {
    return server.getConsoleSender();
  }

  public static boolean dispatchCommand(CommandSender sender, String commandLine) {
    return server.getCommandMap().dispatch(sender, commandLine);
  }
}
