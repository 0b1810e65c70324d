/*
 * EntityDao contract for ContactDirGroup, with no members of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.ContactDirGroup;

public interface ContactDirGroupDao extends EntityDao<ContactDirGroup> {
}
