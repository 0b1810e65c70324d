package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RecipientHeaderParser implements HeaderParser<List<String>> {
  @NotNull
  @Override
  public List<String> parse(@NotNull String recipientHeaderLine) {
    Objects.requireNonNull(recipientHeaderLine, "RecipientHeaderParser.parse: recipientHeaderLine must not be null");

    // If the string is empty: return immediately
    if (StringUtil.isNullOrEmpty(recipientHeaderLine))
      return Collections.emptyList();

    // The mail header string is given. Try to parse all comma-separated values.
    List<String> recipients = new ArrayList<>();
    StringBuilder workBuffer = new StringBuilder();
    boolean inQuotedString = false;

    for (int currentPosition = 0; currentPosition < recipientHeaderLine.length(); currentPosition++) {
      char currentCharacter = recipientHeaderLine.charAt(currentPosition);

      // Each double quote toggles the state and is kept in the entry.
      if (currentCharacter == '"') {
        inQuotedString = !inQuotedString;
        workBuffer.append('"');
        continue;
      }// End of "

      if (currentCharacter == ',' && !inQuotedString) {
        addRecipient(workBuffer.toString(), recipients);
        // Reset work buffer:
        workBuffer = new StringBuilder();
        continue;
      }// End of if (currentCharacter == ','...)

      workBuffer.append(currentCharacter);
    }// End of for

    // Finally, try to add a recipient, if any non-white-space given:
    addRecipient(workBuffer.toString(), recipients);

    return recipients;
  }// End of parse(String) -> List<String>
  

  private static void addRecipient(@NotNull String recipient, @NotNull List<String> recipients) {
    Objects.requireNonNull(recipients, "RecipientHeaderParser.addRecipient: recipients must not be null");
    Objects.requireNonNull(recipient, "RecipientHeaderParser.addRecipient: recipient must not be null");
    
    // Entries are trimmed, and blank ones are dropped.
    recipient = recipient.trim();

    // Consider "" as well:
    if (!recipient.isEmpty())
      recipients.add(recipient);
  }// End of addRecipient(String, List<String>)

}// End of RecipientHeaderParser
