package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A form field
 */
public class PdfFormField {
	/**
	 * Gets the name of the form field.
	 */
	private String fieldName;

	/**
	 * Gets the bounds rectangle of the field.
	 */
	private PdfRectangle rect;

	/**
	 * Gets the dictionary of the form field.
	 */
	protected final PdfDictionary dictionary;

	/**
	 * Gets the field type of the field.
	 */
	private String fieldType;

	private int flags;

	/**
	 * Gets the page index the form field is located.
	 */
	private int pageIndex;

	/**
	 * Creates a form field matching the field type of the dictionary.
	 * 
	 * @param dictionary the dictionary
	 * @return the form field
	 * @throws ParseException Thrown, if an parsing error occurs.
	 */
	public static PdfFormField createField(final PdfDictionary dictionary) throws ParseException {
		// The field type starts as an empty string so the switch never receives null, which would
		// throw NullPointerException.
		String fieldType = "";
		// The cast assumes that FT, when present, is a name.
		final PdfName pdfName = (PdfName) dictionary.getObject("FT");
		if (pdfName != null) {
			fieldType = pdfName.getName();
		}
		// Only an inherited Btn type is taken from the direct parent. Other inherited types fall
		// through to the plain PdfFormField.
		if (StringUtil.isNullOrEmpty(fieldType)) {
			// use the parent's field type, if it is a button
			final PdfDictionary rootDic = dictionary.getOfType("Parent", PdfDictionary.class);
			if (rootDic != null) {
				final PdfName pdfName2 = (PdfName) rootDic.getObject("FT");
				if (pdfName2 != null && pdfName2.getName().equals("Btn")) {
					fieldType = "Btn";
				}
			}
		}
		switch (fieldType) {
		case "Btn":
			return AnnotationStateUtil.createButtonField(dictionary);
		case "Sig":
			return new PdfSubtypeField(dictionary);
		case "Tx":
			return new PdfComboBoxField(dictionary);
		case "Ch":
			return new OptionsFormField(dictionary);
		default:
			return new PdfFormField(dictionary);
		}
	}

	/**
	 * Initializes a new instance of the FormField class.
	 * 
	 * @param dictionary the dictionary
	 * @throws ParseException Throw, if an parsing error occurs.
	 */
	public PdfFormField(final PdfDictionary dictionary) throws ParseException {
		this.dictionary = dictionary;

		// With a T entry, the name is the dot-joined chain of partial names. Otherwise TU is used
		// as is. fieldName stays null when neither entry is present.
		if (dictionary.getObject("T") != null) {
			this.fieldName = this.getFullName();
		} else {
			final PdfValue2 obj = dictionary.getObject("TU");
			if (obj != null && obj instanceof PdfValue) {
				this.fieldName = ((PdfValue) obj).asString();
			}
		}

		final PdfName fieldTypeName = (PdfName) dictionary.getObject("FT");
		if (fieldTypeName != null) {
			this.fieldType = fieldTypeName.getName();
		}

		// The rectangle is never null. A Rect that cannot be found gives a zero-size rectangle at
		// the origin.
		PdfArray rectObj = (PdfArray) dictionary.getObject("Rect");
		if (rectObj != null) {
			this.rect = PdfRectangle.fromArray(rectObj);
		} else {
			rectObj = dictionary.getOfType("Rect", PdfArray.class);
			if (rectObj != null) {
				this.rect = PdfRectangle.fromArray(rectObj);
			} else {
				this.rect = new PdfRectangle(0, 0, 0, 0);
			}
		}

		// Ff holds the field flags. Without it, flags is 0, and hasFlags and hasFlag treat the
		// field as having no flags set.
		if (dictionary.hasKey("Ff")) {
			this.flags = ((AbstractPdfNumber) dictionary.getObject("Ff")).intValue();
		} else {
			this.flags = 0;
		}

		// The page index is taken first from the raw entry, then from the typed lookup, then from
		// getPermissions. A result of -1 triggers findPageIndex.
		if (dictionary.hasKey("Prop_NumberOfPage")) {
			this.pageIndex = ((AbstractPdfNumber) dictionary.getObject("Prop_NumberOfPage")).intValue();
		} else {
			final AbstractPdfNumber page = dictionary.getOfType("Prop_NumberOfPage", AbstractPdfNumber.class);
			if (page != null) {
				this.pageIndex = page.intValue();
			} else {
				this.pageIndex = dictionary.getPermissions();
			}
		}
		if (this.pageIndex == -1) {
			this.pageIndex = dictionary.findPageIndex();
		}
	}

