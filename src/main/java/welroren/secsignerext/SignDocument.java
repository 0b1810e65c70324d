package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflPfDocAccess;

public interface SignDocument extends BaseDocument {
    /**
     * Builds a map with lowercase keys from the document's getters. Each value is taken as the
     * getter returns it, so nulls stay null.
     */
    static Map<String,Object> toMap(SignDocument doc) {
        Map<String, Object> map = new HashMap<>();
        map.put("documentid", doc.getDocumentId());
        map.put("documentname", doc.getDocumentName());
        map.put("documentsize", doc.getDocumentSize());
        map.put("signaturename", doc.getSignatureName());
        map.put("signaturesize", doc.getSignatureSize());
        map.put("tobesigned", doc.isToBeSigned());
        map.put("contextid", doc.getContextId());
        map.put("docpatternid", doc.getContextId());
        // setup access map
        if (doc.getAccessMap() != null) {
            Map<Long, WorkflPfDocAccess> accessMap = doc.getAccessMap();
            Map<String, Object> montageObj = new HashMap<>();
            // Long keys become their decimal strings, for example 42L becomes "42". Each value is
            // converted by DocAccessMapper.
            accessMap.forEach((pfid, w) -> {
                montageObj.put(pfid.toString(), DocAccessMapper.convert(w));
            });
            map.put("workfldocaccess", montageObj);
        } else {
            // The "workfldocaccess" key is always present, holding null when the document has no
            // access map.
            map.put("workfldocaccess", null);
        }
        return map;
    }
    Long getContextId();

    Long getFormInstanceId();

    void setFormInstanceId(Long formInstanceId);

    void setContextId(Long contextId);

    SignDocument copy();
    void setSourceDocument(SignDocument sourceDocument);
    Long getVersion();

    @Override
    byte[] getDocumentBytes();

    void setPatternId(Integer pattindex);

    String getMimeType();

    @Override
    String getDocumentName();

    Long getDocumentSize();

    String getSignatureType();

    byte[] getContentBytes();

    /** The original content; held in the content bytes unless overridden. */
    default byte[] getContent() {
        return getContentBytes();
    }

    /** The file holding the document data, or null when the data is held inline. */
    default String getDocumentPath() {
        return null;
    }

    /** The file holding the original content, or null when it is held inline. */
    default String getOrigDocumentPath() {
        return null;
    }

    /** The file holding the signature data, or null when it is held inline. */
    default String getSignaturePath() {
        return null;
    }

    String getFileName();

    String getDescription();

    @Override
    byte[] getDataBytes();

    String getSignatureKind();

    @Override
    String getSignatureName();

    Long getSignatureSize();

    WorkflPfDocAccess getAccess(Long pdfid);

    Map<Long, WorkflPfDocAccess> getAccessMap();

    Boolean isToBeSigned();

    Boolean getPreview();


    boolean isCompleted();

    Long getOrderNumber();

    Long getPosition();

    void setSignatureSize(Long signatureSize);

    Long getId();

    Long getSignatureId();

    /**
     * Unless overridden, a document reports itself as not signed.
     */
    default boolean isSigned() {
        return false;
    }
}
