/*
 * Supplies default signature-annotation configuration: findAllForOrg builds one default for each
 * entry of SigAnnotType.ALL_TYPES through SigAnnotationDefaults. It also gives the
 * BaseEntityHandler framework the inheritance type, the entity and DAO classes, the REST operation
 * names in its read and write sets, and an empty audit-field list. prepareEntity clears the
 * organization id on an entity before it is used.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;

/**
 * {@link DefaultConfig} class for signature annotations.
 * <p>
 * For every organization, it provides default configuration objects
 * for the annotation types listed in {@link SigAnnotType}.
 */
@DefaultConfig
public class SigAnnotationConfigService extends BaseEntityHandler<SigAnnotation, SigAnnotationDao> {
	/**
	 * Read set returned by getInheritableFields: the list and detail operations.
	 */
	@NotNull private static Set<String> readPermissions = CollectionUtils.asSet(
			"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", //$NON-NLS-1$
			"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails"); //$NON-NLS-1$
	/**
	 * Write set: update and delete only, with no create operation in it.
	 */
	@NotNull private static Set<String> writePermissions = CollectionUtils.asSet(
			"welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation", //$NON-NLS-1$
			"welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation"); //$NON-NLS-1$


	@Override
	public @NotNull OrgInheritConfigName getServiceType() {
		return OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG;
	}

	@Override
	public @NotNull Set<String> getInheritableFields() {
		return readPermissions;
	}

	@Override
	public @NotNull Set<String> getWritableFields() {
		return writePermissions;
	}

	@Override
	public SigAnnotation findById(@NotNull Long id) {
		return null;
	}

	@Override
	public @NotNull List<SigAnnotation> findAllForOrg(@NotNull Long tenantId, Connection tenantConnection) {
		Objects.requireNonNull(tenantId, () -> "Cannot get default config list for " + getServiceType() + ". TenantId is null."); //$NON-NLS-1$ //$NON-NLS-2$
		// The context is read once, before the stream, so every default in the list is built with
		// the same context and connection. With three types in ALL_TYPES, for example, the list
		// holds three defaults in that array's order.
		RequestContext ctx = RequestContext.current();
		return IntStream.of(SigAnnotType.ALL_TYPES)
				.boxed()
				.map(type -> SigAnnotationDefaults.createDefault(tenantId, type, ctx, tenantConnection))
				.collect(Collectors.toList());
	}

	@Override
	public @NotNull SigAnnotation newEntity() {
		return new SigAnnotation();
	}

	@Override
	public @NotNull List<String> getAuditFields() {
		// No fields are audited for this config, and the empty list returned is immutable.
		return Collections.emptyList();
	}

	@Override
	public SigAnnotation prepareEntity(SigAnnotation entity) {
		// A null entity is returned as it is, without error.
		if (entity == null) {
			return entity;
		}
		// The cast selects the Long parameter of setOrgId; the same object, changed in place, is
		// returned.
		entity.setOrgId((Long) null);
		return entity;
	}

	@Override
	public @NotNull Class<SigAnnotation> getEntityClass() {
		return SigAnnotation.class;
	}

	@Override
	public @NotNull Class<SigAnnotationDao> getDtoClass() {
		return SigAnnotationDao.class;
	}

}
