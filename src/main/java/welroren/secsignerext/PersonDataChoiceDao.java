package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.user.bo.PersonDataChoice;

/**
 * DAO for the allowed choice values of a person data type.
 */
public class PersonDataChoiceDao extends BaseDao<PersonDataChoice> {
	
	public PersonDataChoiceDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}
	
	@Override
	protected PersonDataChoice newEntity() {
		return new PersonDataChoice();
	}
	
	/**
	 * Loads all available Person Data Choices for a given Person Data Types from the DB.
	 *
	 * @param personDataTypeId Identifies the Person Data Type whose choices are to be read
	 * @param connection DB connection to use
	 * @return Loaded Person Data Choices
	 * @throws SQLException on any error
	 */
	public Set<String> getChoices(final Long personDataTypeId, final Connection connection)
		throws SQLException {
		final PersonDataChoice personDataChoice = new PersonDataChoice();
		personDataChoice.setPersonDataTypeId(personDataTypeId);
		final List<PersonDataChoice> choices = findMatching(personDataChoice, connection);
		if (CollectionUtils.isEmpty(choices)) {
			// An empty set rather than null when the type has no choices.
			return Collections.emptySet();
		}
		// Duplicate choice strings collapse into a single element.
		return choices.stream().map(PersonDataChoice::getChoice).collect(Collectors.toSet());
	}

	/**
	 * Replaces all available choices for a given person data type.
	 *
	 * @param personDataTypeId Identifies the person data type whose choices are to be updated
	 * @param choiceOptions    New set of available choices
	 * @param connection       Database connection to use
	 * @throws SQLException        if a database access error occurs
	 * @throws ServiceException    if a service error occurs
	 * @throws DatabaseException   if the choices cannot be saved
	 */
	public void updateChoices(final Long personDataTypeId,
							  final Set<String> choiceOptions,
							  final Connection connection) throws ServiceException, SQLException, DatabaseException {
		Objects.requireNonNull(personDataTypeId, "Cannot update PersonDataChoice because no personDataTypeId was provided.");
		Objects.requireNonNull(choiceOptions, "Cannot update PersonDataChoice the provided list of options is null.");

		//delete all choice options
		PersonDataChoice personDataChoice = new PersonDataChoice();
		personDataChoice.setPersonDataTypeId(personDataTypeId);
		// Existing choices are deleted first, so an empty set leaves the type with no choices. If
		// saveAll fails later, the deletion stands unless the connection's transaction is rolled
		// back.
		deleteMatching(personDataChoice, connection);

		if (choiceOptions.isEmpty()) {
			//all options were deleted, nothing more needs to be done
			return;
		}

		//create the new choice options by creating a new available choice for each option provided
		final List<PersonDataChoice> typesForSaving = choiceOptions.stream().map(option -> {
			final PersonDataChoice type = new PersonDataChoice();
			type.setPersonDataTypeId(personDataTypeId);
			type.setChoice(option);
			return type;
		}).collect(Collectors.toList());

		saveAll(typesForSaving, connection);
	}

}
