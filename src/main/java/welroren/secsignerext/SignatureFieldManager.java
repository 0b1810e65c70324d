package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import welroren.pdf.PDFAnnotationDataItem;

/**
	This class manages the signature dictionary, signature fields, signature annotations
	and other important objects for creating a PDF signature. When this class is instantiated,
	it will create a new signature dictionary object that will be further populated in later steps.
 */
public class SignatureFieldManager {
	
	/**
	 * Bit values for the AcroForm /SigFlags entry. Combined as signaturesExist | appendOnly they
	 * give 1 | 2 = 3.
	 */
	private static class SigFlags {
		// SigFlags entry in the AcroForm dictionary
		static int signaturesExist = 1;
		static int appendOnly = 1 << 1;
	}

	// The source PdfDocument object
	private final PdfDocument document;

	// The destination PdfDocumentBuilder object (used for writing a new document for signing)
	private final PdfDocumentBuilder writer;

	// The main signature dictionary
	private final PdfDictionary signatureDict;

	// The info dictionary. This is needed for setting different values and needs to be written only once
	private PdfDictionary infoDict;

	// The AcroForm dictionary of the document
	private PdfDictionary acroFormDict;

	// Collection of signature fields that do not yet exist in the document and need to be added to the AcroForm dictionary
	private PdfArray pendingFields = new PdfArray();

	// Collection of existing form fields collected during processing
	// to avoid searching several times for the same field
	private LinkedHashMap<String, PdfDictionary> fieldsByName = new LinkedHashMap<>();

	/**
		Collection of existing pages collected during processing
		In case a new page needs to be created, it will be added to the collection
		to avoid searching several times for the same page.
	*/
	private LinkedHashMap<Integer, PdfDictionary> pageDictsByRef = new LinkedHashMap<>();
	
	/**
	 * Keyed by the same page index as pageDictsByRef. It holds the source page, or the created
	 * blank page.
	 */
	private Map<Integer,PdfPage> pageObjects = new LinkedHashMap<>();

	/**
		Constructor.
		Will instantiate the main signature dictionary and register it in the writer object.
		All further processing will occur in this context.
		@param document the source PDF document
		@param writer the target PDF
	 */
	public SignatureFieldManager(PdfDocument document, PdfDocumentBuilder writer) {
		this.document = document;
		this.writer = writer;
		this.signatureDict = new PdfDictionary(this.document);
		// The signature dictionary gets its writer entry at construction, so its object number
		// exists before insertSignature passes it on and before a field's /V refers to it.
		writer.createObjectEntry(signatureDict, true);
	}

	/**
		Returns the signature PDF dictionary.
		@return the PDF dictionary
	 */
	public PdfDictionary getSignatureDict() {
		return signatureDict;
	}

	/**
		Registers the annotation item with the writer.
	 */
	public void registerAnnotation(PDFAnnotationDataItem item) {
		writer.updateDocumentId(item);
	}

	/**
		Applies the form field values to the corresponding form field.
		In addition, lock all form fields if the flag is set to true.
		If no field values are provided, only the locking is done.
		@param formItems the array of input field items
		@param lockFields flag for locking fields
	 */
	public void applyFormValues(PdfFormFieldItem[] formItems, boolean lockFields) throws ParseException, PdfException {
		// Populate the form field values
		if (ArrayUtils.isNotEmpty(formItems)) {
			// the first item wins for duplicate names
			Map<String, PdfFormFieldItem> fieldItemMap = Arrays.stream(formItems)
				.collect(Collectors.toMap(PdfFormFieldItem::getName, Function.identity(), (item1, item2) -> item1));
			// Fields with no matching item keep their current value.
			for (PdfFormField field : document.getFormFields()) {
				PdfFormFieldItem fi = fieldItemMap.get(field.getFieldName());
				if (null == fi) continue;
				
				Object value = fi.getValue();

				// Use type definitions to choose right method of type conversion
				if (field instanceof OptionsFormField) {
					// A null value becomes an empty string.
					String stringValue = Objects.toString(value, "");
					((OptionsFormField)field).setOptionValue(writer, stringValue);
				} else if (field instanceof CheckBoxField3) {
					// A null value becomes "false". Only a case-insensitive "true" gives true; any
					// other text gives false.
					boolean stringValue = Boolean.parseBoolean(Objects.toString(value, "false"));
					((CheckBoxField3)field).setValue(writer, stringValue);
				} else if (field instanceof PdfCheckBoxField) {
					boolean stringValue = Boolean.parseBoolean(Objects.toString(value, "false"));
					((PdfCheckBoxField)field).setCheckedState(writer, stringValue);
				} else if (field instanceof PdfComboBoxField) {
					String stringValue = Objects.toString(value, "");
					((PdfComboBoxField)field).setValue(writer, stringValue);
				}
			}
		}
		// Locking covers every form field, not only those given a value, and it runs even when
		// formItems is empty.
		if (lockFields) {
			for (PdfFormField field : document.getFormFields()) {
				field.setReadOnly(writer, true);
			}
		}
	}

