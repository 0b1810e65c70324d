package welroren.secsignerext;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;

public class EnrollmentImportPage extends RestRequest {

  /**
   * If no mapping at all was provided for the CSV import, take these fields
   */
  protected static ArrayList<String> defaultDbFields = new ArrayList<String>();

  /**
   * Aliases of source field names and the DB fields they are imported into.
   */
  protected static Map<String, String> fieldNameAliases;

  static{
    defaultDbFields.add("SecSignID.userName");
    defaultDbFields.add("IdProfile.emailAddress");
    defaultDbFields.add("IdProfile.firstName");
    defaultDbFields.add("IdProfile.lastName");
    
    // Lookups ignore case, so "Mail", "MAIL" and "mail" all resolve to IdProfile.emailAddress. A
    // new key that differs from an existing one only in case replaces that entry.
    fieldNameAliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // Create field matching aliases to be used for automatically determining to which DB field should be imported
    fieldNameAliases.put("sAMAccountName".toLowerCase(), "SecSignID.userName");
    fieldNameAliases.put("username", "SecSignID.userName");
    fieldNameAliases.put("secsignid", "SecSignID.userName");
    
    fieldNameAliases.put("userPrincipalName".toLowerCase(), "IdProfile.emailAddress");
    fieldNameAliases.put("email", "IdProfile.emailAddress");
    fieldNameAliases.put("mail", "IdProfile.emailAddress");
    fieldNameAliases.put("email address", "IdProfile.emailAddress");
    fieldNameAliases.put("mail address", "IdProfile.emailAddress");
    fieldNameAliases.put("e-mail", "IdProfile.emailAddress");
    fieldNameAliases.put("E-Mail-Adresse".toLowerCase(), "IdProfile.emailAddress");
    fieldNameAliases.put("E-Mail Adresse".toLowerCase(), "IdProfile.emailAddress");
    
    fieldNameAliases.put("firstname", "IdProfile.firstName");
    fieldNameAliases.put("first name", "IdProfile.firstName");
    fieldNameAliases.put("givenname", "IdProfile.firstName");
    fieldNameAliases.put("given name", "IdProfile.firstName");
    fieldNameAliases.put("Vorname".toLowerCase(), "IdProfile.firstName");
    
    fieldNameAliases.put("lastname", "IdProfile.lastName");
    fieldNameAliases.put("last name", "IdProfile.lastName");
    fieldNameAliases.put("surname", "IdProfile.lastName");
    fieldNameAliases.put("sn", "IdProfile.lastName");
    fieldNameAliases.put("Nachname".toLowerCase(), "IdProfile.lastName");
  }

  public EnrollmentImportPage() {
  }

  @Override
  /**
   * Shows a page of this directory 
   */
  protected void handleRequest(RequestContext ctxt, Connection c) throws SQLException, ServiceException, RestException {

    // A GET with any URL parameter is rejected.
    if (hasUrlParams())
      throw wrongParameterCount();

    revokeRights(EnrollmentPage.ENROLLMENT_METHODS);
  }

  @Override
  protected void handleUpdate(RequestContext ctxt, Connection c) throws SQLException, ServiceException, RestException {

    // Only requests with exactly one path parameter are handled. Any other count leaves the result
    // untouched.
    if (getParamCount() == 1) {
    	
      if ("invitationMapping".equalsIgnoreCase(getParamAt(0))) {
    	  
    	final IncomingHttpRequest req = getRequest();
        // Without a csv_file upload, nothing is returned for invitationMapping.
        if (req.hasParam("csv_file")) {
        	
          final HttpContent file = req.getFile("csv_file");
          try{
            CsvData data = CsvParser.parse(file.getContent());
            result = describeCsv(data);
            
            // fieldToValues is only added when the file has at least one data row.
            if(data.getRowCount() > 0){
              final Map<String, String> fieldToValues = data.getFieldToValues();
              result.put("fieldToValues", fieldToValues);
            }
          }catch(Exception ce){
            final String msg = "Cannot parse posted CSV formatted data : " + ce.getMessage();
            throw new RestException(msg, 400, ce);
          }
        }
      } else if ("CSVImport".equalsIgnoreCase(getParamAt(0))) {
        importFromCsv(ctxt, c);
      } else if ("LDAPImport".equalsIgnoreCase(getParamAt(0))) {
        importFromLdap(ctxt, c);
      } else {
        throw unknownParameter();
      }

    }

  }

