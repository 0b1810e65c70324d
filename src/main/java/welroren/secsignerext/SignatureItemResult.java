package welroren.secsignerext;

import java.text.ParseException;

/**
 * The result sign-me reports for one document of a signature process: its state and, once signed,
 * its signature.
 */
public class SignatureItemResult {

    private final RemoteSignatureState state;
    private final byte[] signatureBytes;

    /** @param node an itemProcessingResults node. */
    public SignatureItemResult(XmlElement node) throws ParseException {
        final String stateText = SignMeResult.text(node, "state");
        try {
            state = RemoteSignatureState.valueOf(String.valueOf(stateText));
        } catch (IllegalArgumentException e) {
            throw new ParseException("Unknown state '" + stateText + "' of a sign-me item result", 0);
        }
        final String signature = SignMeResult.text(node, "signedContent");
        signatureBytes = null == signature ? null : Base64Util.decode(signature);
    }

    public RemoteSignatureState getState() {
        return state;
    }

    public byte[] getSignatureBytes() {
        return signatureBytes;
    }
}