	// Creates (if needed), updates and returns the document information dictionary
	// of the source document, or creates a new one if it does not exist.   
	private final PdfDictionary getInfoDict(boolean updateDocument) throws ParseException {
		// The dictionary is built once and cached. updateDocument only has an effect on the first
		// call; later calls return the cached dictionary whatever the flag.
		if (infoDict == null) {
			PdfDictionary info = (PdfDictionary)writer.getTrailer().getResolved("Info");
			if (info == null) {
				infoDict = new PdfDictionary(document);
				writer.createObjectEntry(infoDict, true);
				// A newly created Info dictionary is registered, and the trailer gets a reference
				// to it.
				writer.getTrailer().putEntry(PdfName.INFO, infoDict.toReference());
			} else {
				// An existing Info dictionary is copied. The copy is registered with the writer
				// only if updateDocument is true on this first call.
				infoDict = info.copy();
				if (updateDocument) {
					writer.createObjectEntry(infoDict);
				}
			}
		}
		return infoDict;
	}

	// Creates (if needed) and returns the AcroForm dictionary.
	private final PdfDictionary getAcroFormDict() throws ParseException {
		// Cached after the first call, so later calls make no further writer entries.
		if (null == acroFormDict) {
			PdfDictionary rootCatalog = writer.getCatalog();
			int acroFormNumber = -1;
			PdfValue2 acroForm = rootCatalog.getObject("AcroForm");
			if (null != acroForm) {
				if (acroForm instanceof PdfDictionary) {
					acroFormDict = (PdfDictionary)acroForm;
				} else {
					// The data object is an indirect reference.
					// Reuse its object number so the new object
					// can overwrite the existing one.
					if (acroForm.getObjectNumber() != rootCatalog.getObjectNumber()) {
						// If the reference points to the catalog's own object number,
						// acroFormNumber stays -1 and the new dictionary gets a fresh object
						// number.
						acroFormNumber = acroForm.getObjectNumber();
					}
				}
			}
			// This covers both a missing AcroForm and a referenced one. A referenced dictionary is
			// copied with its entries; a new one starts with an empty /Fields array.
			if (acroFormDict == null) {
				acroFormDict = acroFormNumber > -1 ? (PdfDictionary)document.getObject(acroFormNumber).copy() : new PdfDictionary(document);
				acroFormDict.putEntry(PdfName.SIG_FLAGS, PdfInteger.valueOf(SigFlags.signaturesExist | SigFlags.appendOnly));
				if (!acroFormDict.hasKey("Fields")) {
					acroFormDict.putEntry(PdfName.FIELDS, new PdfArray());
				}
				if (acroFormNumber > -1) {
					acroFormDict.setReference(acroFormNumber, 0);
					writer.createObjectEntry(acroFormDict, false);
				} else {
					writer.createObjectEntry(acroFormDict, true);
				}
				// The catalog then holds the dictionary itself, not a reference.
				rootCatalog.putEntry(PdfName.ACRO_FORM, acroFormDict);
			} else {
				// An inline AcroForm gets /SigFlags set to 3, replacing any earlier value rather
				// than OR-ing with it.
				acroFormDict.putEntry(PdfName.SIG_FLAGS, PdfInteger.valueOf(SigFlags.signaturesExist | SigFlags.appendOnly));
				writer.createObjectEntry(acroFormDict);
			}
		}
		return acroFormDict;
	}

