/*
 * Maps workflow signer types between integer codes, lowercase names and fixed portal code strings,
 * and answers type questions about signers. Static helpers test WorkflStepSigner objects by signer
 * type code, and for placeholder and external also by a boolean flag, with null signers never
 * matching. Instances hold a code and its name, plus optionally the pattern or step signer they
 * were built from; the pattern then drives most is* checks and the step signer the delegate check.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Signer type of a workflow signer with conversions between type codes, names and signature portal codes.
 */
public class SignerType2 {
  /**
   * Converts the given signer type name to the correspondent signer type.
   *
   * @param name signer type name
   * @return Signer Type
   */
  public static int fromName(String name) {
    if (name != null) {
      // Lowercasing makes the match case-insensitive, so "External" and "EXTERNAL" both give the
      // external signer code; the eleven names are exactly those typeName returns, so
      // typeName(fromName(n)) is n in lowercase for any listed name.
      switch (name.toLowerCase()) {
        case "user":
          return SignerType.USER.getTypeCode();
        case "group":
          return SignerType.GROUP.getTypeCode();
        case "placeholder":
          return SignerType.PLACEHOLDER.getTypeCode();
        case "bulksignature":
          return SignerType.BULK_SIGNATURE.getTypeCode();
        case "delegate":
          return SignerType.DELEGATE.getTypeCode();
        case "substitute":
          return SignerType.SUBSTITUTE.getTypeCode();
        case "external":
          return SignerType.EXTERNAL_SIGNER.getTypeCode();
        case "remoteuser":
          return SignerType.LDAP_REMOTE_USER.getTypeCode();
        case "remotegroup":
          return SignerType.LDAP_REMOTE_USER_GROUP.getTypeCode();
        case "permalinkplaceholder":
          return SignerType.PERMALINK_PLACEHOLDER.getTypeCode();
        case "contactdirgroup":
          return SignerType.CONTACT_DIRECTORY_GROUP.getTypeCode();
      }
    }
    // A null name or any unlisted name lands here, so fromName("foo") returns the user code rather
    // than failing.
    return SignerType.USER.getTypeCode();
  }

  /**
   * Converts the given signer type to its name.
   *
   * @param type The signer type
   * @return signer type name
   */
  public static String typeName(int type) {
    // The int code is first resolved through SignerType.fromTypeCode; each of the eleven types
    // maps back to the name fromName accepts.
    switch (SignerType.fromTypeCode(type)) {
      case USER:
        return "user";
      case GROUP:
        return "group";
      case PLACEHOLDER:
        return "placeholder";
      case BULK_SIGNATURE:
        return "bulksignature";
      case PERMALINK_PLACEHOLDER:
        return "permalinkplaceholder";
      case DELEGATE:
        return "delegate";
      case SUBSTITUTE:
        return "substitute";
      case EXTERNAL_SIGNER:
        return "external";
      case CONTACT_DIRECTORY_GROUP:
        return "contactdirgroup";
      case LDAP_REMOTE_USER:
        return "remoteuser";
      case LDAP_REMOTE_USER_GROUP:
        return "remotegroup";
      default:
        Logger.logSevere("Unknown signature portal signer type. Use USER as default.");
        return "user";
    }
  }

  /**
   * Returns the signature portal code of the given signer type.
   *
   * @param type The signer type
   * @return signer type constant for signature portal
   */
  public static String portalCode(int type) {
    // Same eleven cases as typeName, each mapped to a fixed eight-character code string.
    switch (SignerType.fromTypeCode(type)) {
      case USER:
        return "88000000";
      case GROUP:
        return "88000002";
      case PLACEHOLDER:
        return "88000003";
      case BULK_SIGNATURE:
        return "88000011";
      case PERMALINK_PLACEHOLDER:
        return "88000010";
      case DELEGATE:
        return "88000009";
      case SUBSTITUTE:
        return "88000029";
      case EXTERNAL_SIGNER:
        return "88000001";
      case CONTACT_DIRECTORY_GROUP:
        return "88000030";
      case LDAP_REMOTE_USER:
        return "88000008";
      case LDAP_REMOTE_USER_GROUP:
        return "88000007";
      default:
        Logger.logSevere("Unknown signature portal signer type. Use USER as default.");
        return "user";
    }
  }

  /**
   * Uses the type code fixed at construction, not the pattern, even when one is set.
   */
  public String getPortalCode() {
    return portalCode(type);
  }

  /**
   * True when the type code is the placeholder code or, failing that, when the placeholder flag is
   * true; a null signer gives false.
   */
  public static boolean isPlaceholderSigner(WorkflStepSigner signer) {
    return matchesType(signer, SignerType.PLACEHOLDER)
        || (signer != null && ObjectUtils.isTrue((signer.getPlaceholder())));
  }

  public static boolean isBulkSignatureSigner(WorkflStepSigner signer) {
    return matchesType(signer, SignerType.BULK_SIGNATURE);
  }

  /**
   * External by type code or by the external flag, so a signer with another code but the flag set
   * still counts.
   */
  public static boolean isExternalSigner(WorkflStepSigner signer) {
    return matchesType(signer, SignerType.EXTERNAL_SIGNER)
        || (signer != null && ObjectUtils.isTrue(signer.getExternal()));
  }

