package welroren.secsignerext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

/**
 * Transfer object to hold and return inherited config information from cache<br>
 */
public class OrgInheritedConfigTO extends BaseTransferObject {

    /**
     * the serial version uid
     */
    private static final long serialVersionUID = 20250414001L;

    /**
     * OrgId
     */
    private Long orgId;

    /**
     * Parent orgId
     */
    private Long parentOrgId;

    /**
     * Configs
     */
    private Map<String, TenantInheritedConfigTO> configs;

    /**
     * Constructor
     */
    public OrgInheritedConfigTO() {
    }

    /**
     * Factory method to construct and initialize a new instance of this TO.
     *
     * @param orgId The org id that owns these configs.
     * @param parentOrgId The parent org id to the orgId.
     * @param configs The collection of OrgInheritedConfig entities.
     * @return an instance of a TO.
     */
    public static OrgInheritedConfigTO create(@NotNull final Long orgId, final Long parentOrgId, @NotNull final Set<OrgInheritConfig> configs) {

        final OrgInheritedConfigTO result = new OrgInheritedConfigTO();
        result.setOrgId(orgId);
        // May be null. It is stored as given and not used when filtering the configs.
        result.setParentOrgId(parentOrgId);
        // Only entries whose org id equals orgId end up in the map; entries for other orgs are
        // dropped.
        result.setConfigs(buildConfigMap(configs, orgId));

        return result;
    }

    /**
     * Builds a map from config name to TO out of those given {@link OrgInheritConfig} entities that belong to the
     * given org.
     *
     * @param configs A collection of {@link OrgInheritConfig} entities
     * @param orgId the specific org
     * @return the config map
     */
    private static Map<String, TenantInheritedConfigTO> buildConfigMap(@NotNull final Set<OrgInheritConfig> configs, @NotNull final Long orgId) {

        // Keyed by config name. Collectors.toMap throws IllegalStateException if two matching
        // entries share a name. An empty set, or no matching entry, gives an empty map.
        return configs
            .stream()
            .filter(config -> ObjectUtils.isEqual(config.getOrgId(), orgId))
            .map(TenantInheritedConfigTO::fromOrgInheritConfig)
            .collect(Collectors.toMap(TenantInheritedConfigTO::getConfigName, Function.identity()));
    }

    /**
     * Setter for orgId
     *
     * @param orgId The orgId
     */
    public void setOrgId(final Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Setter to set parent orgId
     *
     * @param parentOrgId The parent orgId
     */
    public void setParentOrgId(final Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    /**
     * Getter to get config maps
     *
     * @return config map
     */
    @NotNull
    public Map<String, TenantInheritedConfigTO> getConfigs() {
        // Never returns null: an unset map reads as empty.
        if (this.configs == null) {
            return Collections.emptyMap();
        }
        // Read-only view, not a copy, so later changes to the stored map still show through.
        return Collections.unmodifiableMap(this.configs);
    }

    /**
     * Setter to set config maps
     *
     * @param configs the config map
     */
    public void setConfigs(final Map<String, TenantInheritedConfigTO> configs) {
        // Stores the caller's map as is. Null is allowed, and getConfigs then returns an empty
        // map.
        this.configs = configs;
    }
}