	// Retrieves and returns the /Fields array within the AcroForm dictionary.
	private final PdfArray getFieldsArray() throws ParseException {
		PdfDictionary acroForm = getAcroFormDict();
		PdfValue2 fields = acroForm.getObject("Fields");
		if (null == fields) {
			PdfArray fieldsArray = new PdfArray();
			acroForm.putEntry(PdfName.FIELDS, fieldsArray);
			// The AcroForm is registered again because it gained a /Fields entry.
			writer.createObjectEntry(acroForm);
			return fieldsArray;
		} else if (fields instanceof PdfIndirectReference) {
			// A referenced /Fields array is copied and the copy is registered. The AcroForm entry
			// still holds the reference.
			PdfArray tmpFieldsArray = (PdfArray)document.getObject(fields.getObjectNumber()).copy();
			writer.createObjectEntry(tmpFieldsArray);
			return tmpFieldsArray;
		} else if (!(fields instanceof PdfArray)) {
			throw new ParseException("The Fields object in AcroForm is  ot of type array. (" + fields.getClass() + ")", -1);
		}
		return (PdfArray)fields;
	}

	// Finds an existing Signature field.
	// Returns null if the annotation should be a new field or if no field was found.
	private final PdfDictionary findFormField(PDFAnnotationDataItem annotItem) throws ParseException {
		String formFieldName = annotItem.getPdfSigPositionInFormField();
		// Virtual form fields and items with no field name always count as new fields.
		if (StringUtil.isNullOrEmpty(formFieldName) || annotItem.getIsVirtualFormField()) {
			return null;
		} else {
			PdfDictionary formField = fieldsByName.get(formFieldName);
			if (formField == null) {
				PdfFormField field = document.findFormFieldByName(annotItem.getPdfSigPositionInFormField());
				formField = field == null ? null : field.getDictionary();
				if (formField == null) {
					formField = new PdfDictionary(null);
					formField.putEntry("NoFormField", PdfBoolean.TRUE);
				}  
				fieldsByName.put(formFieldName, formField);
			}
			// A cached miss returns null, the same as having no field name.
			if (formField.hasKey("NoFormField")) return null;
			return formField;
		}
	}

	// Finds or creates a page for the annotation referenced in the given item.
	private final PdfDictionary getPageDict(PDFAnnotationDataItem item) throws ParseException {
		// The cache key is the page index computed for the item. After a blank page is created,
		// the same key maps to that new page.
		PageEntry pageEntry = document.computeAnnotationRect(item);
		Integer pageIndex = pageEntry.getPageIndex();
		PdfDictionary pageDict = pageDictsByRef.get(pageIndex);
		if (pageDict == null) {
			pageDict = getOrCreatePage(item);
		}
		return pageDict;
	}

	// Returns true if the annotation is displayed, is neither placed in a form field
	// nor at an outline, and its position (13 to 18) requires a new blank page.
	private static boolean needsBlankPage(PDFAnnotationDataItem annotItem) {
		int position = annotItem.getPdfSigPosition();
		if (annotItem.getPdfDisplayAnnotation() && StringUtil.isNullOrEmpty(annotItem.getPdfSigPositionInFormField()) && StringUtil.isNullOrEmpty(annotItem.getPdfSigPositionInOutlineName())) {
			// Positions 13 to 18 inclusive need a blank page. For example, 12 gives false, 13 and
			// 18 give true, and 19 gives false.
			return !((position < 13) || (position > 18));
		}
		return false;
	}

	/**
		Sets the modification date info entry in the document.
		@param date the date to be set in the document
	 */
	public void setInfoDate(Date date, boolean updateDocument) throws ParseException {
		PdfDictionary info = getInfoDict(updateDocument);
		String dateString = DateUtils.toPdfDate(date);
		info.putEntry(PdfName.MOD_DATE, new LiteralString(dateString));
	}

	/**
		Adds additional signature information to the info dictionary.
		@param annotItem the annotation item containing the data
	 */
	public void addSignatureInfo(PDFAnnotationDataItem annotItem, boolean updateDocument) throws ParseException {
		if (null == annotItem) return;
		String[] keys = annotItem.getSignatureInfoKeys();
		String[] values = annotItem.getSignatureInfoValues();
		// A null array counts as length 0, so null and empty arrays can be mixed without an error.
		int keyLen = null != keys  ? keys.length : 0;
		int valLen = null != values  ? values.length : 0;
		if (keyLen != valLen) throw new ParseException("PDF Sig annot item has " + keyLen + " sig info keys but " + valLen + " sig infos values.", 0);
		// Returning here keeps an Info dictionary from being created when there is nothing to add.
		if (keyLen < 1) return;
		
		// Add the additional info fields to the Info dictionary
		PdfDictionary info = getInfoDict(updateDocument);
		for (int i = 0; i < keyLen; i++) {
			info.putEntry(keys[i], new LiteralString(values[i]));
		}
	}

