package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.user.bo.IdCard;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;
import welroren.user.bo.WorksFor;

/**
 * DAO for Person entities. It can load and create a person together with contacts, id cards and
 * organisation links.
 */
public class PersonMapper extends BaseDao<Person> {

	public PersonMapper(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected Person newEntity() {
		return new Person();
	}
	
	/**
	 * Save person object to database. An unset email verification flag is saved as false.
	 * 
	 * @param person person object to save
	 * @param conn open connection to database 
	 * @throws DatabaseException if the person cannot be saved
	 * @throws SQLException if a database access error occurs
	 * @throws ServiceException if a service error occurs
	 */
	@Override
	public void save(@NotNull final Person person, final Connection conn) throws DatabaseException, ServiceException, SQLException {
		// The default is applied here, so every save path, including createPerson, stores false
		// instead of null.
		if (person.getEmailAddressVerifd() == null) {
			person.setEmailAddressVerifd(Boolean.FALSE);
		}
		super.save(person, conn);
	}
	
	/**
	 * @param personId person id
	 * @param conn open connection to db
	 * @return database entry for person with given id
	 * @throws SQLException if a database access error occurs
	 * @throws ServiceException if a service error occurs
	 */
	public Person getPersonById(Long personId, Connection conn) throws SQLException, ServiceException {
		return loadPerson(conn, personId, false, false);
	}

	/**
	 * @param conn open connection to db
	 * @param idPerson id of person
	 * @param getAssociatedOrgs true if associated orgs shall be loaded 
	 * @return person object with associated data
	 * @throws SQLException if a database access error occurs
	 * @throws ServiceException if a service error occurs
	 */
	public Person getPersonWithDetails(Connection conn, Long idPerson, boolean getAssociatedOrgs) throws SQLException, ServiceException {
		return loadPerson(conn, idPerson, true, getAssociatedOrgs);
	}
	
	/**
	 * Loads a person from database.
	 * 
	 * @param conn open db connection
	 * @param personId id of person
	 * @param loadAssociatedEntries true if the associated entries (addresses and id cards) shall also be loaded
	 * @param loadOrgs true if associated orgs shall be loaded
	 * @return associated person from database. null if there is no person with the given id.
	 * @throws SQLException if a database access error occurs
	 * @throws ServiceException if a service error occurs
	 */
	public Person loadPerson(Connection conn, Long personId, boolean loadAssociatedEntries, boolean loadOrgs)
			throws SQLException, ServiceException {
		// A null id returns null without querying the database.
		if (null == personId) {
			Logger.logInfo("Searched person is null since the personID is null.");
			
			return null;
			
		}
		
		final Person dbPerson = findById(personId, conn);

		// Associated entries are loaded only for an existing person. A missing person returns null
		// and nothing else is queried.
		if (null != dbPerson 
				&& loadAssociatedEntries) {
			final ContactDao contactDao = new ContactDao(this.requestContext, this.daoConfig);
			
			final CountryDao countryDao = new CountryDao(this.requestContext, this.daoConfig);
			
			final List<Contact> contactList = contactDao.findByPersonId(personId, conn);
			if (!contactList.isEmpty()) {
				//Next we will set the corresponding country names for this contact
				for (Contact contact : contactList) {
					if (contact.getCountryId() != null) {
						final Country searchedCountry = countryDao.findById(contact.getCountryId(), conn);
						if (searchedCountry != null) {
							// The contact's displayName and comment fields are reused to carry the
							// country name and short name. They are filled only when the country
							// id resolves to a country.
							contact.setDisplayName(searchedCountry.getName());
							contact.setComment(searchedCountry.getShortName2());
						}
					}
				}
				// Contacts and id cards stay unset when none exist, rather than being set to empty
				// arrays.
				dbPerson.setContacts(contactList.toArray(new Contact[0]));
			}

			final List<IdCard> idCardList = new IdCardDao(this.requestContext, this.daoConfig).findByPersonId(personId, conn);
			
			if (!idCardList.isEmpty()) {
				dbPerson.setIdCards(idCardList.toArray(new IdCard[0]));
			}
		}
		
		if (null != dbPerson
				&& loadOrgs) {
			final List<Org> orgsList = new OrgDao(this.requestContext, this.daoConfig).findByPersonId(personId, conn);
			
			if (orgsList != null) {
				// Unlike contacts, an empty org list still sets an empty array.
				dbPerson.setOrgs(orgsList.toArray(new Org[0]));
			}
		}
		
		return dbPerson;
		
	}	
	
	/**
	 * Create and save entry in the database together with its contacts, id cards and org assignments
	 * 
	 * @param person with data to be saved in the database
	 * @param conn open connection to db
	 * @throws SQLException if a database access error occurs
	 * @throws ServiceException if a service error occurs
	 * @throws DatabaseException if an entry cannot be saved
	 */
	public void createPerson(final Person person, final Connection conn)
			throws SQLException, ServiceException, DatabaseException {
		
		person.setDateCreated(new Date(System.currentTimeMillis()));
		// Saved first, so the person id is available for the dependent rows below.
		save(person, conn);
		
		final Long personId = person.getId ();
		
		final ContactDao contactDao = new ContactDao(this.requestContext, this.daoConfig);
		final Contact[] personContacts = person.getContacts();
		// A null array is treated as empty, and likewise for id cards and orgs below.
		final int personContactsLength = ( null == personContacts ) ? 0 : personContacts.length;
		
		for (int index=0; index < personContactsLength; index++) {
			final Contact newContact = personContacts[index];
			// Only these fields are copied into a fresh Contact. Other fields of the passed
			// contact are not saved.
			final Contact contact = new Contact();
			contact.setPersonId(personId);
			contact.setContactTypeId(newContact.getContactTypeId());
			contact.setAddress1(newContact.getAddress1());
			contact.setAddress2(newContact.getAddress2());
			contact.setZipCode(newContact.getZipCode());
			contact.setCity(newContact.getCity());
			contact.setTelNr(newContact.getTelNr());
			contact.setCountryId(newContact.getCountryId());
			contact.setState(newContact.getState());
			contactDao.save(contact, conn);
		}
		
		final IdCardDao idEntryDao = new IdCardDao(this.requestContext, this.daoConfig);
		
		final IdCard[] idCards = person.getIdCards();
		
		final int idCardsLength = (null == idCards) ? 0 : idCards.length;
		
		for (int index=0; index < idCardsLength; ++index) {
			final IdCard newIdEntry = idCards[index];
			// Unlike contacts, the passed IdCard objects are modified and saved directly, so
			// callers see the personId set on them.
			newIdEntry.setPersonId(personId);
			idEntryDao.save(newIdEntry, conn);
		}
		
		final WorksForDao worksForDao = new WorksForDao(this.requestContext, this.daoConfig);
		
		final Org[] orgs = person.getOrgs();
		final int orgsLength = (null == orgs) ? 0 : orgs.length;
		for (int index=0; index < orgsLength; index++) {
			final Org org = orgs[index];
			final WorksFor worksFor = new WorksFor();
			worksFor.setPersonId(personId);
			// Only the org id is used. Orgs are linked to the person, not saved themselves.
			worksFor.setOrgId(org.getId());
			
			worksForDao.save(worksFor, conn);
		}
	}
	
	/**
	 * Attempts to find a person by a userIdId
	 * @param userIdId        the userIdId for which to find a person.
	 * @param conn            the database connection to use
	 * @throws ServiceException if there is more than 1 person matching the userIdId or the pattern cannot be set
	 * @throws SQLException     if a database error occurs
	 * @return the found person or null if none was found
	 */
	public Person findPersonByUserId(Long userIdId, Connection conn) throws ServiceException, SQLException {

		final UserId userIdForSubQuery = new UserId();
		userIdForSubQuery.setId(userIdId);
		// The subquery picks the UserId row with this id and returns its personId.
		userIdForSubQuery.setTableName(UserId.class.getSimpleName());

		//the nested select only selects the personId column
		final UserId userIdSelect = new UserId();
		userIdSelect.setPersonId(1L);
		userIdForSubQuery.setSelectPattern(userIdSelect);

		final Person personPattern = new Person();
		try {
			// condition type 12: IN on the nested select
			personPattern.addCondition("personId", 12, userIdForSubQuery);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot set QBE pattern IN for personId.", e);
		}
		final List<Person> searchedPersons = findMatching(personPattern, conn);
		final int foundPersons = searchedPersons.size();
		// Zero matches give null. More than one person for a userIdId is treated as an error.
		if (foundPersons < 1) {
			//none found
			return null;
		} else if (foundPersons > 1) {
			//more than we want
			throw new ServiceException("Found " + foundPersons + " Persons in the database for UserIdId " + userIdId + ".");
		}
		return searchedPersons.get(0);
	}
}
