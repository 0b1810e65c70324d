package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * This class collects entities and data being useful to the generation of the signature result.
 */
public class WorkflowSignatureContext {
    
    /**
     * This single instance is shared by every caller of empty(). Its two lists become immutable in
     * the static block, so adding to them throws UnsupportedOperationException. Its other lists
     * stay null.
     */
    private static final WorkflowSignatureContext EMPTY = new WorkflowSignatureContext();
    
    /**
     * This is a list of revision documents linked to the affected workflow.
     */
    List<WorkflRevsnDoc> revisionDocuments = new ArrayList<WorkflRevsnDoc>();
    
    /**
     * This is the corresponding list of {@link PdfDocument} entities of the revision documents.
     */
    List<PdfDocument> pdfDocuments;
    
    /**
     * The corresponding signer information.
     */
    List<SignerInfo> signerInfoData;
    
    /**
     * The corresponding list of certificates as byte arrays.
     */
    List<byte[]> certificates;
    
    /**
     * The corresponding list of signatures as byte arrays.
     */
    List<byte[]> signatures;

    /**
     * The signature files (detached or enveloping signatures, signed XML) made for documents that
     * are not signed within a PDF, each named after its document.
     */
    List<HttpContent> signatureFiles;
    
    static {
        // The static initializer runs in source order, so EMPTY already exists when this block
        // executes.
        EMPTY.revisionDocuments = Collections.emptyList();
        EMPTY.pdfDocuments = Collections.emptyList();
    }
    
    public static WorkflowSignatureContext empty() {
        return EMPTY;
    }
    
    public List<WorkflRevsnDoc> getRevisionDocuments() {
        return revisionDocuments;
    }
    
    public void setRevisionDocuments(List<WorkflRevsnDoc> revisionDocuments) {
        this.revisionDocuments = revisionDocuments;
    }
    
    public List<PdfDocument> getPdfDocuments() {
        return pdfDocuments;
    }
    
    public void setPdfDocuments(List<PdfDocument> pdfDocuments) {
        this.pdfDocuments = pdfDocuments;
    }

    public List<byte[]> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<byte[]> certificates) {
        this.certificates = certificates;
    }

    public List<byte[]> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<byte[]> signatures) {
        this.signatures = signatures;
    }

    public List<HttpContent> getSignatureFiles() {
        return signatureFiles;
    }

    public void setSignatureFiles(List<HttpContent> signatureFiles) {
        this.signatureFiles = signatureFiles;
    }

    public List<SignerInfo> getSignerInfoData() {
        return signerInfoData;
    }

    public void setSignerInfoData(List<SignerInfo> signerInfoData) {
        this.signerInfoData = signerInfoData;
    }

}
