package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.PromptRoleType;
import welroren.forms.bo.Field;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.DocClassType;
import welroren.workflow.bo.DocTypePrompt;

/**
 * Service for filling form fields of an uploaded form document with the help of an LLM
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class DocumentFormFiller {

    /**
     * The context of the user performing the request
     */
    @Injected
    private SessionContext userContext;

    /**
     * The DAO containing Form-related DB-Queries
     */
    @Injected
    private FormService formRepository;

    /**
     * Provider for document classes
     */
    @Injected
    private DocClassTypeService docClassService;

    /**
     * Text service of the document
     */
    @Injected
    private DocumentProcessingService documentTextService;

    /**
     * Workflow config service to verify the AI server license
     */
    @Injected
    private WorkflowConfigService requestTracker;

    /**
     * The document class field service
     */
    @Injected
    private DocTypePromptService docClassFieldService;

    /**
     * LLM provider service
     */
    @Injected
    private LlmProviderService llmProviderService;

    /**
     * The LLM service for making the LLM calls
     */
    @Injected
    private LlmService llmClient;

    /**
     * Newline pattern for response cleaning
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    /**
     * Fills the formfields of the document with similar names.
     *
     * @param fileContent the uploadedDocument containing the formfields to be filled
     * @param document the workflow document which contains the formfields
     * @return a map that contains all field names with the extracted values
     * @throws RestException if the response could not be successfully parsed or the LLM could not be called
     */
    @NotNull
    public Map<String, Object> fillFormFields(@NotNull HttpContent fileContent, @NotNull SignDocument document) throws RestException {
        // Null arguments are rejected before the licence check or any DB access.
        Objects.requireNonNull(fileContent, "Uploaded HttpContent must not be null.");
        Objects.requireNonNull(document, "WorkflowDocument must not be null.");
        // The AI licence of the caller's organisation is checked before any form data is read, so
        // an unlicensed organisation never reaches the LLM.
        requestTracker.verifyAiServerLicence(userContext.getOrgId());

        try {
            List<FormComponent> formComponents = this.formRepository.getFormComponents(document.getFormInstanceId());
            // A document without form components is a client error (400), not an empty result.
            if (CollectionUtils.isEmpty(formComponents)) {
                throw new RestException("The document that should be filled contains no form fields", 400);
            }
            // get formFieldNames and creates a map for the labels with the fieldname as key
            List<FormComponent> formTextComponents = new ArrayList<>();
            List<FormComponent> formCheckboxComponents = new ArrayList<>();
            for (FormComponent component : formComponents) {
                Field field = this.formRepository.getField(component.getFormId(), component.getFieldDefinitionId());
                // Components whose field type is none of 1, 6 or 2 go into neither list, so they
                // are never sent to the LLM or filled.
                if (field.getDataTypeId().equals(1L) || field.getDataTypeId().equals(6L)) {
                    // handle input text fields
                    formTextComponents.add(component);
                } else if (field.getDataTypeId().equals(2L)) {
                    // handle checkbox fields
                    formCheckboxComponents.add(component);
                }
            }
            // Keys are component names. Collectors.toMap throws IllegalStateException if two
            // components of the same kind share a name, and that exception is not one of the types
            // caught below.
            Map<String, FormComponent> formComponentsMap = formTextComponents.stream().collect(Collectors.toMap(BusinessObject::getName, Function.identity()));
            Map<String, FormComponent> formCheckboxComponentsMap = formCheckboxComponents.stream().collect(Collectors.toMap(BusinessObject::getName, Function.identity()));

            // get the formfield values from the uploaded document with the help of the LLM
            Set<String> formTextLabels = formTextComponents.stream().map(BusinessObject::getName).collect(Collectors.toSet());
            Set<String> formCheckboxLabels = formCheckboxComponents.stream().map(BusinessObject::getName).collect(Collectors.toSet());

            // Text is extracted before classification, so an unreadable upload returns early
            // without calling the template listing or the LLM.
            String docText = extractDocumentText(fileContent);
            // With no text there is nothing to send, so an empty map is returned and no form
            // values are saved.
            if (StringUtil.isNullOrEmpty(docText)) {
                Logger.logError("No text could be extracted from the uploaded document");
                return Collections.emptyMap();
            }

            // Get document type of the uploaded document.
            List<ClassificationResponse> classificationResponse = this.documentTextService.listTemplates(document, this.userContext.getOrgId());
            // Only the first classification result is used. A null or empty list, or a blank class
            // name, leaves docClassName null, so no document-class rules are added to either
            // prompt.
            String docClassName = classificationResponse != null && !classificationResponse.isEmpty() && StringUtil.hasText(classificationResponse.get(0).getDocClassName()) ? classificationResponse.get(0).getDocClassName() : null;

            // Run text and checkbox extraction in parallel
            Map<String, String> textValues = runAsync(() -> extractTextValues(formTextLabels, docText, docClassName));
            // Either call returns an empty map without contacting the LLM when its label set is
            // empty, e.g. for a document with no checkbox fields.
            Map<String, Boolean> checkboxValues = runAsync(() -> extractCheckboxValues(formCheckboxLabels, docText, docClassName));

            // Nothing is persisted when the LLM matched no field at all.
            if (CollectionUtils.isEmptyMap(textValues) && CollectionUtils.isEmptyMap(checkboxValues)) {
                return Collections.emptyMap();
            }

            // Values are saved and the refreshed form instance JSON is returned; a RestException
            // thrown on the way passes through with its own status.
            return buildFormInstanceValues(textValues, checkboxValues, formComponentsMap, formCheckboxComponentsMap, document.getFormInstanceId());
        } catch (DaoException | ServiceException e) {
            // Only DAO and service failures are turned into a 500 here.
            throw new RestException("Could not get FormField Values of document", 500, e);
        }
    }

    /**
     * Extracts the form field values of the passed fields as a pair (fieldname, value).
     *
     * @param ffLabels the form field labels of the uploaded document to extract (for better understanding of the fields by the LLM)
     * @param uploadedDocumentText the text content of the uploaded document which should contain the form fields to be filled
     * @return a map of the extracted form field values in the format (fieldname, value)
     * @throws RestException if the response could not be successfully parsed or the LLM could not be called
     */
    @NotNull
    public Map<String, String> extractTextValues(@NotNull Set<String> ffLabels, @NotNull String uploadedDocumentText, @Nullable String docClassName) throws RestException {
        Objects.requireNonNull(uploadedDocumentText, "Uploaded Document Text cannot be null.");
        Objects.requireNonNull(ffLabels, "ffLabels cannot be null.");
        // An empty label set returns before the text check and the LLM call, so empty text is
        // accepted in that case.
        if (ffLabels.isEmpty()) {
            return Collections.emptyMap();
        }
        // requireNonNull only rejects null; empty text is rejected here with a 400.
        if (StringUtil.isNullOrEmpty(uploadedDocumentText)) {
            throw new RestException("The provided uploadedDocumentText must not be null or empty", 400);
        }

        FormFieldPrompt systemPrompt = new FormFieldPrompt(this.userContext.getLanguage());
        DocumentTextPrompt userPrompt = new DocumentTextPrompt(uploadedDocumentText, ffLabels);

        String combinedUserPrompt = userPrompt.toString();
        // The rules prompt is appended after the document text prompt, so the user message is the
        // text and labels followed by the document-class rules.
        if (StringUtil.hasText(docClassName)) {
            DocClassType docClassType = this.docClassService.getDocClassTypeByName(docClassName, this.userContext.getOrgId());
            List<DocTypePrompt> formFieldRules = this.docClassFieldService.getPromptsByDocClassType(docClassType.getId(), this.userContext.getOrgId(), true);

            FormFieldRulesPrompt formFieldRulesPrompt = new FormFieldRulesPrompt(docClassName, formFieldRules);
            combinedUserPrompt = combinedUserPrompt + formFieldRulesPrompt;
        }

        ChatCompletionPrompt llmPrompt = this.buildLlmPrompt(systemPrompt.toString(), combinedUserPrompt);
        String llmResponse = callLlm(llmPrompt);
        JsonObject json = parseLlmResponse(llmResponse);

        // Only labels that appear as keys in the LLM's JSON are kept. Omitted labels are missing
        // from the result, and keys the LLM invented never reach buildFormFieldValues.
        return ffLabels.stream()
                .filter(json::contains)
                .collect(Collectors.toMap(
                        Function.identity(),
                        json::getString,
                        (a, b) -> b
                ));
    }

    /**
     * Extracts the form field checkbox values of the passed fields as a pair (fieldname, value).
     *
     * @param ffCheckboxLabels the form field checkbox labels of the uploaded document to extract (for better understanding of the fields by the LLM)
     * @param uploadedDocumentText the text content of the uploaded document which should contain the form fields to be filled
     * @return a map of the extracted form field values in the format (fieldname, value)
     * @throws RestException if the response could not be successfully parsed or the LLM could not be called
     */
    @NotNull
    public Map<String, Boolean> extractCheckboxValues(@NotNull Set<String> ffCheckboxLabels, @NotNull String uploadedDocumentText, @Nullable String docClassName) throws RestException {
        Objects.requireNonNull(uploadedDocumentText, "Uploaded Document Text cannot be null.");
        Objects.requireNonNull(ffCheckboxLabels, "ffCheckboxLabels cannot be null.");
        // As for text fields, no checkbox labels means no LLM call.
        if(ffCheckboxLabels.isEmpty()) {
            return new HashMap<>();
        }
        if(StringUtil.isNullOrEmpty(uploadedDocumentText)) {
            throw new RestException("The provided uploadedDocumentText must not be null or empty", 400);
        }
        // creates prompts for system and user roles
        CheckboxFieldPrompt systemPrompt = new CheckboxFieldPrompt(this.userContext.getLanguage());
        DocumentTextPrompt userPrompt = new DocumentTextPrompt(uploadedDocumentText, ffCheckboxLabels);

        String combinedUserPrompt = userPrompt.toString();

        if (StringUtil.hasText(docClassName)) {
            DocClassType docClassType = this.docClassService.getDocClassTypeByName(docClassName, this.userContext.getOrgId());
            List<DocTypePrompt> formFieldRules = this.docClassFieldService.getPromptsByDocClassType(docClassType.getId(), this.userContext.getOrgId(), true);

            FormFieldRulesPrompt formFieldRulesPrompt = new FormFieldRulesPrompt(docClassName, formFieldRules);
            combinedUserPrompt = combinedUserPrompt + formFieldRulesPrompt;
        }

        // calls the LLM
        ChatCompletionPrompt llmPrompt = this.buildLlmPrompt(systemPrompt.toString(), combinedUserPrompt);
        // get the LLM response and convert it to JSON
        String llmResponse = callLlm(llmPrompt);
        JsonObject json = parseLlmResponse(llmResponse);

        // converts the json into the fieldValue format
        Map<String, Boolean> fieldValueMap = new HashMap<>();
        for (String label : ffCheckboxLabels) {
            // Matching is by substring: the shortest JSON key containing the label wins, e.g. label
            // "Married" matches key "Married (yes/no)"; keys that contain a longer label which itself
            // contains this label belong to that other label. Boolean.valueOf gives true only for the
            // text "true" in any case, so any other value text becomes false.
            json.asMap().entrySet().stream().filter(e -> e.getKey().contains(label))
                    .filter(e -> ffCheckboxLabels.stream().noneMatch(other -> other.length() > label.length()
                            && other.contains(label) && e.getKey().contains(other)))
                    .min(Comparator.comparingInt(e -> e.getKey().length())).ifPresent(matchingEntry ->
                            fieldValueMap.put(label, Boolean.valueOf(matchingEntry.getValue().toString()))
                    );
        }

        // Keys are always labels from ffCheckboxLabels, never raw JSON keys, so each one has a
        // checkbox component.
        return fieldValueMap;
    }

    /**
     * Persists the form field values for the formInstanceId, the formInstanceValues are assigned the correct fieldIds.
     *
     * @param labelValues the text field label to value mapping
     * @param formComponentsMap the text field name to form component mapping for the document
     * @param formCheckboxLabelValues the checkbox field label to value mapping
     * @param formCheckboxComponentsMap the checkbox field name to form component mapping for the document
     * @param formInstanceId the OID of the formInstance
     * @return a map that contains all the formfield values
     * @throws DaoException if the DB access errored
     */
    @NotNull
    private final Map<String, Object> buildFormInstanceValues(@NotNull Map<String, String> labelValues,
                                                              @NotNull Map<String, Boolean> formCheckboxLabelValues,
                                                              @NotNull Map<String, FormComponent> formComponentsMap,
                                                              @NotNull Map<String, FormComponent> formCheckboxComponentsMap,
                                                              @NotNull Long formInstanceId) throws DaoException, RestException, ServiceException {
        Objects.requireNonNull(formInstanceId, "The formInstanceId must not be null");
        Objects.requireNonNull(labelValues, "The labelValues must not be null");
        Objects.requireNonNull(formCheckboxLabelValues, "The checkboxLabelValues must not be null");
        Objects.requireNonNull(formComponentsMap, "The formComponentsMap must not be null");
        Objects.requireNonNull(formCheckboxComponentsMap, "The formCheckboxComponentsMap must not be null");
        List<FormFieldValue> newFormFieldValues = buildFormFieldValues(labelValues, formComponentsMap, formCheckboxLabelValues, formCheckboxComponentsMap);
        // The list is empty only when both value maps are empty, and fillFormFields returns before
        // reaching this point in that case.
        if (CollectionUtils.isEmpty(newFormFieldValues)) {
            throw new RestException("Error during filling of formfields with values", 500);
        }
        // Values are saved before the instance is read so that the JSON built below contains them.
        this.formRepository.saveFormFieldValues(newFormFieldValues);
        FormInstance formInstance = this.formRepository.getFormInstance(formInstanceId);
        if (formInstance == null) {
            throw new RestException("Error getting form instance with form instance ID " + formInstanceId + " from database.", 500);
        }

        // The instance JSON carries field names only; the field ids are added from the component
        // maps.
        Map<String, Object> formInstanceJson = this.assignFieldIds(formInstance, formComponentsMap, formCheckboxComponentsMap);
        if (CollectionUtils.isEmptyMap(formInstanceJson)) {
            throw new RestException("Error during filling of formfields with field ids", 500);
        }
        return formInstanceJson;
    }

    /**
     * Creates FormFieldValues for the formfieldvalues of the passed formfields and fills them with the extracted values.
     *
     * @param labelValues the text field label to value mapping
     * @param formComponentsMap the text field name to form component mapping for the document
     * @param formCheckboxLabelValues the checkbox field label to value mapping
     * @param formCheckboxComponentsMap the checkbox field name to form component mapping for the document
     * @return a list with all FormFieldValues
     * @throws DaoException if the DB call errors
     */
    @NotNull
    private final List<FormFieldValue> buildFormFieldValues(@NotNull Map<String, String> labelValues,
                                                            @NotNull Map<String, FormComponent> formComponentsMap,
                                                            @NotNull Map<String, Boolean> formCheckboxLabelValues,
                                                            @NotNull Map<String, FormComponent> formCheckboxComponentsMap) throws DaoException, RestException {
        Objects.requireNonNull(labelValues, "The labelValues must not be null");
        Objects.requireNonNull(formCheckboxLabelValues, "The checkboxLabelValues must not be null");
        Objects.requireNonNull(formComponentsMap, "The formComponentsMap must not be null");
        Objects.requireNonNull(formCheckboxComponentsMap, "The formCheckboxComponentsMap must not be null");
        List<FormFieldValue> formFieldValues = new ArrayList<>();

        // Every key here comes from the text component names, so the lookup always finds a
        // component.
        for (Map.Entry<String, String> entry : labelValues.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            FormComponent component = formComponentsMap.get(key);
            FormFieldValue newFormFieldValue = this.formRepository.createFormFieldValue(component.getFormId(), component.getFieldDefinitionId());
            newFormFieldValue.setValue(value);
            formFieldValues.add(newFormFieldValue);
        }
        for (Map.Entry<String, Boolean> entry : formCheckboxLabelValues.entrySet()) {
            String key = entry.getKey();
            Boolean value = entry.getValue();
            FormComponent component = formCheckboxComponentsMap.get(key);
            FormFieldValue newFormFieldValue = this.formRepository.createFormFieldValue(component.getFormId(), component.getFieldDefinitionId());
            // Checkbox values are stored as the text "true" or "false".
            newFormFieldValue.setValue(String.valueOf(value));
            formFieldValues.add(newFormFieldValue);
        }

        return formFieldValues;
    }

    /**
     * gets the filled formInstance with the passed formInstanceId and assigns the correct fieldId to fill the fieldId in the JSON.
     * The formId is assigned in the resource.
     *
     * @param formInstance the newly created and filled formInstance
     * @param formComponentsMap the text field name to form component mapping for the document
     * @param formCheckboxComponentsMap the checkbox field name to form component mapping for the document
     * @return a JSON that contains all the formfield values with the assigned fieldIds
     * @throws ServiceException if the FormService call errors
     * @throws DaoException if the DAO call errors
     */
    @Nullable
    private final Map<String, Object> assignFieldIds(@NotNull FormInstance formInstance,
                                                     @NotNull Map<String, FormComponent> formComponentsMap,
                                                     @NotNull Map<String, FormComponent> formCheckboxComponentsMap) throws ServiceException, DaoException, RestException {
        Objects.requireNonNull(formInstance, "The form instance must not be null");
        Objects.requireNonNull(formComponentsMap, "The formComponentsMap must not be null");
        Objects.requireNonNull(formCheckboxComponentsMap, "The formCheckboxComponentsMap must not be null");
        Map<String, Object> formInstanceJson = this.formRepository.getDetailsWithFieldValues(formInstance);
        List<Map<String, Object>> formFieldValueList = MapUtils.getList(formInstanceJson, "formfieldvalues");
        // assign fieldId
        for (Map<String, Object> formFieldValueMap : formFieldValueList) {
            String formFieldName = (String) formFieldValueMap.get("fieldName");
            // Find the fieldId for this fieldName
            FormComponent component = formComponentsMap.get(formFieldName);
            if (Objects.nonNull(component)) {
                formFieldValueMap.put("fieldid", component.getFieldId());
                continue;
            }
            FormComponent checkboxComponent = formCheckboxComponentsMap.get(formFieldName);
            // Entries whose name is in neither map get no "fieldid" key.
            if (Objects.nonNull(checkboxComponent)) {
                formFieldValueMap.put("fieldid", checkboxComponent.getFieldId());
            }
        }

        return formInstanceJson;
    }

    /**
     * Builds the LLM prompt with the specified system and user message
     *
     * @param systemMessage the system message
     * @param userMessage the user message
     * @return a {@link ChatCompletionPrompt} with the system and user message and the user ID
     */
    private final ChatCompletionPrompt buildLlmPrompt(String systemMessage, String userMessage) {
        ChatMessage systemPrompt = new ChatMessage(PromptRoleType.Role.SYSTEM, systemMessage);
        ChatMessage userPrompt = new ChatMessage(PromptRoleType.Role.USER, userMessage);
        // The system message goes first and the user message second.
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(systemPrompt);
        messages.add(userPrompt);
        // The current user's id is sent with each request.
        return new ChatCompletionPrompt(this.userContext.getUserId(), messages, 0.2);
    }

    /**
     * Makes and calls the llm prompt
     *
     * @param chatCompletionPrompt the chat completion prompt to be passed to the LLM
     * @return The text response from the LLM
     * @throws RestException in case an error occurs during the LLM communication
     */
    private final String callLlm(ChatCompletionPrompt chatCompletionPrompt) throws RestException {
        Long userId = this.userContext.getUserId();
        Long orgId = this.userContext.getOrgId();
        String response;
        try {
            // Only the organisation's first configured provider is used. Having no provider is
            // reported as a 400.
            List<LlmConfig> llmProviders = this.llmProviderService.getAll(orgId);
            if (CollectionUtils.isEmpty(llmProviders)) {
                throw new RestException("No llmProvider could be found for orgId: " + orgId, 400);
            }
            response = this.llmClient.generateChat(orgId, userId, llmProviders.get(0).getId(), chatCompletionPrompt, Collections.emptyList(), Collections.emptyList()).getContent();
        } catch (ServiceException e) {
            // Only ServiceException is wrapped as a 500; the 400 above passes through unchanged.
            throw new RestException("Error during communication with LLM", 500, e);
        }
        return response;
    }

    /**
     * Converts a LLM string response into a JSON if the LLM returned existing field-value pairs.
     *
     * @param llmResponse the string response of the LLM call
     * @return the JsonObject containing field-value pairs
     * @throws RestException in case the response structure is unexpectedly invalid
     */
    private final JsonObject parseLlmResponse(String llmResponse) throws RestException {
        // Flag 32 is Pattern.DOTALL, so the greedy match spans lines from the first '{' to the
        // last '}' and drops any text the LLM puts around the JSON. Example: 'Here: {"a":"1"}
        // done' yields '{"a":"1"}'.
        Pattern pattern = Pattern.compile("\\{.*}", 32);
        Matcher matcher = pattern.matcher(llmResponse);
        if (matcher.find()) {
            String result = matcher.group();
            // Line breaks are removed from the whole block before parsing, including any inside
            // string values.
            Matcher reg = NEWLINE_PATTERN.matcher(result);
            result = reg.replaceAll("");
            try {
                return JsonParser.parseObject(result);
            } catch (JsonParseException e) {
                throw new RestException("Error during parsing of LLM response", 500, e);
            }
        }
        // A response without any '{...}' block is treated as a server error.
        throw new RestException("No valid response could be read from the LLM", 500);
    }

    /**
     * Executes a given callable in an asynchronous task
     *
     * @param task The task to run
     * @param <T> the result type of the task
     * @return the result of the asynchronous task
     * @throws RestException in case the task could not be executed
     */
    private final <T> T runAsync(Callable<T> task) throws RestException {
        try {
            // supplyAsync without an executor runs the task on the common ForkJoinPool. Checked
            // exceptions from the task are wrapped so they can leave the lambda.
            CompletableFuture<T> future = CompletableFuture.supplyAsync(() -> {
                try {
                    return task.call();
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            // join blocks until the task ends and wraps any failure in a CompletionException.
            return future.join();
        } catch (CompletionException e) {
            // A RestException from the task is rethrown as is, keeping its status code; every
            // other failure becomes a 500.
            if (e.getCause() instanceof RestException) {
                throw (RestException) e.getCause();
            }
            throw new RestException("Error during asynchronous execution", 500, e);
        }
    }

    /**
     * Helper method for extracting the text of the document
     *
     * @param fileContent the file to extract the text from
     * @return the extracted text of the uploaded document
     * @throws RestException if the text extraction errored
     */
    @NotNull
    private final String extractDocumentText(@NotNull HttpContent fileContent) throws RestException {
        Objects.requireNonNull(fileContent, "The file must not be null");
        String referenceText = "";
        // Only PDFs go through paragraph extraction; other files go straight to the template
        // service.
        if (StringUtil.isPdf(fileContent.getData())) {
            referenceText = joinPageText(TextExtractor.extractParagraphs(fileContent.getData()));
            // The fallback runs only when the PDF yields no tokens at all, because every token
            // adds at least a space.
            if (referenceText.isEmpty()) {
                referenceText = this.documentTextService.renderTemplate(fileContent);
            }
        } else {
            referenceText = this.documentTextService.renderTemplate(fileContent);
        }
        return referenceText;
    }

    /**
     * Helper method for joining the text of the pages to extract the document text
     *
     * @param pages the pages for which the text should be joined
     * @return the concatenated text of the pages
     */
    private static String joinPageText(Iterable<Paragraph> pages) {
        StringBuilder sb = new StringBuilder();
        for (Paragraph page : pages) {
            for (TextToken token : page) {
                // Each token is followed by one space and no page separator is added, so tokens
                // "Name" and "Max" give "Name Max " with a trailing space.
                sb.append(token.getText()).append(' ');
            }
        }
        return sb.toString();
    }
}
