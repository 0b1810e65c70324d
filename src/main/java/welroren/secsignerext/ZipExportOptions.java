package welroren.secsignerext;

/**
 * Mutable flags for a ZIP export. Every flag starts false.
 */
public class ZipExportOptions {

    private boolean addDocumentsToZip;
    private boolean addSignaturesToZip;
    private boolean addVerificationReport;
    private boolean addWorkflowProtocol;
    private boolean addInvalidatedDocuments;
    private boolean replaceUnsafeFilenameChars;


    /**
     * True if documents should be added to the Zip
     */
    public boolean isAddDocumentsToZip() {
        return addDocumentsToZip;
    }

    public void setAddDocumentsToZip(boolean addDocumentsToZip) {
        this.addDocumentsToZip = addDocumentsToZip;
    }


    /**
     * True if all signatures should be added to the Zip
     */
    public boolean isAddSignaturesToZip() {
        return addSignaturesToZip;
    }

    public void setAddSignaturesToZip(boolean addSignaturesToZip) {
        this.addSignaturesToZip = addSignaturesToZip;
    }


    /**
     * True if a verification report should be added to the Zip
     */
    public boolean isAddVerificationReport() {
        return addVerificationReport;
    }

    public void setAddVerificationReport(boolean addVerificationReport) {
        this.addVerificationReport = addVerificationReport;
    }


    /**
     * True if a workflow protocol should be added to the Zip
     */
    public boolean isAddWorkflowProtocol() {
        return addWorkflowProtocol;
    }

    public void setAddWorkflowProtocol(boolean addWorkflowProtocol) {
        this.addWorkflowProtocol = addWorkflowProtocol;
    }


    /**
     * True if invalidated documents should be added to the Zip
     */
    public boolean isAddInvalidatedDocuments() {
        return addInvalidatedDocuments;
    }

    public void setAddInvalidatedDocuments(boolean addInvalidatedDocuments) {
        this.addInvalidatedDocuments = addInvalidatedDocuments;
    }


    /**
     * True if unsafe characters in zip entry names should be replaced.
     */
    public boolean isReplaceUnsafeFilenameChars() {
        return replaceUnsafeFilenameChars;
    }

    public void setReplaceUnsafeFilenameChars(boolean replaceUnsafeFilenameChars) {
        this.replaceUnsafeFilenameChars = replaceUnsafeFilenameChars;
    }

    /**
     * @return true if at least one content option is true
     */
    public boolean hasAnyExportOption() {
        // Only the five content flags count. replaceUnsafeFilenameChars alone returns false, since
        // it changes entry names, not content.
        return addVerificationReport
                || addWorkflowProtocol
                || addDocumentsToZip
                || addSignaturesToZip
                || addInvalidatedDocuments;
    }

    @Override
    public String toString() {
        // Lists all six flags, including the file name flag.
        return "(addDocumentsToZip=" + addDocumentsToZip
                + ", addSignaturesToZip=" + addSignaturesToZip
                + ", addVerificationReport=" + addVerificationReport
                + ", addWorkflowProtocol=" + addWorkflowProtocol
                + ", addInvalidatedDocuments=" + addInvalidatedDocuments
                + ", replaceUnsafeFilenameChars=" + replaceUnsafeFilenameChars + ")";
    }

}
