// Stand-in for the Bukkit API's FileConfiguration: the top-level keys of a YAML document.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

public final class FileConfiguration {
  private final Map<?, ?> values;

  public FileConfiguration(Map<?, ?> values) {
    this.values = values == null ? Map.of() : values;
  }

  public String getString(String path, String def) {
    // Paths are top-level keys only; Bukkit resolves dotted paths into nested sections.
    Object value = this.values.get(path);
    return value == null ? def : value.toString();
  }

  public boolean getBoolean(String path, boolean def) {
    return this.values.get(path) instanceof Boolean value ? value : def;
  }

  public long getLong(String path, long def) {
    return this.values.get(path) instanceof Number value ? value.longValue() : def;
  }

  public List<Map<?, ?>> getMapList(String path) {
    if (!(this.values.get(path) instanceof List<?> list)) {
      return List.of();
    }
    return list.stream().filter(Map.class::isInstance).<Map<?, ?>>map(Map.class::cast).toList();
  }
}
