/*
 * Holds the full layout of a signature annotation: size and padding, frame and background, fonts,
 * icon and signature images, and show flags that choose which details appear. It is scoped by
 * orgId and workflowContextId and typed by sigAnnotTypeId and type. Every field declared here
 * appears among the attribute names defAttributes returns, which also include description, a field
 * not declared here. All values are wrapper types, Strings or byte arrays and may be null. Only
 * hidden and userSignatureImageRequired have is-methods that turn null into false.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The look of a signature annotation: size, frame, fonts, images and which details it shows.
 */
public class SigAnnotation extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  /**
   * There are 57 names: the 56 fields declared below plus description. They are alphabetical
   * through width, with hidden, userSignatureImageRequired, orgId and workflowContextId added
   * after it. The same array instance is returned on every call for every instance, so writing
   * into it would change the list for all.
   */
  private static final String[] attributeNames = {
    "adjustHeight",
    "adjustWidth",
    "annotLabels",
    "backgroundColor",
    "backgroundImage",
    "backgroundImageLayout",
    "backgroundImageTextOverlay",
    "contactInfoTypeId",
    "description",
    "fontColor",
    "fontSize",
    "frameColor",
    "frameThickness",
    "height",
    "initialFontSize",
    "initialHandwritingFontFace",
    "location",
    "optionsChangeable",
    "padding",
    "paddingBottom",
    "paddingLeft",
    "paddingRight",
    "paddingTop",
    "pageLayoutId",
    "reason",
    "scaleAnnotElements",
    "showContactInfo",
    "showDate",
    "showDescription",
    "showLocation",
    "showName",
    "showReason",
    "showSignedPhrase",
    "showSignerIcon",
    "showTime",
    "sigAnnotTypeId",
    "signerIcon",
    "signerIconAsHighAsAnnotation",
    "signerIconIndex",
    "signerIconLayout",
    "transparentBackground",
    "type",
    "useFunctionSettings",
    "usePlaceholderSize",
    "useProfileSignatureImage",
    "useUserImageOne",
    "useUserImageTwo",
    "useWorkflowOptions",
    "userSignatureImageAsBackgroundImage",
    "userSignatureImageAsHighAsAnnotation",
    "userSignatureImageIndex",
    "userSignatureImageLayout",
    "width",
    "hidden",
    "userSignatureImageRequired",
    "orgId",
    "workflowContextId"
  };

  /**
   * adjustHeight and adjustWidth are unchecked Integers kept apart from height and width. Setting
   * one pair never changes the other, and null, zero or negative values are stored as given.
   */
  private Integer adjustHeight;
  private Integer adjustWidth;
  /**
   * One String holds all the labels; this class neither splits nor validates its content.
   */
  private String annotLabels;
  private String backgroundColor;
  /**
   * The setter keeps the caller's array and the getter hands back that same array, with no copy.
   * Writing into either array afterwards changes this annotation's image; signerIcon works the
   * same way.
   */
  private byte[] backgroundImage;
  /**
   * Like signerIconLayout and userSignatureImageLayout, this layout is an Integer that no code
   * here checks against a set of allowed values.
   */
  private Integer backgroundImageLayout;
  private String backgroundImageTextOverlay;
  /**
   * Stored as a Long, while sigAnnotTypeId is an Integer; the two ids are independent fields.
   */
  private Long contactInfoTypeId;
  /**
   * fontColor, frameColor and backgroundColor are plain Strings with no format check, so any text,
   * empty or null is kept as given.
   */
  private String fontColor;
  private Integer fontSize;
  private String frameColor;
  /**
   * An unchecked Integer; zero and null are both accepted, and nothing here links it to
   * frameColor.
   */
  private Integer frameThickness;
  private Integer height;
  /**
   * initialFontSize and initialHandwritingFontFace are separate from fontSize; changing fontSize
   * leaves them untouched.
   */
  private Integer initialFontSize;
  private String initialHandwritingFontFace;
  /**
   * location and reason are free-text Strings, and showLocation and showReason are separate
   * Booleans. Setting the text never changes a flag, nor the reverse.
   */
  private String location;
  private Boolean optionsChangeable;
  /**
   * padding and the four side paddings are five independent fields. Setting padding changes none
   * of paddingTop, paddingRight, paddingBottom or paddingLeft, and any rule for combining them
   * belongs to the code that reads them.
   */
  private Integer padding;
  private Integer paddingBottom;
  private Integer paddingLeft;
  private Integer paddingRight;
  private Integer paddingTop;
  /**
   * A Long id; null is accepted and no lookup is made here.
   */
  private Long pageLayoutId;
  private String reason;
  private Boolean scaleAnnotElements;
  /**
   * Each show flag is a Boolean that may be null, with no is-method like the one hidden has.
   * Readers must handle null themselves, for example with Boolean.TRUE.equals, or unboxing an
   * unset flag throws NullPointerException.
   */
  private Boolean showContactInfo;
  private Boolean showDate;
  private Boolean showDescription;
  private Boolean showLocation;
  private Boolean showName;
  private Boolean showReason;
  private Boolean showSignedPhrase;
  private Boolean showSignerIcon;
  private Boolean showTime;
  /**
   * Held as an Integer, the same kind of number as the int constants in SigAnnotType, such as SEAL
   * 4 and INITIALS 6. Comparing it with them by == unboxes it and throws NullPointerException when
   * this field is null.
   */
  private Integer sigAnnotTypeId;
  private byte[] signerIcon;
  /**
   * signerIconAsHighAsAnnotation and userSignatureImageAsHighAsAnnotation are independent Booleans
   * with plain accessors; neither is derived from height.
   */
  private Boolean signerIconAsHighAsAnnotation;
  /**
   * An unchecked Integer not tied to signerIcon, so an index may be set with no icon bytes
   * present.
   */
  private Integer signerIconIndex;
  private Integer signerIconLayout;
  private Boolean transparentBackground;
  /**
   * A String kept separately from sigAnnotTypeId. Setting either leaves the other unchanged, so
   * keeping them consistent is up to the caller.
   */
  private String type;
  /**
   * useFunctionSettings, useWorkflowOptions and usePlaceholderSize are plain Booleans. This class
   * applies none of them, so any precedence among them lies with the code that reads them.
   */
  private Boolean useFunctionSettings;
  private Boolean usePlaceholderSize;
  /**
   * useProfileSignatureImage, useUserImageOne and useUserImageTwo are three separate flags;
   * nothing here stops more than one being true at once.
   */
  private Boolean useProfileSignatureImage;
  private Boolean useUserImageOne;
  private Boolean useUserImageTwo;
  private Boolean useWorkflowOptions;
  /**
   * Independent of backgroundImage: setting this flag neither clears nor replaces the stored
   * background bytes.
   */
  private Boolean userSignatureImageAsBackgroundImage;
  private Boolean userSignatureImageAsHighAsAnnotation;
  private Integer userSignatureImageIndex;
  private Integer userSignatureImageLayout;
  private Integer width;
  /**
   * hidden and userSignatureImageRequired are the only fields with both a raw getter and an
   * is-method. The getter can return null, and the is-method turns null into false.
   */
  private Boolean hidden;
  private Boolean userSignatureImageRequired;
  /**
   * orgId and workflowContextId are separate Long scopes; both may be null and neither is checked
   * against the other.
   */
  private Long orgId;
  private Long workflowContextId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Integer getAdjustHeight()
  {
    return adjustHeight;
  }

  public void setAdjustHeight(Integer adjustHeight)
  {
    this.adjustHeight = adjustHeight;
  }

  public Integer getAdjustWidth()
  {
    return adjustWidth;
  }

  public void setAdjustWidth(Integer adjustWidth)
  {
    this.adjustWidth = adjustWidth;
  }

  public String getAnnotLabels()
  {
    return annotLabels;
  }

  public void setAnnotLabels(String annotLabels)
  {
    this.annotLabels = annotLabels;
  }

  public String getBackgroundColor()
  {
    return backgroundColor;
  }

  public void setBackgroundColor(String backgroundColor)
  {
    this.backgroundColor = backgroundColor;
  }

  public byte[] getBackgroundImage()
  {
    return backgroundImage;
  }

  public void setBackgroundImage(byte[] backgroundImage)
  {
    this.backgroundImage = backgroundImage;
  }

  public Integer getBackgroundImageLayout()
  {
    return backgroundImageLayout;
  }

  public void setBackgroundImageLayout(Integer backgroundImageLayout)
  {
    this.backgroundImageLayout = backgroundImageLayout;
  }

  public String getBackgroundImageTextOverlay()
  {
    return backgroundImageTextOverlay;
  }

  public void setBackgroundImageTextOverlay(String backgroundImageTextOverlay)
  {
    this.backgroundImageTextOverlay = backgroundImageTextOverlay;
  }

  public Long getContactInfoTypeId()
  {
    return contactInfoTypeId;
  }

  public void setContactInfoTypeId(Long contactInfoTypeId)
  {
    this.contactInfoTypeId = contactInfoTypeId;
  }

  /**
   * description is not declared in this class: this reads the inherited field, and no setter for
   * it is defined here.
   */
  public String getDescription()
  {
    return description;
  }

  public String getFontColor()
  {
    return fontColor;
  }

  public void setFontColor(String fontColor)
  {
    this.fontColor = fontColor;
  }

  public Integer getFontSize()
  {
    return fontSize;
  }

  public void setFontSize(Integer fontSize)
  {
    this.fontSize = fontSize;
  }

  public String getFrameColor()
  {
    return frameColor;
  }

  public void setFrameColor(String frameColor)
  {
    this.frameColor = frameColor;
  }

  public Integer getFrameThickness()
  {
    return frameThickness;
  }

  public void setFrameThickness(Integer frameThickness)
  {
    this.frameThickness = frameThickness;
  }

  public Integer getHeight()
  {
    return height;
  }

  public void setHeight(Integer height)
  {
    this.height = height;
  }

  public Integer getInitialFontSize()
  {
    return initialFontSize;
  }

  public void setInitialFontSize(Integer initialFontSize)
  {
    this.initialFontSize = initialFontSize;
  }

  public String getInitialHandwritingFontFace()
  {
    return initialHandwritingFontFace;
  }

  public void setInitialHandwritingFontFace(String initialHandwritingFontFace)
  {
    this.initialHandwritingFontFace = initialHandwritingFontFace;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public Boolean getOptionsChangeable()
  {
    return optionsChangeable;
  }

  public void setOptionsChangeable(Boolean optionsChangeable)
  {
    this.optionsChangeable = optionsChangeable;
  }

  public Integer getPadding()
  {
    return padding;
  }

  public void setPadding(Integer padding)
  {
    this.padding = padding;
  }

  public Integer getPaddingBottom()
  {
    return paddingBottom;
  }

  public void setPaddingBottom(Integer paddingBottom)
  {
    this.paddingBottom = paddingBottom;
  }

  public Integer getPaddingLeft()
  {
    return paddingLeft;
  }

  public void setPaddingLeft(Integer paddingLeft)
  {
    this.paddingLeft = paddingLeft;
  }

  public Integer getPaddingRight()
  {
    return paddingRight;
  }

  public void setPaddingRight(Integer paddingRight)
  {
    this.paddingRight = paddingRight;
  }

  public Integer getPaddingTop()
  {
    return paddingTop;
  }

  public void setPaddingTop(Integer paddingTop)
  {
    this.paddingTop = paddingTop;
  }

  public Long getPageLayoutId()
  {
    return pageLayoutId;
  }

  public void setPageLayoutId(Long pageLayoutId)
  {
    this.pageLayoutId = pageLayoutId;
  }

  public String getReason()
  {
    return reason;
  }

  public void setReason(String reason)
  {
    this.reason = reason;
  }

  public Boolean getScaleAnnotElements()
  {
    return scaleAnnotElements;
  }

  public void setScaleAnnotElements(Boolean scaleAnnotElements)
  {
    this.scaleAnnotElements = scaleAnnotElements;
  }

  public Boolean getShowContactInfo()
  {
    return showContactInfo;
  }

  public void setShowContactInfo(Boolean showContactInfo)
  {
    this.showContactInfo = showContactInfo;
  }

  public Boolean getShowDate()
  {
    return showDate;
  }

  public void setShowDate(Boolean showDate)
  {
    this.showDate = showDate;
  }

  public Boolean getShowDescription()
  {
    return showDescription;
  }

  public void setShowDescription(Boolean showDescription)
  {
    this.showDescription = showDescription;
  }

  public Boolean getShowLocation()
  {
    return showLocation;
  }

  public void setShowLocation(Boolean showLocation)
  {
    this.showLocation = showLocation;
  }

  public Boolean getShowName()
  {
    return showName;
  }

  public void setShowName(Boolean showName)
  {
    this.showName = showName;
  }

  public Boolean getShowReason()
  {
    return showReason;
  }

  public void setShowReason(Boolean showReason)
  {
    this.showReason = showReason;
  }

  public Boolean getShowSignedPhrase()
  {
    return showSignedPhrase;
  }

  public void setShowSignedPhrase(Boolean showSignedPhrase)
  {
    this.showSignedPhrase = showSignedPhrase;
  }

  public Boolean getShowSignerIcon()
  {
    return showSignerIcon;
  }

  public void setShowSignerIcon(Boolean showSignerIcon)
  {
    this.showSignerIcon = showSignerIcon;
  }

  public Boolean getShowTime()
  {
    return showTime;
  }

  public void setShowTime(Boolean showTime)
  {
    this.showTime = showTime;
  }

  public Integer getSigAnnotTypeId()
  {
    return sigAnnotTypeId;
  }

  public void setSigAnnotTypeId(Integer sigAnnotTypeId)
  {
    this.sigAnnotTypeId = sigAnnotTypeId;
  }

  public byte[] getSignerIcon()
  {
    return signerIcon;
  }

  public void setSignerIcon(byte[] signerIcon)
  {
    this.signerIcon = signerIcon;
  }

  public Boolean getSignerIconAsHighAsAnnotation()
  {
    return signerIconAsHighAsAnnotation;
  }

  public void setSignerIconAsHighAsAnnotation(Boolean signerIconAsHighAsAnnotation)
  {
    this.signerIconAsHighAsAnnotation = signerIconAsHighAsAnnotation;
  }

  public Integer getSignerIconIndex()
  {
    return signerIconIndex;
  }

  public void setSignerIconIndex(Integer signerIconIndex)
  {
    this.signerIconIndex = signerIconIndex;
  }

  public Integer getSignerIconLayout()
  {
    return signerIconLayout;
  }

  public void setSignerIconLayout(Integer signerIconLayout)
  {
    this.signerIconLayout = signerIconLayout;
  }

  public Boolean getTransparentBackground()
  {
    return transparentBackground;
  }

  public void setTransparentBackground(Boolean transparentBackground)
  {
    this.transparentBackground = transparentBackground;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public Boolean getUseFunctionSettings()
  {
    return useFunctionSettings;
  }

  public void setUseFunctionSettings(Boolean useFunctionSettings)
  {
    this.useFunctionSettings = useFunctionSettings;
  }

  public Boolean getUsePlaceholderSize()
  {
    return usePlaceholderSize;
  }

  public void setUsePlaceholderSize(Boolean usePlaceholderSize)
  {
    this.usePlaceholderSize = usePlaceholderSize;
  }

  public Boolean getUseProfileSignatureImage()
  {
    return useProfileSignatureImage;
  }

  public void setUseProfileSignatureImage(Boolean useProfileSignatureImage)
  {
    this.useProfileSignatureImage = useProfileSignatureImage;
  }

  public Boolean getUseUserImageOne()
  {
    return useUserImageOne;
  }

  public void setUseUserImageOne(Boolean useUserImageOne)
  {
    this.useUserImageOne = useUserImageOne;
  }

  public Boolean getUseUserImageTwo()
  {
    return useUserImageTwo;
  }

  public void setUseUserImageTwo(Boolean useUserImageTwo)
  {
    this.useUserImageTwo = useUserImageTwo;
  }

  public Boolean getUseWorkflowOptions()
  {
    return useWorkflowOptions;
  }

  public void setUseWorkflowOptions(Boolean useWorkflowOptions)
  {
    this.useWorkflowOptions = useWorkflowOptions;
  }

  public Boolean getUserSignatureImageAsBackgroundImage()
  {
    return userSignatureImageAsBackgroundImage;
  }

  public void setUserSignatureImageAsBackgroundImage(Boolean userSignatureImageAsBackgroundImage)
  {
    this.userSignatureImageAsBackgroundImage = userSignatureImageAsBackgroundImage;
  }

  public Boolean getUserSignatureImageAsHighAsAnnotation()
  {
    return userSignatureImageAsHighAsAnnotation;
  }

  public void setUserSignatureImageAsHighAsAnnotation(Boolean userSignatureImageAsHighAsAnnotation)
  {
    this.userSignatureImageAsHighAsAnnotation = userSignatureImageAsHighAsAnnotation;
  }

  public Integer getUserSignatureImageIndex()
  {
    return userSignatureImageIndex;
  }

  public void setUserSignatureImageIndex(Integer userSignatureImageIndex)
  {
    this.userSignatureImageIndex = userSignatureImageIndex;
  }

  public Integer getUserSignatureImageLayout()
  {
    return userSignatureImageLayout;
  }

  public void setUserSignatureImageLayout(Integer userSignatureImageLayout)
  {
    this.userSignatureImageLayout = userSignatureImageLayout;
  }

  public Integer getWidth()
  {
    return width;
  }

  public void setWidth(Integer width)
  {
    this.width = width;
  }

  /**
   * Returns the raw value, including null; callers that need a plain boolean should use isHidden.
   */
  public Boolean getHidden()
  {
    return hidden;
  }

  public boolean isHidden()
  {
    // Boolean.TRUE.equals is null-safe: null and FALSE give false and only TRUE gives true, so an
    // annotation whose hidden flag was never set counts as not hidden.
    return Boolean.TRUE.equals(hidden);
  }

  public void setHidden(Boolean hidden)
  {
    this.hidden = hidden;
  }

  public Boolean getUserSignatureImageRequired()
  {
    return userSignatureImageRequired;
  }

  public boolean isUserSignatureImageRequired()
  {
    // Same null-to-false rule as isHidden: with the field unset, this returns false.
    return Boolean.TRUE.equals(userSignatureImageRequired);
  }

  public void setUserSignatureImageRequired(Boolean userSignatureImageRequired)
  {
    this.userSignatureImageRequired = userSignatureImageRequired;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getWorkflowContextId()
  {
    return workflowContextId;
  }

  public void setWorkflowContextId(Long workflowContextId)
  {
    this.workflowContextId = workflowContextId;
  }
}
