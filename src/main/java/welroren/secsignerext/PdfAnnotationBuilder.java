package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflowConf;

/**
 * Provides methods to populate a {@link PDFAnnotationDataItem} with data from signature annotation settings.
 */
public class PdfAnnotationBuilder {

    /**
     * Builds signature annotation DTO using settings received as input arguments of a signing or saving process.
     * The resulting settings are a mixture of settings derived from an annotation, the workflow-specific portfolio
     * annotation options, the settings provided with the input of the signing process and the workflow settings.
     *
     * @param originSignatureAnnotationDTO   Input data item representing an annotation data item which has been
     *                                       prepared for a signature or seal image to be used.
     * @param signatureAnnotation            The annotation with settings related to the signature of the signing process.
     * @param initialsAnnotation             The annotation with settings related to initials of the signing process.
     * @param signerProfile                  Profile of the signer.
     * @param hasStampSettingsTag            Whether the signer icon must be left out of the annotation.
     * @param settings                       Map with settings given by the originator or signer of the process
     * @param portfolioId                    ID of the affected signature portfolio.
     * @param rc                             Request context
     * @param conn                           JDBC connection.
     * @param subjectIdSigner                ID of the user which signs (or saves PDF signature data).
     * @param defaultLanguage                Fallback value of language code regarding texts in signature annotations.
     * @param isEmailSignPortfolio           Whether the current portfolio was created for email signature purpose;
     *                                       no signature image of the signer's profile is loaded then.
     * @return The built PDF annotation data item.
     * @throws RestException Gets thrown in case an error occurs which the caller needs to know.
     */
    public static PDFAnnotationDataItem buildAnnotationData(PDFAnnotationDataItem originSignatureAnnotationDTO,
                                                            SigAnnotation signatureAnnotation,
                                                            SigAnnotation initialsAnnotation,
                                                            IdProfile signerProfile,
                                                            boolean hasStampSettingsTag,
                                                            Map<String, Object> settings,
                                                            Long portfolioId,
                                                            RequestContext rc,
                                                            Connection conn,
                                                            Long subjectIdSigner,
                                                            String defaultLanguage,
                                                            boolean isEmailSignPortfolio) throws RestException {
        // The new DTO starts with its own defaults. The contact info type ID read here is what
        // gets used when no stored annotation supplies one.
        PDFAnnotationDataItem signatureAnnotationDTO = new PDFAnnotationDataItem();
        int pdfSigAnnotContactInfoTypeId = signatureAnnotationDTO.getPdfSigAnnotContactInfoTypeId();

        // The initials annotation is chosen only when the input DTO is flagged as initials.
        // Otherwise the signature annotation is used.
        SigAnnotation sigAnnotation
                = originSignatureAnnotationDTO != null && originSignatureAnnotationDTO.getIsInitials()
                ? initialsAnnotation
                : signatureAnnotation;
        // The && binds tighter than ||, so without an input DTO the annotation type alone decides
        // whether this is for initials. A null annotation (e.g. no initials annotation given)
        // leaves its stored settings out.
        final boolean isForInitials = originSignatureAnnotationDTO != null && originSignatureAnnotationDTO.getIsInitials()
                || sigAnnotation != null && Integer.valueOf(SigAnnotType.INITIALS).equals(sigAnnotation.getSigAnnotTypeId());
        // Digital stamp mode only matters below, where it waives the error for a missing required
        // signature image.
        final boolean isForDigitalStamp = originSignatureAnnotationDTO != null &&
                    PDFAnnotationDataItemType.QR_CODE.equalsValue(originSignatureAnnotationDTO.getType())
                || sigAnnotation != null && Integer.valueOf(SigAnnotType.SEAL).equals(sigAnnotation.getSigAnnotTypeId());

        // "textSettings" maps function IDs, as string keys, to per-function settings maps. Entries
        // whose value is not a map are ignored.
        Map<String, Object> annotationFunctions = MapUtils.getValue(settings, new String[]{"textSettings"});
        Map<String, Object> initialsFunctionsSettings = null;
        Map<String, Object> signatureFunctionsSettings = null;
        if (CollectionUtils.isNotEmpty(annotationFunctions)) {
            for (Map.Entry<String, Object> entry : annotationFunctions.entrySet()) {
                // A non-numeric key throws NumberFormatException and aborts the whole build.
                int functionId = Integer.parseInt(entry.getKey());
                Object functionSettings = entry.getValue();
                if (functionSettings instanceof Map) {
                    // function ID 24 holds the settings for initials
                    if (functionId == 24) {
                        initialsFunctionsSettings = (Map<String, Object>) functionSettings;
                    } else {
                        // Every function ID other than 24 lands here. With several such entries,
                        // the last one in the map's iteration order wins.
                        signatureFunctionsSettings = (Map<String, Object>) functionSettings;
                    }
                }
            }
        }

        // This can be null when no matching function entry exists. The function-settings step
        // further down checks for that.
        Map<String, Object> functionsSettings = isForInitials ? initialsFunctionsSettings : signatureFunctionsSettings;

        if (sigAnnotation != null) {
            // take over data from stored signature annotation
            signatureAnnotationDTO.setPdfDisplayAnnotation(!sigAnnotation.isHidden());
            signatureAnnotationDTO.setPdfSigDescription(sigAnnotation.getDescription());
            signatureAnnotationDTO.setPdfSigLocation(sigAnnotation.getLocation());
            signatureAnnotationDTO.setPdfSigReason(sigAnnotation.getReason());
            // Falls back to type 1 when the annotation stores none. The same local value is later
            // passed to applyContactInfo.
            pdfSigAnnotContactInfoTypeId =
                    sigAnnotation.getContactInfoTypeId() != null
                    ? sigAnnotation.getContactInfoTypeId().intValue()
                    : 1;
            signatureAnnotationDTO.setPdfSigAnnotContactInfoTypeId(pdfSigAnnotContactInfoTypeId);
            signatureAnnotationDTO.setPdfSigWidth(sigAnnotation.getWidth());
            signatureAnnotationDTO.setPdfSigHeight(sigAnnotation.getHeight());
            signatureAnnotationDTO.setPdfSigPadding(sigAnnotation.getPadding());
            signatureAnnotationDTO.setPaddingLeft(sigAnnotation.getPaddingLeft());
            signatureAnnotationDTO.setPaddingTop(sigAnnotation.getPaddingTop());
            signatureAnnotationDTO.setPaddingRight(sigAnnotation.getPaddingRight());
            signatureAnnotationDTO.setPaddingBottom(sigAnnotation.getPaddingBottom());
            signatureAnnotationDTO.setPdfSigShowDate(sigAnnotation.getShowDate());
            signatureAnnotationDTO.setPdfSigShowTime(sigAnnotation.getShowTime());
            signatureAnnotationDTO.setPdfSigShowContactInfo(sigAnnotation.getShowContactInfo());
            signatureAnnotationDTO.setPdfShowReason(sigAnnotation.getShowReason());
            signatureAnnotationDTO.setPdfShowLocation(sigAnnotation.getShowLocation());
            signatureAnnotationDTO.setPdfShowDescription(sigAnnotation.getShowDescription());
            signatureAnnotationDTO.setPdfSigAnnotLabels(sigAnnotation.getAnnotLabels());
            signatureAnnotationDTO.setPdfShowSignedPhrase(sigAnnotation.getShowSignedPhrase());
            signatureAnnotationDTO.setPdfSigScaleAnnotElements(sigAnnotation.getScaleAnnotElements());
            signatureAnnotationDTO.setAdjustWidth(sigAnnotation.getAdjustWidth());
            signatureAnnotationDTO.setAdjustHeight(sigAnnotation.getAdjustHeight());

            // Null optional values leave the DTO defaults in place instead of overwriting them
            // with null.
            if (sigAnnotation.getFontSize() != null) {
                signatureAnnotationDTO.setPdfSigFontSize(sigAnnotation.getFontSize());
            }

            if (sigAnnotation.getInitialFontSize() != null) {
                signatureAnnotationDTO.setPdfSigInitialFontSize(sigAnnotation.getInitialFontSize());
            }

            signatureAnnotationDTO.setPdfSigInitialHandwritingFontFace(sigAnnotation.getInitialHandwritingFontFace());

            if (sigAnnotation.getFontColor() != null) {
                signatureAnnotationDTO.setPdfSigFontColor(ColorUtils.toColor(sigAnnotation.getFontColor()));
            }

            if (sigAnnotation.getBackgroundColor() != null) {
                signatureAnnotationDTO.setPdfSigBackgroundColor(ColorUtils.toColor(sigAnnotation.getBackgroundColor()));
            }

            signatureAnnotationDTO.setPdfTransparentBackground(sigAnnotation.getTransparentBackground());

            if (sigAnnotation.getBackgroundImageLayout() != null) {
                signatureAnnotationDTO.setPdfSigBackgroundImageLayout(sigAnnotation.getBackgroundImageLayout());
            }

            signatureAnnotationDTO.setPdfSigBackgroundImage(sigAnnotation.getBackgroundImage());

            if (sigAnnotation.getFrameColor() != null) {
                signatureAnnotationDTO.setFrameColor(ColorUtils.toColor(sigAnnotation.getFrameColor()));
            }

            if (sigAnnotation.getFrameThickness() != null) {
                signatureAnnotationDTO.setFrameThickness(sigAnnotation.getFrameThickness());
            }

            byte[] stampImg = sigAnnotation.getSignerIcon();

            signatureAnnotationDTO.setPdfShowSignerIcon(sigAnnotation.getShowSignerIcon());
            signatureAnnotationDTO.setPdfSignatureSignerIcon(stampImg);
            signatureAnnotationDTO.setPdfShowSignerIconAsHighAsAnnotation(sigAnnotation.getSignerIconAsHighAsAnnotation());

            if (sigAnnotation.getSignerIconLayout() != null) {
                signatureAnnotationDTO.setPdfShowSignerIconLayout(sigAnnotation.getSignerIconLayout());
            }

            if (sigAnnotation.getSignerIconIndex() != null) {
                signatureAnnotationDTO.setPdfShowSignerIconIndex(sigAnnotation.getSignerIconIndex());
            }

            signatureAnnotationDTO.setPdfSigUserSignatureImageAsHighAsAnnotation(
                    sigAnnotation.getUserSignatureImageAsHighAsAnnotation());

            if (sigAnnotation.getUserSignatureImageLayout() != null) {
                signatureAnnotationDTO.setPdfSigUserSignatureImageLayout(sigAnnotation.getUserSignatureImageLayout());
            }

            if (sigAnnotation.getUserSignatureImageIndex() != null) {
                signatureAnnotationDTO.setPdfSigUserSignatureImageIndex(sigAnnotation.getUserSignatureImageIndex());
            }

            // Use signature image as background image of signature annotation if indicated
            signatureAnnotationDTO.setPdfSigUserSignatureImageAsBackgroundImage(
                    sigAnnotation.getUserSignatureImageAsBackgroundImage());

            // Place background image of signature annotation as text overlay
            signatureAnnotationDTO.setPdfSigBackgroundImageTextOverlay(sigAnnotation.getBackgroundImageTextOverlay());
        }

        // A missing signature image is only an error if the annotation is displayed
        final boolean isPdfDisplayAnnotation = signatureAnnotationDTO.getPdfDisplayAnnotation()
                && originSignatureAnnotationDTO != null && originSignatureAnnotationDTO.getPdfDisplayAnnotation();
        // The two flags record that a step has already decided the image or initial, even if it
        // decided on null. Later fallbacks (profile image, input DTO) then leave it alone, so the
        // order of the steps below matters.
        byte[] signatureImgFromProfile = null;
        boolean isUserImgSet = false;
        boolean isInitialImgSet = false;

        // Email-sign portfolios never load the profile image, so every profile-image fallback
        // below stays inactive for them.
        if (!isEmailSignPortfolio) {
            if (signerProfile != null && signerProfile.getUserIdId() != null) {
                // get user signature image
                SigImgMapper sigImgMapper = DaoFactory.getDao(SigImgMapper.class);

                try {
                    SigImg sigImg = sigImgMapper.getByUserId(signerProfile.getUserIdId(), conn);

                    if (sigImg != null) {
                        signatureImgFromProfile = sigImg.getSignatureImage();
                    }

                } catch (ServiceException | SQLException e) {
                    // A failed lookup is only logged and treated as "no profile image". If an
                    // image is required, this can still end in the exception further down.
                    Logger.logStackTraceWithMessage(e,
                            "Cannot get signature images of user wth ID '" + signerProfile.getUserIdId() + "'");
                }
            }
        }

        boolean requireUserSignatureImage = sigAnnotation != null && sigAnnotation.isUserSignatureImageRequired();
        boolean useUserImgOne = sigAnnotation != null && sigAnnotation.getUseUserImageOne();
        boolean useUserImgSecond = sigAnnotation != null && sigAnnotation.getUseUserImageTwo();
        boolean useUserImgSig = sigAnnotation != null && sigAnnotation.getUseProfileSignatureImage();

        // Whether a user name was specified with the settings
        boolean isUserNameInSettings
                = MapUtils.hasValue(settings, isForInitials ? "initialsusername" : "username");
        // When the name key is present, all image handling is skipped. If the name is empty,
        // neither flag gets set, and the input DTO may still fill both the image and the initial.
        String signerNameFromSettings;
        if (isUserNameInSettings) {
            signerNameFromSettings
                    = MapUtils.getValue(settings, new String[]{isForInitials ? "initialsusername" : "username"});

            if (!StringUtil.isEmpty(signerNameFromSettings)) {
                signatureAnnotationDTO.setPdfSigUserInitial(signerNameFromSettings);
                isInitialImgSet = true;
                signatureAnnotationDTO.setPdfSigUserSignatureImage(null);
                isUserImgSet = true;
            }
        } else {
            // Whether a initial image was provided with the settings
            String signatureImgFromSettings
                    = MapUtils.getValue(settings, new String[]{isForInitials ? "initialsimg" : "signatureimg"});

            // The explicit opt-out is only honoured when the annotation does not require an image.
            boolean nosignatureimg = MapUtils.isTrue(settings, isForInitials ? "noinitialsimg" : "nosignatureimg");

            if (requireUserSignatureImage) {
                // user requires signature image. proof that it was set correctly
                if (signatureImgFromSettings == null) {
                    // signature image required but no signature image given as setting
                    if (useUserImgSig && signatureImgFromProfile != null) {
                        // Take over signature image from profile
                        signatureAnnotationDTO.setPdfSigUserSignatureImage(signatureImgFromProfile);
                        isUserImgSet = true;
                    }

                    // no stored signature image available so error must be thrown
                    if (!isUserImgSet && !isForDigitalStamp && isPdfDisplayAnnotation) {
                        // This is thrown only when the annotation is displayed in both the stored
                        // settings and the input DTO, and it is not a digital stamp.
                        throw new RestException("Settings forbid having no signature image");
                    }

                } else {
                    // there is an initial or signature image in the settings, use it
                    byte[] usedSignatureImg = Base64Util.decode(signatureImgFromSettings);
                    // Decoded bytes pass LogoValidator before they are used as the signature
                    // image.
                    LogoValidator.validateLogoData(usedSignatureImg);
                    signatureAnnotationDTO.setPdfSigUserSignatureImage(usedSignatureImg);
                    isUserImgSet = true;
                }
            } else {
                // user signature image is not required
                if (nosignatureimg) {
                    // explicit no signature image was chosen
                    signatureAnnotationDTO.setPdfSigUserSignatureImage(null);
                    // Marking the image as set while it is null keeps the profile and input DTO
                    // images from filling it in later.
                    isUserImgSet = true;
                } else if (useUserImgOne || useUserImgSecond || useUserImgSig){
                    // either annotation image 1, annotation image 2, or signature image or profile signature maps
                    // to signature image
                    if (signatureImgFromSettings != null) {
                        // use signature image from settings
                        byte[] usedSignatureImg = Base64Util.decode(signatureImgFromSettings);
                        LogoValidator.validateLogoData(usedSignatureImg);
                        signatureAnnotationDTO.setPdfSigUserSignatureImage(usedSignatureImg);
                        isUserImgSet = true;
                    } else if (useUserImgSig && signatureImgFromProfile != null) {
                        // use signature image from profile
                        signatureAnnotationDTO.setPdfSigUserSignatureImage(signatureImgFromProfile);
                        isUserImgSet = true;
                    }
                }
            }
        }

        // The procuration ID arrives as a string. A non-numeric value throws
        // NumberFormatException, and zero or negative values are ignored.
        String procIdStr = MapUtils.getValue(settings, new String[]{"procurationid"});
        if (StringUtil.isNotEmpty(procIdStr)) {
            int procId = Integer.parseInt(procIdStr);
            if (procId > 0) {
                // get procure profile ID
                ProcurePatternDao procurePatternDao = DaoFactory.getDao(ProcurePatternDao.class);
                WflProcurePttrn procure = null;
                try {
                    // The pattern lookup is scoped to the signer's subject ID. A failure is only
                    // logged, and no name addition is set.
                    procure = procurePatternDao.findByIdAndOrg((long) procId, subjectIdSigner, conn);
                } catch (SQLException | ServiceException e) {
                    Logger.logStackTrace(e);
                }

                //add procure addition to signature
                if (procure != null) {
                    signatureAnnotationDTO.setProcurationSignerNameAddition(procure.getShortName());
                }
            }
        }

        if (signerProfile != null) {
            // Uses the contact info type from the stored annotation, which is either 1 or the DTO
            // default when none was given.
            AnnotationEncoder.applyContactInfo(
                    signatureAnnotationDTO,
                    pdfSigAnnotContactInfoTypeId,
                    null,
                    signerProfile.getCommonName(),
                    signerProfile.getTitle(),
                    signerProfile.getFirstName(),
                    signerProfile.getLastName(),
                    signerProfile.getPosition(),
                    signerProfile.getDepartment(),
                    signerProfile.getCompanyName()
                );
            // The profile language takes precedence over the input DTO's language and over
            // defaultLanguage, which only fill in when this is null.
            signatureAnnotationDTO.setLanguageCode(signerProfile.getLanguage());

            // no other image source was set previously
            if (useUserImgSig && !isUserImgSet
                    && signatureImgFromProfile != null
            ) {
                // Take over signature image from profile
                signatureAnnotationDTO.setPdfSigUserSignatureImage(signatureImgFromProfile);
                isUserImgSet = true;
            }
        }

        // Process workflow-specific annotation/signature options if set
        if (sigAnnotation != null && ObjectUtils.isTrue(sigAnnotation.getUseWorkflowOptions()) && portfolioId != null) {
            try {
                List<WfPfAnnotOptions> wfPfAnnotOptions
                        = loadWorkflowAnnotationOptions(sigAnnotation.getPageLayoutId(), portfolioId, rc, conn);
                if (!wfPfAnnotOptions.isEmpty()) {
                    // Take over values from first defined workflow-specific options
                    WfPfAnnotOptions options = wfPfAnnotOptions.get(0);
                    if (options.getShowName() != null) {
                        signatureAnnotationDTO.setPdfSigShowContactInfo(options.getShowName());
                    }
                    if (options.getShowDate() != null) {
                        // A single flag drives both date and time display.
                        signatureAnnotationDTO.setPdfSigShowDate(options.getShowDate());
                        signatureAnnotationDTO.setPdfSigShowTime(options.getShowDate());
                    }
                    if (options.getShowReason() != null) {
                        signatureAnnotationDTO.setPdfShowReason(options.getShowReason());
                    }
                    if (options.getReason() != null) {
                        signatureAnnotationDTO.setPdfSigReason(options.getReason());
                    }
                }
            } catch (SQLException | ServiceException sqlException) {
                Logger.warn("Could not get workflow specific annotation options for portfolio "
                        + "ID " + portfolioId + ": " + sqlException.getMessage());
            }
        }

        // process annotation options if set
        if (sigAnnotation != null && ObjectUtils.isTrue(sigAnnotation.getUseFunctionSettings()) && CollectionUtils.isNotEmpty(functionsSettings)) {
            if (functionsSettings.containsKey("showname")) {
                signatureAnnotationDTO.setPdfSigShowContactInfo(
                        MapUtils.getBoolean(functionsSettings, "showname"));
            }
            if (functionsSettings.containsKey("showsignedphrase")) {
                signatureAnnotationDTO.setPdfShowSignedPhrase(
                        MapUtils.getBoolean(functionsSettings, "showsignedphrase"));
            }
            if (functionsSettings.containsKey("showdate")) {
                signatureAnnotationDTO.setPdfSigShowDate(
                        MapUtils.getBoolean(functionsSettings, "showdate"));
            }
            if (functionsSettings.containsKey("showtime")) {
                signatureAnnotationDTO.setPdfSigShowTime(
                        MapUtils.getBoolean(functionsSettings, "showtime"));
            }
            if (functionsSettings.containsKey("showreason")) {
                signatureAnnotationDTO.setPdfShowReason(
                        MapUtils.getBoolean(functionsSettings, "showreason"));
            }
            if (functionsSettings.containsKey("reason")) {
                signatureAnnotationDTO.setPdfSigReason((String) functionsSettings.get("reason"));
            }
            if (functionsSettings.containsKey("showlocation")) {
                signatureAnnotationDTO.setPdfShowLocation(
                        MapUtils.getBoolean(functionsSettings, "showlocation"));
            }
            if (functionsSettings.containsKey("location")) {
                signatureAnnotationDTO.setPdfSigLocation((String) functionsSettings.get("location"));
            }
            if (functionsSettings.containsKey("showdescription")) {
                signatureAnnotationDTO.setPdfShowDescription(
                        MapUtils.getBoolean(functionsSettings, "showdescription"));
            }
            if (functionsSettings.containsKey("description")) {
                signatureAnnotationDTO.setPdfSigDescription(
                        (String) functionsSettings.get("description"));
            }
            if (functionsSettings.containsKey("showsignericon")) {
                signatureAnnotationDTO.setPdfShowSignerIcon(
                        MapUtils.getBoolean(functionsSettings, "showsignericon"));
            }
        }

        // Position data and flags always come from the input request. The display flag set here
        // replaces the one derived from the stored hidden setting.
        if (originSignatureAnnotationDTO != null) {
            // take over position data from input annotation DTO which was given with the input request
            signatureAnnotationDTO.setPdfSigPositionInFormField(
                    originSignatureAnnotationDTO.getPdfSigPositionInFormField());
            signatureAnnotationDTO.setPdfSigPositionInOutlineName(
                    originSignatureAnnotationDTO.getPdfSigPositionInOutlineName());
            signatureAnnotationDTO.setPdfDisplayAnnotation(
                    originSignatureAnnotationDTO.getPdfDisplayAnnotation()
            );
            signatureAnnotationDTO.setPdfEmptyAnnotationContent(
                    originSignatureAnnotationDTO.getPdfEmptyAnnotationContent()
            );
            signatureAnnotationDTO.setIsEndorsement(
                    originSignatureAnnotationDTO.getIsEndorsement()
            );
            signatureAnnotationDTO.setIsInitials(
                    originSignatureAnnotationDTO.getIsInitials()
            );
            signatureAnnotationDTO.setIsVirtualFormField(
                    originSignatureAnnotationDTO.getIsVirtualFormField()
            );
            signatureAnnotationDTO.setIsAnnotationOnly(
                    originSignatureAnnotationDTO.getIsAnnotationOnly()
            );
            signatureAnnotationDTO.setPdfSigPosition(
                    originSignatureAnnotationDTO.getPdfSigPosition()
            );
            signatureAnnotationDTO.setPdfSigPositionArray(
                    originSignatureAnnotationDTO.getPdfSigPositionArray()
            );
            // Replaces the stored width and height with the placeholder's, even if those are null.
            if (sigAnnotation != null && sigAnnotation.getUsePlaceholderSize()) {
                // User desires to use width and height from signature placeholder,
                // so they are taken over.
                signatureAnnotationDTO.setPdfSigWidth(
                        originSignatureAnnotationDTO.getPdfSigWidth()
                );
                signatureAnnotationDTO.setPdfSigHeight(
                        originSignatureAnnotationDTO.getPdfSigHeight()
                );
            }
            if (originSignatureAnnotationDTO.getPdfSigBackgroundImage() != null) {
                signatureAnnotationDTO.setPdfSigBackgroundImage(
                        originSignatureAnnotationDTO.getPdfSigBackgroundImage()
                );
            }
            // The input image only applies when no earlier step decided the image.
            if (originSignatureAnnotationDTO.getPdfSigUserSignatureImage() != null
                    && !isUserImgSet
            ) {
                signatureAnnotationDTO.setPdfSigUserSignatureImage(
                        originSignatureAnnotationDTO.getPdfSigUserSignatureImage()
                );
            }
            if (!StringUtil.isEmpty(originSignatureAnnotationDTO.getPdfSigUserInitial())
                    && !isInitialImgSet
            ) {
                signatureAnnotationDTO.setPdfSigUserInitial(
                        originSignatureAnnotationDTO.getPdfSigUserInitial()
                );
            }
            // Language priority: signer profile, then input DTO, then defaultLanguage.
            if (signatureAnnotationDTO.getLanguageCode() == null) {
                signatureAnnotationDTO.setLanguageCode(
                        originSignatureAnnotationDTO.getLanguageCode()
                );
            }
            signatureAnnotationDTO.setSigPosAlignment(
                    originSignatureAnnotationDTO.getSigPosAlignment()
            );
        }

        // make sure no signer image will appear in annotation if not desired
        if (hasStampSettingsTag) {
            signatureAnnotationDTO.setPdfSignatureSignerIcon(null);
            signatureAnnotationDTO.setPdfShowSignerIcon(false);
        }

        // Let fallback language only be set if user cannot provide it
        if (signatureAnnotationDTO.getLanguageCode() == null) {
            signatureAnnotationDTO.setLanguageCode(defaultLanguage);
        }

        // If the workflow configuration cannot be read, the error is logged. The DTO is still
        // returned, just without JPG, PNG or icon-size settings.
        try {
            // set additional workflow options
            final WorkflowConf workflowConf = ServiceLocator.getInstance().getService(WorkflowConfService.class)
                    .getConfig(subjectIdSigner);

            signatureAnnotationDTO.setJpgConversion(workflowConf.getValue("signature_pdf_jpg_conversion"));

            signatureAnnotationDTO.setPngTransparency(workflowConf.getValue("signature_pdf_png_transparency"));

            // get upper bound for dimensions of the signer icon
            signatureAnnotationDTO.setMaxSignerIconDimension(
                    workflowConf.getIntValue("signature_pdf_max_dim_signer_icon")
            );
        } catch (SQLException | ServiceException restException) {
            Logger.error("Cannot get workflow settings for JPG and PNG image handling in PDF signature"
                    + " annotations: " + restException.getMessage());
            Logger.logStackTrace(restException);
        }

        return signatureAnnotationDTO;
    }

