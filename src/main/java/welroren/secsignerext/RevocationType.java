package welroren.secsignerext;

import java.util.Objects;

/**
 * Revocation types, identifiable by URL key or by database identifier.
 */
public enum RevocationType {

    /**
     * Temporary revocation.
     */
    TEMPORARY(52, "TEMPORARY", "temporary", "80002431", 1L, PortfolioState.TEMPORARILY_INVALIDATED),
    /**
     * Permanent revocation.
     */
    PERMANENT(53, "PERMANENT", "permanent", "80002432", 2L, PortfolioState.PERMANENTLY_INVALIDATED);

    /**
     * Each constant has its own url key and database id. The lookups below return the first match.
     */
    private final int code;
    private final String urlKey;
    private final String label;
    private final String messageKey;
    private final Long dbId;
    private final PortfolioState invalidationType;

    RevocationType(int code, String urlKey, String label, String messageKey, Long dbId, PortfolioState invalidationType) {
        this.code = code;
        this.urlKey = urlKey;
        this.label = label;
        this.messageKey = messageKey;
        this.dbId = dbId;
        this.invalidationType = invalidationType;
    }

    /**
     * Throws if no revocation type is found.
     * @return A revocation enum based on its url key.
     */
    public static RevocationType fromUrlKey(String urlKey) {
        // The match ignores case, so "temporary" and "Temporary" both give TEMPORARY. Null or
        // unknown keys throw IllegalArgumentException.
        for(RevocationType type : values()) {
            if(type.urlKey.equalsIgnoreCase(urlKey)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No RevocationType found for URL key: " + urlKey);
    }

    /**
     * Throws if no revocation type is found.
     * @return A revocation enum based on its database identifier.
     */
    public static RevocationType fromDbId(Long id) {
        // Long values are compared by value, so 1L gives TEMPORARY and 2L gives PERMANENT. Null
        // matches nothing and throws.
        for(RevocationType type : values()) {
            if(Objects.equals(type.dbId, id)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No RevocationType found for DB id: " + id);
    }

    /**
     * @return The label of this revocation type.
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * @return The database identifier of this type.
     */
    public Long getDbId() {
        return this.dbId;
    }

    public int getCode() {
        return code;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public PortfolioState getInvalidationType() {
        return invalidationType;
    }
}
