/*
 * Serves the REST resource for entries of contact directories. Each handler picks a branch by
 * matching the request path against fixed patterns, calls services from the ServiceLocator, and
 * stores its outcome in the inherited result map. Reads fill result first, and getEmptyHtml then
 * renders HTML from that same map, so the extra keys handleRequest adds must be removed before the
 * remaining keys are rendered as entry rows. Updates edit, copy, add or CSV-import entries, and
 * deletes remove a list of entries. CSV import runs in two rounds: without a mapping parameter it
 * returns a proposed column mapping, and with one it imports the rows.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;

public class ContactDirEntryResource extends RestRequest {
  /**
   * Every pattern is applied with matches(), so it must cover the whole path. A directory path
   * such as /rest/v1/ContactDirEntry/ContactDirectory/7 therefore never matches the single-entry
   * pattern.
   */
  private static final Pattern contactDirectoryPattern = Pattern.compile("/rest/v1/ContactDirEntry/ContactDirectory/\\d+");
  private static final Pattern contactDirEntryPattern = Pattern.compile("/rest/v1/ContactDirEntry/\\d+");
  private static final Pattern contactDirEntryCopyPattern = Pattern.compile("/rest/v1/ContactDirEntry/copy");
  /**
   * Pattern.toString() returns the source regex, so this matches the directory path followed by
   * /CSVImport, e.g. /rest/v1/ContactDirEntry/ContactDirectory/7/CSVImport.
   */
  private static final Pattern csvImportPattern = Pattern.compile(contactDirectoryPattern + "/CSVImport");

  private static final Set<Integer> defaultMethods = ALL_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return defaultMethods;
  }

  @Override
  protected void handleRequest(RequestContext rc, Connection conn) throws RestException, SQLException, ServiceException {
    String path = getRestPath();
    // Both checks run on their own. Since the two patterns exclude each other, at most one branch
    // sets result, and a path matching neither leaves result as it was.
    if (contactDirectoryPattern.matcher(path).matches()) {
      // show entries of the given contactdirectory
      final Long linkId = getLongParamByName("ContactDirectory");
      if (linkId == null) {
        throw new RestException("Error while fetching contact directory entries, contact directory id was null");
      }
      final ContactCategoryTO dir = ServiceLocator.getInstance().getService(ContactDirectoryService.class).getContactDirectoryForUser(linkId, getOrgId(), getSessionUserId());
      // A null directory for this organisation and session user stops the request before any
      // entries are read.
      if (dir == null) {
        throw new RestException("Error while fetching contact directory entries, contact directory could not be found");
      }
      final List<ContactResultTO> list = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getContactDirEntriesForDirectory(getOrgId(), getSessionUserId(), linkId);
      final Map<String, Object> dp = new HashMap<>();
      for (ContactResultTO inp : list) {
        final Map<String, Object> itemMap = BaseTransferObject.toMap(inp);
        // Entries are keyed by contact user id, so two entries with the same id keep only the
        // last. renderEntryList later treats every key still left in result as one entry row.
        dp.put(String.valueOf(inp.getContactUserId()), itemMap);
      }
      result = dp;
      // These extra keys share the map with the entry rows. appendDirectoryDialog and
      // renderEntryList remove them again before the rows are rendered.
      result.put("contactdirectory", BaseTransferObject.toMap(dir));
      // The ALLOW_ORG_SHARE setting is stored as text in the config description, and any value
      // other than "true" (ignoring case) yields false.
      result.put("alloworgshare", Boolean.parseBoolean(ServiceLocator.getInstance().getService(ContactDirConfigService.class).getConfig(getOrgId(), ContactDirConfigService.ContactDirSetting.ALLOW_ORG_SHARE).getDescription()));
      result.put("%createallowed%", ServiceLocator.getInstance().getService(ContactDirectoryShareService.class).isCreateAllowed(getOrgId(), getSessionUserId(), linkId));
      result.put("%editallowed%", ServiceLocator.getInstance().getService(ContactDirectoryShareService.class).isEditAllowed(getOrgId(), getSessionUserId(), linkId));
      result.put("%mailissecsignid%", hasSingleEmailSignUpItem());
    }
    if (contactDirEntryPattern.matcher(path).matches()) {
      // show one entry
      final Long id = getLongParamByName("ContactDirEntry");
      if (id == null) {
        throw new RestException("Error while fetching contact directory entry details, contact directory entry id was null");
      }
      result = BaseTransferObject.toMap(ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getContactDirEntryForUser(getOrgId(), getSessionUserId(), id));
      result.put("%mailissecsignid%", hasSingleEmailSignUpItem());
    }
  }

  /**
   * Returns true only when exactly one sign-up item is used for the user name and that item's
   * column is "email". Example: items [email for user name, phone not for user name] give [true],
   * so the result is true. If both are for the user name they give [true, false], which is false.
   * No user-name item gives [], which is also false.
   */
  private final boolean hasSingleEmailSignUpItem() throws RestException, SQLException, ServiceException {
    return ServiceLocator.getInstance().getService(SignUpConfigService.class).loadLoginSignupConfig(getOrgId())
      .getSignUpItems().stream().filter(item -> item.getForUserName().equals(Boolean.TRUE))
      .map(item -> "email".equals(item.getColumnName()))
      .collect(Collectors.toList())
            .equals(Collections.singletonList(Boolean.TRUE));
  }

  /**
   * Without a mapping request parameter, the uploaded csv_file is only analysed: result receives
   * the proposed column mapping built from the column names, label keys and header aliases defined
   * below. With mapping present, the rows are imported instead.
   */
  private final void importUserFromCsv(@NotNull Long contactDirectoryId, final String languageCode, RequestContext rc, Connection c) throws RestException {
    Objects.requireNonNull(contactDirectoryId, "ContactDirEntry: Cannot importUserFromCSVFile: contactDirectoryId is null");
    final IncomingHttpRequest req = getRequest();
    try {
      final CsvData csvData = CsvParser.parse(req.getFile("csv_file").getData());
      final boolean hasEntryCheckError = hasRequestParam("mapping");

      if (hasEntryCheckError)
        importEntries(contactDirectoryId, csvData.getRecords(), rc, c);
      else {
        final CsvMapping mapping = new CsvMapping(getCsvColumnNames(), getContactFieldLabelKeys(), getCsvHeaderAliases());
        result = ServiceLocator.getInstance().getService(CsvImportService.class).getMappingForCSVFile(getOrgId(), csvData, mapping, languageCode);
      }
    }
    catch(final RestException ex) {
      // A RestException from importEntries keeps its own status, such as 422 on cancel, instead of
      // being wrapped again.
      throw ex;
    }
    catch(final SQLException | ParseException | IOException ex) {
      // Parse, I/O and SQL failures reach the client as status 400 carrying the cause's message.
      throw new RestException("Cannot parse posted CSV formatted data : " + ex.getMessage(), 400, ex);
    }
  }

  /**
   * Imports the parsed CSV rows into the directory, mapping columns by the mapping request
   * parameters. With skip-dataset=true each row runs on its own connection and is committed or
   * rolled back by itself, so bad rows are counted and skipped. Otherwise the first bad row ends
   * the import with 400, and nothing is committed in this method. With overwrite-dataset=true rows
   * go through addOrUpdateEntry instead of createEntry.
   */
  private final void importEntries(@NotNull Long contactDirectoryId, @NotNull List<Map<String, String[]>> entries, RequestContext rc, Connection c) throws RestException, SQLException {
    Objects.requireNonNull(contactDirectoryId, "ContactDirEntry: Cannot importEntries: contactDirectoryId is null");
    Objects.requireNonNull(entries, "ContactDirEntry: Cannot importEntries: entriesToBeImported is null");

    final Map mapping = MapUtils.getSubMap(getParameters(),
      new String[] {"mapping"});

    // Boolean.parseBoolean returns false for a missing parameter, so both options default to off.
    final boolean insertValid = Boolean.parseBoolean(getStringFirst("skip-dataset"));
    final boolean overwriteDataset = Boolean.parseBoolean(getStringFirst("overwrite-dataset"));

    // unless invalid entries are skipped, reject values longer than 255 characters before importing anything
    final Map<String, Map<String, String[]>> skippedItems = new HashMap<>();
    for (final Map<String, String[]> csvDataSet : entries) {
      if (!insertValid) {
        for (final String[] valueToCheck : csvDataSet.values()) {
          // A null array or a null cell is skipped. One cell longer than 255 characters rejects
          // the whole file with 400 before any row is written.
          if (valueToCheck != null && Arrays.stream(valueToCheck).anyMatch(value -> value != null && value.length() > 255)) {
            skippedItems.put(String.valueOf(valueToCheck), csvDataSet);
            throw new RestException("Cannot import because at least one value is longer than 255 characters for data: " + csvDataSet, 400);
          }
        }
      }
    }

    // create the progress for the client
    bytesDone = 0L;
    // Progress is counted in rows, not bytes: bytesDone rises by one per row up to entries.size().
    bytesTotal = entries.size();

    // with skip-dataset, each entry is committed or rolled back on its own connection
    final Connection conn = insertValid ? rc.acquireConnection() : c;
    if (insertValid)
      ServiceLocator.getInstance().register(Connection.class, conn);
    long numberOfImportedEntries = 0;
    long numberOfSkippedEntries = 0;

    // iterate the entries and import them
    for (final Map<String, String[]> csvDataSet : entries) {
      ++bytesDone;
      label = "Importing entry " + formatEntryValues(csvDataSet);
      // Checked before each row, so a cancel takes effect between rows. Rows already committed
      // under skip-dataset stay committed, and the extra connection is released before the 422 is
      // thrown.
      if (stopRequested) {
        // cancel the operation on the user's behalf
        if (insertValid)
          rc.release(conn);
        throw new RestException("The import was canceled.", 422);
      }
      try {
        // Binds the row's cells onto ContactTO fields according to the mapping parameters.
        final ContactTO contactTO = CsvImportService.bindFormValues(csvDataSet, mapping, ContactTO.class);

        if (contactTO != null) {
          if (overwriteDataset)
            ServiceLocator.getInstance().getService(ContactDirectoryService.class).addOrUpdateEntry(getOrgId(), getSessionUserId(), contactDirectoryId, contactTO);
          else
            ServiceLocator.getInstance().getService(ContactDirectoryService.class).createEntry(getOrgId(), getSessionUserId(), contactDirectoryId, contactTO);
        }
        ++numberOfImportedEntries;

        if (insertValid)
          rc.commit(conn);
      } catch (final Exception ex) {
        // Skipped rows are keyed by their formatted values, so two identical rows share one key
        // while numberOfSkippedEntries still counts both.
        skippedItems.put(formatEntryValues(csvDataSet), csvDataSet);
        numberOfSkippedEntries++;

        if (insertValid) {
          // mark that we have an exception!
          rc.rollback(conn, ex);
          Logger.logStackTrace(ex);
        }
        else {
          // Without skip-dataset, the first failing row ends the whole import with 400.
          throw new RestException("Cannot import: " + ex.getMessage(), 400, ex);
        }
      }
    }
    if (insertValid)
      rc.release(conn);
    // Reports the imported count, the skipped count and the skipped rows keyed by their formatted
    // values.
    result.put("numOfImportedEntries", numberOfImportedEntries);
    result.put("numOfSkippedEntries", numberOfSkippedEntries);
    result.put("skippedEntries", skippedItems);
  }

  private static String formatEntryValues(final Map<String, String[]> csvDataSet) {
    // Joins the row's cell arrays in map iteration order. For example, cells ["Ann"] and ["Lee",
    // "Smith"] give "[[Ann], [Lee, Smith]]".
    return csvDataSet.values().stream().map(Arrays::toString).collect(Collectors.joining(", ", "[", "]"));
  }

  @Override
  protected void handleUpdate(RequestContext rc, Connection conn)
    throws SQLException, ServiceException, RestException {
    String path = getRestPath();
    // Any path that matches none of the three patterns falls through to the final add-or-update
    // branch.
    if (contactDirEntryPattern.matcher(path).matches()) {
      // change an entry
      final Long contactDirEntryId = getLongParamByName("ContactDirEntry");
      Map<String, Object> inputMap = getParameters();
      ContactLinkTO contactLinkTO =
              BaseTransferObject.fillFromMap(inputMap, new ContactLinkTO());
      // The formatted mobile number from the mobilephonenr parameter becomes the link's label, or
      // null when none was given.
      contactLinkTO.setLabel(getPhoneNumberFromMap(inputMap));
      contactLinkTO.setLinkId(contactDirEntryId);
      ServiceLocator.getInstance().getService(ContactDirectoryService.class).updateEntry(contactLinkTO, getOrgId(), getSessionUserId());
    } else if (contactDirEntryCopyPattern.matcher(path).matches()) {
      //Copy existing contacts to another directory
      Long contactDirectoryId = getLongFirst("targetContactDirectoryId");
      // Reads every contactDirEntryIds value. The entries are copied into the directory given by
      // targetContactDirectoryId.
      var contactIds = getLongList("contactDirEntryIds");
      ServiceLocator.getInstance().getService(ContactDirectoryService.class).copyEntries(getOrgId(), getSessionUserId(), contactIds, contactDirectoryId);
    } else if (csvImportPattern.matcher(path).matches()) {
      // import comma-separated value entries
      final Long contactDirectoryId = getLongParamByName("ContactDirectory");

      importUserFromCsv(contactDirectoryId, getLanguageCode(), rc, conn);
    } else {
      // change or add an contact
      final Long contactDirectoryId = getLongParamByName("ContactDirectory");
      Map<String, Object> inputMap = getParameters();
      ContactTO contactTO =
              BaseTransferObject.fillFromMap(inputMap, new ContactTO());
      // For an added or changed contact, the formatted mobile number is stored in the description
      // field.
      contactTO.setDescription(getPhoneNumberFromMap(inputMap));
      ServiceLocator.getInstance().getService(ContactDirectoryService.class).addOrUpdateEntry(getOrgId(), getSessionUserId(), contactDirectoryId, contactTO);
    }
  }

  @Nullable
  private final String getPhoneNumberFromMap(@NotNull Map<String, Object> contactDirEntryMap) throws RestException {
    Objects.requireNonNull(contactDirEntryMap, "ContactDirEntry.getPhoneNumberFromMap: contactDirEntryMap must not be null");
    final PhoneNumberInfo n;
    try {
      n = AddressParser.parsePhoneNumber(contactDirEntryMap, Collections.singletonList("mobilephonenr"));

    } catch (final NumberFormatException ex) {
      throw new RestException("Invalid phone number given", 400, ex);
    }
    if (n == null)
      return null;
    return n.getFormatted();
  }

  @Override
  protected void handleDelete(RequestContext rc, Connection conn)
    throws RestException {
    // Exactly three path parameters are accepted: the directory id and, at index 2, the array of
    // entry ids. Any other count is rejected.
    if (getParamCount() == 3) {
      // delete one contact entry
      final Long contactDirectoryId = getLongParamByName("ContactDirectory");
      final Long[] contactDirEntryIds = getLongArrayParam(2);
      ServiceLocator.getInstance().getService(ContactDirectoryService.class).deleteEntries(getOrgId(), getSessionUserId(), contactDirectoryId, Arrays.asList(contactDirEntryIds));
    } else {
      throw wrongParameterCount();
    }
  }

  @Override
  public StringBuilder getEmptyHtml() {
    // Renders from result, which handleRequest has already filled for the same path. Only the list
    // and detail paths have a page; every other path yields null.
    String p = getRestPath();
    if (contactDirectoryPattern.matcher(p).matches()) {
      return renderEntryList();
    } else if (contactDirEntryPattern.matcher(p).matches()) {
      // show detail page for contact directory entry
      return renderEntryDetails();
    }
    return null;
  }

  private final void appendDirectoryDialog(final StringBuilder sb) {
    // Reads the directory that handleRequest stored under contactdirectory. When its getCount
    // value equals the session user id, the share dialog is added and the org-share option is kept
    // only if allowed. Otherwise the update and share segments are stripped. Both keys are then
    // removed so the row loop does not treat them as entries.
    final ContactCategoryTO dir = BaseTransferObject.fillFromMap((Map<String, Object>)result.get("contactdirectory"), new ContactCategoryTO());
    if (dir.getCount().equals(getSessionUserId())) {
      //author entry -> Grant Rights
      sb.append(getPattern("pattern/pattern_contactdirectory_details_dialog_share.html"));

      Map<String, String> replacements = new HashMap<String, String>();
      replacements.put("%contactdirectoryname%", dir.getName());
      StringUtil.replacePatterns(sb, replacements);

      if (!MapUtils.getBoolean(result, "alloworgshare")) {
        StringUtil.removeBracketedSegment(sb, "%alloworgshare%");
      }
    } else {
      // not the author: hide update and share
      StringUtil.removeBracketedSegment(sb, "%update-contactdirectory%");
      StringUtil.removeBracketedSegment(sb, "%share-contactdirectory%");
    }
    result.remove("alloworgshare");
    result.remove("contactdirectory");
  }

  /**
   * Simple list with Filters and Pagination
   */
  private final StringBuilder renderEntryList() {
    // Order matters here: appendDirectoryDialog and the three removes below clear every non-entry
    // key from result before sortedKeys runs. Each key still left is cast to an entry map in
    // renderEntryItem.
    StringBuilder sb = renderListView("contactdirentry");
    StringBuilder tb = getPattern("pattern/pattern_contactdirentry_listitem.html");
    sb.append(getPattern("pattern/pattern_contactdirentry_dialog_create_update.html"));
    sb.append(getPattern("pattern/pattern_contactdirectory_details_userimport.html"));

    sb.append(getPattern("pattern/pattern_contactdirentry_dialog_create_update_group.html"));

    appendDirectoryDialog(sb);
    StringUtil.removeBracketedSegment(sb, "%update-group-contactdirentry%");

    Map<String, String> replacements = new HashMap<String, String>();
    // The list page uses the dialog in create mode, so the update segments are removed and
    // %isUpdate% is false.
    replacements.put("%isUpdate%", String.valueOf(false));
    replacements.put("%orgid%", getOrgId().toString());
    replacements.put("%contactdirectoryid%", getStringParam("ContactDirectory"));

    StringUtil.removeBracketedSegment(sb, "%update-contactdirentry%");
    StringUtil.removeBracketedSegment(sb, "%create-group-contactdirentry%");

    // Each flag set by handleRequest keeps its bracketed segment only when it is true.
    if (!MapUtils.getBoolean(result, "%mailissecsignid%")) {
      StringUtil.removeBracketedSegment(sb, "%mailissecsignid%");
    }
    if (!MapUtils.getBoolean(result, "%createallowed%")) {
      StringUtil.removeBracketedSegment(sb, "%createallowed%");
    }
    if (!MapUtils.getBoolean(result, "%editallowed%")) {
      StringUtil.removeBracketedSegment(sb, "%editallowed%");
    }
    result.remove("%createallowed%");
    result.remove("%editallowed%");
    result.remove("%mailissecsignid%");

    fillListParams(replacements, result);
    StringUtil.replacePatterns(sb, replacements);

    // Rows come out in the order sortedKeys gives for the id field, each one built from the row
    // template tb.
    List<String> keys = sortedKeys(result, "id");
    for (String key : keys) {
      sb.append(renderEntryItem(key, tb));
    }

    StringUtil.removeBracketedSegment(sb, "%group-view%");

    sb.append(getPattern("pattern/pattern_listview_end.html"));
    return sb;
  }

  private final StringBuilder renderEntryItem(String key, StringBuilder pattern) {
    Map<String, Object> data = (Map<String, Object>) result.get(key);
    // Writes the map key into the entry map itself as id, so the template can use the contact user
    // id.
    data.put("id", key);
    final Map<String, String> replacements = mergeStringMapWith(new HashMap<>(), data, translateWith("50012260"));
    // Each entry gets a fresh copy of the row template, because segments are removed from it in
    // place.
    StringBuilder sb = new StringBuilder(pattern);

    // set-up 'SecSignID' vs 'Manual contact' display
    fillEntryTypeLabels(getOrgId(), data, replacements, getLocale());

    fillContactRequestButtons(getOrgId(), getSessionUserId(), getLocale(), data, sb, replacements);

    if (!MapUtils.getBoolean(data, "validident")) {
      StringUtil.removeBracketedSegment(sb, "%validident%");
    }


    return StringUtil.replacePatterns(sb, replacements);
  }

  static void fillEntryTypeLabels(final Long orgId, final Map<String, Object> data, final Map<String, String> replacements, final Locale locale) {
    // An entry counts as internal when it carries a useridid value, and that choice sets both the
    // type label and the icon.
    final boolean isIntern = data.getOrDefault("useridid", null) != null;

    replacements.put("%type%", OrgThemeService.getOrgTheme(orgId).translate(isIntern ? "96001017" : "96001018", locale));
    replacements.put("%type-icon%", isIntern ? "icon-user-internal" : "icon-user-external");
  }

  /**
   * Keeps at most one contact-request button. External entries and the user's own entry lose the
   * send, accepted and pending buttons but keep the placeholder. For other entries the status
   * decides: none keeps send, REQUESTED or PENDING keeps pending, and ACCEPTED keeps accepted,
   * each with its own %aria-label%. Any other status removes nothing and sets no label. When
   * present, useridid and contactrequeststatus must be Long, or the casts fail.
   */
  static void fillContactRequestButtons(final Long orgId, final Long userId, final Locale locale, final Map<String, Object> data, final StringBuilder sb, final Map<String, String> replacements) {
    final boolean isInternal = data.getOrDefault("useridid", null) != null;
    if (!isInternal) {
      StringUtil.removeBracketedSegment(sb, "%contactrequest-send%");
      StringUtil.removeBracketedSegment(sb, "%contactrequest-accepted%");
      StringUtil.removeBracketedSegment(sb, "%contactrequest-pending%");
    }
    else {
      final Long contactUserId = (Long)data.getOrDefault("useridid", null);
      // we dont want to show the buttons if this is an entry for ourselves
      if (userId.equals(contactUserId)) {
        StringUtil.removeBracketedSegment(sb, "%contactrequest-send%");
        StringUtil.removeBracketedSegment(sb, "%contactrequest-accepted%");
        StringUtil.removeBracketedSegment(sb, "%contactrequest-pending%");
      }
      else {
        final Long status = (Long)data.getOrDefault("contactrequeststatus", null);
        final OrgTheme t = OrgThemeService.getOrgTheme(orgId);
        if (status == null) {
          StringUtil.removeBracketedSegment(sb, "%contactrequest-accepted%");
          StringUtil.removeBracketedSegment(sb, "%contactrequest-placeholder%");
          StringUtil.removeBracketedSegment(sb, "%contactrequest-pending%");
          replacements.put("%aria-label%", t.translate("96001064", locale));
        }
        else if (CntReqStatusType.REQUESTED.equals(status) || CntReqStatusType.PENDING.equals(status)) {
          StringUtil.removeBracketedSegment(sb, "%contactrequest-accepted%");
          StringUtil.removeBracketedSegment(sb, "%contactrequest-placeholder%");
          StringUtil.removeBracketedSegment(sb, "%contactrequest-send%");
          replacements.put("%aria-label%", t.translate("96001065", locale));
        }
        else if (CntReqStatusType.ACCEPTED.equals(status)) {
          StringUtil.removeBracketedSegment(sb, "%contactrequest-send%");
          StringUtil.removeBracketedSegment(sb, "%contactrequest-placeholder%");
          StringUtil.removeBracketedSegment(sb, "%contactrequest-pending%");
          replacements.put("%aria-label%", t.translate("96001063", locale));
        }
      }

    }
  }

  /**
   * Renders the details of a contact directory entry
   */
  final StringBuilder renderEntryDetails() {
    StringBuilder sb = getPattern("pattern/pattern_contactdirentry_details.html");
    sb.append(getPattern("pattern/pattern_contactdirentry_dialog_create_update.html"));

    final Map<String, String> replacements = mergeStringMapWith(new HashMap<>(), result, translateWith("50012260"));

    // set-up 'SecSignID' vs 'Manual contact' display
    if (StringUtil.hasText((String) result.getOrDefault("secsignid", ""))) {
      StringUtil.removeBracketedSegment(sb, "isextern");
      replacements.put("%type%", OrgThemeService.getOrgTheme(getOrgId()).translate("96001014", getLocale()));
    }
    else {
      StringUtil.removeBracketedSegment(sb, "isintern");
      replacements.put("%type%", OrgThemeService.getOrgTheme(getOrgId()).translate("96001015", getLocale()));
    }

    if (!MapUtils.getBoolean(result, "%mailissecsignid%")) {
      StringUtil.removeBracketedSegment(sb, "%mailissecsignid%");
    }

    if (!MapUtils.getBoolean(result, "validident")) {
      StringUtil.removeBracketedSegment(sb, "%validident%");
    }

    //Details View
    replacements.put("%isUpdate%", String.valueOf(true));

    StringUtil.replacePatterns(sb, replacements);
    StringUtil.removeBracketedSegment(sb, "%create-contactdirentry%");

    return sb;
  }

  /**
   * Gets the default REST path for the current request
   */
  @Override
  public String getDefaultPath(RequestContext rc, Connection conn) {
    // For a directory page the target is the directory list. For an entry it is the contact group
    // it was opened from when contactDirGroupId is given, else the entry's own directory taken
    // from result. Every other case uses the superclass default.
    String p = getRestPath();
    if (contactDirectoryPattern.matcher(p).matches()) {
      return "/rest/v1/ContactDirectory";
    } else if (contactDirEntryPattern.matcher(p).matches()) {
      // If the user navigates here from a contact group, we know the contactDirGroupId
      Optional<Object> contactDirGroupId = getOptionalParam("contactDirGroupId");
      if (contactDirGroupId.isPresent()) {
        return "/rest/v1/ContactDirGrpEnt/ContactDirGroup/" + contactDirGroupId.get();
      }
      // otherwise return to the entry's contact directory
      Object contactDirectoryId = result.getOrDefault("contactdirectoryid", null);
      // contactdirectoryid comes from the entry map that handleRequest put in result. Without it
      // the superclass default applies.
      if (contactDirectoryId != null) {
        return "/rest/v1/ContactDirEntry/ContactDirectory/" + contactDirectoryId;
      }
    }
    return super.getDefaultPath(rc, conn);
  }

  /**
   * The target fields offered for CSV columns, in the order listed.
   */
  private static List<String> getCsvColumnNames() {
    final List<String> ret = new ArrayList<>();

    Collections.addAll(ret,
      "ContactTO.emailAddress",
      "ContactTO.firstName",
      "ContactTO.lastName",
      "ContactTO.title",
      "ContactTO.department",
      "ContactTO.companyName",
      "ContactTO.position",
      "ContactTO.mobilePhoneNr",
      "ContactTO.birthdate",
      "ContactTO.extMerchant",
      "ContactTO.extContact"
    );

    return ret;
  }

  /**
   * Translation keys for each target field's label, keyed by the same field names as
   * getCsvColumnNames.
   */
  private static Map<String, String> getContactFieldLabelKeys() {
    final Map<String, String> ret = new HashMap<>();

    ret.put("ContactTO.emailAddress", "69001324");
    ret.put("ContactTO.firstName", "69001327");
    ret.put("ContactTO.lastName", "69001328");
    ret.put("ContactTO.title", "69001326");
    ret.put("ContactTO.department", "69001329");
    ret.put("ContactTO.mobilePhoneNr", "96001000");
    ret.put("ContactTO.companyName", "69001330");
    ret.put("ContactTO.position", "69001341");
    ret.put("ContactTO.birthdate", "69001342");
    ret.put("ContactTO.extMerchant", "96000217");
    ret.put("ContactTO.extContact", "96000216");

    return ret;
  }

  /**
   * Maps lower-case CSV header spellings, in English and German, to target fields, with several
   * spellings per field. For example "sn", "surname", "nachname" and "name" all map to
   * ContactTO.lastName.
   */
  private static Map<String, String> getCsvHeaderAliases() {
    final Map<String, String> ret = new HashMap<>();

    ret.put("userprincipalname", "ContactTO.emailAddress");
    ret.put("email", "ContactTO.emailAddress");
    ret.put("mail", "ContactTO.emailAddress");
    ret.put("email address", "ContactTO.emailAddress");
    ret.put("mail address", "ContactTO.emailAddress");
    ret.put("e-mail", "ContactTO.emailAddress");
    ret.put("e-mail-adresse", "ContactTO.emailAddress");
    ret.put("e-mail adresse", "ContactTO.emailAddress");

    ret.put("firstname", "ContactTO.firstName");
    ret.put("first name", "ContactTO.firstName");
    ret.put("givenname", "ContactTO.firstName");
    ret.put("given name", "ContactTO.firstName");
    ret.put("vorname", "ContactTO.firstName");

    ret.put("lastname", "ContactTO.lastName");
    ret.put("last name", "ContactTO.lastName");
    ret.put("surname", "ContactTO.lastName");
    ret.put("sn", "ContactTO.lastName");
    ret.put("nachname", "ContactTO.lastName");
    ret.put("name", "ContactTO.lastName");

    ret.put("title", "ContactTO.title");
    ret.put("titel", "ContactTO.title");

    ret.put("abteilung", "ContactTO.department");
    ret.put("department", "ContactTO.department");

    ret.put("company", "ContactTO.companyName");
    ret.put("companyname", "ContactTO.companyName");
    ret.put("unternehmen", "ContactTO.companyName");

    ret.put("mobilephonenr", "ContactTO.mobilePhoneNr");
    ret.put("mobilephonenumber", "ContactTO.mobilePhoneNr");
    ret.put("mobile phone nr", "ContactTO.mobilePhoneNr");
    ret.put("mobile phone number", "ContactTO.mobilePhoneNr");
    ret.put("mobil", "ContactTO.mobilePhoneNr");
    ret.put("mobiltelefonnr", "ContactTO.mobilePhoneNr");
    ret.put("mobiltelefonnummer", "ContactTO.mobilePhoneNr");
    ret.put("telefonnummer", "ContactTO.mobilePhoneNr");

    ret.put("position", "ContactTO.position");
    ret.put("funktion", "ContactTO.position");
    ret.put("function", "ContactTO.position");
    ret.put("rolle", "ContactTO.position");

    ret.put("geburtsdatum", "ContactTO.birthdate");
    ret.put("geburts datum", "ContactTO.birthdate");
    ret.put("dob", "ContactTO.birthdate");
    ret.put("date of birth", "ContactTO.birthdate");

    ret.put("gp-ansprechpartner", "ContactTO.extContact");
    ret.put("gp ansprechpartner", "ContactTO.extContact");
    ret.put("ansprechpartner", "ContactTO.extContact");

    ret.put("gp-h\u00e4ndler", "ContactTO.extMerchant");
    ret.put("gp h\u00e4ndler", "ContactTO.extMerchant");
    ret.put("h\u00e4ndler", "ContactTO.extMerchant");

    return ret;
  }
}
