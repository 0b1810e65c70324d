/*
 * Carries a workflow signer's identity in four forms: a WflPfStepSigner, a map, a JSON string and
 * a display pair. fromWorkflowSigner copies fields off the workflow signer. toMap and toJson write
 * all six fields under fixed keys, and fromJson reads the same keys back, so the key names in
 * those methods must stay in step. toDisplayItem pairs userId with a label made from whichever
 * names are present.
 */
package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;

public class SignerDto {

  private String email;
  private String fullName;
  private String userId;
  private String username;
  private String company;
  private Long signerType;


  public void setEmail(final String email) {
    this.email = email;
  }

  public void setFullName(final String fullName) {
    this.fullName = fullName;
  }

  public String getUserId() {
    return this.userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public void setCompany(final String company) {
    this.company = company;
  }

  public void setSignerType(final Long signerType) {
    this.signerType = signerType;
  }

  public QueryDisplayPair toDisplayItem() {
    // Order is fullName, username, email, skipping null and whitespace-only values. For example,
    // full name "A", username null and email "b" give "A / b", and no usable name gives "".
    final String displayName = Stream.of(this.fullName, this.username, this.email)
        .filter(n -> n != null && !n.trim().isEmpty())
        .collect(Collectors.joining(" / "));
    // The key is userId as stored, which is null when fromJson found no "userId".
    return new QueryDisplayPair(this.userId, displayName);
  }

  public static SignerDto fromWorkflowSigner(@NotNull final WflPfStepSigner wflPfStepSigner) {
    Objects.requireNonNull(wflPfStepSigner, "signer cannot be null.");
    final SignerDto signer = new SignerDto();
    signer.setEmail(wflPfStepSigner.getEmailAddress());
    signer.setFullName(wflPfStepSigner.getFullName());
    final Long signerUserId = wflPfStepSigner.getUserId();
    // A numeric user id becomes its decimal string, so 42 becomes "42". Without one, the email
    // address is used as the id, and that may itself be null.
    signer.setUserId(signerUserId != null ? (signerUserId + "") : wflPfStepSigner.getEmailAddress());
    signer.setUsername(wflPfStepSigner.getSecSignIdName());
    signer.setCompany(wflPfStepSigner.getCompanyName());
    signer.setSignerType(wflPfStepSigner.getSignerType());
    return signer;
  }

  public Map<String, Object> toMap() {
    // LinkedHashMap keeps insertion order, so iteration yields fullName, userId, username,
    // company, signerType, email.
    final Map<String, Object> signer = new LinkedHashMap<>();
    signer.put("fullName", fullName);
    signer.put("userId", userId);
    signer.put("username", username);
    signer.put("company", company);
    signer.put("signerType", signerType);
    signer.put("email", email);
    return signer;
  }

  @Override
  public String toString() {
    return "Signer{" +
        "email='" + email + '\'' +
        ", fullName='" + fullName + '\'' +
        ", userId='" + userId + '\'' +
        ", username='" + username + '\'' +
        ", company='" + company + '\'' +
        ", signerType=" + signerType +
        '}';
  }

  public String toJson() {
    return JsonWriter.write(this.toMap());
  }

  /**
   * Missing keys leave fields null. Only JsonParseException is caught, logged and turned into an
   * empty Optional. A value of another type under a key makes its cast throw ClassCastException,
   * which propagates to the caller.
   */
  @SuppressWarnings("unchecked")
  public static Optional<SignerDto> fromJson(@NotNull final String json) {
    try {
    final Map<String, Object> m = JsonParser.parse(json).toMap();
    final SignerDto dto = new SignerDto();
      dto.setFullName((String) m.get("fullName"));
      dto.setUserId((String) m.get("userId"));
      dto.setUsername((String) m.get("username"));
      dto.setCompany((String) m.get("company"));
      dto.setEmail((String) m.get("email"));
      dto.setSignerType((Long) m.get("signerType"));
    return Optional.of(dto);
    } catch (JsonParseException e) {
      Logger.logStackTraceWithMessage(e, "Parsing SignerDto failed.");
      return Optional.empty();
    }
  }
}
