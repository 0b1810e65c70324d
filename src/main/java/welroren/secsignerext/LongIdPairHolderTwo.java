/*
 * Same shape as LongIdPairHolder but a separate StepHolder subtype: two nullable Long ids with
 * plain getters and unchecked setters.
 */
package welroren.secsignerext;

/**
 * Holds a pair of identifiers.
 */
public class LongIdPairHolderTwo extends StepHolder {
    private Long firstId;
    private Long secondId;

    public Long getFirstId() {
        return firstId;
    }

    public void setFirstId(Long firstId) {
        this.firstId = firstId;
    }

    public Long getSecondId() {
        return secondId;
    }

    public void setSecondId(Long secondId) {
        this.secondId = secondId;
    }
}
