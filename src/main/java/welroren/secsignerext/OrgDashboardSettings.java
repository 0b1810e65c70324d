/*
 * Holds one organisation's dashboard settings as DashboardConfig entries keyed by name, and turns
 * their string values into typed values when read. The constructor and the put methods fill one
 * case-insensitive map, and every typed getter reads through getStringSetting, which returns null
 * when a setting is absent. The Long and Boolean getters parse that string through ObjectUtils.
 * The session timeout getters substitute a default when getLongSetting yields null. toMap exports
 * all stored values under lower-cased keys and fills in those timeout defaults, while
 * hasMissingDefaults checks that each logo setting has a value.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.DashboardConfig;

public class OrgDashboardSettings {

    /**
     * The settings hasMissingDefaults checks. Each must be stored with a non-null value, or that
     * method returns true.
     */
    private final static String[] LOGO_SETTING_NAMES = new String[]{"serviceLogoId", "loginLogoId", "extSigLogoId", "secSignAppLogoId", "favIconId"};

    /**
     * Read only by isKnownSetting. The constructor and the put methods do not consult it, so a
     * setting of any name can be stored.
     */
    private final static Set<String> KNOWN_SETTING_NAMES = CollectionUtils.toSet(Arrays.asList(new String[]{
            "serviceNameId", "userEntityNameId",
            "serviceLogoId", "serviceLogoAlignm", "loginLogoId", "loginLogoAlignm", "extSigLogoId", "extSigLogoAlignm", "secSignAppLogoId", "favIconId",
            "dashboardFontId",
            "dashboard_session_timeout_minutes", "changed_mobilenumber_session_timeout_minutes", "password_reset_session_timeout_minutes",
            "temp_pwd_app_onboarding_session_timeout_minutes", "login_onboarding_session_timeout_minutes", "signature_portal_extern_session_timeout_minutes",
            "isTestEnv",
            "dashboard_session_hijacking_prevention_useragent", "dashboard_session_hijacking_prevention_ipaddress", "dashboard_session_hijacking_prevention_singlesessiononly",
            "defaultLang", "defaultRegion", "defaultPhonePrefix",
            "metaRobots", "metaAuthor"}));

    public static boolean isKnownSetting(String setting) {
        return KNOWN_SETTING_NAMES.contains(setting);
    }

    /**
     * Keys compare with String.CASE_INSENSITIVE_ORDER, so "favIconId" and "faviconid" address the
     * same entry. A later put under a name that differs only in case replaces the value, and
     * iteration runs alphabetically ignoring case.
     */
    private final TreeMap<String, DashboardConfig> settingsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    @NotNull
    private final Long orgId;

    /**
     * The settings list is checked before orgId, and each null fails with its own
     * NullPointerException message. Entries go in in list order, so when two names match ignoring
     * case the later one wins.
     */
    public OrgDashboardSettings(@NotNull List<DashboardConfig> settings, @NotNull Long orgId) {
        Objects.requireNonNull(settings,
                "Cannot create org dashboard settings. List of settings is null.");
        this.orgId = Objects.requireNonNull(orgId, "Cannot create org dashboard settings. OrgId is null.");

        for (DashboardConfig setting : settings) {
            this.settingsByName.put(setting.getName(), setting);
        }
    }

    @NotNull
    public Map<String, Object> toMap() {
        // Keys are each setting's own name passed through toLowerCase(), for example "favIconId"
        // becomes "faviconid". Values stay as the raw strings, and nulls are kept, which HashMap
        // allows.
        Map<String, Object> map = settingsByName.values().stream()
                .collect(HashMap::new,
                        (m, s) -> m.put(s.getName().toLowerCase(), s.getValue()),
                        HashMap::putAll);

        // These keys are already lower case, so they match the keys built above. For an absent
        // dashboard timeout, map.get returns null and the entry becomes the getter's Long result.
        // With a server session timeout of 1800 seconds that result is 30, so this entry holds a
        // Long while the other entries hold strings.
        applyDefault(map, "dashboard_session_timeout_minutes", this::getDashboardSessionTimeoutMinutes);
        applyDefault(map, "changed_mobilenumber_session_timeout_minutes", this::getChangedMobileNumberSessionTimeoutMinutes);
        applyDefault(map, "password_reset_session_timeout_minutes", this::getPasswordResetSessionTimeoutMinutes);
        applyDefault(map, "temp_pwd_app_onboarding_session_timeout_minutes", this::getTempPwdAppOnboardingSessionTimeoutMinutes);
        applyDefault(map, "login_onboarding_session_timeout_minutes", this::getLoginOnboardingSessionTimeoutMinutes);
        applyDefault(map, "signature_portal_extern_session_timeout_minutes", this::getSignaturePortalExternSessionTimeoutMinutes);

        return map;
    }

    /**
     * The supplier runs only when the value is null or MapUtils.isBlankValue accepts it. A
     * present, non-blank value therefore never triggers the fallback lookup.
     */
    private final void applyDefault(Map<String, Object> map, String name, Supplier<?> defaultValue) {
        if (map.get(name) == null || MapUtils.isBlankValue(map, name)) {
            map.put(name, defaultValue.get());
        }
    }

    /**
     * Replaces any entry whose name matches ignoring case.
     */
    public void putSetting(DashboardConfig setting) {
        settingsByName.put(setting.getName(), setting);
    }

    /**
     * Leaves an existing entry in place when its name matches ignoring case, and adds the setting
     * only when there is none.
     */
    public void putSettingIfAbsent(DashboardConfig setting) {
        settingsByName.putIfAbsent(setting.getName(), setting);
    }

    public void putAllSettings(@NotNull List<DashboardConfig> settings) {
        // Applies putSetting in list order, so later list entries override both earlier ones and
        // entries already stored.
        settings.forEach(this::putSetting);
    }

    @NotNull
    public List<DashboardConfig> getSettings() {
        // Returns a new list in case-insensitive name order. Changing the list does not change
        // this object, but it holds the same DashboardConfig instances as the map.
        return new ArrayList<>(settingsByName.values());
    }

    /**
     * Returns null when the setting is absent or when ObjectUtils.toLong yields null for its
     * value.
     */
    @Nullable
    private final Long getLongSetting(@NotNull String settingName) {
        return ObjectUtils.toLong(getStringSetting(settingName));
    }

    @Nullable
    private final Boolean getBooleanSetting(@NotNull String settingName) {
        return ObjectUtils.toBoolean(getStringSetting(settingName));
    }

    private final boolean hasValue(String settingName) {
        // True only when an entry exists and its value is non-null. An empty string still counts
        // as a value here.
        return settingsByName.get(settingName) != null && settingsByName.get(settingName).getValue() != null;
    }

    @Nullable
    private final String getStringSetting(@NotNull String settingName) {
        // A null name fails here with a clear message before the map lookup, which itself ignores
        // case.
        Objects.requireNonNull(settingName, "Cannot get setting. Name is null.");
        DashboardConfig setting = settingsByName.get(settingName);
        if (setting == null) {
            return null;
        }
        return setting.getValue();
    }

    public boolean hasMissingDefaults() {
        // True as soon as any of the five logo settings is absent or null. An object built from an
        // empty list returns true.
        return !Arrays.stream(LOGO_SETTING_NAMES).allMatch(this::hasValue);
    }

    // @formatter:off
    @Nullable public Long getDashboardFontId        () { return getLongSetting("dashboardFontId");        }
    /**
     * Each getter reads its setting by the literal name shown, matched ignoring case. The
     * alignment getters read the keys "serviceLogoAlignm" and "loginLogoAlignm".
     */
    @Nullable public Long getServiceLogoId          () { return getLongSetting("serviceLogoId");          }
    @Nullable public Long getServiceLogoAlignment   () { return getLongSetting("serviceLogoAlignm");      }
    @Nullable public Long getSecSignAppLogoId       () { return getLongSetting("secSignAppLogoId");       }
    @Nullable public Long getExtSigLogoId           () { return getLongSetting("extSigLogoId");           }
    @Nullable public Long getServiceNameId          () { return getLongSetting("serviceNameId");          }
    @Nullable public Long getLoginLogoId            () { return getLongSetting("loginLogoId");            }
    @Nullable public Long getLoginLogoAlignment     () { return getLongSetting("loginLogoAlignm");        }
    @Nullable public Long getFavIconId              () { return getLongSetting("favIconId");              }
    @Nullable public String getDefaultLang          () { return getStringSetting("defaultLang");          }

    /**
     * Null when isTestEnv is not set, so callers must handle true, false and null.
     */
    @Nullable public Boolean getIsTestEnv           () { return getBooleanSetting("isTestEnv");      }

    // falls back to the configured session timeout, converted from seconds to minutes
    private final long getTimeoutMinutes (String settingName) {
        // The supplier runs only when the setting yields null, so RequestContext is consulted only
        // then. Integer division truncates: 1800 seconds gives 30, and 119 gives 1.
        return ObjectUtils.orElseGet(getLongSetting(settingName), () -> RequestContext.current().getServerConfig().getSessionTimeoutSeconds() / 60L);
    }

    /**
     * These four getters fall back to the server session timeout through getTimeoutMinutes.
     */
    public long getDashboardSessionTimeoutMinutes                       () { return getTimeoutMinutes("dashboard_session_timeout_minutes");                     }
    public long getChangedMobileNumberSessionTimeoutMinutes             () { return getTimeoutMinutes("changed_mobilenumber_session_timeout_minutes");          }
    public long getPasswordResetSessionTimeoutMinutes                   () { return getTimeoutMinutes("password_reset_session_timeout_minutes");                }
    public long getTempPwdAppOnboardingSessionTimeoutMinutes            () { return getTimeoutMinutes("temp_pwd_app_onboarding_session_timeout_minutes");       }
    /**
     * These two use fixed fallbacks instead, 15 and 30 minutes, whatever the server configuration
     * says.
     */
    public long getLoginOnboardingSessionTimeoutMinutes                 () { return ObjectUtils.orElseGet(getLongSetting("login_onboarding_session_timeout_minutes"), () -> 15L); }
    public long getSignaturePortalExternSessionTimeoutMinutes           () { return ObjectUtils.orElseGet(getLongSetting("signature_portal_extern_session_timeout_minutes"), () -> 30L); }

    /**
     * Each returns null when the setting is absent, so callers must handle three states.
     */
    @Nullable public Boolean getSessionHijackingPreventionUserAgent     () { return getBooleanSetting("dashboard_session_hijacking_prevention_useragent");     }
    @Nullable public Boolean getSessionHijackingPreventionIpAddress     () { return getBooleanSetting("dashboard_session_hijacking_prevention_ipaddress");     }
    @Nullable public Boolean getSessionHijackingPreventionSingleSessionOnly () { return getBooleanSetting("dashboard_session_hijacking_prevention_singlesessiononly"); }
    // @formatter:on

}