	/**
	 * Gets the dictionary.
	 * 
	 * @return the dictionary.
	 */
	public PdfDictionary getDictionary() {
		return this.dictionary;
	}

	/**
	 * Gets the page index this field is located on.
	 * 
	 * @return the page index
	 */
	public int getPage() {
		return this.pageIndex;
	}

	/**
	 * Gets the name of the form field.
	 * 
	 * @return the name
	 */
	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * Gets the field type e.g. &quot;Tx&quot;
	 * 
	 * @return the field type.
	 */
	public String getFieldType() {
		return this.fieldType;
	}

	/**
	 * Determines if the field has the specified fieldType.
	 * 
	 * @param fieldType the field type
	 * @return true = the field has the specified field type; otherwise false.
	 */
	public boolean isType(final String fieldType) {
		return ObjectUtils.equals(this.fieldType, fieldType);
	}

	/**
	 * Gets the bounds rectangle of the field.
	 * 
	 * @return the bounds
	 */
	public PdfRectangle getRect() {
		return this.rect;
	}

	/**
	 * Determines whether this field has a value.
	 * 
	 * @return if the field has a value.
	 */
	public boolean hasValue() {
		return this.dictionary.hasKey("V");
	}

	/**
	 * Determines whether this field has a value.
	 * 
	 * @return true, if the field has a value or a default value for
	 */
	public boolean hasValueOrDefault() {
		return (this.dictionary.hasKey("V") || this.dictionary.hasKey("DV"));
	}

	/**
	 * Gets the string value or other value description of the field data.
	 * 
	 * @return the value
	 */
	public String getValue() {
		// The lookup falls back from V to DV to AS. It returns null only when none of them holds a
		// string or a name.
		String value = this.getStringValue("V");
		if (value == null) {
			value = this.getStringValue("DV");
			if (value == null) {
				value = this.getStringValue("AS");
			}
		}
		return value;
	}

	/**
	 * Gets the value set in the field (V), without falling back to the default value.
	 * 
	 * @return the value, or null if none is set
	 */
	public String getSetValue() {
		return this.getStringValue("V");
	}

	/**
	 * Gets the normal appearance dictionary.
	 * 
	 * @return the normal appearance dictionary
	 * @throws ParseException Throw, if an parsing error occurs.
	 */
	protected PdfDictionary getNormalAppearance()
			    throws ParseException {
		// This returns null when AP or its N entry is missing or is not a dictionary.
		final PdfDictionary appearanceDict = this.dictionary.getOfType("AP", PdfDictionary.class);
		if (appearanceDict == null) {
			return null;
		}
		return appearanceDict.getOfType("N", PdfDictionary.class);
	}

	/**
	 * Unlike getNormalAppearance, this returns N whatever its type. setTextValue uses it only to
	 * compare object numbers.
	 */
	protected PdfValue2 getNormalAppearanceObject() throws ParseException {
		final PdfDictionary appearanceDict = this.dictionary.getOfType("AP", PdfDictionary.class);
		if (appearanceDict == null) {
			return null;
		}
		return appearanceDict.getObject("N");
	}

	/**
	 * Determines whether this field has any flags assigned to it.
	 * 
	 * @return true, if the flag is assigned otherwise false
	 */
	public boolean hasFlags() {
		// This tests only the Ff field flags. The F annotation flags changed by addFlags are not
		// reflected here.
		return (this.flags != 0);
	}

	/**
	 * Gets the string value of the entry with the given key or null if the key is not found.
	 * 
	 * @param keyName the key name
	 * @return the value
	 */
	private String getStringValue(final String keyName) {
		// Values that are neither a PdfValue nor a PdfName, for example arrays, yield null.
		final PdfValue2 valueObj = this.dictionary.getObject(keyName);
		if (valueObj != null) {
			if (valueObj instanceof PdfValue) {
				return ((PdfValue) valueObj).asString();
			}
			if (valueObj instanceof PdfName) {
				return ((PdfName) valueObj).getName();
			}
		}
		return null;
	}

