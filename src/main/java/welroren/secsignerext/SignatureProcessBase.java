/*
 * Finds, starts, polls and finishes signature processes whose documents are signed by a remote
 * provider. A process is looked up in a registry or in the session cache, and non-external
 * sessions must own it. createRemoteSignatureProcess registers a new SignatureProcess and prepares
 * each document: PDF annotations or an XML signature skeleton. It then computes the hash the
 * provider signs, starts the provider-specific request and keeps the provider state on the
 * process. checkRemoteSignatureProcess reads that state on each poll, recomputes the same hash in
 * verifyOneSignature, embeds the returned signature, verifies it and caches the result map on the
 * process. Helpers build signed file names, annotation items, XML signatures and remote-signature
 * history entries.
 */
package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserStatus;
import welroren.bo.Org;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secsignerext.PdfFormFieldItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Request handler base whose instance methods rely on the inherited session, request parameters,
 * progress fields and error helpers of RestRequest. Several steps must run in order on one
 * SignatureProcess, whose registration token, documents and provider state link the request that
 * starts a process to the later requests that poll it.
 */
public abstract class SignatureProcessBase extends RestRequest {

  /**
   * Strict form of findSignatureProcess: mustBeFound is true, so a missing process becomes a 400
   * error and the caller never gets null.
   */
  public static BaseSignatureProcess getSignatureProcess(ServerSession session, String jobId) throws RestException {
    return findSignatureProcess(session, jobId, true);
  }

  /**
   * The registry is searched first, scoped by the session's org id. Only when that fails is the
   * session cache consulted. A process that is found goes through an owner check unless the
   * session is an ExternalSignatureSession.
   */
  public static BaseSignatureProcess findSignatureProcess(ServerSession session, String jobId, boolean mustBeFound) throws RestException {
    BaseSignatureProcess sigProc = SignatureProcessRegistry.loadProcess(jobId, session.getOrgId());
    if (sigProc == null) {
      // The fallback reads the single entry that createSignatureProcess stores under this fixed
      // key, so only the process created most recently in this session can be reached this way.
      sigProc = CacheManager.getInstance().getOrCreateSessionCache(session, String.class, BaseSignatureProcess.class).get("pendingSecSignIDSignatureProcess");
      // A cached process with a different id is refused. A null jobId skips this comparison and
      // returns whatever process is cached, if any.
      if (jobId != null && sigProc != null && ! jobId.equals(sigProc.getSignProcId())) {
        throw new RestException("User " + session.getUserId() + " tries to access signature process with id '" + jobId + "' " +
            "which is not the same signature process in user session.");
      }
    }
    // With mustBeFound false, a missing process yields null and no owner check runs.
    if (sigProc == null) {
      if (mustBeFound) {
        throw new RestException("Did not find a signature process for id '" + jobId + "'.", 400);
      }
    } else if (! (session instanceof ExternalSignatureSession)) {
      if (sigProc.getOwnerId() == null) {
        Logger.logWarning("User " + session.getUserId() + " tries to access signature process with id '" + jobId + "' " +
            "which is not bound to a user.");
      } else {
        Long userId = session.getUserId();
        // A session with no user id never matches an owner, so it gets a 403 like any other user.
        if (userId == null || ! sigProc.getOwnerId().equals(userId)) {
          Logger.logWarning("User " + session.getUserId() + " tries to access signature process with id '" + jobId + "' " +
              "which is bound to user '" + sigProc.getOwnerId() + "'.");
          throw new RestException("Access to signature process with id '" + jobId + "' is not allowed.", 403);
        }
      }
    }
    return sigProc;
  }

  /**
   * Builds the container handed to the signing and verification code. The legacy format flag is
   * set for every container. docBytes must not be null, because its length is read for the log
   * line.
   */
  protected static DocumentSig createDocumentSig(byte[] docBytes, String docName, int sigFormat, Long docId, PDFAnnotationDataItem[] annotations,
                                          PdfFormFieldItem[] formFields, boolean readonlyFormFields, RequestContext reqCtx) {
    Logger.logSevere("Creating DocumentSig container for '" + docName + "' with " + docBytes.length + "bytes.");
    DocumentSig documentSig = new DocumentSig();
    documentSig.setDocument(docBytes);
    documentSig.setDescription(docName);
    documentSig.setSignatureFormatType(sigFormat);
    documentSig.setDocumentID(docId);
    // Format code 3 is the only one that takes annotations, form fields and the read-only flag.
    // For any other format those arguments are ignored.
    if (sigFormat == 3) {
      documentSig.setPDFAnnotations(annotations);
      // The cast compiles for any array. At runtime the passed array must really be a
      // PdfFormFieldItem[] or null, otherwise a ClassCastException is thrown.
      documentSig.setPdfFormFields((PdfFormFieldItem[])(Object) formFields);
      documentSig.setPdfFormFieldsReadOnly(readonlyFormFields);
    }
    documentSig.setUseLegacyEtsiTs101903Format(true);
    return documentSig;
  }

  /**
   * Handles signatures already produced elsewhere. Each container is matched to its process
   * document by document id, gets a file name and signature bytes, and is then verified. The
   * workflow config is loaded once, before the loop, and shared by all documents.
   */
  protected void verifySignatures(BaseSignatureProcess sigProc, DocumentSig[] docSigs, RequestContext reqCtx, Connection dbConn) throws RestException, ServiceException, SQLException {
    Logger.logInfo("Verify signatures from signature process " + sigProc + " for " + docSigs.length + " document sig container.");
    WorkflowConf config = loadWorkflowConf(getOrgId3(), reqCtx, dbConn);
    for (DocumentSig docSig : docSigs) {
      SignatureDocument sigProcDocument = sigProc.findDocument(docSig.getDocumentID());
      // An unmatched id aborts the loop, and documents handled before it keep their new signature
      // and name.
      if (sigProcDocument == null) {
        throw serverError("Could not add signature to signature process document with ID '" + docSig.getDocumentID() + "'.");
      }
      String docName = sigProcDocument.getDocumentName();
      String signedFileName = docSig.getSignatureFileName();
      if (signedFileName == null) {
        // The original document name drives the suffix logic. A process document without a file
        // type falls back to AUTO inside buildSignedFileName.
        signedFileName = buildSignedFileName(docName, docSig.getSignatureFormatType(), sigProcDocument.getFileType());
      }
      sigProcDocument.setSignatureFileName(signedFileName);
      sigProcDocument.setSignature(docSig.getSignature());
      HttpContent documentFile = null;
      // A PDF signature result already contains the document, so no separate document file is
      // sent. Any other result goes out together with the original bytes, so a detached signature
      // can be checked against them.
      if (! StringUtil.isPdf(docSig.getSignature())) {
        documentFile = new HttpContent(docSig.getDocument(), docName);
      }
      HttpContent signatureFile = new HttpContent(docSig.getSignature(), signedFileName);
      // Runs without automatic long-term archive signing, reference, timestamp or org id. The
      // returned verification map is not used here.
      checkSignatureResult(sigProcDocument, documentFile, signatureFile, docSig.getOcspResponses(), false, null, false, null, config);
    }
  }

  /**
   * A null file type is replaced by AUTO before the non-null check in buildSuffixedFileName runs.
   */
  protected static String buildSignedFileName(String docName, int sigFormatType, SignatureFileType sigFileType) {
    return buildSuffixedFileName(docName, "signed", sigFormatType, ObjectUtils.orDefault(sigFileType, SignatureFileType.AUTO));
  }

  /**
   * Filled forms always use format code 3 and the AUTO file type. For example "form.pdf" becomes
   * "form-filled" followed by whatever getAppliedFileSuffix returns.
   */
  protected static String buildFilledFileName(String docName) {
    return buildSuffixedFileName(docName, "filled", 3, SignatureFileType.AUTO);
  }

  /**
   * Returns null for a null or empty name. Otherwise the name is counted by how often it has
   * already gone through this suffix. For example, "contract.pdf" gives "contract-signed",
   * "contract-signed.pdf" gives "contract-signed-2x", and "contract-signed-2x.pdf" gives
   * "contract-signed-3x", each followed by the type's applied suffix.
   */
  private static String buildSuffixedFileName(final String docName, String suffix, int sigFormatType, @NotNull SignatureFileType sigFileType) {
    Objects.requireNonNull(sigFileType, "Cannot create suffixed filename. Signature file extension enum is null.");
    if (StringUtil.isNullOrEmpty(docName)) {
      return null;
    }
    // Formats 0 and 5 keep the full name, extension included, and only append the applied suffix,
    // so no counting happens for them.
    if (sigFormatType == 0 || sigFormatType == 5) {
      return docName + sigFileType.getAppliedFileSuffix(sigFormatType);
    }
    String filename = FileNameUtils.stripExtension(docName);
    int nSignatures = 1;
    String postfix = "-" + suffix;
    // Matches a name ending in "-signed-<n>x" (or "-filled-<n>x"). Group 1 is the whole counter
    // part, which is cut off, and group 2 is the number n, which is raised by one.
    Matcher matcher = Pattern.compile(".*(" + postfix + "-(\\d+)x)$").matcher(filename);
    if (matcher.matches()) {
      try {
        nSignatures = 1 + Integer.parseInt(matcher.group(2));
        String append = matcher.group(1);
        filename = filename.substring(0, filename.length() - append.length());
      } catch (Exception e) {
        Logger.logStackTrace(e);
      }
    } else {
      // Without a counter, each trailing plain postfix is stripped and counted. For example,
      // "a-signed-signed" is stripped twice to "a" with nSignatures 3, giving "a-signed-3x".
      while (filename.endsWith(postfix)) {
        filename = filename.substring(0, filename.length() - postfix.length());
        nSignatures++;
      }
    }
    // The counter appears only from the second pass on. A first pass adds just the plain postfix.
    if (nSignatures > 1) {
      postfix = postfix + "-" + nSignatures + "x";
    }
    return filename + postfix + sigFileType.getAppliedFileSuffix(sigFormatType);
  }

