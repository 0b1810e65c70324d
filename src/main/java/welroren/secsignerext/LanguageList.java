/*
 * Returns languages keyed by their code: either all of them, or those matching the codes given in
 * the first path parameter. Only reads are allowed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welroren.bo.Language;

public class LanguageList
  extends RestRequest
{

  private static final Set<Integer> readOnlyMethods = READ_METHODS;

  /**
   * {@inheritDoc}
   */
  @Override
  protected Set<Integer> getAllowedMethods() { return readOnlyMethods; }

  @Override
  protected void handleRequest(RequestContext requestContext, Connection con)
    throws SQLException
  {
    LanguageDao languageDao = new LanguageDao(requestContext, getRequestContext());
    List<Language> langs;

    if (hasUrlParams())
    {
      // The first path parameter may hold several codes. Each is looked up separately and the
      // results are appended; repeats collapse later because the result is keyed by code.
      String[] languageCodes = getSplitParam(0);
      langs = new ArrayList<>();

      for (String languageCode : languageCodes)
      {
        // language codes are cut to two characters
        if (languageCode.length() > 2)
        {
          // e.g. "de-DE" becomes "de" before matching, while a one-letter code is used as it is.
          languageCode = languageCode.substring(0, 2);
        }

        // A Language with only its code set serves as the search example for findMatching.
        Language langCode = new Language();
        langCode.setCode(languageCode);

        langs.addAll(languageDao.findMatching(langCode, con));
      }
    }
    else
    {
      langs = languageDao.findAll(con);
    }

    for (Language l : langs)
    {
      // Because entries are keyed by code, a later language with the same code replaces an earlier
      // one.
      result.put(l.getCode(), BaseDao.toMap(l));
    }
  }

  @Override
  protected void handleUpdate(RequestContext requestContext, Connection connection)
    throws RestException
  {
    throw methodNotAllowed();
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection connection)
    throws RestException
  {
    throw methodNotAllowed();
  }}
