/*
 * Enumerates the kinds of organisation configuration that handlers can inherit, each tied to a
 * fixed string name. getName and toString both return that string. fromName and containsName map a
 * string back to its constant through a lookup table built on first use, and the handlers below
 * report their constant through getServiceType.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public enum OrgInheritConfigName {
  SIGNUP_CONFIG                 ("SignUpConf"),
  IDPROFILE_CONFIG              ("IdProfileConf"),
  USER_CONFIG                   ("UserConfig"),
  SOFT_SIGNUNIT_CONFIG          ("SoftSignUnit"),
  TRUSTCENTER_CONFIG            ("Trustcenter"),
  REMOTE_SIGNATURE_RPOVIDER_CONFIG("RemoteSigProv"),
  REMOTE_SIG_SIGNATURE_CONFIG("RemoteSigAndSignatureConf"),
  WORKFLOW_CONFIG               ("WorkflowConfig"),
  WORKFLOW_PROTOCOL_CONFIG     ("WorkflowProtocolConfig"),
  WORKFLOW_PRESET_CONFIG        ("WorkflowPresetConfig"),
  SIGNATURE_ANNOTATION_CONFIG   ("SignatureAnnotationConfig"),
  STRIPE_CONFIG                 ("StripeConfig"),
  SMS_PROVIDER_CONFIG           ("SmsProviderConfig"),

  CONTACT_DIR_CONFIG            ("ContactDirConfig"),

  SAML_IDP_CONFIG               ("SAMLIdPConfig"),
  OIDC_IDP_CONFIG               ("OIDCIdPConfig"),
  OIDC_SP_CONFIG                ("OIDCSPConfig"),

  CUSTOM_THEME_CONFIG           ("CustomThemeConfig"),
  CUSTOM_THEME_TEXT_CONFIG           ("CustomThemeTextConfig"),
  CUSTOM_THEME_STYLE_CONFIG           ("CustomThemeStyleConfig"),
  CUSTOM_THEME_COLOR_CONFIG           ("CustomThemeColorConfig"),
  CUSTOM_THEME_FONT_CONFIG           ("CustomThemeFontConfig"),
  CUSTOM_THEME_LOGO_CONFIG           ("CustomThemeLogoConfig"),
  DASHBOARD_CONFIG              ("DashboardConfig"),
  CUSTOM_EMAIL_THEME_CONFIG     ("CustomEmailThemeConfig"),
  CUSTOM_EMAIL_PATTERN_CONFIG     ("CustomEmailPatternConfig"),
  ;
  
  /**
   * Stays null until getNameLookup first runs and then holds the complete name-to-constant table.
   */
  private static Map<String, OrgInheritConfigName> NAME_LOOKUP;

  @NotNull
  private final String configName;

  private OrgInheritConfigName(@NotNull String configName) {
    this.configName = configName;
  }
  
  @NotNull
  public String getName() {
    return configName;
  }

  @Override 
  public String toString() {
    return configName;
  }

  @NotNull
  public static OrgInheritConfigName fromName(@NotNull String configName) {
    OrgInheritConfigName lookupItem = getNameLookup().get(configName);
    if (lookupItem == null) {
      throw new IllegalArgumentException(
          "No OrgInheritConfigName exists for name " + configName);
    }
    return lookupItem;
  }

  public static boolean containsName(String configName) {
    // Returns false instead of throwing for an unknown name.
    return getNameLookup().containsKey(configName);
  }

  private static Map<String, OrgInheritConfigName> getNameLookup() {
    // Reads the field into a local and assigns the field only after the new map is fully filled. A
    // caller therefore gets either a complete table or builds its own.
    Map<String, OrgInheritConfigName> lookup = NAME_LOOKUP;
    if (lookup == null) {
      lookup = new HashMap<>();
      for (OrgInheritConfigName item : values()) {
        // Keys are the string names, which are all distinct here. A duplicate name would leave
        // only the later constant reachable.
        lookup.put(item.getName(), item);
      }
      NAME_LOOKUP = lookup;
    }
    return lookup;
  }
  
}
