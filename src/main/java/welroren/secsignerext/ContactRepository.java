/*
 * EntityDao for Contact, adding nothing to the inherited operations.
 */
package welroren.secsignerext;

import welroren.bo.Contact;

public interface ContactRepository extends EntityDao<Contact>
{
}