    /**
     * Loads the stored workflow annotation options of the portfolio. Without a page layout ID all
     * of them are returned; with one, at most the first option matching that ID. The result is
     * never null.
     */
    @NotNull
    private static List<WfPfAnnotOptions> loadWorkflowAnnotationOptions(Long pageLayoutId,
                                                                        @NotNull Long portfolioId,
                                                                        RequestContext rc,
                                                                        Connection conn
    ) throws ServiceException, SQLException {
        Objects.requireNonNull(portfolioId, "Given portfolioID must not be null.");

        // Load stored workflow-specific annotation options from DAO
        AnnotationOptionsDao ao = DaoFactory.getDao(AnnotationOptionsDao.class);
        List<WfPfAnnotOptions> wfPfAnnotOptions = ao.getByPortfolioId(portfolioId, conn);

        List<WfPfAnnotOptions> filteredWfPfAnnotOptions = new ArrayList<>();
        if (pageLayoutId != null) {
            // Filter by given page layout ID (for first matching single object)
            WfPfAnnotOptions matching = wfPfAnnotOptions
                    .stream()
                    .filter(wfPfAnnotOption -> pageLayoutId.equals(wfPfAnnotOption.getSigAnnotationId()))
                    .findFirst()
                    .orElse(null);
            if (matching != null) {
                filteredWfPfAnnotOptions.add(matching);
            }
            return filteredWfPfAnnotOptions;
        } else {
            // Take all stored workflow-specific settings over
            return wfPfAnnotOptions;
        }
    }
}
