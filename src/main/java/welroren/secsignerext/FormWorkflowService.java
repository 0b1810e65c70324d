/*
 * Links posted form data to workflow portfolio documents and template documents, keeps
 * form-to-step relation rows, and writes filled field values into form instances and back into the
 * PDF files. processPostedForms and processTemplateStepForms follow the same path. Each referenced
 * document is resolved and gets a form instance if it lacks one, updateRequiredStates adjusts
 * required flags, and relation rows are inserted. The filled values then go through
 * parseFilledForms to updateFormFieldValues. That method diffs them against stored rows via
 * collectFieldValue, saves them with history, and lets refreshPortfolioDocumentForms redraw the
 * PDFs from collectPdfFormFieldItems. Several methods change the caller's maps and lists in place:
 * filledForms keys, the "formid" entry of posted form maps, and the document list.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.DataType;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;

/**
 * Registered as a synchronous, request-scoped component of the signature portal. Every annotated
 * field below is set by injection, so an instance built with new would hold nulls and fail at the
 * first service call.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class FormWorkflowService {
	
	@Injected
    private FormService formService;
	
	@Injected
    private WorkflowTemplateService documentService;
	
	@Injected
    private ResultSupplier appConfig;
	
	@Injected
    private SessionContext userSession;
	
	@Injected
    private WorkflDocumentService workflDocumentService;
	
	@Injected
    private FormWorkflowStepRepository formWorkflowStepService;
	
	@Injected
    private FormWorkflPfStepRepository formWorkflPfStepService;
	
	@Injected
    private FormInstanceDao formInstanceService;
	
	@Injected
    private FormDao formDefinitionService;
	
	@Injected
    private FormComponentDao formComponentService;
	
	@Injected
    private FieldDao fieldService;
	
	@Injected
    private FormFieldValueDao formFieldValueService;
	
	@Injected
    private WorkflPfDocAccessService workflPfDocAccessService;
	
	@Injected
    private FormHistoryWriter workflowHistoryService;
	
	@Injected
    private WorkflowPortfolioStepService workflPfStepService;
	
	@Injected
    private PortfolioService workflPortfolioService;
	
	/**
	 * HTTP status Forbidden, passed with the RestException that updateFormInstanceValues throws
	 * when the form belongs to another org than the session's.
	 */
	private final int forbiddenStatus = 403;
	

	/**
	 * Flow: resolve each referenced document to a workflow document id, create or find its form
	 * instance, and record the form id per document in a DocumentKeyIndex. That index rewrites the
	 * form ids of the step forms. Required flags are then updated and the posted forms saved. For
	 * a portfolio, one FormWorkflPfStep row is inserted per form, sequence and step not already
	 * stored. Filled values are written when updateForms is set, and history entries for added
	 * forms are recorded in every case that gets this far.
	 */
	public void processPostedForms(WorkflowStep step, WorkflPortfolio workflPortfolio,
			Map<String, Object> forms, Map<String, Long> updatedDocumentIds, List<Map<String, Object>> documents, Map<String, Object> filledForms,
			boolean forceSave, boolean updateForms, boolean isAdmin, String user, String userAgent, InetAddress clientAddress)
            throws SQLException, ServiceException, RestException, DaoException {


		// With forms disabled nothing is written, not even history entries.
		if (!appConfig.createResult().isFormsEnabled()) {
			// Forms are disabled.
			return;
		}
		
		Long workflPortfolioId = null;
		List<WorkflDocument> workflDoc = null;
		// Empty rather than null, so the loops below that walk PDF documents simply do nothing
		// when no portfolio is given.
		List<WorkflDocument> pdfWorkflDoc = Collections.emptyList();
		
		if (workflPortfolio != null) {
			workflPortfolioId = workflPortfolio.getId();
			// Only metadata is needed to pick PDFs and read form instance ids, so content columns
			// and access records are not loaded here.
			workflDoc = loadWorkflDocuments(workflPortfolioId, false, false);

			pdfWorkflDoc = workflDoc.stream().filter(DocumentUtil::isPdf).collect(Collectors.toList());
		}
		
		// First of all we have to get the necessary data out of the map.
		List<WorkflowStepForm> srcForms = parseStepForms(MapUtils.getList(forms, "forms", "form"));
		List<DocumentReferenceTO> documentList = new ArrayList<>();

		// For API updates every PDF that already has a form instance gets a step form built from
		// its file name with sequence 0. In updateRequiredStates a sequence of zero or less stands
		// for all components of the form not listed otherwise. The same PDF is also added as a
		// document reference by name.
		if (workflPortfolio != null && ObjectUtils.isTrue(workflPortfolio.getApiUpdate()))
		{
			// Add a form with sequence zero for each PDF document that has a form instance.
			for (WorkflDocument document : pdfWorkflDoc) {
				if (document.getFormInstanceId() != null) {
					srcForms.add(new WorkflowStepForm(document.getFileName(), 0l));
					DocumentReferenceTO docRef = new DocumentReferenceTO();
					docRef.setDocumentName(document.getFileName());
					documentList.add(docRef);
				}
			}
		}

		// Each posted document map becomes a reference if it has a name or an id, read under
		// either key spelling. A map with neither is ignored rather than rejected.
		for (Map<String, Object> document : documents)
		{
			DocumentReferenceTO docRef = new DocumentReferenceTO();
			boolean anyReferenceFound = false;

			// At least a document name or a document id must be present.
			Long docId = MapUtils.getLong(document, "docid", "documentid");
			String docName = MapUtils.getString(document, "docname", "documentname");

			if (docName != null) {
				docRef.setDocumentName(docName);
				anyReferenceFound = true;
			}
			if (docId != null) {
				docRef.setDocumentId(docId);
				anyReferenceFound = true;
			}
			if (anyReferenceFound) {
				documentList.add(docRef);
			}
		}
		
		// When no documents are posted, every PDF of the portfolio is a candidate, referenced by
		// both its document id and file name. Together with the API-update block above, a PDF can
		// then appear twice in documentList.
		if (documents.isEmpty()) {
			// All PDF documents of the portfolio are candidates for forms in the current step.
			for (WorkflDocument dbWorkflDoc : pdfWorkflDoc) {
				DocumentReferenceTO docRef = new DocumentReferenceTO();
				docRef.setDocumentId(dbWorkflDoc.getDocumentId());
				docRef.setDocumentName(dbWorkflDoc.getFileName());

				documentList.add(docRef);
			}
		}



		// Do not add any forms that does not have complete properties.
		List<WorkflowStepForm> forms2 = new ArrayList<>();

		// A step form is kept only if it names a form or a document, and a sequence or a field
		// name. For example, a step form with docName "a.pdf" but neither sequence nor fieldName
		// is dropped. forms2 holds the same objects as srcForms, so later changes to srcForms
		// entries are seen through forms2 as well.
		for (WorkflowStepForm form : srcForms) {
			if ((form.getFormId() == null && form.getDocName() == null) || (form.getSequence() == null && form.getFieldName() == null)) {
				continue;
			}
			forms2.add(form);
		}
		
		List<WorkflDocument> pdfEnabledDocuments = null;
		List<WorkflDocument> pdfT = null;

		// pdfEnabledDocuments stays null without portfolio documents, and the name lookup below
		// checks for that before matching.
		if (workflPortfolioId != null && CollectionUtils.isNotEmpty(workflDoc)) {
			pdfEnabledDocuments = workflDoc.stream().filter(DocumentUtil::isPdf).collect(Collectors.toList());
			pdfT = workflDoc.stream().filter(DocumentUtil::isConvertible).collect(Collectors.toList());

			if (CollectionUtils.isNotEmpty(pdfT)) {
				// No action is taken for these documents.
			}
		}
		
		// Collects, per document reference, the form id that the step forms addressing that
		// document should use.
		DocumentKeyIndex dki = new DocumentKeyIndex();

		for (DocumentReferenceTO doc : documentList)
		{
			String docFileNameOrId = doc.getDocumentName();
			Long docId = doc.getDocumentId();

			// Check, if the docId exists.
			if (docId == null) {
				// An id map given by the caller wins: the name is looked up only there, even if it
				// is missing from it. Only when that map is null or empty is the name matched
				// against the file names of the portfolio's PDFs.
				if (updatedDocumentIds != null && !updatedDocumentIds.isEmpty()) {
					// updatedDocumentIds maps the name of the workflow document to the final workflow document id.
					docId = updatedDocumentIds.get(docFileNameOrId);
				} else if (workflPortfolioId != null && pdfEnabledDocuments != null) {
					Optional<WorkflDocument> workflDocFromList = pdfEnabledDocuments.stream().filter(dbDoc -> dbDoc.getFileName().equals(docFileNameOrId)).findFirst();
					if (workflDocFromList.isPresent()) {
						WorkflDocument pdfDoc = workflDocFromList.get();
						docId = pdfDoc.getId();
					}
				}

			}
			
			// An unresolved document ends the whole method silently when no id map was given, so
			// no relations, field values or history are written. With an id map it is an error
			// instead.
			if (docId == null) {
				if (CollectionUtils.isEmpty(updatedDocumentIds)) {
					return;
				}
				throw new RestException("Cannot update forms for workflow step with ID " + step.getId() + ": Cannot find document with name \"" + docFileNameOrId + "\"");
			}

			WorkflDocument pdf = null;
			try {
				// Loaded with content, which also refreshes the document service before the
				// lookup.
				pdf = getWorkflDocument(docId, true);
			} catch (DaoException e) {
				// Only DAO error code 2 is turned into a RestException with a readable message;
				// any other DAO error is rethrown unchanged.
				if (e.getErrorCode() == 2) {
					Logger.error(e);

					StringBuilder exceptionMessage = new StringBuilder("Error while resolving document with document id ");
					exceptionMessage.append(docId);
					exceptionMessage.append(".");

					if (updatedDocumentIds != null && !updatedDocumentIds.isEmpty()) {
						exceptionMessage.append(" Given document map: ");

						// Entries are appended without separators. With document id 7 and a map
						// {"a.pdf" -> 7} the message reads "... document id 7. Given document map:
						// 7 -> a.pdf Reason: ...".
						for (Map.Entry<String, Long> entry : updatedDocumentIds.entrySet()) {
							String docFileName = entry.getKey();
							Long docIdFromList = entry.getValue();
							exceptionMessage.append(docIdFromList);
                            exceptionMessage.append(" -> ");
							exceptionMessage.append(docFileName);
						}
					}

					exceptionMessage.append(" Reason: ");
					exceptionMessage.append(e.getLocalizedMessage());

					throw new RestException(exceptionMessage.toString(), e);
				}

				// Another Dao exception.
				throw e;
			}

			// Three cases follow. A document without a form instance, with posted form data, has
			// fields added to its PDF and a new instance created. Without posted data it gets a
			// fresh instance of its own form. With an instance, that instance's form id is
			// recorded.
			if (pdf.getFormInstanceId() == null && CollectionUtils.isNotEmpty(documents)) {
				// Create the document form instances.
				createDocumentFormInstances(pdfEnabledDocuments, pdf, dki, documents, filledForms, user, forceSave, workflPortfolio);
				continue;
			}

			if (pdf.getFormInstanceId() == null && CollectionUtils.isEmpty(documents)) {
				// A new form instance is created for the form of the document.

				Long formInstanceId = pdf.getFormId();
				if (formInstanceId != null) {
					try {
						// The index receives the document's form id, held in formInstanceId, not
						// the id of the new instance. The new instance id is only set on the
						// loaded document object.
						pdf.setFormInstanceId(formService.createFormInstance(formInstanceId).getId());

						dki.put(doc, formInstanceId);

					} catch (DaoException dae) {
						throw new RestException("Error while creating form instance id for form " + formInstanceId + ". Reason: " + dae.getLocalizedMessage(), dae);
					}
				}
				continue;
			}

			dki.put(doc, formService.getFormInstance(pdf.getFormInstanceId()).getFormId());
		}

		// Every step form, including the incomplete ones, is matched by its document id and name
		// against the index. Because forms2 shares these objects, forms2 entries get the resolved
		// form ids too. A step form with no match keeps its posted form id.
		for (WorkflowStepForm form : srcForms) {
			Long formId = form.getDocId();
			String docFileName = form.getDocName();

			DocumentReferenceTO doc = new DocumentReferenceTO();
			doc.setDocumentId(formId);
			doc.setDocumentName(docFileName);

			Long newFormInstanceId = dki.find(doc);

			if (newFormInstanceId != null) {
				form.setFormId(newFormInstanceId);
			}
		}

		// This index caches all form components for a formId.
		Map<Long, List<FormComponent>> formComponents = new HashMap<>();

		// Update the required state of the form components.
		updateRequiredStates(forms2, formComponents);

		// Every checked failure of saving the posted document form data is reported as a
		// ServiceException, whatever its original type.
		try {
			// Save the posted forms.
			formService.updatePostedForms(documents);

		} catch (SQLException | RestException | ServiceException | DatabaseException | DaoException e) {
			throw new ServiceException("Error while updating posted forms.  Reason: " + e.getLocalizedMessage(), e);
		}

		// Stays empty without a portfolio or PDFs. The membership check below is skipped when this
		// list is empty.
		List<FormInstance> formInstances = Collections.emptyList();

		if (workflPortfolioId != null) {

			if (pdfEnabledDocuments != null) {
				// Form instance ids are taken from the PDFs as loaded at the start. The exception
				// is documents that addFormFieldsToDocument replaced in this list with their
				// updated object.
				List<Long> workflDocIdList = pdfEnabledDocuments.stream().map(WorkflDocument::getFormInstanceId).filter(Objects::nonNull).collect(Collectors.toList());
				formInstances = new ArrayList<>();
				for (Long workflDocId : workflDocIdList) {
					formInstances.add(formService.getFormInstance(workflDocId));
				}
			}

			// Keys of already stored form, sequence and step combinations.
			Set<String> existingSteps = new HashSet<>();
			// Existing relation rows are queried once per form id, not once per step form.
			Set<Long> formsProcessed = new HashSet<>();
			for (WorkflowStepForm form : forms2) {
				Long formId = form.getFormId();
				String fieldName = form.getFieldName();
				Long sequence = form.getSequence();

				if (!formsProcessed.contains(formId)) {
					// Find the already existing step relations of the current form.
					FormWorkflPfStep filledByWorkflowStep = new FormWorkflPfStep();
					filledByWorkflowStep.setFormId(formId);
					filledByWorkflowStep.setWorkflPfStepId(step.getId());

					List<FormWorkflPfStep> filledDaoStepList = formWorkflPfStepService.findMatching(filledByWorkflowStep);

					for (FormWorkflPfStep filledDaoStep : filledDaoStepList) {
						// Key format is formId:sequence:stepId, for example "12:3:45" for form 12,
						// sequence 3, step 45.
						existingSteps.add(formId + ":" + filledDaoStep.getSequence() + ":" + step.getId());
					}
					formsProcessed.add(formId);
				}
				
				// A form id must belong to one of the portfolio's form instances, unless the
				// portfolio has none, in which case any form id passes.
				boolean existsFormWithId = formInstances.stream().anyMatch(formInstance -> formInstance.getFormId().equals(formId));
				if (!formInstances.isEmpty() && !existsFormWithId) {
					throw new ServiceException("Form with id " + formId + " for workflow step " + step.getId() + " does not exist or is not accessible in this workflow!");
				}

				// Get all the required forms. Use a cache for already used forms.
				List<FormComponent> components = formComponents.get(formId);
				// The cache may already hold a form's components from updateRequiredStates. Empty
				// results are stored as null, so a form without components is fetched again each
				// time it occurs.
				if (components == null) {
					components = formService.getFormComponents(formId);
					formComponents.put(formId, (components.isEmpty() ? null : components));
				}
				
				// The step form's sequence, field name and document name are turned into concrete
				// component sequences, and each of them gets its own relation row.
				List<Long> realSequenceNumbers = formService.getRealSequenceNumbers(components, sequence, fieldName, form.getDocName());

				try {
					// Relations are written only when the portfolio has an instance of this form,
					// using the first such instance. Otherwise the step form is skipped without
					// error.
					Optional<FormInstance> formInstanceFir = formInstances.stream().filter(formInstance -> formInstance.getFormId().equals(formId)).findFirst();
					if (formInstanceFir.isPresent()) {

						FormInstance formInstance = formInstanceFir.get();
						for (Long realSequenceNumber : realSequenceNumbers) {
							String key = formId + ":" + realSequenceNumber + ":" + step.getId();

							// Avoid duplicate step relation records.
							if (!existingSteps.contains(key)) {
								// Only WorkflPfStep steps get relation rows. Any other step type
								// fails, but only once a key not yet stored is reached.
								if (step instanceof WorkflPfStep) {
									insertFormWorkflPfStep(step.getId(), formId, formInstance.getId(), Integer.valueOf(realSequenceNumber.intValue()));
									Logger.info("Inserting FormWorkflPfStep for formInstanceId " + formInstance.getId() + ", formId " + formId + ", workflPfStepId " + step.getId() + ", sequence " + realSequenceNumber);
									existingSteps.add(key);
									continue;
								}
								throw new RuntimeException("WorkflowStep no longer supported");
							}

						}
					}
				} catch (DaoException e) {
					throw new ServiceException("Error while saving association for workflowStepId " + step.getId() + " and formId " + formId + " Reason: " + e.getLocalizedMessage(), e);
				}
			}
		}
		
		// A null filledForms yields null, and updateFormFieldValues then returns without doing
		// anything.
		RecipientGroupList recipientGroupList = parseFilledForms(filledForms);

		// Store the filled form field values.
		if (updateForms) {
			// The API-update flag of the portfolio lets values be written outside the step's own
			// sequences and skips the required-value check. metadataOnly is false so values are
			// stored.
			updateFormFieldValues(workflPortfolio, isAdmin, workflPortfolio != null && ObjectUtils.isTrue(workflPortfolio.getApiUpdate()), false, forceSave, recipientGroupList, user, step);
		}

		// Runs whether or not updateForms was set.
		try {
			// Write the form created history entries.
			workflowHistoryService.recordAddedForms(workflPortfolio, null, documents, formInstances, recipientGroupList, userAgent, clientAddress);
		} catch (ServiceException | SQLException | RestException | DaoException e) {
			throw new RestException("Error while inserting form created history entries. Reason: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Fills the posted fields into the PDF of one workflow document and creates its form instance
	 * if the PDF changed. documents is the list of PDF documents from processPostedForms and may
	 * be updated in place.
	 */
	private void createDocumentFormInstances(List<WorkflDocument> documents, SignDocument pdfDoc, DocumentKeyIndex dki, List<Map<String, Object>> allDbFormData, Map<String, Object> filledForms, String user, boolean forceSave, WorkflPortfolio workflPortfolio) throws ServiceException, RestException, DaoException {
		// The revision bytes are preferred so earlier changes to the PDF are kept.
		byte[] template = WorkflDocumentMapper.readDocumentBytes(pdfDoc);
		if (template == null) {
			// If there isn't any revision document yet, use the original document.
			template = WorkflDocumentMapper.readContentBytes(pdfDoc);
		}

		PdfDocument pdfOld;
		try {
			pdfOld = new PdfDocument(template);
		} catch (ParseException | PdfException e) {
			throw new RestException("Error while parsing workflow document as pdf document", e);
		}

		// Get the fields for the form.
		Map<Long, ItemListTO> fieldById = collectItemsByDocument(pdfDoc, allDbFormData, dki);

		// collectItemsByDocument keys every entry by this document's id, so at most one entry
		// exists and the id check only guards that assumption.
		if (!fieldById.isEmpty()) {
			for (Map.Entry<Long, ItemListTO> entry : fieldById.entrySet()) {
				Long docId = entry.getKey();
				if (!docId.equals(pdfDoc.getDocumentId())) {
					continue;
				}

				try {
					addFormFieldsToDocument(entry.getValue(), allDbFormData, filledForms, documents, pdfDoc, pdfOld, user, forceSave);

				} catch (ParseException | PdfException | IOException | DaoException e) {
					throw new RestException("Error while adding form fields to file " + pdfOld.getName() + ". Reason: " + e.getLocalizedMessage(), e);
				}
			}
		}		
	}
	
	/**
	 * Requires a posted form data map whose "formid" equals the item list's root id and that
	 * carries "formidref". Without one, get() throws NoSuchElementException. Filled values are
	 * looked up in filledForms under that formidref and mapped by sequence to value.
	 */
	private void addFormFieldsToDocument(ItemListTO items, List<Map<String, Object>> allDbFormData,
			Map<String, Object> filledForms, List<WorkflDocument> documents,
			SignDocument pdfDoc, PdfDocument pdfOld, String user, boolean forceSave) throws PdfException, RestException, ServiceException, ParseException, IOException, DaoException {

		Long formId = items.getRootId();

		String formidref = allDbFormData.stream().filter(formData -> formData.get("formid").toString().equals(formId.toString())).map(formData -> formData.get("formidref").toString()).findAny().get();

		// Maps a field sequence to its posted value. Values are read under "fieldValue" or
		// "fieldvalue" only, not "value" as parseFilledForms also accepts.
		Map fillInMap = new HashMap<>();
		if (filledForms != null && !filledForms.isEmpty()) {
			List<Map> filledForm = MapUtils.getList(filledForms, formidref);

			if (CollectionUtils.isNotEmpty(filledForm)) {
				for (Map filledOut : filledForm) {
					fillInMap.put(MapUtils.getNumber(filledOut, "sequence"), MapUtils.getString(filledOut, "fieldValue", "fieldvalue"));
				}

			}
		}
		
		// Update form fields.
		PdfDocumentHolder holder = PdfDocument.fillFormFields(pdfOld, AutoSigPosFinder.createFormFields(items, pdfOld, fillInMap, user));

		// An incremental result means the fields actually changed the PDF. Only then is a form
		// instance created and the document stored; otherwise nothing is persisted for it.
		if (holder.getIncremental()) {
			PdfDocument pdfNew = holder.getDocument();
			FormInstance formInstance = formService.createFormInstance(formId);
			pdfDoc.setFormInstanceId(formInstance.getId());

			if (forceSave && pdfDoc == null) {
				((WorkflDocTmplt) pdfDoc).setFormId(formId);
			} else {
				((WorkflDocument) pdfDoc).setStatus(Integer.valueOf(2));
				assert documents != null;
				// Replaces the list entry that has the same document id with this object. The form
				// instance lookup in processPostedForms then sees the new form instance id.
				documents.removeIf(documentInList -> Objects.equals(documentInList.getId(), pdfDoc.getDocumentId()));
				documents.add((WorkflDocument) pdfDoc);
			}

			storeUpdatedDocument(pdfDoc, pdfNew);

			// The keys are copied first because the map is changed inside the loop. Each key must
			// parse as a long, otherwise Long.valueOf throws NumberFormatException.
			if (filledForms != null) {
				List<String> keys = new ArrayList<>(filledForms.keySet());

				for (String key : keys)
				{
					List<Map> value = MapUtils.getList(filledForms, key);

					if (CollectionUtils.isNotEmpty(value) && Long.valueOf(key) >= 100000000L) {
						// Move the filled form data to the id of the new form instance.
						if (key.equals(formidref) || key.equals(String.valueOf(formId))) {
							// Rekeys the filled values from the posted reference or form id to the
							// new instance id. For example {"<formidref>": [...]} becomes {"<new
							// instance id>": [...]}, which is the key parseFilledForms later
							// treats as a form instance id.
							filledForms.put(formInstance.getId().toString(), value);
							filledForms.remove(key);
						}
					}
				}

				// Only the new key is used from now on. Therefore this older id can be removed as well.
				filledForms.remove(formidref);
			}

		} else {
			Logger.info("New form fields were not added to PDF document '" + pdfDoc.getFileName() + "'");
		}
	
	}
	
	/**
	 * Walks the posted form data maps that refer to this PDF by id or file name. A form is created
	 * for any such map without "formid", and the new id is written back into the map, so the
	 * caller's list and later updatePostedForms see it. Each match is registered in the index and
	 * turned into an item list. Results are keyed by the PDF's document id, so a later matching
	 * map replaces an earlier one.
	 */
	private Map<Long, ItemListTO> collectItemsByDocument(SignDocument pdf, List<Map<String, Object>> dbFormData,
			DocumentKeyIndex dki) throws DaoException, RestException, ServiceException {

		Map<Long, ItemListTO> fieldByDocument = new HashMap<>();

		for (Map<String, Object> formData : dbFormData)
		{
			Long docId = MapUtils.getLong(formData, "docid", "documentid");
			String docFileName = MapUtils.getString(formData, "docname", "documentname");


			if (pdf.getDocumentId().equals(docId) || pdf.getFileName().equals(docFileName)) {
				// Check, if the formId is set already.

				if (formData.get("formid") == null) {

					try {
						// Create a new form.
						Form newForm = formService.createForm(formData, MapUtils.getLong(formData, "orgid"));

						formData.put("formid", newForm.getId());
					} catch (RestException | ServiceException | DatabaseException | SQLException e) {
						throw new RestException("Error while  Reason: " + e.getLocalizedMessage(), e);
					}
				}

				DocumentReferenceTO docRef = new DocumentReferenceTO();
				docRef.setDocumentId(docId);
				docRef.setDocumentName(docFileName);

				dki.put(docRef, (Long) formData.get("formid"));

				// "formcomponents" must hold a list of FormComponent or be absent; any other type
				// fails with a ClassCastException when it is used.
				List<FormComponent> formComponents = (List<FormComponent>) formData.get("formcomponents");

				ItemListTO items = formService.createItemList(formData, formComponents);

				fieldByDocument.put(pdf.getDocumentId(), items);
			}
		}

		return fieldByDocument;
	}
	
	/**
	 * Converts the posted form step data into step form objects.
	 * 
	 * @param dbFormSteps Each map describes the document and form reference of a form field of the step.
	 * @return A list of step forms.
	 */
	public List<WorkflowStepForm> parseStepForms(List<Map<String, Object>> dbFormSteps) {
		// Missing keys leave the matching properties null, and null or empty input gives an empty
		// list. The result is mutable, which processPostedForms relies on when it appends
		// sequence-zero forms.
		List<WorkflowStepForm> steps = new ArrayList<>();

		if (CollectionUtils.isNotEmpty(dbFormSteps)) {
			for (Map<String, Object> dbFormStep : dbFormSteps) {
				WorkflowStepForm actualDbFormStep = new WorkflowStepForm();
				actualDbFormStep.setDocId(MapUtils.getLong(dbFormStep, "docid", "documentid"));
				actualDbFormStep.setFormId(MapUtils.getLong(dbFormStep, "formid"));
				actualDbFormStep.setSequence(MapUtils.getLong(dbFormStep, "sequence"));
				actualDbFormStep.setDocName(MapUtils.getString(dbFormStep, "documentname", "docname"));
				actualDbFormStep.setFieldName(MapUtils.getString(dbFormStep, "fieldname"));
				actualDbFormStep.setRequired(MapUtils.getBoolean(dbFormStep, "required"));

				steps.add(actualDbFormStep);
			}
		}
		return steps;
	}

	/**
	 * Validates the filled form field values and writes them to the form instances and workflow documents.
	 * 
	 * @param workflPortfolio The portfolio of the form instances or null.
	 * @param isAdmin Allows writing fields that aren't assigned to the current step.
	 * @param apiUpdate Allows writing fields that aren't assigned to the current step.
	 * @param metadataOnly Do not write any field values.
	 * @param forceSave Skip the check of required field values. Nothing is done for a given portfolio.
	 * @param recipients The filled form field values.
	 * @param user
	 * @param workflPfStep The step used for the history entries.
	 * @throws SQLException
	 * @throws RestException
	 * @throws ServiceException
	 */
	public void updateFormFieldValues(WorkflPortfolio workflPortfolio, boolean isAdmin, boolean apiUpdate, boolean metadataOnly, boolean forceSave, RecipientGroupList recipients,
			String user, @Nullable WorkflowStep workflPfStep) throws SQLException, RestException, ServiceException {
		
		// Returns before any check when there is nothing to write or forms are disabled.
		if (recipients == null || !appConfig.createResult().isFormsEnabled()) {
			return;
		}

		// With a portfolio, forceSave means no values are validated or written at all.
		if (workflPortfolio != null && forceSave) {

			return;
		}

		try {
			List<FormFieldValue> newFormFieldValues = new ArrayList<>();
			List<FormFieldValue> updatedFormFieldValues = new ArrayList<>();

			boolean allowUpdateRequiredFields = false;

			// Admin and API callers may write any sequence and skip the required-value check.
			if (isAdmin || apiUpdate) {
				allowUpdateRequiredFields = true;
			}

			// Iterate over all form instances that should be updated.
			for (RecipientGroup recipientGroup : recipients) {
				Long formInstanceId = recipientGroup.getFormInstanceId();

				// Get the sequences of the current step.
				List<Integer> validSequences;
				// An empty list means no restriction here, because collectFieldValue ignores
				// validSequences whenever updates are unrestricted or no portfolio is given. For a
				// restricted caller, an empty result from getStepSequences means every value of
				// that instance is skipped silently.
				if (workflPortfolio == null || allowUpdateRequiredFields) {
					validSequences = Collections.emptyList();
				} else {
					validSequences = getStepSequences(workflPortfolio.getCurrentStepId(), formInstanceId);
				}

				FormInstance formInstance = null;
				
				try {
					formInstance = formService.getFormInstance(formInstanceId);
					
				} catch (DaoException e) {
					// Only DAO error code 2 becomes a RestException; other DAO errors are
					// rethrown.
					if (e.getErrorCode() == 2) {
						throw new RestException("Error while resolving form instance id: " + formInstanceId + ". Reason: " + e.getLocalizedMessage(), e);
					}
					throw e;
				}

				List<BaseEntityTO> formProperties = formService.getFormData(formInstance, user).getItems();

				// Indexes the instance's fields by sequence. Two fields with the same sequence
				// make toMap throw IllegalStateException.
				Map<Integer, BaseEntityTO> fieldsOfForm = formProperties.stream().collect(Collectors.toMap(BaseEntityTO::getSequence, Function.identity()));

				Long formId = formInstance.getFormId();

				Set<BaseEntityTO> requiredFields = new HashSet<>();

				for (MailRecipient recipient : recipientGroup) {
					String fieldName = recipient.getFieldName();
					Long sequence = recipient.getSequence();
					String fieldValue = recipient.getFieldValue();

					// Components are read again for each posted value, and a form with no
					// components is an error.
					List<FormComponent> components = formService.getFormComponents(formId);

					if (components.isEmpty()) {
						throw new ServiceException("No FormComponents found in form with ID " + formId);
					}

					List<Long> realSequenceNumbers = formService.getRealSequenceNumbers(components, sequence, fieldName, recipient.getDocName());

					// Each addressed sequence must exist in the instance's data; an unknown
					// sequence aborts the whole update before anything is saved.
					for (Long realSequence : realSequenceNumbers) {
						BaseEntityTO field = fieldsOfForm.get(realSequence.intValue());
						if (field == null) {
							throw new ServiceException("Form component with sequence " + realSequence + " wasn't found in form instance " + formInstanceId);
						}
						collectFieldValue(workflPortfolio, newFormFieldValues, updatedFormFieldValues, allowUpdateRequiredFields, formInstanceId, validSequences, formInstance, fieldValue, field, realSequence);
					}

					// With one addressed field, a value counts as missing only if it is empty, the
					// field is required, and the field is not boolean.
					if (realSequenceNumbers.size() == 1) {
						// The field was specified exactly. Check, whether a required value is missing.
						BaseEntityTO field2 = fieldsOfForm.get(realSequenceNumbers.get(0).intValue());

						if (isRequiredValueMissing(fieldValue, field2)) {
							requiredFields.add(field2);
						}
					} else {
						// More than one possible form field. At least one of them needs a true value if any of them is required.
						Set<BaseEntityTO> involvedFields = new HashSet<>();
						// With several fields, e.g. a checkbox group with sequences 4 and 5 where
						// 5 is required, the group fails unless a posted value for 4 or 5 is
						// "true" (any case). Values "false" and "" add both fields to
						// requiredFields. Only entries posted with a matching sequence count;
						// entries posted by field name alone have no sequence and never match.
						boolean fieldIsRequired = false;
						List<String> enteredValues = new ArrayList<>();
						for (Long key : realSequenceNumbers) {
							BaseEntityTO field2 = fieldsOfForm.get(key.intValue());
							involvedFields.add(field2);

							if (field2.isRequired()) {
								// The field is required.
								fieldIsRequired = true;
							}
							
							for (MailRecipient recipientEntry : recipientGroup) {
								if (key.equals(recipientEntry.getSequence())) {
									enteredValues.add(recipientEntry.getFieldValue());
								}
							}
						}
						boolean anyValueTrue = enteredValues.stream().anyMatch(Boolean::valueOf);
						
						if (fieldIsRequired && !anyValueTrue) {
							requiredFields.addAll(involvedFields);
						}
					}
				}

				// All values are collected first, so a missing required value rejects the group
				// before anything is saved. The message lists the label of each field, or its
				// definition name when there is no label.
				if (!requiredFields.isEmpty() && !allowUpdateRequiredFields && !forceSave) {

					String requiredFieldNames = requiredFields.stream().map(field4 -> field4.getLabel() == null ? field4.getFieldDefinition().getName() : field4.getLabel()).collect(Collectors.joining(", "));

					throw new RestException("Error while updating form values for form instance " + recipientGroup.getFormInstanceId() + ". Expected non-empty values for the following form fields: " + requiredFieldNames);
				}
			}

			// One history step is created lazily and shared, so no empty history step appears when
			// nothing changed. New values are saved before updated ones. The portfolio's PDFs are
			// redrawn only if at least one value was added or changed.
			if (!metadataOnly) {
				WorkflowHistory step = null;
				if (workflPortfolio != null) {
					// Don't create an empty history step if nothing was changed.
					if (!newFormFieldValues.isEmpty()) {
						step = workflowHistoryService.createHistory(workflPortfolio, (WorkflPfStep) workflPfStep);
					}
					workflowHistoryService.saveFormFieldHistory(newFormFieldValues, step);
				}
				formService.saveFormFieldValues(newFormFieldValues);
				if (workflPortfolio != null) {
					// Don't create an empty history step if nothing was changed.
					if (step == null && !updatedFormFieldValues.isEmpty()) {
						step = workflowHistoryService.createHistory(workflPortfolio, (WorkflPfStep) workflPfStep);
					}
					workflowHistoryService.saveFormFieldUpdates(updatedFormFieldValues, updatedFormFieldValues, step);
				}
				formService.saveFormFieldValues(updatedFormFieldValues);

				boolean isChanged = !newFormFieldValues.isEmpty() || !updatedFormFieldValues.isEmpty();
				if (workflPortfolio != null && isChanged) {
					refreshPortfolioDocumentForms(workflPortfolio);
				}
			}

		} catch (PdfException | ParseException | IOException | DaoException e) {
			throw new RestException("Cannot update form db and workflow documents to filled form field values", e);
		}
	}
	
	/**
	 * Adds the value to the new list if no row exists for the instance and sequence, or to the
	 * updated list if the stored value differs. Values outside the step's sequences are skipped
	 * silently unless updates are unrestricted or there is no portfolio.
	 */
	private void collectFieldValue(WorkflPortfolio workflPortfolio, List<FormFieldValue> newFormFieldValues, List<FormFieldValue> updatedFormFieldValues, boolean allowUpdateRequiredFields, Long formInstanceId, List<Integer> validSequences, FormInstance formInstance, String newValue, BaseEntityTO field, Long realSequence) throws ServiceException, DaoException {
		// Get the data type of the current field.
		boolean isBinaryFormField = false;

		if (field.getFieldDefinition() != null) {
			Long typeId = (long) PersonDataTypeConstants.getTypeId(field.getFieldDefinition().getDataType());
			DataType dataType = new DataType();
			dataType.setId(typeId);
			if (dataType != null) {
				isBinaryFormField = dataType.getId().equals((long) PersonDataTypeConstants.BINARY.intValue());
			}
		}
		
		// The binary check above decides whether the value is compared and stored as UTF-8 bytes
		// or as text.
		if (allowUpdateRequiredFields || workflPortfolio == null || validSequences.contains(realSequence.intValue())) {
			// Get the form field value that has to be created or updated.
			FormFieldValue fieldValue = formService.getFieldValue(formInstanceId, Integer.valueOf(realSequence.intValue()));
			if (fieldValue != null) {
				String currentFieldValue = null;

				if (isBinaryFormField) {						
					if (fieldValue.getBinaryValue() != null) {
						currentFieldValue = new String(fieldValue.getBinaryValue(), StandardCharsets.UTF_8);
					}

				} else {
					currentFieldValue = StringUtil.normalize(fieldValue.getValue());
				}

				// Text values are compared after normalizing both sides. A stored binary value is
				// decoded as UTF-8 and compared with the normalized new value. The new value is
				// stored as posted, not normalized.
				if (!Objects.equals(currentFieldValue, StringUtil.normalize(newValue))) {
					// The value is changed.
					if (isBinaryFormField) {
						// A binary field needs a non-null value here, since getBytes is called on
						// it.
						fieldValue.setBinaryValue(newValue.getBytes(StandardCharsets.UTF_8));
					} else {
						fieldValue.setValue(newValue);
					}

					updatedFormFieldValues.add(fieldValue);
				}
			} else {
				// The field value doesn't exist yet. Therefore it has to be created.
				FormFieldValue newFormFieldValue = new FormFieldValue();

				newFormFieldValue.setFormInstanceId(formInstanceId);
				newFormFieldValue.setFormId(formInstance.getFormId());
				newFormFieldValue.setSequence(Integer.valueOf(realSequence.intValue()));
				if (isBinaryFormField) {
					newFormFieldValue.setBinaryValue(newValue.getBytes(StandardCharsets.UTF_8));
				} else {
					newFormFieldValue.setValue(newValue);
				}

				newFormFieldValues.add(newFormFieldValue);
			}
		}
	}
	
	/**
	 * Returns true only for an empty value of a required, non-boolean field that has a field
	 * definition. An unknown data type maps to -1 so it is treated as non-boolean.
	 */
	private boolean isRequiredValueMissing(String fieldValue, BaseEntityTO fld ) {
		Boolean isRequired = fld.isRequired();

		int fieldTypeConstant;

		try {
			fieldTypeConstant = PersonDataTypeConstants.getTypeId(fld.getFieldDefinition().getDataType());
		} catch (ServiceException e) {
			fieldTypeConstant = -1;
		}

		if (StringUtil.isEmpty(fieldValue) && Boolean.TRUE.equals(isRequired) && fld.getFieldDefinition() != null && !Long.valueOf(fieldTypeConstant).equals((long) PersonDataTypeConstants.BOOLEAN_TYPE.intValue())) {
			// A required field value is missing.
			return true;
		}

		return false;
	}

	/**
	 * Parses the filled forms, mapped by form instance id, into recipient groups.
	 */
	public RecipientGroupList parseFilledForms(Map<String, Object> filledForms) throws RestException {
		// Every key must be a numeric form instance id, and every entry must be a HashMap with a
		// sequence or field name and one of the value keys. The value itself may be null. Any
		// failure, including the specific RestExceptions below, is rethrown as "Cannot parse
		// filled forms" with the original as cause.
		if (filledForms == null) {
			return null;
		}

		RecipientGroupList recipients = new RecipientGroupList();

		try {
			for (String key : filledForms.keySet()) {
				String formInstanceKey = String.valueOf(key);
				Long formInstanceId = null;
				if (StringUtil.isNumeric(formInstanceKey)) {
					formInstanceId = Long.valueOf(formInstanceKey);
				}
				if (formInstanceId == null) {
					throw new RestException("Error while processing form field input data. forminstanceid or formidref missing in filledForms array.");
				}

				RecipientGroup recipientGroup = new RecipientGroup();
				recipients.add(recipientGroup);
				recipientGroup.setFormInstanceId(formInstanceId);

				for (Map filledField : MapUtils.<Map>getList(filledForms, formInstanceKey)) {
					MailRecipient recipient = new MailRecipient();
					if (!(filledField instanceof HashMap)) {
						throw new RestException("Cannot parse filled forms");
					}
					recipient.setDocName(MapUtils.getString(filledField, "docName", "docname"));
					recipient.setFieldName(MapUtils.getString(filledField, "fieldName", "fieldname"));
					recipient.setSequence(MapUtils.getLong(filledField, "sequence"));
					if (recipient.getFieldName() == null && recipient.getSequence() == null) {
						throw new RestException("Missing sequence or fieldName");
					}
					recipient.setFieldValue(MapUtils.getString(filledField, "fieldValue", "fieldvalue", "value"));
					if (!filledField.containsKey("fieldValue") && !filledField.containsKey("fieldvalue") && !filledField.containsKey("value")) {
						throw new RestException("Missing fieldValue");
					}
					recipientGroup.add(recipient);
				}
			}
			return recipients;
		} catch (Exception e) {
			throw new RestException("Cannot parse filled forms", e);
		}
	}

	/**
	 * Updates the required state of the form components of the given step forms and caches the components of each form. Throws an exception, if a form component doesn't exist.
	 * 
	 * @param formComponents Receives the form components of each form, or null if a form has no components.
	 * @throws RestException
	 * @throws DaoException 
	 */
	public void updateRequiredStates(List<WorkflowStepForm> filledForms, Map<Long, List<FormComponent>> formComponents) throws RestException, DaoException {

		// Step forms with a sequence of zero or less apply to all remaining components of their form.
		Map<Long, WorkflowStepForm>  singleFilledByStep = filledForms.stream().filter(filledByStep -> filledByStep.getSequence() != null && filledByStep.getSequence() <= 0L).collect(Collectors.toMap(WorkflowStepForm::getFormId, Function.identity()));
		// The grouping is built before the catch-all entries are removed, so each group still
		// contains them. The toMap above throws IllegalStateException if two catch-all entries
		// share a form id.
		Map<Long, List<WorkflowStepForm>> groupedFilledByStep = filledForms.stream().filter(filledByStep -> filledByStep.getFormId() != null).collect(Collectors.groupingBy(WorkflowStepForm::getFormId));

		// Changes the caller's list: catch-all entries are replaced further down by one explicit
		// entry per covered component. processPostedForms and processTemplateStepForms then work
		// on that expanded list.
		filledForms.removeAll(singleFilledByStep.values());
		for (Map.Entry<Long, List<WorkflowStepForm>> entry : groupedFilledByStep.entrySet()) {
			Long formId = entry.getKey();

			List<Integer> falseSequenceWhiteList = new LinkedList<Integer>();
			List<Integer> trueSequenceWhiteList = new LinkedList<Integer>();
			// The sequences and field names named explicitly for this form, which a catch-all
			// entry must not override. They are computed before the catch-all adds its own
			// entries.
			Set<Long> sequences = filledForms.stream().filter(filledForm -> formId.equals(filledForm.getFormId())).map(WorkflowStepForm::getSequence).collect(Collectors.toSet());
			Set<String> fieldNames = filledForms.stream().filter(filledForm -> formId.equals(filledForm.getFormId())).map(WorkflowStepForm::getFieldName).collect(Collectors.toSet());

			List<FormComponent> components = formService.getFormComponents(formId);
			
			// Store form components for later use. If a form has no components, the entry is null.
			formComponents.put(formId, CollectionUtils.isEmpty(components) ? null : components);
			
			if (CollectionUtils.isEmpty(components)) {
				Logger.info("Form components were not persisted in database for formId " + formId);
				continue;
			}
			
			for (WorkflowStepForm groupedStepForms : entry.getValue()) {
				Long sequence = groupedStepForms.getSequence();
				String fieldName = groupedStepForms.getFieldName();

				FormComponent formComponentFound = null;

				for (FormComponent actualFormComponent : components) {
					// Check, if the field name or the sequence match.
					Long sequenceFromComponent = null;
					if (actualFormComponent.getSequence() != null) {
						sequenceFromComponent = (long) actualFormComponent.getSequence().intValue();
					}
					String nameFromComponent = null;
					if (actualFormComponent.getFieldId() != null && actualFormComponent.getName() != null) {
						nameFromComponent = actualFormComponent.getName();
					}
					
					// The first component whose name (only if it has a field id) equals the field
					// name, or whose sequence equals the sequence, wins.
					if ((nameFromComponent != null && nameFromComponent.equals(fieldName)) || (sequenceFromComponent != null && sequenceFromComponent.equals(sequence))) {
						formComponentFound = actualFormComponent;
						break;
					}
				}

				boolean isRequired = groupedStepForms.isRequired();
				
				// Example: components 1 "a", 2 "b", 3 "c", an explicit entry for sequence 2, and a
				// catch-all with required true. Entries for 1 and 3 are added, and those of them
				// stored as not required are set and queued for the true update. A component
				// without a name or with a null required flag is never queued, although one with a
				// null flag still gets an entry.
				if (sequence != null && sequence.intValue() <= 0) {
					// Apply the required state to all components that aren't listed by sequence or field name.
					for (FormComponent actualComponent : components) {
						if (actualComponent.getSequence() != null && !sequences.contains((long) actualComponent.getSequence().intValue()) && actualComponent.getName() != null && !fieldNames.contains(actualComponent.getName())) {
							filledForms.add(new WorkflowStepForm(formId, Long.valueOf(actualComponent.getSequence().intValue()), isRequired));
							if (actualComponent.getRequired() != null && actualComponent.getRequired().booleanValue() != isRequired) {
								actualComponent.setRequired(Boolean.valueOf(isRequired));
								if (isRequired) {
									trueSequenceWhiteList.add(actualComponent.getSequence());
								} else {
									falseSequenceWhiteList.add(actualComponent.getSequence());
								}
							}
						}
					}
				} else {
					// An explicit entry that matches no component aborts with a
					// NullPointerException carrying this message.
					Objects.requireNonNull(formComponentFound, "Could not find " + groupedStepForms + " in form component of form " + formId);

					if (!Objects.equals(Boolean.valueOf(isRequired), formComponentFound.getRequired())) {
						formComponentFound.setRequired(Boolean.valueOf(isRequired));

						if (isRequired) {
							trueSequenceWhiteList.add(formComponentFound.getSequence());
						} else {
							falseSequenceWhiteList.add(formComponentFound.getSequence());
						}	
					}
				}
			}
			// Only changed sequences are persisted, in at most two batch updates per form.
			try {
				// Update all changed sequences of the form.
				if (!trueSequenceWhiteList.isEmpty()) {
					formService.updateRequiredState(true, formId, trueSequenceWhiteList);
				}
				if (!falseSequenceWhiteList.isEmpty()) {
					formService.updateRequiredState(false, formId, falseSequenceWhiteList);
				}

			} catch (DaoException e) {
				throw new RestException("Error while updating required state of form components Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Redraws the PDF of each portfolio document that has a form instance from its stored field
	 * values. A document is saved only when filling changed it.
	 */
	public void refreshPortfolioDocumentForms(WorkflPortfolio workflPortfolio) throws ServiceException, SQLException, PdfException, ParseException, IOException, MaxLengthException, DaoException {

		if (!appConfig.createResult().isFormsEnabled()) {
			// Forms are disabled.
			return;
		}

		WorkflDocumentMapper documentDao = DaoFactory.getDao(WorkflDocumentMapper.class);
		
		List<WorkflDocument> sqlDocuments = getWorkflDocuments(workflPortfolio.getId(), false);

		for (WorkflDocument workflDoc : sqlDocuments) {
			if (workflDoc.getFormInstanceId() == null) {
				// No document-form relation found.
				continue;
			}

			// Reload the document to get its content.
			WorkflDocument pdfDoc = getWorkflDocument(workflDoc.getId(), true);
			// The revision is used when present so earlier signatures or changes are not dropped;
			// the original is the fallback.
			byte[] documentContent = pdfDoc.getRevisionDocument();
			if (documentContent == null) {
				// The original document is used.
				documentContent = pdfDoc.getOriginalDocument();
			}

			PdfDocumentHolder holder = PdfDocument.fillFormFields(documentContent, getPdfFormFieldItems(workflDoc));

			if (holder.getIncremental()) {
				// The form data is updated. Update the db and file of this document.
				storeUpdatedDocument(pdfDoc, holder.getDocument());

			} else {
				Logger.info("Form of PDF document '" + workflDoc.getFileName() + "' was not updated. All field values are up-to-date.");
			}
		}
	}
	
	/**
	 * Returns the workflow document with the given ID.
	 * 
	 * @param workflDocId the ID of the workflow document
	 * @param withDocContent true, if the content of the workflow document should be read as well
	 * @return The document if found, else null
	 * @throws ServiceException If the ID is null, the content cannot be read or more than one document was found.
	 * @throws SQLException
	 * @throws DaoException 
	 */
	public WorkflDocument getWorkflDocument(Long workflDocId, boolean withDocContent) throws ServiceException, SQLException, DaoException {
		// With content, the service is refreshed and the document is read by id along with its
		// content and revision bytes. Without content, a lookup by example without content columns
		// returns null for no match and fails with code 115 for several.
		if (workflDocId == null) {
			throw new ServiceException("Cannot get workflow document. WorkflowDocumentId is null.");
		}

		if (withDocContent) {
			workflDocumentService.refresh();
			WorkflDocument dto = workflDocumentService.findById(workflDocId);
			try {
				dto.setContent(WorkflDocumentMapper.readContentBytes((SignDocument) dto));
				dto.setDocumentBytes(WorkflDocumentMapper.readDocumentBytes((SignDocument) dto));
				return dto;
			} catch (ServiceException e) {
				throw new ServiceException(e.getErrorCode(), "Could not read the workflow revision document or signature with ID "
						+ dto.getId() + ": " + e.getMessage(), e);
			}
		}

		WorkflDocument pattern = new WorkflDocument();
		pattern.setId(workflDocId);
		pattern.setSelectAttributes(WorkflDocumentMapper.getAttributesWithoutContent());

		// Search items that match the specified example.
		List<WorkflDocument> list = workflDocumentService.findMatching(pattern);

		if (list.isEmpty()) {
			return null;
		}
		if (list.size() > 1) { 
			throw new ServiceException(115,
					"Found " + list.size() + " instances of WorkflDocument in database for ID '" + workflDocId
					+ "'. Must bve exactly 1.");
		}
		return list.get(0);
	}

	@NotNull
	public List<WorkflDocument> getWorkflDocuments(Long workflPfId, boolean withDocContent)
			throws ServiceException, SQLException, DaoException {
		// Always attaches the access records, unlike the call in processPostedForms.
		return loadWorkflDocuments(workflPfId, withDocContent, true);
	}
	
	/**
	 * Get all workflow documents of a workflow portfolio.
	 * @param workflPfId
	 * @param withDocContent Get also the document content of each document.
	 * @param withAccessControlRelation Attach the document access records to each document.
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws DaoException 
	 */
	@NotNull
	public List<WorkflDocument> loadWorkflDocuments(Long workflPfId, boolean withDocContent, boolean withAccessControlRelation)
			throws ServiceException, SQLException, DaoException {

		// Documents come back in ascending documentIndex order. Content columns are excluded
		// unless content was requested.
		if (workflPfId == null) {
			throw new ServiceException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
		}

		// With content the service is refreshed first so the bytes read below belong to current
		// rows. Without content, the content columns are left out of the query.
		WorkflDocument pattern = new WorkflDocument();
		pattern.setPortfolioId(workflPfId);
		// Sort ascending by index.
		pattern.setOrderBy("documentIndex ASC");
		if (withDocContent) {
			workflDocumentService.refresh();
		} else {
			pattern.setSelectAttributes(WorkflDocumentMapper.getAttributesWithoutContent());
		}

		// Search items that match the specified example.
		List<WorkflDocument> list = workflDocumentService.findMatching(pattern);

		if (withAccessControlRelation) {
			attachDocAccess(list, workflPfId);
		}
		
		if (withDocContent && !list.isEmpty()) {
			for (WorkflDocument dto : list) {
				try {
					int maxlength = Integer.MAX_VALUE;
					// Integer.MAX_VALUE puts no practical length limit on the bytes read.
					dto.setContent(WorkflDocumentMapper.readContentBytes(dto, maxlength));
					dto.setDocumentBytes(WorkflDocumentMapper.readDocumentBytes(dto, maxlength));
					dto.setSignatureBytes(WorkflDocumentMapper.readSignatureBytes(dto, maxlength));
					
				} catch (ServiceException e) {
					throw new ServiceException(e.getErrorCode(), "Could not read the workflow document or signature with ID "
							+ dto.getId() + " for portfolio with ID " + workflPfId + " : " + e.getMessage(), e);
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the PDF form field items of the form instance of the given workflow document.
	 * 
	 * @param workflowDocument A persisted document of a portfolio.
	 * @return The form field items, or an empty array if the document has no form instance.
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws DaoException 
	 */
	public PdfFormFieldItem[] getPdfFormFieldItems(WorkflDocument workflowDocument)
			throws ServiceException, SQLException, DaoException {

		// A document without a form instance yields no items; otherwise the instance is loaded by
		// id and converted.
		if (workflowDocument.getFormInstanceId() == null) {
			return new PdfFormFieldItem[0];
		}

		FormInstanceService formInstanceDao = DaoFactory.getDao(FormInstanceService.class);

		return collectPdfFormFieldItems(formInstanceService.findById(workflowDocument.getFormInstanceId()));
	}

	/**
	 * A template without a form leaves the document untouched. A template without its own instance
	 * gets a fresh instance of its form. Otherwise, relation rows for the form in the given steps
	 * decide: if any exist, values are copied into one existing instance, picked by findAny; if
	 * none, a new instance is built from the template's instance. The document status is set only
	 * in the two non-returning paths.
	 */
	public void assignFormInstance(WorkflDocTmplt workflTmplt, WorkflDocument workflDoc, Map<Long, WorkflPfStep> workflPfStepByWorklowPfStepId,
			Map<String, Object> filledForms, String user) throws DatabaseException, ServiceException, SQLException, RestException, DaoException {

		if (workflTmplt.getFormId() == null) {
			// A document template without a form can be ignored here.
			return;
		}

		FormInstanceService formInstanceDao = DaoFactory.getDao(FormInstanceService.class);

		if (workflTmplt.getFormInstanceId() == null) {
			workflDoc.setFormInstanceId(formService.createFormInstance(workflTmplt.getFormId()).getId());
		} else {

			FormWorkflPfStepMapper formWorkflowStepDao = DaoFactory.getDao(FormWorkflPfStepMapper.class);

			FormWorkflPfStep stepForm = new FormWorkflPfStep();
			stepForm.setFormId(workflTmplt.getFormId());
			stepForm.addCondition("workflPfStepId", 12, workflPfStepByWorklowPfStepId.values().
					stream().map(BusinessObject::getId).collect(Collectors.toList()));

			List<FormWorkflPfStep> stepForms = formWorkflPfStepService.findMatching(stepForm);

			if (!stepForms.isEmpty()) {
				Optional<Long> possibleFormInstanceId = stepForms.stream().map(FormWorkflPfStep::getFormInstanceId).findAny();

				if (possibleFormInstanceId.isPresent()) {
					// A form instance of a step of the portfolio exists already.
					FormInstance oldFormInstance = formService.getFormInstance(possibleFormInstanceId.get());

					FormInstance newFormInstance = copyFieldValues(workflTmplt.getFormInstanceId(), filledForms, oldFormInstance, user);

					workflDoc.setFormInstanceId(formService.getFormData(newFormInstance, user).getRootId());
				}

			} else {
				FormInstance newFormInstance = createFormInstanceFromTemplate(workflTmplt.getFormInstanceId(), filledForms, user);

				workflDoc.setFormInstanceId(formService.getFormData(newFormInstance, user).getRootId());
			}
		}

		workflDoc.setStatus(Integer.valueOf(2));
	}

	/**
	 * A form's "docid" is replaced by the mapped id only when it is not already one of docData's
	 * values and the remap has it as a key. Only the "forms" list is rewritten, while
	 * processPostedForms also reads "form". docData is passed on as the id map of
	 * processPostedForms.
	 */
	public void remapAndProcessPostedForms(WorkflowStep step, WorkflPortfolio portfolio, Map<String, Object> forms, Map<String, Long> docData,
			Map<Long, Long> workflPfDocIdByNewDocumentId, List<Map<String, Object>> allFormData, Map<String, Object> filledForms, boolean persist,
			boolean updateForms, boolean filledByAdmin, String user, String userAgent, InetAddress clientAddress)
					throws SQLException, ServiceException, RestException, DaoException {
		
		for (Map<String, Object> form : MapUtils.<Map<String, Object>>getList(forms, "forms")) {

			Long docId = MapUtils.getLong(form, "docid");

			boolean containsDraftId = docData.containsValue(docId);
			boolean containsNewDocId = workflPfDocIdByNewDocumentId.containsKey(docId);

			if (!containsDraftId && containsNewDocId) {
				// Update the id of the document in the form request.
				form.put("docid", workflPfDocIdByNewDocumentId.get(docId));
			}
		}
		processPostedForms(step, portfolio, forms, docData, allFormData, filledForms, persist, updateForms, filledByAdmin, user, userAgent, clientAddress);
	}

	/**
	 * Creates the form and form instance of a template document and writes the field values into its PDF document.
	 */
	public void createTemplateForm(WorkflDocTmplt newlyCreatedDocument, 
			List<Map<String, Object>> dbFormData, String user, Map<String, Object> extraData) throws DatabaseException, ServiceException, SQLException, RestException, IOException, ParseException, PdfException, DaoException {
		
		// The template's own form is reused if set. Otherwise a form is created from the PDF's
		// fields, and only if the PDF has any. With neither, nothing but the timing log happens.
		FormMapper formWorkflowStepDao = DaoFactory.getDao(FormMapper.class);
		long l1 = System.currentTimeMillis();
		PdfDocument pdfNew = documentService.getTemplatePdf(newlyCreatedDocument.getId());

		Form form = null;
		
		if (newlyCreatedDocument.getFormId() != null) {
			form = formDefinitionService.findById(newlyCreatedDocument.getFormId());
		}

		// Create a form from the fields of the PDF document.
		if (pdfNew.hasFormFields() && form == null) {
			
			try {
				form = formService.createForm(pdfNew, extraData);
			} catch (ConcurrencyException e) {
				throw new ServiceException("Cannot create a form from the fields of document '" + newlyCreatedDocument.getFileName() + "': " + e.getMessage(), e);
			}
		}

		if (form != null) {

			applyFormToTemplate(form, newlyCreatedDocument, pdfNew, dbFormData, user);
		} 

		Logger.info("Creating a form for document '" + newlyCreatedDocument.getFileName() + " took " + (System.currentTimeMillis() - l1) + "ms.");
	}
	
    /**
	 * Apply the form field values of a form instance to the PDF document of a template.
	 */
	private void applyFormToTemplate(Form form, WorkflDocTmplt workflDoc, PdfDocument pdfNew, List<Map<String, Object>> dbFormData, String user) throws DatabaseException, ServiceException, SQLException, RestException, IOException, ParseException, PdfException, DaoException {
		
		// Reuses the template's instance or creates one. The template row is updated with both ids
		// before the values are saved. The PDF bytes are stored only when filling changed them,
		// and the in-memory template is updated so callers see the same ids and bytes.
		FormInstanceService formInstanceDao = DaoFactory.getDao(FormInstanceService.class);

		WorkflDocTmpltMapper templateDao = DaoFactory.getDao(WorkflDocTmpltMapper.class);

		Long formInstanceId = workflDoc.getFormInstanceId();
		FormInstance formInstance;
		if (formInstanceId == null) {
		
			formInstance = formService.createFormInstance(form);
			
		} else {
			formInstance = formInstanceService.findById(formInstanceId);
		}

		WorkflDocTmplt templateFilter = new WorkflDocTmplt();
		templateFilter.setFormId(form.getId());
		templateFilter.setFormInstanceId(formInstance.getId());
		documentService.updateTemplateDocument(workflDoc.getId(), templateFilter);

		formService.saveFormData(formInstance, dbFormData, user);


		PdfDocumentHolder holder = PdfDocument.fillFormFields(pdfNew, collectPdfFormFieldItems(formInstance));


		workflDoc.setFormId(form.getId());
		workflDoc.setFormInstanceId(formInstance.getId());
		
		if (holder.getIncremental()) {
			documentService.updateDocumentData(workflDoc.getId(), holder.getDocument().toByteArray());

			// Write the updated content to the template instance as well.
			workflDoc.setDocument(holder.getDocument().toByteArray());
		
		} else {
			Logger.info("Form of template document '" + workflDoc.getFileName() + "' was not updated with field values.");
		}
	}
	
	public void processTemplateStepForms(WorkflowStep step,
			Map<String, Object> forms, Map<String, Long> docData, List<Map<String, Object>> allFormData, Map<String, Object> filledForms, boolean persist,
			boolean filledByAdmin, boolean updateForms, boolean updateTemplateData, String user, Map<String, Object> extraData, IncomingHttpRequest request)
					throws SQLException, ServiceException, RestException, DaoException {

		FormMapper formDao = DaoFactory.getDao(FormMapper.class);

		FormInstanceService formInstanceDao = DaoFactory.getDao(FormInstanceService.class);

		FormComponentMetadata formComponentDao = DaoFactory.getDao(FormComponentMetadata.class);
		FieldMetadata2 fieldDao = DaoFactory.getDao(FieldMetadata2.class);

		FormWorkflowStepDao formWorkflowStepDao = DaoFactory.getDao(FormWorkflowStepDao.class);

		WorkflDocumentMapper workflDocumentDao = DaoFactory.getDao(WorkflDocumentMapper.class);

		WorkflDocTmpltMapper templateDao = DaoFactory.getDao(WorkflDocTmpltMapper.class);


		// Same steps as processPostedForms, but against the step's template documents. Filled
		// values are first applied to matching templates, then each step form that references a
		// document is resolved to a template and given a form id. Relation rows are written per
		// form and sequence, and values are finally written without portfolio, step restriction or
		// required check.
		List<WorkflowStepForm> forms2 = parseStepForms(MapUtils.getList(forms, "forms", "form"));

		// Do not add any forms that does not have complete properties.
		List<WorkflowStepForm> forms3 = new ArrayList<>();

		for (WorkflowStepForm form : forms2) {
			if ((form.getFormId() == null && form.getDocName() == null) || (form.getSequence() == null && form.getFieldName() == null)) {
				continue;
			}
			forms3.add(form);
		}

		// This index caches all form components for a formId.
		Map<Long, List<FormComponent>> formComponentsIndex = new HashMap<>();

		// Update the required state of the form components.
		updateRequiredStates(forms3, formComponentsIndex);


		List<WorkflDocument> filteredDocuments = null;

		List<WorkflDocTmplt> workflTmplt = documentService.listTemplateDocuments(step.getTemplateId(), true);

			// A new empty list only for this method's later calls; the caller's reference is
			// unchanged.
			if (CollectionUtils.isNotEmpty(filledForms) && CollectionUtils.isEmpty(allFormData)) {
				allFormData = new ArrayList<>();
			}

			try {
				if (CollectionUtils.isNotEmpty(filledForms)) {
					for (Iterator<WorkflDocTmplt> iterator = CollectionUtils.emptyIfNull(workflTmplt).iterator(); iterator.hasNext();) {
						WorkflDocTmplt workflTmpltRl = iterator.next();
						
						for (String key : filledForms.keySet()) {
							// Filled-form keys must be numeric. A key may name either the
							// template's form or its form instance, and the filled entries are
							// passed as the form data of createTemplateForm.
							Long fillId = Long.valueOf(key);
							if (fillId.equals(workflTmpltRl.getFormId()) || fillId.equals(workflTmpltRl.getFormInstanceId())) {
								// Update the template document with the filled form data.
								createTemplateForm(workflTmpltRl, MapUtils.getList(filledForms, key), user, extraData);
							}
						}
					}
				}

			} catch (DatabaseException | ParseException | PdfException | IOException | DaoException e) {
				throw new RestException("Error while updating form field values in template documents. Reason: " + e.getLocalizedMessage(), e);
			}

		
		// Take only forms into account that reference a document.
		List<WorkflowStepForm> forms4 = new ArrayList<>();
		
		// Built from all parsed step forms, including those dropped from forms3 as incomplete, as
		// long as they name a document.
		for (WorkflowStepForm form : forms2) {
			if (form.getDocName() == null && form.getDocId() == null) {
				// At least a document name or a document id is required.
				continue;
			}

			forms4.add(form);
		}

	
		for (WorkflowStepForm form : forms4) {

			String docFileName = form.getDocName();
			SignDocument wtsd = null;
				// filteredDocuments is always null here, so findDocument searches the template
				// list by name, or by id when no name is given.
				if (workflTmplt != null) {
					wtsd = findDocument(form.getDocId(), form.getDocName(), filteredDocuments, workflTmplt);
				}

			// With uploaded files in the request a missing template ends the method quietly,
			// skipping posted-form saving, relations and field values.
			if (wtsd == null) {
				// Stop processing if files were uploaded with the request.
				List uploadedFiles = request.getAllFiles();
				if (uploadedFiles != null && !uploadedFiles.isEmpty()) {
							return;
						}
						throw new RestException("Cannot update forms for workflow step with ID " + step.getId() + ": Cannot find document with name \"" + docFileName + "\"");
					}
			
			if (wtsd.getFormInstanceId() == null && CollectionUtils.isNotEmpty(allFormData)) {
				// Add the initial filled out form data to the document.
				Map<Long, ItemListTO> fieldByDocument = new HashMap<>();

				byte[] template = WorkflDocumentMapper.readDocumentBytes(wtsd);
				if (template == null) {
					// If there isn't any revision document yet, use the original document.
					template = WorkflDocumentMapper.readContentBytes(wtsd);
				}

				PdfDocument pdfOld;
				try {
					pdfOld = new PdfDocument(template);
				} catch (ParseException | PdfException e) {
					throw new RestException("Error while parsing workflow document as pdf document", e);
				}
				
				for (Map<String, Object> formData : allFormData) {
					// Only the "docid" and "docname" spellings are matched here, unlike
					// collectItemsByDocument, which also reads "documentid" and "documentname".
					if (wtsd.getDocumentId().equals(formData.get("docid")) || wtsd.getFileName().equals(formData.get("docname"))) {
						// Check, if the formId is set already.
						if (formData.get("formid") == null) {
							try {
								// Create a new form.
								Form newForm = formService.createForm(formData, MapUtils.getLong(formData, "orgid"));

								formData.put("formid", newForm.getId());
							} catch (RestException | ServiceException | DatabaseException | SQLException e) {
								throw new RestException("Error while  Reason: " + e.getLocalizedMessage(), e);
							}
						}
						
						// Add the formId to the step form.
						form.setFormId((Long) formData.get("formid"));

						List<FormComponent> formComponents = (List<FormComponent>) formData.get("formcomponents");

						ItemListTO items = formService.createItemList(formData, formComponents);

						fieldByDocument.put(wtsd.getDocumentId(), items);
					}
				}

				if (!fieldByDocument.isEmpty()) {
					for (Map.Entry<Long, ItemListTO> entry : fieldByDocument.entrySet()) {
						Long docId = entry.getKey();
						if (!docId.equals(wtsd.getDocumentId())) {
							continue;
						}

						try {
							ItemListTO items = entry.getValue();

							Long formId = items.getRootId();

							// Same precondition as in addFormFieldsToDocument: a form data map
							// with this formid and a "formidref" must exist.
							String formidref = allFormData.stream().filter(formData -> formData.get("formid").toString().equals(formId.toString())).map(formData -> formData.get("formidref").toString()).findAny().get();

							Map fillInMap = new HashMap<>();
							if (filledForms != null && !filledForms.isEmpty()) {
								List<Map> filledForm = MapUtils.getList(filledForms, formidref);

								if (CollectionUtils.isNotEmpty(filledForm)) {
									for (Map filledOut : filledForm) {
										fillInMap.put(MapUtils.getNumber(filledOut, "sequence"), MapUtils.getString(filledOut, "fieldValue", "fieldvalue"));
									}
								}
							}
							
							// Update the form fields of the pdf document.
							PdfDocumentHolder holder = PdfDocument.fillFormFields(pdfOld, AutoSigPosFinder.createFormFields(items, pdfOld, fillInMap, user));

							if (holder.getIncremental()) {
								PdfDocument pdfNew = holder.getDocument();

								FormInstance formInstance = formService.createFormInstance(formId);
								wtsd.setFormInstanceId(formInstance.getId());
								((WorkflDocTmplt) wtsd).setFormId(formId);
								storeUpdatedDocument(wtsd, pdfNew);
								
								if (filledForms != null) {
									List<String> keys = new ArrayList<>(filledForms.keySet());

									for (String key : keys)
									{
										List<Map> value = MapUtils.getList(filledForms, key);

										// Same rekeying as in addFormFieldsToDocument: non-numeric
										// keys throw, and the moved values end up under the new
										// instance id.
										if (CollectionUtils.isNotEmpty(value) && Long.valueOf(key) >= 100000000L) {
											// Move the filled form data to the id of the new form instance.
											if (key.equals(formidref) || key.equals(String.valueOf(formId))) {
												filledForms.put(formInstance.getId().toString(), value);
												filledForms.remove(key);
											}
										}
									}

									// Only the new key is used from now on. Therefore this older id can be removed as well.
									filledForms.remove(formidref);
								}

							} else {
								Logger.info("New form fields were not added to PDF document '" + docFileName + "'");
							}
						} catch (ParseException | PdfException | IOException | DaoException e) {
							throw new RestException("Error while adding form fields to file " + pdfOld.getName() + ". Reason: " + e.getLocalizedMessage(), e);
						}
					}
				}
			} else if (wtsd.getFormInstanceId() == null && CollectionUtils.isEmpty(allFormData)) {
				// A new form instance is created for the form of the document.


				Long formInstanceId = wtsd.getFormId();
				// The template's form id is stored on the step form so the relation checks below
				// use it.
				if (formInstanceId != null) {
					try {
						wtsd.setFormInstanceId(formService.createFormInstance(formInstanceId).getId());

						form.setFormId(formInstanceId);

					} catch (DaoException dae) {
						throw new RestException("Error while creating form instance id for form " + formInstanceId + ". Reason: " + dae.getLocalizedMessage(), dae);
					}
				}
			} else {

				// A form instance exists already.
				form.setFormId(formService.getFormInstance(wtsd.getFormInstanceId()).getFormId());

			}
			
			// Reset the document name of the step form.
			form.setDocName((String) null);
		}
		
		
		try {
			formService.updatePostedForms(allFormData);

		} catch (SQLException | RestException | ServiceException | DatabaseException | DaoException e) {
			throw new ServiceException("Error while updating posted forms.  Reason: " + e.getLocalizedMessage(), e);
		}

		// Posted form data is saved even when the step has no templates, but no relations or
		// values follow.
		if (workflTmplt.isEmpty()) {
			return;
		}

		List<Long> formIdList = workflTmplt.stream().map(WorkflDocTmplt::getFormId).filter(Objects::nonNull).collect(Collectors.toList());

		List<Long> formInstanceIdList = workflTmplt.stream().map(WorkflDocTmplt::getFormInstanceId).filter(Objects::nonNull).collect(Collectors.toList());

		List<FormInstance> allowedFormInstances = new ArrayList<>();

		
		for (Long formInstanceId : formInstanceIdList) {
			allowedFormInstances.add(formService.getFormInstance(formInstanceId));
		}


		// A form id must belong to one of the templates' instances unless they have none. Forms
		// cached as null because they had no components are fetched here.
		for (WorkflowStepForm form : forms3) {
			Long formId = form.getFormId();

			boolean existsFormWithId = allowedFormInstances.stream().anyMatch(formInstance -> formInstance.getFormId().equals(formId));
			
			// Used a form ID that is not part of this workflow (or non-existent)
			if (!allowedFormInstances.isEmpty() && !existsFormWithId) {
				throw new ServiceException("Form with id " + formId + " for workflow step " + step.getId() + " does not exist or is not accessible in this workflow!");
			}

			List<FormComponent> components2 = formComponentsIndex.get(formId);
			if (components2 == null) {
				// Add to the cache.
				formComponentsIndex.put(formId, formService.getFormComponents(formId));
			}
		}

		
		// Keys of already stored form and sequence pairs.
		Set<String> existingSteps = new HashSet<>();
		for (WorkflowStepForm form : forms3) {
			Long formId = form.getFormId();
			String fieldName = form.getFieldName();
			Long sequence = form.getSequence();

			// A second, stricter check: every step form's id, including a null one, must be the
			// form id of some template.
			if (!formIdList.contains(formId)) {
				throw new ServiceException("Form with id " + formId + " for workflow step " + step.getId() + " does not exist or is not accessible in this workflow!");
			}

			List<FormComponent> components2 = formComponentsIndex.get(formId);
			if (components2 == null) {
				components2 = formService.getFormComponents(formId);

				// Add to the cache.
				formComponentsIndex.put(formId, components2);
			}
			
			List<Long> realSequenceNumbers = formService.getRealSequenceNumbers(components2, sequence, fieldName, form.getDocName());

			try {
				// Pairs are tracked by a key of form id and sequence, and only pairs
				// inserted during this call are tracked. Relations are written only for steps that
				// are not WorkflPfStep.
				for (Long sequence2 : realSequenceNumbers) {
					// Avoid duplicate step relation records.
					if (!(step instanceof WorkflPfStep) && !existingSteps.contains(formId + ":" + sequence2)) {
						insertFormWorkflowStep(step.getId(), formId, Integer.valueOf(sequence2.intValue()));
						existingSteps.add(formId + ":" + sequence2);
					}
				}

			} catch (SQLException e) {
				throw new ServiceException("Error while saving association for workflowStepId " + step.getId() + " and formId " + formId + " Reason: " + e.getLocalizedMessage(), e);
			}
		}
		
		RecipientGroupList recipientGroupList = parseFilledForms(filledForms);

		// Store the filled form field values.
		if (updateForms) {
			// No portfolio and forceSave true, so every addressed sequence may be written and no
			// required value is checked.
			updateFormFieldValues(null, false, false, false, true, recipientGroupList, user, step);
		}
	}

	/**
	 * Writes the PDF bytes through storeWorkflowDocument. Only when that reports true is the row
	 * updated from the object's attributes, by id for workflow documents or through the template
	 * service for templates. The copy's id is cleared so the update values carry every attribute
	 * but the id.
	 */
	private void storeUpdatedDocument(SignDocument documentDTO, PdfDocument pdfDocument) throws ServiceException {
		try {
			if (SignatureProcessBase.storeWorkflowDocument(documentDTO, pdfDocument.toByteArray())) {
				if (documentDTO instanceof WorkflDocument) {
					WorkflDocument pattern = new WorkflDocument();
					pattern.setId(documentDTO.getId());
					WorkflDocument documentDTO2 = new WorkflDocument();
					// Copy all properties except the id.
					BaseDao.copyAttributes((WorkflDocument) documentDTO, documentDTO2, (String) null);
					documentDTO2.setId((Long) null);
					workflDocumentService.updateMatching(pattern, documentDTO2);
					
				} else if (documentDTO instanceof WorkflDocTmplt) {
					WorkflDocTmplt documentDTO2 = new WorkflDocTmplt();
					// Copy all properties except the id.
					BaseDao.copyAttributes((WorkflDocTmplt) documentDTO, documentDTO2, (String) null);
					documentDTO2.setId((Long) null);
					documentService.updateTemplateDocument(documentDTO.getId(), documentDTO2);
				}
			}

		} catch (ServiceException | IOException | DaoException e) {
			throw new ServiceException("Error while updating the workflow document from the pdf document", e);
		}
	}
	
	/**
	 * The file name is preferred and the id is used only without a name. A non-null
	 * filteredDocuments is searched alone, even if it has no match.
	 */
	private SignDocument findDocument(Long docId, String docFileName, List<WorkflDocument> filteredDocuments, List<WorkflDocTmplt> allStepDocuments) throws ServiceException, SQLException {

		SignDocument matchedDocument = null;
		if (filteredDocuments != null) {
			Optional<WorkflDocument> wtsd = filteredDocuments.stream().filter(document -> docFileName != null ? document.getFileName().equals(docFileName) : document.getDocumentId().equals(docId)).findFirst();
			if (wtsd.isPresent()) {
				matchedDocument = wtsd.get();
			}
		} else if (allStepDocuments != null) {
				// Prefer the file name and use the id only if no file name is present.
				Optional<WorkflDocTmplt> wtsd = allStepDocuments.stream().filter(document -> docFileName != null ? document.getFileName().equals(docFileName) : document.getDocumentId().equals(docId)).findFirst();
			if (wtsd.isPresent()) {
				matchedDocument = wtsd.get();	
			}

		}
		return matchedDocument;
	}
	
	public FormInstance createFormInstanceFromTemplate(Long templateId, Map<String, Object> filledForms, String user) throws SQLException, DatabaseException, ServiceException, RestException, DaoException {
		
		// The template instance supplies only the form id; the new instance then receives a copy
		// of its values.
		FormInstance newInstance = formInstanceService.findById(templateId);

		FormInstance formInstance = formService.createFormInstance(newInstance.getFormId());

		return copyFieldValues(templateId, filledForms, formInstance, user);
	}

	/**
	 * Copies every stored value row of the template instance into a new row, replacing the value
	 * for sequences found in the filled entries under the template id's key. Filled sequences with
	 * no stored row are not created. Values are read from "fieldValue" only, and binary fields, by
	 * the form's data type map, get UTF-8 bytes.
	 */
	public FormInstance copyFieldValues(Long templateId, Map<String, Object> filledForms, FormInstance formInstance, String user) throws SQLException, DatabaseException, ServiceException, RestException, DaoException {

		Map metadataMap = formService.getDataTypeIds(formInstance, user);

		Map<Long, String> filledMap = Collections.emptyMap();
		if (filledForms != null) {
			List<Map> filledForm = MapUtils.getList(filledForms, templateId.toString());
			if (filledForm != null) {
				filledMap = new HashMap<>();

				for (Map filledOut : filledForm) {
					filledMap.put(MapUtils.getLong(filledOut, "sequence"), MapUtils.getString(filledOut, "fieldValue"));
				}
			}
		}
		FormFieldValueMetadata formFieldValueDao = DaoFactory.getDao(FormFieldValueMetadata.class);
		FormFieldValue pattern = new FormFieldValue();
		pattern.setFormInstanceId(templateId);
		List<FormFieldValue> formFieldValues = formFieldValueService.findMatching(pattern);
		if (!formFieldValues.isEmpty()) {
			List<FormFieldValue> formFieldValues2 = new ArrayList<>();

			for (FormFieldValue formFieldValue : formFieldValues) {
				// Copy all previous form values to the new form instance.
				FormFieldValue formFieldValue2 = new FormFieldValue();
				BaseDao.copyAttributes(formFieldValue, formFieldValue2, "getFormInstanceId");
				formFieldValue2.setFormInstanceId(formInstance.getFormInstanceId());

				Long emptySequence = (long) formFieldValue.getSequence().intValue();
				// Example: template values 1 "x" and 2 "y" with filled {2: "z"} give the new
				// instance 1 "x" and 2 "z".
				if (filledMap.containsKey(emptySequence)) {
					// Write a filled form field value into the instance.
					String currentValue = filledMap.get(emptySequence);
					if (Objects.equals(metadataMap.get(formFieldValue.getSequence()), Long.valueOf(PersonDataTypeConstants.BINARY.intValue()))) {
						formFieldValue2.setBinaryValue(currentValue.getBytes(StandardCharsets.UTF_8));
					} else {
						formFieldValue2.setValue(currentValue);
					}
				}

				formFieldValues2.add(formFieldValue2);
			}

			formFieldValueService.saveAll(formFieldValues2);
		}

		return formInstance;
	}

	
	public void insertFormWorkflPfStep(Long stepFormId, Long formId, Long formInstanceId, Integer sequence) throws DaoException {

		// stepFormId is written as the portfolio step id of the relation row.
		FormWorkflPfStep stepRelationRecord = FormWorkflPfStepMapper.createFormWorkflPfStep();

		stepRelationRecord.setFormInstanceId(formInstanceId);
		stepRelationRecord.setFormId(formId);
		stepRelationRecord.setWorkflPfStepId(stepFormId);
		stepRelationRecord.setSequence(sequence);

		formWorkflPfStepService.save(stepRelationRecord);
	}

	public void insertFormWorkflowStep(Long step, Long formId, Integer sequence) throws MaxLengthException, ServiceException, SQLException, DaoException {
		
		FormWorkflowStep stepRelationRecord = FormWorkflowStepDao.createFormWorkflowStep();

		stepRelationRecord.setWorkflowStepId(step);
		stepRelationRecord.setFormId(formId);
		stepRelationRecord.setSequence(sequence);

		formWorkflowStepService.save(stepRelationRecord);
	}
	
	public List<Integer> getStepSequences(Long workflPfStepId, Long formInstanceId) throws SQLException, DaoException {

		FormWorkflPfStep criteria = new FormWorkflPfStep();
		criteria.setWorkflPfStepId(workflPfStepId);
		criteria.setFormInstanceId(formInstanceId);

		// Returns the sequences assigned to this instance in the step, or an empty list when none
		// are, which blocks a restricted caller from writing any value.
		List<FormWorkflPfStep> fifs = formWorkflPfStepService.findMatching(criteria);
		if (fifs.isEmpty()) {
			return new ArrayList<>();
		}
		List<Integer> realSequenceNumbers = fifs.stream().map(FormWorkflPfStep::getSequence).collect(Collectors.toList());
		
		return realSequenceNumbers;
	}

	/**
	 * Attaches the document access records of the portfolio to the given documents.
	 * 
	 * @throws SQLException
	 * @throws DaoException
	 */
	private void attachDocAccess(List<WorkflDocument> documents, @NotNull Long workflPfId) throws ServiceException, SQLException, DaoException {
		if (CollectionUtils.isEmpty(documents)) {
			return;
		}

		// Indexes the documents by id so each access record can be attached in one pass. A
		// document with several records keeps the last one.
		Map<Long, WorkflDocument> workflDocumentDtoIndex = new HashMap<>();
		for (WorkflDocument workflDocument : documents) {
			workflDocumentDtoIndex.put(workflDocument.getId(), workflDocument);
		}

		WorkflDocument sqlDocumentPattern = WorkflDocumentMapper.buildPortfolioPattern(workflPfId);
		WorkflPfDocAccess metaPattern = new WorkflPfDocAccess();
		try {
			metaPattern.addCondition("WorkflDocumentId", 12, sqlDocumentPattern);
		} catch (DatabaseException dbe) {
			throw new ServiceException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + dbe.getMessage(), dbe);
		}
		List<WorkflPfDocAccess> sqlWorkflowDocAccess = workflPfDocAccessService.findMatching(metaPattern);
		for (WorkflPfDocAccess sqlWorkflowDocAccess2 : sqlWorkflowDocAccess) {
			WorkflDocument documentDto2 = workflDocumentDtoIndex.get(sqlWorkflowDocAccess2.getWorkflDocumentId());
			if (documentDto2 != null) {
				documentDto2.setDocAccess(sqlWorkflowDocAccess2);
			}
		}
	}
	
    /**
	 * Get all non-empty form field values of a form instance as PDF form field items.
	 * 
	 * @param formInstance A persisted form instance.
	 * @return The form field items of the text, binary and boolean fields.
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws DaoException 
	 */
	public PdfFormFieldItem[] collectPdfFormFieldItems(FormInstance formInstance) throws SQLException, ServiceException, DaoException {

		// One value query per component, taking the first row. Empty values are skipped. String,
		// binary and text fields become text items, with binary decoded as UTF-8, boolean fields
		// become Boolean items, and other types are left out.
		List<PdfFormFieldItem> items = new ArrayList<>();

		Form actualDbForm = formDefinitionService.findById(formInstance.getFormId());

		FormComponent formComponentPattern = new FormComponent();
		formComponentPattern.setFormId(actualDbForm.getId());
		
		List<FormComponent> formComponents = formComponentService.findMatching(formComponentPattern);

		
		if (formComponents.isEmpty()) {
			return new PdfFormFieldItem[0];
		}
		Map<Long, Field> fieldDefinitions = getFieldsById(formComponents.stream().map(FormComponent::getFieldId).collect(Collectors.toSet()));

		for (FormComponent formComponent : formComponents) {
			FormFieldValue formFieldValuePattern = new FormFieldValue();
			formFieldValuePattern.setFormId(actualDbForm.getId());
			formFieldValuePattern.setFormInstanceId(formInstance.getId());
			formFieldValuePattern.setSequence(formComponent.getSequence());
			
			List<FormFieldValue> ffValues = formFieldValueService.findMatching(formFieldValuePattern);

			if (ffValues.isEmpty()) {
				continue;
			}

			FormFieldValue ffValue = ffValues.get(0);

			if (StringUtil.isEmpty(ffValue.getValue()) && ffValue.getBinaryValue() == null) {
				// Ignore empty values.

				continue;
			}

			Field fieldDef = fieldDefinitions.get(formComponent.getFieldId());
	
			if (ObjectUtils.isEqual(fieldDef.getDataTypeId(), PersonDataTypeConstants.STRING_TYPE) || ObjectUtils.isEqual(fieldDef.getDataTypeId(), PersonDataTypeConstants.BINARY) || ObjectUtils.isEqual(fieldDef.getDataTypeId(), PersonDataTypeConstants.TEXT)) {
				String fieldValue = ffValue.getValue();
				if (ffValue.getBinaryValue() != null) {
					fieldValue = new String(ffValue.getBinaryValue(), StandardCharsets.UTF_8);
				}

				items.add(new PdfFormFieldItem(formComponent.getName(), fieldValue));

			} else if (ObjectUtils.isEqual(fieldDef.getDataTypeId(), PersonDataTypeConstants.BOOLEAN_TYPE)) {
				items.add(new PdfFormFieldItem(formComponent.getName(), Boolean.valueOf(ffValue.getValue())));
			}
		}

		return items.toArray(new PdfFormFieldItem[0]);
	}

	/**
	 * An empty or null id set returns an empty map without a query; otherwise the fields are
	 * fetched in one query and indexed by id.
	 */
	public Map<Long, Field> getFieldsById(Set<Long> fieldDefinitionIdMap) throws ServiceException, SQLException, DaoException {		
		if (CollectionUtils.isEmpty(fieldDefinitionIdMap)) {
			return new HashMap<>();
		} 

		Field pattern = new Field();

		try {
			pattern.addCondition("fieldId", 12, fieldDefinitionIdMap);
		} catch (DatabaseException dbe) {
			throw new ServiceException("Cannot set QBEpattern IN for fieldId: " + dbe.getMessage(), dbe);
		}

		List<Field> fieldDefinitions = fieldService.findMatching(pattern);

		if (fieldDefinitions.isEmpty()) {
			return new HashMap<>();
		}

		return BaseDao.toIdMap(fieldDefinitions);
	}

	/**
	 * Updates the form field values of a form instance that belongs to the given workflow portfolio step.
	 * 
	 * @param formInstanceId The form instance to update.
	 * @param workflPfStepId The step whose form instances may be edited.
	 * @param formsData The posted form field values.
	 * @param user
	 * @throws ServiceException If the form instance doesn't belong to the step or cannot be updated.
	 * @throws RestException
	 */
	public void updateFormInstanceForStep(Long formInstanceId, Long workflPfStepId, Map<String, Object> formsData, String user) throws ServiceException, RestException {

		try {
			// The instance must be one of the step's form instances; the portfolio is then loaded
			// through the step so history entries can be written.
			if (!formWorkflPfStepService.getFormInstances(workflPfStepId).stream().anyMatch(dbForm -> dbForm.getId().equals(formInstanceId))) {

				// The session has no permission to edit this form instance.
				throw new ServiceException("Session is not allowed to edit this form instance");
			}

			WorkflPfStep step = workflPfStepService.findPortfolioStep(workflPfStepId);
			WorkflPortfolio portfolio = workflPortfolioService.loadPortfolio(step.getWorkflPortfolioId());
			updateFormInstanceValues(formInstanceId, formsData, user, portfolio, step);
			
		} catch (DaoException e) {
			throw new ServiceException("Error while updating forminstance " + formInstanceId + " Reason: " + e.getLocalizedMessage(), e);
		}
	}
	

	/**
	 * Inserts new and updates changed form field values of a form instance.
	 * 
	 * @param formsData Contains the list "formfieldvalues" of maps with a "sequence" and a "fieldValue".
	 * @param user
	 * @param portfolio If given, history entries are written for the changes.
	 * @param workflPfStep The step used for the history entries.
	 * @throws ServiceException
	 * @throws RestException If the form belongs to another org.
	 */
	public void updateFormInstanceValues(Long formInstanceId, Map<String, Object> formsData, String user, @Nullable WorkflPortfolio portfolio, @Nullable WorkflPfStep workflPfStep) throws ServiceException, RestException {

		// Rejects instances whose form belongs to another org with 403, and requires a non-empty
		// "formfieldvalues" list. Existing rows are loaded once and matched by sequence: a match
		// becomes an update if the value changed, anything else an insert. Inserts are saved
		// before updates, under one history step created lazily.
		try {
			FormInstance actualDbForm = formInstanceService.findById(formInstanceId);

			Map fieldStructure = formService.getDataTypeIds(actualDbForm, user);

			Form dbForm = formDefinitionService.findById(actualDbForm.getFormId());
			
			if (!dbForm.getOrgId().equals(this.userSession.getOrgId())) {
				throw new RestException("User '" + this.userSession.getUserName() + "' is not allowed to update form field values of a form instance of another org.", forbiddenStatus);
			}

			List<Map> postedFormData = MapUtils.getList(formsData, "formfieldvalues");

			if (CollectionUtils.isEmpty(postedFormData)) {
				throw new ServiceException("Expected key missing in request: formfieldvalues");
			}

			FormFieldValue actualFormFieldValue = new FormFieldValue();
			actualFormFieldValue.setFormInstanceId(formInstanceId);
			List<FormFieldValue> fieldValues = formFieldValueService.findMatching(actualFormFieldValue);

			// Separate inserts and updates. Each updated value has a pattern with the same index.
			List<FormFieldValue> insertFields = new ArrayList<>();
			List<FormFieldValue> updatedValues = new ArrayList<>();
			List<FormFieldValue> updatePatterns = new ArrayList<>();
			
			for (Map postedFormField : postedFormData) {
				// Accepts the sequence as a number or numeric string; a missing sequence becomes
				// "null" and throws NumberFormatException.
				Integer formSequence = Integer.valueOf(String.valueOf(postedFormField.get("sequence")));
				Object fieldValue = postedFormField.get("fieldValue");

				Optional<FormFieldValue> fff = fieldValues.stream().filter(field -> ObjectUtils.isEqual(field.getSequence(), formSequence)).findFirst();

				if (fff.isPresent()) {
					FormFieldValue dbFormField = fff.get();
					FormFieldValue newFormField = new FormFieldValue();
					if (dbFormField.getBinaryValue() != null) {
						newFormField.setBinaryValue(String.valueOf(fieldValue).getBytes(StandardCharsets.UTF_8));
					} else {
						newFormField.setValue(String.valueOf(fieldValue));
					}
										
					// The pattern selects the updated record.
					FormFieldValue formFieldValue = new FormFieldValue();

					formFieldValue.setFormInstanceId(formInstanceId);

					formFieldValue.setFormId(dbForm.getId());
					formFieldValue.setSequence(formSequence);
					
					String formFieldValueData2 = dbFormField.getValue();
					if (dbFormField.getBinaryValue() != null) {
						formFieldValueData2 = new String(dbFormField.getBinaryValue(), StandardCharsets.UTF_8);
					}

					// Counts as a change whenever the stored text and the posted object differ, so
					// a posted Integer 5 against stored "5" is still written.
					if (formFieldValueData2 != fieldValue && (fieldValue == null || !fieldValue.equals(formFieldValueData2)) && (formFieldValueData2 == null || !formFieldValueData2.equals(fieldValue))) {
						// Unchanged values don't have to be written to the database.
						updatedValues.add(newFormField);
						updatePatterns.add(formFieldValue);
					}

					continue;
				}

				FormFieldValue formFieldValue = new FormFieldValue();
				formFieldValue.setFormInstanceId(formInstanceId);

				formFieldValue.setFormId(dbForm.getId());
				formFieldValue.setSequence(formSequence);

				// New rows take their storage type from the form's data types. A sequence missing
				// from that map throws a NullPointerException.
				if (((Long) fieldStructure.get(formSequence)).equals((long) PersonDataTypeConstants.BINARY.intValue())) {
					formFieldValue.setBinaryValue(String.valueOf(fieldValue).getBytes(StandardCharsets.UTF_8));
				} else {
					formFieldValue.setValue(String.valueOf(fieldValue));
				}

				insertFields.add(formFieldValue);
			}

			
			// updatedValues and updatePatterns are filled together, so syncAll and the history
			// pair each new value with the pattern at the same index.
			WorkflowHistory step = null;
			if (CollectionUtils.isNotEmpty(insertFields)) {
				if (portfolio != null) {
					if (step == null) {
						step = workflowHistoryService.createHistory(portfolio, workflPfStep);
					}
					workflowHistoryService.saveFormFieldHistory(insertFields, step);
				}
				formFieldValueService.saveAll(insertFields);
			}
			if (CollectionUtils.isNotEmpty(updatedValues)) {
				if (portfolio != null) {
					if (step == null) {
						step = workflowHistoryService.createHistory(portfolio, workflPfStep);
					}
					workflowHistoryService.saveFormFieldUpdates(updatedValues, updatePatterns, step);
				}
				formFieldValueService.syncAll(updatedValues, updatePatterns);
			}

			
		} catch (DaoException | SQLException e) {
			throw new ServiceException("Error while updating form instance field values for form instance id " + formInstanceId + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Maps document references to form ids. put replaces an entry only when the reference is equal
	 * as a map key, while find scans all keys with matches and returns the form id of the first
	 * hit in HashMap order, or null.
	 */
	static class DocumentKeyIndex {
		Map<DocumentReferenceTO, Long> entries = new HashMap<>();

		public DocumentKeyIndex() {}

		public void put(DocumentReferenceTO doc, Long formId) {
			entries.put(doc, formId);
		}

		@Nullable
		public Long find(DocumentReferenceTO doc) {
			Optional<DocumentReferenceTO> possibleDoc = entries.keySet().stream().filter(docRef -> docRef.matches(doc)).findFirst();

			if (possibleDoc.isPresent()) {
				return entries.get(possibleDoc.get());
			}

			return null;
		}
	}
}
