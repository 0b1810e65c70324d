package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Reads the signature position strings stored with portfolio document annotations: JSON objects
 * with the keys the signature editor sends (formfield, invisible, virtual, page, left, top,
 * usepercent, width, height, position, and the keyword or template alignment keys).
 */
public final class AnnotationEncoder {

    private AnnotationEncoder() {
    }

    public static PDFAnnotationDataItem decode(String encodedPosition) throws ServiceException {
        final Map<String, Object> map;
        try {
            map = JsonParser.parse(encodedPosition).toMap();
        } catch (JsonParseException e) {
            throw new ServiceException("Invalid signature position: " + e.getMessage(), e);
        }
        final PDFAnnotationDataItem item = new PDFAnnotationDataItem();
        item.setPdfSigPositionInFormField(MapUtils.getString(map, "formfield", "formfieldname"));
        item.setPdfDisplayAnnotation(!MapUtils.getBoolean(map, "invisible"));
        item.setIsVirtualFormField(MapUtils.getBoolean(map, "virtual"));
        item.setIsInitials(MapUtils.getBoolean(map, "initials"));
        item.setIsEndorsement(MapUtils.getBoolean(map, "endorsement"));
        final Long position = MapUtils.getLong(map, "position", "pdfsigposition");
        if (position != null) {
            item.setPdfSigPosition(position.intValue());
        }
        final Long left = MapUtils.getLong(map, "left");
        final Long top = MapUtils.getLong(map, "top");
        if (left != null && top != null && left > -1 && top > -1) {
            final Long page = MapUtils.getLong(map, "page");
            item.setPdfSigPositionArray(new int[] { page == null ? 0 : page.intValue(), left.intValue(), top.intValue() });
            item.setPdfSignaturePositionUsesPercent(MapUtils.getBoolean(map, "usepercent"));
        }
        final Long width = MapUtils.getLong(map, "width");
        if (width != null) {
            item.setPdfSigWidth(width.intValue());
        }
        final Long height = MapUtils.getLong(map, "height");
        if (height != null) {
            item.setPdfSigHeight(height.intValue());
        }
        final Long alignment = MapUtils.getLong(map, "sigPosAlignment");
        if (alignment != null) {
            item.setSigPosAlignment(alignment.intValue());
        }
        item.setSigPosKeyword(MapUtils.getString(map, "sigPosKeyword"));
        item.setSigPosTemplateId(MapUtils.getLong(map, "sigPosTemplateId"));
        return item;
    }

    /** The kind flags of the annotation, to which callers add its placement. */
    public static Map<String, Object> toMap(PDFAnnotationDataItem item) {
        final Map<String, Object> map = new HashMap<>();
        map.put("virtual", item.getIsVirtualFormField());
        map.put("initials", item.getIsInitials());
        map.put("endorsement", item.getIsEndorsement());
        return map;
    }

    /**
     * Sets the contact info type and the signer name shown in the annotation: the given text, else
     * by type 1 the common name, 2 title and name, 3 also position, department and company.
     */
    public static void applyContactInfo(PDFAnnotationDataItem item, int typeId, String contactInfo, String commonName,
            String title, String firstName, String lastName, String position, String department, String company) {
        item.setPdfSigAnnotContactInfoTypeId(typeId);
        if (StringUtil.isNullOrEmpty(contactInfo)) {
            final java.util.List<String> parts = new java.util.ArrayList<>();
            if (typeId <= 1) {
                parts.add(commonName);
            } else {
                parts.add(String.join(" ", java.util.stream.Stream.of(title, firstName, lastName)
                        .filter(StringUtil::isNotEmpty).toArray(String[]::new)));
                if (typeId > 2) {
                    parts.addAll(java.util.Arrays.asList(position, department, company));
                }
            }
            parts.removeIf(StringUtil::isNullOrEmpty);
            contactInfo = parts.isEmpty() ? commonName : String.join(", ", parts);
        }
        item.setPdfSigContactInfo(contactInfo);
    }
}
