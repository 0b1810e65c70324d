/*
 * Repository contract for SecTranslation; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.bo.SecTranslation;

public interface SecTranslationRepository extends EntityDao<SecTranslation> {
}
