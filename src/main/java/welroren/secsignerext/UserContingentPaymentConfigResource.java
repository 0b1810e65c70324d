/*
 * Serves a REST resource for configuring payment packages: user types, the contingent templates
 * attached to them, and a JSON export and import of the whole setup. handleRequest reads data,
 * handleUpdate writes it, and handleDelete removes it, each after a data-right check, branching on
 * the first path parameter. Reads go through services fetched from ServiceLocator and return maps,
 * which the base class turns into the response held in result. Writes build a CntngntTemplate from
 * request parameters in buildTemplate, which checks every business rule before the service saves
 * it.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;

/**
 * Scoped to the organisation returned by getOrgId: every read, save and delete passes that id to
 * the services.
 */
public class UserContingentPaymentConfigResource extends RestRequest {


    /**
     * Used with matches(), so a parameter name qualifies only if the whole name is digits: "12"
     * matches, "12a" and "" do not.
     */
    private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");

    /**
     * Opens the resource to every method in ALL_METHODS; the request kind is then chosen by the
     * handle methods below.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    /**
     * Hands the base class the method set it uses to decide which request methods reach this
     * resource.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * Dispatches reads on path parameters: one parameter selects usertypelist, parenttemplatelist,
     * getjson or templates, and two select usertype/<name> or template/<id>. Any other shape
     * leaves result unchanged. Each DaoException becomes a 500 with a message naming the failed
     * read.
     */
    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // The read right is checked before any parameter is looked at, so an unauthorised caller
        // gets 403 even for an unknown path.
        if (!hasDataRight("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings")) {
            throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to get the user contingent payment settings", 403);
        }
        // The early returns keep a matched one-parameter branch from also running the later tests.
        if (getParamCount() == 1) {
            if ("usertypelist".equalsIgnoreCase(getParamAt(0))) {
                try {
                    this.result = getUserTypeList();
                    return;
                } catch (DaoException daoException) {
                    throw new RestException("Can't get user type list", 500, daoException);
                }
            }
            if ("parenttemplatelist".equalsIgnoreCase(getParamAt(0))) {
                try {
                    this.result = getParentTemplateList();
                    return;
                } catch (DaoException daoException) {
                    throw new RestException("Can't get parent template list", 500, daoException);
                }
            }
            if ("getjson".equalsIgnoreCase(getParamAt(0))) {
                try {
                    // return full config in json file
                    this.result = buildJsonExport();
                    return;
                } catch (DaoException daoException) {
                    throw new RestException("Can't get json", 500, daoException);
                }
            }
            // Has no return, but control then reaches only the two-parameter test, which is false
            // here.
            if ("templates".equalsIgnoreCase(getParamAt(0))) {
                try {
                    result = getTemplatesGroupedByUserType(connection);
                } catch (DaoException daoException) {
                    throw new RestException("Can't get UserContingentPaymentConfiguration list", 500, daoException);
                }
            }
        }
        if (getParamCount() == 2) {
            if ("usertype".equalsIgnoreCase(getParamAt(0))) {
                try {
                    result = getUserTypeDetails(getParamAt(1));
                    return;
                } catch (DaoException daoException) {
                    throw new RestException("Can't get user type details", 500, daoException);
                }
            }
            // getLongParam parses the second segment, so a template id that is not a number fails
            // there, before the service is called.
            if ("template".equalsIgnoreCase(getParamAt(0))) {
                try {
                    result = getTemplateDetails(getLongParam(1));
                } catch (DaoException daoException) {
                    throw new RestException("Can't get template details", 500, daoException);
                }
            }
        }
    }

    /**
     * Collects the organisation's user types, one group-name list per user type, and all templates
     * into a single map, serialises it with JsonWriter, and offers it as the download
     * paymentconfig.json. importJsonConfig reads back the same three keys: usertypes, usergroups
     * and templates. The returned map holds the file under "config" and marks it as not zipped.
     */
    private final Map<String, Object> buildJsonExport() throws DaoException, RestException {
        UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
        UserGroupAssignmentService userGroupAssignmentService = ServiceLocator.getInstance().getService(UserGroupAssignmentService.class);
        CntngntTemplateService cntngntTemplateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);

        List<CntngntUserType2> userTypes = userTypeService.getUserTypes(getOrgId());

        Map<String, Object> json = new HashMap<>();

        // user types
        json.put("usertypes", userTypes.stream().map(BaseTransferObject::toMap).collect( Collectors.toCollection (LinkedList::new)) );

        // groups
        List<Map<String, List<String>>> usergroups = new LinkedList<>();
        // Each entry of usergroups is a one-key map from the user type id as a string to its group
        // names, for example {"3": ["Sales", "Support"]}; import looks groups up by that key.
        for (CntngntUserType2 cntngntUserType2 : userTypes) {
            Map<String, List<String>> cntngntUsertypeGroupMap = new HashMap<>();
            List<String> groupNames = userGroupAssignmentService.getGroupNames(cntngntUserType2.getUserTypeId(), false);
            cntngntUsertypeGroupMap.put(cntngntUserType2.getUserTypeId().toString(), groupNames);
            usergroups.add(cntngntUsertypeGroupMap);
        }
        json.put("usergroups", usergroups);

        // templates
        List<CntngntTemplate> templates = cntngntTemplateService.findAllForOrg(getOrgId());
        json.put("templates", templates.stream().map(BaseDao::toMap ).collect(Collectors.toCollection(LinkedList::new)));

        // The byte length is taken from the UTF-8 encoding, not the string length, so multi-byte
        // characters give the correct download size.
        byte[] jsonbytes = JsonWriter.toJson(json).getBytes(StandardCharsets.UTF_8);
        DownloadableFile configFile = new DownloadableFile(new ByteArrayInputStream(jsonbytes), jsonbytes.length, "UTF-8", "paymentconfig.json");
        Map<String, Object> returnvalue = new HashMap<>();
        returnvalue.put("config", configFile);
        returnvalue.put("zip", false);
        return returnvalue;
    }

    /**
     * Rebuilds user types and templates in the current organisation from the "jsonconfig"
     * parameter, in the format written by buildJsonExport. User types are saved first, because
     * templates are then linked to them by name. Template ids from the file are discarded and
     * replaced with the ids they carry after saving. A parse failure or DaoException becomes a
     * 400.
     */
    private final void importJsonConfig(RequestContext requestContext, Connection conn) throws RestException {
        try {
            String json = getStringFirst("jsonconfig");
            JsonObject jsonType = JsonParser.parse(json);
            Map userConfig = jsonType.toMap();

            // The raw casts assume the export's shape: lists of maps under "usertypes",
            // "usergroups" and "templates".
            List<Map> usertypes = (List<Map>) userConfig.get("usertypes");
            List<CntngntUserType> cntngntUserTypes = new LinkedList<>();
            for(Map usertypeMap : usertypes) {
                CntngntUserType cntngntUserType = new CntngntUserType();
                BaseDao.toBo(usertypeMap, cntngntUserType);
                // A missing starter flag in the file is treated as false, the same default the
                // "usertype" update applies.
                if (cntngntUserType.getUsesStarterCntgngt() == null) cntngntUserType.setUsesStarterCntgngt(false);
                cntngntUserTypes.add(cntngntUserType);
            }
            List<Map> usergroups = (List<Map>) userConfig.get("usergroups");
            List<Map> templates = (List<Map>) userConfig.get("templates");
            List<CntngntTemplate> cntngntTemplates = new LinkedList<>();
            // Templates are first converted to objects in full, so they can be sorted before any
            // of them is saved.
            for(Map templateMap : templates) {
                CntngntTemplate template = new CntngntTemplate();
                BaseDao.toBo(templateMap, template);
                cntngntTemplates.add(template);
            }
            // First iterate on non child templates
            cntngntTemplates.sort((o1, o2) -> Boolean.compare((o1.getParentTemplate() != null), o2.getParentTemplate() != null));

            UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
            // insert user types
            for(CntngntUserType cntngntUserType : cntngntUserTypes) {
                // Finds the usergroups entry whose key is this user type's id as a string. get(0)
                // takes the first match, so the file must contain an entry for every user type.
                List<Map> filtered = usergroups.stream().filter(map -> map.containsKey(cntngntUserType.getId().toString())).collect(Collectors.toList());
                List<String> groupNames = (List<String>) filtered.get(0).get(cntngntUserType.getId().toString());
                // Saved under the current organisation's id, not any organisation id found in the
                // file.
                userTypeService.saveUserType(cntngntUserType.getName(), cntngntUserType.getTitleGerman(), cntngntUserType.getTitleEnglish(), cntngntUserType.getOrderby(), cntngntUserType.getUsesStarterCntgngt(), groupNames, getOrgId());
            }

            // insert templates
            CntngntTemplateService cntngntTemplateService = ServiceLocator.getInstance().getService(CntngntTemplateService.class);
            // Maps each template's id from the file to the id it has after saving. Because
            // templates without a parent are sorted ahead of children, a parent's new id is
            // already present when its child is processed.
            Map<Long,Long> parentChildMap = new HashMap<>();
            for(CntngntTemplate cntngntTemplate : cntngntTemplates) {
                // The id is read before it is cleared, so it can serve as the key in
                // parentChildMap after the save.
                Long origId = cntngntTemplate.getId();
                // clear id to enable insert
                cntngntTemplate.setOrgId(getOrgId());
                cntngntTemplate.setId(null);
                if(cntngntTemplate.getParentTemplate() != null) {
                    // Replaces the parent id from the file with the parent's new id, for example
                    // file parent 15 saved as 102 gives the child parent 102.
                    cntngntTemplate.setParentTemplate( parentChildMap.get( cntngntTemplate.getParentTemplate() ));
                }
                if(cntngntTemplate.getCntngntUserTypeId() != null) {
                    // Takes the template's user type id from the file, finds the imported user
                    // type with that id, then looks up the stored type of the same name in this
                    // organisation. The template gets that stored id, so the link survives the
                    // change of ids.
                    List<CntngntUserType> filteredTypes = cntngntUserTypes.stream().filter(type -> cntngntTemplate.getCntngntUserTypeId().equals(type.getId())).collect(Collectors.toList());
                    String typeName = filteredTypes.get(0).getName();
                    CntngntUserType2 existingType = userTypeService.getUserTypeByName(typeName, getOrgId());
                    cntngntTemplate.setCntngntUserTypeId(existingType.getId());
                    // Templates tied to a user type are saved through saveByKey; those without one
                    // go through saveByName.
                    cntngntTemplateService.saveByKey(cntngntTemplate);
                } else {
                    cntngntTemplateService.saveByName(cntngntTemplate);
                }
                // Records whatever id the template carries after its save call, so later children
                // can resolve their parent.
                parentChildMap.put(origId, cntngntTemplate.getId());
            }
        } catch (JsonParseException | DaoException e) {
            throw new RestException("Can't parse json config", 400, e);
        }
    }

    /**
     * Reduces each user type to its id and name. The list is returned under "usertypelist" in the
     * order getUserTypes gives.
     */
    private final Map<String, Object> getUserTypeList() throws RestException, DaoException {
        List<CntngntUserType2> userTypes = ServiceLocator.getInstance().getService(UserTypeService.class).getUserTypes(getOrgId());
        List<Map<String, Object>> usertypelist = new LinkedList<>();
        for(CntngntUserType2 userType : userTypes) {
            Map<String,Object> usertypemap = new HashMap<>();
            usertypemap.put("id", userType.getUserTypeId());
            usertypemap.put("name", userType.getName());
            usertypelist.add(usertypemap);
        }
        Map<String, Object> returnval = new LinkedHashMap<>();
        returnval.put("usertypelist", usertypelist);
        return returnval;
    }

    /**
     * Lists the templates that buildTemplate accepts as parents: stripe subscriptions with monthly
     * runtime. Both "id" and "name" are filled from getId.
     */
    private final Map<String, Object> getParentTemplateList() throws RestException, DaoException {
        List<CntngntTemplate> templates = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findAllForOrg(getOrgId());
        List<CntngntTemplate> filteredTemplates = templates.stream().
                filter(t -> PayType.STRIPE_SUBSCRIPTION.equals(t.getCntngntPayTypeId())).
                filter(t -> RuntimeType.MONTHLY.equals(t.getRuntime())).collect(Collectors.toList());
        List<Map<String, Object>> parenttemplatelist = new LinkedList<>();
        for(CntngntTemplate template : filteredTemplates) {
            Map<String,Object> templatemap = new HashMap<>();
            templatemap.put("id", template.getId());
            templatemap.put("name", template.getId());
            parenttemplatelist.add(templatemap);
        }
        Map<String, Object> returnval = new LinkedHashMap<>();
        returnval.put("parenttemplatelist", parenttemplatelist);
        return returnval;
    }

    /**
     * Looks up a user type by name in the current organisation and returns its transfer-object map
     * with two adjustments. usesstartercntgngt becomes the string "true" or "false", with null
     * read as false. usergroupids is a comma-separated list of the ids of its assigned groups.
     */
    private final Map<String, Object> getUserTypeDetails(String userTypeName) throws RestException, DaoException {

        UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);

        CntngntUserType2 cntngntUserType2 = userTypeService.getUserTypeByName(userTypeName, getOrgId());
        Map<String, Object> userTypeMap = BaseTransferObject.toMap(cntngntUserType2);

        // The cast relies on BaseTransferObject.toMap storing the flag as a Boolean under this
        // lowercase key.
        Boolean useStarter = (Boolean) userTypeMap.get("usesstartercntgngt");
        if (useStarter == null) {
            useStarter = false;
        }
        userTypeMap.put("usesstartercntgngt", useStarter.toString());

        UserGroupAssignmentService userGroupAssignmentService = ServiceLocator.getInstance().getService(UserGroupAssignmentService.class);

        List<String> groupNames = userGroupAssignmentService.getGroupNames(cntngntUserType2.getUserTypeId(), false);

        UserGroupService userGroupService = ServiceLocator.getInstance().getService(UserGroupService.class);

        // Resolves each group name to its id in this organisation and joins them in list order,
        // for example groups "A" (id 4) and "B" (id 9) give "4,9".
        String usergroupids = groupNames.stream().map(
            (groupName) -> {
                try {
                    return String.valueOf(userGroupService.getUserGroupByName(groupName, getOrgId()).getId());
                } catch (ServiceException | SQLException e) {
                    Logger.logStackTraceWithMessage(e, "Can't get user group with name " + groupName);
                    // A failed lookup is logged, and "0" takes that group's place, so one bad name
                    // does not fail the whole request.
                    return "0";
                }
            }
        ).collect(Collectors.joining(","));
        userTypeMap.put("usergroupids", usergroupids);

        return userTypeMap;
    }

    /**
     * Dispatches writes on the first path parameter: importjson replaces configuration from a JSON
     * upload, usertype saves a user type, and package saves a template. Any other value does
     * nothing. The change right is checked first and gives 403 when missing.
     */
    @Override
    protected void handleUpdate(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings")) {
            throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to change the user contingent payment settings", 403);
        }
        if ("importjson".equalsIgnoreCase(getParamAt(0))) {
            this.importJsonConfig(requestContext,conn);
            return;
        }
        // Collects the user type's group assignments from request parameters, then saves it with
        // the required name, both titles and orderby.
        if ("usertype".equalsIgnoreCase(getParamAt(0))) {
            UserGroupService userGroupService = ServiceLocator.getInstance().getService(UserGroupService.class);
            Map paramMap = this.getParameters();
            List<String> usergroups = new LinkedList<>();
            // Each parameter whose name is all digits and whose value is the string "true" counts
            // as a selected group id: "12"="true" adds the name of group 12, while "12"="false" or
            // "abc"="true" are skipped.
            for(Object o : paramMap.entrySet()) {
                Map.Entry entry = (Map.Entry)o;
                String key = (String)entry.getKey();
                // Group ids are resolved to names in the current organisation because saveUserType
                // takes group names, not ids.
                if (DIGIT_PATTERN.matcher(key).matches() && entry.getValue().equals("true")) {
                    usergroups.add( userGroupService.getUserGroup(Long.valueOf(key), this.getOrgId()).getName() );
                }
            }
            String name = getRequiredString("name");
            String titleGerman = getRequiredString("titlegerman");
            String titleEnglish = getRequiredString("titleenglish");
            Long orderby = getRequiredLong("orderby");
            // An absent starter flag is stored as false rather than null.
            Boolean useStarter = getBooleanFirst("usesstartercntgngt");
            if (useStarter == null) {
                useStarter = Boolean.valueOf(false);
            }
            try {
                ServiceLocator.getInstance().getService(UserTypeService.class).saveUserType(name, titleGerman, titleEnglish, orderby, useStarter, usergroups, this.getOrgId());
                return;
            } catch (DaoException daoException) {
                throw new RestException("Can't insert new user type", 500, daoException);
            }
        }

        // buildTemplate validates everything and throws a 400 before the service is reached. Its
        // id comes from cntngnttemplateid, so the same call is made with an id when one is sent
        // and with null when it is not.
        if ("package".equalsIgnoreCase(getParamAt(0))) { // => inserts a new template into system
            CntngntTemplate template = this.buildTemplate(getOrgId());

            try {
                ServiceLocator.getInstance().getService(CntngntTemplateService.class).saveOrUpdate(template);
            } catch (DaoException de) {
                throw new RestException(("Can't insert new template"), 500, de);
            }

        }
    }

    /**
     * Reads every template field from request parameters and enforces the rules below before
     * building the object. User type, pay type and runtime decide which combinations are allowed.
     * Any rule broken gives a 400. The orgId argument is stored on the template, while the parent
     * and uniqueness lookups use getOrgId().
     */
    private final CntngntTemplate buildTemplate(Long orgId) throws RestException {
        Long cntngntusertypeid = getLongFirst("cntngntusertypeid");

        String name;
        String titleGerman;
        String titleEnglish;

        Long cntngntpaytypeid = getRequiredLong("cntngntpaytypeid");

        // Without a user type, name and titles are mandatory and only one-time payment is allowed.
        // With a user type, name and titles are optional and one-time payment is refused.
        if (cntngntusertypeid == null) {
            name = getRequiredString("name");
            titleGerman = getRequiredString("titlegerman");
            titleEnglish = getRequiredString("titleenglish");
            if (!cntngntpaytypeid.equals(PayType.ONE_TIME)) {
                throw new RestException("If template is not assigned to a user type, it can only be a one time payment.", 400);
            }
        } else {
            name = getStringFirst("name");
            titleGerman = getStringFirst("titlegerman");
            titleEnglish = getStringFirst("titleenglish");
            if (cntngntpaytypeid.equals(PayType.ONE_TIME)) {
                throw new RestException("If template is assigned to a user type, it can only be stripe or invoice subscription.", 400);
            }
        }

        String descriptionGerman = getStringFirst("descriptiongerman");
        String descriptionEnglish = getStringFirst("descriptionenglish");
        String priceCurrency = getRequiredString("pricecurrency");
        // The currency is compared case-insensitively but stored as sent after trimming, so "EUR"
        // passes and is kept as "EUR".
        if (!"eur".equalsIgnoreCase(priceCurrency) && !"usd".equalsIgnoreCase(priceCurrency)) {
            throw new RestException("only 'eur' or 'usd' is supported as currency", 400);
        }

        // The twelve counts are all mandatory; a missing or non-numeric one fails with its own
        // parameter name.
        Long simplesig = getRequiredLong("simplesig");
        Long advancedsig = getRequiredLong("advancedsig");
        Long advancedseal = getRequiredLong("advancedseal");
        Long qualifiedsealid = getRequiredLong("qualifiedsealid");
        Long qualifiedsig = getRequiredLong("qualifiedsig");
        Long qualifiedseal = getRequiredLong("qualifiedseal");
        Long simplermtsig = getRequiredLong("simplermtsig");
        Long advancedrmtsig = getRequiredLong("advancedrmtsig");
        Long qualifiedrmtsig = getRequiredLong("qualifiedrmtsig");
        Long qualifiedrmtseal = getRequiredLong("qualifiedrmtseal");
        Long identification = getRequiredLong("identification");
        Long sms = getRequiredLong("sms");

        // The matching "ul" flags are optional and may stay null; they are stored as read.
        Boolean ulsimplesig = getBooleanFirst("ulsimplesig");
        Boolean uladvancedsig = getBooleanFirst("uladvancedsig");
        Boolean uladvancedseal = getBooleanFirst("uladvancedseal");
        Boolean ulqualifiedsealid = getBooleanFirst("ulqualifiedsealid");
        Boolean ulqualifiedsig = getBooleanFirst("ulqualifiedsig");
        Boolean ulqualifiedseal = getBooleanFirst("ulqualifiedseal");
        Boolean ulsimplermtsig = getBooleanFirst("ulsimplermtsig");
        Boolean uladvancedrmtsig = getBooleanFirst("uladvancedrmtsig");
        Boolean ulqualifiedrmtsig = getBooleanFirst("ulqualifiedrmtsig");
        Boolean ulqualifiedrmtseal = getBooleanFirst("ulqualifiedrmtseal");
        Boolean ulidentification = getBooleanFirst("ulidentification");
        Boolean ulsms = getBooleanFirst("ulsms");

        Long priceamount = getRequiredLong("priceamount");
        Boolean deactivated = getBooleanFirst("deactivated");
        // An id here means an existing template is being edited. The parent and uniqueness checks
        // compare against it so a template does not conflict with itself.
        Long cntngnttemplateId = getLongFirst("cntngnttemplateid");
        Long runtime = getRequiredLong("runtime");
        Long visibility = getRequiredLong("visibility");

        Long setupFeeAmount = getLongFirst("setupfeeamount");

        // A parent must exist in this organisation, be a monthly stripe subscription, share the
        // child's user type, and not be the template itself. The child must have a user type.
        Long parentTemplateId = getLongFirst("parenttemplate");
        if (parentTemplateId != null) {
            try {
                CntngntTemplate parentTemplate = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findByIdAndOrg(parentTemplateId, getOrgId());
                if (parentTemplate == null) {
                    throw new RestException("Can't find parent template", 400);
                }
                if (!PayType.STRIPE_SUBSCRIPTION.equals(parentTemplate.getCntngntPayTypeId())) {
                    throw new RestException("Parent template must be a stripe subscription", 400);
                }
                if (!RuntimeType.MONTHLY.equals(parentTemplate.getRuntime())) {
                    throw new RestException("Parent template must be of monthly runtime", 400);
                }
                if (cntngntusertypeid == null) {
                    throw new RestException("Can only set a Parent template if the child is assigned to a user type", 400);
                }
                if (!cntngntusertypeid.equals(parentTemplate.getCntngntUserTypeId())) {
                    throw new RestException("Parent template must be of same user type as the child", 400);
                }
                if (parentTemplateId.equals(cntngnttemplateId)) {
                    throw new RestException("You can't set the parent to the child", 400);
                }
            } catch (DaoException daoException) {
                // A DaoException from the parent lookup is reported as 400, like the rule
                // violations.
                throw new RestException("Can't check parent template", 400, daoException);
            }
        }

        // Check if allowed combination of paytype/runtime/entity
        List<CntngntTemplate> ctList;
        // All templates of the organisation are loaded once and reused by the three uniqueness
        // checks below.
        try {
            ctList = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findAllForOrg(getOrgId());
        } catch (DaoException de) {
            throw new RestException("Can't check existing templates", 400, de);
        }

        // At most one monthly stripe subscription per user type. The existing match may only be
        // the template being edited: with existing id 7, cntngnttemplateid 7 passes, while 8 or
        // none is refused.
        if (PayType.STRIPE_SUBSCRIPTION.equals(cntngntpaytypeid) && RuntimeType.MONTHLY.equals(runtime)) {
            // check if we already have a monthly stripe subscription for this user type
            List<CntngntTemplate> filtered = ctList.stream().
                    filter(t -> t.getCntngntPayTypeId().equals(PayType.STRIPE_SUBSCRIPTION)).
                    filter(t -> t.getRuntime().equals(RuntimeType.MONTHLY)).
                    filter(t -> t.getCntngntUserTypeId().equals(cntngntusertypeid)).
                    collect(Collectors.toList());
            if (!(filtered.isEmpty()) && !(filtered.get(0).getId().equals(cntngnttemplateId))) {
                throw new RestException("Can't have more than one monthly stripe sub for this user type", 400);
            }
        }

        // The same one-per-user-type rule for yearly stripe subscriptions.
        if (PayType.STRIPE_SUBSCRIPTION.equals(cntngntpaytypeid) && RuntimeType.YEARLY.equals(runtime)) {
            // check if we already have a yearly stripe subscription for this user type
            List<CntngntTemplate> filtered = ctList.stream().
                    filter(t -> t.getCntngntPayTypeId().equals(PayType.STRIPE_SUBSCRIPTION)).
                    filter(t -> t.getRuntime().equals(RuntimeType.YEARLY)).
                    filter(t -> t.getCntngntUserTypeId().equals(cntngntusertypeid)).
                    collect(Collectors.toList());
            if (!(filtered.isEmpty()) && !(filtered.get(0).getId().equals(cntngnttemplateId))) {
                throw new RestException("Can't have more than one yearly stripe sub for this user type", 400);
            }
        }

        // Invoice subscriptions must be yearly, and each user type may have only one, again
        // allowing the edited template itself.
        if (PayType.INVOICE_SUBSCRIPTION.equals(cntngntpaytypeid)) {
            // must be yearly
            if (!RuntimeType.YEARLY.equals(runtime)) {
                throw new RestException("Can't have a invoice sub which is not yearly", 400);
            }
            // check if we already have a yearly invoice subscription for this user type
            List<CntngntTemplate> filtered = ctList.stream().
                    filter(t -> t.getCntngntPayTypeId().equals(PayType.INVOICE_SUBSCRIPTION)).
                    filter(t -> t.getRuntime().equals(RuntimeType.YEARLY)).
                    filter(t -> t.getCntngntUserTypeId().equals(cntngntusertypeid)).
                    collect(Collectors.toList());
            if (!(filtered.isEmpty()) && !(filtered.get(0).getId().equals(cntngnttemplateId))) {
                throw new RestException("Can't have more than one yearly invoice sub for this user type", 400);
            }
        }


        // orderby is optional and may be null.
        Long orderby = getLongFirst("orderby");

        // The object is assembled only after every check has passed, so a failing request never
        // yields a partially filled template.
        CntngntTemplate cntngnttemplate = new CntngntTemplate();
        cntngnttemplate.setId(cntngnttemplateId);
        cntngnttemplate.setOrgId(orgId);
        cntngnttemplate.setName(name);
        cntngnttemplate.setPriceAmount(priceamount);
        cntngnttemplate.setPriceCurrency(priceCurrency);
        cntngnttemplate.setTitleEnglish(titleEnglish);
        cntngnttemplate.setTitleGerman(titleGerman);
        cntngnttemplate.setDescriptionGerman(descriptionGerman);
        cntngnttemplate.setDescriptionEnglish(descriptionEnglish);
        cntngnttemplate.setSimpleSig(simplesig);
        cntngnttemplate.setAdvancedSig(advancedsig);
        cntngnttemplate.setAdvancedSeal(advancedseal);
        cntngnttemplate.setQualifiedSealId(qualifiedsealid);
        cntngnttemplate.setQualifiedSig(qualifiedsig);
        cntngnttemplate.setQualifiedSeal(qualifiedseal);
        cntngnttemplate.setSimpleRmtSig(simplermtsig);
        cntngnttemplate.setAdvancedRmtSig(advancedrmtsig);
        cntngnttemplate.setQualifiedRmtSig(qualifiedrmtsig);
        cntngnttemplate.setQualifiedRmtSeal(qualifiedrmtseal);
        cntngnttemplate.setIdentification(identification);
        cntngnttemplate.setSms(sms);
        cntngnttemplate.setUlSimpleSig(ulsimplesig);
        cntngnttemplate.setUlAdvancedSig(uladvancedsig);
        cntngnttemplate.setUlAdvancedSeal(uladvancedseal);
        cntngnttemplate.setUlQualifiedSealId(ulqualifiedsealid);
        cntngnttemplate.setUlQualifiedSig(ulqualifiedsig);
        cntngnttemplate.setUlQualifiedSeal(ulqualifiedseal);
        cntngnttemplate.setUlSimpleRmtSig(ulsimplermtsig);
        cntngnttemplate.setUlAdvancedRmtSig(uladvancedrmtsig);
        cntngnttemplate.setUlQualifiedRmtSig(ulqualifiedrmtsig);
        cntngnttemplate.setUlQualifiedRmtSeal(ulqualifiedrmtseal);
        cntngnttemplate.setUlIdentification(ulidentification);
        cntngnttemplate.setUlSms(ulsms);
        cntngnttemplate.setDeactivated(deactivated);
        cntngnttemplate.setCntngntPayTypeId(cntngntpaytypeid);
        cntngnttemplate.setCntngntUserTypeId(cntngntusertypeid);
        cntngnttemplate.setVisibility(visibility);
        cntngnttemplate.setRuntime(runtime);
        cntngnttemplate.setOrderby(orderby);
        cntngnttemplate.setSetupFeeAmount(setupFeeAmount);
        cntngnttemplate.setParentTemplate(parentTemplateId);
        return cntngnttemplate;
    }

    /**
     * A missing or blank value gives a 400 naming the parameter. Otherwise the value is returned
     * trimmed, so "  Basic " becomes "Basic".
     */
    private final String getRequiredString(String param) throws RestException {
        String ret = getStringFirst(param);
        if (ret == null || ret.trim().isEmpty()) {
            throw new RestException("Parameter \"" + param + "\" is not set", 400);
        }
        return ret.trim();
    }

    /**
     * Turns both a missing value and a NumberFormatException from parsing into a 400, with
     * messages that tell the two cases apart.
     */
    private final Long getRequiredLong(String param) throws RestException {
        try {
            Long ret = getLongFirst(param);
            if (ret == null) {
                throw new RestException("Parameter \"" + param + "\" is not set", 400);
            }
            return ret;
        } catch (NumberFormatException nfe) {
            throw new RestException("Parameter \"" + param + "\" is not a number", 400, nfe);
        }
    }

    /**
     * Deletes by the first path parameter: usertype/<name> removes a user type by name, and
     * template/<id> removes a template by numeric id, both in the current organisation. Another
     * value does nothing. The change right is required.
     */
    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings")) {
            throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to change the user contingent payment settings", 403);
        }
        if ("usertype".equalsIgnoreCase(getParamAt(0))) {
            String name = getParamAt(1);
            try {
                ServiceLocator.getInstance().getService(UserTypeService.class).deleteUserType(name, this.getOrgId());
                return;
            } catch (DaoException daoException) {
                throw new RestException("Can't delete user type", 500, daoException);
            }
        }
        if ("template".equalsIgnoreCase(getParamAt(0))) {
            Long templateId = getLongParam(1);
            try {
                ServiceLocator.getInstance().getService(CntngntTemplateService.class).delete(templateId, this.getOrgId());
            } catch (DaoException daoException) {
                // The service's own message is passed on as the response text.
                throw new RestException(daoException.getMessage(), 500, daoException);
            }
        }
    }

    /**
     * Returns no page for one-parameter paths, which are data requests; any other path count gets
     * the configuration page HTML.
     */
    @Override
    public StringBuilder getEmptyHtml() {
        if (getParamCount() == 1) {
            return null;
        }
        return getPageHtml();
    }

    /**
     * Builds the overview keyed by user type id as a string, in getUserTypes order. Each entry is
     * the user type's map plus its sorted templates and its group-assignment count. Templates
     * without a user type are gathered under the key "NOUSERTYPE". Every template goes through
     * toTemplateMap.
     */
    private final Map<String, Object> getTemplatesGroupedByUserType(Connection conn) throws DaoException, RestException {
        Logger.logInfo("Get the list of CntngntUserType and CntngntTemplate");
        List<CntngntUserType2> userTypes = ServiceLocator.getInstance().getService(UserTypeService.class).getUserTypes(getOrgId());
        List<CntngntTemplate> cntngntTemplates = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findAllForOrg(getOrgId());
        // Generate output for each of the user types.
        UserGroupAssignmentService userGroupAssignmentService = ServiceLocator.getInstance().getService(UserGroupAssignmentService.class);

        Map<String, Object> customerPackageMap = new LinkedHashMap<>();

        for(CntngntUserType2 cntngntUserType2 : userTypes) {
            Map<String, Object> userTypeMap = BaseTransferObject.toMap(cntngntUserType2);
            // Only templates whose user type id equals this type's id are included; templates
            // without a user type are handled after the loop.
            List<Map<String, Object>> templateList = cntngntTemplates.stream().
                    filter((o) -> (o.getCntngntUserTypeId() != null) && o.getCntngntUserTypeId().equals(cntngntUserType2.getUserTypeId())).
                    sorted(( o1,  o2) -> {
                // Sort by paytypeid, runtime
                Long o1payTypeId = o1.getCntngntPayTypeId();
                Long o2payTypeId = o2.getCntngntPayTypeId();
                // Sorts by pay type id and, when those are equal, by runtime: pay type 2 with
                // runtime 1 against pay type 2 with runtime 3 gives 1 - 3 = -2, so runtime 1 comes
                // first. A null runtime counts as 0.
                if (o1payTypeId.equals(o2payTypeId)) {
                    o1payTypeId = o1.getRuntime();
                    o2payTypeId = o2.getRuntime();
                }
                return (o1payTypeId != null ? o1payTypeId.intValue() : 0) - (o2payTypeId != null ? o2payTypeId.intValue() : 0);
            }).
                    map(this::toTemplateMap).
                    collect(Collectors.toList());
            userTypeMap.put("templates", templateList);
            // The assignment count is stored as a string, for example "3".
            userTypeMap.put("usergroupcount", String.valueOf( userGroupAssignmentService.countAssignments(cntngntUserType2.getUserTypeId())));
            customerPackageMap.put(cntngntUserType2.getUserTypeId().toString(), userTypeMap);
        }

        // additional packages for all users - only if exists
        List<Map<String, Object>> templateList = cntngntTemplates.stream().
                filter((o) -> o.getCntngntUserTypeId() == null).
                sorted(( o1,  o2) -> {
                    // Sort pays by orderby
                    Long o1orderBy = o1.getOrderby();
                    // These templates are sorted by orderby alone, with null counted as 0, so one
                    // with orderby 5 follows one without an orderby.
                    Long o2orderBy = o2.getOrderby();
                    return (o1orderBy != null ? o1orderBy.intValue() : 0) - (o2orderBy != null ? o2orderBy.intValue() : 0);
                }).
                map(this::toTemplateMap).
                collect(Collectors.toList());
        // The "NOUSERTYPE" group is added only when such templates exist. It gets a fixed name and
        // German and English titles in place of a real user type's fields.
        if(!templateList.isEmpty()) {
            Map<String, Object> usertypeMap = new HashMap<>();
            usertypeMap.put("name", "NOUSERTYPE");
            usertypeMap.put("titlegerman", "Zusatzpakete ohne Benutzertyp");
            usertypeMap.put("titleenglish", "Additional packages without user type");
            usertypeMap.put("templates", templateList);
            customerPackageMap.put("NOUSERTYPE", usertypeMap);
        }
        return customerPackageMap;
    }

    /**
     * Gets the template's display map from UserContingentManager in the request language and adds
     * "productname". That value combines the pay type, runtime and visibility labels with the id,
     * for example "<pay type> - <runtime> - <visibility> (ID:42)".
     */
    private final Map<String, Object> toTemplateMap(CntngntTemplate template) {
        Map<String, Object> map;
        try {
            map = ServiceLocator.getInstance().getService(UserContingentManager.class).getTemplateInfo(template, getLanguageCode(), getOrgId());
        } catch (RestException re) {
            // The checked RestException is wrapped because this method is used as a stream mapper,
            // which cannot throw checked exceptions.
            throw new RuntimeException(re);
        }
        map.put("productname", PayType.getLabel(template.getCntngntPayTypeId()) + " - " + RuntimeType.getLabel(template.getRuntime()) + " - " + TemplateCategory.getLabel(template.getVisibility()) + " (ID:" + template.getId() + ')');
        return map;
    }

    /**
     * Loads the HTML pattern for the payment configuration page.
     */
    private final StringBuilder getPageHtml() {
        return getPattern("user-contingents/usercontingentpaymentconfig.html");
    }

    /**
     * Looks up the template by id within the current organisation and returns
     * UserContingentManager's info map in the request language. Unlike toTemplateMap, it adds no
     * productname.
     */
    private final Map<String, Object> getTemplateDetails(@NotNull Long cntngntTemplateId) throws RestException, DaoException {
        CntngntTemplate template = ServiceLocator.getInstance().getService(CntngntTemplateService.class).findByIdAndOrg(cntngntTemplateId, getOrgId());
        return ServiceLocator.getInstance().getService(UserContingentManager.class).getTemplateInfo(template, getLanguageCode(), getOrgId());
    }
}
