/*
 * Carries one document through signing or verification. It holds the document bytes or a hash with
 * the name of its algorithm, an id and description, and the produced or given signature with its
 * file name and format type. It also holds OCSP responses, PDF annotations and form fields, and
 * Boolean options. Every field is a plain reference with a getter and setter and no validation, so
 * which fields must be filled is decided by the code that builds or reads the object.
 */
package welroren.secpki.bo;

import java.io.Serializable;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.PdfFormFieldItem;

/**
 * One document of a signature or verification request: the document or its hash, and the signature
 * made or to be checked.
 */
public class DocumentSig implements Serializable
{
  /**
   * DocumentSig is serialized directly. Keeping this value fixed lets previously serialized
   * instances still be read.
   */
  private static final long serialVersionUID = 20261217001L;

  /**
   * Nothing here ties document to documentHash or docHashAlgName. Both can be set, or neither, and
   * no consistency check runs.
   */
  private byte[] document;
  private Long documentID;
  /**
   * An array of arrays stored by reference. Each inner array is one response's bytes, and the
   * outer and inner arrays are not copied.
   */
  private byte[][] ocspResponses;
  private byte[] signature;
  private String signatureFileName;
  /**
   * Boxed, so it is null when no format is chosen. The numeric codes are not defined in this
   * class.
   */
  private Integer signatureFormatType;
  private String description;
  private String docHashAlgName;
  private byte[] documentHash;
  /**
   * The field starts with a lowercase p, while its accessors use getPDFAnnotations and
   * setPDFAnnotations.
   */
  private PDFAnnotationDataItem[] pDFAnnotations;
  private PdfFormFieldItem[] pdfFormFields;
  /**
   * These Boolean options have only get methods, with no null-folding isX form like
   * CertificateCheckResult has, so callers must handle null before unboxing.
   */
  private Boolean pdfFormFieldsReadOnly;
  private Boolean useLegacyEtsiTs101903Format;
  private Boolean pssPadding;

  public byte[] getDocument()
  {
    return document;
  }

  public void setDocument(byte[] document)
  {
    this.document = document;
  }

  public Long getDocumentID()
  {
    return documentID;
  }

  public void setDocumentID(Long documentID)
  {
    this.documentID = documentID;
  }

  public byte[][] getOcspResponses()
  {
    return ocspResponses;
  }

  public void setOcspResponses(byte[][] ocspResponses)
  {
    this.ocspResponses = ocspResponses;
  }

  public byte[] getSignature()
  {
    return signature;
  }

  public void setSignature(byte[] signature)
  {
    this.signature = signature;
  }

  public String getSignatureFileName()
  {
    return signatureFileName;
  }

  public void setSignatureFileName(String signatureFileName)
  {
    this.signatureFileName = signatureFileName;
  }

  public Integer getSignatureFormatType()
  {
    return signatureFormatType;
  }

  public void setSignatureFormatType(Integer signatureFormatType)
  {
    this.signatureFormatType = signatureFormatType;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDocHashAlgName()
  {
    return docHashAlgName;
  }

  public void setDocHashAlgName(String docHashAlgName)
  {
    this.docHashAlgName = docHashAlgName;
  }

  public byte[] getDocumentHash()
  {
    return documentHash;
  }

  public void setDocumentHash(byte[] documentHash)
  {
    this.documentHash = documentHash;
  }

  public PDFAnnotationDataItem[] getPDFAnnotations()
  {
    return pDFAnnotations;
  }

  public void setPDFAnnotations(PDFAnnotationDataItem[] pDFAnnotations)
  {
    this.pDFAnnotations = pDFAnnotations;
  }

  public PdfFormFieldItem[] getPdfFormFields()
  {
    return pdfFormFields;
  }

  public void setPdfFormFields(PdfFormFieldItem[] pdfFormFields)
  {
    this.pdfFormFields = pdfFormFields;
  }

  public Boolean getPdfFormFieldsReadOnly()
  {
    return pdfFormFieldsReadOnly;
  }

  public void setPdfFormFieldsReadOnly(Boolean pdfFormFieldsReadOnly)
  {
    this.pdfFormFieldsReadOnly = pdfFormFieldsReadOnly;
  }

  public Boolean getUseLegacyEtsiTs101903Format()
  {
    return useLegacyEtsiTs101903Format;
  }

  public void setUseLegacyEtsiTs101903Format(Boolean useLegacyEtsiTs101903Format)
  {
    this.useLegacyEtsiTs101903Format = useLegacyEtsiTs101903Format;
  }

  public Boolean getPssPadding()
  {
    return pssPadding;
  }

  public void setPssPadding(Boolean pssPadding)
  {
    this.pssPadding = pssPadding;
  }
}
