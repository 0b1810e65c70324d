/*
 * Holds one signer entry of a template step as nullable fields with plain accessors, covering
 * identity, contact data, group and type ids, role flags and mail texts, and reports their names
 * to BusinessObject through defAttributes. Three role flags also have primitive is-accessors that
 * treat null as false. getDisplayName is the only method that combines fields, choosing a label
 * from the signer name, the first and last name or the e-mail address.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signer of a workflow template step: a user, a group or an external person.
 */
public class WorkflStepSigner extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * Shared array handed out by defAttributes; both "userId" and "userIdId" appear, where setUserId
   * writes an inherited userId field while userIdId is declared here.
   */
  private static final String[] attributeNames = {
    "companyName",
    "department",
    "emailAddress",
    "externalUsername",
    "firstName",
    "isReplaced",
    "language",
    "lastName",
    "mobilePhoneNr",
    "position",
    "salutation",
    "secSignId",
    "signerDescription",
    "signerLabel",
    "signerName",
    "signerType",
    "signerTypeId",
    "signerUrl",
    "title",
    "userGroupId",
    "userId",
    "workflowStepId",
    "delegate",
    "secondarySigner",
    "substitute",
    "contactDirGroupId",
    "contactEmailAddress",
    "external",
    "informSignerAtEnd",
    "informSignerToSign",
    "patternId",
    "procurationId",
    "remoteUserGroupName",
    "softkey",
    "userIdId",
    "mailSender",
    "mailSubject",
    "mailText",
    "placeholder",
    "genericUserGroupId",
    "street"
  };

  private String companyName;
  private String department;
  /**
   * emailAddress and contactEmailAddress are separate fields, and only emailAddress is used by
   * getDisplayName.
   */
  private String emailAddress;
  private String externalUsername;
  private String firstName;
  /**
   * Named isReplaced, so its accessors are getIsReplaced and setIsReplaced, not isReplaced().
   */
  private Boolean isReplaced;
  /**
   * Free text kept as given, unlike the Integer languageId of the protocol settings.
   */
  private String language;
  private String lastName;
  private String mobilePhoneNr;
  private String position;
  private String salutation;
  private String secSignId;
  private String signerDescription;
  private String signerLabel;
  private String signerName;
  /**
   * signerType and signerTypeId are two independent Long fields; setting one leaves the other
   * unchanged.
   */
  private Long signerType;
  private Long signerTypeId;
  private String signerUrl;
  private String title;
  /**
   * userGroupId, genericUserGroupId and contactDirGroupId are separate ids, and each is set only
   * by its own setter.
   */
  private Long userGroupId;
  private Long workflowStepId;
  /**
   * These three role flags are Boolean, and isDelegate, isSecondarySigner and isSubstitute read a
   * null value as false.
   */
  private Boolean delegate;
  private Boolean secondarySigner;
  private Boolean substitute;
  private Long contactDirGroupId;
  private String contactEmailAddress;
  /**
   * The other Boolean fields, from external to placeholder, have only getters that pass null
   * through.
   */
  private Boolean external;
  private Boolean informSignerAtEnd;
  private Boolean informSignerToSign;
  private Long patternId;
  private Long procurationId;
  /**
   * A group name kept as text beside the numeric group ids; nothing here resolves one to the
   * other.
   */
  private String remoteUserGroupName;
  private Boolean softkey;
  /**
   * Kept apart from the inherited userId; no code here copies one into the other.
   */
  private Long userIdId;
  /**
   * Mail texts are stored as given; this class fills in and checks nothing in them.
   */
  private String mailSender;
  private String mailSubject;
  private String mailText;
  private Boolean placeholder;
  private Long genericUserGroupId;
  private String street;

  @Override
  public String[] defAttributes()
  {
    // Returns the shared array itself, not a copy.
    return attributeNames;
  }

  public String getCompanyName()
  {
    return companyName;
  }

  public void setCompanyName(String companyName)
  {
    this.companyName = companyName;
  }

  public String getDepartment()
  {
    return department;
  }

  public void setDepartment(String department)
  {
    this.department = department;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
  }

  public String getExternalUsername()
  {
    return externalUsername;
  }

  public void setExternalUsername(String externalUsername)
  {
    this.externalUsername = externalUsername;
  }

  public String getFirstName()
  {
    return firstName;
  }

  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }

  public Boolean getIsReplaced()
  {
    return isReplaced;
  }

  public void setIsReplaced(Boolean isReplaced)
  {
    this.isReplaced = isReplaced;
  }

  public String getLanguage()
  {
    return language;
  }

  public void setLanguage(String language)
  {
    this.language = language;
  }

  public String getLastName()
  {
    return lastName;
  }

  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }

  public String getMobilePhoneNr()
  {
    return mobilePhoneNr;
  }

  public void setMobilePhoneNr(String mobilePhoneNr)
  {
    this.mobilePhoneNr = mobilePhoneNr;
  }

  public String getPosition()
  {
    return position;
  }

  public void setPosition(String position)
  {
    this.position = position;
  }

  public String getSalutation()
  {
    return salutation;
  }

  public void setSalutation(String salutation)
  {
    this.salutation = salutation;
  }

  public String getSecSignId()
  {
    return secSignId;
  }

  public void setSecSignId(String secSignId)
  {
    this.secSignId = secSignId;
  }

  public String getSignerDescription()
  {
    return signerDescription;
  }

  public void setSignerDescription(String signerDescription)
  {
    this.signerDescription = signerDescription;
  }

  public String getSignerLabel()
  {
    return signerLabel;
  }

  public void setSignerLabel(String signerLabel)
  {
    this.signerLabel = signerLabel;
  }

  public String getSignerName()
  {
    return signerName;
  }

  public void setSignerName(String signerName)
  {
    this.signerName = signerName;
  }

  public Long getSignerType()
  {
    return signerType;
  }

  public void setSignerType(Long signerType)
  {
    this.signerType = signerType;
  }

  public Long getSignerTypeId()
  {
    return signerTypeId;
  }

  public void setSignerTypeId(Long signerTypeId)
  {
    this.signerTypeId = signerTypeId;
  }

  public String getSignerUrl()
  {
    return signerUrl;
  }

  public void setSignerUrl(String signerUrl)
  {
    this.signerUrl = signerUrl;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public Long getUserGroupId()
  {
    return userGroupId;
  }

  public void setUserGroupId(Long userGroupId)
  {
    this.userGroupId = userGroupId;
  }

  /**
   * Writes the inherited userId field; this class declares no getter for it.
   */
  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  public Long getWorkflowStepId()
  {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId)
  {
    this.workflowStepId = workflowStepId;
  }

  public Boolean getDelegate()
  {
    return delegate;
  }

  /**
   * Boolean.TRUE.equals turns both null and false into false, so an unset delegate flag means not
   * a delegate.
   */
  public boolean isDelegate()
  {
    return Boolean.TRUE.equals(delegate);
  }

  public void setDelegate(Boolean delegate)
  {
    this.delegate = delegate;
  }

  public Boolean getSecondarySigner()
  {
    return secondarySigner;
  }

  /**
   * Same null-as-false rule as isDelegate.
   */
  public boolean isSecondarySigner()
  {
    return Boolean.TRUE.equals(secondarySigner);
  }

  public void setSecondarySigner(Boolean secondarySigner)
  {
    this.secondarySigner = secondarySigner;
  }

  public Boolean getSubstitute()
  {
    return substitute;
  }

  /**
   * Same null-as-false rule as isDelegate.
   */
  public boolean isSubstitute()
  {
    return Boolean.TRUE.equals(substitute);
  }

  public void setSubstitute(Boolean substitute)
  {
    this.substitute = substitute;
  }

  public Long getContactDirGroupId()
  {
    return contactDirGroupId;
  }

  public void setContactDirGroupId(Long contactDirGroupId)
  {
    this.contactDirGroupId = contactDirGroupId;
  }

  public String getContactEmailAddress()
  {
    return contactEmailAddress;
  }

  public void setContactEmailAddress(String contactEmailAddress)
  {
    this.contactEmailAddress = contactEmailAddress;
  }

  public Boolean getExternal()
  {
    return external;
  }

  public void setExternal(Boolean external)
  {
    this.external = external;
  }

  public Boolean getInformSignerAtEnd()
  {
    return informSignerAtEnd;
  }

  public void setInformSignerAtEnd(Boolean informSignerAtEnd)
  {
    this.informSignerAtEnd = informSignerAtEnd;
  }

  public Boolean getInformSignerToSign()
  {
    return informSignerToSign;
  }

  public void setInformSignerToSign(Boolean informSignerToSign)
  {
    this.informSignerToSign = informSignerToSign;
  }

  public Long getPatternId()
  {
    return patternId;
  }

  public void setPatternId(Long patternId)
  {
    this.patternId = patternId;
  }

  public Long getProcurationId()
  {
    return procurationId;
  }

  public void setProcurationId(Long procurationId)
  {
    this.procurationId = procurationId;
  }

  public String getRemoteUserGroupName()
  {
    return remoteUserGroupName;
  }

  public void setRemoteUserGroupName(String remoteUserGroupName)
  {
    this.remoteUserGroupName = remoteUserGroupName;
  }

  public Boolean getSoftkey()
  {
    return softkey;
  }

  public void setSoftkey(Boolean softkey)
  {
    this.softkey = softkey;
  }

  public Long getUserIdId()
  {
    return userIdId;
  }

  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public String getMailSender()
  {
    return mailSender;
  }

  public void setMailSender(String mailSender)
  {
    this.mailSender = mailSender;
  }

  public String getMailSubject()
  {
    return mailSubject;
  }

  public void setMailSubject(String mailSubject)
  {
    this.mailSubject = mailSubject;
  }

  public String getMailText()
  {
    return mailText;
  }

  public void setMailText(String mailText)
  {
    this.mailText = mailText;
  }

  public Boolean getPlaceholder()
  {
    return placeholder;
  }

  public void setPlaceholder(Boolean placeholder)
  {
    this.placeholder = placeholder;
  }

  /**
   * The name to show for the signer: the signer name, else first and last name, else the e-mail
   * address.
   */
  public String getDisplayName()
  {
    // isBlank lets a signer name of only spaces fall through to the name parts, so "  " is skipped
    // just like null.
    if (signerName != null && !signerName.isBlank()) {
      return signerName;
    }
    // Null parts become empty strings before joining, and trim removes only the outer spaces.
    // First "A" with a null last name gives "A", and both null give " ", which trims to "". First
    // "A " with last "B" gives "A  B", keeping the inner double space.
    String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    // An empty joined name falls back to emailAddress, which may itself be null, so the method can
    // return null.
    return full.isEmpty() ? emailAddress : full;
  }

  /** The generic user group signing the step, if a generic group signs. */
  public Long getGenericUserGroupId()
  {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId)
  {
    this.genericUserGroupId = genericUserGroupId;
  }

  /** The street of the signer's address. */
  public String getStreet()
  {
    return street;
  }

  public void setStreet(String street)
  {
    this.street = street;
  }
}
