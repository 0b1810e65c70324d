package welroren.secsignerext;

import java.text.Normalizer;

/**
 * Normalizes text for the search index: Unicode NFC, whitespace runs collapsed to one space,
 * trimmed, lower case.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    /** The normalized text; null stays null. */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        String nfc = Normalizer.normalize(text, Normalizer.Form.NFC);
        return nfc.replaceAll("[\\s\\u00a0]+", " ").trim().toLowerCase();
    }
}
