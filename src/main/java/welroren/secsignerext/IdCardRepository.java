/*
 * EntityDao for IdCard, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.user.bo.IdCard;

public interface IdCardRepository extends EntityDao<IdCard>
{
}
