/*
 * Copies a Ktor header collection into a plain Java map.
 */
package presence.http;

import io.ktor.http.Headers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HeaderMapper {
  private HeaderMapper() {}
  
  /**
   * A LinkedHashMap keeps header names in the order Headers iterates them, and each value list is
   * stored as given.
   */
  public static final LinkedHashMap<String, List<String>> toMap(Headers headers) {
    LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> entry : headers.entries()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }

  public HeaderMapper(int i) {
    this();
  }
}
