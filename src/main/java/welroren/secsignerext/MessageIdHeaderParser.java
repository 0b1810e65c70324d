package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** Parser for the Message-Id header of a mail message.
 *
 */
public class MessageIdHeaderParser implements HeaderParser<List<String>> {

  /**
   * Captures the text between one '<' and the next '>'; brackets cannot nest inside an id.
   */
  private static final Pattern MESSAGE_ID_PATTERN = Pattern.compile("<([^<>]+)>");

  /**
   * Parses the Message-Id header of a mail message and extracts the message ids.
   *
   * @param messageIdHeaderLine the content of the raw header
   * @return the message ids, or an empty list if no message id is included
   */
  @NotNull
  @Override
  public List<String> parse(@NotNull String messageIdHeaderLine) throws HeaderParseException {
    Objects.requireNonNull(messageIdHeaderLine, "MessageIdHeaderParser.parse: messageIdHeaderLine must not be null");

    // An empty header gives an empty list, not an exception.
    if(StringUtil.isNullOrEmpty(messageIdHeaderLine)) {
      return Collections.emptyList();
    }

    Matcher idMatcher = MESSAGE_ID_PATTERN.matcher(messageIdHeaderLine);
    List<String> matchedIds = new ArrayList<>();

    // Ids are returned in order of appearance. Duplicates are kept, and ids that are blank after
    // trimming are skipped.
    while(idMatcher.find()) {
      String id = idMatcher.group(1).trim();
      if(!id.isEmpty()) {
        matchedIds.add(id);
      }
    }

    return matchedIds;
  }

}
