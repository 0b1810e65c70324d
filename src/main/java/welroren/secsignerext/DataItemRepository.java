/*
 * EntityDao for DataItem, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.workflow.bo.DataItem;

public interface DataItemRepository extends EntityDao<DataItem>
{
}