  /**
   * Appends a new signature element to the document tree and returns it. Most settings come from
   * request parameters, so the result depends on the request that runs this: verifyOneSignature
   * can rebuild a signature identical to the one hashed only if its request supplies the same
   * parameter values.
   */
  protected XmlSignature createXmlSignature(XmlElement contextNode, String signatureId, String refId, Map<String, Queue<String>> idMap, HashAlgorithm hashAlg, Date signingTime) throws ParseException {
    boolean signingCertIncluded = true;
    boolean hasKeyInfo = true;
    boolean elementExistenceVerified = true;
    String namespace = getRequestParam(new String[] {"xml-dsig-ns-prefix"});
    // An explicit id from the caller wins. Otherwise the id comes from the request, and it may
    // also be null.
    if (StringUtil.isNullOrEmpty(signatureId)) {
      signatureId = getRequestParam(new String[] {"xml-signature-id"});
    }
    // Key info and the signing certificate are always included, element existence is verified, and
    // the key type is fixed to "rsa".
    XmlSignature signature = new XmlSignature(namespace, signatureId, refId, hashAlg, hasKeyInfo, "rsa", signingTime, idMap, signingCertIncluded, elementExistenceVerified);
    XmlElement rootNode = null;
    String signatureNode = getRequestParam(new String[] {"xml-signature-node"});
    if (signatureNode != null) {
      // Only the first element matching the requested node name receives the signature. With no
      // match, or with no parameter, the signature goes into the context node itself.
      XmlElement[] found = contextNode.getElements(signatureNode);
      rootNode = found.length == 0 ? null : found[0];
    }
    if (rootNode == null) {
      rootNode = contextNode;
    }
    // The element is attached before any reference is added. Writing contextNode out later
    // therefore includes the signature in place.
    rootNode.appendChild(signature.getSignatureElement());
    String referenceUri = getRequestParam(new String[] {"xml-reference-uri"});
    if (referenceUri == null) {
      referenceUri = "";
    }
    String xpathUrl = getRequestParam(new String[] {"xml-xpath-transform-filter"});
    String transformMethod = getRequestParam(new String[] {"xml-xpath-transform-method"});
    // Filter expressions and transform methods are comma-separated lists paired by position. For
    // example "a,b" with "1,2" gives two filters.
    String[] xpathArray = xpathUrl == null ? null : StringUtil.splitString(xpathUrl, ',');
    String[] methodArray = transformMethod == null ? null : StringUtil.splitString(transformMethod, ',');
    int xpathCount = xpathArray == null ? 0 : xpathArray.length;
    int methodCount = methodArray == null ? 0 : methodArray.length;
    // Mismatched counts are refused. For example two expressions with one method throw a
    // ParseException whose offset is 1, the method count.
    if (xpathCount != methodCount) {
      throw new ParseException("Filter method array length is different than xpath filter expression array length", methodCount);
    }
    XPathTransformFilter[] filter = new XPathTransformFilter[xpathCount];
    for (int i = 0; i < xpathCount; i++) {
      filter[i] = new XPathTransformFilter();
      // A method entry that is not a whole number throws NumberFormatException from parseInt.
      filter[i].setTransformMethod(Integer.parseInt(methodArray[i]));
      filter[i].setXPathExpression(xpathArray[i]);
    }
    XmlTransforms.Kind kind = XmlTransforms.Kind.ENVELOPED_SIG;
    // The reference, with the enveloped-signature transform and the filters, is added only when at
    // least one filter was given. With none, this method adds no reference of its own.
    if (xpathCount > 0) {
      signature.addReference(referenceUri, refId, "", hashAlg, kind, filter);
    }
    return signature;
  }

  /**
   * True when the request carries any of these download parameters. checkRemoteSignatureProcess
   * then answers at once, without contacting the provider.
   */
  protected boolean isDownloadOperation() {
    return hasAnyRequestParam("download-portfolio",
        "download-portfolio-consise",
        "download-protocol",
        "download-report",
        "download",
        "download-sig",
        "download-doc-or-sig");
  }

  /**
   * Puts the content into a workflow document or template and reports whether that type was
   * handled.
   */
  public static boolean storeWorkflowDocument(SignDocument signDoc, byte[] docContent) throws ServiceException {
    DirectoryContentStore storageDir = (DirectoryContentStore) MimePart2.getFactory();
    // With a content store factory present, the bytes go to a new temporary file and the object
    // keeps only the file's absolute path. Without one, the bytes are kept in memory on the
    // object.
    if (storageDir != null) {
      try {
        File outputFile = storageDir.createTempFile();
        FileUtil.writeBytes(outputFile, docContent);
        if (signDoc instanceof WorkflDocument) {
          WorkflDocument workflowDoc = (WorkflDocument) signDoc;
          workflowDoc.setDocumentPath(outputFile.getAbsolutePath());
          return true;
        } else if (signDoc instanceof WorkflDocTmplt) {
          WorkflDocTmplt workflowTmplt = (WorkflDocTmplt) signDoc;
          workflowTmplt.setDocStoredFileName(outputFile.getAbsolutePath());
          return true;
        }
      } catch (IOException e) {
        if (signDoc instanceof WorkflDocument) {
          throw new ServiceException("Could not write the workflow document with ID " + ((BusinessObject) signDoc).getId() + ": " + e.getMessage(), e);
        } else if (signDoc instanceof WorkflDocTmplt) {
          throw new ServiceException("Could not write the workflow template document with ID " + ((BusinessObject) signDoc).getId() + ": " + e.getMessage(), e);
        } else {
          throw new ServiceException("Could not write the workflow document: " + e.getMessage(), e);
        }
      }
    } else {
      if (signDoc instanceof WorkflDocument) {
        WorkflDocument workflowDoc = (WorkflDocument) signDoc;
        workflowDoc.setDocumentBytes(docContent);
        return true;
      } else if (signDoc instanceof WorkflDocTmplt) {
        WorkflDocTmplt workflowTmplt = (WorkflDocTmplt) signDoc;
        workflowTmplt.setDocument(docContent);
        return true;
      }
    }
    // Any other SignDocument type is not handled and gives false.
    return false;
  }

  /**
   * Saves signature hashes of the document in the long-term archive and returns the service's
   * result map.
   */
  protected Map<String, Object> saveSignatureHashesInLta(SignDocument signDoc, boolean ltaAutoSig, String ltaAutoSigRef, boolean ltaAutoSigTs, Long ltaAutoSigOrgId, RequestContext reqCtx, Connection dbConn) throws ServiceException, SQLException, RestException {
    Long orgId;
    // The org is chosen in this order: an explicitly chosen org id, then the session org. After
    // that, the certificate org below can replace either one.
    if (ltaAutoSigOrgId != null) {
      orgId = ltaAutoSigOrgId;
      Logger.logSevere("Using chosen org id '" + orgId + "' to save signatures hashes in LTA.");
    } else {
      orgId = getOrgId3();
      Logger.logSevere("Using session org id '" + orgId + "' to save signatures hashes in LTA.");
    }
    // For validating sessions, with the server flag set, the org found for the session's org id
    // replaces the chosen one. If no org is found, the earlier choice is kept.
    if (serverSession instanceof ValidatingSignatureSession && RequestContext.current().getServerConfig().isUseOrgFromCertificate()) {
      Org org = DaoFactory.getDao(OrgLTAAccessDao.class).findOrg(serverSession.getOrgId(), dbConn);
      if (org != null) {
        orgId = org.getId();
      }
      Logger.logInfo("Using org if '" + orgId + "' from certificate/org config to save signatures hashes in LTA.");
    }
    // Unlike checkSignatureResult, the options come from the current workflow config and have
    // saveHashes switched on.
    VerifyOptions ltaOptions = VerifyOptions.create(loadCurrentWorkflowConf());
    ltaOptions.setReportLanguage(getLanguageCode());
    ltaOptions.setLtaOrgId(orgId);
    ltaOptions.setSimpleSignature(ltaAutoSig);
    ltaOptions.setReference(ltaAutoSigRef);
    ltaOptions.setTimestamped(ltaAutoSigTs);
    ltaOptions.setSaveHashes(true);
    BaseDocument baseDocument = BaseDocument.create(signDoc);
    return ServiceLocator.getInstance().getService(SignatureVerificationService.class).saveSignatureHashes(baseDocument, ltaOptions);
  }

  /**
   * Returns the document bytes, loading them through the workflow document id when they are not
   * held yet.
   */
  protected byte[] getDocumentBytes(SignatureDocument sigProcDocument, RequestContext reqCtx, Connection dbConn) throws RestException {
    if (sigProcDocument.getDocumentBytes() != null) {
      return sigProcDocument.getDocumentBytes();
    } else {
      if (sigProcDocument.getWorkflowDocId() != null) {
        WorkflDocumentMapper documentDao = new WorkflDocumentMapper(reqCtx, getRequestContext());
        WorkflDocument workflowDoc;
        try {
          workflowDoc = documentDao.findDocument(sigProcDocument.getWorkflowDocId(), true, dbConn);
        } catch (ServiceException | SQLException e) {
          throw itemNotFoundWithCause(WorkflDocument.class.getSimpleName(), sigProcDocument.getWorkflowDocId(), e);
        }
        if (workflowDoc == null) {
          throw itemNotFound(WorkflDocument.class.getSimpleName(), sigProcDocument.getWorkflowDocId());
        }
        byte[] docBytes = workflowDoc.getDocumentBytes();
        // Caching the loaded bytes on the process document matters: calculateDocumentHash reads
        // getDocumentBytes directly and rejects null, so it relies on this call having run first.
        sigProcDocument.setDocumentBytes(docBytes);
        return docBytes;
      } else {
        // A process document with neither bytes nor a workflow id is an internal inconsistency,
        // reported as 500.
        throw new RestException("Cannot get document from signature process document instance. " +
            "Neither a document nor a document database id was found in sigProcDoc instance.", 500);
      }
    }
  }

  /**
   * Shared verification entry point. It builds options from the given config plus the archive
   * settings and returns the service's result map, which callers read for "sigcheckresult".
   */
  protected Map<String, Object> checkSignatureResult(SignatureDocument sigProcDocument, HttpContent documentFile, HttpContent signatureFile, byte[][] ocspResponses, boolean ltaAutoSig, String ltaAutoSigRef, boolean ltaAutoSigTs, Long ltaAutoSigOrgId, WorkflowConf config) throws RestException, SQLException, ServiceException {
    VerifyOptions ltaOptions = VerifyOptions.create(config);
    ltaOptions.setReportLanguage(getLanguageCode());
    ltaOptions.setLtaOrgId(ltaAutoSigOrgId);
    ltaOptions.setSimpleSignature(ltaAutoSig);
    ltaOptions.setReference(ltaAutoSigRef);
    ltaOptions.setTimestamped(ltaAutoSigTs);
    return ServiceLocator.getInstance().getService(SignatureVerificationService.class).verifySignature(sigProcDocument, documentFile, signatureFile, ocspResponses, ltaOptions);
  }

  /**
   * Fetches the annotation configured under annotationId for the session's org, passing null as
   * the second argument.
   */
  protected SigAnnotation loadSigAnnotation(int annotationId, RequestContext reqCtx, Connection dbConn) throws RestException {
    return ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationForContext(annotationId, null, getOrgId3());
  }

