/*
 * Persists a field together with its options, stamping each option with the field's id before the
 * options are saved in one saveAll call.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.Field;
import welroren.forms.bo.FieldOption;

@ServiceComponent(type = ApplicationType.IDSERVER,
  scope = ServiceScope.REQUEST,
  async = false)
public class FieldOptionsService {
    @Injected
  private FieldDao fieldDao;
    @Injected
  private FieldOptionDao fieldOptionDao;

  public Field attachOptions(@NotNull Field field, @Nullable List<FieldOption> options) throws DaoException{
    // The field is saved first, so field.getId() is read only after the save.
    fieldDao.save(field);
    // A null list skips option saving entirely; each option is changed in place.
    if (options != null) {
      options.forEach( option -> { option.setFieldId(field.getId());});
      fieldOptionDao.saveAll(options);
    }
    return field;
  }
}