  /**
   * A null list gives false; the loop stops at the first signer isExternalSigner accepts, and null
   * entries never match.
   */
  public static boolean hasExternalSigner(List<WflPfStepSigner> signers) {
    if (signers == null) {
      return false;
    }
    for (WflPfStepSigner stepSigner : signers) {
      if (isExternalSigner(stepSigner)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public static WflPfStepSigner findExternalSigner(List<WflPfStepSigner> signers) {
    if (signers == null) {
      return null;
    }
    for (WflPfStepSigner stepSigner : signers) {
      if (isExternalSigner(stepSigner)) {
        return stepSigner;
      }
    }
    return null;
  }

  public static boolean isPermalinkSigner(WorkflStepSigner signer) {
    return matchesType(signer, SignerType.PERMALINK_PLACEHOLDER);
  }

  public static boolean isUserSigner(WorkflStepSigner signer) {
    return matchesType(signer, SignerType.USER);
  }

  public static boolean isLdapRemoteUserSigner(WorkflStepSigner signer) {
    return matchesType(signer, SignerType.LDAP_REMOTE_USER);
  }

  public static boolean isGroupSigner(WorkflStepSigner signer) {
    return matchesType(signer, SignerType.GROUP);
  }

  /**
   * A null signer or null type code means no match; otherwise the boxed code is unboxed and
   * compared with the enum's code.
   */
  private static boolean matchesType(WorkflStepSigner signer, SignerType type) {
    if (signer == null || signer.getSignerType() == null) {
      return false;
    }
    return signer.getSignerType().intValue() == type.getTypeCode();
  }

  private String name;
  private int type;
  /**
   * Set only by the pattern constructor; when present, most is* methods read the pattern's code
   * instead of type.
   */
  private WrkflSgnrPattern pattern;
  /**
   * Set only by the step signer constructor and read only by hasDelegateFlag.
   */
  private WorkflStepSigner stepSigner;

  /**
   * The name is kept as passed: new SignerType2("External") stores name "External" with the
   * external code, while toString gives "external"; an unknown name keeps its text but gets the
   * user code.
   */
  public SignerType2(String name) {
    this.name = name;
    this.type = fromName(name);
  }

  public SignerType2(int type) {
    this.type = type;
    this.name = typeName(type);
  }

  public SignerType2(WrkflSgnrPattern pattern) {
    // A null pattern or a pattern with no type code throws NullPointerException here, before
    // pattern is stored.
    this(pattern.getTypeCode().intValue());
    this.pattern = pattern;
  }

  public SignerType2(WorkflStepSigner stepSigner) {
    this(stepSigner.getSignerType().intValue());
    this.stepSigner = stepSigner;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public boolean isUser() {
    return type == SignerType.USER.getTypeCode();
  }

  public boolean isLdapRemoteUser() {
    // The pattern's code is read on each call, so it follows later changes to the pattern, while
    // type keeps its value from construction.
    if (pattern != null) {
      return pattern.getTypeCode().intValue() == SignerType.LDAP_REMOTE_USER.getTypeCode();
    }
    return type == SignerType.LDAP_REMOTE_USER.getTypeCode();
  }

  public boolean isExternal() {
    if (pattern != null) {
      return pattern.getTypeCode().intValue() == SignerType.EXTERNAL_SIGNER.getTypeCode();
    }
    return type == SignerType.EXTERNAL_SIGNER.getTypeCode();
  }

  public boolean isGroup() {
    if (pattern != null) {
      return pattern.getTypeCode().intValue() == SignerType.GROUP.getTypeCode();
    }
    return type == SignerType.GROUP.getTypeCode();
  }

  public boolean isLdapRemoteUserGroup() {
    if (pattern != null) {
      return pattern.getTypeCode().intValue() == SignerType.LDAP_REMOTE_USER_GROUP.getTypeCode();
    }
    return type == SignerType.LDAP_REMOTE_USER_GROUP.getTypeCode();
  }

  public boolean isPlaceholder() {
    if (pattern != null) {
      return pattern.getTypeCode().intValue() == SignerType.PLACEHOLDER.getTypeCode();
    }
    return type == SignerType.PLACEHOLDER.getTypeCode();
  }

  public boolean isPermalinkPlaceholder() {
    if (pattern != null) {
      return pattern.getTypeCode().intValue() == SignerType.PERMALINK_PLACEHOLDER.getTypeCode();
    }
    return type == SignerType.PERMALINK_PLACEHOLDER.getTypeCode();
  }

  public boolean isContactDirectoryGroup() {
    if (pattern != null) {
      return pattern.getTypeCode().intValue() == SignerType.CONTACT_DIRECTORY_GROUP.getTypeCode();
    }
    return type == SignerType.CONTACT_DIRECTORY_GROUP.getTypeCode();
  }

  public boolean hasDelegateFlag() {
    // Reads the step signer's delegate flag, not the DELEGATE type code; objects built without a
    // step signer always answer false.
    if (stepSigner != null) {
      return ObjectUtils.isTrue((stepSigner.isDelegate()));
    }
    return false;
  }

  public boolean isExternalOrPlaceholder() {
    return isExternal() || isPlaceholder() || isPermalinkPlaceholder();
  }

  @Override
  public String toString() {
    // Gives the canonical lowercase name for type, which can differ from getName after the String
    // constructor.
    return typeName(type);
  }
}
