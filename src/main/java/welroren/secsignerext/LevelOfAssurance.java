/*
 * Maps each level of assurance in the German eID and eIDAS schemes to its identifying URI, and
 * maps a URI back to its level.
 */
package welroren.secsignerext;

public enum LevelOfAssurance {
    BUND_UNDEFINED("http://bsi.bund.de/eID/LoA/undefined"),
    BUND_NORMAL("http://bsi.bund.de/eID/LoA/normal"),
    BUND_SUBSTANTIELL("http://bsi.bund.de/eID/LoA/substantiell"),
    BUND_HOCH("http://bsi.bund.de/eID/LoA/hoch"),
    EIDAS_LOW("http://eidas.europa.eu/LoA/low"),
    EIDAS_SUBSTANTIAL("http://eidas.europa.eu/LoA/substantial"),
    EIDAS_HIGH("http://eidas.europa.eu/LoA/high");

    private final String url;

    LevelOfAssurance(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static LevelOfAssurance fromUrl(String url) {
        for (LevelOfAssurance level : LevelOfAssurance.values()) {
            if (level.url.equalsIgnoreCase(url)) {
                return level;
            }
        }

        return null;
    }
}
