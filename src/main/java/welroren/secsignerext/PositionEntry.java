package welroren.secsignerext;

/**
 * A keyword signature position found in a document, with the ID of the automatic signature
 * position setting it was found for.
 */
public class PositionEntry {

    private final KeywordSignaturePosition position;
    private final Long autoSigPosId;

    public PositionEntry(KeywordSignaturePosition position, Long autoSigPosId) {
        this.position = position;
        this.autoSigPosId = autoSigPosId;
    }

    public KeywordSignaturePosition getPosition() {
        return position;
    }

    public Long getAutoSigPosId() {
        return autoSigPosId;
    }
}
