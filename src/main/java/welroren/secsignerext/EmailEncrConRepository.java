/*
 * EntityDao contract for EmailEncrCon, with no members of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailEncrCon;

public interface EmailEncrConRepository extends EntityDao<EmailEncrCon> {
}