	/**
		Appends to the Producer or sets ModifiedBy entry for this application in the document.
		@param appName The product name (SecSigner...)
	 */
	public void appendModifiedBy(String appName, boolean updateDocument) throws ParseException {
		PdfDictionary infoDict = getInfoDict(updateDocument);
		// find pdf producer if possible
		PdfValue2 producerValue = infoDict.getObject("Producer");
		// If there is no Producer, or it is not a PdfValue, /ModifiedBy is set and /Producer is
		// left alone.
		if (producerValue instanceof PdfValue) {
			// Append the information to the existing producer, separated with "; "
			String modBy = "modified using " + appName;
			PdfValue producerCast = (PdfValue)producerValue;
			// The endsWith check keeps repeated calls from appending twice. For example, "X"
			// becomes "X; modified using App", and a second call leaves it as is.
			if (!producerCast.asString().endsWith(modBy)) {
				infoDict.putEntry(PdfName.PRODUCER, new LiteralString(producerCast.asString() + "; " + modBy));
			}
		} else {
			infoDict.putEntry(PdfName.MODIFIED_BY, new LiteralString(appName));
		}
	}

	/**
		Gets an existing page or creates a blank page if the annotation requires one.
		@param annotItem the annotation item
		@return the page dictionary
	 */
	public PdfDictionary getOrCreatePage(PDFAnnotationDataItem annotItem) throws ParseException {
		PageEntry pageEntry = document.computeAnnotationRect(annotItem);
		Integer pageIndex = pageEntry.getPageIndex();
		PdfDictionary pageDict = pageDictsByRef.get(pageIndex);
		// A page is prepared only once per index; later calls return the cached dictionary.
		if (pageDict != null) return pageDict;

		boolean createPage = needsBlankPage(annotItem);

		PdfPage pageFromSource = pageEntry.getPage();
		// Edits go to a copy, so the source page dictionary stays unchanged.
		pageDict = pageFromSource.getPageDict().copy();

		if (createPage) {
			Logger.logSevere("Add new blank page to set signature annotation.");
			PdfValue2 parentObject = pageDict.getObject("Parent");
			PdfPage createdPage = null;
			PdfDocument documentWithCreatedPage = null;
			try {
				// The blank page is page 0 of a one-page document built with the source page's
				// media box.
				documentWithCreatedPage = PdfDocument.countPages(pageFromSource.getMediaBox());
			} catch (IOException ioe) {
				Logger.logStackTrace(ioe);
				throw new ParseException("Cannot create blank page for signature insertion: " + ioe.getMessage(), -1);
			}
			createdPage = documentWithCreatedPage.getPage(0);
			PdfDictionary newPageDict = createdPage.getPageDict().copy();
			PdfDictionary newPageResources = createdPage.getResources();
			PdfDictionary newPageContents = createdPage.getContents();
			// These three get object entries first, so the toReference calls below have object
			// numbers to point at.
			writer.createObjectEntry(newPageDict, true);
			writer.createObjectEntry(newPageResources, true);
			writer.createObjectEntry(newPageContents, true);
			// The new page shares the source page's /Parent.
			newPageDict.putEntry(PdfName.PARENT, parentObject);
			newPageDict.putEntry(PdfName.CONTENTS, newPageContents.toReference());
			newPageDict.putEntry(PdfName.RESOURCES, newPageResources.toReference());
			// Traverse Pages array and add new page
			PdfDictionary parentsDict = (PdfDictionary)pageDict.getResolved("Parent").copy();
			writer.createObjectEntry(parentsDict);
			PdfValue2 kidsObject = parentsDict.getObject("Kids");
			// /Count is set to the number of kids after the append.
			if (kidsObject instanceof PdfIndirectReference) {
				PdfArray kidsArray = (PdfArray)document.getObject(kidsObject.getObjectNumber()).copy();
				kidsArray.add(newPageDict.toReference());
				writer.createObjectEntry(kidsArray);
				parentsDict.putEntry(PdfName.COUNT, PdfInteger.valueOf(kidsArray.size()));
			} else {
				PdfArray kidsArray = (PdfArray)parentsDict.getObject("Kids");
				kidsArray.add(newPageDict.toReference());
				parentsDict.putEntry(PdfName.KIDS, kidsArray);
				parentsDict.putEntry(PdfName.COUNT, PdfInteger.valueOf(kidsArray.size()));
			}
			// The walk starts from the original /Parent, not from the copy. It climbs while nodes
			// have /Type /Pages and a /Parent, stopping at the first node that fails either test.
			PdfDictionary rootParentDict = (PdfDictionary)pageDict.getResolved("Parent");
			while (rootParentDict.getObject("Parent") != null) {
				// Walk up to the root of the page tree
				if (PdfName.PAGES.equals(rootParentDict.getObject("Type"))) {
					rootParentDict = (PdfDictionary)rootParentDict.getResolved("Parent");
				} else {
					break;
				}
			}
			// Object numbers are compared because parentsDict is a copy. When the direct parent is
			// the root, its /Count was already set above, so no extra increment is made.
			if (parentsDict.getObjectNumber() != rootParentDict.getObjectNumber()) {
				PdfInteger countInteger = (PdfInteger)rootParentDict.getObject("Count");
				// increment
				rootParentDict.putEntry(PdfName.COUNT, PdfInteger.valueOf(countInteger.intValue() + 1));
				writer.createObjectEntry(rootParentDict);
			}
			pageEntry.setPage(createdPage);
			// The entry now points one index past the source page. The cache below still uses the
			// original index.
			pageEntry.setPageIndex(pageEntry.getPageIndex() + 1);
			pageFromSource = createdPage;
			pageDict = newPageDict;
		}
		pageDictsByRef.put(pageIndex, pageDict);
		pageObjects.put(pageIndex, pageFromSource);
		writer.createObjectEntry(pageDict);
		
		return pageDict;
	}

