package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class represents a PDF revision ("PDF version"), which is referenced by
 * a document trailer dictionary. It contains the xref table entries found in
 * this section and facilities to resolve the objects. This class also provides
 * methods related to visibility analysis of the document.
 */
public class PdfRevision {
	private  static final String[] fieldsKeys = new String[]{"Fields"};
	/**
	 * Keys compared in the page resources
	 */
	private  static final String[] xobjectKeys = new String[]{"XObject"};
	/**
	 * Keys compared in the object with name "Pages"
	 */
	private static final String[] pagesKeys = new String[]{"Count","Kids"};
	
	/** 
	 * The trailer dictionary of this revision
	 */
	private PdfDictionary trailer;
	/** 
	 * The xref table entries in this section
	 */
	private LinkedHashMap<Integer,XrefEntry> xrefEntries; // ( <objNumber, xrefEntry> )
	/** 
	 * Cache of the objects already resolved in this revision
	 */
	private HashMap<Integer,PdfObject> objectCache; // ( <objNumber, object> )
	/** 
	 * The annotation lists for this revision
	 */
	private PdfAnnotationLists annotationLists;
	/** 
	 * The index of this revision
	 */
	private int index; // the index in the document revisions list
	/** 
	 * A reference to the document this revision belongs to
	 */
	private PdfDocument document;
	/** 
	 * The revision list of the document
	 */
	private PdfRevisionList revisions;
	