  /**
   * Takes a list of field names and adds prefixes to it for ExtPersonData or IdProfile. The prefixed field names are used to
   * configure DB imports on the admin GUI.
   *
   * @param fieldNames
   *          List of field names to be prefixed
   * @param tryToTranslate
   *          If TRUE then the list will not only be prefixed by ExtPersonData but system will check if there is a known
   *          translation, for example from LDAP to DB.
   * @return A list with the un-changed or translated input field names prefixed with either the ExtPersonData or IdProfile
   */
  protected static List<String> prefixFieldNames(@NotNull List<String> fieldNames, boolean tryToTranslate) {

    if (tryToTranslate) {
      // Known aliases are mapped to their DB field, and all other names get the ExtPersonData
      // prefix. "mail" becomes IdProfile.emailAddress, and "dept" becomes ExtPersonData.dept.
      return fieldNames.stream().map((fieldName) -> ObjectUtils.defaultIfNullSupplied(fieldNameAliases.get(fieldName),
          () -> "ExtPersonData." + fieldName)).collect(Collectors.toList());
    }

    return fieldNames.stream().map((fieldName) -> "ExtPersonData." + fieldName).collect(Collectors.toList());
  }

  /**
   * Imports from a POSTed CSV file (parameter "csv_file").
   * 
   * @param ctxt
   *          The request context for the current request
   * @param c
   *          An open DB connection
   * @throws RestException
   *           If any problem occurred while processing the request or its result
   */
  private final void importFromCsv(RequestContext ctxt, Connection c) throws RestException {

    if (!hasDataRight("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile"))
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to import users from a csv file.", 403);

    final IncomingHttpRequest req = getRequest();
    try {
      final HttpContent file = req.getFile("csv_file");
      CsvData data = CsvParser.parse(file.getContent());
      // Without a mapping parameter, only the CSV description is returned and no user is imported.
      if (MapUtils.pickKeys(getParameters(), "mapping").isEmpty()) {
        result = describeCsv(data);
      } else {
        final String fileName = file.getFileName();
        // The uploaded file name is recorded as the source location of every imported user.
        importUsers(data.getRows(), fileName, false, ctxt, c);
      }
    } catch (RestException re) {
      throw re;
    } catch (Exception ce) {
      final String msg = "Cannot parse posted CSV formatted data : " + ce.getMessage();
      throw new RestException(msg, 400, ce);
    }
  }

  /**
   * Takes the data read from a CSV file and transforms it into map that can be sent to the GUI.
   * 
   * @param csvData
   *          The parsed CSV data read from a CSV file.
   * @return The description of the CSV data for the GUI
   */
  protected static Map<String, Object> describeCsv(CsvData csvData) {
    Map<String, Object> describeData = new HashMap<>();
    describeData.put("numberOfFields", csvData.getFieldCount());
    describeData.put("numberOfUsers", csvData.getRowCount());
    List<String> fieldnames = Arrays.asList(csvData.getFieldNames());
    List<String> prefixedFieldnames = prefixFieldNames(fieldnames, true);
    describeData.put("fieldnames", fieldnames);
    describeData.put("mappings", prefixedFieldnames);
    // The LinkedHashSet keeps the defaults first, then the alias-translated names, then the plain
    // ExtPersonData names, and drops duplicates. Fields [mail, dept] give the four defaults,
    // ExtPersonData.dept and ExtPersonData.mail.
    Set<String> recommendedDbfields = new LinkedHashSet<>(defaultDbFields);
    recommendedDbfields.addAll(prefixedFieldnames);
    recommendedDbfields.addAll(prefixFieldNames(fieldnames, false));
    describeData.put("dbfields", recommendedDbfields);

    return describeData;
  }

