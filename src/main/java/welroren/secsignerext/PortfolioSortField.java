/*
 * Maps each portfolio sort option to the database field name it sorts by, and finds the option
 * again from that name.
 */
package welroren.secsignerext;

/**
 * Database fields, each identified by its field name.
 */
public enum PortfolioSortField {
    LAST_MODIFIED("lastModified"),
    STARTED_DATE("startedDate"),
    ARCHIVED_DATE("dateCreated");

    private final String dbField;

    PortfolioSortField(String dbField) {
        this.dbField = dbField;
    }

    public String getDbField() {
        return dbField;
    }

    /**
     * Scans the constants in order. A null or unknown name matches none of them and throws
     * IllegalArgumentException instead of returning null.
     */
    public static PortfolioSortField fromDbField(String dbField) {
        for (PortfolioSortField field : values()) {
            if (field.dbField.equals(dbField)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Unknown DB field: " + dbField);
    }
}
