// Stand-in for the Skript plugin: its `skript reload scripts` command says which scripts under plugins/Skript/scripts it reloaded.
package dev.cyvavio.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkriptStandIn extends JavaPlugin {
  @Override
  public void onEnable() {
    getServer().getCommandMap().register("skript", new Command("skript") {
      @Override
      public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!String.join(" ", args).equals("reload scripts")) {
          sender.sendMessage("Usage: /skript reload scripts");
          return true;
        }
        List<String> scripts = listScripts(getDataFolder().toPath().resolve("scripts"));
        sender.sendMessage("Reloaded " + scripts.size() + " script(s): " + String.join(", ", scripts));
        return true;
      }
    });
  }

  private static List<String> listScripts(Path folder) {
    if (!Files.isDirectory(folder)) {
      return List.of();
    }
    try (Stream<Path> files = Files.walk(folder)) {
      return files.filter(file -> file.toString().endsWith(".sk"))
          .map(file -> folder.relativize(file).toString().replace('\\', '/'))
          .sorted()
          .toList();
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }
}
