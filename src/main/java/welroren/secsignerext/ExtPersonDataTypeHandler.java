/*
 * Serves REST reads, creates, updates and deletes of person data types: named fields with an
 * optional data type id, where a choice type also has a stored set of option strings.
 * handleRequest, handleUpdate and handleDelete pick a private method by whether exactly one URL
 * id, a fieldname parameter or nothing is given. Each private method checks a data right or role
 * first and throws 403 before touching the database. Choice options are written through
 * PersonDataChoiceDao only after the type row has been written. On reads they come back as a
 * "choices" set and a "choicesstring" text in the result map.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;

public class ExtPersonDataTypeHandler extends RestRequest {
    /**
     * Chooses among three reads. A single URL id returns that type. A "fieldname" parameter is
     * resolved to an id first. Otherwise all types are listed. More than one URL parameter, or an
     * empty fieldname, is rejected as a wrong parameter count.
     */
    @Override
    protected void handleRequest(final RequestContext requestContext, final Connection connection)
            throws SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            if (getParamCount() != 1) {
                throw wrongParameterCount();
            }
            result = getExtPersonDataType(getLongParam(0),requestContext, connection);
        } else if (hasRequestParam("fieldname")) {
            final String fieldname = getRequestParam(new String[]{"fieldname"});
            if (StringUtil.isNullOrEmpty(fieldname)){
                throw wrongParameterCount();
            }
            final PersonDataTypeDao personDataTypeDao = DaoFactory.getDao(PersonDataTypeDao.class);
            // The name is resolved to an id, with getOrgId() and false passed through. A null id
            // is reported as a server error naming the field, not as a 404.
            final Long personDataTypeId = personDataTypeDao.getOrCreateId(connection, fieldname, getOrgId(), false);
            if (personDataTypeId == null){
                throw serverError("There is no ext person data type of the name: " + fieldname);
            }
            result = getExtPersonDataType(personDataTypeId, requestContext, connection);
        } else { // List all
            result = listExtPersonDataTypes(requestContext, connection);
        }
    }

    /**
     * With exactly one URL id the existing type is updated. Without URL parameters a new type is
     * created from the request parameters.
     */
    @Override
    protected void handleUpdate(final RequestContext requestContext, final Connection connection)
            throws SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            if (getParamCount() != 1) {
                throw wrongParameterCount();
            }
            result = updateExtPersonDataType(getLongParam(0),requestContext, connection);
        } else { // Insert new content
            result = createExtPersonDataType(requestContext, connection);
        }
    }

    /**
     * Deletion needs exactly one URL id. Both zero parameters and more than one parameter give the
     * same wrong-parameter-count error.
     */
    @Override
    protected void handleDelete(final RequestContext requestContext, final Connection connection) throws RestException {
        if (hasUrlParams()) {
            if (getParamCount() == 1) {
                deleteExtPersonDataType(getLongParam(0), connection);
            } else {
                throw wrongParameterCount();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Deletes a type and the rows tied to it. Standard types are refused before any database call,
     * and any ServiceException or SQLException from the DAO calls is wrapped into one
     * RestException carrying the id.
     */
    private final void deleteExtPersonDataType(@NotNull final Long personDataTypeId, final Connection connection) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete a ext person data type.", 403);
        }
        Objects.requireNonNull(personDataTypeId, "Cannot delete ext person data type because the provided ID is null.");

        // Standard types are the built-in ones that the update path also protects. Refusing them
        // here leaves their choices and data untouched.
        if (PersonDataTypeDao.isStandardType(personDataTypeId)){
            throw new RestException("The personDataType with the id " + personDataTypeId + " is not editable and thus not deletable.");
        }
        // Dependent rows are removed first, each selected by a filter object with only the type id
        // set: choices, then extended data for this org, then org data. The type row itself goes
        // last.
        try {
            //delete person data choices
            final PersonDataChoice deletePersonDataChoiceFilter = new PersonDataChoice();
            deletePersonDataChoiceFilter.setPersonDataTypeId(personDataTypeId);
            DaoFactory.getDao(PersonDataChoiceDao.class).delete(deletePersonDataChoiceFilter, connection);

            //delete ext person data
            final ExtPersonData deletePersonDataFilter = new ExtPersonData();
            deletePersonDataFilter.setPersonDataTypeId(personDataTypeId);
            DaoFactory.getDao(ExtPersonDataDao.class).deleteExtData(deletePersonDataFilter, getOrgId(), connection);

            //delete org person data
            final OrgPersonData orgPersonData = new OrgPersonData();
            orgPersonData.setPersonDataTypeId(personDataTypeId);
            DaoFactory.getDao(OrgPersonDataDao.class).delete(orgPersonData, connection);

            //delete the person data type
            final PersonDataType deletePersonDataType = new PersonDataType();
            deletePersonDataType.setId(personDataTypeId);
            DaoFactory.getDaoWithContext(PersonDataTypeDao.class, getRequestContext()).delete(deletePersonDataType, connection);
        } catch (ServiceException | SQLException e) {
            throw new RestException("Failed to delete the persondatatype with the id: " + personDataTypeId, e);
        }
    }

    /**
     * Creates a type from the "name", "datatype", "unique" and "choiceoptions" request parameters.
     * A name already in use gives 409, and the map of the inserted object is returned.
     */
    private final Map<String, Object> createExtPersonDataType(final RequestContext requestContext, final Connection connection)
            throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create a new ext person data type.", 403);
        }

        final String newPersonDataTypeName = getRequestParam(new String[]{"name"});

        final String newPersonDataTypeTypeIdParameter = getRequestParam(new String[]{"datatype"});
        Integer newPersonDataTypeTypeId = null;
        if (!StringUtil.isNullOrEmpty(newPersonDataTypeTypeIdParameter)) {
            try {
                // Integer.decode also accepts hex and octal forms, so "0x1F" becomes 31 and "010"
                // becomes 8. Text that is not a number becomes a 400 error.
                newPersonDataTypeTypeId = Integer.decode(newPersonDataTypeTypeIdParameter);
            } catch (final NumberFormatException nfe) {
                Logger.logStackTraceWithMessage(nfe, "Cannot parse ext person data type id '" + newPersonDataTypeTypeIdParameter + "'");
                throw new RestException("Cannot parse ext person data type id '" + newPersonDataTypeTypeIdParameter + "'", 400, nfe);
            }
        }

        // Boolean.valueOf is true only for "true" in any letter case. A missing parameter or
        // values such as "yes" or "1" give false.
        final Boolean isUnique = Boolean.valueOf(getRequestParam(new String[]{"unique"}));

        // Check for existing ext person data types
        final PersonDataTypeDao personDataTypeDao =
                 new PersonDataTypeDao(requestContext, getRequestContext());
        final Long existingPersonDataTypeId = personDataTypeDao.getTypeId(connection, newPersonDataTypeName);

        // If already existing, generate error
        if (existingPersonDataTypeId != null) {
            throw new RestException("A person data type with name '" + newPersonDataTypeName + "' already exists.", 409);
        }

        // Else create new content
        final PersonDataType personDataType = new PersonDataType();
        personDataType.setUniqueValue(isUnique);
        // Only a real data type id is stored. Null, 0 and UNDEFINED leave the field unset, so
        // "datatype=0" creates a type without a data type.
        if (newPersonDataTypeTypeId != null && newPersonDataTypeTypeId != 0L && !newPersonDataTypeTypeId.equals(PersonDataTypeConstants.UNDEFINED)) {
            personDataType.setDataTypeId(newPersonDataTypeTypeId);
        }
        personDataType.setDescription(newPersonDataTypeName);
        personDataType.setCreatedBy(getSessionUserId());

        PersonDataType createdPersonDataType = new PersonDataType();

        try {
            // Insert new content into db
            personDataType.setOrgId(getOrgId());
            // insert is expected to fill the id into personDataType. The choice update below reads
            // that id through createdPersonDataType.
            personDataTypeDao.insert(personDataType, connection);
            createdPersonDataType = personDataType;
        } catch (DatabaseException dbe) {
            throw new RestException("Cannot insert new ext person data type into db: " + dbe.getMessage(), 500, dbe);
        }

        //add choiceoptions while creating a new content
        //get tag choiceoptions parameter from request
        if(hasRequestParam("choiceoptions") && PersonDataTypeConstants.CHOICE_TYPE.equals(newPersonDataTypeTypeId)) {
            final String choiceOptions = getRequestParam(new String[]{"choiceoptions"});
            // Options may be separated by line breaks (LF or CRLF) and by commas. Entries are
            // trimmed, blank ones dropped, and duplicates merged by the set. For example "a,
            // b\nb,,c" becomes {a, b, c}.
            final String[] lines = choiceOptions.split("\\r?\\n"); //split into lines

            HashSet<String> hashSet = new HashSet();
            for(String line:lines){
                Arrays.stream(line.split(",")).map(String::trim).filter(StringUtil::hasText).forEach(hashSet::add);
            }

            //add choices to db
            try{
                //insert choiceoption in db
                DaoFactory.getDaoWithContext(PersonDataChoiceDao.class, getRequestContext()).updateChoices(createdPersonDataType.getId(), hashSet, connection);
            }catch(DatabaseException dbe){
                throw new RestException("Cannot set choice options for new ext person data type into db: " + dbe.getMessage(), 500, dbe);
            }

        }
        return BaseDao.toMap(personDataType);
    }

    /**
     * Updates the type with the given id and returns the map of the changes object, not of a row
     * reloaded from the database. Standard types keep their name and data type but may still
     * change the unique flag.
     */
    private final Map<String, Object> updateExtPersonDataType(final Long extPersonDataTypeId,
                                                              final RequestContext requestContext,
                                                              final Connection connection)
            throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update an ext person data type.", 403);
        }

        if (extPersonDataTypeId == null) {
            throw new RestException("Cannot update ext person data type because ID is null.", 400);
        }
        // Standard types get only fixedType and the unique flag changed. A "datatype" parameter
        // sent for them is refused with 409 further down.
        final boolean isSpecialPersonDataType = PersonDataTypeDao.isStandardType(extPersonDataTypeId);

        final PersonDataTypeDao personDataTypeDao =
                 new PersonDataTypeDao(requestContext, getRequestContext());

        final PersonDataType currentPersonDataType = new PersonDataType();
        currentPersonDataType.setId(extPersonDataTypeId);

        final PersonDataType updatePersonDataType = new PersonDataType();

        if(!PersonDataTypeDao.isStandardType(extPersonDataTypeId)) {
            final String newPersonDataTypeName = getRequestParam(new String[]{"name"});
            if (!StringUtil.isNullOrEmpty(newPersonDataTypeName)) {
                final Long existingPersonDataTypeId = personDataTypeDao.getTypeId(connection, newPersonDataTypeName);
                // A name that already belongs to a different type gives 409. Sending the type's
                // own current name is allowed.
                if (existingPersonDataTypeId != null && !existingPersonDataTypeId.equals(extPersonDataTypeId))
                    throw new RestException("An ext person data type with name '"
                            + newPersonDataTypeName + "' already exists.", 409);
                if (!isSpecialPersonDataType) {
                    updatePersonDataType.setDescription(newPersonDataTypeName);
                }
            }
        }
        updatePersonDataType.setFixedType(isSpecialPersonDataType);
        // Every update rewrites the unique flag. If the "unique" parameter is left out it becomes
        // false, whatever the stored value was.
        final Boolean isUnique = Boolean.valueOf(getRequestParam(new String[]{"unique"}));
        updatePersonDataType.setUniqueValue(isUnique);

        final String newPersonDataTypeTypeIdParameter = getRequestParam(new String[]{"datatype"});
        Integer newPersonDataTypeTypeId = null;
        if (!StringUtil.isNullOrEmpty(newPersonDataTypeTypeIdParameter)) {
            if (isSpecialPersonDataType) {
                throw new RestException("The ext person data type '"
                        + PersonDataType.getPersonDataTypeAsString(extPersonDataTypeId.intValue())
                        + "' is a sepcial datatype for SecPKI server. Its data type cannot be altered.", 409);
            }
            try {
                newPersonDataTypeTypeId = Integer.decode(newPersonDataTypeTypeIdParameter);
            } catch (final NumberFormatException nfe) {
                Logger.logStackTraceWithMessage(nfe, "Cannot parse ext person data type id '" + newPersonDataTypeTypeIdParameter + "'");
                throw new RestException("Cannot parse ext person data type id '" + newPersonDataTypeTypeIdParameter + "'", 400, nfe);
            }
        }
        // For non-standard types a missing, 0 or UNDEFINED datatype asks the DAO to write null
        // into DataTypeId, which clears the stored data type. Any other value replaces it.
        if (!isSpecialPersonDataType) {
            if (newPersonDataTypeTypeId == null
                    || newPersonDataTypeTypeId == 0L
                    || newPersonDataTypeTypeId.equals(PersonDataTypeConstants.UNDEFINED)) {
                updatePersonDataType.setUpdateNullAttributes(new String[] {"DataTypeId"});
            }else {
                updatePersonDataType.setDataTypeId(newPersonDataTypeTypeId);
            }
        }

        // Write back updated content to db
        try {
            // The row is matched by id alone through currentPersonDataType. No match gives 404,
            // and more than one updated row gives 500.
            final long entriesUpdatedInDb = personDataTypeDao.updateMatching(updatePersonDataType, currentPersonDataType, connection);
            if (entriesUpdatedInDb == 0) {
                throw new RestException("Ext person data type with ID '" + extPersonDataTypeId + "' not found.", 404);
            }
            if (entriesUpdatedInDb > 1) {
                throw new RestException("Updated " + entriesUpdatedInDb + " entries in database. Must be exactly one!",
                        500);
            }
        } catch (final DatabaseException dbe) {
            throw new RestException("Cannot insert new ext person data type into db: "
                    + dbe.getMessage(), 500, dbe);
        }

        // also update choiceoptions if tag is present
        if(hasRequestParam("choiceoptions") && PersonDataTypeConstants.CHOICE_TYPE.equals(newPersonDataTypeTypeId)) {
            final String choiceOptions = getRequestParam(new String[]{"choiceoptions"});
            // A single regex splits on line breaks and commas in one pass, with the same trimming
            // and blank filtering as on create. A null parameter is treated as empty, which gives
            // an empty set.
            final Set<String> hashSet = Arrays.stream(ObjectUtils.defaultIfNull(choiceOptions, "")
                    .split("\\r?\\n|,")).map(String::trim).filter(StringUtil::hasText).collect(Collectors.toSet());

            //add choices to db
            try{
                //insert choiceoption in db
                DaoFactory.getDaoWithContext(PersonDataChoiceDao.class, getRequestContext()).updateChoices(extPersonDataTypeId, hashSet, connection);
            }catch(DatabaseException dbe){
                throw new RestException("Cannot update choice options for ext person data type in db: " + dbe.getMessage(), 500, dbe);
            }

        }

        return BaseDao.toMap(updatePersonDataType);
    }

    /**
     * Lists all types that personDataTypeDao.findAll returns. Access needs the list data right
     * checked together with the tenant admin role, and a refusal gives 403.
     */
    private final Map<String, Object> listExtPersonDataTypes(final RequestContext requestContext,
                                                             final Connection connection)
            throws RestException, SQLException, ServiceException {
        if (!checkAuthorizedFor("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
                Collections.singletonList(DefaultUserRole.TENANT_ADMIN), requestContext)) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of ext person data types.", 403);
        }

        // Select list of person data types from db
        final Map<String, Object> list = new HashMap<>();
        final PersonDataTypeDao personDataTypeDao =
                 new PersonDataTypeDao(requestContext, getRequestContext());
        final List<PersonDataType> personDataTypes = personDataTypeDao.findAll(connection);

        // Write list of ext person data types back to client
        boolean useDescriptionAsKey = Boolean.parseBoolean(getRequestParam(new String[]{"usedesciptionaskey"}));
        for (final PersonDataType personDataType : personDataTypes) {
            final String key;
            if (useDescriptionAsKey) {
                key = personDataType.getDescription();
            } else {
                key = String.valueOf(personDataType.getId());
            }
            // add choiceoptions to list
            final Map<String, Object> personDataTypeMap = BaseDao.toMap(personDataType);
            // Only choice types get their options. Each of them costs one getChoices query inside
            // the loop.
            if(PersonDataTypeConstants.CHOICE_TYPE.equals(personDataType.getDataTypeId())) {
                final Set<String> choices = DaoFactory.getDaoWithContext(PersonDataChoiceDao.class, getRequestContext())
                        .getChoices(personDataType.getId(), connection);
                personDataTypeMap.put("choices", choices);

                //choicesstring: strip the surrounding '[' and ']'
                String choicesString = Arrays.toString(choices.toArray());
                // Arrays.toString wraps the elements in brackets, so [a, b] becomes "a, b" after
                // the first and last characters are cut. An empty set gives "[]", which becomes
                // "".
                personDataTypeMap.put("choicesstring", choicesString.substring(1, choicesString.length()-1));
            }
            list.put(key, personDataTypeMap);
        }

        return list;
    }

    /**
     * Loads one type by id after the details data right check. A null id gives 400 and no row
     * gives 404. For choice types the options are added the same way as in the list.
     */
    private final Map<String, Object> getExtPersonDataType(final Long extPersonDataTypeId,
                                                           final RequestContext requestContext,
                                                           final Connection connection)
            throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of an ext person data type.", 403);
        }

        if (extPersonDataTypeId == null) {
            throw new RestException("Cannot get ext person data type because ID is null.", 400);
        }
        final PersonDataTypeDao personDataTypeDao =
                 new PersonDataTypeDao(requestContext, getRequestContext());
        final PersonDataType personDataType = personDataTypeDao.findById(extPersonDataTypeId, connection);

        if (personDataType == null) {
            throw new RestException("Ext person data type with ID '" + extPersonDataTypeId + "' not found.",
                    404);
        }

        // add choiceoptions to list
        final Map<String, Object> list = BaseDao.toMap(personDataType);
        if(PersonDataTypeConstants.CHOICE_TYPE.equals(personDataType.getDataTypeId())) {
            //get all choices using the id for the person data type
            final Set<String> choices = DaoFactory.getDaoWithContext(PersonDataChoiceDao.class, getRequestContext())
                    .getChoices(personDataType.getId(), connection);
            list.put("choices", choices);

            //choicesstring: strip the surrounding '[' and ']'
            String choicesString = Arrays.toString(choices.toArray());
            list.put("choicesstring", choicesString.substring(1, choicesString.length()-1));
        }


        return list;
    }

    /**
     * All methods are allowed, and each verb is routed by the handle methods above.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALL_METHODS;
    }
}
