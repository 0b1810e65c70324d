/*
 * Defines how one kind of organization configuration is handled. Subclasses name a service type,
 * the entity and DAO classes, and two sets of qualified method names: one set governs reads and
 * the other governs writes. canInheritField and canWriteField decide access to those methods from
 * an OrgInheritConfig row and from marker annotations on the handler. hasAnnotation looks up each
 * annotation once per service type and keeps the answer in a static map shared by all handlers.
 * Handler identity is its runtime class plus its service type name, and several hooks return
 * empty, pass-through or null defaults for subclasses to override.
 */
package welroren.secsignerext;

import java.lang.annotation.Annotation;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgInheritConfig;

/**
 *
 * Base handler for entities whose configuration can be inherited between organizations.
 * Access to the configured read and write methods is checked against the inheritance settings.
 *
 */
public abstract class BaseEntityHandler<T extends BusinessObject, U extends BaseDao<T>> implements Callback2<T> {

    /**
     * Keyed by service type and annotation class, not by handler class. Two handlers reporting the
     * same service type therefore share one answer, set by whichever is checked first, and entries
     * are never removed.
     */
    private static final Map<AnnotationCacheKey, Boolean> annotationCache = new ConcurrentHashMap<>();

    /**
     * These are fixed-size lists from Arrays.asList, and getOrgIdFields and getAuditFields hand
     * them out as-is. Subclasses may assign another list, but adding to or removing from these
     * lists throws UnsupportedOperationException.
     */
    protected @NotNull List<String> orgIdFieldNames = Arrays.asList("orgid");
    protected @NotNull List<String> auditFieldNames = Arrays.asList("modifiedby", "createdby");

    /**
     * Null until isEnabledInConfig first runs; after that it holds
     * newEntity().isSimpleIdentifiable() for this handler instance.
     */
    private Boolean cachedFlag; // cached

    // Checks if a given handler has a specific annotation (cached for efficiency)
    public static <T extends BusinessObject, U extends BaseDao<T>, A extends Annotation> boolean hasAnnotation(@NotNull BaseEntityHandler<T, U> self, @NotNull Class<A> annotationClass) {
        // The reflective check runs only on the first request for a key; later calls reuse the
        // stored Boolean.
        return annotationCache.computeIfAbsent(AnnotationCacheKey.of(self.getServiceType(), annotationClass), cacheKey -> {
            return Boolean.valueOf(ObjectUtils.isAnnotationPresent(self, annotationClass));
        });
    }

    public @NotNull abstract OrgInheritConfigName getServiceType();

    public String getTitleKey() {
        return null;
    }

    public String getDescriptionKey() {
        return null;
    }

    public @NotNull abstract Class<T> getEntityClass();
    public @NotNull abstract Class<U> getDtoClass();

    // Dependent DAO classes; none by default
    public @NotNull List<Class<? extends BaseDao>> getDependentClasses() {
        return Collections.<Class<? extends BaseDao>>emptyList();
    }