  /**
   * Converts one annotation map from the request. A missing position or size value stays at -1,
   * which buildAnnotationItem reads as "not set". A missing page becomes 0, positions are never
   * relative, and an image, when given, is always shown.
   */
  protected static PDFAnnotationDataItem createAnnotationFromMap(Map<String, Object> annotation) throws RestException {
    String formFieldName = MapUtils.getFirstValue(annotation, new String[] {"formfield"});
    boolean isInvisible = MapUtils.getBoolean(annotation, "invisible");
    boolean isVirtual = MapUtils.getBoolean(annotation, "virtual");
    boolean useRelativePositionValues = false;

    int page = 0;
    String pageStr = MapUtils.getFirstValue(annotation, new String[] {"page"});
    if (pageStr != null) {
      page = parseIntOrDouble(pageStr);
    }
    int left = -1;
    String leftStr = MapUtils.getFirstValue(annotation, new String[] {"left"});
    if (leftStr != null) {
      left = parseIntOrDouble(leftStr);
    }
    int top = -1;
    String topStr = MapUtils.getFirstValue(annotation, new String[] {"top"});
    if (topStr != null) {
      top = parseIntOrDouble(topStr);
    }
    int width = -1;
    String widthStr = MapUtils.getFirstValue(annotation, new String[] {"width"});
    if (widthStr != null) {
      width = parseIntOrDouble(widthStr);
    }
    int height = -1;
    String heightStr = MapUtils.getFirstValue(annotation, new String[] {"height"});
    if (heightStr != null) {
      height = parseIntOrDouble(heightStr);
    }

    byte[] img = null;
    String signatureImage = MapUtils.getFirstValue(annotation, new String[] {"signatureimg"});
    if (signatureImage != null) {
      // The decoded image is validated before use, so invalid data stops the request here and
      // never reaches the PDF.
      img = Base64Util.decode(signatureImage);
      LogoValidator.validateLogoData(img);
    }
    boolean showSignatureImg = true;
    return buildAnnotationItem(formFieldName, page, left, top, useRelativePositionValues, width, height, isInvisible, showSignatureImg, img, isVirtual);
  }

  /**
   * Placement is chosen in this order: a named form field that is not virtual, then an invisible
   * signature, then an explicit left and top, and last the preset position 6. Width, height and
   * image apply in every case.
   */
  protected static PDFAnnotationDataItem buildAnnotationItem(String formFieldName, int page, int left, int top, boolean useRelativePositionValues,
                                                             int width, int height, boolean isInvisible, boolean showSignatureImg, byte[] img, boolean isVirtual) {
    PDFAnnotationDataItem item = new PDFAnnotationDataItem();
    if (! StringUtil.isNullOrEmpty(formFieldName) && ! isVirtual) {
      item.setPdfSigPositionInFormField(formFieldName);
    } else {
      if (isInvisible) {
        item.setPdfDisplayAnnotation(false);
        item.setPdfSigPosition(6);
      } else {
        // Both coordinates must be set. For example page 1, left 100 and top 200 give the array
        // {1, 100, 200}. If only one of them is set, the preset position is used instead.
        if (left > -1 && top > -1) {
          item.setPdfSigPositionArray(new int[] { page, left, top });
          item.setPdfSignaturePositionUsesPercent(useRelativePositionValues);
        } else {
          Logger.logSevere("Left and top values are not set. Use default signature annotation position 'first page' 'bottom' and 'right' side (6')");
          item.setPdfSigPosition(6);
        }
      }
    }
    // Values of -1 leave the size to the item's defaults.
    if (width > -1) {
      item.setPdfSigWidth(width);
    }
    if (height > -1) {
      item.setPdfSigHeight(height);
    }
    if (showSignatureImg && img != null) {
      item.setPdfSigBackgroundImage(img);
    }
    return item;
  }

  /**
   * Create the annotation item by using default values loaded from database.
   * @param item The provided annotation item.
   * @param sigAnnotation The page annotation data object.
   * @param sigDefAnnotation The default annotation.
   * @param userProfile The user profile.
   * @param userParams The request parameters.
   * @param reqCtx The request context.
   * @param dbConn The database connection.
   * @return The builded item.
   * @throws RestException When instantiation fails.
   */
  protected PDFAnnotationDataItem buildAnnotation(PDFAnnotationDataItem item, SigAnnotation sigAnnotation, SigAnnotation sigDefAnnotation,
      IdProfile userProfile, boolean ltaAutoSig, Map<String, Object> userParams, Long ltaAutoSigOrgId, RequestContext reqCtx, Connection dbConn) throws RestException {
    // Delegates to the annotation builder with the session org, the language and the
    // external-session flag. Any RestException is rethrown as a 400, keeping its message and
    // cause.
    try {
      return PdfAnnotationBuilder.buildAnnotationData(item, sigAnnotation, sigDefAnnotation, userProfile, ltaAutoSig, userParams, ltaAutoSigOrgId,
          reqCtx, dbConn, serverSession.getOrgId(), getLanguageCode(), ServerSession.isExternalSession(serverSession));
    } catch (RestException e) {
      throw new RestException(e.getMessage(), 400, e);
    }
  }

