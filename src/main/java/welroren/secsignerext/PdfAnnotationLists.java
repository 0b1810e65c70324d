/*
 * Sorts the annotation and form-field dictionaries of one revision into six lists, each created on
 * its first add. Adding a field, signature or signature annotation also writes derived "Prop_"
 * entries (date in milliseconds, name, page, added or modified flag) into that dictionary itself.
 * The getters return an empty list when nothing was added, the internal list itself when only one
 * kind exists, or a new merged list. reset empties the lists but keeps them allocated.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** 
 * This class holds all annotation & field dictionary lists of a PDF revision.
 */
public class PdfAnnotationLists
{
	/**
	 * Each list stays null until its first add, which is why every getter and reset checks for
	 * null before use.
	 */
	private LinkedList<PdfDictionary> addedFields;      // new form fields
	private LinkedList<PdfDictionary> modifiedFields;   // modified form fields
	private LinkedList<PdfDictionary> addedSignatures;  // new annotations
	private LinkedList<PdfDictionary> modifiedSignatures; // modified annotations
	private LinkedList<PdfDictionary> unclassifiedAnnots; // unclassified annotations
	private LinkedList<PdfDictionary> signatureAnnots;  // signature annotations

	public void addAddedSignature(PdfDictionary annot) {
		if (addedSignatures == null)
			addedSignatures = new LinkedList<PdfDictionary>();

		// list with added signatures
		addedSignatures.addLast(annot);
		// Marks the dictionary with Prop_ModAdded; addModifiedSignature marks it with
		// Prop_ModUpdate instead, so a reader can tell both kinds apart in the merged list.
		putSignatureProps(annot, false);
	}

	public void addModifiedSignature(PdfDictionary annot) {
		if (modifiedSignatures == null)
			modifiedSignatures = new LinkedList<PdfDictionary>();

		// list with modified signatures
		modifiedSignatures.addLast(annot);
		putSignatureProps(annot, true);
	}

	/**
	 * Modified entries come before added ones; for example, one modified and two added give
	 * [modified, added1, added2]. Only this merged case builds a new list, so changes to a
	 * single-kind result change this object's state.
	 */
	public List<PdfDictionary> getSignatures() {
		if (modifiedSignatures == null && addedSignatures == null) {
			return Collections.emptyList();
		}
		else if (modifiedSignatures != null && addedSignatures == null) {
			return modifiedSignatures;
		}
		else if (modifiedSignatures == null && addedSignatures != null) {
			return addedSignatures;
		}
		else {
			return Stream.concat(modifiedSignatures.stream(), addedSignatures.stream())
					.collect(Collectors.toList());
		}
	}

	public void addSignatureAnnot(PdfDictionary annot) {
		if (signatureAnnots == null)
			signatureAnnots = new LinkedList<PdfDictionary>();

		// list with new signature annotations
		// (as PdfDictionary)
		signatureAnnots.addLast(annot);
		// Signature annotations get signer properties rather than the added or modified flags used
		// for fields and signatures.
		putSignerProps(annot);
	}

	public List<PdfDictionary> getSignatureAnnots() {
		if (signatureAnnots == null) {
			return Collections.emptyList();
		}
		else {
			return signatureAnnots;
		}
	}

	public void addUnclassified(PdfDictionary annot) {
		if (unclassifiedAnnots == null)
			unclassifiedAnnots = new LinkedList<PdfDictionary>();

		// list with unclassified annotations
		// (as PdfDictionary)
		unclassifiedAnnots.addLast(annot);
	}

	public void addAddedField(PdfDictionary field) {
		if (addedFields == null)
			addedFields = new LinkedList<PdfDictionary>();
		addedFields.addLast(field);
		putFieldProps(field, false);
	}

	public void addModifiedField(PdfDictionary field) {
		if (modifiedFields == null)
			modifiedFields = new LinkedList<PdfDictionary>();

		modifiedFields.addLast(field);
		putFieldProps(field, true);
	}

	public List<PdfDictionary> getFields() {
		if (modifiedFields == null && addedFields == null) {
			return Collections.emptyList();
		}
		else if (modifiedFields != null && addedFields == null) {
			return modifiedFields;
		}
		else if (modifiedFields == null && addedFields != null) {
			return addedFields;
		}
		else {
			return Stream.concat(modifiedFields.stream(), addedFields.stream())
					.collect(Collectors.toList());
		}
	}

