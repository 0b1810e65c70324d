/*
 * Lists the signer kinds, each with a name and a numeric code, and offers lookups from either one;
 * an unmatched value throws IllegalArgumentException.
 */
package welroren.secsignerext;

public enum SignerType {
  USER("USER", 1),
  GROUP("GROUP", 2),
  EXTERNAL_SIGNER("EXTERNAL_SIGNER", 3),
  PLACEHOLDER("PLACEHOLDER", 4),
  DELEGATE("DELEGATE", 5),
  SUBSTITUTE("SUBSTITUTE", 6),
  PERMALINK_PLACEHOLDER("PERMALINK_PLACEHOLDER", 7),
  BULK_SIGNATURE("BULK_SIGNATURE", 8),
  LDAP_REMOTE_USER("LDAP_REMOTE_USER", 1001),
  LDAP_REMOTE_USER_GROUP("LDAP_REMOTE_USER_GROUP", 1000),
  /**
   * Its name string differs from the constant, so fromTypeName("CONTACT_DIR_GROUP") finds it and
   * fromTypeName("CONTACT_DIRECTORY_GROUP") throws.
   */
  CONTACT_DIRECTORY_GROUP("CONTACT_DIR_GROUP", 9);

  private int typeCode;
  private final String typeName;

  SignerType(String typeName, int typeCode) {
    this.typeName = typeName;
    this.typeCode = typeCode;
  }

  public int getTypeCode() {
    return typeCode;
  }

  /**
   * Linear scan over the constants; for example, 1000 returns LDAP_REMOTE_USER_GROUP.
   */
  public static SignerType fromTypeCode(int typeCode) {
    for (SignerType t : SignerType.values()) {
      if (t.typeCode == typeCode) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown SignerType: " + typeCode);
  }

  public static SignerType fromTypeName(String typeName) {
    for (SignerType t : SignerType.values()) {
      // Case-insensitive, so "user" matches USER; a null name matches nothing and ends in the
      // exception below.
      if (t.typeName.equalsIgnoreCase(typeName)) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown SignerType: " + typeName);
  }
}
