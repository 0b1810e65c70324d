/*
 * Typed EntityDao for Person records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.user.bo.Person;

public interface PersonDao extends EntityDao<Person> {
}
