/*
 * Callback that receives response headers both as value lists and as one value per name.
 */
package presence.callback;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface HeadersCallback {
  void accept(@NotNull Map<String, List<String>> headers,
      @NotNull Map<String, String> headersSingle);
}