	/**
		Prepares the page containing the signature annotation with all required objects.
		@param annotItem the annotation item
	 */
	public void prepareAnnotationPage(PDFAnnotationDataItem annotItem) throws ParseException {
		// Both checks are computed before getPageDict, which may create a blank page.
		boolean isFormField = findFormField(annotItem) != null;
		boolean needsBlankPage = needsBlankPage(annotItem);
		PdfDictionary pageDict = getPageDict(annotItem);
		PdfValue2 annotObject = pageDict.getObject("Annots");
		PdfArray pageAnnots = null;
		// A created blank page exists only in the writer, so its references resolve through the
		// writer cache. Other pages resolve through the source document.
		if (annotObject instanceof PdfIndirectReference) {
			if (needsBlankPage) {
				annotObject = writer.getCachedObject(annotObject.getObjectNumber());
			} else {
				annotObject = document.getObject(annotObject.getObjectNumber());
			}
		}
		if (annotObject instanceof PdfArray) {
			// The array is copied so the source annotation array is not modified.
			pageAnnots = ((PdfArray)annotObject).copy();
		} else {
			pageAnnots = new PdfArray();
		}
		// Signatures placed in an existing form field leave the page's /Annots and /Resources
		// untouched.
		if (!isFormField) {
			pageDict.putEntry(PdfName.ANNOTS, pageAnnots);

			// add empty resources dictionary
			PdfValue2 resourcesObject = pageDict.getObject("Resources");
			// With no /Resources on the page, the parent's inheritable /Resources is used, but
			// only if the parent has /Type /Pages.
			if (resourcesObject == null) {
				PdfObject parentObject = pageDict.getResolved("Parent");
				if (parentObject instanceof PdfDictionary) {
					PdfDictionary pages = (PdfDictionary)parentObject;
					PdfValue2 pageType = pages.getObject("Type");
					if (pageType instanceof PdfName && ((PdfName)pageType).getName().equals("Pages")) {
						resourcesObject = pages.getObject("Resources");
					}
				}
			}
			PdfDictionary resourcesDict = null;
			boolean newRes = true;
			// Referenced resources stay referenced: the copy is registered and the page gets a
			// reference to it. Inline, inherited or absent resources end up inline on the page.
			if (resourcesObject instanceof PdfIndirectReference) {
				if (needsBlankPage) {
					resourcesObject = writer.getCachedObject(resourcesObject.getObjectNumber());
				} else {
					resourcesObject = document.getObject(resourcesObject.getObjectNumber());
				}
				newRes = false;
			}
			if (resourcesObject instanceof PdfDictionary) {
				resourcesDict = ((PdfDictionary)resourcesObject).copy();
				if (!newRes) {
					writer.createObjectEntry(resourcesDict);
				}
			} else {
				resourcesDict = new PdfDictionary(document);
				writer.createObjectEntry(resourcesDict, true);
			}
			if (newRes) {
				pageDict.putEntry(PdfName.RESOURCES, resourcesDict);
			} else {
				pageDict.putEntry(PdfName.RESOURCES, resourcesDict.toReference());
			}
		}
	}

