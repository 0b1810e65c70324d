/*
 * Data access contract for FormHistory, inheriting every operation from EntityDao.
 */
package welroren.secsignerext;

import welroren.workflow.bo.FormHistory;

public interface FormHistoryDao extends EntityDao<FormHistory> {
}
