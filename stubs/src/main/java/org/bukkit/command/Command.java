// Stand-in for the Bukkit API's Command: a name, aliases, a permission, and what to do when run.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
  private final String name;
  private List<String> aliases = List.of();
  private String permission;

  protected Command(String name) {
    this.name = name;
  }

  public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    return List.of();
  }

  public boolean testPermission(CommandSender target) {
    if (this.permission == null || target.hasPermission(this.permission)) {
      return true;
    }
    target.sendMessage("You do not have permission to use /" + this.name + ".");
    return false;
  }

  public String getName() {
    return this.name;
  }

  public List<String> getAliases() {
    return this.aliases;
  }

  public void setAliases(List<String> aliases) {
    this.aliases = aliases;
  }

  /**
   * Description and usage are dropped here, unlike Bukkit's Command, which keeps both for its
   * getters.
   */
  public void setDescription(String description) {
  }

  public void setPermission(String permission) {
    this.permission = permission;
  }

  public void setUsage(String usage) {
  }
}
