package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;

/**
 * The built-in signature annotation of an org for one annotation type ({@link SigAnnotType}), used
 * where the org stores none. It is built in memory and not stored; its size is left unset, so
 * {@link SigAnnotationManager#getAnnotationDimensions} gives the default size.
 */
public final class SigAnnotationDefaults {

    private SigAnnotationDefaults() {
    }

    /**
     * The default annotation of the type for the org: the signer's name and the signed phrase are shown on a transparent background; reason, location, contact info,
     * description and signer icon are not; signers may change the options, and the workflow's
     * options apply.
     *
     * @param orgId the org the annotation is for
     * @param signatureType the annotation type, one of {@link SigAnnotType#ALL_TYPES}, or 1000 more
     *        for the annotations of external signers
     * @param requestContext the request's context
     * @param connection the request's connection
     * @throws IllegalArgumentException for an unknown type
     */
    @NotNull
    public static SigAnnotation createDefault(@NotNull Long orgId, int signatureType, RequestContext requestContext,
            Connection connection) {
        Objects.requireNonNull(orgId, "Cannot create default signature annotation. OrgId is null.");
        boolean known = false;
        for (int type : SigAnnotType.ALL_TYPES) {
            known |= type == signatureType % 1000;
        }
        if (!known) {
            throw new IllegalArgumentException("Cannot create default signature annotation. Unknown annotation type "
                    + signatureType + ".");
        }
        SigAnnotation annotation = new SigAnnotation();
        annotation.setOrgId(orgId);
        annotation.setSigAnnotTypeId(signatureType);
        annotation.setShowName(Boolean.TRUE);
        annotation.setShowSignedPhrase(Boolean.TRUE);
        annotation.setShowReason(Boolean.FALSE);
        annotation.setShowLocation(Boolean.FALSE);
        annotation.setShowContactInfo(Boolean.FALSE);
        annotation.setShowDescription(Boolean.FALSE);
        annotation.setShowSignerIcon(Boolean.FALSE);
        annotation.setTransparentBackground(Boolean.TRUE);
        annotation.setOptionsChangeable(Boolean.TRUE);
        annotation.setUseWorkflowOptions(Boolean.TRUE);
        // PdfAnnotationBuilder unboxes these four flags
        annotation.setUseUserImageOne(Boolean.FALSE);
        annotation.setUseUserImageTwo(Boolean.FALSE);
        annotation.setUseProfileSignatureImage(Boolean.FALSE);
        annotation.setUsePlaceholderSize(Boolean.FALSE);
        return annotation;
    }
}
