/*
 * Holds the size counters of one workflow portfolio, which callers fill through setters. The
 * portfolio is fixed at construction; size and the three counts start at zero until set.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The size figures of one portfolio for the portal statistics: summed document size, number of
 * documents, steps and signers.
 */
public class EmailAttachmentSizeCheck {

    /**
     * Non-null is only declared by the annotation; the constructor does not check it.
     */
    @NotNull
    private final WorkflPortfolio portfolio;
    /**
     * Summed document size, kept as a long so sums beyond 2^31-1 do not wrap as an int would.
     */
    private long size;
    private int numberOfDocuments;
    private int stepCount;
    private int signerCount;

    public EmailAttachmentSizeCheck(@NotNull WorkflPortfolio portfolio) {
        this.portfolio = portfolio;
    }

    @NotNull
    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getNumberOfDocuments() {
        return numberOfDocuments;
    }

    public void setNumberOfDocuments(int numberOfDocuments) {
        this.numberOfDocuments = numberOfDocuments;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getSignerCount() {
        return signerCount;
    }

    public void setSignerCount(int signerCount) {
        this.signerCount = signerCount;
    }
}
