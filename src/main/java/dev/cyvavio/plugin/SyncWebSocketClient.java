/*
 * Websocket client for one sync project that forwards its lifecycle events to callbacks supplied
 * by its owner: open, each text message tagged with the project config, and close. The shutdown
 * supplier, read at close time, decides whether a close leads to a reconnect. Errors are only
 * logged here.
 */
package dev.cyvavio.plugin;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.Plugin;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

final class SyncWebSocketClient extends WebSocketClient {
  private final Plugin plugin;
  private final SyncConfig config;
  private final Runnable onConnected;
  private final BiConsumer<SyncConfig, String> messageHandler;
  private final Runnable onDisconnected;
  private final Runnable reconnectScheduler;
  private final BooleanSupplier shutdownState;

  SyncWebSocketClient(
      Plugin plugin,
      URI serverUri,
      SyncConfig config,
      Runnable onConnected,
      BiConsumer<SyncConfig, String> messageHandler,
      Runnable onDisconnected,
      Runnable reconnectScheduler,
      BooleanSupplier shutdownState
  ) {
    super(serverUri);
    this.plugin = plugin;
    this.config = config;
    this.onConnected = onConnected;
    this.messageHandler = messageHandler;
    this.onDisconnected = onDisconnected;
    this.reconnectScheduler = reconnectScheduler;
    this.shutdownState = shutdownState;
  }

  @Override
  public void onOpen(ServerHandshake handshakeData) {
    // Runs the connect callback before logging, on the socket thread.
    this.onConnected.run();
    this.plugin.getLogger().info("Connected to Cyvavio sync websocket for project " + this.config.projectId() + ".");
  }

  @Override
  public void onMessage(String message) {
    this.messageHandler.accept(this.config, message);
  }

  @Override
  public void onClose(int code, String reason, boolean remote) {
    // Runs the disconnect callback even during shutdown, so the owner always drops its map entry;
    // the warning and reconnect follow only when the owner is not shutting down.
    this.onDisconnected.run();
    if (!this.shutdownState.getAsBoolean()) {
      this.plugin.getLogger().warning(
          "Cyvavio sync disconnected" + (reason == null || reason.isBlank() ? "." : ": " + reason)
      );
      this.reconnectScheduler.run();
    }
  }

  @Override
  public void onError(Exception exception) {
    this.plugin.getLogger().warning("Cyvavio sync websocket error: " + exception.getMessage());
  }
}