  /**
   * Selects the provider from the org's list. signatureType 0 or less means "any type". When no id
   * is given, the first provider in list order that supports the requested type is used. When an
   * id is given, that provider must exist in the list and support the type.
   */
  private final RemoteSigProv findRemoteSigProvider(Long remoteSigProvId, int signatureType, RequestContext reqCtx, Connection dbConn) throws RestException, SQLException, ServiceException {
    List<RemoteSigProv> providers = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).listProviders(false, getOrgId3());
    if (CollectionUtils.isEmpty(providers)) {
      throw new RestException("Cannot start remote signature process because no remote signature provider is configured.", 400);
    }
    if (remoteSigProvId == null) {
      // For example, with providers [A, B] where only B supports type 5, a request for type 5
      // returns B. If neither supports it, the request fails with 400.
      if (signatureType > 0) {
        for (RemoteSigProv remSigProv : providers) {
          if (RemoteSigProvManager.hasSignatureType(remSigProv, signatureType)) {
            return remSigProv;
          }
        }
        throw new RestException("Cannot start remote signature process because no remote signature provider is configured for the requested signature type '" + signatureType + "'", 400);
      }
      return providers.get(0);
    } else {
      for (RemoteSigProv remSigProv : providers) {
        if (remSigProv.getId().equals(remoteSigProvId)) {
          if (signatureType > 0) {
            if (RemoteSigProvManager.hasSignatureType(remSigProv, signatureType)) {
              return remSigProv;
            }
            throw new RestException("Cannot start remote signature process because the remote signature provider with ID '" + remoteSigProvId + "' does not support the requested signature type '" + signatureType + "'", 400);
          }
          return remSigProv;
        }
      }
      // Reached when the given id is not among the org's providers. The message is the same as for
      // an empty list.
      throw new RestException("Cannot start remote signature process because no remote signature provider is configured.", 400);
    }
  }

  /**
   * Writes remote-signature history: one entry per document, or a single entry when there are no
   * documents. Log type 1 is used when a process is created and 2 when it completes.
   */
  protected void logRemoteSignatureUse(String sigProcId, int logType, int remSigType, List<SignatureDocument> sigProcDocs, WorkflPortfolio sigPortfolio, WorkflowStep sigPfStep, Integer wflActionTypeId, RequestContext reqCtx, Connection dbConn) throws RestException, ServiceException, SQLException {
    Long userId = getSessionUserId();
    // Logging is silently skipped when the session has neither login identifier nor user id and is
    // not external, or when no process id is given.
    if (serverSession.getLoginIdentifier() == null && userId == null && !(ServerSession.isExternalSession(serverSession))) {
      Logger.logWarning("Cannot log remote signature use as there is no user id in the session.");
      return;
    }
    if (sigProcId == null) {
      Logger.logWarning("Cannot log remote signature use as there is no remote signature process id.");
      return;
    }
    Date logTime = new Date();
    // The client IP is taken as a string when it can be resolved and stays null otherwise. The
    // host header of the request serves as the application id.
    InetAddress ipAddress = getClientAddress();
    String remoteAddress = ipAddress == null ? null : ipAddress.getHostAddress();
    String appId = getRequest().getHost();
    String externalSignerLoginId = null;
    if (serverSession instanceof ExternalSignatureSession) {
      externalSignerLoginId = ((ExternalSignatureSession) serverSession).getSignerEmail();
    }
    Long orgId = getOrgId3();
    RemoteSigHstryService remoteSigHstryService = new RemoteSigHstryService(reqCtx, getRequestContext());
    List<RemoteSigHstry> entries = new ArrayList<>();
    RemoteSigHstry remEntry = remoteSigHstryService.buildHistoryForUser(userId, dbConn);
    // The external signer's email is recorded only when no user id could be resolved for the
    // entry.
    if (remEntry.getUserId() == null) {
      remEntry.setExternalLoginId(externalSignerLoginId);
    }
    remEntry.setOrgId(orgId);
    remEntry.setRemoteSigProcId(sigProcId);
    remEntry.setRemoteSigType(Long.valueOf(remSigType));
    remEntry.setLogType(Long.valueOf(logType));
    remEntry.setLogTime(logTime);
    remEntry.setIpAddress(remoteAddress);
    remEntry.setHost(appId);
    remEntry.setActionTypeId(wflActionTypeId);
    if (sigPortfolio != null) {
      remEntry.setPortfolioId(sigPortfolio.getId());
    }
    if (sigPfStep != null) {
      remEntry.setStepId(sigPfStep.getId());
    }
    // Each document entry is a clone of the template, so the shared fields are set once above and
    // only the document id and name differ per entry.
    if (CollectionUtils.isEmpty(sigProcDocs)) {
      entries.add(remEntry);
    } else {
      for (SignatureDocument sigProcDoc : sigProcDocs) {
        RemoteSigHstry entry;
        try {
          entry = (RemoteSigHstry) remEntry.clone();
        } catch (CloneNotSupportedException e) {
          throw new RestException(e.getMessage(), 500, e);
        }
        entry.setDocumentId(sigProcDoc.getDocumentId());
        entry.setDocumentName(sigProcDoc.getDocumentName());
        entries.add(entry);
      }
    }
    try {
      // The collected entries are stored through anonymizeHistory. A database failure becomes a
      // 500.
      remoteSigHstryService.anonymizeHistory(entries, orgId, dbConn);
    } catch (DatabaseException e) {
      throw new RestException("Cannot store remote signature history entry in database: " + e.getMessage(), 500, e);
    }
  }

  /**
   * Starts a remote signing run. It registers a SignatureProcess, picks and checks the provider,
   * prepares every document, computes the hashes and starts the provider request. It returns a map
   * holding the process id, the state and any redirect data for the client.
   */
  protected Map<String, Object> createRemoteSignatureProcess(RequestContext reqCtx, Connection dbConn, Long remoteSigProvId, RemSigProvAccnt remoteSignerAccount, boolean ltaAutoSig, Map<String, Object> userParams, List<SignatureDocument> sigProcDocuments, IdProfile profile) throws ConnectorException, ParseException, IOException, ServiceException, RestException, SQLException {
    long now = System.currentTimeMillis();
    // Size is shown in MB with three decimals. For example 2,097,152 bytes in total are logged as
    // "2.000".
    Logger.logInfo("Create remote signature process for signer: " + remoteSignerAccount + " with " + CollectionUtils.size(sigProcDocuments) + " documents and total size of " + String.format(Locale.ROOT, "%.3f", SignatureDocument.totalSize(sigProcDocuments) / 1_048_576f) + "MB.");
    if (CollectionUtils.isEmpty(sigProcDocuments)) {
      throw new RestException("Could not create a new signature process as no documents are provided.", 500);
    }
    SignatureType signatureType = SignatureType.AUTO;
    SignatureFileType signatureFileType = SignatureFileType.AUTO;
    // The one signaturetype parameter sets both the signature type and the file type. Without it
    // both stay AUTO.
    if (MapUtils.isPresent(userParams, "signaturetype")) {
      signatureType = SignatureType.parse(MapUtils.getFirstValue(userParams, new String[] {"signaturetype"}));
      signatureFileType = SignatureType.fileTypeOf(MapUtils.getFirstValue(userParams, new String[] {"signaturetype"}));
    }
    // createSignatureProcess also puts the process into the session cache. registerProcess then
    // returns the id used in the redirect URL and in the result.
    SignatureProcess signatureProcess = createSignatureProcess();
    signatureProcess.setDocuments(sigProcDocuments);
    signatureProcess.setSignatureType(signatureType);
    signatureProcess.setSignatureFileType(signatureFileType);
    // The preview is skipped whenever an action type was already chosen in the request.
    signatureProcess.setSkipPreview(MapUtils.isAnyPresent(userParams, new String[] {"chosenactiontype"}));
    String sigProcId = SignatureProcessRegistry.registerProcess(signatureProcess, getOrgId3());
    // The workflow action type id serves as the signature type that filters providers. It also
    // decides the qualified and seal flags below.
    Integer wflActionTypeId = signatureProcess.getTypeId(dbConn);
    RemoteSigProv remoteSigProv = findRemoteSigProvider(remoteSigProvId, wflActionTypeId, reqCtx, dbConn);
    if (remoteSigProv == null) {
      throw new RestException("User is not allowed to use the remote signature provider with ID '" + remoteSigProvId + "'.", 405);
    }
    WorkflowConf config = loadWorkflowConf(getOrgId3(), reqCtx, dbConn);
    int fetchDelay = config.getSigningTimeOffset();
    int remSigTypeId = remoteSigProv.getProviderType();
    boolean usesQualifiedSigType = WorkflActionTypeDao.isQualifiedType(wflActionTypeId);
    boolean usesSignMeApi = RemSigProvTypeDao.isSignMe(remSigTypeId);
    boolean usesSwisscomApi = RemSigProvTypeDao.isSwisscom(remSigTypeId);
    boolean usesCloudSigConsortium = RemSigProvTypeDao.isCloudSignatureConsortium(remSigTypeId);
    boolean usesDigitalSeal = WorkflActionTypeDao.isSealType(wflActionTypeId);
    // Only the three provider families checked here are supported. Anything else stops with 501
    // before any document work.
    if (! usesSignMeApi && ! usesSwisscomApi && ! usesCloudSigConsortium) {
      throw new RestException("Cannot start remote signature process because an unknown remote signature provider with type '" + RemSigProvTypeDao.getProviderName(remoteSigProv.getProviderType().longValue()) + "' is configured.", 501);
    }
    if (usesDigitalSeal) {
      Logger.logSevere("Will not check remote signature provider account as the workflow action is a digital seal and no account is required for that.");
    } else if (usesSwisscomApi || usesCloudSigConsortium) {
      Logger.logSevere("Will not check remote signature provider account as a cloud signature consortium API provider or Swisscom's Multiple Authentication Broker will automatically register and identify the user.");
    } else if (remoteSignerAccount == null) {
      throw new RestException("Neither found a remote signature provider account for user nor a username was given. User should register at the remote signature provider '" + remoteSigProv.getName() + "' first.", 412);
    } else {
      // An account with a database id must exist in the database. An account without an id,
      // carrying only a username, passes this step.
      if (remoteSignerAccount.getId() != null) {
        RemSigProvAccntDao remoteSignerAccountDao = new RemSigProvAccntDao(reqCtx, getRequestContext());
        remoteSignerAccountDao.ensureAccount(remoteSignerAccount.getId(), dbConn);
      }
    }
    Date signingTime;
    signatureProcess.setRemoteSigProvId(remoteSigProv.getId());
    // All documents share one signing time, moved forward by the configured offset in seconds. For
    // example an offset of 30 gives now plus 30,000 ms. The time is stored per document and reused
    // for hashing and verification.
    if (fetchDelay > 0) {
      signingTime = new Date(System.currentTimeMillis() + fetchDelay * 1000);
    } else {
      signingTime = new Date();
    }

    if (!usesDigitalSeal) {
      if (!usesSwisscomApi && !usesCloudSigConsortium) {
        if (usesSignMeApi) {
          // This provider branch needs either a username or an identity id on the account before
          // anything is sent.
          if (remoteSignerAccount == null || (StringUtil.isNullOrEmpty(remoteSignerAccount.getRemSigProvUsername()) && StringUtil.isNullOrEmpty(remoteSignerAccount.getSignMeIdentityId())) ) {
            throw new RestException("Cannot start the remote signature process using '" + RemSigProvTypeDao.getProviderName(remoteSigProv.getProviderType().longValue()) + "' since your sign-me username is missing. ",
                    412);
          }

          // A limit of at most 64 documents per request applies to this provider branch.
          if (sigProcDocuments.size() > 64) {
            throw new RestException("Cannot sign more than 64 documents in one sign request to signme.", 400);
          }
        }
      } else {
        Logger.logSevere("Will not check remote signature provider account and profile data as Swisscom Multiple Authentication Broker will automatically register and identify the user.");
      }
    }

    // Annotation id 6 is the default annotation, loaded once. Annotations for specific signature
    // groups are cached per id in the map below, so each is loaded at most once per run.
    SigAnnotation sigDefAnnotation = loadSigAnnotation(6, reqCtx, dbConn);

    final Map<Integer, SigAnnotation> sigAnnotationMap = new HashMap<>();

    // bytesTotal holds the document count and bytesDone advances once per prepared document, with
    // label holding the current name. A stop request is noticed after each document and ends the
    // run with 422.
    bytesDone = 0;
    bytesTotal = sigProcDocuments.size();

    for (SignatureDocument sigProcDocument : sigProcDocuments) {
      byte[] docBytes = getDocumentBytes(sigProcDocument, reqCtx, dbConn);
      sigProcDocument.setSigningDate(signingTime);
      Logger.logSevere("Prepare document '" + sigProcDocument.getDocumentName() + "' for document hash calculation.");
      label = sigProcDocument.getDocumentName();
      bytesDone++;
      if (stopRequested) {
        throw new RestException("The remote signature creation of " + bytesTotal
            + " document was canceled.", 422);
      }
      // The process-wide type is written back to documents that have none, so hashing and
      // verification later see the same type.
      SignatureType documentSignatureType = sigProcDocument.getSignatureType();
      if (documentSignatureType == null) {
        documentSignatureType = signatureType;
        sigProcDocument.setSignatureType(signatureType);
      }
      if (StringUtil.isPdf(docBytes) && documentSignatureType.isPdf()) {
        // External sessions use a separate range of annotation ids. For example signature group 2
        // maps to annotation 1002.
        int annotPageId = WorkflActionTypeDao.getSignatureGroup(sigProcDocument.getActionTypeCode());
        if (serverSession instanceof ExternalSignatureSession) {
            annotPageId = 1000 + annotPageId;
        }
        SigAnnotation sigAnnotation = sigAnnotationMap.get(annotPageId);
        if (sigAnnotation == null) {
          sigAnnotation = loadSigAnnotation(annotPageId, reqCtx, dbConn);
          sigAnnotationMap.put(annotPageId, sigAnnotation);
        }
        Logger.logSevere("Preparing PDF document '" + sigProcDocument.getDocumentName() + "' to be signed remotely.");
        try {
          PdfDocument pdfDocument = new PdfDocument(docBytes);
          // An encrypted PDF keeps its parsed PdfDocument on the process document.
          // calculateDocumentHash then reuses that object, and verifyOneSignature writes the
          // signature into it without recomputing the hash.
          if (pdfDocument.hasEncryption()) {
            sigProcDocument.setPdfDocument(pdfDocument);
          }
          PDFAnnotationDataItem[] annotations = sigProcDocument.getAnnotations();
          List<PDFAnnotationDataItem> annotationList = null;
          if (annotations != null) {
            annotationList = new ArrayList<>();
            // Documents with annotations are expected to have a workflow context that supplies the
            // portfolio and the step.
            WorkflPortfolio portfolio = sigProcDocument.getWorkflowContext().getPortfolio();
            WorkflPfStep pfStep = sigProcDocument.getWorkflowContext().getStep();
            for (PDFAnnotationDataItem item : annotations) {
              PDFAnnotationDataItem annotation = buildAnnotation(item, sigAnnotation, sigDefAnnotation, profile, ltaAutoSig, userParams, null, reqCtx, dbConn);

              // For a QR code annotation the extra QR item is appended first, so in the final list
              // it comes before the signature annotation it belongs to.
              if (PDFAnnotationDataItemType.QR_CODE.equalsValue(item.getType())) {
                handleQrCodeAnnotation(annotation, annotationList, portfolio, pfStep, reqCtx, dbConn);
              }

              addSignatureInfo(portfolio, pfStep, getSessionUserId(), signingTime, annotation, false, reqCtx, dbConn);

              annotationList.add(annotation);
            }
          }
          // The built list replaces the request annotations. With none it becomes null. The
          // signature page always comes from the org config.
          sigProcDocument.setAnnotations((annotationList == null ? null : annotationList.toArray(new PDFAnnotationDataItem[0])));
          sigProcDocument.setSignaturePage(config.getSignaturePage());
        } catch (Exception e) {
          throw serverErrorWithCause("Cannot parse pdf document '" + sigProcDocument.getDocumentName() + "' for remote signing", e);
        }
      } else if (StringUtil.isXml(docBytes, null) && documentSignatureType.isXml()) {
        Logger.logSevere("Preparing XML document '" + sigProcDocument.getDocumentName() + "' to be signed remotely.");
        try {
          // The reference id is stored with the XML signature, so calculateDocumentHash reuses
          // this exact signature instead of building a new one.
          String refId = XmlSignature.generateId("ref-id", signingTime);
          XmlElement contextNode = XmlParser.parse(docBytes);
          HashAlgorithm hashAlg = new HashUtils();
          XmlSignature xmlSignature = createXmlSignature(contextNode, null, refId, null, hashAlg, signingTime);
          sigProcDocument.setXmlSignature(xmlSignature, refId);
        } catch (Exception e) {
          throw serverErrorWithCause("Cannot parse xml document '" + sigProcDocument.getDocumentName() + "' for remote signing", e);
        }
      }

      // Format information is attached only for this provider branch. It is derived from the
      // bytes, the type, the qualified and seal flags, and whether the account id is an identity
      // id.
      if (usesSignMeApi) {
        sigProcDocument.setFormatInfo(SignatureFormatUtils.buildFormatInfo(docBytes, documentSignatureType, usesQualifiedSigType, usesDigitalSeal, SwisscomConnector.isIdentityId(RemSigProvAccntDao.getSignMeId(remoteSignerAccount))));
      }
    }

    // A single document is hashed on the calling thread. Several documents are hashed in parallel,
    // but the results are collected first and setHash is applied afterwards on the calling thread.
    // Hashing failures are unchecked IllegalArgumentExceptions and propagate out of the stream.
    if (CollectionUtils.size(sigProcDocuments) == 1) {
      Triple<SignatureDocument, byte[], HashAlgorithm> documentHash = calculateDocumentHash(sigProcDocuments.get(0));
      documentHash.getFirst().setHash(documentHash.getSecond(), documentHash.getThird());
    } else {
      sigProcDocuments.parallelStream().map(this::calculateDocumentHash).collect(Collectors.toList()).forEach(documentHash -> {
        documentHash.getFirst().setHash(documentHash.getSecond(), documentHash.getThird());
      });
    }

    // The provider sends the user back to the UI page of this process id.
    String fullRedirectUrl = getBaseUrl() + "/rest/signatureportal/v1/ui/SignatureProcess/" + sigProcId;
    SignUnit signUnit = null;
    // A sign unit is opened only for seals in the first branch and for every request in the second
    // branch. The finally block below closes it.
    if ((usesSignMeApi && usesDigitalSeal) || usesSwisscomApi) {
      signUnit = new SoftSignUnitDao(reqCtx, null).findSignUnit(remoteSigProv, dbConn);
    }
    Map<String, Object> result = toRemoteSigProvMap(remoteSigProv, reqCtx);
    try {
      if (usesSignMeApi) {
        Logger.logSevere("Create SignMeRemoteSigner instance");
        String userNameOrSignerIdentityId;
        if (usesDigitalSeal) {
          // For seals the identity is derived from the first certificate of the sign unit: the
          // subject's identity number plus the decimal serial number.
          X509Cert signerCert = signUnit.getCertificates()[0];
          String certSerial = signerCert.getSerialNumber().toString(10);
          String signerIdentityNumber = signerCert.getSubject().getIdentityNumber();
          userNameOrSignerIdentityId = SwisscomConnector.buildSignMeId(signerIdentityNumber, certSerial);
        } else {
          userNameOrSignerIdentityId = RemSigProvAccntDao.getSignMeId(remoteSignerAccount);
        }
        if (StringUtil.isNullOrEmpty(userNameOrSignerIdentityId)) {
          throw new RestException("Signme account does not contain neither a signme username nor an identity ID.", 500);
        }
        SwisscomConnector signMeRemoteSigner = SwisscomConnector.forProvider(remoteSigProv);
        SignMeResult signMeResult;
        String redirectUrl;
        String httpMethod;
        if (usesDigitalSeal) {
          // A seal needs no user interaction, so there is no redirect. The sign unit is attached
          // to the provider process and the state is reported as SIGNED at once.
          signMeResult = signMeRemoteSigner.startSignature(userNameOrSignerIdentityId, null, sigProcDocuments, null, false);
          signMeRemoteSigner.attachSignUnit(userNameOrSignerIdentityId, signMeResult.getProcessId(), signUnit);
          result.put("redirect", null);
        } else {
          // An identity id leads to a POST redirect, and the id is returned to the client. A
          // username leads to a GET redirect that carries it as USERNAME. Both redirects add LO=M.
          if (SwisscomConnector.isIdentityId(userNameOrSignerIdentityId)) {
            signMeResult = signMeRemoteSigner.startSignatureWithIdentity(userNameOrSignerIdentityId, null, sigProcDocuments, new RedirectUrls(fullRedirectUrl, null, null));
            redirectUrl = HttpUrl.addParameter(signMeResult.getUrl(), Pair.of("LO", "M"));
            httpMethod = "POST";
            result.put("signmeidentifierid", userNameOrSignerIdentityId);
          } else {
            signMeResult = signMeRemoteSigner.startSignature(userNameOrSignerIdentityId, null, sigProcDocuments, new RedirectUrls(fullRedirectUrl, null, null), true);
            redirectUrl = HttpUrl.addParameter(HttpUrl.addParameter(signMeResult.getUrl(), Pair.of("USERNAME", userNameOrSignerIdentityId)), Pair.of("LO", "M"));
            httpMethod = "GET";
          }
          result.put("redirect", redirectUrl);
          result.put("remsignatureprocessurl", redirectUrl);
          result.put("redirectmethod", httpMethod);
        }
        Logger.logSevere("partner created signatureProcess with id: " + signMeResult.getProcessId() + " for user '" + userNameOrSignerIdentityId + "'");
        Logger.logSevere("signatureProcessURL: " + signMeResult.getUrl());
        Logger.logSevere("signatureProcessURL valid until: " + signMeResult.getValidUntil());
        // The provider's process id becomes the registration token. checkRemoteSignatureProcess
        // treats a missing token as a process that has not started.
        signatureProcess.setRegistrationToken(signMeResult.getProcessId());
        result.put("remsignatureprocessid", signMeResult.getProcessId());
        result.put("sigprocessid", sigProcId);
        result.put("mobileapp", Boolean.FALSE); // no mobile app with signme
        if (usesDigitalSeal) {
          result.put("signaturestate", "SIGNED");
        } else {
          result.put("signaturestate", String.valueOf(RemoteSignatureState.REQUESTED));
        }
      } else if (usesSwisscomApi) {
        Logger.logSevere("Create SwisscomRemoteSigApi instance");
        // One request per document, carrying the hash computed above, in the order of
        // sigProcDocuments.
        List<SignatureRequest> signRequests = new ArrayList<>();
        for (SignatureDocument sigProcDocument : sigProcDocuments) {
          SignatureRequest signRequest = new PdfSignatureRequest(sigProcDocument.getHash(), dbConn);
          signRequest.setDocumentName(sigProcDocument.getDocumentName());
          signRequests.add(signRequest);
        }
        Map<String, String> labelValues = new HashMap<>();
        labelValues.put("%numofdocs%", String.valueOf(signRequests.size()));
        SwisscomClient swisscomClient = SwisscomClient.create(signUnit, remoteSigProv);
        String language = remoteSigProv.getLanguage();
        HashAlgorithm hashAlg = new HashUtils();
        boolean lastMobileSigner = false;
        String cmd = null;
        String useData = null;
        String useMessage = null;
        String phoneNumber = null;
        boolean useMobilePhone = false;
        // Phone number and message are set only for signatures, not for seals. The account's phone
        // number is preferred over the profile's. Provider type 4 selects the mobile phone. One
        // document gives a message with its name, several give a message with their count.
        if (!usesDigitalSeal) {
          if (remoteSignerAccount != null) {
            phoneNumber = remoteSignerAccount.getPhoneNumber();
          } else if (profile != null) {
            phoneNumber = profile.getMobilPhoneNr();
          }
          useMobilePhone = remSigTypeId == 4;
          cmd = SwisscomClient.DEFAULT_MODE;
          useData = getLanguageCode();
          if (signRequests.size() == 1) {
            labelValues.put("%docname%", sigProcDocuments.get(0).getDocumentName());
            useMessage = translateWithParams("70000072", labelValues);
          } else {
            useMessage = translateWithParams("70000065", labelValues);
          }
        }
        SwisscomSession swisscomSession;
        if (usesDigitalSeal) {
          swisscomSession = swisscomClient.startSignatureWithHint(language, useMobilePhone, phoneNumber, signRequests.toArray(new SignatureRequest[] {}), lastMobileSigner, hashAlg, useMessage, useData);
        } else {
          swisscomSession = swisscomClient.startSignature(null, phoneNumber, cmd, signRequests.toArray(new SignatureRequest[] {}), hashAlg, usesQualifiedSigType, sigProcId);
        }
        signatureProcess.setRegistrationToken(swisscomSession.getReference());
        signatureProcess.setSigningSession(swisscomSession);
        result.put("sigprocessid", sigProcId);
        // mobileapp is true when the provider returns no redirect URL, meaning the user confirms
        // on another device instead of in the browser.
        if (usesDigitalSeal) {
          result.put("signaturestate", "SIGNED");
          result.put("redirect", null); // no redirect needed.
          result.put("mobileapp", Boolean.FALSE);
        } else {
          result.put("signaturestate", "PENDING");
          result.put("redirect", swisscomSession.getRedirectUrl());
          result.put("mobileapp", swisscomSession.getRedirectUrl() == null);
        }
      } else if (usesCloudSigConsortium) {
        Logger.logSevere("Create CloudSigConsortiumApi instance");
        List<SignatureRequest> signRequests = new ArrayList<>();
        for (SignatureDocument sigProcDocument : sigProcDocuments) {
          SignatureRequest signRequest = new PdfSignatureRequest(sigProcDocument.getHash(), dbConn);
          signRequest.setDocumentName(sigProcDocument.getDocumentName());
          signRequests.add(signRequest);
        }
        CloudSigConsortiumApi cloudSigConsortium = CloudSigConsortiumApi.fromProvider(remoteSigProv);
        HashAlgorithm hashAlg = new HashUtils();
        SignRequest signRequest = cloudSigConsortium.requestSignature(signRequests.toArray(new SignatureRequest[] {}), hashAlg, usesQualifiedSigType, usesDigitalSeal, sigProcId);
        // The request state value acts as the registration token for later polling.
        signatureProcess.setRegistrationToken(signRequest.getState());
        signatureProcess.setSignRequest(signRequest);
        result.put("sigprocessid", sigProcId);
        result.put("signaturestate", "PENDING");
        result.put("redirect", signRequest.getUrl());
      }
    } finally {
      if (signUnit != null) {
        Logger.logNotice("Closing the temporary sign unit " + signUnit + " since the Swisscom or seal-me seal request has ended (simple signature request).");
        signUnit.close();
      }
    }
    // Use is logged once per SMS delivery info of the process, with log type 1. A process without
    // delivery infos logs nothing here.
    for (SmsDeliveryInfo deliveryInfo : signatureProcess.getSmsDeliveryInfos()) {
      WorkflPortfolio sigPortfolio = deliveryInfo.getPortfolio();
      Integer wflActionType = deliveryInfo.getTypeId(dbConn);
      WorkflPfStep sigPfStep = deliveryInfo.getStep();
      logRemoteSignatureUse(signatureProcess.getRegistrationToken(), 1, remSigTypeId, sigProcDocuments, sigPortfolio, sigPfStep, wflActionType, reqCtx, dbConn);
    }

    Logger.logInfo("Remote signature process creation with " + CollectionUtils.size(sigProcDocuments) + " documents took " + (System.currentTimeMillis() - now) + "ms.");
    return result;
  }

  /**
   * @return A Triple of return values containing the corresponding sigProDocument, its calculated hash value and its
   * used hash algorithm.
   */
  private final Triple<SignatureDocument, byte[], HashAlgorithm> calculateDocumentHash(SignatureDocument sigProcDocument)
  {
    byte[] docBytes = Objects.requireNonNull(sigProcDocument.getDocumentBytes(), "Cannot calculate hash of signature process document. Signature process document is null.");
    byte[] hash;
    HashAlgorithm hashAlg = new HashUtils();
    Logger.logSevere("Calculating hash for document '" + sigProcDocument.getDocumentName() + "'.");
    SignatureType documentSignatureType = SignatureType.orAuto(sigProcDocument.getSignatureType());
    if (StringUtil.isPdf(docBytes) && documentSignatureType.isPdf()) {
      try {
        PdfDocument pdfDocument;
        if (sigProcDocument.getPdfDocument() != null) {
          pdfDocument = sigProcDocument.getPdfDocument();
        } else {
          pdfDocument = new PdfDocument(docBytes);
        }
        // Inserts the signature placeholder using the page, signing date, annotations and form
        // fields prepared earlier. verifyOneSignature repeats this call with the same inputs and
        // requires an identical digest.
        byte[] docWithSig = pdfDocument.signDocument(sigProcDocument.getSignaturePage(), sigProcDocument.getSigningDate(), sigProcDocument.getAnnotations(), sigProcDocument.getFormFields(), sigProcDocument.isFormFieldsReadOnly());
        hashAlg.update(docWithSig);
        hash = hashAlg.digest();
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot parse pdf document '" + sigProcDocument.getDocumentName() + "' for remote signing", e);
      }
    } else if (StringUtil.isXml(docBytes, null) && documentSignatureType.isXml()) {
      try {
        XmlSignature xmlSignature;
        // A stored XML signature is reused together with its hash algorithm, so the returned
        // algorithm matches the one already in the signature.
        if (sigProcDocument.getXmlSignature() != null) {
          xmlSignature = sigProcDocument.getXmlSignature();
          hashAlg = xmlSignature.getHashAlgorithm();
        } else {
          XmlElement contextNode = XmlParser.parse(docBytes);
          xmlSignature = createXmlSignature(contextNode, null, sigProcDocument.getXmlNodeName(), null, hashAlg, sigProcDocument.getSigningDate());
        }
        // With the flag set to true, the value returned as the hash is the serialized signature
        // bytes themselves rather than a digest. verifyOneSignature compares against the same kind
        // of value.
        byte[] contentToSign = xmlSignature.toBytes(true);
        boolean hasContentBeenModified = true;
        if (hasContentBeenModified) {
          hash = contentToSign;
        } else {
          hash = DigestEncoder.encode(contentToSign, xmlSignature.getHashAlgorithm());
        }
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot parse xml document '" + sigProcDocument.getDocumentName() + "' for remote signing", e);
      }
    } else {
      // Documents that are neither a PDF nor XML of a matching type are hashed as raw bytes with a
      // new algorithm instance.
      hashAlg.update(docBytes);
      hash = hashAlg.digest();
    }
    return Triple.of(sigProcDocument, hash, hashAlg);
  }

  /**
   * Attaches signer and portfolio data to an annotation as two keyed values. It does nothing
   * without a portfolio or an annotation. The properties map of the portfolio is changed directly,
   * so the entries stay on that portfolio object.
   */
  protected static void addSignatureInfo(WorkflPortfolio sigPortfolio, WorkflPfStep sigPfStep, Long userId, Date requestTimestjap, PDFAnnotationDataItem pdfAnnotDataItem, boolean simpleSig, RequestContext reqCtx, Connection dbConn) throws SQLException, RestException {
    if (sigPortfolio == null) {
      return;
    }
    if (pdfAnnotDataItem == null) {
      return;
    }
    // Keys carry the portfolio and step ids. For example portfolio 42 and step 7 give
    // "SecSignSP-42-Step-7", and the TAN key becomes "SecSignSP-TAN-42".
    String aggregatePfKey = "SecSignSP-" + sigPortfolio.getId();
    Map<String, Object> properties = sigPortfolio.getProperties();
    properties.put("signer", userId);
    properties.put("simplesig", simpleSig);
    if (sigPfStep != null) {
      // Add signature step description.
      aggregatePfKey = aggregatePfKey + "-Step-" + sigPfStep.getId();
      properties.put("workflowstepid", sigPfStep.getId());
      properties.put("wflactiontype", WorkflActionTypeDao.getActionTypeName(sigPfStep.getActionTypeId().intValue()));
    }
    if (requestTimestjap != null) {
      properties.put("signingtime", DateUtils.formatDate(requestTimestjap));
    }
    String tanPfKey = "SecSignSP-TAN-" + sigPortfolio.getId();
    // Keys and values pair up by position: the first value is the properties as JSON, the second
    // is the portfolio TAN.
    pdfAnnotDataItem.setSignatureInfoKeys(new String[] { aggregatePfKey, tanPfKey });
    pdfAnnotDataItem.setSignatureInfoValues(new String[] { JsonWriter.toJson(properties, false), sigPortfolio.getTan() });
  }

  /**
   * Links a QR code to the portfolio view of this step. The QR value is set on the signature
   * annotation, and a separate QR item is appended to the caller's list.
   */
  public void handleQrCodeAnnotation(@NotNull PDFAnnotationDataItem pdfAnnotDataItemForSig, @NotNull List<PDFAnnotationDataItem> pdfAnnotDataItemForSigList, @NotNull WorkflPortfolio workflPortfolio, @NotNull WorkflPfStep workflowPortfolioStep, @NotNull RequestContext secService, @NotNull Connection dbConn)
      throws SQLException, RestException, ServiceException {
    Objects.requireNonNull(pdfAnnotDataItemForSig, "Cannot handleQRCodeAnnotation: pdfAnnotDataItemForSig is null");
    Objects.requireNonNull(pdfAnnotDataItemForSigList, "Cannot handleQRCodeAnnotation: pdfAnnotDataItemForSigList is null");
    Objects.requireNonNull(workflPortfolio, "Cannot handleQRCodeAnnotation: workflPortfolio is null");
    Objects.requireNonNull(workflowPortfolioStep, "Cannot handleQRCodeAnnotation: workflowPortfolioStep is null");
    Objects.requireNonNull(secService, "Cannot handleQRCodeAnnotation: secService is null");
    Objects.requireNonNull(dbConn, "Cannot handleQRCodeAnnotation: dbConn is null");


    PortfolioViewCreator portfolioViewCreator = new PortfolioViewCreator(secService);

    String url = portfolioViewCreator.createPortfolioView(workflPortfolio.getPortfolioKey(), workflowPortfolioStep.getId(), workflPortfolio, dbConn).getUrl();

    QrCodeBuilder.setQrValue(pdfAnnotDataItemForSig, url);

    PDFAnnotationDataItem qrPdfAnnotDataItem = QrCodeBuilder.createQrItem(pdfAnnotDataItemForSig, url);

    pdfAnnotDataItemForSigList.add(qrPdfAnnotDataItem);
  }

  /**
   * True only for SIGNED, OK_UNVERIFIED, OK_VERIFIED and OK_FINISHED. Null and every other state
   * give false.
   */
  protected static boolean isSignedState(String signatureState) {
    return "SIGNED".equals(signatureState)
        || "OK_UNVERIFIED".equals(signatureState)
        || "OK_VERIFIED".equals(signatureState)
        || "OK_FINISHED".equals(signatureState);
  }

  /**
   * Creates the process for the session's org, owned by the session user when there is one. It
   * replaces the session's pending entry, so a session holds at most one pending process under
   * this key.
   */
  private final SignatureProcess createSignatureProcess() {
    SignatureProcess result = new SignatureProcess(getOrgId3());
    if (serverSession.getUserId() != null) {
      result.setOwnerId(serverSession.getUserId());
    }
    CacheManager.getInstance().getOrCreateSessionCache(serverSession, String.class, BaseSignatureProcess.class).put("pendingSecSignIDSignatureProcess", result);
    return result;
  }

  /**
   * Poll endpoint for a started process. Each call either returns early, returns the cached result
   * of a finished process, or asks the provider for news. When the provider is done, the
   * signatures are verified and the outcome is stored on the process.
   */
  protected Map<String, Object> checkRemoteSignatureProcess(String sigProcId, RequestContext reqCtx, Connection dbConn) throws RestException, ConnectorException, ParseException, ServiceException, SQLException {
    BaseSignatureProcess processBase = getSignatureProcess(serverSession, sigProcId);
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("sigprocessid", sigProcId);
    // NONE is returned for processes of another type and for processes whose provider request has
    // not started yet.
    result.put("signaturestate", "NONE");
    if (!(processBase instanceof SignatureProcess)) {
      return result;
    }
    SignatureProcess process = (SignatureProcess) processBase;
    if (process.getRegistrationToken() == null) {
      result.put("sigprocessid", sigProcId);
      return result;
    }
    // Download requests never contact the provider. Once a result is cached, every later poll
    // returns that same map.
    if (isDownloadOperation()) {
      return result;
    } else if (process.getResult() != null) {
      return process.getResult();
    }
    // The process holds the id of the provider to check.
    Long remoteSigProvId = process.getRemoteSigProvId();
    RemoteSigProv remoteSigProvider = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getActiveProvider(remoteSigProvId, true, getOrgId3());
    if (remoteSigProvider == null) {
      throw new RestException("Cannot check remote signature process. No remote signature provider specified.");
    }
    Logger.logInfo("Check signature process '" + process.getSignProcId() + "' with remote signature process ID '" + process.getRegistrationToken() + "' at " + remoteSigProvider);

    boolean finished = false;
    int remoteSigProvType = remoteSigProvider.getProviderType();
    // The provider type decides how to poll. Types 1 and 2 use the connector's status call, types
    // 3 and 4 use the session stored on the process, and type 7 uses the stored sign request.
    switch (remoteSigProvType) {
      case 1 :
      case 2 :
        SwisscomConnector signMeRemoteSigner = SwisscomConnector.forProvider(remoteSigProvider);
        // A cancel, timeout or error already recorded on the process is reported without asking
        // the provider. Only a cancel is also forwarded to the provider.
        if (process.getStatus() != null) {
          if (process.getStatus() == RemoteSignatureState.CANCELLED) {
            Logger.logInfo("The signature process '" + process + "' was canceled.");
            result.put("canceled", Boolean.TRUE);
            result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900004));
            result.put("signaturestate", String.valueOf(process.getStatus()));
            process.setSkipPreview(false);

            signMeRemoteSigner.cancelSignature(process.getRegistrationToken());
            return result;
          }
          else if (process.getStatus() == RemoteSignatureState.NOK_TIMEOUT) {
              Logger.logInfo("The signature process '" + process + "' has timed out.");
              result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900005));
              result.put("signaturestate", String.valueOf(process.getStatus()));
              process.setSkipPreview(false);
              return result;
          }
          else if (process.getStatus() == RemoteSignatureState.NOK_ERROR) {
            Logger.logInfo("The signature process '" + process + "' has an occured.");
            result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900006));
            result.put("signaturestate", String.valueOf(process.getStatus()));
            process.setSkipPreview(false);
            return result;
          }
        }
        // The primary and secondary blobs, when present, are gathered and passed to verification
        // as OCSP responses. Without either, null is passed.
        SignMeResult signatureResult = signMeRemoteSigner.fetchStatus(process.getRegistrationToken(), true, false, true, true);
        List<SignatureItemResult> sigResults = signatureResult.getResults();
        ByteContent byteContent = signatureResult.getPrimaryBlob();
        List<byte[]> signaturesList = new ArrayList<byte[]>();
        byte[] optData = byteContent != null ? byteContent.getBytes() : null;
        if (optData != null) {
          signaturesList.add(optData);
        }
        byteContent = signatureResult.getSecondaryBlob();
        optData = byteContent != null ? byteContent.getBytes() : null;
        if (optData != null) {
          signaturesList.add(optData);
        }

        byte[][] optDataArr = signaturesList.isEmpty() ? null : signaturesList.toArray(new byte[0][]);

        if (!CollectionUtils.isEmpty(sigResults)) {
          // The state of the first item stands for the whole request, and numberofdocs is the
          // number of items.
          RemoteSignatureState requestState = sigResults.get(0).getState();
          result.put("signaturestate", String.valueOf(requestState));
          result.put("numberofdocs", sigResults.size());

          if (requestState == RemoteSignatureState.OK_UNVERIFIED
              || requestState == RemoteSignatureState.OK_VERIFIED) {
            Logger.logInfo("Signature process " + signatureResult + " signing completed.");
            List<byte[]> sigBytesList = signatureResult.getResults().stream().map(signatureItemResult -> signatureItemResult.getSignatureBytes()).collect(Collectors.toList());
            result.put("sigprocessid", sigProcId);
            result.put("remotesigprocid", process.getRegistrationToken());
            // SIGNED is set only when every signature verified. Either way the process counts as
            // finished, so the result is cached below.
            boolean valid = verifyRemoteSignatures(process, sigBytesList, optDataArr, reqCtx, dbConn);
            if (valid) {
              result.put("signaturestate", "SIGNED");
            }
            finished = true;
            // The sign session id from the status result is used as the identity when looking up
            // accounts.
            createOrUpdateIdentifiedUser(signMeRemoteSigner, signatureResult.getSignSessionId(), Long.valueOf(remoteSigProvType), dbConn);
          } else if (requestState == RemoteSignatureState.REQUESTED) {
            result.put("sigprocessid", sigProcId);
            result.put("remotesigprocid", process.getRegistrationToken());
          } else if (requestState == RemoteSignatureState.CANCELLED) {
            Logger.logInfo("The signature process was canceled.");
            result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900004));
          } else if (requestState == RemoteSignatureState.NOK_TIMEOUT) {
            Logger.logInfo("The signature process has timed out.");
            result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900005));
          } else {
            Logger.logError("An error occured during the remote signature. Cannot finish signature process.");
            result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900006) + " (" + requestState + ")");
          }
        } else {
          // A response without item results is treated as a failed request, reported as 400.
          throw new RestException("Could not get ItemProcessingResult from remote server for remote signature process id '" + sigProcId + "'.",
              400);
        }
        break;

      case 3 :
      case 4 :
        SwisscomSession swisscomSession = process.getSigningSession();
        if (swisscomSession == null) {
          throw new RestException("Swisscom request could not be found in remote signature process '" + process.getSignProcId() + "'");
        }
        result.put("sigprocessid", sigProcId);
        result.put("remotesigprocid", process.getRegistrationToken());
        // The provider is contacted only while a request is pending and not completed. A sign unit
        // is opened for this and closed in finally.
        if (swisscomSession.getPendingRequest() != null && ! swisscomSession.isCompleted()) {
          try {
            SignUnit signUnit = new SoftSignUnitDao(reqCtx, null).findSignUnit(remoteSigProvider, dbConn);
            try {
              SwisscomClient swisscomClient = SwisscomClient.create(signUnit, remoteSigProvider);
              // When an auth method and a login hint are present, the hint is only built and
              // logged. Otherwise the signature is completed with the provider.
              if (swisscomSession.getAuthMethod() != null
                  && swisscomSession.getLoginHint() != null) {
                String loginHint = swisscomClient.buildLoginHint(swisscomSession, swisscomSession.getLoginHint());
                Logger.logSevere("The Swisscom MAB login_hint to select the authentication method in the next "
                    + "signature call should be: '" + loginHint + "'.");
              } else {
                swisscomClient.completeSignature(swisscomSession);
              }
            } finally {
              Logger.logNotice("Closing the temporary sign unit " + signUnit + " since the Swisscom async request has been made.");
              signUnit.close();
            }
          } catch (IOException e) {
            throw new RestException("Cannot check remote signature process state: " + e.getMessage(), 500, e);
          }
        }
        result.put("numberofdocs", swisscomSession.getDocuments().length);
        // States are checked in a fixed order: completed, cancelled, timed out, then error code.
        // Anything else is still PENDING.
        if (swisscomSession.isCompleted()) {
          Logger.logInfo("Signature process " + swisscomSession.getReference() + " signing completed.");
          result.put("signaturestate", "OK_FINISHED");
          List<byte[]> sigBytesList = Stream.of(swisscomSession.getDocuments()).map(signatureRequest -> signatureRequest.getSignature()).collect(Collectors.toList());
          boolean valid = verifyRemoteSignatures(process, sigBytesList, null, reqCtx, dbConn);
          if (valid) {
            result.put("signaturestate", "SIGNED");
          }
          finished = true;
        } else if (swisscomSession.isCancelled()) {
          Logger.logInfo("The signature process was canceled.");
          result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900004));
        } else if (swisscomSession.isTimedOut()) {
          Logger.logInfo("The signature process has timed out.");
          result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900005));
        } else if (swisscomSession.getErrorCode() != null) {
          Logger.logError("An error occured during the remote signature. Cannot finish signature process.");
          result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900006) + " (" + swisscomSession.getErrorCode() + ")");
        } else {
          result.put("signaturestate", "PENDING");
        }
        break;

      case 7 :
        SignRequest signRequest = process.getSignRequest();
        if (signRequest == null) {
          throw new RestException("Cloud signature consortium API request could not be found in remote signature process '" + process.getSignProcId() + "'");
        }
        result.put("sigprocessid", sigProcId);
        result.put("remotesigprocid", process.getRegistrationToken());
        // Signatures are fetched only while the request is incomplete, using the credential id as
        // the token.
        if (! signRequest.isCompleted()) {
          try {
            CloudSigConsortiumApi cloudSigConsortium = CloudSigConsortiumApi.fromProvider(remoteSigProvider);
            String csAuthorizationToken = signRequest.getCredentialId();
            cloudSigConsortium.fetchSignatures(signRequest, csAuthorizationToken);
          } catch (IOException e) {
            throw new RestException("Could not retrieve the signatures from the remote cloud signature consortium API provider: " + e.getMessage(), 500, e);
          }
        }
        result.put("numberofdocs", signRequest.getDocuments().length);
        // States are checked in a fixed order: completed, then the timestamped and signature-valid
        // flags mapped to these messages, then an error message. Anything else is PENDING.
        if (signRequest.isCompleted()) {
          Logger.logInfo("CSC signature process " + process.getRegistrationToken() + " signing completed.");
          result.put("signaturestate", "OK_FINISHED");
          List<byte[]> sigBytesList = Stream.of(signRequest.getDocuments()).map(signatureRequest -> signatureRequest.getSignature()).collect(Collectors.toList());
          boolean valid = verifyRemoteSignatures(process, sigBytesList, null, reqCtx, dbConn);
          if (valid) {
            result.put("signaturestate", "SIGNED");
          }
          finished = true;
        } else if (signRequest.isTimestamped()) {
          Logger.logError("The cloud signature consortium API signature process was canceled.");
          result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900004));
        } else if (signRequest.isSignatureValid()) {
          Logger.logError("The cloud signature consortium API signature process has timed out.");
          result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900005));
        } else if (signRequest.getErrorMessage() != null) {
          Logger.logError("An error occured during the remote cloud signature consortium API signature. Cannot finish signature process.");
          result.put("error", ErrorCatalog.getMessage(getLanguageCode(), 56900006) + " (" + signRequest.getErrorMessage() + ")");
        } else {
          result.put("signaturestate", "PENDING");
        }
        break;

      default :
        throw new RestException("Cannot check remote signature process because an unknown remote signature provider is configured.",
            501);
    }
    // Every result that reaches this point reports 0 for signatureonpage.
    result.put("signatureonpage", 0);
    // A finished result is stored on the process and signer roles are cleared. The next poll then
    // returns the stored map instead of polling the provider again.
    if (finished) {
      process.setResult(result);
      process.setSkipPreview(false);
      process.setSignerRoles(null);
      String targetId;
      // Completion is logged under the registration token when there is one, and under the process
      // id otherwise, with log type 2.
      if (process.getRegistrationToken() == null) {
        targetId = process.getSignProcId();
      } else {
        targetId = process.getRegistrationToken();
      }
      for (SmsDeliveryInfo deliveryInfo : process.getSmsDeliveryInfos()) {
        WorkflPortfolio sigPortfolio = deliveryInfo.getPortfolio();
        Integer wflActionType = deliveryInfo.getTypeId(dbConn);
        WorkflPfStep sigPfStep = deliveryInfo.getStep();
        logRemoteSignatureUse(targetId, 2, remoteSigProvType, process.getDocuments(), sigPortfolio, sigPfStep, wflActionType, reqCtx, dbConn);
      }
    }
    return result;
  }

  /**
   * Records provider identity data for the first matching account, when none is recorded yet.
   * External sessions look up accounts by name, other sessions by the session user.
   */
  private final void createOrUpdateIdentifiedUser(@NotNull SwisscomConnector signMeRemoteSigner, @NotNull String userNameOrSignerIdentityId, Long remSigProviderTypeId, Connection dbConn) throws ServiceException, SQLException, RestException {
    Objects.requireNonNull(signMeRemoteSigner, "createOrUpdateIdentifiedUser: signMeRemoteSigner must not be null");
    Objects.requireNonNull(userNameOrSignerIdentityId, "createOrUpdateIdentifiedUser: userNameOrSignerIdentityId must not be null");

    RemSigProvAccntDao remoteSignerAccountDao = DaoFactory.getDao(RemSigProvAccntDao.class);
    List<RemSigProvAccnt> accounts = null;
    if (ServerSession.isExternalSession(serverSession)) {
      // External users with a LOCKED status get no account lookup, so nothing is recorded for
      // them.
      if (((ExternalSignatureSession)serverSession).getExternalUser() != null
          && ! Optional.ofNullable(DaoFactory.getDao(UserStatusService.class).getUserStatus(dbConn, ((ExternalSignatureSession)serverSession).getExternalUser().getUserIdId()))
              .map(UserStatus::getUserStatusTypeId).filter(type -> type == UserStatus.LOCKED).isPresent()) {
        accounts = remoteSignerAccountDao.findAccountsByName(userNameOrSignerIdentityId, remSigProviderTypeId, getOrgId3(), dbConn);
      }
    } else {
      if (getSessionUserId() == null) {
        return;
      }
      accounts = remoteSignerAccountDao.findAccountsByUserId(getSessionUserId(), remSigProviderTypeId, getOrgId3(), dbConn);
    }
    // Only the first account is considered, and only when no identified user exists for it yet.
    if (CollectionUtils.isNotEmpty(accounts) && accounts.get(0) != null &&
            ServiceLocator.getInstance().getService(IdentifiedUserService.class).getForSignMe(accounts.get(0)) == null) {
      ServiceLocator.getInstance().getService(IdentifiedUserService.class).createOrUpdateByGettingSignMeData(getOrgId3(), userNameOrSignerIdentityId, signMeRemoteSigner, accounts.get(0));
    }
  }

  /**
   * Pairs signatures with documents by index: signature i belongs to process document i. The
   * result is true only if all signatures are valid. Every signature is verified even after an
   * invalid one, because verifyOneSignature runs before the && is evaluated.
   */
  private final boolean verifyRemoteSignatures(SignatureProcess process, List<byte[]> sigBytesList, byte[][] ocspResponses, RequestContext reqCtx, Connection dbConn) throws RestException, ServiceException, SQLException {
    WorkflowConf config = loadWorkflowConf(process.getOrgId(), reqCtx, dbConn);
    boolean result = true;
    for (int index = 0, cnt = sigBytesList.size(); index < cnt; index++) {
      byte[] sigBytes = sigBytesList.get(index);
      SignatureDocument document = process.getDocument(index);
      try {
        boolean valid = verifyOneSignature(document, sigBytes, ocspResponses, document.getDocumentName(), config, reqCtx, dbConn);
        result = result && valid;
      } catch (RestException | ServiceException | SQLException e) {
        // Any failure names the document and stops the loop, so later signatures in the list are
        // not verified.
        throw new RestException("Cannot verify signature of signature process document '" + document.getDocumentName() + "': " + e.getMessage(), e);
      }
    }
    return result;
  }

  /**
   * Puts one returned signature into its document and runs verification. The hash is recomputed
   * first to confirm the document still matches what the provider signed. It returns the
   * "sigcheckresult" flag.
   */
  private final boolean verifyOneSignature(SignatureDocument document, byte[] sigBytes, byte[][] ocspResponses, String documentName, WorkflowConf config, RequestContext reqCtx, Connection dbConn) throws RestException, ServiceException, SQLException {
    Logger.logInfo("Verify signed document '" + documentName + "' with orginal document name '"
        + document.getDocumentName() + "'.");
    byte[] docBytes = getDocumentBytes(document, reqCtx, dbConn);
    boolean documentSigned = false;
    SignatureType documentSignatureType = SignatureType.orAuto(document.getSignatureType());
    // The format code is derived from the type and the bytes and is used only to build the signed
    // file name.
    int docSigFormat = documentSignatureType.formatCodeFor(docBytes);
    // The PDF branch also runs for a document that keeps a parsed PdfDocument, as with encrypted
    // input, even when its raw bytes are not recognized as a PDF.
    if ((StringUtil.isPdf(docBytes) || (document.getPdfDocument() != null)) && documentSignatureType.isPdf()) {
      try {
        PdfDocument pdfDocument;
        if (document.getPdfDocument() != null) {
          pdfDocument = document.getPdfDocument();
        } else {
          pdfDocument = new PdfDocument(docBytes);
          // A process document without a signature page falls back to the org config, the same
          // source used when the hash was first computed.
          Integer signaturePage = document.getSignaturePage();
          if (signaturePage == null) {
            signaturePage = config.getSignaturePage();
          }
          byte[] docWithSig;
          try {
            docWithSig = pdfDocument.signDocument(signaturePage, document.getSigningDate(), document.getAnnotations(),
                document.getFormFields(), document.isFormFieldsReadOnly());
          } catch (IOException e) {
            throw serverErrorWithCause("Cannot parse pdf document for signature insertion after remote signing", e);
          }
          HashAlgorithm documentHashAlg;
          // The algorithm is looked up by name so that a new instance is used for the recomputed
          // digest.
          HashAlgorithm docHashAlg = document.getHashAlgorithm();
          if (docHashAlg == null) {
            documentHashAlg = new HashUtils();
          } else {
            try {
              documentHashAlg = HashAlgorithmRegistry.lookupHashAlgorithm(docHashAlg.getName());
            } catch (NoSuchAlgorithmException e) {
              throw serverErrorWithCause("Unknown hash algorithm '" + docHashAlg.getName() + "' of the remote signature", e);
            }
          }
          documentHashAlg.update(docWithSig);
          byte[] reEncodedHash = documentHashAlg.digest();
          // Any change in inputs since hashing, such as page, date, annotations or form fields,
          // gives a different digest and aborts as a server error.
          if (! Arrays.equals(reEncodedHash, document.getHash())) {
            Logger.logSevere("hash for signature : " + DeviceHashCodec.toHex(document.getHash()));
            Logger.logSevere("recalculated       : " + DeviceHashCodec.toHex(reEncodedHash));
            throw serverError("The re-calculated hash of pdf document '" + document.getDocumentName() + "' is different than the hash used for remote signature.");
          }
        }
        // The returned signature is written into the placeholder. The resulting bytes become the
        // signed document and are used as the signature content.
        pdfDocument.writeSignature(sigBytes);
        sigBytes = pdfDocument.getRawBytes();
        document.setSignature(sigBytes);
        String newDocName = buildSignedFileName(document.getDocumentName(), docSigFormat, document.getFileType());
        document.setSignatureFileName(newDocName);
        documentSigned = true;
      } catch (ParseException | PdfException e) {
        throw new RestException("Cannot insert signature in pdf document: " + e.getMessage(), e);
      }
    } else if (StringUtil.isXml(docBytes, null) && documentSignatureType.isXml()) {
      XmlElement contextNode;
      try {
        HashAlgorithm docHashAlg = document.getHashAlgorithm();
        HashAlgorithm documentHashAlg;
        if (docHashAlg == null) {
          documentHashAlg = new HashUtils();
        } else {
          documentHashAlg = HashAlgorithmRegistry.lookupHashAlgorithm(docHashAlg.getName());
        }
        contextNode = XmlParser.parse(docBytes);
        // The signature is rebuilt with the stored id, node name and id queues, so its serialized
        // bytes must equal the value stored as the hash.
        XmlSignature xmlSignature = createXmlSignature(contextNode, document.getXmlSignatureId(), document.getXmlNodeName(), document.getXmlQueues(), documentHashAlg, document.getSigningDate());
        byte[] contentToSign = xmlSignature.toBytes(true);
        boolean hasContentBeenModified = true;
        byte[] reEncodedHash;
        if (hasContentBeenModified) {
          reEncodedHash = contentToSign;
        } else {
          reEncodedHash = DigestEncoder.encode(contentToSign, xmlSignature.getHashAlgorithm());
        }
        if (! Arrays.equals(reEncodedHash, document.getHash())) {
          Logger.logSevere("hash in signature: " + DeviceHashCodec.toHex(document.getHash()));
          Logger.logSevere("re-calculated    : " + DeviceHashCodec.toHex(reEncodedHash));
          throw serverError("The re-calculated hash of xml document is different than the hash used for remote signature.");
        }
        X509Cert signingCert;
        byte[] signedHash;
        try {
          // The signer certificate and signature value are taken from entry 0 of the signed data
          // returned by the provider.
          AtsSignedData signedData = new AtsSignedData(sigBytes);
          signingCert = signedData.getCertificate(0);
          signedHash = signedData.getSignatureBytes(0);
        } catch (IOException e) {
          throw new RestException("Cannot extract signed hash or signers cert from signed data: " + e.getMessage(), e);
        }
        xmlSignature.setSignatureValue(signedHash, signingCert, null);
      } catch (Exception e) {
        throw new RestException("Cannot parse XML document: " + e.getMessage(), e);
      }
      // Write the XML element to a byte stream
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        contextNode.writeTo(writer);
        writer.close();
      }
      catch (Exception e) {
        Logger.logStackTrace(e);
      }
      sigBytes = os.toByteArray();
      document.setSignature(sigBytes);
      String newDocName = buildSignedFileName(document.getDocumentName(), docSigFormat, document.getFileType());
      document.setSignatureFileName(newDocName);
      documentSigned = true;
    } else {
      // For other documents the returned bytes are kept as a separate signature. documentSigned
      // stays false, so the original bytes are sent along to verification.
      document.setSignature(sigBytes);
      String newDocName = buildSignedFileName(document.getDocumentName(), docSigFormat, document.getFileType());
      document.setSignatureFileName(newDocName);
    }
    HttpContent signatureFile = new HttpContent(document.getSignedContent(), document.getSignedFileName());
    HttpContent documentFile = null;
    if (! documentSigned) {
      documentFile = new HttpContent(docBytes, document.getDocumentName());
    }
    Map<String, Object> verifyResult = checkSignatureResult(document, documentFile, signatureFile, ocspResponses, false, null, false, null, config);
    // The verification map must hold a Boolean under "sigcheckresult"; a missing entry fails on
    // unboxing.
    boolean valid = (Boolean) verifyResult.get("sigcheckresult");
    Logger.logInfo("Signature of '" + documentName + "' with orginal document name '" + document.getDocumentName() + "' is valid: " + valid);
    return valid;
  }
}