	/**
	 * Gets the full name from a dictionary.
	 * 
	 * @return the full name
	 * @throws ParseException Throw, if an parsing error occurs.
	 */
	private String getFullName() throws ParseException {
		// collectNames lists names from the leaf up to the root, so they are joined in reverse.
		// For example, leaf "city" under parent "address" gives "address.city".
		final List<String> collectedNames = PdfFormField.collectNames(this.dictionary, null);
		final StringBuilder builder = new StringBuilder();
		for (int i = collectedNames.size() - 1; i >= 0; i--) {
			builder.append(collectedNames.get(i));
			if (i != 0) {
				builder.append(".");
			}
		}
		return builder.toString();
	}

	private static List<String> collectNames(final PdfDictionary dictionary, List<String> builder)
			    throws ParseException {
		if (builder == null) {
			builder = new ArrayList<>();
		}
		// The walk stops at the first ancestor without T. A T that is not a PdfValue adds an empty
		// segment, which gives names like "a..b".
		final PdfValue2 objectName = dictionary.getObject("T");
		if (objectName != null) {
			String name = "";
			if (objectName instanceof PdfValue) {
				name = ((PdfValue) objectName).asString();
			}
			builder.add(name);
			final PdfObject parent = (PdfObject) dictionary.getObject("Parent");
			if (parent instanceof PdfDictionary) {
				PdfFormField.collectNames((PdfDictionary) parent, builder);
			}
		}
		return builder;
	}

	/**
	 * Returns a string that represents this instance.
	 * 
	 * @return A string that represents this instance.
	 */
	@Override
	public String toString() {
		// Without a name, the raw dictionary is printed instead of name, rectangle and page.
		if (this.fieldName == null) {
			return this.dictionary.toString();
		}
		return this.fieldName + " " + this.rect + " @ page " + this.pageIndex;
	}

	/**
	 * Prints the values of the fields to string.
	 * 
	 * @param formField the form field
	 * @return the string output
	 */
	public static String describe(final PdfFormField formField) {
		return PdfFormatter.format(formField);
	}