	/**
		Updates the AcroForm dictionary for the signature: sets the signature flags
		if an existing form field is used, otherwise makes sure the /Fields array exists.
		@param annotItem the annotation item
		@throws ParseException for endorsement, initials or annotation-only items
	 */
	private final void updateAcroForm(PDFAnnotationDataItem annotItem) throws ParseException {
		// The error offset -2 marks item kinds that have no AcroForm field.
		if (annotItem.getIsEndorsement() || annotItem.getIsInitials() || annotItem.getIsAnnotationOnly()) throw new ParseException("Cannot update AcroForm dictionary with a simple signature annotation or an endorsement annotation.", -2);

		boolean isExisting = findFormField(annotItem) != null;

		PdfDictionary acroForm = getAcroFormDict();
		if (isExisting) {
			// /NeedAppearances is only overwritten when it is already present.
			if (acroForm.hasKey("NeedAppearances"))
				acroForm.putEntry(PdfName.NEED_APPEARANCES, PdfBoolean.FALSE);
			if (acroForm.hasKey("SigFlags")) {
				PdfInteger ff = (PdfInteger)acroForm.getObject("SigFlags");
				// Existing bits are kept. For example, 4 becomes 4 | 1 | 2 = 7.
				acroForm.putEntry(PdfName.SIG_FLAGS, PdfInteger.valueOf(ff.intValue() | SigFlags.signaturesExist | SigFlags.appendOnly));
			} else {
				acroForm.putEntry(PdfName.SIG_FLAGS, PdfInteger.valueOf(SigFlags.signaturesExist | SigFlags.appendOnly));
			}
			appendModifiedBy("WelroRen SecSigner", false);
		} else {
			// The result is not used; the call only makes sure /Fields exists.
			getFieldsArray();
		}
	}

	/**
		Adds all pending fields to the AcroForm dictionary.
		For regular signatures the AcroForm dictionary is updated first.
		@param annotItem the annotation item
	 */
	final void addPendingFieldsToForm(PDFAnnotationDataItem annotItem) throws ParseException {
		// These item kinds skip updateAcroForm, which would throw for them. Their pending fields
		// are still added.
		if (!annotItem.getIsEndorsement() && !annotItem.getIsInitials() && !annotItem.getIsAnnotationOnly()) {
			updateAcroForm(annotItem);
		}
		// Traverse the array of pending fields and add them to the fields array in AcroForm.
		PdfArray fieldsArray = getFieldsArray();
		if (null == fieldsArray) return;
		for (int fld = 0; fld < pendingFields.size(); fld++) {
			PdfObject fldObject = pendingFields.get(fld);
			// The contains check keeps repeated calls from adding the same field twice.
			if (!fieldsArray.contains(fldObject)) fieldsArray.add(fldObject);
		}
	}

	/**
		Assigns the signature reference to a form field.
		@param annotItem the annotation item
		@throws ParseException if the signature reference cannot be assigned to the form field
	 */
	final void updateFormFieldForSignature(PDFAnnotationDataItem annotItem) throws ParseException {
		if (annotItem.getIsEndorsement() || annotItem.getIsInitials() || annotItem.getIsAnnotationOnly()) throw new ParseException("Cannot update form field dictionary for V entry with a simple signature annotation or an endorsement annotation.", -2);
		PdfDictionary formField = findFormField(annotItem);
		// Only fields of signature type are changed; any other field is left as it is.
		if (PdfDocument.isSignatureDict((PdfValue2)formField)) {
			// write the field as its own object
			writer.createObjectEntry(formField);
			if (formField.hasKey("Lock")) {
				PdfDictionary locDict = formField.getOfType("Lock", PdfDictionary.class);
				if (null != locDict) {
					// The lock is applied to the fields before the signature references describing
					// it are stored.
					applyFieldLock(locDict);
					PdfArray sigReferences = createSigReferences(locDict);
					signatureDict.putEntry(PdfName.REFERENCE, sigReferences);
				}
			}
			formField.putEntry(PdfName.V, signatureDict.toReference());

			if (formField.hasKey("Ff")) {
				PdfInteger intVal = (PdfInteger)formField.getObject("Ff");
				// set bit 1 of the field flags
				int ffVal = 1;
				ffVal |= intVal.intValue();
				formField.putEntry(PdfName.FF, PdfInteger.valueOf(ffVal));
			} else {
				formField.putEntry(PdfName.FF, PdfInteger.valueOf(1L));
			}
			if (formField.hasKey("F")) {
				PdfInteger intVal = (PdfInteger)formField.getObject("F");
				// An existing /F keeps its bits and gains LOCK. A missing /F becomes PRINT | LOCK.
				int fVal = FieldFlags.LOCK.getValue();
				fVal |= intVal.intValue();
				formField.putEntry(PdfName.F, PdfInteger.valueOf(fVal));
			} else {
				formField.putEntry(PdfName.F, PdfInteger.valueOf(FieldFlags.PRINT.getValue() | FieldFlags.LOCK.getValue()));
			}
			Logger.logSevere("Found PDF form field '" + annotItem.getPdfSigPositionInFormField() + "' with type /Sig. Will use this field as signature annotation");
		}
	}