	public PdfDictionary getTrailer(){
		return trailer;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public PdfRevision(PdfDictionary trailer, int index) {
		this.trailer = trailer;
		this.xrefEntries = new LinkedHashMap<Integer,XrefEntry>();
		this.objectCache = new HashMap<Integer,PdfObject>();
		this.index = index;

		this.document = this.trailer.document;
		this.revisions = this.document.xrefTable;
	}
	
	/**
	 * Reset this object.
	 */
	final void reset() {
		trailer = null;
		xrefEntries.clear();
		objectCache.clear();
		if (annotationLists != null)
			annotationLists.reset();
	}
	
	public void putEntry(int objectNumber, XrefEntry xrefEntry) {
	    xrefEntries.put(objectNumber, xrefEntry);
	}
	
	/**
	 * Does this document revision contain the specified object?
	 * 
	 * @param objectNumber object number to search
	 * @return true if the object exists, otherwise false
	 */
	public boolean hasObject(int objectNumber) {
		return xrefEntries.containsKey(objectNumber);
	}
	
	/**
	 * Returns the index of this revision
	 * @return index of this revision
	 */
	public int getIndex() {
		return index;
	}
	
	public PdfAnnotationLists getAnnotationLists() throws ParseException {
		if (annotationLists == null) {
			PdfAnnotationLists lists = new PdfAnnotationLists();

			for (Integer objectNumber : xrefEntries.keySet()) {
				PdfObject obj = resolveObject(objectNumber);
				if (!(obj instanceof PdfDictionary))
					continue; // we only want dictionaries
				PdfDictionary dict = (PdfDictionary)obj;
				if (dict.isType("Annot")) {
					if (PdfDocument.isSignatureDict((PdfValue2) dict)) {
						lists.addUnclassified(dict);
					}
					else if (dict.hasKey("FT")) {
						String[] contentKeys = dict.hasNameValue("FT", "Tx") ?
							new String[] {"V"} : null;
						if (hasNewerVersion(dict.getObjectNumber()) == false) {
							// new
							lists.addAddedField(dict);
						}
						else {
							// modified
							if (isObjectChanged(dict.getObjectNumber(),contentKeys)) {
								lists.addModifiedField(dict);
							}
						}
					}
					else if (dict.hasKey("NM")) {
						PdfValue2 objNM = dict.getObject("NM");
						if (objNM instanceof PdfValue && ((PdfValue)objNM).asString().startsWith("sigannotation_")) {
							lists.addSignatureAnnot(dict);
						}
						else if (hasNewerVersion(dict.getObjectNumber()) == false) {
							lists.addAddedSignature(dict);
						}
						else {
							if (isObjectChanged(dict.getObjectNumber(),(String[])null)) {
								lists.addModifiedSignature(dict);
							}
						}
					}
					else if (hasNewerVersion(dict.getObjectNumber()) == false) {
						lists.addAddedSignature(dict);
					}
					else if (isObjectChanged(dict.getObjectNumber(),(String[])null)) {
						lists.addModifiedSignature(dict);
					}
				}
			}
			annotationLists = lists;
		}

		return annotationLists;
	}
	
	/**
	 * Returns whether a following revision in the revision list contains the
	 * object.
	 *
	 * @param objectNumber number of the object to be found
	 * @return true if such a revision exists, otherwise false
	 */
	private final boolean hasNewerVersion(int objectNumber){
		return revisions.findNextRevision(this, objectNumber) != null;
	}
	

	/**
	 * Returns whether a change in this revision was not captured by existing
	 * signature annotations and may modify the visible content of the document.
	 * This routine detects changes in the catalog dictionary, the page dicts and
	 * changes to the referenced content- and form xobjects.
	 *
	 * @return true if visible changes exist, otherwise false
	 * @throws ParseException
	 */
	public boolean hasVisibleChanges() throws ParseException {
		for (Integer objectNumber : xrefEntries.keySet()) {
			PdfObject obj = resolveObject(objectNumber);
			if (!(obj instanceof PdfDictionary))
					continue;
			
			PdfDictionary dict = (PdfDictionary)obj;
			if (dict.isType("Catalog")) {
				if (isFieldChanged(dict.getObject("AcroForm"), "AcroForm", fieldsKeys))
				{
					Logger.logSevere("PDF document has a visible content change in Catalog AcroForm");
					return true;
				}
				if (isFieldChanged(dict.getObject("Pages"), "Pages", pagesKeys))
				{
					Logger.logSevere("PDF document has a visible content change in Catalog Pages");
					return true;
				}
			}
			else if (dict.isType("Pages")) {
				if (isFieldChanged(dict.getObject("Kids"), "Kids", null))
				{
					Logger.logSevere("PDF document has a visible content change in Pages Kids");
					return true;
				}
			}
			else if (dict.isType("Page")) {
				if (isFieldChanged(dict.getObject("Contents"), "Contents", null))
				{
					Logger.logSevere("PDF document has a visible content change in Page Contents");
					return true;
				}
				if (isFieldChanged(dict.getObject("Annots"), "Annots", null))
				{
					Logger.logSevere("PDF document has a visible content change in Page Annots");
					return true;
				}
				if (isFieldChanged(dict.getObject("Resources"), "Resources", xobjectKeys))
				{
					Logger.logSevere("PDF document has a visible content change in Page Resources");
					return true;
				}
			}
			else if (dict.isType("Annot")) {
				if (PdfDocument.isSignatureDict((PdfValue2) dict))
				{
					continue;
				}
				if (isObjectChanged(dict.getObjectNumber(),(String[])null)) {
					Logger.logSevere("PDF document has a visible content change to the previous version of object "+dict.getObjectNumber());
					return true;
				}
			}
			else if (!dict.hasKey("Type") && dict.hasKey("Fields")) {
				if (hasLaterVersion(dict.getObjectNumber())) {
					if (compareObject(dict, "Fields", "AcroForm", fieldsKeys)) {
						Logger.logSevere("PDF document has a visible content change "+
								"in the overridden AcroForm object "+dict.getObjectNumber());
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Is the field value changed, meaning that is modified, added or removed
	 * between this and the revision found for this field?
	 *
	 * @param fieldContents the field value in this revision
	 * @param fieldName name of the field (used for special detection)
	 * @param contentKeys keys of the dictionary entries to be compared
	 * @return true if the field is changed, otherwise false
	 * @throws ParseException
	 */
	private final boolean isFieldChanged(PdfValue2 fieldContents, String fieldName,String[] contentKeys) throws ParseException {
		// field not available, then also not changed
		if ((fieldContents == null))
			return false;

		// check indirect references
		if (fieldContents instanceof PdfIndirectReference) {
			int objectNumber = fieldContents.getObjectNumber();
			if (hasObject(objectNumber)) {
				if ("AcroForm".equals(fieldName)) {
					// check, if field were changed
					if (hasLaterVersion(objectNumber))
						return isObjectChanged(objectNumber, contentKeys);
				}
				else if ("Resources".equals(fieldName)) {
					if (hasLaterVersion(objectNumber)) {
						return isObjectChanged(objectNumber, contentKeys);
					}
				}
				else {
					// compare by revision
					return isObjectChanged(objectNumber, contentKeys);
				}
			}
			return false;
		}

		// check field dict
		return isDictChanged(fieldContents, fieldName, contentKeys);
	}
	
	/**
	 * Returns whether a following revision in the revision list contains the
	 * object.
	 *
	 * @param objectNumber number of the object to be found
	 * @return true if such a revision exists, otherwise false
	 */
	private final boolean hasLaterVersion(int objectNumber){
		return revisions.findNextRevision(this, objectNumber) != null;
	}
	
	/**
	 * Is the specified object modified or deleted between this and the next
	 * revision which contains this object?
	 *
	 * @param objectNumber number of the object to be checked
	 * @param contentKeys keys of the dictionary entries to be compared
	 * @return true if no next revision contains the object or if it is 
	 * modified, otherwise false
	 * @throws ParseException ParseException
	 */
	private final boolean isObjectChanged(int objectNumber, String[] contentKeys) throws ParseException {
		PdfRevision otherRevision = revisions.findNextRevision(this, objectNumber);

		// no further revision found, object is changed
		if (otherRevision == null)
			return true;

		PdfObject obj = resolveObject(objectNumber);
		PdfObject otherObj = otherRevision.resolveObject(objectNumber);

		// both null
		if (obj == null && otherObj == null)
			return false;

		// compare subvalues?
		if ((ArrayUtils.length(contentKeys) > 0) &&
			(obj instanceof PdfDictionary) &&
			(otherObj instanceof PdfDictionary)) {
			PdfDictionary dict = (PdfDictionary) obj;
			PdfDictionary otherDict = (PdfDictionary) otherObj;
			for (String contentKey : contentKeys) {
				PdfValue2 val = dict.getObject(contentKey);
				PdfValue2 otherVal = otherDict.getObject(contentKey);
				// both null
				if ((val == null && otherVal == null))
					continue;
				// an entry missing in the other revision is ignored
				if (val == null || otherVal != null) {
					// entry only in the other revision
					if (val == null && otherVal != null)
						return true;
					// compare arrays or values
					if (val instanceof PdfArray && otherVal instanceof PdfArray) {
						PdfArray vals = (PdfArray) val;
						PdfArray otherVals = (PdfArray) otherVal;
						@SuppressWarnings("unchecked")
						List<PdfValue2> diff = otherVals.asList();
						diff.removeAll(vals.asList());
						if (!diff.isEmpty())
							return true;
					}
					else if (!val.equals(otherVal))
						return true;
				}
			}
			return false;
		}

		// compare complete object
		if (obj != null) {
			return !obj.equals(otherObj);
		}
		else
			return !otherObj.equals(obj);
	}

	/**
	 * Is the specified dictionary (or its object number) modified or deleted
	 * between this and the next revision?
	 *
	 * @param dictObject dictionary or indirect reference to be checked
	 * @param parent the name of the field within the parent object
	 * @param contentKeys keys of the dictionary entries to be compared
	 * @return true if the dictionary is changed, otherwise false
	 * @throws ParseException 
	 */
	private final boolean isDictChanged(PdfValue2 dictObject, String parent,String[] contentKeys) throws ParseException {
		return compareObject(dictObject, null, parent, contentKeys);
	}
	
	/**
	 * Is the specified dictionary modified or deleted between this and the
	 * next revision which contains this object?
	 *
	 * @param value value to be checked
	 * @param key the specific key to be regarded, may be null
	 * @param parent the name of the field within the parent object
	 * @param contentKeys keys of the dictionary entries to be compared
	 * @return true if the field is changed, otherwise false
	 * @throws ParseException 
	 */
	private final boolean compareObject(PdfValue2 value, String key, String parent, String[] contentKeys) throws ParseException {
		PdfRevision nextRevision = revisions.findNextRevision(this, value.getObjectNumber());
		
		// no further revision found => changed
		if (nextRevision == null)
			return true;
		
		PdfValue2 nextVal = nextRevision.resolveObject(value.getObjectNumber());

        PdfValue2 thisVal = value; // prepare
		// use the value of the parent field in the next object
		if (nextVal instanceof PdfDictionary && ((PdfDictionary)nextVal).hasKey(parent)) {
			nextVal = (((PdfDictionary)nextVal).getObject(parent));
		}
		else if (nextVal instanceof PdfDictionary && ((PdfDictionary)nextVal).hasKey(key)) {
		}

		// compare subvalues?
		if ((ArrayUtils.length(contentKeys) > 0) &&
			(thisVal instanceof PdfDictionary) &&
			(nextVal instanceof PdfDictionary))
		{
			PdfDictionary valDict = (PdfDictionary) thisVal;
			PdfDictionary nextValDict = (PdfDictionary) nextVal;
			for (String contentKey : contentKeys) {
				PdfValue2 val = valDict.getObject(contentKey);
				PdfValue2 nextVal2 = nextValDict.getObject(contentKey);
				// ignore part modifications
				if ("Fields".equals(contentKey) &&
				    isListUnchanged(val,nextVal2)) {
					continue;
				}
				// compare values
				if ((val != null) || (nextVal2 != null)) {
					if (val != null && !val.equals(nextVal2))
						return true;
					if (nextVal2 != null && !nextVal2.equals(val))
						return true;
				}
			}
			return false;
		}

		// ignore part modifications
		if ("Annots".equals(parent) ||
		    "Fields".equals(key)) {
			if (isListUnchanged(thisVal, nextVal)) { 
				// ignore this modification
				return false;
			}
		}
		
		// arrays in both revisions
		if (thisVal instanceof PdfArray && nextVal instanceof PdfArray) {
			if (CollectionUtils.isEmpty(PdfArray.difference((PdfArray) thisVal, (PdfArray) nextVal)))
				return false;
			return true;
		}

		// compare complete object
		return !thisVal.equals(nextVal);
	}
	
	/**
	 * Checks if the differences of both specified objects consist only of
	 * signature annotations.
	 *
	 * @param obj the object in this revision
	 * @param nextVal the object in the next revision
	 * @return true if the differences are only signature annotations
	 */
	private final boolean isListUnchanged(PdfValue2 obj,PdfValue2 nextVal) throws ParseException {
		if (obj instanceof PdfArray && nextVal instanceof PdfArray){
			// compare arrays
			List diff = PdfArray.difference((PdfArray) obj, (PdfArray) nextVal);

			if (CollectionUtils.isNotEmpty(diff)) {
				// check each object
				for (Iterator it = diff.iterator(); it.hasNext();)
				{
					 PdfValue2 item = (PdfValue2)it.next();
					// not a signature annotation
					if (PdfDocument.isSignatureDict((PdfValue2) document.getObject(item.getObjectNumber())) == false)
						return false;
				}
				return true;
			}
		}
		else if ((obj instanceof PdfArray) &&
				 ((nextVal == null) || (nextVal instanceof PdfDictionary)) &&
				 ((nextVal == null) || (obj.getObjectNumber() == nextVal.getObjectNumber())))
		{
		
			// compare with removed dict
			List diff = PdfArray.difference((PdfArray) obj, null);

			if (CollectionUtils.isNotEmpty(diff)) {
				// check each object
				for (Iterator it = diff.iterator(); it.hasNext();)
				{
					 PdfValue2 item = (PdfValue2)it.next();
					// not a signature annotation
					if (PdfDocument.isSignatureDict((PdfValue2) document.getObject(item.getObjectNumber())) == false)
						return false;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resolves and returns the object referenced by the object number. The
	 * object is searched in the xref or compressed xref entries.
	 *
	 * @param objectNumber object number to be found
	 * @return The object referenced by the object number or null if not found
	 */
	private final PdfObject resolveObject(int objectNumber) throws ParseException {
		Integer key = (objectNumber);
		PdfObject cacheObj = objectCache.get(key);
		if (cacheObj != null)
			return cacheObj;

		// get the xref entry of the object
		XrefEntry entry = xrefEntries.get(key);
		if (entry == null)
			return null;

		// load the object
		PdfIndirectObject objectContent = document.loadObject(objectNumber, entry, false);
		if (objectContent == null)
			return null;

		PdfObject obj = objectContent.getContent();
		objectCache.put(key, obj);
		return obj;
	}
	
	@Override
	public String toString() {
		return String.valueOf(trailer);
	}
}
