package welroren.secsignerext;

/**
 * The look and the fixed texts of the mails of an e-mail group in one language: phrases, support
 * contacts, logo, font, colours, sizes and alignments. Filled from the group and the org theme by
 * EMailGroupService, read by the mail builders.
 */
public class EMailTheme extends BaseTransferObject {

	private static final long serialVersionUID = 20261217301L;

	/** Org the theme belongs to. */
	private Long orgId;
	/** Name of the e-mail group. */
	private String name;
	/** Language of the texts. */
	private String language;
	/** Text id of the salutation. */
	private Long salutationId;
	/** Salutation opening the mail. */
	private String salutation;
	/** Text id of the closing. */
	private Long closingId;
	/** Closing phrase above the signature. */
	private String closing;
	/** Phrase introducing the support contacts. */
	private String supportPhrase;
	/** Support web site URL. */
	private String supportLink;
	/** Label of the support web site link. */
	private String supportLinkLabel;
	/** Support e-mail address. */
	private String supportEmail;
	/** Label of the support e-mail link. */
	private String supportEmailLabel;
	/** Support phone number. */
	private String supportPhoneNr;
	/** Phrase naming the previous signer. */
	private String prevSignerPhrase;
	/** Phrase naming the next signer. */
	private String nextSignerPhrase;
	/** Phrase about the signature. */
	private String signaturePhrase;
	/** Label of the current signer. */
	private String signatureLabel;
	/** Phrase about attached documents. */
	private String mailAttachPhrase;
	/** Phrase before the download link. */
	private String downloadPhrase;
	/** Label of the download link. */
	private String downloadLabel;
	/** Whether the summary box is shown. */
	private Boolean showSummary;
	/** Whether the salutation names the receiver. */
	private Boolean addReceiverName;
	/** Image id of the logo. */
	private Long logoId;
	/** Logo placement as "alignment,position", e.g. "center,top". */
	private String logoPosition;
	/** Font id. */
	private Long fontId;
	/** Text colour. */
	private String fontColor;
	/** Link colour. */
	private String fontColorLinks;
	/** Summary text colour. */
	private String fontColorSummary;
	/** Footer text colour. */
	private String fontColorFooter;
	/** Background colour. */
	private String bgColor;
	/** Summary background colour. */
	private String summaryBgColor;
	/** Text size in points. */
	private Integer fontSize;
	/** Footer text size in points. */
	private Integer fontSizeFooter;
	/** Summary text size in points. */
	private Integer fontSizeSummary;
	/** Text alignment. */
	private String textAlign;
	/** Footer alignment. */
	private String textAlignFooter;
	/** Summary alignment. */
	private String textAlignSummary;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Long getSalutationId() {
		return salutationId;
	}

	public void setSalutationId(Long salutationId) {
		this.salutationId = salutationId;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public Long getClosingId() {
		return closingId;
	}

	public void setClosingId(Long closingId) {
		this.closingId = closingId;
	}

	public String getClosing() {
		return closing;
	}

	public void setClosing(String closing) {
		this.closing = closing;
	}

	public String getSupportPhrase() {
		return supportPhrase;
	}

	public void setSupportPhrase(String supportPhrase) {
		this.supportPhrase = supportPhrase;
	}

	public String getSupportLink() {
		return supportLink;
	}

	public void setSupportLink(String supportLink) {
		this.supportLink = supportLink;
	}

	public String getSupportLinkLabel() {
		return supportLinkLabel;
	}

	public void setSupportLinkLabel(String supportLinkLabel) {
		this.supportLinkLabel = supportLinkLabel;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	public String getSupportEmailLabel() {
		return supportEmailLabel;
	}

	public void setSupportEmailLabel(String supportEmailLabel) {
		this.supportEmailLabel = supportEmailLabel;
	}

	public String getSupportPhoneNr() {
		return supportPhoneNr;
	}

	public void setSupportPhoneNr(String supportPhoneNr) {
		this.supportPhoneNr = supportPhoneNr;
	}

	public String getPrevSignerPhrase() {
		return prevSignerPhrase;
	}

	public void setPrevSignerPhrase(String prevSignerPhrase) {
		this.prevSignerPhrase = prevSignerPhrase;
	}

	public String getNextSignerPhrase() {
		return nextSignerPhrase;
	}

	public void setNextSignerPhrase(String nextSignerPhrase) {
		this.nextSignerPhrase = nextSignerPhrase;
	}

	public String getSignaturePhrase() {
		return signaturePhrase;
	}

	public void setSignaturePhrase(String signaturePhrase) {
		this.signaturePhrase = signaturePhrase;
	}

	public String getSignatureLabel() {
		return signatureLabel;
	}

	public void setSignatureLabel(String signatureLabel) {
		this.signatureLabel = signatureLabel;
	}

	public String getMailAttachPhrase() {
		return mailAttachPhrase;
	}

	public void setMailAttachPhrase(String mailAttachPhrase) {
		this.mailAttachPhrase = mailAttachPhrase;
	}

	public String getDownloadPhrase() {
		return downloadPhrase;
	}

	public void setDownloadPhrase(String downloadPhrase) {
		this.downloadPhrase = downloadPhrase;
	}

	public String getDownloadLabel() {
		return downloadLabel;
	}

	public void setDownloadLabel(String downloadLabel) {
		this.downloadLabel = downloadLabel;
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

	public Long getLogoId() {
		return logoId;
	}

	public void setLogoId(Long logoId) {
		this.logoId = logoId;
	}

	public String getLogoPosition() {
		return logoPosition;
	}

	public void setLogoPosition(String logoPosition) {
		this.logoPosition = logoPosition;
	}

	public Long getFontId() {
		return fontId;
	}

	public void setFontId(Long fontId) {
		this.fontId = fontId;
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

	public String getFontColorSummary() {
		return fontColorSummary;
	}

	public void setFontColorSummary(String fontColorSummary) {
		this.fontColorSummary = fontColorSummary;
	}

	public String getFontColorFooter() {
		return fontColorFooter;
	}

	public void setFontColorFooter(String fontColorFooter) {
		this.fontColorFooter = fontColorFooter;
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
}
