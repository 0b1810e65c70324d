/*
 * Holds one e-mail group's settings for an org: its type, names, sender details, Long ids for
 * phrases, links, labels, logo and font, and layout values for alignment, font size, colour and
 * background in the body, footer and summary. defAttributes lists the columns. Those without a
 * field here, such as shortName, name and description, are read through inherited getters.
 * validate sets required values and length caps; most ids, flags and the background colours carry
 * no rule there, so they may be null.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class EMailGroup extends BusinessObject {
	
	private static final long serialVersionUID = 20260105001L;

  /**
   * The names follow the accessors; for example, "eMailGroupTypeId" goes with getEMailGroupTypeId
   * and setEMailGroupTypeId.
   */
  private static final String[] attributeNames = new String[] {
    "orgId",                     
    "eMailGroupTypeId",          
    "shortName",                 
    "name",                      
    "description",
    "defaultEMailGroup",
    "dateChanged",
    "modifiedBy",
    "themeChanged",
    "senderAddress",
    "senderSms",
    "salutationId",
    "closingId",
    "dwnldLinkPhraseId",
    "dwnldLinkLabelId",
    "mailAttchPhraseId",
    "prevSgnrPhraseId",
    "nextSgnrPhraseId",
    "supportPhraseId",
    "supportLinkId",
    "supportLinkLablId",
    "supportEmailId",
    "supportEmailLablId",
    "supportPhoneNrId",
    "showSummary",
    "emailLogoId",
    "emailLogoAlignm",
    "emailLogoPosition",
    "emailFontId",
    "textAlign",
    "textAlignFooter",
    "textAlignSummary",
    "fontSize",
    "fontSizeFooter",
    "fontSizeSummary",
    "fontColor",
    "fontColorLinks",
    "fontColorFooter",
    "fontColorSummary",
    "bgColor",
    "summaryBgColor",
    "addReceiverName",
  };
  
  /**
   * Returns the shared static array itself, not a copy.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  /**
   * Checks run top to bottom, and each helper receives the attribute name, the value and, for
   * length checks, the cap. If one throws, the later checks are not reached, so with orgId and
   * shortName both missing, the orgId check runs first.
   */
  @Override
  public void validate() throws MaxLengthException {
    checkNotNull("orgId", getOrgId());
    checkNotNull("eMailGroupTypeId", getEMailGroupTypeId());
    // Only shortName (cap 100) and name (cap 255) go through checkRequiredLength; the other text
    // values go through checkMaxLength.
    checkRequiredLength("shortName", getShortName(), 100);
    checkRequiredLength("name", getName(), 255);
    checkMaxLength("description", getDescription(), 255);
    checkMaxLength("senderAddress", getSenderAddress(), 255);
    checkMaxLength("senderSms", getSenderSms(), 255);
    // The three alignment values share a cap of 20 characters, far below the 255 used for the
    // sender fields and colours.
    checkMaxLength("textAlign", getTextAlign(), 20);
    checkMaxLength("textAlignFooter", getTextAlignFooter(), 20);
    checkMaxLength("textAlignSummary", getTextAlignSummary(), 20);
    // The three font sizes get only a null check and no range check.
    checkNotNull("fontSize", getFontSize());
    checkNotNull("fontSizeFooter", getFontSizeFooter());
    checkNotNull("fontSizeSummary", getFontSizeSummary());
    // The four font colours are capped at 255 characters; bgColor and summaryBgColor are not
    // checked here at all.
    checkMaxLength("fontColor", getFontColor(), 255);
    checkMaxLength("fontColorLinks", getFontColorLinks(), 255);
    checkMaxLength("fontColorFooter", getFontColorFooter(), 255);
    checkMaxLength("fontColorSummary", getFontColorSummary(), 255);
  }

  /**
   * orgId and eMailGroupTypeId are the two Long values that validate requires.
   */
  private Long orgId;
  private Long eMailGroupTypeId;
  /**
   * Boxed Booleans that may be null, since validate sets no rule for them, so code that unboxes
   * getDefaultEMailGroup or getThemeChanged must allow for null.
   */
  private Boolean defaultEMailGroup;
  private Boolean themeChanged;
  /**
   * Each is capped at 255 characters by validate.
   */
  private String senderAddress;
  private String senderSms;
  /**
   * Stored under attributes of the same name; validate checks none of them, so any may be null.
   */
  private Long salutationId;
  private Long closingId;

  /**
   * Like salutationId and closingId, these Long ids carry no validate rule and are stored under
   * the matching attribute names.
   */
  private Long dwnldLinkPhraseId;
  private Long dwnldLinkLabelId;
  private Long mailAttchPhraseId;
  private Long prevSgnrPhraseId;
  private Long nextSgnrPhraseId;
  private Long supportPhraseId;
  private Long supportLinkId;
  private Long supportLinkLablId;
  private Long supportEmailId;
  private Long supportEmailLablId;
  private Long supportPhoneNrId;
  /**
   * showSummary and addReceiverName follow the same nullable-Boolean rule as the flags above.
   */
  private Boolean showSummary;
  private Boolean addReceiverName;
  
  /**
   * Logo and font settings are Longs, including alignment and position, while the text alignments
   * below are Strings capped at 20.
   */
  private Long emailLogoId;
  private Long emailLogoAlignm;
  private Long emailLogoPosition;
  private Long emailFontId;
  private String textAlign;
  private String textAlignFooter;
  private String textAlignSummary;
  /**
   * Integer values that must be non-null for validate to pass.
   */
  private Integer fontSize;
  private Integer fontSizeFooter;
  private Integer fontSizeSummary;
  /**
   * Colours are free Strings; only these four are capped at 255.
   */
  private String fontColor;
  private String fontColorLinks;
  private String fontColorFooter;
  private String fontColorSummary;
  /**
   * The background colours carry neither a null rule nor a length rule.
   */
  private String bgColor;  
  private String summaryBgColor;
  
  public Long getOrgId() {
    return orgId;
  }
  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }
  /**
   * The accessor capitalises the leading e, giving getEMailGroupTypeId for the attribute
   * eMailGroupTypeId.
   */
  public Long getEMailGroupTypeId() {
    return eMailGroupTypeId;
  }
  public void setEMailGroupTypeId(Long eMailGroupTypeId) {
    this.eMailGroupTypeId = eMailGroupTypeId;
  }
  /**
   * Returns the boxed value as stored, which may be null.
   */
  public Boolean getDefaultEMailGroup() {
    return defaultEMailGroup;
  }
  public void setDefaultEMailGroup(Boolean defaultEMailGroup) {
    this.defaultEMailGroup = defaultEMailGroup;
  }
  public Boolean getThemeChanged() {
    return themeChanged;
  }
  public void setThemeChanged(Boolean themeChanged) {
    this.themeChanged = themeChanged;
  }
  public String getSenderAddress() {
    return senderAddress;
  }
  public void setSenderAddress(String senderAddress) {
    this.senderAddress = senderAddress;
  }  
  public String getSenderSms() {
    return senderSms;
  }
  public void setSenderSms(String senderSms) {
    this.senderSms = senderSms;
  }
  public Long getSalutationId() {
    return salutationId;
  }
  public void setSalutationId(Long salutationId) {
    this.salutationId = salutationId;
  }
  public Long getClosingId() {
    return closingId;
  }
  public void setClosingId(Long closingId) {
    this.closingId = closingId;
  }
  public Long getDwnldLinkPhraseId() {
    return dwnldLinkPhraseId;
  }
  public void setDwnldLinkPhraseId(Long dwnldLinkPhraseId) {
    this.dwnldLinkPhraseId = dwnldLinkPhraseId;
  }
  public Long getDwnldLinkLabelId() {
    return dwnldLinkLabelId;
  }
  public void setDwnldLinkLabelId(Long dwnldLinkLabelId) {
    this.dwnldLinkLabelId = dwnldLinkLabelId;
  }
  public Long getMailAttchPhraseId() {
    return mailAttchPhraseId;
  }
  public void setMailAttchPhraseId(Long mailAttchPhraseId) {
    this.mailAttchPhraseId = mailAttchPhraseId;
  }
  public Long getPrevSgnrPhraseId() {
    return prevSgnrPhraseId;
  }
  public void setPrevSgnrPhraseId(Long prevSgnrPhraseId) {
    this.prevSgnrPhraseId = prevSgnrPhraseId;
  }
  public Long getNextSgnrPhraseId() {
    return nextSgnrPhraseId;
  }
  public void setNextSgnrPhraseId(Long nextSgnrPhraseId) {
    this.nextSgnrPhraseId = nextSgnrPhraseId;
  }
  public Long getSupportPhraseId() {
    return supportPhraseId;
  }
  public void setSupportPhraseId(Long supportPhraseId) {
    this.supportPhraseId = supportPhraseId;
  }
  public Long getSupportLinkId() {
    return supportLinkId;
  }
  public void setSupportLinkId(Long supportLinkId) {
    this.supportLinkId = supportLinkId;
  }
  public Long getSupportLinkLablId() {
    return supportLinkLablId;
  }
  public void setSupportLinkLablId(Long supportLinkLablId) {
    this.supportLinkLablId = supportLinkLablId;
  }
  public Long getSupportEmailId() {
    return supportEmailId;
  }
  public void setSupportEmailId(Long supportEmailId) {
    this.supportEmailId = supportEmailId;
  }
  public Long getSupportEmailLablId() {
    return supportEmailLablId;
  }
  public void setSupportEmailLablId(Long supportEmailLablId) {
    this.supportEmailLablId = supportEmailLablId;
  }
  
  public Long getSupportPhoneNrId() {
    return supportPhoneNrId;
  }
  public void setSupportPhoneNrId(Long supportPhoneNrId) {
    this.supportPhoneNrId = supportPhoneNrId;
  }
  public Boolean getShowSummary() {
    return showSummary;
  }
  public void setShowSummary(Boolean showSummary) {
    this.showSummary = showSummary;
  }  
  public Boolean getAddReceiverName() {
    return addReceiverName;
  }
  public void setAddReceiverName(Boolean addReceiverName) {
    this.addReceiverName = addReceiverName;
  }  
  
  public Long getEmailLogoId() {
    return emailLogoId;
  }
  public void setEmailLogoId(Long emailLogoId) {
    this.emailLogoId = emailLogoId;
  }
  public Long getEmailLogoAlignm() {
    return emailLogoAlignm;
  }
  public void setEmailLogoAlignm(Long emailLogoAlignm) {
    this.emailLogoAlignm = emailLogoAlignm;
  }
  public Long getEmailLogoPosition() {
    return emailLogoPosition;
  }
  public void setEmailLogoPosition(Long emailLogoPosition) {
    this.emailLogoPosition = emailLogoPosition;
  }
  public Long getEmailFontId() {
    return emailFontId;
  }
  public void setEmailFontId(Long emailFontId) {
    this.emailFontId = emailFontId;
  }
  public String getTextAlign() {
    return textAlign;
  }
  public void setTextAlign(String textAlign) {
    this.textAlign = textAlign;
  }
  public String getTextAlignFooter() {
    return textAlignFooter;
  }
  public void setTextAlignFooter(String textAlignFooter) {
    this.textAlignFooter = textAlignFooter;
  }
  public String getTextAlignSummary() {
    return textAlignSummary;
  }
  public void setTextAlignSummary(String textAlignSummary) {
    this.textAlignSummary = textAlignSummary;
  }
  public Integer getFontSize() {
    return fontSize;
  }
  public void setFontSize(Integer fontSize) {
    this.fontSize = fontSize;
  }
  public Integer getFontSizeFooter() {
    return fontSizeFooter;
  }
  public void setFontSizeFooter(Integer fontSizeFooter) {
    this.fontSizeFooter = fontSizeFooter;
  }
  public Integer getFontSizeSummary() {
    return fontSizeSummary;
  }
  public void setFontSizeSummary(Integer fontSizeSummary) {
    this.fontSizeSummary = fontSizeSummary;
  }
  public String getFontColor() {
    return fontColor;
  }
  public void setFontColor(String fontColor) {
    this.fontColor = fontColor;
  }
  public String getFontColorLinks() {
    return fontColorLinks;
  }
  public void setFontColorLinks(String fontColorLinks) {
    this.fontColorLinks = fontColorLinks;
  }
  public String getFontColorFooter() {
    return fontColorFooter;
  }
  public void setFontColorFooter(String fontColorFooter) {
    this.fontColorFooter = fontColorFooter;
  }
  public String getFontColorSummary() {
    return fontColorSummary;
  }
  public void setFontColorSummary(String fontColorSummary) {
    this.fontColorSummary = fontColorSummary;
  }
  public String getBgColor() {
    return bgColor;
  }
  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
  } 
  public String getSummaryBgColor() {
    return summaryBgColor;
  }
  public void setSummaryBgColor(String summaryBgColor) {
    this.summaryBgColor = summaryBgColor;
  }
  
}
