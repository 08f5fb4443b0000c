// Stand-in for the Bukkit API's SimpleCommandMap: commands by label, each also under `prefix:label`.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimpleCommandMap {
  private final Map<String, Command> knownCommands = new HashMap<>();

  public boolean register(String fallbackPrefix, Command command) {
    List<String> labels = new ArrayList<>(command.getAliases());
    labels.add(0, command.getName());
    for (String label : labels) {
      this.knownCommands.putIfAbsent(label.toLowerCase(), command);
      this.knownCommands.put(fallbackPrefix + ":" + label.toLowerCase(), command);
    }
    // Always true here; Bukkit returns false when the plain name was taken and only the prefixed
    // label was added.
    return true;
  }

  public Map<String, Command> getKnownCommands() {
    return this.knownCommands;
  }

  public Command getCommand(String label) {
    return this.knownCommands.get(label.toLowerCase());
  }

  public boolean dispatch(CommandSender sender, String commandLine) {
    String[] words = commandLine.strip().split(" +");
    Command command = getCommand(words[0]);
    if (command == null) {
      sender.sendMessage("Unknown command: " + words[0]);
      return false;
    }
    return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
  }

  public List<String> tabComplete(CommandSender sender, String commandLine) {
    String[] words = commandLine.stripLeading().split(" ", -1);
    Command command = getCommand(words[0]);
    if (command == null || words.length == 1) {
      return List.of();
    }
    return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
  }
}
