package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/** Parses a mail header value.
 * 
 * @param <T> the return type
 */
@FunctionalInterface
public interface HeaderParser<T> {

  /**
   * Parse a mail header.
   *
   * @param headerValue the header value (all lines)
   * @return the parsed header
   * @throws HeaderParseException when there is a problem parsing the header
   */
  @NotNull
  T parse(@NotNull String headerValue) throws HeaderParseException;
}