	private static void putSignerProps(PdfDictionary annot) {
		
		// Prop_Content comes from TU if present, else from T, else from NM, which may itself be
		// absent.
		PdfValue2 objNM = annot.getObject("NM");
		PdfValue2 objTU = annot.getObject("TU");
		if (objTU != null) {
			annot.putEntry("Prop_Content", objTU);
		}
		else {
			if (annot.hasKey("T"))
				annot.putEntry("Prop_Content", annot.getObject("T"));
			else
				annot.putEntry("Prop_Content", objNM);
		}

		if (annot.hasKey("CreationDate")) {
			String dateStr = PdfValue.stringOf(annot.getObject("CreationDate"));
			// The CreationDate string is parsed and stored as epoch milliseconds through getTime.
			annot.putEntry("Prop_SignDate", PdfInteger.valueOf(PdfDateParser.parsePdfDate(dateStr).getTime()));
		}
		else {
			// try to find unix timestamp in annotation name
			if (objNM != null) {
				// Without a CreationDate, the text after the first underscore of NM is read as a
				// number, so "(x_42)" gives parts ["x","42"] and a Prop_SignDate of 42; a
				// non-numeric part leaves Prop_SignDate unset.
				String annotNameRaw = StringUtil.stripBoundaries(objNM.toString(), '(', ')');
				String[] nameParts = StringUtil.splitString(annotNameRaw, '_');
				if (ArrayUtils.length(nameParts) > 1) {
					try {
						annot.putEntry("Prop_SignDate", PdfInteger.valueOf(Long.parseLong(nameParts[1])));
					}
					catch (NumberFormatException e) {
						// no timestamp in annotation name
					}
				}
			}
		}

		if (objTU != null) {
			// extract signer name from the title
			String[] parts = StringUtil.splitString(PdfValue.stringOf(objTU), ';');
			if (ArrayUtils.length(parts) > 0 && parts[0] != null)
				annot.putEntry("Prop_Signer", new LiteralString(parts[0].trim()));
		}
		annot.putEntry("Prop_Page", PdfInteger.valueOf(annot.getPermissions()));
	}

	/**
	 * Prop_Date is written only when CreationDate exists; T, TU and V are copied as found.
	 */
	private static void putFieldProps(PdfDictionary field, boolean modified) {
		if (field.hasKey("CreationDate")) {
			String dateStr = PdfValue.stringOf(field.getObject("CreationDate"));
			field.putEntry("Prop_Date", PdfInteger.valueOf(PdfDateParser.parsePdfDate(dateStr).getTime()));
		}
		field.putEntry("Prop_Name", field.getObject("T"));
		field.putEntry("Prop_NameTU", field.getObject("TU"));
		field.putEntry("Prop_Value", field.getObject("V"));
		field.putEntry("Prop_Page", PdfInteger.valueOf(field.getPermissions()));
		if (modified)
			field.putEntry("Prop_ModUpdate", PdfBoolean.TRUE);
		else
			field.putEntry("Prop_ModAdded", PdfBoolean.TRUE);
	}

	private static void putSignatureProps(PdfDictionary signature, boolean modified) {
		if (signature.hasKey("CreationDate")) {
			String dateStr = PdfValue.stringOf(signature.getObject("CreationDate"));
			signature.putEntry("Prop_Date", PdfInteger.valueOf(PdfDateParser.parsePdfDate(dateStr).getTime()));
		}
		PdfValue2 objName = null;
		// Subj takes precedence over NM as the display name.
		if (signature.hasKey("Subj"))
			objName = signature.getObject("Subj");
		else
			objName = signature.getObject("NM");
		signature.putEntry("Prop_Name", objName);
		signature.putEntry("Prop_Type", signature.getObject("Subtype"));
		
		int page = signature.getPermissions() ;
		// A negative page means it must be found by scanning the document's pages in order and
		// matching the annotation's object number; the result is a zero-based page index.
		if (page < 0) {
			// get page from document
			int pageCount = signature.document.getPageCount();
			for (int i = 0; i < pageCount; i++)
			{
				PdfPage pg = signature.document.getPage(i);
				if (pg.hasAnnotations()) {
					for (Iterator it = pg.getAnnotations().iterator(); it.hasNext();) {
						PdfDictionary annot = (PdfDictionary)it.next();
						if (annot.getObjectNumber() == signature.getObjectNumber()) {
							page = i;
							// This break leaves only the annotation loop, so the check below is
							// what stops the page loop after the first match; with no match the
							// negative value is stored.
							break;
						}
					}
				}
				if (page >= 0)
					break;
			}
		}
		signature.putEntry("Prop_Page", PdfInteger.valueOf(page));
		if (modified)
			signature.putEntry("Prop_ModUpdate", PdfBoolean.TRUE);
		else
			signature.putEntry("Prop_ModAdded", PdfBoolean.TRUE);		
	}
	
	/**
	 * Resets this annotation list.
	 */
	final void reset() {
		// Lists are cleared rather than set to null, so after a reset the getters return these
		// empty internal lists instead of Collections.emptyList.
		if (addedFields != null)
			addedFields.clear();
		if (modifiedFields != null)
			modifiedFields.clear();
		if (addedSignatures != null)
			addedSignatures.clear();
		if (modifiedSignatures != null)
			modifiedSignatures.clear();
		if (unclassifiedAnnots != null)
			unclassifiedAnnots.clear();
		if (signatureAnnots != null)
			signatureAnnots.clear();
	}
}