	/**
		Creates the signature reference array with a FieldMDP transform for the given /Lock dictionary.
		@param locDict the /Lock dictionary
		@return the array of signature references
	 */
	private final PdfArray createSigReferences(PdfDictionary locDict) throws ParseException {
		PdfArray refArray = new PdfArray();
		PdfDictionary refDict = new PdfDictionary(document);
		// The reference dictionary stays inline in the array; only the transform parameters become
		// an indirect object.
		refArray.add(refDict);
		refDict.putEntry(PdfName.TYPE, new PdfName("SigRef"));
		refDict.putEntry(PdfName.TRANSFORM_METHOD, new PdfName("FieldMDP"));
		refDict.putEntry(PdfName.DATA, document.getRootCatalog().toReference());
		PdfDictionary transformParams = new PdfDictionary(document);
		// we need an indirect reference to the created transform params
		PdfIndirectReference transformParamsRef = writer.createObjectEntry(transformParams).toReference();
		transformParams.putEntry(PdfName.TYPE, new PdfName("TransformParams"));
		transformParams.putEntry(PdfName.V, new PdfName("1.2"));
		// /Action is copied unchecked. /Fields is copied only if present, since an "All" lock has
		// none.
		transformParams.putEntry(PdfName.ACTION, locDict.getObject("Action"));
		if (locDict.hasKey("Fields"))
			transformParams.putEntry(PdfName.FIELDS, locDict.getObject("Fields"));
		refDict.putEntry(PdfName.TRANSFORM_PARAMS, transformParamsRef);
		return refArray;
	}

	/**
		Sets the signature's sign time.
		@param date the time of signature, ignored if null
	 */
	public void setSignTime(Date date) {
		// A null date leaves any existing /M entry unchanged.
		if (null == date) return;
		signatureDict.putEntry(PdfName.M, PdfDateParser.toPdfDate(date));
	}

	/**
		Sets description, contact info, reason and location of the signature dictionary
		from the annotation item. Empty values are skipped.
		%FILENAME% in the reason gets replaced by the source filename, if known.
		@param item the annotation item
	 */
	public void setSignatureMetadata(PDFAnnotationDataItem item) {
		if (null == item) return;
		
		String contact  = item.getPdfSigContactInfo();
		String descr    = item.getPdfSigDescription();
		String loc      = item.getPdfSigLocation();
		String reason   = item.getPdfSigReason();
		
		// With no known file name, %FILENAME% stays in the reason literally.
		if ((null != reason) && (null != document.getFileName())) {
			reason = StringUtil.replaceAllOccurrences(reason, "%FILENAME%", document.getFileName());
		}
		
		if (!(StringUtil.isNullOrEmpty(descr))) {
			signatureDict.putEntry(PdfName.DESCRIPTION, new LiteralString(descr));
		}

		if (!StringUtil.isNullOrEmpty(contact)) {
			signatureDict.putEntry(PdfName.CONTACT_INFO, new LiteralString(contact));
			// The contact text is also written as /Name.
			signatureDict.putEntry(PdfName.NAME, new LiteralString(contact));
		}

		if (!StringUtil.isNullOrEmpty(reason)) {
			signatureDict.putEntry(PdfName.REASON, new LiteralString(reason));
		}

		if (!StringUtil.isNullOrEmpty(loc)) {
			signatureDict.putEntry(PdfName.LOCATION, new LiteralString(loc));
		}

	}