  /**
   * This method imports user data from the given LDAP server.
   * 
   * Takes body params as input
   * 
   * @param ctxt
   *          The request context for the current request
   * @param c
   *          An open DB connection
   * @throws SQLException
   *           If the LDAP directory could not be loaded from the database
   * @throws ServiceException
   *           If the LDAP directory could not be loaded
   * @throws RestException
   *           If any problem occurred while importing
   */
  private final void importFromLdap(RequestContext ctxt, Connection c) throws SQLException, ServiceException, RestException {

    /*
     * If LDAP directory is passed-in with ID then load it, otherwise load it from server URL and try to match it againt database
     */
    if (!hasDataRight("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory"))
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to import users from a ldap or active directory.", 403);

    String ldapDirId = getRequestParam("ldapdir");

    ExtLdapDirMetadata dirAcess = new ExtLdapDirMetadata(ctxt, getRequestContext());

    SecSignLdapConnector ldapConnection;

    /*
     * If no ID for LDAP directory was passed-in then take LDAP params from the metadata manually
     */
    if (StringUtil.isNullOrEmpty(ldapDirId)) {
      String url = getRequiredParam("ldapurl");
      String userPattern = getRequestParam("ldapusernamepatter");
      String usersPath = getRequestParam("usersbasedn");
      String userGrpPath = getRequestParam("usergroupbasedn");
      String usrName = getRequestParam("adminaccount");
      String usrPass = getRequestParam("adminpwd");

      ExtLdapDir activeDirectory = dirAcess.findByUrl(url, c);
      ldapConnection = new SecSignLdapConnector(getOrgId(), url, usrName, usrPass, usersPath, userGrpPath, userPattern, false, activeDirectory);
    } else {
      // A non-numeric directory ID throws outside the try block below, so it is not turned into a
      // 400.
      ldapConnection = dirAcess.findConnector(Long.valueOf(ldapDirId), getOrgId(), true, c);
    }

    try {
      /* 
       * If no mapping params were sent in request then only return the list of possible attributes (like the research function on the GUI)
       */
      if (MapUtils.pickKeys(getParameters(), "mapping").isEmpty()) {

        Map<String, Object> resultData = new HashMap<>();

        // get fieldnames from the first LDAP entry
        List<String> allSchemaAttributes = ldapConnection.listSchemaAttributes(true);

        int numberOfFields = allSchemaAttributes.size();
        long numberOfUsers = ldapConnection.countUsers(true, false);
        long numberOfActiveUsers = ldapConnection.countUsers(true, true);

        List<String> groupnames = ldapConnection.listGroupNamesFiltered(true);
        List<String> oUnames = ldapConnection.listGroupNames();

        resultData.put("groupnames", groupnames);
        resultData.put("ounames", oUnames);

        resultData.put("numberOfFields", numberOfFields);
        resultData.put("numberOfUsers", numberOfUsers);
        resultData.put("numberOfActiveUsers", numberOfActiveUsers);

        List<String> fieldnames = allSchemaAttributes;
        List<String> prefixedFieldnames = prefixFieldNames(fieldnames, true);

        resultData.put("fieldnames", fieldnames);
        resultData.put("mappings", prefixedFieldnames);
        Set<String> recommendedDbfields = new LinkedHashSet<String>(defaultDbFields);
        recommendedDbfields.addAll(prefixedFieldnames);
        recommendedDbfields.addAll(prefixFieldNames(fieldnames, false));
        resultData.put("dbfields", recommendedDbfields);

        result = resultData;
      } else {
        boolean activeOnly = Boolean.parseBoolean(getRequestParam("active-users-only"));
        boolean withProxyStatus = Boolean.parseBoolean(getRequestParam("import-user-status"));
        Boolean.parseBoolean(getRequestParam("all-users"));
        boolean selectOU = Boolean.parseBoolean(getRequestParam("select-organizationalunit"));

        boolean selectGroup = Boolean.parseBoolean(getRequestParam("select-usergroup"));

        List<String> organizationalUnits = getStringList("ou");
        List<String> userGroups = getStringList("groups");

        List<Map<String, List<byte[]>>> ldapUserList;
        /*
         * if no organizational unit was selected in JSON query, import all users.
         */
        if (!selectOU && organizationalUnits.isEmpty()) {

          /*
           * Import users defined by group, or import everyone.
           */
          if (selectGroup || !userGroups.isEmpty()) {
            // A user who belongs to several listed groups is added once per group. Repeated
            // entries are dropped when the rows are built below.
            ldapUserList = new ArrayList<Map<String, List<byte[]>>>();

            for (String group : userGroups) {
              /*
               * Get a list of the related users of this group, i.e. getting all users of the group.
               */
              ldapUserList.addAll(ldapConnection.queryUsersInUserGroup(group));
            }
          } else {
            ldapUserList = ldapConnection.queryAllUsers();
          }

          /*
           * Import selected organizational units only if organizational Unit or User group has not a value but the select flag
           */
        } else {
          ldapUserList = new ArrayList<Map<String, List<byte[]>>>();

          for (String oUnit : organizationalUnits) {
            /*
             * Get a list of the related users of this ou, i.e. getting all users of the organizational Unit.
             */
            ldapUserList.addAll(ldapConnection.queryUsersInOrganizationalUnit(oUnit));
          }
        }
        if (ldapUserList == null || ldapUserList.isEmpty()) {
          String msg = "Did not get any user from LDAP";
          throw new RestException(msg, 500);
        }

        final List<Map<String, String[]>> rows = new ArrayList<Map<String, String[]>>(ldapUserList.size());
        final Set<Map<String, List<String>>> seenEntries = new HashSet<>();
        Set<Entry<String, List<byte[]>>> singleEntry;
        for (Map<String, List<byte[]>> userData : ldapUserList) {
          final Map<String, String[]> simpleEntry = new HashMap<>();
          singleEntry = userData.entrySet();
          for (Map.Entry<String, List<byte[]>> entry : singleEntry) {
            String attribute = entry.getKey();
            List<byte[]> attributeValues = entry.getValue();
            // Attributes without a value list are left out of the row. Values are decoded as
            // UTF-8, and invalid byte sequences become replacement characters.
            if (attributeValues != null) {
              if (attributeValues.size() == 1) {
                simpleEntry.put(attribute, new String[] { new String(attributeValues.get(0), StandardCharsets.UTF_8) });
              } else {
                /*
                 * This is just needed if there are any LDAP databases with multi-valued attributes.
                 */
                List<String> stringList = new ArrayList<>(attributeValues.size());
                for (byte[] bytes : attributeValues)
                  stringList.add(new String(bytes, StandardCharsets.UTF_8));

                simpleEntry.put(attribute, stringList.toArray(new String[0]));
              }
            }
          }
          if (seenEntries.add(simpleEntry.entrySet().stream()
              .collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.asList(e.getValue())))))
            rows.add(simpleEntry);
        }

        // The LDAP server URL is recorded as the source location of every imported user.
        importUsers(rows, ldapConnection.getLdapServerUrl(), true, ctxt, c);
      }
    } catch (RestException re) {
      throw re;
    } catch (Exception ex) {
      final String msg = "Cannot import user from ldap: " + ex.getMessage();
      throw new RestException(msg, 400, ex);
    }
  }

  /**
   * Imports users triggered by the admin GUI.<br/>
   * The users are imported for a given list of records of data. Either the data comes from reading a CSV file or from connecting to
   * an LDAP directory.
   * 
   * @param dataRecords
   *          Records of data to be imported as defined in the GUI
   * @param isLDAP
   *          If TRUE then the execution was from a directory import, otherwise it is from a CSV file
   * @param ctxt
   *          The request context for this request
   * @param c
   *          DB connection to be used/reused for the import
   * @throws RestException
   *           If any record contains invalid data
   * @throws EmailPatternException
   *           If a user name that is to be created does not match the PinTAN patterns (for SecSignID user names)
   */
  private final void importUsers(List<Map<String, String[]>> dataRecords, String directoryUrl, boolean isLDAP, RequestContext ctxt,
      Connection c) throws RestException, EmailPatternException, SQLException {

    // ensure there is a field mapping for the user name
    Map<String, Object> fieldMapping = MapUtils.pickKeys(getParameters(), "mapping");
    // fieldMapping is keyed by DB field and holds the source column as value. The alias lookup
    // resolves to "SecSignID.userName", so a mapping to "sAMAccountName" yields the pattern
    // "%sAMAccountName%". That pattern is filled per record by the replacement step below.
    Object userNameField = fieldMapping.get(fieldNameAliases.get("secsignid"));
    String userNamePattern = userNameField != null ? String.valueOf(userNameField) : null;
    if (userNamePattern != null) {
      if (userNamePattern.isEmpty()) {
        userNamePattern = null;
      } else {
        userNamePattern = "%" + userNamePattern + "%";
      }
    }

    // An explicit username-pattern parameter always wins over the pattern derived from the
    // mapping.
    if (userNamePattern == null || getRequestParam("username-pattern") != null) {
      userNamePattern = getRequestParam("username-pattern");

    }

    if (userNamePattern == null)
      throw new RestException("Cannot import users from CSV file because no field was specified to be used for the user name", 400);

    final String locationDisplayName = isLDAP ? "LDAP" : "CSV file";

    // load the other options additionally specified
    boolean ignoreInvalidData = Boolean.parseBoolean(getRequestParam("skip-dataset"));
    final boolean inform = Boolean.parseBoolean(getRequestParam("email-notification"));
    boolean saveUnmappedFields = Boolean.parseBoolean(getRequestParam("save-extended-data"));
    final boolean activateUsers = Boolean.parseBoolean(getRequestParam("activate-imported-users"));

    // check user data for plausibility and restrictions before importing any user
    final PinTanAdmin nameRestrictions = getSecSignIdService().loadPinTanAdmin(getOrgId(), 4, c);

    // Create user name for each data set and check that they are not duplicates
    Map<String, Map<String, String[]>> dataForName = new HashMap<String, Map<String, String[]>>();
    final Map<String, Map<String, String[]>> invalidData = new HashMap<String, Map<String, String[]>>();
    Map<String, IdProfile> profiles = new HashMap<String, IdProfile>();
    Map<String, PersonDataType> personDataTypes = new HashMap<String, PersonDataType>();
    final Set<String> unknownPersonDataTypes = new HashSet<String>();
    Map<String, String> singleEntry;
    String userName;
    for (Map<String, String[]> record : dataRecords) {
      // convert the String[] array lists to the first entry
      singleEntry = record.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, s -> s.getValue()[0]));

      // The user name is built from the first value of each field only. Any further values of a
      // multi-valued LDAP attribute do not affect the name.
      userName = StringUtil.replacePatterns(new StringBuilder(userNamePattern), MapUtils.toPatternMap(singleEntry)).toString();
      // user names in non-LDAP directories should always be lower-case
      if (!isLDAP)
        userName = userName.toLowerCase();

      // With skip-dataset set, none of these checks run. A repeated user name then replaces the
      // earlier record at the put below, so only the last record for that name is imported.
      // Without skip-dataset, the first empty, duplicate or non-compliant name aborts the whole
      // import with 400 before any user is written.
      if (!ignoreInvalidData) {
        // validate user name
        if (userName.isEmpty()) {
          invalidData.put(userName, record);
          throw new RestException(
              "Cannot import users from " + locationDisplayName + " because at least one user name will be empty for data: " + record,
              400);
        }

        // check that each user name is only used once
        if (dataForName.containsKey(userName)) {
          invalidData.put(userName, record);
          throw new RestException(
              "Cannot import users from " + locationDisplayName + " because the user names will not be unique: Found " + userName
                  + " at least twice",
              400);
        }

        // validate user name patterns
        try {
          getSecSignIdService().checkUserName(userName, nameRestrictions, getOrgId(), c);
        } catch (EmailPatternException emailPatternException) {
          Logger.logStackTrace(emailPatternException);
          invalidData.put(userName, record);
          throw new RestException("Cannot import users from " + locationDisplayName + " because at least one user name is not compliant: "
              + emailPatternException.getMessage(), 400, emailPatternException);
        }

        // value should not be longer than 255 characters
        for (String[] values : record.values()) {
          if (values != null && Arrays.stream(values).anyMatch(v -> v != null && v.length() > 255)) {
            invalidData.put(userName, record);
            throw new RestException("Cannot import users from " + locationDisplayName + " because at least one value is longer than 255 characters for data: " + record, 400);
          }
        }

        final Object emailColumn = fieldMapping.get("IdProfile.emailAddress");
        final String[] emailValues = emailColumn != null ? record.get(String.valueOf(emailColumn)) : null;
        if (inform && (emailValues == null || emailValues.length == 0 || StringUtil.isNullOrEmpty(emailValues[0]))) {
          invalidData.put(userName, record);
          throw new RestException("Cannot import users from " + locationDisplayName + " because at least one user does not have an email address and cannot be informed as requested: " + record, 400);
        }
      }

      dataForName.put(userName, record);
    }

    // Import each user
    final Long importerId = getSessionUserId();
    final Long orgId = getOrgId();
    long numOfImportedUsers = 0;
    long numOfSkippedUsers = 0;
    bytesDone = 0l;
    bytesTotal = dataForName.size();
    PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(ctxt, getRequestContext());
    PersonDataType dataType;
    DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao(ctxt, getRequestContext());
    // when invalid data is skipped each user is imported in its own transaction
    final Connection loopConn = ignoreInvalidData ? ctxt.acquireConnection() : null;
    final Supplier<Connection> userConn = () -> loopConn != null ? loopConn : c;

    Map<String, String[]> row;
    // HashMap order applies here, so users are not imported in the order of the input records.
    for (Entry<String, Map<String, String[]>> entry : dataForName.entrySet()) {
      userName = entry.getKey();
      row = entry.getValue();
      // processedCount is raised before the user is imported, so progress counts the user
      // currently in work.
      bytesDone++;
      label = "Importing user '" + userName + "'";

      // Cancellation is checked once per user. Users already committed on loopConn stay imported,
      // and the connection is released before the 422 is thrown.
      if (stopRequested) {
        if (loopConn != null) {
          ctxt.release(loopConn);
        }
        throw new RestException("The " + locationDisplayName + " import was canceled.", 422);
      }

      // map the fields in IdProfile or ExtPersonData if they are provided
      Map<String, String[]> valueMapping = new HashMap<String, String[]>(row.size());
      String column;
      String[] fieldData;
      // Mappings with an empty column are skipped. Columns absent from the row leave that field
      // unset.
      for (Entry<String, Object> mapping : fieldMapping.entrySet()) {
        column = (String) mapping.getValue();
        if (column == null || column.isEmpty())
          continue;

        fieldData = row.get(column);
        if (fieldData != null) {
          valueMapping.put(mapping.getKey(), fieldData);
        }

      }
      final IdProfile userProfileToBePersisted = new IdProfile();
      Map<String, ExtPersonData> personDataToBeSaved = null;
      if (saveUnmappedFields) {
        personDataToBeSaved = new HashMap<String, ExtPersonData>();
      }

      // When save-extended-data is off, personDataToBeSaved stays null and applyAttributes builds
      // a throw-away map of its own. Every ExtPersonData field is therefore dropped, and only
      // IdProfile setters take effect.
      applyAttributes(userProfileToBePersisted, personDataToBeSaved, valueMapping);

      try {
        // try to save the ExtPersonData first - if it fails no user will be created because a rollback is done for the whole user
        // creation
        if (personDataToBeSaved != null) {
          for (ExtPersonData data : personDataToBeSaved.values()) {
            String cn = data.getPersonDataTypeName();
            // Type names that were not found are remembered, so each unknown name is looked up
            // only once per import.
            if (unknownPersonDataTypes.contains(cn))
              continue;

            dataType = personDataTypes.get(cn);
            if (dataType == null) {
              dataType = personDataTypeDao.findByDescription(cn, userConn.get());
              if (dataType == null) {
                unknownPersonDataTypes.add(cn);
              } else {
                personDataTypes.put(cn, dataType);
              }
            }

            importPersonData(null, dataType, data.getContent(), personDataTypeDao, userConn.get());
          }
        }

        // persist the profile before the SecSignID is created
        duplCheckConfDao.saveIdProfile(userProfileToBePersisted, null, orgId, userConn.get());

        importSecSignId(userName, userProfileToBePersisted, personDataToBeSaved, activateUsers, directoryUrl, isLDAP, importerId, ctxt, orgId, userConn.get());
        numOfImportedUsers++;
        
        // Only users that were actually imported are kept for the e-mail notification.
        if (inform) {
          profiles.put(userName, userProfileToBePersisted);
        }

        if (loopConn != null) {
          ctxt.commit(loopConn);
        }
      } catch (Exception ue) {
        // A failed user is reported in skippedUsers. With skip-dataset, its work is rolled back
        // and logged, and the loop goes on with the next user.
        invalidData.put(userName, row);
        numOfSkippedUsers++;

        if (ignoreInvalidData) {
          if (loopConn != null)
            ctxt.rollback(loopConn, ue);
          Logger.logStackTrace(ue);
        } else {
          throw new RestException("Cannot import user from " + locationDisplayName + ": " + ue.getMessage(), 400, ue);
        }
      }

    }

    // loopConn is only non-null with skip-dataset, and only then is it released here.
    if (loopConn != null) {
      ctxt.release(loopConn);
    }

    result.put("numOfImportedUsers", numOfImportedUsers);
    result.put("numOfSkippedUsers", numOfSkippedUsers);
    result.put("skippedUsers", invalidData);

    /*
     * Inform the imported users by e-mail if requested.
     */
    if (inform) {
      Map<String, IdProfile> nonInformedProfiles = new HashMap<String, IdProfile>();
      SecSignID secsignId;
      Map<String, String> dataForMail;
      for (Entry<String, IdProfile> profileEntry : profiles.entrySet()) {
        userName = profileEntry.getKey();
        secsignId = loadSecSignId(userName, ctxt, c);
        final IdProfile profile = profileEntry.getValue();
        // Profiles without an e-mail address are skipped with a warning instead of failing the
        // notification loop.
        if (profile.getEmailAddress() == null) {
          Logger.logWarning("Cannot send an email notification to '" + userName + "' because no email address was found in CSV file.");
          continue;
        }

        dataForMail = new HashMap<String, String>();
        dataForMail.put("SECSIGNID", userName);
        dataForMail.put("USER_NAME", userName);
        try {
          EmailPatternUtils.createBuilder(13, orgId).addSecSignRecipient(secsignId).addPatterns(dataForMail).send(c);
        } catch (Exception e) {
          Logger.logStackTrace(e);
          nonInformedProfiles.put(userName, profile);
        }
      }
      result.put("nonInformedUsers", new ArrayList<String>(nonInformedProfiles.keySet()));
    }
  }

  /**
   * Checks a person data value for its type and stores it for the person. Without a person id (the
   * user is not created yet) only the check is made, so a bad value stops the user before it is
   * created. A type that was not found has nothing to check.
   */
  private void importPersonData(Long personId, PersonDataType dataType, String value, PersonDataTypeDao personDataTypeDao,
      Connection c) throws ServiceException, SQLException {
    if (dataType == null)
      return;
    personDataTypeDao.insertPersonDataValue(personId, dataType, value, getOrgId(), getSessionUserId(), c);
  }

  /**
   * Creates a new SecSignID record for the user with the given data
   * 
   * @param userName
   *          New user name
   * @param profile
   *          Profile data values mapping for the new account
   * @param personData
   *          Predefined data to be added to the newly created user account. Map has ExtPersonData content wrappers per field name.
   * @param activateUsers
   *          Whether the new user account is to be activated
   * @param sourceLocation
   *          Location the user data is retrieved from - expected to be the URL of the LDAP directory or the CSV file name
   * @param isLDAP
   *          If TRUE the import went from a directory import, otherwise it is from a CSV file
   * @param creatorId
   *          ID of the administrator who is creating the new user account
   * @param ctxt
   *          The request context for this request
   * @param orgId
   *          Reference to the organization this user should be created for
   * @param c
   *          DB connection to be used/reused for the import
   * @throws EmailPatternException
   *           If the user name does not match the PinTAN user name restrictions
   * @throws RestException
   *           If the user account could not be created
   */
  private static void importSecSignId(String userName, IdProfile profile, Map<String, ExtPersonData> personData, boolean activateUsers, String sourceLocation, boolean isLDAP,
      Long creatorId, RequestContext ctxt, Long orgId, Connection c) throws EmailPatternException, RestException {
    String randomPassword = null;
    Logger.logInfo("Import SecSign ID with username '" + userName + "'.");
    long pp, now;
    pp = System.currentTimeMillis();
    // Without person data, null is passed on instead of an empty array.
    ExtPersonData[] additionalPersonData = personData != null ? personData.values().toArray(new ExtPersonData[0]) : null;
    NamedNumber state = new NamedNumber(5, "Imported by (" + creatorId + ") from " + sourceLocation);
    getSecSignIdService().importSecSignId(userName, randomPassword, profile, additionalPersonData, activateUsers, sourceLocation, isLDAP, creatorId, state, orgId, c);

    now = System.currentTimeMillis();
    // Logs the elapsed time of the import call in milliseconds.
    Logger.logSevere("Import SecSign ID with username '" + userName + "' took " + (now - pp) + "ms");

  }

  /**
   * Additional data to be saved for an user, e.g. email address or first/last name. If provided field name has IdProfile. prefix the
   * fields will be saved in the user's IdProfile entry. If the ExtPersonData. prefix is present a new ExtPersonData entry is saved
   * for that user.
   *
   * @param profile
   *          IdProfile of the user to which attributes are to be applied
   * @param data
   *          ExtPersonData map of the user
   * @param attributes
   *          Attributes to be saved for the user, key is field name, value is its content.
   */
  private final void applyAttributes(IdProfile profile, Map<String, ExtPersonData> data, Map<String, String[]> attributes) {
    // Empty or missing attributes leave the profile and the data map untouched.
    if ((attributes == null || attributes.isEmpty())) {
      return;
    }

    // A replacement profile or map created here is local only, and the caller does not see it.
    if (profile == null) {
      profile = new IdProfile();
    }
    if (data == null) {
      data = new HashMap<String, ExtPersonData>();
    }

    Class<IdProfile> cls = IdProfile.class;
    String fieldName;
    String[] field;
    String fieldValue;
    String[] fieldParts;
    Method m;
    ExtPersonData secPersonData;

    final Date now = new Date();
    final Long creatorId = getSessionUserId();

    for (Entry<String, String[]> postedValue : attributes.entrySet()) {
      fieldName = postedValue.getKey();
      // The split limit of 2 keeps any further dots in the field part. "IdProfile.emailAddress"
      // gives ["IdProfile", "emailAddress"], and "ExtPersonData.a.b" keeps "a.b". Keys with
      // another prefix, such as SecSignID.userName, match neither branch and are ignored here.
      fieldParts = fieldName.split("\\.", 2);

      field = postedValue.getValue();
      if (field == null) {
        fieldValue = null;
      } else if (field.length != 1) {
        Logger.logError("Could not set value for " + fieldName + " on IdProfile because there are " + field.length + " values.");
        fieldValue = null;
      } else {
        fieldValue = field[0];
      }

      if (fieldParts[0].equals("IdProfile")) {
        // The first letter is upper-cased to form the setter name, so "emailAddress" becomes
        // setEmailAddress. Only a public setter taking one String is found. A missing setter or a
        // failing call is logged and does not stop the import.
        fieldName = fieldParts[1].substring(0, 1).toUpperCase() + fieldParts[1].substring(1);
        try {
          m = cls.getMethod("set" + fieldName, String.class);
          m.invoke(profile, fieldValue);
        } catch (Exception e) {
          Logger.logStackTraceWithMessage(e, "Could not set value for " + fieldName + " on IdProfile");
        }

      } else if (fieldParts[0].equals("ExtPersonData")) {
        secPersonData = new ExtPersonData();
        secPersonData.setPersonDataTypeName(fieldParts[1]);
        secPersonData.setCreatedBy(creatorId);
        secPersonData.setDateCreated(now);
        // ExtPersonData content is cut to its first 255 characters.
        if (fieldValue != null && fieldValue.length() > 255) {
          fieldValue = fieldValue.substring(0, 255);
        }

        secPersonData.setContent(fieldValue);
        // Entries are keyed by type name, so a later mapping to the same type replaces an earlier
        // one.
        data.put(fieldParts[1], secPersonData);

      }
    }
  }

  @Override
  protected void handleDelete(RequestContext ctxt, Connection c) throws RestException {
    throw methodNotAllowed();
  }

  private static final Set<Integer> allowedMethodCodes = READ_UPDATE_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethodCodes;
  }

  @Override
  public StringBuilder getEmptyHtml() {

    StringBuilder htmlBd = getPattern("pattern/pattern_enrollment_details.html");

    // Insert Html-Snippet params
    htmlBd.append(getPattern("pattern/pattern_extdata_create_dialog.html"));
    htmlBd.append(getPattern("pattern/pattern_enrollment_details_extpersondata.html"));
    htmlBd.append(getPattern("pattern/pattern_enrollment_details_duplicate_check.html"));
    htmlBd.append(getPattern("pattern/pattern_enrollment_details_userimport.html"));
    htmlBd.append(getPattern("pattern/pattern_enrollment_details_signup_config.html"));
    htmlBd.append(getPattern("pattern/pattern_enrollment_details_signup_invitation.html"));
    htmlBd.append(getPattern("pattern/pattern_enrollment_details_signup_requests.html"));

    // The placeholders of the assembled page are filled from the current result map.
    return StringUtil.replacePatterns(htmlBd, toStringMap(result));
  }
}
