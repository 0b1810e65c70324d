/*
 * EntityDao contract for EmailSignConHist, with no members of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignConHist;

public interface EmailSignConHistRepository extends EntityDao<EmailSignConHist> {
}
