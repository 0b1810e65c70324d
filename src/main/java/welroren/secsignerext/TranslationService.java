package welroren.secsignerext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SecTranslation;
import welroren.bo.Text;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class TranslationService {

  @Injected
  private SecTranslationRepository translationDao;
  @Injected
  private TextRepository textDao;

  public String translate(Long textId, String languageCode) throws ServiceException {
    try {
      SecTranslation filter = new SecTranslation();
      filter.setTextId(textId);
      // The language code is mapped to its index to build the filter.
      filter.setLanguageId((long) LanguageDao.indexOfCode(languageCode));

      // Any failure, including no translation for this text and language, surfaces as
      // ServiceException.
      return translationDao.findUnique(filter).getText();
    } catch (Exception e) {
      throw new ServiceException("Error while translating text id " + textId + " Reason: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   *
   * @param nameTranslations Translations of name with key being the ISO language code and value the translated text
   * @return A new textId
   * @throws DaoException if the text or a translation cannot be stored
   */
  public Long createText(Map<String, String> nameTranslations) throws DaoException {
    Text newText = new Text();
    // The text is saved first so it has an id for its translations.
    textDao.save(newText);
    // An empty map leaves a text with no translations, and getTranslations then throws for it.
    insertTranslations(newText.getTextId(), nameTranslations);
    return newText.getTextId();
  }

  private final void insertTranslations(Long textId, Map<String, String> translations) throws DaoException {
    for (Map.Entry<String, String> translation: translations.entrySet()) {
      String translationText = translation.getValue();
      int languageId = LanguageDao.indexOfCode(translation.getKey());
      SecTranslation item = new SecTranslation();
      item.setTextId(textId);
      item.setLanguageId((long) languageId);
      item.setText(translationText);
      try {
        translationDao.save(item);
      } catch (DaoException e) {
        // The first failing insert stops the loop, so later translations are not attempted.
        throw new DaoException("Cannot insert translation:" + e.getMessage(), e);
      }
    }
  }

  /**
   * @param textId the id of the text
   * @return Map with key values being iso language codes (e.g. en, de, fr, ...) and values being translated texts.
   * @throws ServiceException if no translation was found
   */
  public Map<String, String> getTranslations(Long textId) throws ServiceException, DaoException {
    SecTranslation filter = new SecTranslation();
    filter.setTextId(textId);
    List<SecTranslation> translationsList = translationDao.findMatching(filter);
    // Having no translations is an error, not an empty map.
    if(translationsList.isEmpty()) {
      throw new ServiceException("Error while fetching translations: no results found for " + filter);
    }
    var translations = new HashMap<String,String>();
    for(var trans: translationsList) {
      // If two rows share a language id, the last one read wins.
      translations.put(LanguageDao.codeOf(trans.getLanguageId().intValue()), trans.getText());
    }
    return translations;
  }
}
