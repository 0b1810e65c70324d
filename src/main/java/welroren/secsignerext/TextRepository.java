/*
 * Repository contract for Text; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.bo.Text;

public interface TextRepository extends EntityDao<Text> {
}
