/*
 * EntityDao contract for ContactDirGrpEnt, with no members of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.ContactDirGrpEnt;

public interface ContactDirGroupEntryDao extends EntityDao<ContactDirGrpEnt> {
}
