package welroren.secsignerext;

/**
 * The states a portfolio is stored in (see {@link WorkflPfStatusDao}), as shown in status views
 * and archives.
 */
public enum PortfolioState {
    CREATED(WorkflPfStatusDao.CREATED, PortfolioStateCode.OPEN),
    PENDING(WorkflPfStatusDao.PENDING, PortfolioStateCode.OPEN),
    LOCKED(WorkflPfStatusDao.LOCKED, PortfolioStateCode.OPEN),
    PORTFOLIO_FINISHED(WorkflPfStatusDao.FINISHED, PortfolioStateCode.FINISHED),
    REFUSED(WorkflPfStatusDao.REFUSED, PortfolioStateCode.ERROR),
    DELETED(WorkflPfStatusDao.DELETED, PortfolioStateCode.ERROR),
    TEMPORARILY_INVALIDATED(WorkflPfStatusDao.TEMPORARILY_INVALIDATED, PortfolioStateCode.ERROR),
    PERMANENTLY_INVALIDATED(WorkflPfStatusDao.PERMANENTLY_INVALIDATED, PortfolioStateCode.ERROR);

    private final int id;
    private final PortfolioStateCode stateCode;

    PortfolioState(int id, PortfolioStateCode stateCode) {
        this.id = id;
        this.stateCode = stateCode;
    }

    /** The stored status code. */
    public int getId() {
        return id;
    }

    public PortfolioStateCode getStateCode() {
        return stateCode;
    }

    /** The text key of the state's name, e.g. "portfoliostate.pending". */
    public String getNameKey() {
        return "portfoliostate." + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The text key of the state's description. */
    public String getDescriptionKey() {
        return getNameKey() + ".description";
    }

    /**
     * The state a stored status code or task code stands for, e.g. 6 and 20 (a step signed)
     * give PENDING, 42 gives PORTFOLIO_FINISHED.
     *
     * @throws IllegalArgumentException without a code
     */
    public static PortfolioState fromValue(Integer code) {
        if (code == null) {
            throw new IllegalArgumentException("No portfolio state without a status code.");
        }
        int state = WorkflPfStatusDao.toPortfolioState(code);
        for (PortfolioState value : values()) {
            if (value.id == state) {
                return value;
            }
        }
        throw new IllegalArgumentException("No portfolio state for status code " + code + ".");
    }

    public static PortfolioState fromValue(Long code) {
        return fromValue(code == null ? null : Integer.valueOf(code.intValue()));
    }
}
