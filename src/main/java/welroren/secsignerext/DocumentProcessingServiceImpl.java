/*
 * Connects signature-portal documents to an AI server configured per organization: it stores and
 * deletes classification templates, classifies a document or saves its text as a vector, runs OCR
 * on uploaded files and answers prompt searches. Public methods check a right, the input or the
 * org's AI licence before any request. They then build the server URL from the org config and post
 * JSON or multipart bytes through postToAiServer, which funnels into executeRequest. Document text
 * comes from local extraction and falls back to the server's OCR endpoint via renderTemplate when
 * nothing is extracted. Two session caches hold classification results keyed by document text and
 * OCR text keyed by a hash of the bytes; saving a vector or deleting templates empties the
 * classification cache.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.DocClassType;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflowConf;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class DocumentProcessingServiceImpl implements DocumentProcessingService
{
  /**
   * Session of the caller: it supplies the user name for the 403 messages, the org id wherever no
   * org is passed in, and the scope of both session caches.
   */
  @Injected
  private SessionContext currentUser;

  @Injected
  private WorkflowConfigService orgConfigService;

  @Injected
  private DocClassTypeService docClassTypeService;

  /**
   * Used only by getUserRole for the sysadmin membership check.
   */
  @Injected
  private Connection connection;

  @Injected
  private DataPermissionChecker permissionChecker;

  /**
   * Stores a template on the AI server. The template's bytes and name are wrapped in a new
   * WorkflDocument, and its type id is resolved to a DocClassType whose type name goes into the
   * payload. The request goes to the org's /document/save with isClassTemplate true and the
   * template's own id. A server error code comes back as RestException, and unlike the classify
   * paths a failed licence check is thrown here, not turned into null.
   */
  @Override
  public void saveTemplate(@NotNull DocClassTemplate docClassTemplate, @NotNull Long orgId) throws RestException
  {
    Objects.requireNonNull(docClassTemplate, "DocumentProcessingServerServiceImpl.saveClassificationTemplateToAIServer() - DocClassTemplate must not be null.");
    Objects.requireNonNull(orgId, "DocumentProcessingServerServiceImpl.saveClassificationTemplateToAIServer() - OrgId must not be null.");

    // The right is checked before the licence, so a caller without it gets 403 before any config
    // lookup.
    if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate"))
    {
      throw new RestException("User " + currentUser.getUserName() + " is not allowed to create document classification templates", 403);
    }

    orgConfigService.verifyAiServerLicence(orgId);

    WorkflDocument requestTemplate = new WorkflDocument();
    requestTemplate.setDocumentBytes(docClassTemplate.getDocument());
    requestTemplate.setDocumentName(docClassTemplate.getDocumentName());

    Long docClassTypeId = docClassTemplate.getTemplateType();
    DocClassType docClassType = docClassTypeService.getDocClassType(docClassTypeId);

    WorkflowConf orgConf = orgConfigService.getConfig(orgId);
    String templateSaveUrl = orgConf.getAiServerUrl() + "/document/save";

    saveTemplateDocument(docClassTemplate.getId(), docClassType, requestTemplate, templateSaveUrl);
  }

  /**
   * Removes templates on the AI server by id, using the session user's org rather than a passed
   * one. Null or empty ids are refused before the right is even checked.
   */
  @Override
  public void deleteTemplates(@NotNull Collection<Long> docClassTemplateIds) throws RestException
  {
    if (CollectionUtils.isEmpty(docClassTemplateIds))
    {
      throw new RestException("The provided list of classification template IDs is null or empty.");
    }

    if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate"))
    {
      throw new RestException("User " + currentUser.getUserName() + " is not allowed to delete document classification templates", 403);
    }

    orgConfigService.verifyAiServerLicence(currentUser.getOrgId());

    WorkflowConf orgConf = orgConfigService.getConfig(currentUser.getOrgId());
    String templateDeleteUrl = orgConf.getAiServerUrl() + "/document/delete";

    // send request/response to AI-Server
    Map<String, Object> requestMap = new HashMap<>();
    // For ids 4 and 9 the JSON body holds the single key classificationTemplateIdsSet with both
    // ids.
    requestMap.put("classificationTemplateIdsSet", docClassTemplateIds);

    String requestString = JsonWriter.write(requestMap);
    byte[] postData = requestString.getBytes(StandardCharsets.UTF_8);

    try
    {
      String response = postToAiServer(postData, templateDeleteUrl, "application/json");
      // An empty response body counts as success; only a non-empty body is parsed and checked for
      // an error code.
      if (!response.isEmpty())
      {
        JsonObject jo = JsonParser.parse(response);
        if (checkAiServerError(jo))
        {
          throw new RestException("Failed to delete classification templates from AI-Server: " + jo.get("message"));
        }
      }
      // Classification results cached for this session may refer to templates that are now gone,
      // so the whole cache is emptied after a successful delete.
      getClassificationCache().clearAll();
    }
    catch (IOException | JsonParseException e)
    {
      throw new RestException("Failed to delete documents from AI-Server", e);
    }
  }

  /**
   * Template path of requestClassificationMatches, which always returns null when isClassTemplate
   * is true; the value is dropped here.
   */
  private final void saveTemplateDocument(Long templateId, DocClassType docClassType, SignDocument templateDocument, String templateSaveUrl) throws RestException
  {
    requestClassificationMatches(docClassType, templateDocument, true, templateId, templateSaveUrl);
  }

  /**
   * Classifies a document against the org's stored templates via /document/classify. It returns
   * null without throwing when the licence check fails, when the server sends an empty reply, or
   * when the request or parsing fails inside classifyWithCache. A server error code still arrives
   * as RestException from parseClassificationResults.
   */
  @Nullable
  @Override
  public List<ClassificationResponse> listTemplates(@NotNull SignDocument signDocument, @NotNull Long orgId) throws RestException
  {
    Objects.requireNonNull(signDocument, "DocumentProcessingServerServiceImpl.classifyDocument() - WorkflowDocument must not be null.");
    Objects.requireNonNull(orgId, "DocumentProcessingServerServiceImpl.classifyDocument() - OrgId must not be null.");

    try
    {
      orgConfigService.verifyAiServerLicence(orgId);
    }
    catch (RestException e)
    {
      Logger.logStackTrace(e);
      return null;
    }

    // Post document to AI server using the OrgConfig for this organization ONLY
    // call classify endpoint
    WorkflowConf orgConf = orgConfigService.getConfig(orgId);
    String documentSaveUrl = orgConf.getAiServerUrl() + "/document/classify";

    // get Classifications
    return classifyWithCache(signDocument, documentSaveUrl);
  }

  /**
   * Saves an untyped, non-template document to /document/save and returns the vector id the server
   * assigns. A failed licence check yields null. An id of zero or below, a server error code, and
   * transport or parse failures all become RestException.
   */
  @Nullable
  @Override
  public Long getTemplateId(@NotNull SignDocument signDocument, @NotNull Long orgId) throws RestException
  {
    Objects.requireNonNull(signDocument, "DocumentProcessingServerServiceImpl.vectorizeDocument() - WorkflowDocument must not be null.");
    Objects.requireNonNull(orgId, "DocumentProcessingServerServiceImpl.vectorizeDocument() - OrgId must not be null.");

    try
    {
      orgConfigService.verifyAiServerLicence(orgId);
    }
    catch (RestException e)
    {
      Logger.logStackTrace(e);
      return null;
    }

    // Post document to AI server using the OrgConfig for this organization ONLY
    // call save endpoint
    WorkflowConf orgConf = orgConfigService.getConfig(orgId);
    String documentSaveUrl = orgConf.getAiServerUrl() + "/document/save";

    // get text for the document (either directly to text or via ocr on the ai-server)
    String documentText = buildDocumentText(signDocument);

    // send request/response to AI-Server
    Map<String, Object> requestMap = buildClassificationPayload(signDocument.getDocumentName(), documentText, null, false, null);

    String requestString = JsonWriter.write(requestMap);
    byte[] postData = requestString.getBytes(StandardCharsets.UTF_8);

    try
    {
      String response = postToAiServer(postData, documentSaveUrl, "application/json");
      DocumentVector documentVector = parseVectorResponse(response);
      Long docVectorId = documentVector.getDocumentVectorId();
      // A value such as 0 or -1 is rejected here, before the cache is cleared, so the cache stays
      // untouched on this failure.
      if (docVectorId <= 0)
      {
        throw new RestException("Invalid document vector ID. Vector ID can never be negative. Current value: " + docVectorId);
      }
      // Earlier cached classifications are dropped so that later classify calls ask the server
      // again now that a new vector exists.
      getClassificationCache().clearAll();
      return documentVector.getDocumentVectorId();
    }
    catch (IOException e)
    {
      throw new RestException("Failed to save document to AI-Server", e);
    }
    catch (JsonParseException e)
    {
      throw new RestException("Error while parsing the response from the AI-Server", e);
    }
  }

  /**
   * Returns the text of an uploaded file from the org's /ocr endpoint and reuses earlier results
   * for identical bytes within the session. A failed licence check returns an empty string instead
   * of throwing, and through buildDocumentText that empty string also becomes the document text
   * for the classify and save paths.
   */
  @Override
  @NotNull
  public String renderTemplate(@NotNull HttpContent fileContent) throws RestException
  {
    Objects.requireNonNull(fileContent, "Uploaded file must not be null.");
    try
    {
      orgConfigService.verifyAiServerLicence(currentUser.getOrgId());
    }
    catch (RestException e)
    {
      Logger.logStackTrace(e);
      return "";
    }

    byte[] bytes = fileContent.getBytes();
    // A cache hit returns before any config lookup or request. The key is Arrays.hashCode of the
    // bytes, so the same content under another file name also hits.
    String interpretedText = getCachedVectorText(bytes);
    if (interpretedText != null)
    {
      return interpretedText;
    }

    WorkflowConf orgConf = orgConfigService.getConfig(currentUser.getOrgId());
    String ocrUrl = orgConf.getAiServerUrl() + "/ocr";

    try
    {
      // The current milliseconds make the boundary differ per request; the same string must appear
      // both in the body and in the Content-Type header built below.
      String boundary = "----OCRBoundary" + System.currentTimeMillis();

      byte[] body = buildMultipartBody(bytes, fileContent.getFileName(), boundary);
      String contentType = "multipart/form-data; boundary=" + boundary;
      String ocrResult = postToAiServer(body, ocrUrl, contentType);

      // Only a successful reply is cached; an IOException skips this step and nothing is stored.
      cacheVectorText(bytes, ocrResult);
      return ocrResult;
    }
    catch (IOException e)
    {
      throw new RestException("Failed to get text for document from AI-Server via OCR", e);
    }
  }

  /**
   * Sends a prompt plus the caller's role to /document/getClosestChunksFromDB and returns the
   * server's reply text unparsed. An empty prompt is a 400, and a failed licence check yields an
   * empty string.
   */
  @Override
  @NotNull
  public String buildPrompt(@NotNull String prompt) throws RestException
  {
    if (StringUtil.isNullOrEmpty(prompt))
    {
      throw new RestException("Failed to query SP manual for information - the passed text is empty", 400);
    }

    try
    {
      orgConfigService.verifyAiServerLicence(currentUser.getOrgId());
    }
    catch (RestException e)
    {
      Logger.logStackTrace(e);
      return "";
    }

    WorkflowConf orgConf = orgConfigService.getConfig(currentUser.getOrgId());
    String chunkSearchURL = orgConf.getAiServerUrl() + "/document/getClosestChunksFromDB";

    String userRole = getUserRole();

    // send request/response to AI-Server
    Map<String, Object> requestBody = new HashMap<>();
    requestBody.put("chunk", prompt);
    requestBody.put("role", userRole);

    String json = JsonWriter.write(requestBody);
    byte[] data = json.getBytes(StandardCharsets.UTF_8);

    try
    {
      return postToAiServer( data, chunkSearchURL, "application/json");
    }
    catch (IOException e)
    {
      throw new RestException("Failed to get SP manual information", e);
    }
  }

  /**
   * Maps the session user's sysadmin membership to the fixed string "admin"; every other user is
   * sent as "user".
   */
  private final String getUserRole()
  {
    boolean isSysAdmin = UserRoleUpdater.isSysAdminMember(currentUser, connection);

    if (isSysAdmin)
    {
      return "admin";
    }
    else
    {
      return "user";
    }
  }

  /**
   * Builds a one-part multipart/form-data body by hand. It writes the opening boundary, part
   * headers naming the field file with the given file name, a blank line, the raw bytes, CRLF, and
   * then the closing boundary with two trailing dashes. Every line ends in CRLF as multipart
   * requires, and the part is always declared as application/pdf.
   */
  private static byte[] buildMultipartBody(byte[] fileContent, String fileName, String boundary) throws IOException
  {
    String lineBreak = "\r\n";
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    // first part - file
    outputStream.write(("--" + boundary + lineBreak).getBytes(StandardCharsets.UTF_8));
    outputStream.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + lineBreak).getBytes(StandardCharsets.UTF_8));
    outputStream.write(("Content-Type: application/pdf" + lineBreak + lineBreak).getBytes(StandardCharsets.UTF_8));
    outputStream.write(fileContent);
    // This CRLF separates the content bytes from the closing boundary line.
    outputStream.write(lineBreak.getBytes(StandardCharsets.UTF_8));

    // final boundary
    outputStream.write(("--" + boundary + "--" + lineBreak).getBytes(StandardCharsets.UTF_8));

    return outputStream.toByteArray();
  }

  /**
   * Extracts the text and posts it with the type name, template flag and template id, then reads
   * the reply by mode. For a template save, the reply is parsed only as a vector response so that
   * server error codes and malformed JSON surface as exceptions, and null is returned. Otherwise
   * the classification results are turned into pairs via ClassificationResponse::toPair. An empty
   * reply yields null in both modes.
   */
  @Nullable
  private final List<Pair<Long, Double>> requestClassificationMatches(DocClassType docClassType, SignDocument signDocument, Boolean isClassTemplate, Long docClassTemplateId, String documentCheckUrl) throws RestException
  {
    String documentText = buildDocumentText(signDocument);

    // send request/response to AI-Server
    Map<String, Object> requestMap = buildClassificationPayload(signDocument.getDocumentName(), documentText, docClassType.getTypeName(), isClassTemplate, docClassTemplateId);

    String requestString = JsonWriter.write(requestMap);
    byte[] postData = requestString.getBytes(StandardCharsets.UTF_8);

    try
    {
      String response = postToAiServer(postData, documentCheckUrl, "application/json");
      if (StringUtil.isNullOrEmpty(response))
      {
        return null;
      }
      if (Boolean.TRUE.equals(isClassTemplate))
      {
        parseVectorResponse(response);
        return null;
      }
      List<ClassificationResponse> classificationResponses = parseClassificationResults(response);
      return classificationResponses.stream().map(ClassificationResponse::toPair).collect(Collectors.toList());
    }
    catch (IOException e)
    {
      throw new RestException("Failed to save document to AI-Server", e);
    }
    catch (JsonParseException e)
    {
      throw new RestException("Error while parsing the response from the AI-Server", e);
    }
  }

  /**
   * Joins the text of every extracted token with a space after each, so paragraphs "Hello world"
   * and "Bye" give "Hello world Bye " with a trailing space. If nothing was extracted, the bytes
   * and name go through renderTemplate, which checks the licence and builds the OCR URL with the
   * session user's org, not with an org passed to the caller.
   */
  private final String buildDocumentText(SignDocument signDocument) throws RestException
  {
    ParagraphList paragraphList = TextExtractor.extractParagraphs(signDocument.getDocumentBytes());

    StringBuilder sb = new StringBuilder();
    for (Paragraph paragraph : paragraphList)
    {
      for (TextToken word : paragraph)
      {
        sb.append(word.getText());
        sb.append(' ');
      }
    }

    if (!StringUtil.isNullOrEmpty(sb.toString()))
    {
      return sb.toString();
    }
    else
    {
      HttpContent fileContent = new HttpContent(signDocument.getDocumentBytes(), signDocument.getDocumentName());
      return renderTemplate(fileContent);
    }
  }

  /**
   * Looks up classifications by the document's full text in the session cache before posting to
   * the classify URL. A cached empty list counts as a miss, so the empty list stored for an empty
   * reply does not stop the next call from asking the server again. Transport and parse failures
   * are logged and return null, but a RestException for a server error code is not caught and
   * propagates.
   */
  @Nullable
  private final List<ClassificationResponse> classifyWithCache(SignDocument signDocument, String documentCheckUrl) throws RestException
  {
    String documentText = buildDocumentText(signDocument);

    List<ClassificationResponse> classificationResponses = getCachedClassification(documentText);
    if (CollectionUtils.isNotEmpty(classificationResponses))
    {
      return classificationResponses;
    }

    try
    {
      // send request/response to AI-Server
      Map<String, Object> requestMap = buildClassificationPayload(signDocument.getDocumentName(), documentText, null, false, null);

      String requestString = JsonWriter.write(requestMap);
      byte[] postData = requestString.getBytes(StandardCharsets.UTF_8);

      String response = postToAiServer(postData, documentCheckUrl, "application/json");
      if (StringUtil.isNullOrEmpty(response))
      {
        putCachedClassification(documentText, new ArrayList<>());
        return null;
      }

      classificationResponses = parseClassificationResults(response);
      putCachedClassification(documentText, classificationResponses);
      return classificationResponses;
    }
    catch (IOException e)
    {
      Logger.logError("Failed to save document to AI-Server: " + e.getMessage());
      return null;
    }
    catch (JsonParseException e)
    {
      Logger.logError("Error while parsing the response from the AI-Server: " + e.getMessage());
      return null;
    }
  }

  /**
   * Always asks for a JSON reply. A ServiceException from the HTTP layer becomes an IOException
   * carrying the URL, so callers need only one catch for transport problems.
   */
  private static String postToAiServer(byte[] postData, String documentSaveUrl, String contentType) throws IOException
  {
    Map<String, String> requestHeaders = new HashMap<>();
    requestHeaders.put("Accept", "application/json");

    try
    {
      return executeRequest(documentSaveUrl, requestHeaders, postData, contentType);
    }
    catch (ServiceException e)
    {
      // relay error to the requestor
      String errorMessage = "Error while sending document to AI-Server. Error while processing Document on the AI-Server at:  " + documentSaveUrl + "'. Exception: " + e.getLocalizedMessage();
      throw new IOException(errorMessage, e);
    }
  }

  /**
   * Decodes the reply body with the charset the response declares, or UTF-8 when it declares none.
   * An unknown charset name throws UnsupportedEncodingException, which is an IOException. The full
   * reply text is written to the log at severe level.
   */
  @NotNull
  private static String executeRequest(String requestURI, Map<String, String> requestHeaders, byte[] postData, String contentType) throws IOException, ServiceException
  {
    HttpRequest request = new UrlConnectionHttpClient(requestURI, "POST", 30, requestHeaders, postData, contentType, null, null);
    request.execute();
    HttpContent response = request.getResponse(false);

    String charset = response.getCharset();
    if (charset == null)
    {
      charset = "UTF-8";
    }

    String responseText = new String(response.getBytes(), charset);
    Logger.logSevere("AI-Server well known URLs response: " + responseText);
    return responseText;
  }

  /**
   * Every classification call sends the same five keys. A null type or template id is still put
   * into the map: the classify and plain vector-save paths send documentType and
   * docClassTemplateId as null with isClassTemplate false.
   */
  private static Map<String, Object> buildClassificationPayload(String fileName, String text, String type, Boolean isClassTemplate, Long classTemplateId)
  {
    Map<String, Object> requestMap = new HashMap<>();
    requestMap.put("documentName", fileName);
    requestMap.put("documentText", text);
    requestMap.put("documentType", type);
    requestMap.put("isClassTemplate", isClassTemplate);
    requestMap.put("docClassTemplateId", classTemplateId);
    return requestMap;
  }

  /**
   * Parses the response received from the AI-Server when requesting document classifications.
   * @param response String received from the AI-Server
   * @return a List of {@link ClassificationResponse ClassificationResponses}, mapped from the Response received from the AI-Server
   * @throws JsonParseException if the String could not be parsed into a {@link JsonObject}
   */
  @NotNull
  private static List<ClassificationResponse> parseClassificationResults(String response) throws JsonParseException, RestException
  {
    // A server error is recognised by a non-empty code field before the body is read as an array.
    JsonObject responseJson = JsonParser.parse(response);
    if (checkAiServerError(responseJson))
    {
      throw new RestException("Failed to classify document on AI-Server: " + responseJson.get("message"));
    }
    List<ClassificationResponse> fileNotificationList = new ArrayList<>();

    // Each array entry is cast to a map. The casts need the parser to deliver the ids as Long and
    // the distance as Double; any other type throws ClassCastException.
    for (Object responseObject: responseJson.getArray())
    {
      Map<String, Object> jsonMap = (Map<String, Object>) responseObject;
      ClassificationResponse dto = new ClassificationResponse();
      dto.setDocumentEmbeddingId((Long) jsonMap.get("documentEmbeddingId"));
      dto.setDistance((Double) jsonMap.get("distance"));
      dto.setDocumentType((String) jsonMap.get("documentType"));
      dto.setDocClassTemplateId((Long) jsonMap.get("docClassTemplateId"));

      // An entry is rejected only when all four fields are null; an entry with at least one field
      // set is kept as it is.
      if (dto.getDocumentEmbeddingId() != null || dto.getDistance() != null || dto.getDocumentType() != null || dto.getDocClassTemplateId() != null)
      {
        fileNotificationList.add(dto);
      }
      else
      {
        throw new RestException("Received null values when fetching classification from AI-Server at: " + response);
      }
    }
    return fileNotificationList;
  }

  /**
   * Reads the reply of a save. documentVectorId arrives as a string and is converted with
   * Long.valueOf, so a missing or non-numeric value throws NumberFormatException.
   */
  @NotNull
  private static DocumentVector parseVectorResponse(String response) throws JsonParseException, RestException
  {
    JsonObject responseJson = JsonParser.parse(response);
    if (checkAiServerError(responseJson))
    {
      throw new RestException("Failed to save document to AI-Server: " + responseJson.get("message"));
    }
    DocumentVector documentVector = new DocumentVector();
    documentVector.setDocumentId((Long) responseJson.get("documentId"));
    documentVector.setDocumentVectorId(Long.valueOf((String) responseJson.get("documentVectorId")));
    documentVector.setDocumentText((String) responseJson.get("documentText"));
    documentVector.setDocumentName((String) responseJson.get("documentName"));
    // documentType is optional in the reply and is copied only when present.
    if (responseJson.get("documentType") != null)
    {
      documentVector.setDocumentType((String) responseJson.get("documentType"));
    }

    return documentVector;
  }

  /**
   * Any non-empty code field counts as an error and is logged with its message; a reply with no
   * code, or an empty one, counts as success.
   */
  private static boolean checkAiServerError(JsonObject jo)
  {
    String errorCode = (String) jo.get("code");
    if (!StringUtil.isNullOrEmpty(errorCode))
    {
      String errorMessage = (String) jo.get("message");
      Logger.logError(String.format("Error from AI-Server: %s - Code: %s", errorMessage, errorCode));
      return true;
    }
    return false;
  }

  /**
   * Session cache of classification results keyed by document text, fetched from the CacheManager
   * on every use rather than held in a field.
   */
  @NotNull
  private final Cache<String, CacheValue> getClassificationCache()
  {
    return CacheManager.getInstance().getOrCreateSessionCacheFor(DocumentProcessingService.class, currentUser, String.class, CacheValue.class);
  }

  /**
   * The stored value is cast to the list type; a miss yields null.
   */
  private final List<ClassificationResponse> getCachedClassification(String documentText)
  {
    return (List<ClassificationResponse>) getClassificationCache().lookup(documentText).orElse(null);
  }

  private final void putCachedClassification(String documentText, List<ClassificationResponse> classificationResponses)
  {
    getClassificationCache().put(documentText, CacheValue.of(classificationResponses));
  }

  /**
   * Session cache of OCR text keyed by Arrays.hashCode of the file bytes.
   */
  @NotNull
  private final Cache<Integer, String> getVectorCache()
  {
    return CacheManager.getInstance().getOrCreateSessionCacheFor(DocumentProcessingService.class, currentUser, Integer.class, String.class);
  }

  /**
   * Lookup and store compute the key the same way, so renderTemplate finds text stored by an
   * earlier call with identical bytes.
   */
  private final String getCachedVectorText(byte[] bytes)
  {
    return getVectorCache().lookup(Arrays.hashCode(bytes)).orElse(null);
  }

  private final void cacheVectorText(byte[] bytes, String documentText)
  {
    getVectorCache().put(Arrays.hashCode(bytes), documentText);
  }
}
