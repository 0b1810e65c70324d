package welroren.secsignerext;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;

/**
 * Manage the organization config for IdProfiles
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class IdProfileConfigService {

    @Injected private Connection connection;
    @Injected private OrgConfigInheritance orgConfigInheritance;

    /**
     * Retrieves the {@link IdProfileConf} of the provided {@code orgId}.
     *
     * @param orgId ID of the organization.
     * @return Matching {@link IdProfileConf} for given organization.
     * @throws SQLException If the query fails.
     * @throws ServiceException If the query fails.
     */
    public IdProfileConf getIdProfileConf(@NotNull Long orgId) throws SQLException, ServiceException {
        // This reads the stored config for the org. findIdProfileConf is the variant that returns
        // a default instead.
        return (IdProfileConf) orgConfigInheritance.getConfigByOrg(orgId, OrgInheritConfigName.IDPROFILE_CONFIG, connection);
    }

    /**
     * Finds the {@link IdProfileConf} for the provided {@code orgId}, returns
     * a default one if it is not set.
     *
     * @param orgId ID of the organization
     * @return Matching or default {@link IdProfileConf} for given {@code orgId}
     */
    public IdProfileConf findIdProfileConf(@NotNull Long orgId) {
        return (IdProfileConf) orgConfigInheritance.getDefaultConfig(orgId, OrgInheritConfigName.IDPROFILE_CONFIG, connection);
    }

    /**
     * Builds an {@link IdProfileConf} from {@code newValues}, persists it for the given
     * {@code orgId} and returns the stored configuration.
     *
     * @param newValues Values that should be set.
     * @param orgId ID of the organization for which to set the new values.
     * @param userId ID of user setting the new values.
     * @return The new {@link IdProfileConf} for the given {@code orgId}.
     * @throws SQLException If retrieving/storing the config fails.
     * @throws ServiceException If retrieving/storing the config fails.
     * @throws RestException If retrieving/storing the config fails.
     */
    public IdProfileConf updateIdProfileConf(@NotNull Map<String, Object> newValues,
                                             @NotNull Long orgId, @NotNull Long userId)
            throws SQLException, ServiceException, RestException {
        // newConf starts from defaults, so keys missing from newValues reset their fields. The
        // update replaces the whole config rather than merging into it.
        IdProfileConf conf = buildIdProfileConf(newValues, orgId, userId);

        // The config is re-fetched after the write so that the caller sees what getConfigByOrg
        // returns for the org.
        orgConfigInheritance.updateOrgConfig(orgId, OrgInheritConfigName.IDPROFILE_CONFIG, conf, connection);

        // Re-fetch the IdProfileConf for the given organization
        return getIdProfileConf(orgId);
    }


    /**
     * Create a new {@link IdProfileConf} and set all fields to contain the values that are set in {@code newValues}
     *
     * @param newValues the values the {@link IdProfileConf} will be initialized with.
     * @param orgId the id of the organization for which the conf will be saved.
     * @param userId is used to fill in the field modifiedBy
     * @return the new {@link IdProfileConf}
     */
    @NotNull
    private final IdProfileConf buildIdProfileConf(@NotNull Map<String, Object> newValues,  @NotNull Long orgId,  @NotNull Long userId) {
        IdProfileConf newConf = new IdProfileConf();
        newConf.setOrgId(orgId);
        newConf.setDateChanged(new Date());
        newConf.setModifiedBy(userId);
        // Defaults are applied first, and newValues then overrides only the fields it names.
        newConf.setAllFieldsToDefaults();

        Map<String, Method> methods = BaseDao.getSetterMethods(newConf);

        // Set each field of newConf whose setter matches a key in newValues
        for (String field : newValues.keySet()) {
            // Lookup is by the lowercased key, so caller keys match regardless of case. Keys
            // without a setter are skipped without notice.
            String fieldName = field.toLowerCase();
            Method setMethod = methods.get(fieldName);

            if (setMethod != null) {
                try {
                    Object value = newValues.get(field);
                    // Only Long values for fields starting with "index" go through
                    // convertIndexValue. Fields ending in "def", "defaul" or "default", the
                    // suffixes the getters use, go through convertDefaultValue. A null value
                    // throws here and is caught below.
                    if (value.getClass() == Long.class && fieldName.startsWith("index")) {
                        setMethod.invoke(newConf, ObjectUtils.convertIndexValue(value));
                    } else if (fieldName.endsWith("def") || fieldName.endsWith("defaul") || fieldName.endsWith("default")) {
                        setMethod.invoke(newConf, ObjectUtils.convertDefaultValue(value));
                    } else {
                        setMethod.invoke(newConf, value);
                    }
                } catch (Exception e) {
                    // A failing key is logged and skipped, and that field keeps its default. The
                    // remaining keys are still applied, and no exception reaches the caller.
                    Logger.logStackTrace(e);
                }
            }
        }

        // prepareForSave runs only after all setters, so it sees the final values.
        BaseDao.prepareForSave(newConf);

        return newConf;
    }


    /**
     * Delete the {@link welroren.user.bo.IdProfileConf} of the given {@code orgId}.
     *
     * @param orgId ID of the organization for which the conf is deleted.
     * @return number of updated rows.
     * @throws ServiceException If db query fails.
     * @throws SQLException If db query fails.
     */
    public long deleteIdProfileConf(@NotNull Long orgId) throws ServiceException, SQLException {
        // The return value is the number of rows affected.
        return orgConfigInheritance.deleteByOrg(orgId, OrgInheritConfigName.IDPROFILE_CONFIG, connection);
    }

    /**
     * Check if the editable field of the configuration is set to
     * false for the specific field in {@code idProfile} if so, set the value
     * to the default value of the configuration.
     *
     * @param orgId ID of the organization whose configuration is applied
     * @param idProfile the profile whose visibility values are replaced
     * @throws SQLException if loading the configuration fails
     * @throws ServiceException if loading the configuration fails
     * @throws RestException if loading the configuration fails
     */
    public void applyConfigVisibility(@NotNull Long orgId, @NotNull IdProfile idProfile)
            throws SQLException, RestException, ServiceException {
        Objects.requireNonNull(orgId, "replaceIdProfileVisibiltyValuesWithConfigValues: orgId must not be null");
        Objects.requireNonNull(idProfile, "replaceIdProfileVisibiltyValuesWithConfigValues: idProfile must not be null");

        // The config is loaded once, and each field pair below is checked against it. Only the
        // in-memory idProfile is changed; nothing is saved here.
        IdProfileConf idProfileConf = getIdProfileConf(orgId);

        // equals(false) holds only for Boolean.FALSE. A null edit flag throws NullPointerException
        // instead of counting as not editable. When the flag is true, the profile's own value
        // stays.
        if (idProfileConf.getTitleVisibEdit().equals(false)) {
            idProfile.setTitleVisib(idProfileConf.getTitleVisibDefault());
        }
        if (idProfileConf.getNobiliTitVisibEdit().equals(false)) {
            idProfile.setNobiliTitVisib(idProfileConf.getNobiliTitVisibDef());
        }
        if (idProfileConf.getLanguageVisibEdit().equals(false)) {
            idProfile.setLanguageVisib(idProfileConf.getLanguageVisibDef());
        }
        if (idProfileConf.getFirstNameVisibEdit().equals(false)) {
            idProfile.setFirstNameVisib(idProfileConf.getFirstNameVisibDef());
        }
        if (idProfileConf.getMiddleNameVisiEdit().equals(false)) {
            idProfile.setMiddleNameVisi(idProfileConf.getMiddleNameVisiDef());
        }
        if (idProfileConf.getLastNameVisibEdit().equals(false)) {
            idProfile.setLastNameVisib(idProfileConf.getLastNameVisibDef());
        }
        if (idProfileConf.getBirthDateVisibEdit().equals(false)) {
            idProfile.setBirthDateVisib(idProfileConf.getBirthDateVisibDef());
        }
        if (idProfileConf.getBirthPlaceVisiEdit().equals(false)) {
            idProfile.setBirthPlaceVisi(idProfileConf.getBirthPlaceVisiDef());
        }
        if (idProfileConf.getBirthCntryVisiEdit().equals(false)) {
            idProfile.setBirthCntryVisi(idProfileConf.getBirthCntryVisiDef());
        }
        if (idProfileConf.getEmailAddrVisibEdit().equals(false)) {
            idProfile.setEmailAddrVisib(idProfileConf.getEmailAddrVisibDef());
        }
        if (idProfileConf.getMbilPhnNrVisiEdit().equals(false)) {
            idProfile.setMbilPhnNrVisi(idProfileConf.getMbilPhnNrVisiDef());
        }
        if (idProfileConf.getLandlineNrVisiEdit().equals(false)) {
            idProfile.setLandlineNrVisi(idProfileConf.getLandlineNrVisiDef());
        }
        if (idProfileConf.getPositionVisibEdit().equals(false)) {
            idProfile.setPositionVisib(idProfileConf.getPositionVisibDef());
        }
        if (idProfileConf.getDepartmentVisiEdit().equals(false)) {
            idProfile.setDepartmentVisi(idProfileConf.getDepartmentVisiDef());
        }
        if (idProfileConf.getCompanyNamVisiEdit().equals(false)) {
            idProfile.setCompanyNamVisi(idProfileConf.getCompanyNamVisiDef());
        }
        if (idProfileConf.getSalutationVisiEdit().equals(false)) {
            // The getter names do not follow a single pattern (Def, Default, Defaul,
            // VisibDefault). Each pair is matched as written, so renaming one side needs a check
            // here.
            idProfile.setSalutationVisi(idProfileConf.getSalutVisibDefault());
        }
        if (idProfileConf.getMailSalutVisibEdit().equals(false)) {
            idProfile.setMailSalutVisib(idProfileConf.getMailSalutVisiDef());
        }
        if (idProfileConf.getAddress1VisibEdit().equals(false)) {
            idProfile.setAddress1Visib(idProfileConf.getAddress1VisibDef());
        }
        if (idProfileConf.getAddress2VisibEdit().equals(false)) {
            idProfile.setAddress2Visib(idProfileConf.getAddress2VisibDef());
        }
        if (idProfileConf.getCoVisibilityEdit().equals(false)) {
            idProfile.setCoVisibility(idProfileConf.getCoVisibDefault());
        }
        if (idProfileConf.getAttrAddt1VisiEdit().equals(false)) {
            idProfile.setAttrAddt1Visi(idProfileConf.getAttrAddt1VisiDef());
        }
        if (idProfileConf.getAttrAddt2VisiEdit().equals(false)) {
            idProfile.setAttrAddt2Visi(idProfileConf.getAttrAddt2VisiDef());
        }
        if (idProfileConf.getCityVisibilityEdit().equals(false)) {
            idProfile.setCityVisibility(idProfileConf.getCityVisibDefault());
        }
        if (idProfileConf.getZipCodeVisibEdit().equals(false)) {
            idProfile.setZipCodeVisib(idProfileConf.getZipCodeVisibDefaul());
        }
        if (idProfileConf.getStateVisibEdit().equals(false)) {
            idProfile.setStateVisib(idProfileConf.getStateVisibDefault());
        }
        if (idProfileConf.getCountryVisibEdit().equals(false)) {
            idProfile.setCountryVisib(idProfileConf.getCountryVisibDefaul());
        }
        if (idProfileConf.getUpnVisibilityEdit().equals(false)) {
            idProfile.setUpnVisibility(idProfileConf.getUpnVisibDefault());
        }
        if (idProfileConf.getAdGuidVisibEdit().equals(false)) {
            // The profile setters use AdObjectGUID and AdObjectSid, while the config uses AdGuid
            // and AdSid for the same fields.
            idProfile.setAdObjectGUIDVisib(idProfileConf.getAdGuidVisibDefault());
        }
        if (idProfileConf.getAdSidVisibEdit().equals(false)) {
            idProfile.setAdObjectSidVisib(idProfileConf.getAdSidVisibDefault());
        }
    }

}
