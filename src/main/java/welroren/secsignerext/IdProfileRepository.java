/*
 * EntityDao for IdProfile, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.user.bo.IdProfile;

public interface IdProfileRepository extends EntityDao<IdProfile>
{
}
