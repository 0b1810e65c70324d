/*
 * Request-scoped FormComponent repository that wires AbstractRepository to the
 * FormComponentMetadata DAO and the injected connection. It adds updateRequiredState, which sets
 * the required flag on many components in one updateMatching call.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormComponent;

@ServiceComponent
(    
        type = ApplicationType.IDSERVER
        ,scope = ServiceScope.REQUEST
        ,async = false
)
public class FormComponentDaoImpl extends AbstractRepository<FormComponent> implements FormComponentDao {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<FormComponent> getDao() {
        return DaoFactory.getDao(FormComponentMetadata.class);
    }

    @Override
    protected FormComponent newEntity() {
        return new FormComponent();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }

    @Override
    public void updateRequiredState(boolean isRequired, Long formId, List<Integer> sequences) throws DaoException {
        try{
            // The template holds only the value to write: the required flag.
            FormComponent template = new FormComponent();
            template.setRequired(isRequired);

            // The pattern selects components of formId whose sequence matches the given list under
            // condition code 12.
            FormComponent pattern = new FormComponent();
            pattern.setFormId(formId);
            pattern.addCondition("sequence", 12, sequences);
            // Uses the injected connection field directly; getConnection() returns the same field.
            getDao().updateMatching(template, pattern, this.connection);
        } catch (DatabaseException | SQLException e) {
            throw new DaoException("Error while updating form component required state", e);
        } catch (ServiceException serviceException) {
            throw new DaoException("Error while updating form component required state",
                    serviceException.getErrorCode(), serviceException);
        }
    }

}
