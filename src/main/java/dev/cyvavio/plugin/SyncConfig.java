/*
 * Reads sync project settings from config.yml and turns each project into a websocket address and
 * a local directory. The sync-projects list is used when present, with api-url,
 * auto-reload-scripts and reconnect-seconds shared by all entries; otherwise the top-level keys
 * form a single project. Incomplete entries are dropped, so callers get only projects with all
 * four text fields set.
 */
package dev.cyvavio.plugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

record SyncConfig(
    String apiUrl,
    String projectId,
    String projectKey,
    String syncDirectory,
    boolean autoReloadScripts,
    long reconnectSeconds
) {
  static List<SyncConfig> from(FileConfiguration config) {
    List<Map<?, ?>> configuredProjects = config.getMapList("sync-projects");
    if (configuredProjects == null || configuredProjects.isEmpty()) {
      // Falls back to a single project read from top-level keys, kept only if it is complete.
      SyncConfig legacyConfig = fromLegacyConfig(config);
      return legacyConfig.isConfigured() ? List.of(legacyConfig) : List.of();
    }

    String apiUrl = config.getString("api-url", "").strip();
    boolean autoReloadScripts = config.getBoolean("auto-reload-scripts", true);
    long reconnectSeconds = config.getLong("reconnect-seconds", 5L);
    List<SyncConfig> parsedConfigs = new ArrayList<>();
    Set<String> seenProjectIds = new LinkedHashSet<>();

    for (Map<?, ?> entry : configuredProjects) {
      SyncConfig syncConfig = new SyncConfig(
          apiUrl,
          stringValue(entry.get("project-id")),
          stringValue(entry.get("project-key")),
          stringValue(entry.get("sync-directory"), "plugins/Skript/scripts/cyvavio"),
          autoReloadScripts,
          reconnectSeconds
      );

      // Skips entries missing any field and later entries that repeat a project id, so the first
      // occurrence wins.
      if (!syncConfig.isConfigured() || !seenProjectIds.add(syncConfig.projectId())) {
        continue;
      }

      parsedConfigs.add(syncConfig);
    }

    // The returned list is unmodifiable.
    return List.copyOf(parsedConfigs);
  }

  private static SyncConfig fromLegacyConfig(FileConfiguration config) {
    return new SyncConfig(
        config.getString("api-url", "").strip(),
        config.getString("project-id", "").strip(),
        config.getString("project-key", "").strip(),
        config.getString("sync-directory", "plugins/Skript/scripts/cyvavio").strip(),
        config.getBoolean("auto-reload-scripts", true),
        config.getLong("reconnect-seconds", 5L)
    );
  }

  private static String stringValue(Object value) {
    return stringValue(value, "");
  }

  private static String stringValue(Object value, String fallback) {
    // Non-string values, such as a numeric project id, are converted with toString and stripped.
    return value == null ? fallback : value.toString().strip();
  }

  boolean isConfigured() {
    return !this.apiUrl.isBlank()
        && !this.projectId.isBlank()
        && !this.projectKey.isBlank()
        && !this.syncDirectory.isBlank();
  }

  /**
   * Maps https to wss, keeps ws and wss, and uses ws for anything else, including http or no
   * scheme; user info, host and port are kept. The path gains a trailing slash, then
   * ws/server-sync/ and the project id, and the key becomes the query. For example, https with
   * path /api gives wss with path /api/ws/server-sync/ plus the id, and a query of key= plus the
   * key.
   */
  URI toWebSocketUri() throws URISyntaxException {
    URI baseUri = new URI(this.apiUrl);
    String sourceScheme = baseUri.getScheme() == null ? "http" : baseUri.getScheme();
    String scheme = switch (sourceScheme.toLowerCase(Locale.ROOT)) {
      case "https" -> "wss";
      case "wss", "ws" -> sourceScheme.toLowerCase(Locale.ROOT);
      default -> "ws";
    };

    String path = baseUri.getPath() == null ? "" : baseUri.getPath();
    if (!path.endsWith("/")) {
      path = path + "/";
    }

    return new URI(
        scheme,
        baseUri.getUserInfo(),
        baseUri.getHost(),
        baseUri.getPort(),
        path + "ws/server-sync/" + this.projectId,
        "key=" + this.projectKey,
        null
    );
  }

  Path projectRoot() {
    return Path.of(this.syncDirectory);
  }
}
