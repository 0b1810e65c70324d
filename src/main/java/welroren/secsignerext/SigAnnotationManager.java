package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflowContext;

/**
 * Manages SigAnnotation instances in tenants.
 *
 * Provides for each annotation type the current tenant setting and falls back to default
 * annotations when no setting is stored.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class SigAnnotationManager {

    /**
     * This field is only passed through to SigAnnotationDefaults.createDefault when a default
     * annotation is built.
     */
    @Injected
    private RequestContext annotationCache;

    @Injected
    private Connection connection;

    @Injected
    private OrgConfigInheritance configStore;

    /**
     * Passed to setNullColumns so a search matches only annotations whose WorkflowContextId is
     * null, meaning those not bound to any context.
     */
    private static final String[] contextIdColumns = new String[] {"WorkflowContextId"};


    /**
     * Fetches a service providing queries on {@link SigAnnotation} instances stored in a tenant.
     *
     * @return DAO instance providing access to annotation entries
     */
    public static SigAnnotationDao getAnnotationService() {
        // Static so the DAO can be reached without an instance. The cast assumes
        // SigAnnotationDao is registered for SigAnnotation.
        return (SigAnnotationDao) OrgConfigInheritance.getRepository(SigAnnotation.class);
    }

    /**
     * Retrieves the tenant set signature annotation used for workflow actions in a tenant,
     * without a specific processing context.
     *
     * @param signatureType type of signature to be inserted in document
     * @param orgId ID of organisation of tenant
     * @return stored annotation instance or default annotation
     *
     * @see SigAnnotationDefaults
     * @see #getAnnotationForContext(int, WorkflowContext, Long)
     */
    @NotNull
    public SigAnnotation getAnnotation(final int signatureType, @NotNull Long orgId) {
        // A null context selects the annotation stored for all processing contexts.
        return getAnnotationForContext(signatureType, null, orgId);
    }

    /**
     * Retrieves the tenant set signature annotation used for workflow actions in a tenant with
     * a specific processing context which can be null to query for the annotation used in all processing
     * contexts. Returns a default annotation when loading fails or nothing is found.
     *
     * @param signatureType type of signature to be inserted in document
     * @param context processing context to which to return the annotation or {@code null}
     *        to query for annotation shown for all processing contexts.
     * @param orgId ID of organisation of tenant
     * @return stored annotation instance or default annotation
     * @throws IllegalArgumentException if {@code context} != {@code null} and has not matching organisation ID
     *
     * @see SigAnnotationDefaults
     * @see #getAnnotation(int, Long)
     */
    @NotNull
    public SigAnnotation getAnnotationForContext(final int signatureType,
                                                 WorkflowContext context,
                                                 @NotNull Long orgId) {

        // The loader rewraps checked exceptions because the lambda cannot throw them. A
        // ServiceException or SQLException from the store is logged below, and a default is used
        // instead, so the method does not return null.
        SigAnnotation annotation = null;
        try {
            annotation = configStore.getConfigValue(orgId,
                                                    OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG,
                                                    (orgWrapper)-> {
                                                        try {
                                                            return loadAnnotation(signatureType,
                                                                                  context,
                                                                                  orgWrapper.getOrgId());
                                                        } catch (SQLException|ServiceException ex) {

                                                            throw new ConfigServiceStateException("Could not load "
                                                                                                  + "signature annotation "
                                                                                                  + "for type "
                                                                                                  + signatureType
                                                                                                  + ": " + ex.getMessage(),
                                                                                                  ex);
                                                        }

                                             },
                                             connection);

        } catch(SQLException|ServiceException ex) {
            // The failure is logged and not rethrown; the caller receives the default annotation.
            Logger.logStackTraceWithMessage(ex, "Could not load the signature annotation "
                                                + "config for type " + signatureType
                                                + ". Will return default signature "
                                                + "annotation config object.");
        }

        // A null result from the store also falls back to the default.
        if (annotation == null) {
            annotation = getDefaultAnnotation(signatureType, context, orgId);
        }
        return annotation;
    }

    /**
     * Helper that loads a persisted annotation record from the tenant.
     * If the annotation is not stored in tenant, the default annotation of that type, as returned by
     * {@link #getDefaultAnnotation(int, WorkflowContext, Long)}, is returned.
     *
     * @param signatureType type of signature to be inserted in document
     * @param context workflow context for which to get annotation or {@code null}
     * @param orgId ID of organisation of tenant
     * @return stored or default annotation
     * @throws ServiceException on query fail
     * @throws SQLException on DB fail
     * @throws NullPointerException if {@code orgId} == {@code null}
     */
    @NotNull
    private final SigAnnotation loadAnnotation(final int signatureType,
                                               WorkflowContext context,
                                               @NotNull Long orgId)
        throws ServiceException, SQLException {

        Objects.requireNonNull(orgId, "Cannot get signature annotation for type "
                                      + signatureType + ". OrgId is "
                                      + "null.");

        SigAnnotation annot = new SigAnnotation();
        annot.setOrgId(orgId);
        annot.setSigAnnotTypeId(signatureType);
        // Without the null-column criterion, a search with no context would also match annotations
        // bound to any context.
        if (context != null) {
            annot.setWorkflowContextId(context.getId());
        } else {
            // search for non-context specific annotation
            annot.setNullAttributes(contextIdColumns);
        }

        List<SigAnnotation> annotations = getAnnotationService().find(annot, connection);
        // The default is built in memory and is not persisted.
        if (annotations.isEmpty()) {
            // fallback to the default annotation
            return getDefaultAnnotation(signatureType, context, orgId);
        }
        // If several records match, the first one returned is used; no ordering is set on the
        // pattern.
        return annotations.get(0);
    }

    /**
     * Loads a signature annotation with a fixed ID.
     *
     * @param annotConfigId ID of SigAnnotation record to load
     * @param orgId organisation ID of the record to load
     * @return record retrieved from DB
     * @throws SQLException on query fail
     * @throws ServiceException on query fail
     * @throws RestException on failure
     */
    public SigAnnotation getAnnotationByOrgAndId(@NotNull Long annotConfigId, @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // The cast assumes the store returns a SigAnnotation for the annotation config name.
        return (SigAnnotation) configStore.getConfigById(annotConfigId, orgId,
                                                         OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG,
                                                         connection);
    }

    /**
     * Retrieves an annotation with default values for a given signature type in a context.
     *
     * @param signatureType type of signature to be inserted in document
     * @param context workflow context for which to get annotation or {@code null}
     * @param orgId ID of organisation of tenant
     * @return annotation configuration instance
     * @throws NullPointerException if {@code orgId} == {@code null}
     * @throws IllegalArgumentException if {@code context} != {@code null} and has not matching organisation ID
     *
     * @see SigAnnotation
     * @see SigAnnotationDefaults
     */
    @NotNull
    public SigAnnotation getDefaultAnnotation(final int signatureType,
                                              WorkflowContext context,
                                              @NotNull Long orgId) {

        Objects.requireNonNull(orgId, "Cannot get default signature annotations for type. OrgId is null.");

        // The context must belong to orgId. This is checked before a default is built, so no
        // default is created for a foreign context.
        if (context != null && !Objects.equals(context.getOrgId(), orgId)) {
            throw new IllegalArgumentException("Cannot get signature annotations for org. The given context belongs "
                                               + "to a different org.");
        }

        // A new default is built on each call. The context ID set afterwards ties the default to
        // the same context as the lookup.
        SigAnnotation annotation = SigAnnotationDefaults.createDefault(orgId, signatureType, annotationCache,
                                                                       connection);
        if (context != null) {
            annotation.setWorkflowContextId(context.getId());
        }
        return annotation;
    }

    /**
     * Retrieves currently set signature annotations for all signature types and in a context.
     * Types without a stored annotation get a default annotation.
     *
     * @param orgId ID of organisation of tenant to query for annotations
     * @param context workflow context for which to get annotation or {@code null}
     * @return map with signature types and matching annotation configs
     * @throws SQLException on query fail
     * @throws ServiceException on query fail
     * @throws RestException on failure
     * @throws NullPointerException if {@code orgId} == {@code null}
     * @throws IllegalArgumentException if {@code context} != {@code null} and has not matching organisation ID
     *
     * @see SigAnnotType
     */
    public Map<Integer, SigAnnotation> getAnnotationMap(@NotNull Long orgId, WorkflowContext context)
        throws SQLException, ServiceException, RestException {

        // Types that have no stored annotation in this org and context receive in-memory defaults.
        return buildAnnotationMap(listAnnotations(orgId, context), context, orgId);
    }

    /**
     * Retrieves currently set signature annotations in a context.
     *
     * @param orgId ID of organisation of tenant to query for annotations
     * @param context workflow context for which to get annotation or {@code null}
     * @return list with signature annotation instances
     * @throws ServiceException on query fail
     * @throws SQLException on query fail
     * @throws RestException on failure
     * @throws NullPointerException if {@code orgId} == {@code null}
     * @throws IllegalArgumentException if {@code context} != {@code null} and has not matching organisation ID
     */
    public List<SigAnnotation> listAnnotations(@NotNull Long orgId, WorkflowContext context)
        throws ServiceException, SQLException, RestException {

        Objects.requireNonNull(orgId, "Cannot get signature annotations for org. OrgId is null.");

        // The same ownership rule as getDefaultAnnotation applies, so listing and default building
        // reject the same inputs.
        if (context != null && !Objects.equals(context.getOrgId(), orgId)) {
            throw new IllegalArgumentException("Cannot get signature annotations for org. The given context belongs "
                                               + "to a different org.");
        }

        SigAnnotation annotation = new SigAnnotation();
        annotation.setOrgId(orgId);
        // Either the context ID or the null context column is set, so context-bound and
        // context-free annotations are never mixed in one result.
        if (context != null) {
            annotation.setWorkflowContextId(context.getId());
        } else {
            // search for non-context specific annotation
            annotation.setNullAttributes(contextIdColumns);
        }

        // Uses the config store's pattern lookup, whereas loadAnnotation queries the DAO directly.
        return configStore.getConfigListByPattern(orgId, OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG, annotation,
                                                  connection);
    }

    /**
     * Persists a new signature annotation configuration.
     *
     * @param annotation annotation configuration instance to store
     * @param orgId ID of organisation of {@code annotation}
     * @throws SQLException on storage fail
     * @throws ServiceException on storage fail
     * @throws RestException on failure
     */
    public void storeAnnotation(@NotNull SigAnnotation annotation, @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // Inserts a new record; copyAnnotation updates an existing one by ID.
        configStore.insertConfig(orgId, OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG, annotation, connection);
    }

    /**
     * Stores the values of {@code source} for the annotation configuration identified by {@code annotConfigId}.
     *
     * @param annotConfigId ID of the annotation configuration
     * @param source annotation configuration values to store
     * @param orgId ID of organisation of the annotation configuration
     * @throws SQLException on storage fail
     * @throws ServiceException on storage fail
     * @throws RestException on failure
     */
    public void copyAnnotation(@NotNull Long annotConfigId, @NotNull SigAnnotation source, @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // updateConfigById takes orgId before the record ID.
        configStore.updateConfigById(orgId, annotConfigId, source, OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG,
                                     connection);
    }

    /**
     * Removes persisted annotations matching {@code annotation} from tenant database together with
     * their associated option records.
     *
     * @param annotation annotation configuration pattern to delete
     * @param orgId ID of organisation of annotation to delete
     * @return number of deleted annotation configurations
     * @throws SQLException on storage fail
     * @throws ServiceException on DB fail
     * @throws RestException on failure
     * @throws NullPointerException if {@code annotation} == {@code null}
     */
    public long deleteAnnotation(@NotNull SigAnnotation annotation, @NotNull Long orgId)
        throws ServiceException, SQLException, RestException {

        // Rejects a null pattern before anything is loaded or deleted.
        Objects.requireNonNull(annotation, "Cannot delete signature annotation. SigAnnotation is null.");

        // load matching config entries
        List<SigAnnotation> configEntries = configStore.getConfigListByPattern(orgId,
                                                                               OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG,
                                                                               annotation,
                                                                               connection);
        // With no match, nothing is deleted, not even option records, and the result is 0.
        if (configEntries.isEmpty()) {
            return 0L;
        }

        // remove assigned options
        AnnotationOptionsDao optionsDao = DaoFactory.getDao(AnnotationOptionsDao.class);
        // Options are removed one annotation ID at a time, using the IDs loaded above, before the
        // annotation records themselves are deleted.
        for (SigAnnotation config : configEntries) {
            optionsDao.deleteByAnnotationId(config.getId(), connection);
        }

        // Deletes with the same pattern that selected the entries whose options were removed.
        return configStore.deleteConfig(orgId, OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG, annotation,
                                        connection);
    }

    /**
     * Deletes the annotation configurations of a workflow context stored in the tenant of an organisation.
     *
     * @param contextId ID of the workflow context of the annotations to delete
     * @param orgId ID of organisation of tenant to delete data from
     * @return number of deleted annotation configurations
     * @throws ServiceException on storage fail
     * @throws SQLException on storage fail
     * @throws RestException on failure
     */
    public long deleteAnnotationsByOrg(@NotNull Long contextId, @NotNull Long orgId)
        throws ServiceException, SQLException, RestException {

        // Despite the method name, the pattern also restricts the deletion to one workflow context
        // of the org.
        SigAnnotation annotation = new SigAnnotation();
        annotation.setWorkflowContextId(contextId);
        annotation.setOrgId(orgId);

        return configStore.deleteConfig(orgId, OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG, annotation,
                                        connection);
    }

    /**
     * Retrieves all stored annotations for an organisation ID.
     *
     * @param orgId organisation ID that defined the annotations
     * @return list of search results
     * @throws ServiceException on DB query error
     * @throws SQLException on DB query error
     * @throws RestException on failure
     */
    public List<SigAnnotation> listAnnotationsByOrg(@NotNull Long orgId)
        throws ServiceException, SQLException, RestException {

        // Only the org ID is set, so annotations of every context and type are listed.
        final SigAnnotation pattern = new SigAnnotation();
        pattern.setOrgId(orgId);

        return configStore.getConfigListByPattern(orgId, OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG, pattern,
                                                  connection);
    }

    /**
     * Inserts an instance of SigAnnotation in DB using the annotation service.
     *
     * @param signatureAnnot annotation config record to be stored
     * @param orgId target organisation ID organisation to use for storage
     * @throws SQLException if DB insert fails
     * @throws ServiceException on storage fail
     * @throws RestException on failure
     *
     * @see SigAnnotation
     */
    public void insertAnnotationInstance(@NotNull SigAnnotation signatureAnnot,
                                         @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // The store calls back to perform the insert. Checked exceptions from the DAO are
        // rewrapped because the callback cannot throw them.
        configStore.insertConfigWith(orgId,
                                     OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG,
                                     signatureAnnot,
                                     (orgWrapper, record)-> {
                                         try {
                                             getAnnotationService().insert(record,
                                                                           orgWrapper.getOrgId(),
                                                                           connection);
                                         } catch (SQLException|ServiceException ex) {

                                             throw new ConfigServiceStateException("Cannot insert signature "
                                                                                   + "annotation instance: "
                                                                                   + ex.getMessage(), ex);
                                         }

                                              },
                                     connection);
    }

    /**
     * Updates the values of a signature annotation using the annotation service.
     *
     * @param signatureAnnot annotation config record to be stored
     * @param orgId target organisation ID organisation to use for storage
     * @throws SQLException if DB update fails
     * @throws ServiceException on storage fail
     * @throws RestException on failure
     *
     * @see SigAnnotation
     */
    public void updateAnnotationInstance(@NotNull SigAnnotation signatureAnnot,
                                         @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        configStore.updateConfigUsing(orgId,
                                      OrgInheritConfigName.SIGNATURE_ANNOTATION_CONFIG,
                                      signatureAnnot,
                                      (orgWrapper, newValue)-> {
                                          try {
                                              getAnnotationService().update(newValue,
                                                                            orgWrapper.getOrgId(),
                                                                            connection);
                                              // Reports 1 whatever number of rows the update
                                              // touched.
                                              return 1L;
                                          } catch (SQLException|ServiceException ex) {
                                              throw new ConfigServiceStateException(ex.getMessage(), ex);
                                          }

                                               },
                                      connection);
    }

    /**
     * Retrieves the set or default dimension attributes for the annotation region.
     *
     * @param annotation signature annotation to inspect
     * @return new instance with values from specified annotation configuration
     */
    public static IntDimension getAnnotationDimensions(@NotNull SigAnnotation annotation) {
        // Each unset dimension gets its default on its own. For example, width 300 with a null
        // height gives 300 x 70, and both null give 220 x 70.
        Objects.requireNonNull(annotation, "Cannot get dimension set in signature annotation config. "
                                           + "SigAnnotConfig is null.");
        // default width
        final int width = annotation.getWidth() == null ?
            220 : annotation.getWidth();

        // default height
        final int height = annotation.getHeight() == null ?
            70 : annotation.getHeight();

        return new IntDimension(width, height);
    }


    // ==================== annotation image utilities ====================


    /**
     * Converts an annotation to a flat map. Images are Base64 encoded and stored
     * together with their detected MIME types.
     *
     * @param annotation annotation instance to convert
     * @return flat map representation of object
     *
     * @see SigAnnotation
     */
    public static Map<String, Object> toTemplateMap(@NotNull SigAnnotation annotation) {
        // Starts from the generic field map; the entries put below add to or replace keys in it.
        final Map<String, Object> defaults = BaseDao.toMap(annotation);
        defaults.put("sigannotationid", annotation.getId());
        defaults.put("sigannottypeid", annotation.getSigAnnotTypeId());

        // image stored as binary data
        if (annotation.getSignerIcon() != null) {
            // Images are Base64-encoded, and the MIME type is detected from the raw bytes before
            // encoding.
            final byte[] imageData = annotation.getSignerIcon();
            final String dataAsBase64 = Base64Util.encode(imageData);

            // convert or keep image & mime type as property values
            defaults.put("signericonimg", dataAsBase64);
            defaults.put("signericonimgmimetype", MimeTypeResolver.detectMimeType(imageData));
        }
        else {
            // Both keys are present with null values when no image is set, so every map carries
            // the same keys.
            defaults.put("signericonimg", null);
            defaults.put("signericonimgmimetype", null);
        }

        // background image
        if (annotation.getBackgroundImage() != null) {
            final byte[] bgdImageData = annotation.getBackgroundImage();
            final String dataAsBase64 = Base64Util.encode(bgdImageData);

            // convert or keep image and mime type as property values
            defaults.put("backgroundimg", dataAsBase64);
            defaults.put("backgroundimgmimetype", MimeTypeResolver.detectMimeType(bgdImageData));
        }
        else {
            // Same keys-with-null rule for the background image.
            defaults.put("backgroundimg", null);
            defaults.put("backgroundimgmimetype", null);
        }

        return defaults;
    }


    // ==================== generic services ====================


    /**
     * Builds a map from a list of signature annotation records. Inserts signature annotation instances
     * with default values for all signature annotation types which are not covered by the given list.
     *
     * @param annotations list of signature annotations to process
     * @param context workflow context to use for retrieving signature annotation for processing context. Can be null.
     * @param orgId ID of organisation of tenant
     * @return map with signature annotation instances for all available types
     * @throws NullPointerException if {@code orgId} == {@code null}
     * @throws IllegalArgumentException if {@code context} != {@code null} and has not matching organisation ID
     */
    private final Map<Integer, SigAnnotation> buildAnnotationMap(List<SigAnnotation> annotations,
                                                                 WorkflowContext context,
                                                                 @NotNull Long orgId) {

        // When several annotations share a type, putIfAbsent keeps the first one in list order.
        final Map<Integer, SigAnnotation> temp = new HashMap<>();
        for (SigAnnotation annotation : annotations) {
            temp.putIfAbsent(annotation.getSigAnnotTypeId(), annotation);
        }

        // A default is built only for types still missing from the map. Types present in the list
        // but absent from ALL_TYPES stay in the result.
        for (int type : SigAnnotType.ALL_TYPES) {
            temp.computeIfAbsent(type, (key)-> getDefaultAnnotation(type, context, orgId));
        }

        return temp;
    }

    /**
     * Counts the annotation configurations stored for an organisation.
     *
     * @param orgId ID of the organisation of the tenant
     * @return number of stored annotation configurations
     * @throws ServiceException on DB fail
     * @throws SQLException on DB fail
     */
    public long countAnnotations(@NotNull Long orgId)
        throws ServiceException, SQLException {

        final SigAnnotation pattern = new SigAnnotation();
        pattern.setOrgId(orgId);

        return getAnnotationService().find(pattern, connection).size();
    }


    // ==================== annotation maps for the signature portal ====================


    /**
     * Map keys of the signer icon in {@link #toTemplateMap(SigAnnotation)}: the raw bytes and their
     * Base64 form with MIME type.
     */
    private static final String[] iconKeys = new String[] {"signericon", "signericonimg", "signericonimgmimetype"};

    /**
     * Removes the signer icon entries from an annotation map built by {@link #toTemplateMap(SigAnnotation)}.
     *
     * @param annotationMap annotation map to strip, changed in place
     * @return the same map
     */
    public static Map<String, Object> removeIcons(Map<String, Object> annotationMap) {
        if (annotationMap != null) {
            for (String key : iconKeys) {
                annotationMap.remove(key);
            }
        }
        return annotationMap;
    }

    /**
     * The annotation type used for a workflow action type: the signature group of the action, or
     * the group of the initials action (24) when the annotation is wanted for initials.
     */
    private static int annotationTypeFor(int actionTypeId, boolean forInitials) {
        return WorkflActionTypeDao.getSignatureGroup(forInitials ? 24 : actionTypeId);
    }

    /**
     * Retrieves the annotation of a signature annotation type in a context as flat map.
     *
     * @param signatureType type of signature to be inserted in document
     * @param context workflow context for which to get annotation or {@code null}
     * @param orgId ID of organisation of tenant
     * @return flat map of the stored or default annotation
     *
     * @see #getAnnotationForContext(int, WorkflowContext, Long)
     */
    public Map<String, Object> getAnnotationSettings(final int signatureType, WorkflowContext context,
                                                     @NotNull Long orgId) {
        return toTemplateMap(getAnnotationForContext(signatureType, context, orgId));
    }

    /**
     * Retrieves the annotation used for a workflow action type, without a processing context.
     *
     * @param actionTypeId ID of the workflow action type
     * @param includeIcons whether the signer icon is included
     * @param forInitials whether the annotation for initials is wanted
     * @param orgId ID of organisation of tenant
     * @return flat map of the stored or default annotation
     */
    public Map<String, Object> getAnnotationDetails(@NotNull Long actionTypeId, boolean includeIcons,
                                                    boolean forInitials, @NotNull Long orgId) {
        final Map<String, Object> annotationMap =
            getAnnotationSettings(annotationTypeFor(actionTypeId.intValue(), forInitials), null, orgId);
        annotationMap.put("wflactiontypeid", actionTypeId);
        return includeIcons ? annotationMap : removeIcons(annotationMap);
    }

    /**
     * Retrieves the annotations used for every signing workflow action type in a context, by
     * action type ID.
     *
     * @param context workflow context for which to get annotations or {@code null}
     * @param includeIcons whether the signer icons are included
     * @param forInitials whether the annotations for initials are wanted
     * @param orgId ID of organisation of tenant
     * @return map of action type ID to flat annotation map
     * @throws IllegalArgumentException if {@code context} != {@code null} and has not matching organisation ID
     */
    public Map<String, Object> getActionAnnotations(WorkflowContext context, boolean includeIcons,
                                                    boolean forInitials, @NotNull Long orgId) {
        final Map<String, Object> result = new LinkedHashMap<>();
        for (int actionTypeId : WorkflActionTypeDao.signatureTypes) {
            final Map<String, Object> annotationMap =
                getAnnotationSettings(annotationTypeFor(actionTypeId, forInitials), context, orgId);
            annotationMap.put("wflactiontypeid", Long.valueOf(actionTypeId));
            result.put(String.valueOf(actionTypeId), includeIcons ? annotationMap : removeIcons(annotationMap));
        }
        return result;
    }

    /**
     * Lists the signature positions placed on the documents of a portfolio, by ID of the document
     * annotation.
     *
     * @param portfolioId ID of the portfolio
     * @param portfolioStepId ID of the portfolio step or {@code null} for the positions of all steps
     * @return map of annotation ID to signature placement map
     * @throws SQLException on query fail
     * @throws ServiceException if a stored signature position cannot be decoded
     * @throws RestException on failure
     *
     * @see PortfolioSigAnnotDao#toDocumentAnnotMap(WflPfDocSigAnnot)
     */
    public Map<String, Object> getAnnotationList(@NotNull Long portfolioId, Long portfolioStepId)
        throws SQLException, ServiceException, RestException {

        Objects.requireNonNull(portfolioId, "Cannot list signature annotations of portfolio. PortfolioId is null.");
        final PortfolioSigAnnotDao annotDao = DaoFactory.getDao(PortfolioSigAnnotDao.class);
        final List<WflPfDocSigAnnot> annots;
        if (portfolioStepId != null) {
            annots = annotDao.listAnnotsByPortfolioStep(portfolioId, portfolioStepId, connection);
        } else {
            final WflPfDocSigAnnot template = new WflPfDocSigAnnot();
            template.setWorkflPortfolioId(portfolioId);
            annots = annotDao.findMatching(template, connection);
        }

        final Map<String, Object> result = new LinkedHashMap<>();
        for (WflPfDocSigAnnot annot : annots) {
            result.put(String.valueOf(annot.getId()), PortfolioSigAnnotDao.toDocumentAnnotMap(annot));
        }
        return result;
    }

}
