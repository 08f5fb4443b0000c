/*
 * Plugin entry point. On enable it writes the default config if absent, registers the command and
 * starts one ProjectSyncClient. On disable it unregisters the command and shuts the client down,
 * and the reload command reuses that same client.
 */
package dev.cyvavio.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public final class CyvavioPlugin extends JavaPlugin {
  private ProjectSyncClient projectSyncClient;
  private CommandRegistration commandRegistration;

  @Override
  public void onEnable() {
    saveDefaultConfig();

    this.commandRegistration = SimpleCommandRegistrar.register(this, new CyvavioCommand(this));
    this.projectSyncClient = new ProjectSyncClient(this);
    this.projectSyncClient.start();
  }

  @Override
  public void onDisable() {
    if (this.commandRegistration != null) {
      this.commandRegistration.unregister();
      this.commandRegistration = null;
    }

    if (this.projectSyncClient != null) {
      this.projectSyncClient.shutdown();
    }
  }

  void reloadSyncClient() {
    // Reloads config.yml first so the client rebuilds its project list from the fresh values.
    reloadConfig();

    if (this.projectSyncClient == null) {
      this.projectSyncClient = new ProjectSyncClient(this);
      this.projectSyncClient.start();
      return;
    }

    this.projectSyncClient.reload();
  }
}