    // Builds new inheritance configuration for an organization
    public @NotNull OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
        // A fresh config grants nothing: both inherit flags are FALSE. For a handler without
        // @Exportable or @Auditable, canInheritField on a listed read method returns false, and so
        // does canWriteField on a listed write method.
        OrgInheritConfig entity = new OrgInheritConfig();
        entity.setOrgId(orgId);
        entity.setConfigName(getTypeName());
        entity.setVersion(1L);
        entity.setWriteInherited(Boolean.FALSE);
        entity.setReadInherited(Boolean.FALSE);
        entity.setCustomized(Boolean.FALSE);
        // type one, as TenantInheritedConfigTO uses for configs without customization
        entity.setOrgInheritTypeId(1L);
        return entity;
    }

    private final String getTypeName() {
        return this.getServiceType().getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        // Handlers are equal only when they share a runtime class and a service type name;
        // hashCode uses the same name, so equal handlers hash alike.
        return this.getTypeName().equals(((BaseEntityHandler) obj).getTypeName());
    }

    @Override
    public int hashCode() {
        return this.getTypeName().hashCode();
    }

    private final boolean isInSet(@NotNull String fieldName, @NotNull Set<String> fields) {
        return fields.contains(fieldName);
    }

    // Checks if a field is eligible for inheritance
    public boolean canInheritField(@NotNull OrgInheritConfig config, @NotNull String fieldName) {
        // Method names outside the governed set are not restricted and pass. For a listed name,
        // @Exportable denies outright; otherwise readInherited TRUE allows, and failing that the
        // write rule decides. Null flags count as false. Example: readInherited null,
        // writeInherited TRUE and no @Auditable gives true.
        if (!isInSet(fieldName, this.getInheritableFields())) {
            return true;
        }
        if (hasAnnotation(this, Exportable.class)) {
            return false;
        }
        return (Boolean.TRUE.equals(config.getReadInherited())) || this.isInheritableByConfig(config);
    }

    public boolean isInheritable() {
        return !hasAnnotation(this, Exportable.class);
    }

    public @NotNull abstract Set<String> getInheritableFields();

    // Checks if a field can be written for the given organization
    public boolean canWriteField(@NotNull OrgInheritConfig config, @NotNull String fieldName) {
        // Unlisted names pass, as in canInheritField; a listed write method is allowed only when
        // writeInherited is TRUE and the handler lacks @Auditable.
        if (!isInSet(fieldName, this.getWritableFields())) {
            return true;
        }
        return this.isInheritableByConfig(config);
    }

    private final boolean isInheritableByConfig(@NotNull OrgInheritConfig config) {
        if (hasAnnotation(this, Auditable.class)) {
            return false;
        }
        return Boolean.TRUE.equals(config.getWriteInherited());
    }

    public boolean allowsCustomization() {
        return !hasAnnotation(this, Cacheable.class);
    }

    public boolean isProtected() {
        return hasAnnotation(this, DefaultConfig.class);
    }

    public boolean isVersioned() {
        return hasAnnotation(this, SecureConfig.class);
    }

    public boolean hasMultipleTypes() {
        return hasAnnotation(this, InheritConfigTypes.class);
    }

    public @NotNull OrgInheritConfigName[] getAllTypes() {
        // Without @InheritConfigTypes the handler covers only its own service type; with it, the
        // annotation's array is returned as declared and getServiceType() is not added.
        if (!this.hasMultipleTypes()) {
            return new OrgInheritConfigName[] { this.getServiceType() };
        }
        InheritConfigTypes annotation = this.getClass().<InheritConfigTypes>getAnnotation(InheritConfigTypes.class);
        return annotation.types();
    }

    public boolean isNotRestricted() {
        return !hasAnnotation(this, Auditable.class);
    }

    public @NotNull abstract Set<String> getWritableFields();

    public @Nullable abstract T findById(@NotNull Long localtimeMillis);

    public @NotNull abstract T newEntity();

    /**
     * These defaults return empty collections, the input itself or null; callers of getMapper,
     * getComparator and findEntity must handle null unless a subclass overrides them.
     */
    public @NotNull List<T> findAllForOrg(@NotNull Long orgId, Connection connection) {
        return Collections.emptyList();
    }

    public @NotNull List<String> getOrgIdFields() {
        return this.orgIdFieldNames;
    }

    public @NotNull List<String> getAuditFields() {
        return this.auditFieldNames;
    }

    public @NotNull List<String> getExtraFields() {
        return Collections.emptyList();
    }

    public @NotNull List<String> getIgnoredFields() {
        return Collections.emptyList();
    }

    public @NotNull <V> Map<String, BiFunction<Long, V, V>> getFieldUpdaters() {
        return Collections.emptyMap();
    }

    public T prepareEntity(T templateEntry) {
        return templateEntry;
    }

    public <R> Function<T, R> getMapper() {
        return null;
    }

    public Comparator<T> getComparator() {
        return null;
    }

    public boolean isEnabledInConfig() {
        // Lazy and unsynchronized: the first call builds a throwaway entity through newEntity()
        // just to read isSimpleIdentifiable, and later calls on this instance return the stored
        // result.
        if (this.cachedFlag == null) {
            this.cachedFlag = Boolean.valueOf(this.newEntity().isSimpleIdentifiable()); // cache the value
        }
        return this.cachedFlag.booleanValue();
    }

    /**
     * Whether setting names are matched without regard to case when a setting is written
     * (OrgConfigInheritance.updateConfigSetting). Entries without an id of their own are keyed by
     * their name, and those names are case-insensitive (see OrgDashboardSettings).
     */
    public boolean getWritableFlag() {
        // True exactly when the entity is not simple identifiable, as cached by isEnabledInConfig.
        return !this.isEnabledInConfig();
    }

    public boolean requiresDedicatedHandling() {
        return hasAnnotation(this, Tenantable.class);
    }

    public boolean isTrackedChange() {
        return false;
    }

    public EntityDao<T> findEntity(@NotNull Long id, Connection connection) throws DaoException {
        return null;
    }

    public void saveEntity(@NotNull Long targetOwnerId, TenantInheritedConfigTO config, Connection connection) {
    }

    // Internal unique cache key combining service type and annotation
    private static class AnnotationCacheKey extends CacheKey {

        private OrgInheritConfigName type;

        private Class<? extends Annotation> annotationType;

        public static AnnotationCacheKey of(@NotNull final OrgInheritConfigName type, @NotNull final Class<? extends Annotation> annotationType) {
            // The supplier handed to CacheKey.getOrCreate is the only place the two fields are
            // assigned.
            return (AnnotationCacheKey) CacheKey.getOrCreate(type, annotationType, () -> {
                final AnnotationCacheKey key = new AnnotationCacheKey();
                key.type = type;
                key.annotationType = annotationType;
                return key;
            });
        }

        @Override
        protected Object[] getKeyParts() {
            return new Object[] { type, annotationType };
        }

    }

}
