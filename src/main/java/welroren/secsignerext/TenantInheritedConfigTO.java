package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

/**
 * Transfer object to hold and return inherited config information from cache<br>
 */
public class TenantInheritedConfigTO extends BaseTransferObject implements ConfigView {

    /**
     * the serial version uid
     */
    private static final long serialVersionUID = 20250731001L;

    /**
     * The org id
     */
    @NotNull
    private final Long orgId;

    /**
     * The config name
     */
    @NotNull
    private final String configName;

    /**
     * Inheritance type value
     */
    @NotNull
    private final Long inheritanceType;

    /**
     * Visible flag
     */
    @NotNull
    private final Boolean visible;

    /**
     * Inheritable flag
     */
    @NotNull
    private final Boolean inheritable;

    /**
     * Customization allowed flag
     */
    @NotNull
    private final Boolean customizable;

    /**
     * Editable flag
     */
    @NotNull
    private final Boolean editable;

    /**
     * Not restricted flag
     */
    @NotNull
    private final Boolean notRestricted;

    /**
     * Protected flag
     */
    @NotNull
    private final Boolean protectedFlag;

    /**
     * Versioned flag
     */
    @NotNull
    private final Boolean versioned;

    /**
     * Multiple types flag
     */
    @NotNull
    private final Boolean multipleTypes;

    /**
     * Title key
     */
    private final String titleKey;

    /**
     * Description key
     */
    private final String descriptionKey;

    /**
     * Factory method to construct and initialize a new instance of this TO.
     *
     * @param orgId_ The org id.
     * @param config The configuration name.
     * @param attrMapView All attributes given through a Map
     * @return an instance of a TenantInheritedConfigTO.
     */
    @NotNull
    public static TenantInheritedConfigTO fromMap(@NotNull final Long orgId_, @NotNull final String config, final Map<String, Object> attrMapView) {

        // A missing or null "inheritancetype" entry defaults to 1, supplied only when needed.
        // visible and editable are read from the same map.
        return new TenantInheritedConfigTO(orgId_, config,
            ObjectUtils.defaultIfNullSupplied(MapUtils.firstPresent(attrMapView, "inheritancetype"), () -> 1L),
            MapUtils.getBoolean(attrMapView, "visible"), MapUtils.getBoolean(attrMapView, "editable"));
    }

    /**
     * Factory method to construct and initialize a new instance of this TO.
     *
     * @param config The configuration object.
     * @return an instance of a TenantInheritedConfigTO.
     */
    @NotNull
    public static TenantInheritedConfigTO fromOrgInheritConfig(@NotNull final OrgInheritConfig config) {
        // Copies the entity's five values. All other flags are looked up in the constructor from
        // the config name.
        return new TenantInheritedConfigTO(config.getOrgId(),
            config.getConfigName(),
            config.getOrgInheritTypeId(),
            config.getVisible(),
            config.getEditable());
    }

    /**
     * Constructor
     *
     * @param orgId The org id
     * @param configName Config name
     * @param inheritanceType The inheritance type of this config
     * @param visible Flag indicating if this config should be visible or not
     * @param editable Flag indicating if this config should be editable or not
     */
    public TenantInheritedConfigTO(@NotNull final Long orgId, @NotNull final String configName, @NotNull final Long inheritanceType,
        @NotNull final Boolean visible, @NotNull final Boolean editable) {

        // configName is checked before the cache lookup that depends on it.
        this.orgId = Objects.requireNonNull(orgId, "Cannot create TenantInheritedConfigTO. OrgId is null.");
        this.configName = Objects.requireNonNull(configName, "Cannot create TenantInheritedConfigTO. Config name is null.");

        // Stored as passed; the constructor does not check these two for null.
        this.visible = visible;
        this.editable = editable;
        // The remaining flags and the title and description keys come from the cache entry for
        // this config name, not from the arguments.
        final BaseEntityHandler cache = OrgTenantUtils.getCache(OrgInheritConfigName.fromName(configName));
        this.notRestricted = cache.isNotRestricted();
        this.inheritable = cache.isInheritable();
        this.customizable = cache.allowsCustomization();
        this.protectedFlag = cache.isProtected();
        this.versioned = cache.isVersioned();
        this.multipleTypes = cache.hasMultipleTypes();
        this.titleKey = cache.getTitleKey();
        this.descriptionKey = cache.getDescriptionKey();

        // Configs that cannot be customized always use inheritance type one
        if (!cache.allowsCustomization()) {
            this.inheritanceType = 1L;
        } else {
            // Only customizable configs must supply a type, and null fails here. For other configs
            // the argument is ignored and may be null.
            this.inheritanceType = Objects.requireNonNull(inheritanceType, "Cannot create TenantInheritedConfigTO. Inheritance type is null.");
        }
    }

    @Override
    public int hashCode() {
        // Based on configName alone, which the constructor guarantees is non-null.
        return configName.hashCode();
    }

    /**
     * Getter to get config name
     *
     * @return config name
     */
    @NotNull
    public String getConfigName() {
        return configName;
    }

    /**
     * Getter for inheritance type
     *
     * @return inheritance type
     */
    @NotNull
    public Long getInheritanceType() {
        // Always 1 for configs that do not allow customization.
        return inheritanceType;
    }

    /**
     * Getter for visible flag
     *
     * @return visible flag
     */
    @NotNull
    public Boolean getVisible() {
        return visible;
    }

    /**
     * Getter for editable flag
     *
     * @return editable flag
     */
    @NotNull
    public Boolean getEditable() {
        return editable;
    }

    /**
     * Returns if inheritance type is three
     *
     * @return true/false
     */
    public boolean isInheritanceTypeThree() {

        // The constructor always assigns a non-null type, so unboxing here does not throw for
        // constructed instances.
        return inheritanceType.longValue() == 3L;
    }

    /**
     * Returns if inheritance type is two
     *
     * @return true/false
     */
    public boolean isInheritanceTypeTwo() {

        return inheritanceType.longValue() == 2L;
    }

    /**
     * Returns if inheritance type is one
     *
     * @return true/false
     */
    public boolean isInheritanceTypeOne() {

        return inheritanceType.longValue() == 1L;
    }
}
