/*
 * Describes one signer for display: name, signer type, signature status, email, action codes, an
 * optional last change time and an optional role. toLocalizedMap produces flat translated strings.
 * toMap keeps the raw enum and Instant values in a fixed key order and translates only the
 * actions.
 */
package welroren.secsignerext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignerSummary {
  private final String               name;
  private final SignatureStatus      status;
  private final SignerType2           signerType;
  private final String               email;
  private final List<String>         actions;
  private final SignerRole           signerTitle;
  private final Instant              lastModified;

  /**
   * Five arguments are required, and a null in any of them throws NullPointerException. The last
   * change time and the role may be null.
   */
  public SignerSummary(
    final @NotNull String  nameParam,
    final @NotNull SignerType2       signerTypeParam,
    final @NotNull SignatureStatus  signatureStatusParam,
    final @NotNull String  emailParam,
    final @NotNull List<String>     actionsParam,
    final @Nullable Instant lastModified,
    final @Nullable SignerRole      signerTitle
    ) {
    this.name = Objects.requireNonNull(nameParam, "nameParam must not be null");
    this.signerType = Objects.requireNonNull(signerTypeParam, "signerTypeParam must not be null");
    this.status = Objects.requireNonNull(signatureStatusParam, "signatureStatusParam must not be null");
    this.email = Objects.requireNonNull(emailParam, "emailParam must not be null");
    this.actions = Objects.requireNonNull(actionsParam, "actionsParam must not be null");
    this.lastModified = lastModified;
    this.signerTitle = signerTitle;
  }

  public Map<String, String> toLocalizedMap(
    final OrgTheme theme,
    final Locale locale) {
    final Map<String, String> signerMap = new HashMap<>();
    signerMap.put("name", this.name);
    // The signer type is shown as its portal code translated for the locale.
    String userType = theme.translate(this.signerType.getPortalCode(), locale);
    signerMap.put("user_type", userType);
    // Each action is used as a translation code. For example, two actions translated as Sign and
    // Review become "Sign, Review".
    final String joinedActions = this
      .actions
      .stream()
      .map(action -> theme.translate(action, locale))
      .collect(Collectors.joining(", "));
    signerMap.put("action", joinedActions);
    // The status is the constant name, such as PROCESSED, not a translated text.
    signerMap.put("status",this.status.name());

    // Uses the medium localized date-time style for the given locale, applied in the JVM's default
    // time zone.
    final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale);

    // The last_modified key is left out entirely when no time is known.
    Optional
      .ofNullable(this.lastModified)
      .map(lastModifiedInstant -> lastModifiedInstant.atZone(ZoneId.systemDefault()))
      .map(dateTimeFormatter::format)
      .ifPresent(lastModifiedString -> signerMap.put("last_modified",lastModifiedString));

    // The signer_title key is set only when a role is present.
    Optional
      .ofNullable(this.signerTitle)
      .ifPresent(signerRole -> signerMap.put("signer_title",theme.translate(signerRole.getCode(), locale)));
    return signerMap;
  }

  public Map<String, Object> toMap(
    final @NotNull Locale  locale,
    final @NotNull OrgTheme  theme) {

    final List<String> translatedActions = this
      .actions
      .stream()
      .map(action -> theme.translate(action, locale))
      .collect(Collectors.toList());

    // LinkedHashMap keeps the keys in insertion order. The signerTitle and lastModified values may
    // be null here.
    final Map<String, Object> signerMap = new LinkedHashMap<>();

    signerMap.put("name", this.name);
    signerMap.put("workStepStatus", this.status);
    signerMap.put("signerType", this.signerType);
    signerMap.put("email", this.email);
    signerMap.put("actions", translatedActions);
    signerMap.put("signerTitle", this.signerTitle);
    signerMap.put("lastModified", this.lastModified);

    return signerMap;
  }
}