	/**
		Inserts the signature into the document. Depending on several parameters and evaluations,
		the signature will be applied at different places inside the document.
		@param annotItem the annotation item containing the signature parameters
		@param time the signature date
		@param authorityFormat the format value passed on to the annotation builder
		@param insertInAcroForm whether to collect the new field for the AcroForm
	 */
	public void insertSignature(PDFAnnotationDataItem annotItem, Date time, int authorityFormat, boolean insertInAcroForm) throws ParseException {
		// When insertInAcroForm is false, the new field goes into a throwaway array, so
		// addPendingFieldsToForm never sees it.
		PdfArray fieldsArray = insertInAcroForm ? pendingFields : new PdfArray();
		PdfDictionary formField = findFormField(annotItem);
		// This creates or reuses the page, and adds a blank page when the position requires one.
		PdfDictionary pageDict = getPageDict(annotItem);
		// The annotation list of the target page
		PdfArray pageAnnots = writer.getTypedValue(pageDict, "Annots", PdfArray.class);
		document.buildSignatureAnnotation(writer, pageDict, pageAnnots, fieldsArray, signatureDict.getObjectNumber(), authorityFormat, formField, annotItem, time);
	}

	/**
	 * This returns with a warning when /Action is missing, or when Include or Exclude has no
	 * /Fields. An "All" lock ignores /Fields.
	 */
	private void applyFieldLock(PdfDictionary locDict) throws ParseException {
		PdfName actionVal = locDict.getOfType("Action", PdfName.class);
		if (null == actionVal) {
			Logger.logWarning("'SigFieldLock' dictionary does not contain value for 'Action'");
			return;
		}
		String action = actionVal.getName();
		PdfArray fields = locDict.getOfType("Fields", PdfArray.class);

		if ((FieldLockAction.INCLUDE.getLabel().equals(action) || FieldLockAction.EXCLUDE.getLabel().equals(action)) && null == fields) {
			Logger.logWarning("'SigFieldLock' dictionary does not contain required value for 'Fields'");
			return;
		}
		// Matching is case-sensitive; an unknown label gives null.
		FieldLockAction actionEnum = FieldLockAction.fromLabel(action);
		if (null == actionEnum) {
			Logger.logWarning("Encountered illegal value '" + action + "' for Action in SigFieldLock");
			return;
		}
		actionEnum.applyLock(document, writer, fields);
	}

	private enum FieldLockAction {
		ALL ("All") {
			@Override
			final void applyLock(PdfDocument document, PdfDocumentBuilder writer, PdfArray fields) throws ParseException {
				applyToFields(document, writer , (f) -> true);
			}
		},
		INCLUDE ("Include") {
			@Override
			final void applyLock(PdfDocument document, PdfDocumentBuilder writer, PdfArray fields) throws ParseException {
				// A field is included when its name is in the /Fields list, compared as exact
				// strings.
				applyToFields(document, writer, (f) -> fields.toStringList().contains(f.getFieldName()));
			}			
		},
		EXCLUDE ("Exclude") {
			@Override
			final void applyLock(PdfDocument document, PdfDocumentBuilder writer, PdfArray fields) throws ParseException {
				applyToFields(document, writer, (f) -> !fields.toStringList().contains(f.getFieldName()));			}
		}
		;

		private final String label;
		/**
		 * Built in static initialisation from values(). Labels must be unique, or toMap throws.
		 */
		private static final Map<String,FieldLockAction> byLabel = Stream.of(values()).collect(Collectors.toMap(FieldLockAction::getLabel, UnaryOperator.identity()));
		
		final String getLabel() { return label; }

		abstract void applyLock(PdfDocument document, PdfDocumentBuilder writer, PdfArray fields) throws ParseException;
		
		private static void applyToFields(PdfDocument document, PdfDocumentBuilder writer, Predicate<PdfFormField> filter) throws ParseException {
			document.getFormFields().stream().filter(filter).forEach(fd -> {
				fd.addFlags(FieldFlags.LOCK.getValue());
				fd.setReadOnly(writer, true);
			});
		}
		
		FieldLockAction(String label) { this.label = label; }
		
		static FieldLockAction fromLabel(String label) { return byLabel.get(label); }
	}
}
