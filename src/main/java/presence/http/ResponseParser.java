/*
 * Contract for turning a Ktor HttpResponse into a value of type T.
 */
package presence.http;

import io.ktor.client.statement.HttpResponse;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResponseParser<T> {
  /**
   * This is a Kotlin suspend function seen from Java, so it returns either the parsed T or the
   * coroutine suspension marker.
   */
  @Nullable
  Object parse(@NotNull HttpResponse httpResponse, @NotNull Continuation<? super T> continuation);
}
