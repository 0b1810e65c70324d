package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.bo.EMailValPattern;
import welroren.bo.SecTranslation;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secpki.bo.MailAdminConfig;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Service for custom email group and email pattern handling.
 *
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class EMailGroupService
{
    @Injected
    private Connection connection;
    @Injected
    private OrgConfigInheritance persistence;

    /**
     * Used only by fillFromMap in updateEMailGroupAndTextModules. The map is static and shared,
     * and it is filled only in the static block below.
     */
    private static final BaseTransferObject.KeyListMap themeFieldNames = new BaseTransferObject.KeyListMap();

    static {
        // alternative keys for the text alignment values
        BaseTransferObject.KeyListMap.putList(themeFieldNames, "textAlignment", "textalign");
        BaseTransferObject.KeyListMap.putList(themeFieldNames, "textAlignmentFooter", "textalignfooter");
        BaseTransferObject.KeyListMap.putList(themeFieldNames, "textAlignmentSummary", "textalignsummary");
    }

    /**
     * Get the corresponding EMailGroupDao.
     *
     * @return EMailGroupDao
     */
    private static EMailGroupDao groupDao()
    {
        // Repositories are looked up in OrgConfigInheritance by business-object class. The cast
        // relies on the repository registered for that class.
        return (EMailGroupDao) OrgConfigInheritance
                .getRepository(EMailGroup.class);
    }

    /**
     * Returns a EMailPatternDao object.
     *
     * @return EMailPatternDao
     */
    private static EMailPatternDao patternDao()
    {
        return (EMailPatternDao) OrgConfigInheritance
                .getRepository(EMailPattern.class);
    }

    /**
     * Returns the EMailGroupUserGrps DAO.
     *
     * @return EMailGroupUserGrpsDao
     */
    private static EMailGroupUserGrpsDao groupUserGroupsDao()
    {
        return (EMailGroupUserGrpsDao) OrgConfigInheritance
                .getRepository(EMailGroupUserGrps.class);
    }

    /**
     * Get a {@link EMailGroup} as a map to be used in the response to a REST service call.
     *
     * @param group the {@link EMailGroup}
     * @param language       language code
     * @return map of attributes
     */
    public Map<String, Object> toThemeMap(EMailGroup group, String language)
    {
        // A null group yields an empty map. toMap rejects null before it gets here.
        if (group == null)
            return Collections.emptyMap();

        return BaseTransferObject.toMap(buildThemeValues(group, language, connection));
    }

    /**
     * Build {@link EMailTheme} object holding actual values.
     *
     * @param emailGroup the {@link EMailGroup}
     * @param language              language ID
     * @param connection            the connection to use
     * @return email theme default values
     */
    @NotNull
    public static EMailTheme buildThemeValues(@NotNull EMailGroup emailGroup, String language,
                                              Connection connection)
    {
        // applyDefaultTheme works on the values collected from the group. Apart from the two flags
        // it forces, it only replaces what is still null, so stored values always win over
        // defaults.
        return applyDefaultTheme(collectThemeValues(emailGroup, language, connection), emailGroup, language, connection);
    }

    /**
     * Creates a collection of all relevant theme values.
     *
     * @param emailGroup request object
     * @param language   language ID
     * @param connection database connection
     * @return completed email theme
     */
    @NotNull
    private static EMailTheme collectThemeValues(@NotNull EMailGroup emailGroup, String language,
                                                 Connection connection)
    {
        EMailTheme theme = new EMailTheme();

        // populate values from the business object
        theme.setSalutation(translateText(emailGroup.getSalutationId(), language, connection));
        theme.setClosing(translateText(emailGroup.getClosingId(), language, connection));
        theme.setSupportPhrase(translateText(emailGroup.getSupportPhraseId(), language, connection));
        theme.setSupportLink(translateText(emailGroup.getSupportLinkId(), language, connection));
        theme.setSupportLinkLabel(translateText(emailGroup.getSupportLinkLablId(), language, connection));
        theme.setSupportEmail(translateText(emailGroup.getSupportEmailId(), language, connection));
        theme.setSupportEmailLabel(translateText(emailGroup.getSupportEmailLablId(), language, connection));
        theme.setSupportPhoneNr(translateText(emailGroup.getSupportPhoneNrId(), language, connection));
        theme.setPrevSignerPhrase(translateText(emailGroup.getPrevSgnrPhraseId(), language, connection));
        theme.setNextSignerPhrase(translateText(emailGroup.getNextSgnrPhraseId(), language, connection));
        // The group stores no text ID for the signature phrase, so it is left null here and
        // applyDefaultTheme always fills it from the org theme. The signature label is never set
        // here either and always comes from the defaults.
        theme.setSignaturePhrase(null);
        theme.setMailAttachPhrase(translateText(emailGroup.getMailAttchPhraseId(), language, connection));
        theme.setDownloadPhrase(translateText(emailGroup.getDwnldLinkPhraseId(), language, connection));
        theme.setDownloadLabel(translateText(emailGroup.getDwnldLinkLabelId(), language, connection));
        theme.setShowSummary(emailGroup.getShowSummary());
        theme.setAddReceiverName(emailGroup.getAddReceiverName());
        theme.setLogoId(emailGroup.getEmailLogoId());
        theme.setLogoPosition(MimeTypes.toLogoPosition(emailGroup.getEmailLogoAlignm(), emailGroup.getEmailLogoPosition()));
        theme.setFontId(emailGroup.getEmailFontId());
        theme.setFontColor(emailGroup.getFontColor());
        theme.setFontColorLinks(emailGroup.getFontColorLinks());
        theme.setFontColorSummary(emailGroup.getFontColorSummary());
        theme.setFontColorFooter(emailGroup.getFontColorFooter());
        theme.setBgColor(emailGroup.getBgColor());
        theme.setSummaryBgColor(emailGroup.getSummaryBgColor());
        theme.setFontSize(emailGroup.getFontSize());
        theme.setFontSizeFooter(emailGroup.getFontSizeFooter());
        theme.setFontSizeSummary(emailGroup.getFontSizeSummary());
        theme.setTextAlign(emailGroup.getTextAlign());
        theme.setTextAlignFooter(emailGroup.getTextAlignFooter());
        theme.setTextAlignSummary(emailGroup.getTextAlignSummary());
        theme.setLanguage(language);
        // Falls back to the short name when the group has no name.
        theme.setName(Objects.toString(emailGroup.getName(), emailGroup.getShortName()));
        theme.setOrgId(emailGroup.getOrgId());

        return theme;
    }

    /**
     * Sets default values to undefined theme settings.
     * Note: Should be applied after {@link #collectThemeValues}.
     *
     * @param theme being an completed email theme
     * @param emailGroup the BO
     * @param language   language ID
     * @param connection database connection
     * @return the theme itself
     */
    @NotNull
    private static EMailTheme applyDefaultTheme(@NotNull EMailTheme theme, @NotNull EMailGroup emailGroup, String language,
                                                Connection connection)
    {
        Long orgId = emailGroup.getOrgId();

        // apply default values from the org's theme settings
        OrgDashboardSettings dashboardSettings = OrgThemeService.getThemeConfig(orgId, connection);

        // Two different flags are in play here. This one is defaultEMailGroup, which
        // updateEMailGroup sets to TRUE on every theme save. Elsewhere in this class, "default
        // group" means themeChanged is TRUE. A null flag counts as false, so a group never saved
        // through the theme editor gets the org's logo and font as fallbacks.
        if (emailGroup.getDefaultEMailGroup() == null || !emailGroup.getDefaultEMailGroup())
        {
            // These fallbacks come from the org dashboard settings and apply only while the
            // group's defaultEMailGroup flag is not TRUE. "center,top" matches the
            // "alignment,position" format that toEMailGroup parses.
            if (theme.getLogoId() == null)
                theme.setLogoId(dashboardSettings.getServiceLogoId());
            if (theme.getLogoPosition() == null)
                theme.setLogoPosition("center,top");

            if (theme.getFontId() == null)
                theme.setFontId(dashboardSettings.getDashboardFontId());

            // These two values are overwritten, not defaulted. A stored FALSE has no effect until
            // the group's defaultEMailGroup flag is TRUE.
            theme.setShowSummary(Boolean.TRUE);
            theme.setAddReceiverName(Boolean.TRUE);
        }

        // default colors if missing
        if (theme.getBgColor() == null)
            theme.setBgColor("#FFFFFF");
        if (theme.getFontColor() == null)
            theme.setFontColor("#15181E");
        if (theme.getFontColorLinks() == null)
            theme.setFontColorLinks("#2A70E9");
        if (theme.getFontColorSummary() == null)
            theme.setFontColorSummary("#15181E");
        if (theme.getFontColorFooter() == null)
            theme.setFontColorFooter("#15181E");
        if (theme.getSummaryBgColor() == null)
            theme.setSummaryBgColor("#E8EFFD");

        // default font sizes if missing
        if (theme.getFontSize() == null)
            theme.setFontSize(12);
        if (theme.getFontSizeFooter() == null)
            theme.setFontSizeFooter(12);
        if (theme.getFontSizeSummary() == null)
            theme.setFontSizeSummary(16);

        // default text alignment if missing
        if (theme.getTextAlign() == null)
            theme.setTextAlign("left");
        if (theme.getTextAlignFooter() == null)
            theme.setTextAlignFooter("left");
        if (theme.getTextAlignSummary() == null)
            theme.setTextAlignSummary("left");

        // The text defaults come from the org theme in the requested language. The support phone
        // number is the only text whose default is a fixed empty string.
        OrgTheme theme2 = OrgThemeService.getOrgTheme(orgId);

        // default values
        if (theme.getSalutation() == null)
            theme.setSalutation(theme2.translate("70004727", language));
        if (theme.getClosing() == null)
            theme.setClosing(theme2.translate("89200004", language));
        if (theme.getSupportPhrase() == null)
            theme.setSupportPhrase(theme2.translate("70004728", language));
        if (theme.getSupportLink() == null)
            theme.setSupportLink(theme2.translate("89200001", language));
        if (theme.getSupportLinkLabel() == null)
            theme.setSupportLinkLabel(theme2.translate("70004730", language));
        if (theme.getSupportEmail() == null)
            theme.setSupportEmail(theme2.translate("89200003", language));
        if (theme.getSupportEmailLabel() == null)
            theme.setSupportEmailLabel(theme2.translate("70004729", language));
        if (theme.getSupportPhoneNr() == null)
            theme.setSupportPhoneNr("");
        if (theme.getPrevSignerPhrase() == null)
            theme.setPrevSignerPhrase(theme2.translate("70004777", language));
        if (theme.getNextSignerPhrase() == null)
            theme.setNextSignerPhrase(theme2.translate("70004778", language));
        if (theme.getSignaturePhrase() == null)
            theme.setSignaturePhrase(theme2.translate("70004800", language));
        if (theme.getMailAttachPhrase() == null)
            theme.setMailAttachPhrase(theme2.translate("70004731", language));
        if (theme.getSignatureLabel() == null)
            theme.setSignatureLabel(theme2.translate("70004779", language));
        if (theme.getDownloadPhrase() == null)
            theme.setDownloadPhrase(theme2.translate("70004732", language));
        if (theme.getDownloadLabel() == null)
            theme.setDownloadLabel(theme2.translate("70004733", language));

        return theme;
    }

    /**
     * Create a {@link EMailGroup} from the values given in an email theme.
     * Hereby, only the theme related attributes are taken over.
     *
     * @param theme the email theme
     * @return {@link EMailGroup} object containing theme values
     */
    @NotNull
    private static EMailGroup toEMailGroup(EMailTheme theme)
    {
        EMailGroup emailGroup = new EMailGroup();

        emailGroup.setSalutationId(theme.getSalutationId());
        emailGroup.setClosingId(theme.getClosingId());
        emailGroup.setEmailLogoId(theme.getLogoId());
        emailGroup.setEmailFontId(theme.getFontId());
        String[] logoVal;
        // The logo position is kept as "alignment,position", the same format applyDefaultTheme
        // writes as "center,top". A value such as "left,bottom" splits into "left" and "bottom". A
        // non-null value without a comma has no second element, and the index below throws
        // ArrayIndexOutOfBoundsException. The parts are not trimmed, so "left, bottom" hands "
        // bottom" to parsePosition.
        if (theme.getLogoPosition() == null)
            logoVal = new String[] { "center", "top" };
        else
            logoVal = theme.getLogoPosition().split(",");
        emailGroup.setEmailLogoAlignm(MimeTypes.parseAlignment(logoVal[0]));
        emailGroup.setEmailLogoPosition(MimeTypes.parsePosition(logoVal[1]));
        emailGroup.setFontColor(theme.getFontColor());
        emailGroup.setFontColorLinks(theme.getFontColorLinks());
        emailGroup.setFontColorSummary(theme.getFontColorSummary());
        emailGroup.setFontColorFooter(theme.getFontColorFooter());
        emailGroup.setBgColor(theme.getBgColor());
        emailGroup.setSummaryBgColor(theme.getSummaryBgColor());
        emailGroup.setFontSize(theme.getFontSize());
        emailGroup.setFontSizeFooter(theme.getFontSizeFooter());
        emailGroup.setFontSizeSummary(theme.getFontSizeSummary());
        emailGroup.setTextAlign(theme.getTextAlign());
        emailGroup.setTextAlignFooter(theme.getTextAlignFooter());
        emailGroup.setTextAlignSummary(theme.getTextAlignSummary());

        return emailGroup;
    }

    /**
     * Translates a theme text to the corresponding language.
     *
     * @param legacyTextId ID of an theme text
     * @param language     language ID
     * @return translated text
     */
    @Nullable
    private static String translateText(Long legacyTextId, String language, Connection connection)
    {
        // A missing text ID yields null, which applyDefaultTheme later replaces with the org's
        // default text.
        if (legacyTextId == null)
            return null;

        try
        {
            SecTranslation textBo = new SecTranslation();
            textBo.setTextId(legacyTextId);
            textBo.setLanguageId(Long.valueOf(LanguageDao.indexOfCode(language)));

            return DaoFactory.getDao(ThemeTextRepository.class).loadText(textBo, false, connection);
        }
        catch (ServiceException | SQLException e)
        {
            // Lookup failures are logged and treated like a missing text. A failed translation
            // therefore falls back to the default text instead of failing the whole theme.
            Logger.logStackTrace(e);
            return null;
        }
    }

    /**
     * Get a {@link EMailGroup} as a map to be used in the response to a REST service call.
     *
     * @param group      email group
     * @param language language ID
     * @return map of attributes
     */
    public Map<String, Object> toMap(@NotNull EMailGroup group, String language)
    {
        Objects.requireNonNull(group, "Cannot convert email group to map. EmailGroup is null.");

        // LinkedHashMap keeps the group attributes first. putAll then lets the theme values
        // overwrite any group attribute with the same key. The sender defaults and the group type
        // are added last.
        Map<String, Object> map = new LinkedHashMap<>(BaseDao.toMap(group));
        map.putAll(toThemeMap(group, language));
        map.put("defaultsenderaddress", defaultSenderAddress(group.getOrgId()));
        map.put("defaultsendersms", defaultSenderSms(group.getOrgId()));
        // themeChanged marks the org's default group for a type, and the client sees it as type
        // "defaultemailgroup".
        if (group.getThemeChanged())
            map.put("emailgrouptype", "defaultemailgroup");
        else
            map.put("emailgrouptype", "emailgroup");

        return map;
    }

    /**
     * Get default SMS sender address of org.
     *
     * @param orgId org ID
     * @return default SMS sender address
     */
    private static String defaultSenderSms(Long orgId)
    {
        try
        {
            // Errors from the sender settings are logged and give null, so the map is still built.
            return ServiceLocator.getInstance().getService(SmsProvConfigService.class).getDefaultSenderName(orgId);
        }
        catch (RestException e)
        {
            Logger.logStackTrace(e);
            return null;
        }
    }

    /**
     * Get default sender address(es) of the org of the current session.
     *
     * @param orgId org ID
     * @return default seder adress(es)
     */
    static String defaultSenderAddress(Long orgId)
    {
        // The address is the sender of the org's mail settings; errors are logged and give null.
        try
        {
            MailAdminConfig config = ServiceLocator.getInstance().getService(MailAdminConfigService.class).getMailAdminConfig(orgId);
            return config == null ? null : config.getFromAddress();
        }
        catch (RestException | ServiceException e)
        {
            Logger.logStackTrace(e);
            return null;
        }
    }

    /**
     * Gets the default email group ID for the given type in the given organization.
     *
     * @param emailGroupTypeId the email group type ID
     * @param orgId            the organization ID
     * @return the email group ID
     * @throws ServiceException an error occurred
     */
    @NotNull
    public Long getDefaultEMailGroupId(@NotNull Long emailGroupTypeId, @NotNull Long orgId)
            throws ServiceException
    {
        return getDefaultEMailGroup(emailGroupTypeId, orgId).getId();
    }

    /**
     * Gets the default email group object for the given type in the given organization.
     *
     * @param emailGroupTypeId the email group type ID
     * @param orgId            the organization ID
     * @return the email group object
     * @throws ServiceException an error occurred
     */
    @NotNull
    public EMailGroup getDefaultEMailGroup(@NotNull Long emailGroupTypeId, @NotNull Long orgId)
            throws ServiceException
    {
        Objects.requireNonNull(emailGroupTypeId, "Cannot get default email group id. EmailGroupTypeId is null.");
        Objects.requireNonNull(orgId, "Cannot get default email group id. OrgId is null.");

        // The default group of a type is the one with themeChanged TRUE, looked up through
        // getConfigByPattern for the org. This method never returns null: both a missing match and
        // a load error become a ServiceException. findDefaultEMailGroup is the variant that
        // returns null and queries the group DAO directly.
        EMailGroup pattern = new EMailGroup();
        pattern.setThemeChanged(Boolean.TRUE);
        pattern.setEMailGroupTypeId(emailGroupTypeId);
        pattern.setOrgId(orgId);

        EMailGroup emailGroup;
        try
        {
            // try to find a default email group using the orgs overrides
            emailGroup = persistence.getConfigByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG,
                    pattern, connection);
        }
        catch (ServiceException | SQLException | RestException e)
        {
            throw new ServiceException("Could not load the default email group for type " + emailGroupTypeId + " in " +
                    "org with ID '" + orgId + "'." , e);
        }
        if (emailGroup == null)
            throw new ServiceException("Did not find the default email group for type " + emailGroupTypeId + " in " +
                    "org with ID '" + orgId + "'.");

        return emailGroup;
    }

    /**
     * Get email group by ID in org.
     *
     * @param emailGroupId the default email groups ID
     * @param orgId the org id
     * @return the actual email group
     * @throws ServiceException an error occurred
     */
    @NotNull
    public EMailGroup getEMailGroup(@NotNull Long emailGroupId, @NotNull Long orgId)
            throws ServiceException, SQLException
    {
        Objects.requireNonNull(emailGroupId, "Cannot get email group. The email group id is null.");
        Objects.requireNonNull(orgId, "Cannot get email group. The org id is null.");

        // Never returns null; an ID not found in this org raises a ServiceException.
        EMailGroup emailGroup = (EMailGroup) persistence.getConfigById(emailGroupId, orgId,
                OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, connection);
        if (emailGroup == null)
            throw new ServiceException("Did not find an email group with ID '" + emailGroupId + "' in org with ID '" +
                    orgId + "'.");

        return emailGroup;
    }

    /**
     * Get email group by shortname in org.
     * @param shortName the group's shortname
     * @param orgId the org id
     * @return the actual email group
     */
    @Nullable
    public EMailGroup getEMailGroupByShortName(@NotNull String shortName, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(shortName, "Cannot get email group by shortname. The email group shortname is null.");
        Objects.requireNonNull(orgId, "Cannot get email group by shortname. The org id is null.");

        EMailGroup emailGroup = new EMailGroup();

        emailGroup.setOrgId(orgId);
        emailGroup.setShortName(shortName);

        // Returns null when no group with this short name exists in the org.
        return persistence
                .getConfigByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, emailGroup, connection);
    }

    /**
     * Gets a list containing email group objects for the given email group type
     * and organisation.
     * If groupTypeId is null, all email groups for the orgId will be returned.
     *
     * @param orgId           the organisation id
     * @param emailGroupTypeId the email group type id
     * @return the list of all email groups
     */
    @NotNull
    public List<EMailGroup> getEMailGroups(@NotNull Long orgId, @Nullable Long emailGroupTypeId)
            throws SQLException, ServiceException, RestException
    {
        Objects.requireNonNull(orgId, "Cannot get a list of email groups for a type" +
                " and organization. Org ID is null.");

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);
        pattern.setEMailGroupTypeId(emailGroupTypeId);
        // The code field carries the sort clause for this query: type IDs descending, then name.
        pattern.setCode("emailGroupTypeId DESC, name");

        return persistence
                .getConfigListByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, pattern, connection);
    }

    /**
     * Gets a list containing email group objects for the given email group type
     * and organization that are accessible by the given user.
     * If the user does not have access to any email group, an empty list will be returned.
     *
     * @param userId           the user id
     * @param orgId            the organization id
     * @param emailGroupTypeId the email group type id
     * @param allowUnmapped    allows unmapped email groups
     * @return the list of all email groups accessible by the user
     */
    @NotNull
    public List<EMailGroup> getEMailGroupsForUser(@NotNull Long userId, @NotNull Long orgId, Long emailGroupTypeId,
                                                  boolean allowUnmapped, SessionContext sessionContext,
                                                  ClientInfo clientInformation)
            throws SQLException, ServiceException, RestException
    {
        Objects.requireNonNull(userId, "Cannot get a list of email groups for a certain user. User ID is null.");
        Objects.requireNonNull(orgId, "Cannot get a list of email groups for a certain user. Org ID is null.");

        List<EMailGroup> unmappedEMailGroups = null;
        // Unmapped groups are those whose ID appears in no EMailGroupUserGrps row. The subquery
        // selects mapping rows, and the NOT IN condition excludes their group IDs. A group can
        // therefore never be in both the mapped and the unmapped list.
        if (allowUnmapped)
        {
            // exclude all mapped email group IDs
            EMailGroup notNullPattern = new EMailGroup();
            notNullPattern.addSelectAttribute("EMailGroup");
            notNullPattern.setOrgId(orgId);
            notNullPattern.setEMailGroupTypeId(emailGroupTypeId);

            EMailGroupUserGrps isNotNullPattern = new EMailGroupUserGrps();
            isNotNullPattern.setEMailGroupId(1L);

            EMailGroupUserGrps mappingPattern = new EMailGroupUserGrps();
            mappingPattern.addSelectAttribute("EMailGroupUserGrps");
            mappingPattern.addSubquery(isNotNullPattern);

            try
            {
                // 13: NOT IN
                notNullPattern.addCondition("emailGroupId", 13, mappingPattern);
            }
            catch (DatabaseException e)
            {
                throw new ServiceException("Cannot set NOT_IN pattern for emailGroupId: " + e.getMessage(), e);
            }

            notNullPattern.setCode("emailGroupTypeId DESC, name");

            // now select all unmapped email groups
            unmappedEMailGroups = persistence
                    .getConfigListByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, notNullPattern, connection);
        }

        // find external user group IDs
        List<Long> genericUserGroupIds = DirectoryServices.create(sessionContext, clientInformation, orgId).refresh()
                .findGroupIdsForUser(userId, connection, false);
        // A user in no directory group sees only unmapped groups, or none when allowUnmapped is
        // false. emptyIfNull covers the null left when the unmapped branch was skipped.
        if (genericUserGroupIds.isEmpty())
            return CollectionUtils.emptyIfNull(unmappedEMailGroups);

        EMailGroupUserGrps isNotNullPattern = new EMailGroupUserGrps();
        isNotNullPattern.setEMailGroupId(1L);

        // This is a two-level IN. The inner pattern selects mapping rows whose genericUserGroupId
        // is one of the user's groups. The outer pattern keeps the email groups whose ID is among
        // those rows.
        EMailGroupUserGrps mappingPattern = new EMailGroupUserGrps();
        mappingPattern.addSelectAttribute("EMailGroupUserGrps");
        mappingPattern.addSubquery(isNotNullPattern);
        try
        {
            // 12: IN
            mappingPattern.addCondition("genericUserGroupId", 12, genericUserGroupIds);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException("Cannot set IN pattern for genericUserGroupId: " + e.getMessage(), e);
        }

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);
        pattern.setEMailGroupTypeId(emailGroupTypeId);
        try
        {
            pattern.addCondition("emailGroupId", 12, mappingPattern);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException("Cannot set IN pattern for emailGroupId: " + e.getMessage(), e);
        }
        // This is the same sort string as in getEMailGroups and the unmapped query, so both parts
        // are ordered by type descending, then by name.
        pattern.setCode("emailGroupTypeId DESC, name");

        List<EMailGroup> mappedEMailGroups = persistence
                .getConfigListByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, pattern, connection);

        // merge mapped plus unmapped
        return CollectionUtils.merge(mappedEMailGroups, unmappedEMailGroups);
    }

    /**
     * Check if the given user has access to the given email group.
     *
     * @param userId      the user ID
     * @param emailGroupId       the email group ID
     * @param allowUnmapped allows unmapped email groups
     * @param orgId         the organization
     * @return {@code true} if the email group is accessible, {@code false} if not
     */
    public boolean isEMailGroupAccessible(@NotNull Long userId, @NotNull Long emailGroupId, boolean allowUnmapped,
                                          @NotNull Long orgId,
                                          SessionContext sessionContext,
                                          ClientInfo clientInformation)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(emailGroupId, "Cannot check if email group is accessible by user. EmailGroupId is null.");
        Objects.requireNonNull(userId, "Cannot check if email group is accessible by user. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot check if email group is accessible by user. OrgId is null.");

        List<EMailGroupUserGrps> mappings = getUserGroupMappings(emailGroupId);
        // Unmapped groups are accessible to every user unless themeChanged marks them as a default
        // group. getEMailGroup throws if the group is not in this org, so an unknown ID ends in an
        // exception rather than false. Mappings are looked up by group ID only, not by org.
        if (mappings.isEmpty())
        { // email group is unmapped
            return !getEMailGroup(emailGroupId, orgId).getThemeChanged();
        }

        // find external user groups
        List<Long> genericUserGroupIds = DirectoryServices.create(sessionContext, clientInformation, orgId).refresh()
                .findGroupIdsForUser(userId, connection, false);
        if (genericUserGroupIds.isEmpty())
            return false;

        List<GenericUserGroup> genericUserGroups = persistence
                .getMappedGenericUserGroups(mappings, orgId, connection);
        // Access is granted when at least one mapped user group is among the user's directory
        // groups.
        return genericUserGroups.stream().anyMatch(grp -> genericUserGroupIds.contains(grp.getId()));
    }

    /**
     * Deletes references to a font from the org email group.
     *
     * @param fontId the font id
     * @param orgId org id
     */
    public void deleteFont(@NotNull Long fontId, @NotNull Long orgId)
            throws ServiceException, RestException, SQLException
    {
        Objects.requireNonNull(fontId, "Cannot delete font in EMailGroup. Theme font id is null.");
        Objects.requireNonNull(orgId, "Cannot delete font in EMailGroup. Org id is null.");

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);
        pattern.setEmailFontId(fontId);

        // The callback receives the match pattern (org and font) and returns how many groups it
        // touched. Each matching group is updated by its own ID. Only emailfontid is written,
        // because it is the single selected attribute and has been set to null.
        persistence.updateConfigUsing(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, pattern, (orgIdWrapper, group) ->
        {
            int resultCount = 0;

            try
            {
                // all EMailGroups used the given font have to be updated
                List<EMailGroup> groups = groupDao().findMatching(group, connection);

                resultCount = groups.size();
                for (EMailGroup group1 : groups)
                {
                    EMailGroup pattern2 = new EMailGroup();
                    pattern2.setId(group1.getId());

                    // remove font id
                    group1.setSelectedAttributes(new String[] { "emailfontid" });
                    group1.setEmailFontId(null);

                    groupDao().updateMatching(group1, pattern2, connection);
                }
            }
            catch (DatabaseException e)
            {
                throw new ServiceException(e.getMessage(), e);
            }

            return resultCount;
        }, connection);
    }

    /**
     * Updates the email group and the text modules.
     *
     * @param emailGroupId the email group ID
     * @param language the language ID
     * @param valuesMap a map holding email theme values
     * @param orgId the org ID
     */
    public void updateEMailGroupAndTextModules(@NotNull Long emailGroupId,
                                               String language,
                                               @NotNull Map<String, Object> valuesMap, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(emailGroupId, "Cannot update email group and text modules. Email group id is null.");
        Objects.requireNonNull(orgId, "Cannot update email group and text modules. Org id is null.");
        Objects.requireNonNull(valuesMap, "Cannot update email group and text modules. Email theme values are null.");
        // The values map may use the alternative text alignment keys registered in
        // themeFieldNames.
        EMailTheme theme = BaseTransferObject.fillFromMap(valuesMap, new EMailTheme(), themeFieldNames);

        // Order matters here. The theme attributes are written first. updateThemeTexts then
        // reloads the group, reuses the text IDs already stored and assigns new ones only where
        // none exist.
        updateEMailGroup(emailGroupId, theme, orgId);
        updateThemeTexts(emailGroupId, language, theme, orgId);
    }

    /**
     * Updates the email group itself with data from email theme.
     *
     * @param emailGroupId the email group ID
     * @param theme email theme values
     * @param orgId the org ID
     */
    private final void updateEMailGroup(@NotNull Long emailGroupId, @NotNull EMailTheme theme, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(emailGroupId, "Cannot update the email group. EmailgroupId is null.");
        Objects.requireNonNull(orgId, "Cannot update the email group. OrgId is null.");
        Objects.requireNonNull(theme, "Cannot update the email group. Email theme with valiues is null.");

        EMailGroup group = toEMailGroup(theme);
        // This marks the group as theme-edited. From then on, applyDefaultTheme no longer
        // substitutes the org's logo and font, and no longer forces showSummary and
        // addReceiverName to TRUE.
        group.setDefaultEMailGroup(Boolean.TRUE);

        // check the org attributes for null values
        List<String> nullValues = new ArrayList<>();

        if (group.getEmailFontId() == null)
            nullValues.add("EmailFontId");
        if (group.getEmailLogoId() == null)
            nullValues.add("EmailLogoId");
        if (group.getBgColor() == null)
            nullValues.add("BgColor");
        if (group.getFontColor() == null)
            nullValues.add("FontColor");
        if (group.getSummaryBgColor() == null)
            nullValues.add("SummaryBgColor");

        // Only the null fields are listed. deleteFont and clearLogo use the same device, a
        // selected attribute holding null, to write null into a column. Here it covers the font,
        // the logo and the three colors when the theme leaves them out.
        if (!nullValues.isEmpty())
            group.setSelectedAttributes(nullValues.toArray(new String[0]));

        // update values in DB
        persistence.updateConfigById(orgId, emailGroupId, group, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, connection);
    }

    /**
     * Updates the email theme texts and stores the IDs in the business object.
     *
     * @param emailGroupId the email group ID
     * @param language the language ID
     * @param emailTheme the values on which to base the update
     * @param orgId the org ID
     */
    private final void updateThemeTexts(@NotNull Long emailGroupId, String language, @NotNull EMailTheme emailTheme, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        // store in DB
        EMailGroup group = getEMailGroup(emailGroupId, orgId);
        TextDao idGenerator = DaoFactory.getDao(TextDao.class);

            ThemeTextRepository textService = DaoFactory.getDao(ThemeTextRepository.class);

            EMailGroup changedGroup = new EMailGroup();
            // The hash of the empty group is taken before any ID is set. If no text needed a new
            // ID, the hash is unchanged at the end and the group row is not written a second time.
            // For example, a group that already has all thirteen text IDs only gets its thirteen
            // texts saved.
            int hash = BaseDao.hashOf(changedGroup);

            // salutation
            Long salutationId = group.getSalutationId();
            // Every text below follows the same pattern. It reuses the stored text ID, or draws a
            // new one from the ID generator and records it on changedGroup so it can be linked to
            // the group. The text is then saved under that ID for the given language.
            if (salutationId == null)
            {
                salutationId = idGenerator.nextId(connection).getId();
                changedGroup.setSalutationId(salutationId);
            }
            textService.saveText(salutationId, language, emailTheme.getSalutation(), connection);

            // closing
            Long closingId = group.getClosingId();
            if (closingId == null)
            {
                closingId = idGenerator.nextId(connection).getId();
                changedGroup.setClosingId(closingId);
            }
            textService.saveText(closingId, language, emailTheme.getClosing(), connection);

            // support phrase
            Long supportPhraseId = group.getSupportPhraseId();
            if (supportPhraseId == null)
            {
                supportPhraseId = idGenerator.nextId(connection).getId();
                changedGroup.setSupportPhraseId(supportPhraseId);
            }
            textService.saveText(supportPhraseId, language, emailTheme.getSupportPhrase(), connection);

            // support link
            Long supportLinkId = group.getSupportLinkId();
            if (supportLinkId == null)
            {
                supportLinkId = idGenerator.nextId(connection).getId();
                changedGroup.setSupportLinkId(supportLinkId);
            }
            textService.saveText(supportLinkId, language, emailTheme.getSupportLink(), connection);

            // support link label
            Long supportLinkLabelId = group.getSupportLinkLablId();
            if (supportLinkLabelId == null)
            {
                supportLinkLabelId = idGenerator.nextId(connection).getId();
                changedGroup.setSupportLinkLablId(supportLinkLabelId);
            }
            textService.saveText(supportLinkLabelId, language, emailTheme.getSupportLinkLabel(), connection);

            // support email
            Long supportEmailId = group.getSupportEmailId();
            if (supportEmailId == null)
            {
                supportEmailId = idGenerator.nextId(connection).getId();
                changedGroup.setSupportEmailId(supportEmailId);
            }
            textService.saveText(supportEmailId, language, emailTheme.getSupportEmail(), connection);

            // support email label
            Long supportEmailLabelId = group.getSupportEmailLablId();
            if (supportEmailLabelId == null)
            {
                supportEmailLabelId = idGenerator.nextId(connection).getId();
                changedGroup.setSupportEmailLablId(supportEmailLabelId);
            }
            textService.saveText(supportEmailLabelId, language, emailTheme.getSupportEmailLabel(), connection);

            // support phone nr
            Long supportPhoneNrId = group.getSupportPhoneNrId();
            if (supportPhoneNrId == null)
            {
                supportPhoneNrId = idGenerator.nextId(connection).getId();
                changedGroup.setSupportPhoneNrId(supportPhoneNrId);
            }
            textService.saveText(supportPhoneNrId, language, emailTheme.getSupportPhoneNr(), connection);

            // mail attach phrase
            Long mailAttachPhraseId = group.getMailAttchPhraseId();
            if (mailAttachPhraseId == null)
            {
                mailAttachPhraseId = idGenerator.nextId(connection).getId();
                changedGroup.setMailAttchPhraseId(mailAttachPhraseId);
            }
            textService.saveText(mailAttachPhraseId, language, emailTheme.getMailAttachPhrase(), connection);

            // previous signer phrase
            Long prevSignerPhraseId = group.getPrevSgnrPhraseId();
            if (prevSignerPhraseId == null)
            {
                prevSignerPhraseId = idGenerator.nextId(connection).getId();
                changedGroup.setPrevSgnrPhraseId(prevSignerPhraseId);
            }
            textService.saveText(prevSignerPhraseId, language, emailTheme.getPrevSignerPhrase(), connection);

            // next signer phrase
            Long nextSignerPhraseId = group.getNextSgnrPhraseId();
            if (nextSignerPhraseId == null)
            {
                nextSignerPhraseId = idGenerator.nextId(connection).getId();
                changedGroup.setNextSgnrPhraseId(nextSignerPhraseId);
            }
            textService.saveText(nextSignerPhraseId, language, emailTheme.getNextSignerPhrase(), connection);

            // download link phrase
            Long dwnldLinkphraseId = group.getDwnldLinkPhraseId();
            if (dwnldLinkphraseId == null)
            {
                dwnldLinkphraseId = idGenerator.nextId(connection).getId();
                changedGroup.setDwnldLinkPhraseId(dwnldLinkphraseId);
            }
            textService.saveText(dwnldLinkphraseId, language, emailTheme.getDownloadPhrase(), connection);

            // download link label
            Long dwnldLinkLabelId = group.getDwnldLinkLabelId();
            if (dwnldLinkLabelId == null)
            {
                dwnldLinkLabelId = idGenerator.nextId(connection).getId();
                changedGroup.setDwnldLinkLabelId(dwnldLinkLabelId);
            }
            textService.saveText(dwnldLinkLabelId, language, emailTheme.getDownloadLabel(), connection);

            // changedGroup carries nothing but the newly assigned text IDs, so only those columns
            // are written.
            if (BaseDao.hashOf(changedGroup) != hash)
                persistence.updateConfigById(orgId, emailGroupId, changedGroup, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG,
                        connection);
    }

    /**
     * Get a list of email groups of the given org ID.
     *
     * @param orgId the org ID
     * @return list of email groups
     * @throws ServiceException error getting list of email groups
     */
    @NotNull
    public List<EMailGroup> getEMailGroupsByOrg(@NotNull Long orgId)
            throws ServiceException, RestException, SQLException
    {
        Objects.requireNonNull(orgId, "Cannot retrieve mail groups for orgId. Given orgID must not be null.");
        return persistence.getConfigListByOrg(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, connection);
    }

    /**
     * Updates the email group in the given org.
     *
     * @param emailGroupId the email group ID to update
     * @param emailGroup update values
     * @param orgId org ID
     */
    public void saveEMailGroup(@NotNull Long emailGroupId, @NotNull EMailGroup emailGroup, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(emailGroupId, "Cannot update email group. EMailGroupId is null.");
        Objects.requireNonNull(orgId, "Cannot update email group. OrgId is null.");
        Objects.requireNonNull(emailGroup, "Cannot update email group. Pattern is null.");

        // update corresponding values in DB
        persistence.updateConfigById(orgId, emailGroupId, emailGroup, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, connection);
    }

    /**
     * Clears the existing logo reference.
     *
     * @param emailLogoId id of the logo to clear
     * @param orgId the org ID
     */
    public void clearLogo(@NotNull Long emailLogoId, @NotNull Long orgId)
            throws ServiceException, RestException, SQLException
    {
        // Within the org handed in by the wrapper, every group referencing this logo gets
        // emaillogoid set to null. The first argument to updateMatching holds the new values and
        // the second holds the match criteria, as in deleteFont.
        persistence.updateConfigWith(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, (ValueAction<OrgIdWrapper>) orgIdWrapper ->
        {
            EMailGroup patternToUpdate = new EMailGroup();
            patternToUpdate.setOrgId(orgIdWrapper.getOrgId());
            patternToUpdate.setEmailLogoId(emailLogoId);

            EMailGroup patternToCheck = new EMailGroup();
            patternToCheck.setSelectedAttributes(new String[] { "emaillogoid" });

            try
            {
                groupDao().updateMatching(patternToCheck, patternToUpdate, connection);
            }
            catch (ServiceException | SQLException | DatabaseException e)
            {
                throw new OrgThemeService.OrgThemeException(e.getMessage(), e);
            }
        }, connection);
    }

    /**
     * Deletes an email group.
     *
     * @param emailGroupId the email group id
     * @param orgId the org id
     * @param force forces deletion of a default email group
     */
    public void deleteEMailGroup(@NotNull Long emailGroupId, @NotNull Long orgId, boolean force)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(emailGroupId, "Cannot delete EMailGroup. Given EMailGroup ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete EMailGroup. Given orgID must not be null.");

        // find the email group
        EMailGroup emailGroup = getEMailGroup(emailGroupId, orgId);
        // "Default" here means themeChanged is TRUE, and such a group is only deleted when force
        // is set. getEMailGroup has already thrown if the ID is not in the org.
        if (!force && emailGroup.getThemeChanged())
            throw new RestException("Cannot delete default email group '" + emailGroup.getName() + "'.");

        // in case of workflow processes and portfolios, reset reference instead of deleting them
        String[] resetColumns = new String[] {
                "emailGroupId"
        };

        // This pattern, with emailGroupId selected but left null, is the update value; wfPattern
        // is the match. Workflow contexts pointing at this group keep their rows and only lose the
        // reference. Templates and portfolios below are handled the same way.
        WorkflowContext pattern = new WorkflowContext();
        pattern.setSelectedAttributes(resetColumns);

        WorkflowContext wfPattern = new WorkflowContext();
        wfPattern.setEMailGroupId(emailGroupId);

        long resetted;
        try
        {
            WorkflowContextDao dao = DaoFactory.getDao(WorkflowContextDao.class);
            resetted = dao.updateMatching(pattern, wfPattern, connection);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException("Cannot remove reference in WorkflowContext to email group with ID '" +
                    emailGroupId + "': " + e.getMessage(), e);
        }
        Logger.logSevere("Updated " + resetted + " WorkflowContext entries in database to remove reference to email group with ID '" + emailGroupId + "'.");

        WorkflowTemplate pattern2 = new WorkflowTemplate();
        pattern2.setSelectedAttributes(resetColumns);

        WorkflowTemplate wfPattern2 = new WorkflowTemplate();
        wfPattern2.setEMailGroupId(emailGroupId);

        try
        {
            WorkflowTemplateMapper dao = DaoFactory.getDao(WorkflowTemplateMapper.class);
            resetted = dao.updateMatching(pattern2, wfPattern2, connection);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException("Cannot remove reference in Workflow to email group with ID '" +
                    emailGroupId + "': " + e.getMessage(), e);
        }
        Logger.logSevere("Updated " + resetted + " Workflow entries in database to remove reference to email group with ID '" + emailGroupId + "'.");

        WorkflPortfolio pattern3 = new WorkflPortfolio();
        pattern3.setSelectedAttributes(resetColumns);

        WorkflPortfolio wfPattern3 = new WorkflPortfolio();
        wfPattern3.setEMailGroupId(emailGroupId);

        try
        {
            PortfolioMapper dao = DaoFactory.getDao(PortfolioMapper.class);
            resetted = dao.updateMatching(pattern3, wfPattern3, connection);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException("Cannot remove reference in WorkflPortfolio to email group with ID '" +
                    emailGroupId + "': " + e.getMessage(), e);
        }
        Logger.logSevere("Updated " + resetted + " WorkflPortfolio entries in database to remove reference to email group with ID '" + emailGroupId + "'.");

        // References, user group mappings and email patterns are all removed before the group
        // itself, which is deleted last. This way no row is left referring to the deleted group's
        // ID.
        deleteGroupUserGroupMappings(emailGroupId);

        // remove reference in RegistAuth objects
        RegistAuth registAuthPattern = new RegistAuth();
        registAuthPattern.setOrgId(orgId);
        registAuthPattern.setEMailGroupId(emailGroupId);

        try
        {
            RegistAuthDao registAuthDao = DaoFactory.getDao(RegistAuthDao.class);
            registAuthDao.clearEmailGroupIds(registAuthPattern, connection);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException("Cannot remove reference in RegistAuth to email group with ID '" +
                    emailGroupId + "'.", e);
        }

        EMailPattern emailPattern = new EMailPattern();
        emailPattern.setEMailGroupId(emailGroupId);

        // The group's email patterns in this org are deleted through the org config layer, before
        // the group row.
        long result = persistence.deleteConfig(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, emailPattern, connection);
        Logger.logSevere("Deleted " + result + " email templates in order to delete email group '" +
                emailGroup.getName() + "' with ID '" + emailGroup.getId() + "'.");

        // delete the email group
        persistence.deleteConfigById(emailGroupId, orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, connection);
    }

    /**
     * Deletes all objects for the given org.
     *
     * @param orgId the org id
     * @return number of deleted objects
     */
    public long deleteObjectsInOrg(@NotNull Long orgId)
            throws ServiceException, SQLException
    {
        // Dependent rows go first: value patterns, then email patterns, then the groups they
        // belong to. Only the group count is returned.
        Objects.requireNonNull(orgId, "Cannot delete objects in org for custom email theme service. OrgId is null.");

        // delete EMailValPattern objects fist
        EMailValPattern emailValPattern = new EMailValPattern();
        emailValPattern.setOrgId(orgId);

        EMailValPatternDao emailValPatternDao = DaoFactory.getDao(EMailValPatternDao.class);
        long result = emailValPatternDao.deleteMatching(emailValPattern, connection);
        Logger.logInfo("Deleted " + result + " EMailValPattern objects from DB");

        // delete EMailPattern objects
        result = persistence.deleteByOrg(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, connection);
        Logger.logInfo("Deleted " + result + " EMailPattern objects from DB");

        // delete EMailGroup objects last
        return persistence.deleteByOrg(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, connection);
    }

    // ----------------------------------------------
    // EMailPattern
    // ----------------------------------------------

    /**
     * Get an email pattern for the given org.
     *
     * @param emailPatternId the email pattern id
     * @param orgId the org id
     * @return the email pattern
     */
    @Nullable
    public EMailPattern getEMailPattern(@NotNull Long emailPatternId, @NotNull Long orgId)
            throws SQLException, ServiceException
    {
        return (EMailPattern)persistence.getConfigById(emailPatternId, orgId,
                OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, connection);
    }

    /**
     * Get all email pattern for the given email group and pattern type.
     *
     * @param emailGroupId the email group id
     * @param typeIdFilter the optional email pattern type id filter to check (may be {@code null})
     * @param orgOnly {@code true} if only organization email patterns shall be included
     * @param orgId the org id
     * @return list of EmailPattern
     */
    @NotNull
    public List<EMailPattern> getEMailPatterns(@NotNull Long emailGroupId, @Nullable Long typeIdFilter,
                                               boolean orgOnly, @NotNull Long orgId)
            throws SQLException, ServiceException, RestException
    {
        // No language filter is applied here.
        return queryEMailPatterns(orgId, emailGroupId, typeIdFilter, null, orgOnly);
    }

    /**
     * Get all email pattern for the given email group, pattern type and language.
     * The language filter check is AND'd with the type filter.
     *
     * @param emailGroupId the email group id
     * @param emailPatternTypeId the optional email pattern type id to filter
     * @param languageIdFilter the language id to filter
     * @param orgOnly {@code true} if only organization email patterns shall be included
     * @param orgId the org id
     * @return list of EmailPattern
     */
    @NotNull
    public List<EMailPattern> getEMailPatternsByType(@NotNull Long emailGroupId, Long emailPatternTypeId,
                                                     int languageIdFilter, boolean orgOnly, @NotNull Long orgId)
            throws SQLException, ServiceException, RestException
    {
        // The int language ID is widened to Long, so this variant always filters by language.
        return queryEMailPatterns(orgId, emailGroupId, emailPatternTypeId, (long)languageIdFilter, orgOnly);
    }

    /**
     * Get an email pattern list for the given parameters.
     *
     * @param orgId the org id
     * @param emailGroupId the email group filter value
     * @param emailPatternTypeIdFilter the optional email pattern type id filter value (may be {@code null})
     * @param languageIdFilter the optional language id filter value (may be {@code null})
     * @param orgOnly {@code true} if only organization email patterns shall be included
     * @return list of EmailPattern
     */
    @NotNull
    private final List<EMailPattern> queryEMailPatterns(@NotNull Long orgId, @NotNull Long emailGroupId,
                                                        @Nullable Long emailPatternTypeIdFilter,
                                                        @Nullable Long languageIdFilter, boolean orgOnly)
            throws SQLException, ServiceException, RestException
    {
        Objects.requireNonNull(orgId, "Cannot get email pattern of email group. OrgId is null.");
        Objects.requireNonNull(emailGroupId, "Cannot get email pattern of email group. EMailGroupId is null.");

        EMailPattern pattern = new EMailPattern();

        // return always the organization email pattern
        pattern.setOrgId(orgId);

        pattern.setEMailGroupId(emailGroupId);

        if (languageIdFilter != null)
            pattern.setLanguageId(languageIdFilter);

        if (emailPatternTypeIdFilter != null)
            pattern.setEMailPttrnTypeId(emailPatternTypeIdFilter.intValue());

        // With orgOnly set, only the org's own patterns are returned. Null filters above leave the
        // type and language unrestricted.
        if (!orgOnly)
        {
            // create default email pattern match object and link it to the current pattern object
            EMailPattern defaultPattern = new EMailPattern();

            defaultPattern.setOrgId(1L);
            defaultPattern.setId(1L);
            defaultPattern.setEMailGroupId(1L);
            defaultPattern.setEMailPttrnTypeId(1);
            defaultPattern.setDescription("");
            defaultPattern.setSubject("");
            defaultPattern.setLanguageId(1L);
            defaultPattern.setOldFormat(false);

            pattern.addSubquery(defaultPattern);
        }

        return persistence
                .getConfigListByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, pattern, connection);
    }

    /**
     * Get email pattern by pattern type ID in the given org and for the given email group.
     *
     * @param emailPatternTypeId the email pattern type ID
     * @param languageId the language ID
     * @param emailGroupId the email group ID
     * @param orgId the org ID
     * @return the email pattern object
     */
    @NotNull
    public EMailPattern getEMailPatternByTypeAndLanguage(int emailPatternTypeId, int languageId,
                                                         @NotNull Long emailGroupId, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(orgId, "Cannot get email pattern for email pattern type. OrgID is null.");
        Objects.requireNonNull(emailGroupId, "Cannot get email pattern for email pattern type. EMailGroupId is null.");

        EMailPattern patternToFilterBy = new EMailPattern();
        patternToFilterBy.setOrgId(orgId);
        patternToFilterBy.setEMailGroupId(emailGroupId);
        patternToFilterBy.setEMailPttrnTypeId(emailPatternTypeId);
        patternToFilterBy.setLanguageId((long) languageId);

        EMailPattern result = persistence.getConfigByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, patternToFilterBy, connection);
        // Unlike getEMailPatternByType, this never returns null; a missing pattern raises a
        // ServiceException.
        if (result == null)
            throw new ServiceException(2, "Could not find instance of email pattern with " +
                    "email pattern type ID '" + emailPatternTypeId + "' and language ID '" + languageId +
                    "' for email group ID '" + emailGroupId + "' in database.");

        return result;
    }

    /**
     * Get email pattern by pattern type ID in the given org.
     *
     * @param emailPatternTypeId the email pattern type ID
     * @param orgId the org ID
     * @return the email pattern object
     */
    @Nullable
    public EMailPattern getEMailPatternByType(int emailPatternTypeId, @NotNull Long orgId)
            throws SQLException, ServiceException, RestException
    {
        Objects.requireNonNull(orgId, "Cannot get email pattern for email pattern type. OrgID is null.");

        EMailPattern patternToFilterBy = new EMailPattern();
        patternToFilterBy.setOrgId(orgId);
        patternToFilterBy.setEMailPttrnTypeId(emailPatternTypeId);

        return persistence.getConfigByPattern(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, patternToFilterBy, connection);
    }

    public long countEMailPatterns(@NotNull Long emailGroupId, @NotNull Long orgId)
            throws ServiceException
    {
        Objects.requireNonNull(orgId, "Cannot get number of email pattern in email group. OrgId is null.");
        Objects.requireNonNull(emailGroupId, "Cannot get number of email pattern in email group. EMailGroupId is null.");

        // The pattern takes its org from the wrapper handed in by getLongValue, not from the orgId
        // argument directly.
        return persistence.getLongValue(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, orgIdWrapper ->
        {
            long result;

            EMailPattern pattern = new EMailPattern();
            pattern.setOrgId(orgIdWrapper.getOrgId());
            pattern.setEMailGroupId(emailGroupId);

            try
            {
                // count the patterns in this group
                pattern.addCustomCondition("eMailPttrnTypeId");

                result = patternDao().countMatching(pattern, connection);
            }
            catch (DatabaseException | SQLException e)
            {
                throw new OrgThemeService.OrgThemeException(e.getMessage(), e);
            }

            return result;
        }, connection);
    }

    /**
     * Delete all email patterns of the given email group.
     *
     * @param emailGroupId the email group ID
     * @param orgId the org ID
     */
    public void deleteEMailPatterns(@NotNull Long emailGroupId, @NotNull Long orgId)
            throws ServiceException, RestException, SQLException
    {
        persistence.deleteConfigById(emailGroupId, orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, connection);
    }

    /**
     * Update the given email pattern id in the given org.
     *
     * @param emailPatternId the email pattern id to updated
     * @param pattern        the pattern to change
     * @param orgId          the org id
     */
    public void saveEMailPattern(@NotNull Long emailPatternId, @NotNull EMailPattern pattern, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        persistence.updateConfigById(orgId, emailPatternId, pattern, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG,
                connection);
    }

    /**
     * Update the email pattern type id for the given org id and email group id.
     *
     * @param emailGroupId       the email group id
     * @param emailPatternTypeId the email pattern type id
     * @param pattern        the pattern to change
     * @param orgId          the org id
     */
    public long updateEMailPatternType(@NotNull Long emailGroupId, @NotNull Integer emailPatternTypeId,
                                       @NotNull EMailPattern pattern, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        // The new values come from pattern. Rows are matched on group, pattern type and the
        // wrapper's org, and the number of changed rows is returned.
        return persistence.updateConfigUsing(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, pattern,
                (orgIdWrapper, patternToUpdate) ->
        {
            long changeCount;

            EMailPattern patternToMatch = new EMailPattern();
            patternToMatch.setEMailGroupId(emailGroupId);
            patternToMatch.setEMailPttrnTypeId(emailPatternTypeId);
            patternToMatch.setOrgId(orgIdWrapper.getOrgId());

            try
            {
                changeCount = patternDao().updateMatching(patternToUpdate, patternToMatch, connection);
            }
            catch (DatabaseException e)
            {
                throw new OrgThemeService.OrgThemeException(e.getMessage(), e);
            }

            return changeCount;
        }, connection);
    }

    /**
     * Creates a new copy of an email group in the given org, including its email patterns.
     * Name, short name, description and sender values are taken from the given transfer object.
     * The modification date is set to current date.
     * The themeChanged value is set to false.
     *
     * @param sourceEmailGroupId    the source email group id
     * @param orgId         the org id
     * @param modifyingUserId   the id of the user who wants to change the theme
     * @param email the email-group values that should be changed
     * @return new email theme
     */
    @NotNull
    public EMailGroup copyEMailGroup(@NotNull Long sourceEmailGroupId, @NotNull Long orgId, @NotNull Long modifyingUserId,
                                     @NotNull ContactAddressTO email)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(sourceEmailGroupId, "Cannot create new email group from orginioal email group. EmailGroupId is null.");
        Objects.requireNonNull(orgId, "Cannot create new email group from orginioal email group. OrgId is null.");
        Objects.requireNonNull(modifyingUserId, "Cannot create new email group from orginioal email group. ModifiedByUserIdId is null.");
        Objects.requireNonNull(email, "Cannot create new email group from orginioal email group. emailGroupTO is null.");

        // check existence of source email group
        EMailGroup sourceEmailGroup = getEMailGroup(sourceEmailGroupId, orgId);

        // create new email group from source email group
        EMailGroup newEmailGroup = BaseDao.copyAttributes(sourceEmailGroup, new EMailGroup(), (String) null);
        // a new row: the copy gets an ID of its own
        newEmailGroup.setId((Long) null);

        // set some differing attributes
        newEmailGroup.setOrgId(sourceEmailGroup.getOrgId());
        newEmailGroup.setEMailGroupTypeId(sourceEmailGroup.getEMailGroupTypeId());

        // The transfer object's address fields carry the new group's values. Street becomes the
        // name, city the short name, zip the description, country the sender address and state the
        // sender SMS.
        newEmailGroup.setName(email.getStreet());
        newEmailGroup.setShortName(email.getCity());
        newEmailGroup.setDescription(email.getZip());
        newEmailGroup.setSenderAddress(email.getCountry());
        newEmailGroup.setSenderSms(email.getState());

        // The modifying user's ID is stored in the batch ID field.
        newEmailGroup.setBatchId(modifyingUserId);
        newEmailGroup.setModifiedDate(new Date());
        // A copy is never a default group, so it can be deleted without force. User group mappings
        // are not copied, so until some are added the copy passes isEMailGroupAccessible for any
        // user.
        newEmailGroup.setThemeChanged(Boolean.FALSE);

        // save it
        persistence.insertConfig(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, newEmailGroup, connection);

        // save a hard copy of all patterns assigned to the source email group
        Long newEmailGroupId = newEmailGroup.getId();

        // With orgOnly true, only the source group's own org patterns are copied, not the default
        // ones. Each copy gets the new group ID and a null ID, so insertConfig creates a new row.
        // The new group ID is read only after the group's insertConfig has run.
        for (EMailPattern pattern: getEMailPatterns(sourceEmailGroup.getId(), null, true, orgId))
        {
            pattern.setEMailGroupId(newEmailGroupId);
            pattern.setId((Long)null);

            persistence.insertConfig(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, pattern, connection);
        }

        return newEmailGroup;
    }

    @NotNull
    public List<GenericUserGroup> getUserGroups(@NotNull Long emailGroupId, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        // find relevant mappings
        List<EMailGroupUserGrps> mappings = getUserGroupMappings(emailGroupId);

        // map to generic external user groups
        return persistence.getMappedGenericUserGroups(mappings, orgId, connection);
    }

    // ----------------------------------------------
    // EMailGroupUserGrps
    // ----------------------------------------------

    /**
     * Deletes all mappings with the given emailGroupId.
     *
     * @param emailGroupId the email group id
     */
    public void deleteGroupUserGroupMappings(Long emailGroupId)
            throws ServiceException, SQLException
    {
        Objects.requireNonNull(emailGroupId, "Cannot delete mapping between generic usergroup and email group id. EmailGroupId is null.");

        EMailGroupUserGrps pattern2 = new EMailGroupUserGrps();
        pattern2.setEMailGroupId(emailGroupId);

        long deletedcount = groupUserGroupsDao().deleteMatching(pattern2, connection);
        Logger.logSevere("Deleted " + deletedcount + " generic usergroup mappings for email group id with ID '" + emailGroupId + "'.");
    }

    /**
     * Deletes all mappings with the given usergroupId.
     *
     * @param genericUserGroupId the usergroup id
     */
    public void deleteGroupMappingsForUserGroup(Long genericUserGroupId)
            throws ServiceException, SQLException
    {
        Objects.requireNonNull(genericUserGroupId, "Cannot delete mapping between generic usergroup and email group id. GenericUserGroupId is null.");

        EMailGroupUserGrps pattern2 = new EMailGroupUserGrps();
        pattern2.setGenericUserGroupId(genericUserGroupId);

        long deletedcount = groupUserGroupsDao().deleteMatching(pattern2, connection);
        Logger.logSevere("Deleted " + deletedcount + " email group mappings for generic usergroup with ID '" + genericUserGroupId + "'.");
    }

    /**
     * Create a mapping between a email group and a generic user group.
     *
     * @param emailGroupId         the email group id
     * @param genericUserGroupId       the usergroup Id
     * @param orgId           the org id
     */
    public void createGroupUserGroupMapping(@NotNull Long emailGroupId, @NotNull Long genericUserGroupId,
                                            @NotNull Long orgId)
            throws ServiceException, SQLException, RestException
    {
        Objects.requireNonNull(emailGroupId, "Cannot create mapping between email group and generic user group. Email group id is null.");
        Objects.requireNonNull(genericUserGroupId, "Cannot create mapping between email group and generic user group. Generic usergroup id is null.");
        Objects.requireNonNull(orgId, "Cannot create mapping between email group and generic user group. OrgId is null.");

        // check email group
        EMailGroup emailGroup = ServiceLocator.getInstance().getService(EMailGroupService.class).getEMailGroup(emailGroupId, orgId);

        // search for generic user group with id "genericUserGroupId"
        GenericUserGroupDao groupDao = DaoFactory.getDao(GenericUserGroupDao.class);
        GenericUserGroup group = groupDao.findById(genericUserGroupId, connection);

        if (group == null)
            throw new ServiceException("Cannot create mapping between email group and generic user group. Generic usergroup with id '" +
                    genericUserGroupId + "' not found.");

        // the email group and the user group must belong to the same org
        if (emailGroup.getOrgId() == null || !emailGroup.getOrgId().equals(group.getOrgId()))
            throw new ServiceException("Cannot create mapping between email group and generic user group. The org of local usergroup is different than the org of the external usergroup.");

        // check groups and create mapping
        EMailGroupUserGrps mapping = new EMailGroupUserGrps();
        mapping.setEMailGroupId(emailGroupId);
        mapping.setGenericUserGroupId(genericUserGroupId);

        try
        {
            // DAO failures, including any constraint violation on the mapping, are wrapped in a
            // ServiceException.
            groupUserGroupsDao().insert(mapping, connection);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException("Cannot insert mapping between email group and generic user group: " + e.getMessage(), e);
        }
    }

    /**
     * Get all email group attributes for the given mapping between an local email group and a global email group.
     *
     * @param emailGroupId the email group id
     * @return list of EMailGroupUserGrps
     */
    @NotNull
    private final List<EMailGroupUserGrps> getUserGroupMappings(Long emailGroupId)
            throws SQLException
    {
        // Mappings are looked up by email group ID only. An empty list is what callers treat as an
        // unmapped group.
        Objects.requireNonNull(emailGroupId, "Cannot get mapping between email group and generic user group. EmailGroupId is null.");

        EMailGroupUserGrps pattern2 = new EMailGroupUserGrps();
        pattern2.setEMailGroupId(emailGroupId);

        return groupUserGroupsDao().findMatching(pattern2, connection);
    }

    // ----------------------------------------------------------------------------
    // Direct DB access methods
    // ----------------------------------------------------------------------------

    /**
     * Request a EMailGroup by type and org from DB.
     *
     * @param emailGroupTypeId group type ID
     * @param orgId org ID
     *
     * @return default EMailGroup, null if not found
     * @throws SQLException a database error occurred
     */
    @Nullable
    public EMailGroup findDefaultEMailGroup(@NotNull Long emailGroupTypeId, @NotNull Long orgId)
            throws SQLException
    {
        Objects.requireNonNull(emailGroupTypeId, "Cannot get default email group. EmailGroupTypeId is null.");
        Objects.requireNonNull(orgId, "Cannot get default email group. OrgId is null.");

        // This is a direct DAO query for this org only. If more than one group matches, the first
        // one returned is used; no match gives null.
        EMailGroup pattern = new EMailGroup();
        pattern.setThemeChanged(Boolean.TRUE);
        pattern.setEMailGroupTypeId(emailGroupTypeId);
        pattern.setOrgId(orgId);

        Collection<EMailGroup> emailGroups = groupDao().findMatching(pattern, connection);

        return CollectionUtils.firstOrNull(emailGroups);
    }

    /**
     * Check if an EMailGroup already exists for the given orgId and shortName.
     *
     * @param shortName shortname of the email group
     * @param orgId ID of the org
     * @return {@code true} if exists, {@code false} otherwise
     * @throws SQLException a database error occurred
     */
    private final boolean emailGroupExists(@NotNull String shortName, @NotNull Long orgId)
            throws SQLException
    {
        Objects.requireNonNull(shortName, "Cannot check for existence of EMailGroup. Given shortName must not be null.");
        Objects.requireNonNull(orgId, "Cannot check for existence of EMailGroup. Given orgID must not be null.");

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);
        pattern.setShortName(shortName);

        return groupDao().countMatching(pattern, connection) > 0;
    }

    /**
     * Inserts an EMailGroup into the DB.
     * An error will be thrown if the given EMailGroup already exists in the given org.
     *
     * @param emailGroup EMailGroup
     * @param orgId org id
     * @throws ServiceException error inserting or updating email group.
     */
    public void createEMailGroup(@NotNull EMailGroup emailGroup, @NotNull Long orgId)
            throws ServiceException, SQLException
    {
        Objects.requireNonNull(emailGroup, "Cannot insert EMailGroup. Given EMailGroup must not be null.");
        Objects.requireNonNull(orgId, "Cannot insert EMailGroup. Given orgID must not be null.");

        // Short names are unique per org. The check also runs when the group already has an ID, so
        // saving a group under a short name already stored in the org is rejected as well.
        if (emailGroupExists(emailGroup.getShortName(), orgId))
        {
            throw new ServiceException("EMailGroup with shortName '" + emailGroup.getShortName() +
                    "' already exists for org with ID '" + orgId + "'.");
        }

        try
        {
            // A null ID means a new row; otherwise the existing row is updated.
            if (emailGroup.getId() == null)
                groupDao().insert(emailGroup, connection);
            else
                groupDao().update(emailGroup, connection);
        }
        catch (DatabaseException e)
        {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Get all EMailGroups with a certain type by OrgID.
     *
     * @param orgId ID of the org
     * @param emailGroupTypeId ID of the type
     * @return all EMailGroups with the typeId as a list
     * @throws SQLException a database error occurred
     */
    public List<EMailGroup> getEMailGroupsByType(Long orgId, int emailGroupTypeId)
            throws SQLException
    {
        EMailGroup pattern = new EMailGroup();
        // The int type is widened to Long for the pattern.
        pattern.setEMailGroupTypeId((long) emailGroupTypeId);
        pattern.setOrgId(orgId);

        return groupDao().findMatching(pattern, connection);
    }

    /**
     * Gets all EMailPattern by the typeId from DB.
     *
     * @param typeId ID of the PatternType
     * @param orgId ID of the org
     * @return all EMailPatterns that match the given typeID as a list
     * @throws SQLException a database error occurred
     */
    @NotNull
    public List<EMailPattern> getPatternsByTypeId(int typeId, @NotNull Long orgId)
            throws SQLException
    {
        Objects.requireNonNull(orgId, "Cannot get email pattern list for org. OrgID is null.");

        EMailPattern pattern = new EMailPattern();
        pattern.setOrgId(orgId);
        pattern.setEMailPttrnTypeId(typeId);

        return patternDao().findMatching(pattern, connection);
    }

    /**
     * Gets all EMailPattern for the given EMailPatternTypeID and EMailGroupID.
     *
     * @param emailPatternTypeId the email pattern type ID
     * @param emailGroupId the email group ID
     * @param orgId the org
     * @return list of EMailPattern
     */
    @NotNull
    public List<EMailPattern> getPatternsByTypeAndGroup(int emailPatternTypeId, @NotNull Long emailGroupId,
                                                        @NotNull Long orgId)
            throws SQLException
    {
        Objects.requireNonNull(orgId, "Cannot get email pattern list for email pattern type. OrgID is null.");
        Objects.requireNonNull(emailGroupId, "Cannot get email pattern list for email pattern type. EMailGroupId is null.");

        EMailPattern pattern = new EMailPattern();
        pattern.setOrgId(orgId);
        pattern.setEMailGroupId(emailGroupId);
        pattern.setEMailPttrnTypeId(emailPatternTypeId);

        return patternDao().findMatching(pattern, connection );
    }

    /**
     * Inserts a list of EMailPattern into the DB of the emailGroupId
     *
     * @param emailGroupId        the email group ID
     * @param emailPatternToInsert list of EMailPattern to insert
     */
    public void createEMailPatterns(@NotNull Long emailGroupId, @NotNull List<EMailPattern> emailPatternToInsert)
            throws ServiceException
    {
        Objects.requireNonNull(emailPatternToInsert, "Cannot create email pattern. Could not load email pattern from loaded email templates form server jar.");
        Objects.requireNonNull(emailGroupId, "Cannot create email pattern. Email group id is null.");

        for (EMailPattern emailPattern : emailPatternToInsert)
            emailPattern.setEMailGroupId(emailGroupId);

        try
        {
            patternDao().saveAll(emailPatternToInsert, connection);
        }
        catch (SQLException | DatabaseException e)
        {
            // A duplicate-key failure is only logged and the method returns normally; any other
            // failure is rethrown.
            if (patternDao().isUniqueViolation(e))
                Logger.logSevere("Email pattern already exists");
            else
                throw new ServiceException("Could not insert email pattern: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts a list of EMailPattern into the DB of the emailGroupId if
     * the given language of this email-pattern isn't already in the languageIdSet
     *
     * @param emailGroupId the email group ID
     * @param emailPatterns List of EMailPattern
     * @param languageIds Set of languages
     */
    public void createEMailPatternsIfMissing(@NotNull Long emailGroupId, @NotNull List<EMailPattern> emailPatterns, @NotNull Set<Long> languageIds)
            throws ServiceException
    {
        Objects.requireNonNull(emailPatterns, "Cannot create email pattern. Could not load email pattern from loaded email templates form server jar.");
        Objects.requireNonNull(emailGroupId, "Cannot create email pattern with checked language. Email group id is null.");
        Objects.requireNonNull(emailGroupId, "Cannot create email pattern with checked language. Language id set is null.");

        EMailPatternDao emailPatternDao = patternDao();
        for (EMailPattern emailPattern : emailPatterns)
        {
            // Patterns whose language is already in languageIds are skipped. The set is not
            // updated here, so two new patterns with the same language are both attempted. Each is
            // inserted on its own, so a duplicate error on one is logged without stopping the
            // rest.
            if (!languageIds.contains(emailPattern.getLanguageId()))
            {
                emailPattern.setEMailGroupId(emailGroupId);
                try
                {
                    emailPatternDao.insert(emailPattern, connection);
                }
                catch (SQLException | DatabaseException e)
                {
                    if (emailPatternDao.isUniqueViolation(e))
                        Logger.logSevere("Email pattern '" + emailPattern + "' already exists");
                    else
                        throw new ServiceException("Could not insert email pattern: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Assign the EMailPattern (with id patternId) to an new EMailGroupId.
     *
     * @param patternId          the pattern ID
     * @param emailGroupTypeId new EMailGroupId as FK
     */
    public void assignPatternToGroup(Long patternId, Long emailGroupTypeId)
            throws ServiceException
    {
        // The value is written into the pattern's email group ID, and only the pattern with
        // patternId is changed.
        EMailPattern pattern = new EMailPattern();
        pattern.setEMailGroupId(emailGroupTypeId);

        EMailPattern pattern2 = new EMailPattern();
        pattern2.setId(patternId);

        try
        {
            patternDao().updateMatching(pattern, pattern2, connection);
        }
        catch (ServiceException | SQLException | DatabaseException e)
        {
            throw new ServiceException("Cannot assign email opattern to emailgroup.", e);
        }
    }

    /**
     * Inserts an EMailPattern into the DB. An error is thrown if a pattern with the same ID
     * already exists in the org.
     *
     * @param emailPattern EMailPattern to insert
     * @param orgId ID of the org
     * @throws ServiceException error inserting the email pattern.
     * @throws SQLException a database error occurred
     * @throws DatabaseException a database error occurred
     */
    public void createEMailPattern(@NotNull EMailPattern emailPattern, @NotNull Long orgId)
            throws ServiceException, SQLException, DatabaseException
    {
        Objects.requireNonNull(emailPattern, "Cannot insert EMailPattern. Given EMailPattern must not be null.");
        Objects.requireNonNull(orgId, "Cannot insert EMailPattern. Given orgID must not be null.");

        // The pattern must carry a non-null org ID equal to orgId; a null one throws
        // NullPointerException here.
        if (!emailPattern.getOrgId().equals(orgId))
        {
            throw new ServiceException("OrgID " + emailPattern.getOrgId() + " of given EMailPattern doesn't match " +
                    "currently active OrgID " + orgId + ". Insert process aborted.");
        }

        EMailPattern pattern = new EMailPattern();
        pattern.setId(emailPattern.getId());
        pattern.setOrgId(orgId);

        if (emailPattern.getId() != null)
        {
            // An ID already stored in the org is rejected. A null ID and any other ID go through
            // insert.
            if (patternDao().countMatching(pattern, connection) > 0)
                throw new ServiceException("Cannot insert EMailPattern. EMailPattern " + "with ID " +
                        emailPattern.getId() + " and orgID " + orgId + " already exists.");
        }

        patternDao().insert(emailPattern, connection);
    }

    /**
     * Updates an existing EMailPattern in the DB.
     *
     * @param emailPattern EMailPattern to update
     * @param orgId ID of current org
     * @throws ServiceException error updating the email pattern.
     * @throws SQLException a database error occurred
     * @throws DatabaseException a database error occurred
     */
    public void updateEMailPattern(@NotNull EMailPattern emailPattern, @NotNull Long orgId)
            throws ServiceException, SQLException, DatabaseException
    {
        Objects.requireNonNull(emailPattern, "Cannot update EMailPattern. Given EMailPattern must not be null.");
        Objects.requireNonNull(orgId, "Cannot update EMailPattern. Given orgID must not be null.");

        if (!emailPattern.getOrgId().equals(orgId))
        {
            throw new ServiceException("OrgID " + emailPattern.getOrgId() + " of given EMailPattern doesn't match " +
                    "currently active OrgID " + orgId + ". Update process aborted.");
        }

        EMailPattern pattern = new EMailPattern();
        pattern.setId(emailPattern.getId());
        pattern.setOrgId(orgId);

        // Only a pattern whose ID exists in this org is updated, matched by ID and org. A null ID
        // or an unknown one raises a ServiceException.
        if (emailPattern.getId() != null && patternDao().countMatching(pattern, connection) != 0)
            patternDao().updateMatching(emailPattern, pattern, connection);
        else
            throw new ServiceException("Cannot update EMailPattern. No EMailPattern with ID " + emailPattern.getId() +
                    " found for org with ID " + orgId + '.');
    }

    /**
     * Deletes an EMailPattern from the DB if it exists.
     *
     * @param patternId ID of the EMailPattern to delete
     * @param orgId ID of the org
     * @throws ServiceException an error occurred
     * @throws SQLException an error occurred
     */
    public void deleteEMailPattern(@NotNull Long patternId, @NotNull Long orgId)
            throws ServiceException, SQLException
    {
        Objects.requireNonNull(patternId, "Cannot delete EMailPattern. Given patternID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete EMailPattern. Given orgID must not be null.");

        EMailPattern pattern = new EMailPattern();
        pattern.setId(patternId);
        pattern.setOrgId(orgId);

        // Deleting an ID not present in the org raises a ServiceException rather than doing
        // nothing.
        if (patternDao().countMatching(pattern, connection) == 0)
            throw new ServiceException("Cannot delete EMailPattern. No EMailPattern with ID " + patternId + " found " +
                    "for org with ID " + orgId + '.');

        patternDao().delete(pattern, connection);
    }

    /**
     * Get a list of email pattern of the given org ID.
     *
     * @param orgId org ID
     * @return list of email pattern
     */
    @NotNull
    public List<EMailPattern> getEMailPatternsByOrg(@NotNull Long orgId)
            throws SQLException
    {
        Objects.requireNonNull(orgId, "Cannot get EMailPatterns. Given orgID must not be null.");

        EMailPattern pattern = new EMailPattern();
        pattern.setOrgId(orgId);
        return patternDao().findMatching(pattern, connection);
    }
}