	/**
	 * Sets the value of the field.
	 * 
	 * @param document the document
	 * @param value the new value
	 * @throws ParseException Thrown if there was an error reading the contents of the dictionary (missing entries,
	 *             invalid data, or undefined references)
	 * @throws PdfException Thrown if required entries (Rect, DA, DR) are missing or invalid
	 */
	protected void setTextValue(final PdfDocumentBuilder document, final String value)
			    throws ParseException, PdfException {
		// get Rect value
		PdfValue2 rect = document.getResolvedValue(this.dictionary, "Rect");
		// Rect is required. DA may come from the field or, failing that, from the AcroForm, but
		// one of the two must exist.
		if (rect == null) {
			throw new PdfException("No Rect found while setting value of form textfield (" + this.getFieldName() + ")");
		}
		if (!(rect instanceof PdfArray)) {
			throw new PdfException(
				    "Rect is not an array while setting value of form textfield (" + this.getFieldName() + ")");
		}
		final PdfRectangle fieldRect = PdfRectangle.fromArray((PdfArray) rect);

		// get DA value
		PdfValue2 da = document.getResolvedValue(this.dictionary, "DA");
		if (da == null) {
			da = document.getResolvedValue(document.getAcroForm(), "DA");
		}
		if (da == null) {
			throw new PdfException("No DA found while setting value of form textfield (" + this.getFieldName() + ")");
		}
		if (!(da instanceof PdfValue)) {
			throw new PdfException(
				    "DA is not an string while setting value of form textfield (" + this.getFieldName() + ")");
		}

		// extract font key and font size
		String[] tokens = Arrays.stream(((PdfValue) da).asString().split(" ")).filter(t -> !t.isEmpty())
			    .toArray(String[]::new); // split can produce empty strings!
		// The first token starting with "/" is the font key, and the token after it must be the
		// size. For example, "/Helv 12 Tf 0 g" gives fontKey "Helv", fontSize 12, index 0 and
		// fontSizeIndex 1. A non-numeric size throws NumberFormatException.
		int index = 0, fontSizeIndex = 0;
		String fontKey = null;
		float fontSize = 0;
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].startsWith("/")) {
				index = i;
				fontSizeIndex = i + 1;
				fontKey = tokens[i].substring(1);
				fontSize = Float.valueOf(tokens[fontSizeIndex]);
				break;
			}
		}
		if (fontKey == null) {
			throw new PdfException(
				    "DA has no font key while setting value of form textfield (" + this.getFieldName() + ")");
		}

		// compute font size and offsets
		final float inset = 1;
		// Both inset and characterSpacing shrink the width available in computeFontSize. inset is
		// also the x offset of the Tm in the appearance.
		final float characterSpacing = 1;
		fontSize = PdfFormField.computeFontSize(fontSize, inset, characterSpacing, fieldRect, value);
		final float voffset = PdfFormField.computeVerticalOffset(fontSize, fieldRect);

		// update DA key with new value
		tokens[fontSizeIndex] = String.valueOf(fontSize);

		// escaped value with parentheses
		String escapedValue = "(" + PdfCipher.escapeText(value) + ")";

		// font encoding: try to find the given font key in the DR
		PdfDictionary dr = this.findFontResources(document, fontKey);
		// A PdfException from the fallback search is logged and swallowed. dr then stays null and
		// the text keeps its escaped-literal form. An exception from the first findFontResources
		// call propagates instead.
		if (dr == null) {
			try {
				// Only if the given font key was not found in the DR, use a fallback
				fontKey = this.findFallbackFontKey(document);
				if (fontKey == null) {
					throw new PdfException("Cannot find a fallback font key while setting value of form textfield (\"" + //
						    this.getFieldName() + "\")");
				}
				// The DA token is rewritten so that the appearance names the fallback font instead
				// of the missing one.
				tokens[index] = "/" + fontKey;

				// retry with the fallback font key
				dr = this.findFontResources(document, fontKey);
			} catch (final PdfException ex) {
				Logger.logStackTrace(ex);
			}
		}
		PdfFontImpl font = null;
		// With a font found, the font's encoding replaces the plain escaped literal. Both the Tj
		// replacement and the new appearance use this form.
		if (dr != null) {
			final PdfDictionary drFonts = (PdfDictionary) document.getResolvedValue(dr, "Font");
			font = document.getWrapper((PdfDictionary) document.getResolvedValue(drFonts, fontKey));
			escapedValue = font.encodeText(value);
		}

		//
		// begin building the appearance string here
		//

		StringBuilder appearanceBuilder = new StringBuilder();

		this.appendAppearance(appearanceBuilder, value, fieldRect, escapedValue, inset, voffset, tokens, font);

		//
		// load existing appearance
		//

		PdfDictionary ap = document.getTypedValue(this.dictionary, "AP", PdfDictionary.class);
		final PdfDictionary normalApEntry = ap != null ? document.getTypedValue(ap, "N", PdfDictionary.class) : null;

		// The existing stream is reused only when both AP and an N dictionary are present.
		// Otherwise a new AP is built below.
		if (ap != null && normalApEntry != null) {
			// use existing normal appearance
			final byte[] existingAppearance = normalApEntry.getDecodedStream();
			final PdfValue2 sscf = this.dictionary.getObject("SSCF");

			// The appearance is rebuilt from scratch when N has no decodable stream or the field's
			// SSCF entry is true.
			if (existingAppearance == null || (sscf instanceof PdfBoolean && ((PdfBoolean) sscf).getValue())) {
				// replace the appearance dictionary of the field by a new one
				ap = this.createAppearance(document, fieldRect, dr, appearanceBuilder);
				this.dictionary.putEntry(PdfName.AP, ap);
			} else {
				// update the Tj command of the normal appearance (operator codes: 21610 = "Tj", 21578 = "TJ")
				final List<PdfEncodedData> commands = PdfContentParser.parseContentStream(existingAppearance);
				final PdfEncodedData newTjCommand = new PdfEncodedData(21610, //
					    escapedValue.getBytes(StandardCharsets.UTF_8));
				boolean tjCommandReplaced;

				tjCommandReplaced = false;
				final List<PdfEncodedData> newCommandList = new ArrayList<>(commands.size());
				// Every Tj and TJ is dropped, and only the position of the first one receives the
				// new command. Text that was split over several commands therefore shows only the
				// new value.
				for (final PdfEncodedData command : commands) {
					if (command.kind == 21610 || command.kind == 21578) {
						if (!tjCommandReplaced) {
							tjCommandReplaced = true;
							newCommandList.add(newTjCommand);
						}
					} else {
						newCommandList.add(command);
					}
				}
				commands.clear();

				// only the first Tj command is relevant
				if (tjCommandReplaced) {
					final String content = PdfContentParser.contentToString(newCommandList);
					appearanceBuilder = new StringBuilder(content);
				} else {
					// Without any text command, the old stream is kept and the newly built
					// appearance is appended after it.
					appearanceBuilder.insert(0, new String(existingAppearance, StandardCharsets.UTF_8));
				}
			}

			// update the normal appearance with a new stream
			normalApEntry.setStream(appearanceBuilder.toString().getBytes(StandardCharsets.UTF_8), true);

			// if the normal appearance is shared with another text field: attach a copy of it to this field
			boolean shareAppearance = false;
			// Other text fields are scanned for an N with the same object number as this field's
			// N. Fields with the same name and non-text fields are skipped.
			for (final PdfFormField field2 : document.getFormFields()) {
				if (!field2.isType("Tx")) {
					continue;
				}
				if (ObjectUtils.equals(field2.getFieldName(), this.getFieldName())) {
					continue;
				}

				final PdfValue2 otherNormalAppearance = field2.getNormalAppearanceObject();
				if (otherNormalAppearance == null) {
					continue;
				}

				if (otherNormalAppearance.getObjectNumber() == normalApEntry.getObjectNumber()) {
					shareAppearance = true;
					break;
				}
			}

			if (shareAppearance) {
				// The copy becomes a new indirect object, and this field's AP points to it. The AP
				// dictionary is registered as changed.
				final PdfIndirectObject newAppearance = document.createObjectEntry(normalApEntry.copy(), true);
				ap.putEntry(PdfName.N, new PdfIndirectReference(newAppearance));
				document.createObjectEntry(ap);
			} else {
				// register the text object as an changed object
				document.createObjectEntry(normalApEntry);
			}
		} else {
			// if none exists: simply add a basic normal appearance
			final PdfDictionary n = this.createAppearance(document, fieldRect, dr, appearanceBuilder);
			// A field without a usable AP gets a new one whose N points to a freshly registered
			// form XObject.
			this.dictionary.putEntry(PdfName.AP, n);
		}
	}

	/**
	 * Append appearance.
	 *
	 * @param builder the builder
	 * @param value the value
	 * @param fieldRect the field rectangle
	 * @param escapedValue the escaped value
	 * @param inset the inset
	 * @param voffset the v offset
	 * @param tokens the tokens
	 * @param font the font of the field, or null
	 * @throws ParseException Thrown, if an parsing error occurs.
	 */
	protected void appendAppearance(final StringBuilder builder, final String value, final PdfRectangle fieldRect,
		    final String escapedValue, final float inset, final float voffset, final String[] tokens,
		    final PdfFontImpl font) throws ParseException {
		// Begin defining new text string: BMC = Begin Marked Content
		builder.append(this.buildAppearance(escapedValue, fieldRect, inset, voffset, tokens));
	}

	/**
	 * Build appearance.
	 *
	 * @param escapedValue the escaped value
	 * @param fieldRect the field rectangle
	 * @param inset the inset
	 * @param voffset the v offset
	 * @param tokens the tokens
	 * @return the built appearance
	 */
	private final StringBuilder buildAppearance(final String escapedValue, final PdfRectangle fieldRect,
		    final float inset, final float voffset, final String[] tokens) {
		// The clip rectangle starts at 0 0 with urx and ury as width and height. This matches the
		// BBox written in createAppearance.
		final StringBuilder main = new StringBuilder();
		main.append("/Tx BMC\n")
			    // Save current graphics state
			    .append("q\n")
			    // make a rectangle for clipping
			    .append("0 0 ").append(fieldRect.width).append(" ").append(fieldRect.height).append(" re\n")
			    // Clip any text which begins to go outside of field bounds
			    .append("W\n")
			    // perform the clipping
			    .append("n\n")
			    // prepare for text
			    .append("BT\n")
			    // put text at the given position
			    .append("1 0 0 1 ").append(inset).append(" ").append(voffset).append(" Tm").append("\n")
			    // font attributes
			    .append(String.join(" ", tokens)).append("\n")
			    // show the text
			    .append(escapedValue).append(" Tj\n")
			    // finish text
			    .append("ET\n")
			    // Restore previous graphics state
			    .append("Q\n")
			    // End marked content.
			    .append("EMC\n");
		return main;
	}

	/**
	 * Creates the appearance form objet.
	 *
	 * @param document the document
	 * @param fieldRect the bounds rectangle
	 * @param dr the resource dictionary
	 * @param appearance the appearance string
	 * @return the dictionary
	 * @throws ParseException Thrown, if an parsing error occurs.
	 */
	private PdfDictionary createAppearance(final PdfDocumentBuilder document, final PdfRectangle fieldRect,
		    final PdfDictionary dr, final StringBuilder appearance) throws ParseException {
		// The BBox and the clip in buildAppearance must agree. The identity Matrix maps the form
		// one-to-one into the annotation rectangle.
		final PdfDictionary n = new PdfDictionary(document.getDocument());
		final PdfDictionary form = new PdfDictionary(document.getDocument());
		form.putEntry(PdfName.BBOX, new PdfArray((new PdfRectangle(0, 0, fieldRect.width, fieldRect.height)).toFloatArray()));
		form.putEntry(PdfName.MATRIX, new PdfArray(new int[] { 1, 0, 0, 1, 0, 0 }));
		// The form's Resources get a copy of the DR that was found, or null when no font resources
		// were found.
		form.putEntry(PdfName.RESOURCES, PdfDictionary.copyOrNull(dr));
		form.putEntry(PdfName.SUBTYPE, PdfName.FORM);
		form.putEntry(PdfName.TYPE, PdfName.XOBJECT);
		form.setStream(appearance.toString().getBytes(StandardCharsets.UTF_8), true);
		n.putEntry(PdfName.N, new PdfIndirectReference(document.createObjectEntry(form)));
		return n;
	}

	/**
	 * Computes the vertical offset: half of the space left between the field height and the font size.
	 * 
	 * @param minFontSize the font size proposed by the DA, or calculated as default
	 * @param rect the bounds rectangle
	 * @return the vertical offset
	 */
	public static float computeVerticalOffset(final float minFontSize, final PdfRectangle rect) {
		// ury serves as the field height. For example, ury 20 with font size 12 gives (20 - 12) *
		// 0.5 = 4. The offset is negative when the font is taller than the field.
		final float realHeight = rect.height;
		final float realFontHeight = realHeight - minFontSize;
		final float voffset = realFontHeight * 0.5F;
		return voffset;
	}

	/**
	 * Computes the font size so that the text fits into the field.
	 * 
	 * @param fontSize the font size proposed by the DA, or 0 to derive it from the field height
	 * @param inset the inset, used by the appearance
	 * @param characterSpacing the character spacing
	 * @param rect the bounds rectangle
	 * @param text the text
	 * @return the font size
	 */
	public static float computeFontSize(float fontSize, final float inset, final float characterSpacing,
		    final PdfRectangle rect, final String text) {
		// A DA size of 0 means automatic sizing. For example, ury 20 gives 20 * 0.75 = 15.
		if (fontSize == 0) {
			final float rectHeight = rect.height;
			fontSize = rectHeight * 0.75F;
		}

		// The width is truncated to an int. For example, urx 100 with inset 1 and spacing 1 gives
		// 98.
		final int maxNumberOfCharacters = (int) (rect.width - (inset + characterSpacing));
		fontSize = PdfStrings.fitFontSize(text, maxNumberOfCharacters, fontSize);
		return fontSize;
	}

	/**
	 * Finds the resource dictionary of the field, of the acroform or of an appearance that contains the given font
	 * key.
	 * 
	 * @param docBuilder the document builder
	 * @param fontKey the font key
	 * @return a dictionary resource dictionary which contains the given fontKey, if such dictionary is found
	 * @throws ParseException Thrown, if an parsing error occurs.
	 * @throws PdfException Thrown, if no resource dictionary is found or it is not a dictionary
	 */
	@Nullable
	private PdfDictionary findFontResources(final PdfDocumentBuilder docBuilder, final String fontKey)
		    throws ParseException, PdfException {
		// The search order is the field's own DR, then the AcroForm DR, then the Resources of the
		// first AP entry that has them.
		PdfValue2 dr = this.dictionary.getObject("DR");
		if (dr == null) {
			// check if there is a default resource (in case of multi-widget field)
			dr = docBuilder.getResolvedValue(docBuilder.getAcroForm(), "DR");
		}
		if (dr == null) {
			// as a last attempt, search the resources of this field's appearance dictionaries
			Logger.logSevere("Couldn't find DR while setting value of form textfield (" + this.getFieldName()
				    + "). Trying to search for existing resources in AP");
			final PdfDictionary ap = this.dictionary.getOfType("AP", PdfDictionary.class);
			if (ap != null) {
				for (final String key : ap.getKeyNames()) {
					final PdfDictionary apN = ap.getOfType(key, PdfDictionary.class);
					if (apN != null) {
						final PdfDictionary resources = apN.getOfType("Resources", PdfDictionary.class);
						if (resources != null) {
							dr = resources;
							break;
						}
					}
				}
			}
		}
		if (dr == null) {
			throw new PdfException("No DR found while setting value of form textfield (" + this.getFieldName() + ")");
		}
		if (!(dr instanceof PdfDictionary)) {
			throw new PdfException(
				    "DR is not a dictionary while setting value of form textfield (" + this.getFieldName() + ")");
		}
		// When the chosen DR lacks the key, the AcroForm DR is checked as a second chance. Failing
		// that, the method returns null rather than throwing.
		if (!PdfFormField.hasFontKey(docBuilder, (PdfDictionary) dr, fontKey)) {
			dr = docBuilder.getResolvedValue(docBuilder.getAcroForm(), "DR"); // check if there is a default DR for this case
		}
		if (dr instanceof PdfDictionary && PdfFormField.hasFontKey(docBuilder, (PdfDictionary) dr, fontKey)) {
			return (PdfDictionary) dr;
		}
		Logger.logSevere("Cannot find a DR with font key \"" + fontKey + "\" while setting value of form textfield ("
			    + this.getFieldName() + ")");
		return null;
	}

	/**
	 * Finds the first font key of the resource dictionary, used as fallback font key.
	 * 
	 * @param docBuilder the document builder
	 * @return the fallback font key
	 */
	private String findFallbackFontKey(final PdfDocumentBuilder docBuilder) throws ParseException, PdfException {
		// The DR search matches findFontResources, but it accepts any DR and takes its first font
		// key.
		PdfValue2 dr = this.dictionary.getObject("DR");
		if (dr == null) {
			// check if there is a default resource (in case of multi-widget field)
			dr = docBuilder.getResolvedValue(docBuilder.getAcroForm(), "DR");
		}
		if (dr == null) {
			// as a last attempt, search the resources of this field's appearance dictionaries
			Logger.logSevere("Couldn't find DR while setting value of form textfield (" + this.getFieldName()
				    + "). Trying to search for existing resources in AP");
			final PdfDictionary ap = this.dictionary.getOfType("AP", PdfDictionary.class);
			if (ap != null) {
				for (final String key : ap.getKeyNames()) {
					final PdfDictionary apN = ap.getOfType(key, PdfDictionary.class);
					if (apN != null) {
						final PdfDictionary resources = apN.getOfType("Resources", PdfDictionary.class);
						if (resources != null) {
							dr = resources;
							break;
						}
					}
				}
			}
		}
		if (dr == null) {
			throw new PdfException("No DR found while setting value of form textfield (" + this.getFieldName() + ")");
		}
		if (!(dr instanceof PdfDictionary)) {
			throw new PdfException(
				    "DR is not a dictionary while setting value of form textfield (" + this.getFieldName() + ")");
		}

		// check if this dictionary holds a font dict
		List<String> fontKeys = PdfFormField.getFontKeys(docBuilder, (PdfDictionary) dr);
		if (fontKeys.isEmpty()) {
			// otherwise: try the DR from the acrofom dictionary
			final PdfValue2 dr2 = docBuilder.getResolvedValue(docBuilder.getAcroForm(), "DR");
			if (!(dr2 instanceof PdfDictionary)) {
				throw new PdfException(
					    "DR is not a dictionary while searching for a fallback font-key and setting the value of form textfield ("
						        + this.getFieldName() + ")");
			}
			fontKeys = PdfFormField.getFontKeys(docBuilder, (PdfDictionary) dr2);
			if (fontKeys.isEmpty()) {
				throw new PdfException(
					    "Cannot find a DR with a font key while searching for a fallback font-key and setting the value of form textfield ("
						        + this.getFieldName() + ")");
			}
		}
		// Which key counts as first depends on the order returned by getKeyNames.
		return fontKeys.get(0);
	}

	private static List<String> getFontKeys(final PdfDocumentBuilder docBuilder, final PdfDictionary dictionary)
		    throws ParseException {
		// A missing or non-dictionary Font entry gives a new empty list, never null.
		if (!dictionary.hasKey("Font")) {
			return new ArrayList<String>();
		}
		final PdfValue2 fontPdfObj = docBuilder.getResolvedValue(dictionary, "Font");
		if (fontPdfObj instanceof PdfDictionary) {
			return ((PdfDictionary) fontPdfObj).getKeyNames();
		}
		return new ArrayList<String>();
	}

	/**
	 * Determines whether font dictionary holds the given font key.
	 * 
	 * @param docBuilder the document builder
	 * @param dictionary the dictionary
	 * @param fontKey the font key
	 * @return true, if dictionary holds a font dictionary with the given font key
	 */
	private static boolean hasFontKey(final PdfDocumentBuilder docBuilder, final PdfDictionary dictionary,
		    final String fontKey) throws ParseException {
		// This is true only for an exact, case-sensitive match of the key name.
		return PdfFormField.getFontKeys(docBuilder, dictionary).stream().anyMatch(fk -> fk.equals(fontKey));
	}

	/**
	 * Sets the form field to read only.
	 * 
	 * @param document the document
	 * @param value true = in read only mode; otherwise false
	 */
	public void setReadOnly(final PdfDocumentBuilder document, final boolean value) {
		// Bit 1 of Ff is the ReadOnly field flag. Clearing it leaves all other bits as they were.
		if (value) {
			this.flags |= 1;
		} else {
			this.flags = this.flags & (~1);
		}

		// Ff is written back from the cached flags, and the dictionary is registered so the change
		// is saved.
		this.dictionary.putEntry(PdfName.FF, PdfInteger.valueOf(this.flags));
		document.createObjectEntry(this.dictionary);
	}

	/**
	 * Adds flags to the form field.
	 * 
	 * @param flags the flags to add
	 */
	public void addFlags(final int flags) {
		// This works on the F annotation flags, not on Ff. The bits are OR-ed in, so existing ones
		// stay set. The dictionary is not registered with a document here.
		if (this.dictionary.hasKey("F")) {
			final PdfInteger flag = (PdfInteger) this.dictionary.getObject("F");
			this.dictionary.putEntry(PdfName.F, PdfInteger.valueOf(flag.intValue() | flags));
		} else {
			this.dictionary.putEntry(PdfName.F, PdfInteger.valueOf(flags));
		}
	}

	/**
	 * Determines whether the given field flag is set.
	 * 
	 * @param flag the flag
	 * @return if the flag is set for this field
	 */
	protected boolean hasFlag(final int flag) {
		// Every bit of flag must be set. A flag of 0 always gives true.
		return (this.flags & flag) == flag;
	}

	/**
	 * Sets the new fieldName for the field.
	 * 
	 * @param newFieldName the new field name
	 */
	protected void setFieldName(final String newFieldName) {
		this.fieldName = newFieldName;
	}
}
