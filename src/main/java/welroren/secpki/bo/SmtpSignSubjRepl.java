/*
 * Holds a search string, its replacement and a subject as a BusinessObject, linked to a config by
 * smtpSignConfigId, with attribute names returned by defAttributes.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A smtp sign subj repl record.
 */
public class SmtpSignSubjRepl extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "replacement",
    "search",
    "smtpSignConfigId",
    "subject"
  };

  private String replacement;
  /**
   * No search or replace happens in this class. Whether search is literal text or a pattern is
   * left to the code that applies it, and an empty or null value is stored as is.
   */
  private String search;
  private Long smtpSignConfigId;
  private String subject;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public String getReplacement()
  {
    return replacement;
  }

  public void setReplacement(String replacement)
  {
    this.replacement = replacement;
  }

  public String getSearch()
  {
    return search;
  }

  public void setSearch(String search)
  {
    this.search = search;
  }

  public Long getSmtpSignConfigId()
  {
    return smtpSignConfigId;
  }

  public void setSmtpSignConfigId(Long smtpSignConfigId)
  {
    this.smtpSignConfigId = smtpSignConfigId;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }
}
