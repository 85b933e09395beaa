/*
 * Static access to the shared Json instance held by JsonConfig.
 */
package presence.http;

import kotlinx.serialization.json.Json;

import org.jetbrains.annotations.NotNull;

public final class JsonHolder {
  @NotNull
  public static Json getJson() {
    return JsonConfig.getJson();
  }
}
