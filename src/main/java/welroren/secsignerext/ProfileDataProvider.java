/*
 * Declares per-user lookups that return string-keyed maps: procure patterns, profile data, and
 * signature images. They may fail with service, REST or SQL exceptions.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Map;

public interface ProfileDataProvider {
  Map<String, Object> getProcurePatternData(Long userId)
          throws ServiceException, RestException, SQLException;

  Map<String, Object> getProfileData(Long userId) throws ServiceException, RestException, SQLException;

  Map<String, Object> getSignatureImages(Long userId) throws ServiceException, SQLException;
}
