/*
 * Field data access contract, restating save(Field) with DaoException thrown.
 */
package welroren.secsignerext;

import welroren.forms.bo.Field;

public interface FieldDao extends EntityDao<Field> {
    @Override
    void save(Field bo) throws DaoException;
}
