package welroren.secsignerext;

/**
 * How an imported configuration is merged with the organisation's existing data: only add what
 * is missing, overwrite what exists, or overwrite and fall back to adding where that fails.
 */
public enum MergeMode {
    ADDONLY,
    OVERWRITE,
    MIXED;

    /**
     * The mode named by the request, ignoring case, e.g. "overwrite" gives OVERWRITE.
     *
     * @throws ServiceException if the name is null or names no mode
     */
    public static MergeMode fromName(String name) throws ServiceException {
        if (name != null) {
            for (MergeMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name.trim())) {
                    return mode;
                }
            }
        }
        throw new ServiceException("Unknown merge mode: " + name);
    }
}
