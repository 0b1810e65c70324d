package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Service class collecting information about documents, e.g. for previews and for signature verification.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class DocumentInfoService {

  /**
   * Connection to access the database.
   */
  @Injected
  private Connection connection;
  @Injected
  private SessionContext service;
  @Injected
  private SignatureVerificationService verifier;
  /**
   * A cache mapping the hash code of a document byte array to the parsed PDF document, so that the same byte array
   * is parsed only once.
   */
  private Map<Integer, PdfDocument> documentCache;

  /**
   * Helper method, which retrieves a document for the given bytes from an internal cache.
   */
  public PdfDocument loadDocument(byte[] pdfBytes) throws ParseException, PdfException {
    if (documentCache == null) documentCache = new HashMap<>();

    PdfDocument result = documentCache.get(pdfBytes.hashCode());
    if (result == null)
      documentCache.put(pdfBytes.hashCode(), result = new PdfDocument(pdfBytes));
    return result;
  }

  /**
   * Helper method, which clears an internal cache for recently parsed PDF byte array.
   */
  public void clearCache() {
    if (documentCache == null) return;
    documentCache.values().forEach(PdfDocument::release);
    documentCache.clear();
  }

  /**
   * Helper method, which merges two {@code Map<String, Object>} structures into one. Entries already existing in the
   * first map will be overwritten by the second map.
   */
  private final void mergeMaps(Map<String, Object> target, Map<String, Object> toBeMerged) {
    target.putAll(toBeMerged);
  }

  /**
   * Collects the information about a document and cleans the cache of parsed PDFs afterwards.
   *
   * See {@link #collectDocumentInfo(BaseDocument, Number, Float)} for a detailed description of the input and output
   * parameters.
   */
  public Map<String, Object> getDocumentInfo(
      @NotNull BaseDocument doc,
      @Nullable Number pageNo,
      @Nullable Float previewScaleFactor
  ) {
    Map<String, Object> result = collectDocumentInfo(doc, pageNo, previewScaleFactor);
    clearCache();

    return result;
  }

  /**
   * Collects the information about a document.
   *
   * @param doc The document to be described.
   * @param pageNo The page number of the page to be rendered as preview, or {@code null}, if no preview should be
   *   rendered.
   * @param previewScaleFactor The scaling factor for a PDF preview; 3.0 is used, if it is {@code null} or negative.
   * @return A map containing information about the document, including a rendered preview.
   */
  public Map<String, Object> collectDocumentInfo(
      @NotNull BaseDocument doc,
      @Nullable Number pageNo,
      @Nullable Float previewScaleFactor
  ) {
    Objects.requireNonNull(doc, "Cannot get document information. Signed document instance is null.");
    Pair<String, byte[]> nb = doc.getDocumentData();
    byte[] fileContentBytes = nb.getSecond();
    String filename = nb.getFirst();
    Logger.logSevere("Get document information for '" + filename + "'.");

    Map<String, Object> result = new HashMap<>();

    // Compute and read the MIME type based on the filename.
    putFileInfo(result, doc);

    if (StringUtil.isPdf(fileContentBytes)) {
      try {
        Map<String, Object> pdfInfo = describeDocument(loadDocument(fileContentBytes), false);
        mergeMaps(result, pdfInfo);
      } catch (ParseException | PdfException ex) {
        Logger.logStackTrace(ex);
      }
    }

    if (pageNo != null) {
      Map<String, Object> pagePreviewInfo = getPagePreview(fileContentBytes, pageNo, previewScaleFactor);
      mergeMaps(result, pagePreviewInfo);
    }

    return result;
  }

  /**
   * Collects the information about a document and the result of its signature verification, including the
   * annotations and form fields of each PDF revision.
   *
   * @param augDoc The signed document, which may be augmented.
   * @param verifOpts The verification options.
   */
  @NotNull
  public Map<String, Object> getVerificationInfo(BaseDocument augDoc, VerifyOptions verifOpts)
      throws SQLException, RestException, ServiceException {
    Objects.requireNonNull(augDoc, "Cannot get document verification information. Signed document instance is null.");
    Pair<String, byte[]> nb = augDoc.getSignedFile();
    byte[] fileContentBytes = nb.getSecond();
    String filename = nb.getFirst();
    boolean isAugmentedDoc = augDoc.isAugmented();
    Logger.logSevere("Get document information for '" + filename + "' for verification.");

    Map<String, Object> result = new HashMap<>();

    // Compute and read the MIME type based on the filename.
    putFileInfo(result, augDoc);

    if (StringUtil.isPdf(fileContentBytes)) { // PDF
      try {
        PdfDocument pdf = loadDocument(fileContentBytes);
        Map<String, Object> pdfInfo = describeDocument(pdf, true);
        mergeMaps(result, pdfInfo); // Display information about the document, not just its signatures.

        Map<String, Object> sigCheck;
        if (pdf.getSignatureCount() <= 0 && !isAugmentedDoc) {
          // Unsigned and not augmented: no signature verification is needed.
          sigCheck = new HashMap<>();
          sigCheck.put("sigfilename", filename);
          sigCheck.put("versioncheckresult", true);
        } else {
          if (isAugmentedDoc) {
            HttpContent sigdata = new HttpContent(fileContentBytes, filename);
            HttpContent augmentedDocData = new HttpContent(
                augDoc.getAugmentedData(), augDoc.getAugmentedFileName()
            );

            sigCheck = verifier.verifySignature(null, sigdata, augmentedDocData, (byte[][]) null, verifOpts);
          } else {
            HttpContent sigdata = new HttpContent(fileContentBytes, filename);
            sigCheck = verifier.verifySignature(null, null, sigdata, (byte[][]) null, verifOpts);
          }
        }

        // Count the signatures and group them by PDF version
        int numberOfSigs = 0;
        Map<Integer, Map<String, Object>> signersByPdfVersion = new HashMap<>();

        if (sigCheck.containsKey("signerslist")) {
          List<Map<String, Object>> signers = MapUtils.getList(sigCheck, "signerslist");
          numberOfSigs = signers.size();

          // Parse the signers list result so the signers can be identified by the PDF version.
          for (Map<String, Object> s : signers) {
            Integer pdfVersion = MapUtils.getInteger(s, "pdfdocumentversion");
            // Associate signers from signerslist by PDF version (pdfdocumentversion)
            if (NumberUtil.toInt(pdfVersion, -1) >= 0)
              signersByPdfVersion.put(pdfVersion, s);
            else
              signersByPdfVersion.put(pdf.getRevisionCount() - 1, s);
          }
        }

        List<Map<String, Object>> verificationInfo = new ArrayList<>();

        for (PdfRevision rev : pdf) {
          // Prepare map for annotations found for one version
          int version = rev.getIndex();
          Map<String, Object> verInfo = new HashMap<>();

          Map<String, Object> verAllSig = signersByPdfVersion.get(version);
          if (verAllSig != null)
            verInfo.putAll(verAllSig);

          PdfAnnotationLists prop = rev.getAnnotationLists();
          List<Map<String, Object>> verSimpleSigs = new ArrayList<>();   // simplesigs
          for (PdfDictionary dict : prop.getSignatureAnnots()) {
            Map<String, Object> ssData = new HashMap<>();
            ssData.put("signer", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Signer")), ""));
            ssData.put("signdate", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_SignDate")), ""));
            ssData.put("content", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Content")), ""));
            ssData.put("page", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Page")), ""));
            verSimpleSigs.add(ssData);
          }
          if (!verSimpleSigs.isEmpty())
            verInfo.put("simplesigs", verSimpleSigs);

          List<Map<String, Object>> verAnnotations = new ArrayList<>();  // annotations
          for (PdfDictionary dict : prop.getSignatures()) {
            Map<String, Object> ssData = new HashMap<>();
            if (dict.hasKey("Prop_ModUpdate"))
              ssData.put("updated", Boolean.TRUE.toString());
            else
              ssData.put("added", Boolean.TRUE.toString());
            ssData.put("name", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Name")), ""));
            ssData.put("type", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Type")), ""));
            ssData.put("page", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Page")), ""));
            ssData.put("date", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Date")), ""));
            verAnnotations.add(ssData);
          }
          if (!verAnnotations.isEmpty())
            verInfo.put("annotations", verAnnotations);

          List<Map<String, Object>> verFormFields = new ArrayList<>();  // formfields
          for (PdfDictionary dict : prop.getFields()) {
            Map<String, Object> ssData = new HashMap<>();
            if (dict.hasKey("Prop_ModUpdate"))
              ssData.put("updated", Boolean.TRUE.toString());
            else
              ssData.put("added", Boolean.TRUE.toString());
            ssData.put("name", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Name")), ""));
            ssData.put("name_tu", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_NameTU")), ""));
            ssData.put("value", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Value")), ""));
            ssData.put("page", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Page")), ""));
            ssData.put("date", Objects.toString(PdfValue.stringOf(dict.getObject("Prop_Date")), ""));
            verFormFields.add(ssData);
          }
          if (!verFormFields.isEmpty())
            verInfo.put("formfields", verFormFields);

          verificationInfo.add(verInfo);
        }

        sigCheck.put("versionlist", verificationInfo);

        result.put("sigcheck", sigCheck);
        result.put("numberofsigs", numberOfSigs);
        result.put("numberofsimplesigs", pdf.getSimpleSignatureCount());
        result.put("pdfencrypted", pdf.isEncrypted());
        result.put("numberofpages", pdf.getPageCount());
      } catch (PdfException pdfEx) {
        Logger.logStackTrace(pdfEx);
        result.put("pdfencrypted", Boolean.TRUE);
        result.put("pdfencryptionuserpwdmissing", pdfEx.getCode() == 1000);
        result.put("pdfencryptionnotsupported", pdfEx.getCode() == 1000);
      } catch (Exception ex) {
        Logger.logStackTrace(ex);
        result.put("error", ex.getMessage());
      }
    } else if (StringUtil.isXml(fileContentBytes, null)) {
      HttpContent xmlSigData = new HttpContent(fileContentBytes, filename);
      Map<String, Object> sigCheck = verifier.verifySignature(null, null, xmlSigData, (byte[][]) null, verifOpts);
      int numberOfSigs = CollectionUtils.size((Collection<?>) MapUtils.getList(sigCheck, "signerslist"));
      result.put("sigcheck", sigCheck);
      result.put("numberofsigs", numberOfSigs);
      result.put("numberofsimplesigs", 0);
    } else if (MimeTypeResolver.detectImageType(fileContentBytes) == 0) {
      try {
        Map<String, Object> sigCheck;
        int numberOfSigs = 0;
        if (isAugmentedDoc) {
          HttpContent unSignedDocData = new HttpContent(fileContentBytes, filename);
          HttpContent augmentedDocData = new HttpContent(
              augDoc.getAugmentedData(), augDoc.getAugmentedFileName()
          );

          sigCheck = verifier.verifySignature(null, unSignedDocData, augmentedDocData, (byte[][]) null, verifOpts);
          numberOfSigs = 1;
        } else {
          AtsSignedData cms = new AtsSignedData(fileContentBytes);
          numberOfSigs = cms.getSignerInfoCount();

          HttpContent cmsData = new HttpContent(fileContentBytes, filename);
          sigCheck = verifier.verifySignature(null, null, cmsData, (byte[][]) null, verifOpts);
        }

        result.put("numberofsigs", numberOfSigs);
        result.put("sigcheck", sigCheck);
      } catch (Exception ex) {
        Logger.logStackTrace(ex);
        result.put("error", ex.getMessage());
      }
    } else {  // Unverified or detached signature
      HttpContent origDoc = new HttpContent(augDoc.getOriginalData(), augDoc.getOriginalFileName());
      HttpContent augDoc2 = new HttpContent(
          augDoc.getAugmentedData(), augDoc.getAugmentedFileName()
      );

      Map<String, Object> sigCheck = verifier.verifySignature(null, origDoc, augDoc2, (byte[][]) null, verifOpts);
      List<?> signersList = (List<?>) sigCheck.get("signerslist");
      if (signersList != null)
        result.put("numberofsigs", signersList.size());
      result.put("sigcheck", sigCheck);
      result.put("augmentedSig", sigCheck.get("augmentedSig"));
    }

    clearCache();
    return result;
  }

  /**
   * Adds generic information about the file to the result map, including the MIME type and basic document dimensions.
   *
   * @param result The result map to be modified
   * @param doc The base document containing the file contents to be analyzed
   */
  private final void putFileInfo(Map<String, Object> result, BaseDocument doc) {
    Pair<String, byte[]> nb = doc.getDocumentData();
    byte[] fileContentBytes = nb.getSecond();
    String filename = nb.getFirst();

    String mimeType = MimeUtil.getMimeType(filename);
    if (mimeType.equals("binary/octet-stream")) {
      mimeType = "text/plain";
    }

    long length = fileContentBytes == null ? 0 : fileContentBytes.length;

    result.put("name", filename);
    result.put("fileending", FileNameUtils.getExtension(filename, "").toUpperCase());
    result.put("filesize", length);
    result.put("formfields", null);
    result.put("numberofpages", 1);
    result.put("mimetype", mimeType);
    result.put("pageno", 1);
    result.put("numberofsigs", 0);
    result.put("numberofsimplesigs", 0);
    result.put("sigcheck", null);
    result.put("mimetypepage", mimeType);
    result.put("type", "binary");

    if (StringUtil.isPdf(fileContentBytes)) {
      result.put("type", "pdf");
    } else if (StringUtil.isXml(fileContentBytes, null)) {
      result.put("type", "xml");
    } else if (MimeTypeResolver.detectImageType(fileContentBytes) != -1) {
      result.put("type", "image");
    } else if (StringUtil.isTextContent(fileContentBytes, "UTF-8", 2000)) {
      result.put("type", "text");
    }
  }

  /**
   * Creates a preview for the page with the given index. If the document is not a supported document type (neither
   * PDF, nor an image or text content), an empty result map is returned.
   *
   * @param fileContentBytes The byte array containing the file contents.
   * @param pageNo The page number of the page to be rendered.
   * @param previewScaleFactor The scaling factor for a PDF preview; 3.0 is used, if it is {@code null} or negative.
   *
   * @return A map containing dimension information about the rendered preview and the encoded image data.
   */
  @NotNull
  private final Map<String, Object> getPagePreview(byte[] fileContentBytes, @NotNull Number pageNo, @Nullable Float
      previewScaleFactor) {
    if (StringUtil.isPdf(fileContentBytes)) {
      return renderPdfPreview(fileContentBytes, pageNo, previewScaleFactor);
    } else if (MimeTypeResolver.detectImageType(fileContentBytes) != -1) {
      return renderImagePreview(fileContentBytes, pageNo, previewScaleFactor);
    } else if (StringUtil.isTextContent(fileContentBytes, "UTF-8", 2000)) {
      return Collections.singletonMap(
          "document",
          new String(Base64Util.encode(fileContentBytes, false), StandardCharsets.UTF_8)
      );
    }

    return Collections.emptyMap();
  }

  /**
   * Renders an image file as encoded JPEG file, scaled down if it is wide.
   */
  @NotNull
  private final Map<String, Object> renderImagePreview(
      byte[] datenblock,
      @NotNull Number pageno,
      @Nullable Float scalingFactorInput
  ) {
    Map<String, Object> result = new HashMap<>();

    try {
      JAIImage jaiImgDoc = null;
      int type = MimeTypeResolver.detectImageType(datenblock);

      if (type == 0 || type == 6) {
        jaiImgDoc = ImageLoader.load(datenblock);
        result.put("numberofpages", jaiImgDoc.getPageCount());
      } else {
        jaiImgDoc = ImageLoader.load(datenblock);
        result.put("numberofpages", 1);
      }

      result.put("pageno", pageno);
      RenderedImage img = jaiImgDoc.getPage(pageno.intValue());

      if (img != null) {
        // Image types with several pages are converted before encoding.
        if (type == 0 || type == 6)
          img = Base64Codec.normalize(img);

        result.put("width", img.getWidth());
        result.put("height", img.getHeight());
        result.put("renderedwidth", (float) img.getWidth());
        result.put("renderedheight", (float) img.getHeight());
        result.put("scalingfactor", 1.0f);

        // Images wider than 600 pixels are scaled down to a width of 500 pixels.
        float targetWidth = 500;
        if (img.getWidth() > 600) {
          float scalingFactor = targetWidth / img.getWidth();
          img = Base64Codec.scale(img, scalingFactor, true);
          result.put("renderedwidth", (float) img.getWidth());
          result.put("renderedheight", (float) img.getHeight());
          result.put("scalingfactor", scalingFactor);

          result.put("page", Base64Codec.toBase64Jpeg(img));
        } else {
          result.put("page", Base64Codec.toBase64Jpeg(img));
        }

        result.put("mimetypepage", "image/jpeg");
      } else {
        Logger.logWarning("Could not parse and render of image document page " + pageno + " for preview.");
      }
    } catch (Exception ex) {
      Logger.logStackTrace(ex);
      result.put("error", ex.getMessage());
    }

    return result;
  }

  /**
   * Renders a PDF document page as encoded, scaled JPEG file.
   */
  @NotNull
  private final Map<String, Object> renderPdfPreview(
      byte[] fileContentBytes,
      @NotNull Number pageNo,
      @Nullable Float previewScaleFactor
  ) {
    Map<String, Object> result = new HashMap<>();

    try {
      PdfDocument doc = loadDocument(fileContentBytes);
      result.put("numberofpages", doc.getPageCount());
      result.put("pageno", pageNo);
      result.put("width", doc.getWidth());
      result.put("height", doc.getHeight());

      result.put("renderedwidth", 0f);
      result.put("renderedheight", 0f);

      // The default scaling factor is 3.0, if none or a negative one is given.
      float scalingFactor = previewScaleFactor == null ? 3.0f : previewScaleFactor.floatValue();
      if (scalingFactor < 0) scalingFactor = 3.0f;

      result.put("scalingfactor", scalingFactor);

      int pageIndex = Math.min(pageNo.intValue(), doc.getPageCount() - 1);
      pageIndex = pageIndex < 0 ? 0 : pageIndex;
      PdfPage page = doc.getPage(pageIndex);

      if (page != null) {
        float pdfPageWidth = page.getWidth();
        float pdfPageHeight = page.getHeight();

        // Create an image and render the page into it.
        result.put("mimetypepage", "image/jpeg");

        PdfPageRenderer renderer = new PdfPageRenderer(doc);
        try {
          BufferedImage img = renderer.renderPageWithOptions(pageIndex, scalingFactor, true);

          if (img != null) {
            result.put("page", Base64Codec.toBase64Jpeg(img));
            result.put("width", pdfPageWidth);
            result.put("height", pdfPageHeight);
            result.put("renderedwidth", (float) img.getWidth());
            result.put("renderedheight", (float) img.getHeight());
          } else {
            Logger.logWarning("Could not parse and render PDF document page " + pageIndex + " for preview.");
          }
        } finally {
          renderer.close();
        }
      }

      // Remove the parsed document from the cache and release it.
      documentCache.remove(fileContentBytes.hashCode());
      doc.release();
      return result;
    } catch (PdfException pdfEx) {
      Logger.logStackTrace(pdfEx);
      result.put("pdfencrypted", Boolean.TRUE);
      result.put("pdfencryptionuserpwdmissing", pdfEx.getCode() == 1000);
      result.put("pdfencryptionnotsupported", pdfEx.getCode() == 1000);
    } catch (Exception ex) {
      Logger.logStackTrace(ex);
      result.put("error", ex.getMessage());
    }

    return result;
  }


  /**
   * Extracts information about already existing signatures, page dimensions, form fields and, if applicable, the
   * portfolio ID, transaction ID, document ID and signature hashes.
   *
   * @param pdf The parsed PDF document, for which information should be extracted.
   * @param augmentedPdf {@code true}, if the extended document information should be extracted as well.
   */
  @NotNull
  private final Map<String, Object> describeDocument(
      PdfDocument pdf,
      boolean augmentedPdf
  ) throws ParseException, PdfException {
    WorkflPortfolio portfolio = null;

    if (pdf == null)
      return Collections.emptyMap();

    Map<String, Object> result = new HashMap<>();
    result.put("pdfencrypted", pdf.isEncrypted());
    result.put("numberofpages", pdf.getPageCount());
    result.put("numberofsigs", pdf.getSignatureCount()); // Digital signatures
    result.put("numberofsimplesigs", pdf.getSimpleSignatureCount());
    result.put("sigcheck", null);
    result.put("pagedimensions",
        pdf.getPageDimensions().stream().map(FloatSize::asMap).collect(Collectors.toList()));

    // Retrieve information about the empty signature formfields
    Map<String, Object> sigFormfields = new LinkedHashMap<>();
    for (PdfSubtypeField ff : pdf.getEmptySignatureFields()) {
      try {
        String name = ff.getFieldName();
        Map<String, Object> ffprop = new HashMap<>();
        ffprop.put("name", name);
        ffprop.put("page", ff.getPage());
        ffprop.put("rect", ff.getRect().asList());

        if (sigFormfields.containsKey(name))
          Logger.logWarning("The map with all empty signature formfields " + "already contains a signature formfield " +
              "with name '" + name + "'.");

        sigFormfields.put(name, ffprop);
      } catch (Exception ex) {
        Logger.logStackTrace(ex);
        result.put("error", ex.getMessage());
      }
    }
    result.put("sigformfields", sigFormfields);

    // Retrieve information about all named form fields.
    Map<String, Object> allFormfields = new LinkedHashMap<>();
    for (PdfFormField ff : pdf.getFormFields()) {
      try {
        String name = ff.getFieldName();

        if (name == null) {
          Logger.logWarning("Formfield does not have a name. " + "Skip the formfield as it cannot be addressed.");
          continue;
        }

        Map<String, Object> ffprop = new HashMap<>();
        ffprop.put("name", name);
        ffprop.put("page", ff.getPage());
        ffprop.put("rect", ff.getRect().asList());
        ffprop.put("type", ff.getFieldType());
        ffprop.put("hasvalue", ff.hasValue());
        ffprop.put("setvalue", ff.getSetValue());
        ffprop.put("value", ff.getValue());
        ffprop.put("virtual", Boolean.FALSE);

        if (ff instanceof AnnotationStateUtil)
          ffprop.put("buttontype", ((AnnotationStateUtil) ff).getButtonType());
        else if (ff instanceof PdfComboBoxField)
          ffprop.put("multiline", ((PdfComboBoxField) ff).getFullName());
        else if (ff instanceof OptionsFormField) {
          List<OptionPair<String, String>> l = ((OptionsFormField) ff).getOptions();
          if (!l.isEmpty()) {
            List<Map<String, Object>> options = new ArrayList<>(l.size());
            for (OptionPair<String, String> option : l) {
              Map<String, Object> om = new HashMap<>();
              om.put("value", option.getValue());
              om.put("displayValue", option.getDisplayValue());
              options.add(om);
            }
            ffprop.put("options", options);
          }
        } else if (ff instanceof PdfSubtypeField)
          ffprop.put("ispdfsigff", Boolean.TRUE);

        String nameWithPage = name + "@p" + ff.getPage();

        if (allFormfields.containsKey(nameWithPage))
          Logger.logWarning("The map with all formfields " + "already contains a formfield with name '" + nameWithPage
              + "'.");

        allFormfields.put(nameWithPage, ffprop);
      } catch (Exception ex) {
        Logger.logStackTrace(ex);
        result.put("error", ex.getMessage());
      }
    }
    result.put("formfields", allFormfields);

    if (augmentedPdf) {
      // Scan the Info dictionaries of the revisions for the transaction ID and the portfolio ID.

      PdfRevisionList pdfRevList = pdf.getRevisions();
      String transactionId = null;
      Long portfolioId = null;

      for (PdfRevision r : pdfRevList) {
        PdfDictionary xref = r.getTrailer();
        if (xref != null) {
          PdfDictionary infoDict = (PdfDictionary) xref.getObject("Info");

          if (infoDict != null) {
            for (String xrefName : infoDict.getKeyNames()) {
              if (xrefName.startsWith("SecSignSP-TAN-")) {
                String[] xrefNameParts = xrefName.split("-");

                if ((xrefNameParts != null) && (xrefNameParts.length >= 3))
                  portfolioId = Long.valueOf(xrefNameParts[2]);

                transactionId = PdfValue.stringOf(infoDict.getObject(xrefName));
                break;
              }
            }
          }
        }

        if (portfolioId != null)
          break;
      }

      Map<String, Object> extDocInfo = new HashMap<>();

      if (pdf.getDocumentId() != null)
        extDocInfo.put("pdfdocid", DeviceHashCodec.encode(pdf.getDocumentId()));
      else extDocInfo.put("pdfdocid", null);

      extDocInfo.put("portfolioid", portfolioId);
      extDocInfo.put("transactionid", transactionId);

      if (portfolioId != null) {
        portfolio = new WorkflPortfolio();
        portfolio.setId(portfolioId);
        portfolio.setClientId(service.getOrgId());

        // Check database to see if portfolio exists
        boolean portfolioExists = false;
        try {
          long cnt = DaoFactory.getDao(PortfolioMapper.class).count(portfolio,
              connection);
          portfolioExists = cnt > 0;
        } catch (SQLException e) {
          Logger.logStackTrace(e);
        }
        extDocInfo.put("portfolioexists", portfolioExists);
      } else {
        extDocInfo.put("portfolioexists", Boolean.FALSE);
      }

      List<Map<String, Object>> sighashes = new ArrayList<>();
      try {
        SignatureSource signSrc = SignatureSourceFactory.create(pdf.getContent(), null, false);
        int numberSigs = signSrc.getSignatureCount();

        // retrieve and prepare signature hash values
        for (int i = 0; i < numberSigs; i++) {
          byte[] digest = signSrc.getDigest(i);
          String alg = signSrc.getDigestAlgorithm(i).getName();
          Date stime = signSrc.getSigningTime(i);

          Map<String, Object> docDigest = new HashMap<>();
          docDigest.put("hash", DeviceHashCodec.encode(digest));
          docDigest.put("alg", alg);
          docDigest.put("sigtime", stime);
          docDigest.put("signerindex", i);

          sighashes.add(docDigest);
        }
      } catch (Exception ex) {
        if (ex instanceof PdfSignatureException) {
          int reason = ((PdfSignatureException) ex).getReason();
          if (reason != -9)
            Logger.logStackTrace(ex);
        } else
          Logger.logStackTrace(ex);
      }

      extDocInfo.put("sighashes", sighashes);

      result.put("extdocinfo", extDocInfo);
    }

    return result;
  }
}
