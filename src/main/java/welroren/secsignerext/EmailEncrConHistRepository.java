/*
 * EntityDao for EmailEncrConHist, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailEncrConHist;

public interface EmailEncrConHistRepository extends EntityDao<EmailEncrConHist>
{
}
