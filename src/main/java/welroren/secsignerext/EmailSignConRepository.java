/*
 * EntityDao contract for EmailSignCon, with no members of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignCon;

public interface EmailSignConRepository extends EntityDao<EmailSignCon> {
}
