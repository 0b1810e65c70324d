/*
 * Builds a new PDF in memory from one or more rendered images, one page per image, and returns it
 * as a freshly parsed document. Both public entry points turn a single image or an ImageCollector
 * into a list and pass it to buildDocument. buildDocument first creates the trailer, catalog,
 * info, page tree, XMP metadata, sRGB output intent and structure tree root. It then adds, for
 * each list entry, a page, a content stream, a per-page metadata stream and an image XObject. All
 * pages share one resources dictionary, and the finished object graph is serialized with toBytes
 * and parsed again before it is returned.
 */
package welroren.secsignerext;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Erzeugt ein unsigniertes PDF aus übergebenen Bildern.
 */
public final class ImagePdfBuilder {
	/**
	 * Erstelle PDF aus den übergebenen Bildern, ein Bild je Seite.
	 * 
	 * @param rimages
	 *            Bilder
	 * @param cropRectangle
	 *            Seitengröße oder null
	 * @param contextTag
	 *            optionaler Eintrag für die Seiten oder null
	 * @return PDF
	 * @throws java.io.IOException
	 * @throws ParseException
	 */
	private static PdfDocument buildDocument(
			List<? extends RenderedImage>rimages, PdfRectangle cropRectangle, String contextTag) throws IOException,
			ParseException {

		Logger.logInfo("Create pdf document from images (" + (rimages != null ? rimages.size() : 0)
				+ "pages)");

		PdfDocument document = new PdfDocument();

		PdfDictionary trailer = new PdfDictionary(document);

		// ---- Objekte bevor sie verändert werden, initialisieren
		// Catalog
		PdfDictionary catalogObject = new PdfDictionary(document);
		PdfDictionary infoObject = new PdfDictionary(document);
		// Pages & Kids
		PdfDictionary pagesObject = new PdfDictionary(document);
		PdfArray kidsList = new PdfArray();

		// ---- Trailer referenziert Catalog und Info
		trailer.putEntry(PdfName.ROOT, document.toSignatureField(catalogObject));
		// Whenever one object must point to another, the entry stores the value returned by
		// document.toSignatureField for that object. This is why the catalog and info dictionaries
		// exist before their entries are filled.
		trailer.putEntry(PdfName.INFO, document.toSignatureField(infoObject));
		// create trailer ID
		String trailerIDStr = String.valueOf(System.currentTimeMillis());
		PdfArray trailerIDArray = new PdfArray();
		// Both ID elements are the same millisecond timestamp string, so two documents built
		// within the same millisecond get equal IDs.
		trailerIDArray.add(new LiteralString(trailerIDStr));
		trailerIDArray.add(new LiteralString(trailerIDStr));
		trailer.putEntry(PdfName.ID, trailerIDArray);
		
		PdfDictionary structTreeRootObject = new PdfDictionary(document);
		structTreeRootObject.putEntry(PdfName.TYPE, PdfName.STRUCT_TREE_ROOT);


		// ---- Initialisieren der Catalog-Daten
		//Datum
		Date now = new Date();
		// The same moment feeds the info CreationDate and the XMP CreateDate. When a context tag
		// is given, it also feeds every page's LastModified entries.
		LiteralString lsNow = PdfDateParser.toPdfDate(now);

		catalogObject.putEntry(PdfName.TYPE, PdfName.CATALOG);
		// The Pages value stored here is read back inside the loop for each page's Parent entry,
		// so it must be set before the loop runs.
		catalogObject.putEntry(PdfName.PAGES, document.toSignatureField(pagesObject));
		
		// create and add XMP Metadata
		catalogObject.putEntry(PdfName.METADATA, document.toSignatureField(createXmpMetadata(document, now)));
		
		// LANG
		// TODO: language
		catalogObject.putEntry(PdfName.LANG, new LiteralString("de-DE"));
		
		
		// Color information
		// Create a ICC Profile structure with the stream pointer as OutputIntent field
		PdfArray outputIntentArray = createIccColorSpace(document);
		// OutputIntents is an inline array holding a reference to the output intent dictionary
		// built by createIccColorSpace.
		catalogObject.putEntry(PdfName.OUTPUT_INTENTS, outputIntentArray);

		
		// The structure tree root carries only its Type entry; no structure elements are added for
		// the pages.
		catalogObject.putEntry(PdfName.STRUCT_TREE_ROOT, document.toSignatureField(structTreeRootObject));

		// ---- Initialisieren der Info Dictionary Daten
		infoObject.putEntry(PdfName.CREATOR, new LiteralString("ExampleCorp Converter"));
		infoObject.putEntry(PdfName.PRODUCER, new LiteralString("ExampleCorp Converter"));
		infoObject.putEntry(PdfName.CREATION_DATE, lsNow);

		// ---- Initialisieren der Pages-Daten
		pagesObject.putEntry(PdfName.TYPE, PdfName.PAGES);
		pagesObject.putEntry(PdfName.KIDS, kidsList);
		// Count is the list size, fixed up front. kidsList is filled inside the loop with one page
		// reference per image, so page order follows list order.
		pagesObject.putEntry(PdfName.COUNT, PdfInteger.valueOf(rimages.size()));

		//resources object (bezieht sich auf dem Bild)
		PdfDictionary resourcesObject = new PdfDictionary(document);

		// Every page shares one resources dictionary and one XObject dictionary. By serialization
		// time every page therefore lists all images, while each page's content stream draws only
		// its own image.
		PdfDictionary xobjects = new PdfDictionary(document);

		String imgPrefix = "I";
		DecimalFormat imgNameFormat = new DecimalFormat("000");

		for (int i = 0; i < rimages.size(); i++) {
			String imgID = imgPrefix + imgNameFormat.format(i);
			RenderedImage image = rimages.get(i);
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			PdfRectangle cRect;
			// Without a crop rectangle the page is the image size plus 100 points in each
			// dimension; for example, a 600x400 image gives a 700x500 page.
			if (cropRectangle == null) {
				//rand von 100 punkten
				int totalBorder = 100;
				cRect = new PdfRectangle(0.0F, 0.0F, imageWidth + totalBorder, imageHeight + totalBorder);
			}else {
				cRect = cropRectangle;
			}
			// Both insets come from the page width only and are truncated to int. For a 700-wide
			// page, areaCrop is 38 (700*0.055=38.5) and areaMoveToRight is 19 (700*0.0278=19.46).
			int areaCrop = (int) (cRect.width * 0.055); 
			int areaMoveToRight = (int) (cRect.width * 0.0278);

			byte[][] binBuffers = new byte[1][];
			// Images with alpha take the FlateEncoder branch and are later declared gray, 1 bit
			// per component, with the CCITT filter. All others become JPEG bytes tagged DCTDecode.
			boolean hasAlpha = Base64Codec.hasAlpha(image);
			int encodeLevel = 4;
			int bitsPerComponent = 8;
			boolean ccitt = false;
			boolean dct = false;


			// images with alpha channel are flate encoded, all others as DCT
			if (hasAlpha) {
				// alpha-Kanal
				bitsPerComponent = 1;
				ccitt = true;
				FlateOptions flateOptions = new FlateOptions();
				flateOptions.setPredictorEnabled(false);
				flateOptions.setFlate(true);
				try {
					// A failure to set the level is ignored, and the encoder is built with
					// whatever level the options already hold.
					flateOptions.setLevel(encodeLevel);
				} catch (Exception ccittEx) {
					;
				}
				FlateEncoder flateEncoder = new FlateEncoder(flateOptions);
				try {
					// The encoder returns an array of buffers; only its first element is written
					// as the image stream.
					binBuffers = flateEncoder.encode(image);
				} catch (Exception ccittEx) {
					// Encoder exceptions are rethrown as IOException with the cause kept, which
					// aborts the whole document.
					throw new IOException("Cannot encode imagedata: "
							+ ccittEx.getMessage(), ccittEx);
				}				
			} else {
				dct = true;
				try {
					binBuffers[0] = Base64Codec.encodeJpeg(image);
				} catch (Exception dctEx) {
					throw new IOException("Cannot encode imagedata: "
							+ dctEx.getMessage(), dctEx);
				}
			}

			PdfDictionary pageObject = new PdfDictionary(document);
			kidsList.add(document.toSignatureField(pageObject)); // Referenz zur
			// Page ergänzen

			// -------- Initialisieren des Page Object
			PdfArray mediaBoxArray = new PdfArray();
			// TODO: check rectangle
			mediaBoxArray.add(PdfInteger.valueOf(0L));
			mediaBoxArray.add(PdfInteger.valueOf(0L));
			// The MediaBox always starts at 0 0 and uses only the width and height of the
			// rectangle, truncated to integers.
			mediaBoxArray.add(PdfInteger.valueOf((int) cRect.width));
			mediaBoxArray.add(PdfInteger.valueOf((int) cRect.height));

			PdfDictionary contentObject = new PdfDictionary(document);
			pageObject.putEntry(PdfName.TYPE, PdfName.PAGE);
			pageObject.putEntry(PdfName.RESOURCES, resourcesObject);
			pageObject.putEntry(PdfName.MEDIA_BOX, mediaBoxArray);
			// Contents stores the reference to a dictionary whose stream is set further down in
			// the loop.
			pageObject.putEntry(PdfName.CONTENTS, document.toSignatureField(contentObject));

			// parent reference
			pageObject.putEntry(PdfName.PARENT, catalogObject.getObject("Pages"));

			// add private piece info object
			if (contextTag != null) {
				// With a context tag, each page gets a PieceInfo dictionary holding one private
				// data dictionary with the tag text and the build time. The page's own
				// LastModified is set to that same time.
				PdfDictionary pieceInfoDictionary = new PdfDictionary(document);
				PdfDictionary pieceInfoData = new PdfDictionary(document);
				pieceInfoDictionary.putEntry("WelroRen", pieceInfoData);
				pieceInfoData.putEntry(PdfName.LAST_MODIFIED, lsNow);
				pieceInfoData.putEntry(PdfName.PRIVATE, new LiteralString(contextTag));
				pageObject.putEntry(PdfName.LAST_MODIFIED, lsNow);
				pageObject.putEntry(PdfName.PIECE_INFO, pieceInfoDictionary);
			}
			
			// check for Tag in TaggedImage and add MetaData
			String objectCreator = "ExampleCorp Converter";
			String objectTitle = "pdf page";
			if (image instanceof TaggedImage) {
				// Images whose metadata has tag 37000 get a different creator and title in their
				// per-page packet; all other images keep the defaults above.
				if (((TaggedImage) image).getMetadata().getTag(37000) != null) {
					objectCreator = "ExampleCorp";
					objectTitle = "Certificate";
				}
			}
			PdfDictionary metaDataObject = new PdfDictionary(document);
			// create metadata object
			metaDataObject.putEntry(PdfName.TYPE, PdfName.METADATA);
			metaDataObject.putEntry(PdfName.SUBTYPE, PdfName.XML);
			
			//get string of metadata XML
			String metaDataStr = "<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?>";
			// The per-page packet is built by string concatenation. Creator and title are inserted
			// as-is, and each is one of the fixed literals chosen above.
			metaDataStr += "\n<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:iX='http://ns.adobe.com/iX/1.0/'>";
			metaDataStr += "\n";
			metaDataStr += "\n<rdf:Description about='' xmlns='http://purl.org/dc/elements/1.1/' xmlns:dc='http://purl.org/dc/elements/1.1/'>";
			metaDataStr += "\n<dc:creator>" + objectCreator+ "</dc:creator>"; 
			metaDataStr += "\n<dc:title>" + objectTitle + "</dc:title>";
			metaDataStr += "\n</rdf:Description>";
			metaDataStr += "\n";
			metaDataStr += "\n</rdf:RDF>";
			metaDataStr += "\n<?xpacket end='r'?>";

			// Like the catalog XMP, this stream is stored with the flag false; only the content
			// stream and the last image branch pass true.
			metaDataObject.setStream(metaDataStr.getBytes(StandardCharsets.UTF_8), false);
			pageObject.putEntry(PdfName.METADATA, document.toSignatureField(metaDataObject));
			// ---- Initialisieren des Content Object
			String contentStr = "q q \n" + (cRect.width - areaCrop) + " 0 0 " + (cRect.height - areaCrop)
					+ " " + areaMoveToRight + " 0 cm /" + imgID + " Do \nQ Q";
			// For a 700x500 page the operands are 662.0 0 0 462.0 19 0. This scales the image's
			// unit square to 662x462 points and shifts it 19 points right, all inside two
			// save/restore pairs.
			contentObject.setStream(contentStr.getBytes(StandardCharsets.UTF_8), true);

			// ---- Initialisieren des Resources Dictionary Data
			// XOBject
			PdfDictionary imageObject = new PdfDictionary(document);
			resourcesObject.putEntry(PdfName.XOBJECT, xobjects);
			// Re-putting the shared XObject dictionary on each pass changes nothing; the entry
			// keyed by imgID is what each page adds.
			xobjects.putEntry(imgID, document.toSignatureField(imageObject));

			imageObject.putEntry(PdfName.TYPE, PdfName.XOBJECT);
			imageObject.putEntry(PdfName.SUBTYPE, PdfName.IMAGE);
			imageObject.putEntry(PdfName.NAME, new PdfName(imgID));
			imageObject.putEntry(PdfName.WIDTH, PdfInteger.valueOf(imageWidth));
			imageObject.putEntry(PdfName.HEIGHT, PdfInteger.valueOf(imageHeight));
			// Width and Height are the pixel size of the image, independent of the page size the
			// content stream scales it to.
			if (ccitt) {
				imageObject.putEntry(PdfName.COLOR_SPACE, PdfName.DEVICE_GRAY);
			} else {
				imageObject.putEntry(PdfName.COLOR_SPACE, PdfName.DEVICE_RGB);
			}
			imageObject.putEntry(PdfName.BITS_PER_COMPONENT, PdfInteger.valueOf(bitsPerComponent));

			if (ccitt) {
				// CCITT
				int CCITT_GROUP3_1D = -1;
				// With encodeLevel fixed at 4, neither branch matches and K stays -1; level 3
				// would give 0 and level 2 would give 1.
				if (encodeLevel == 3){
					CCITT_GROUP3_1D = 0;
				}else if (encodeLevel == 2){
					CCITT_GROUP3_1D = 1;
				}

				// TODO: translate encodeLevel to number of rows to use for group4
				// TODO: check max number of rows switch to group 4 (ccitt.Group4) based on
				// maximum images height
				PdfDictionary decodeParmsObject = new PdfDictionary(document);
				decodeParmsObject.putEntry(PdfName.K, PdfInteger.valueOf(CCITT_GROUP3_1D));
				// Columns and Rows repeat the pixel width and height, so the decode parameters
				// give the raster size.
				decodeParmsObject.putEntry(PdfName.COLUMNS, PdfInteger.valueOf(imageWidth));

				// optional
				decodeParmsObject.putEntry(PdfName.ROWS, PdfInteger.valueOf(imageHeight));

				imageObject.putEntry(PdfName.DECODE_PARMS, decodeParmsObject);

				imageObject.putEntry(PdfName.FILTER, PdfName.CCITT_FAX_DECODE);
				imageObject.setStream(binBuffers[0], false);
			} else if (dct) {
				// DCT
				imageObject.putEntry(PdfName.FILTER, PdfName.DCT_DECODE);
				imageObject.setStream(binBuffers[0], false);
			} else {
				// FLATE
				imageObject.setStream(binBuffers[0], true);
			}
		}

		// The trailer is attached only after every page exists, just before serialization.
		document.addTrailer(trailer);

		// to avoid complexity change from DOM Document to easy PdfDocument
		byte[] pdfData = document.toBytes();
		PdfDocument pdfDoc;
		try {
			// The built object graph is serialized and read back, so the caller gets a document
			// parsed from bytes. A PdfException becomes a ParseException whose error offset is the
			// exception's code.
			pdfDoc = new PdfDocument(pdfData);
		} catch (PdfException e) {
			throw new ParseException(e.getMessage(), e.getCode());	
		}
		
		return pdfDoc;
	}
	
	/**
	 * Create Xmp Metadata for passed document and date.
	 * @param document
	 * @param date
	 * @return metadata stream object
	 * @throws ParseException
	 */
	private static PdfDictionary createXmpMetadata(PdfDocument document, Date date) throws ParseException {
		//create xmp dom document
		XmlElement xmpmeta = new XmlElement("x", "xmpMeta");
		// The packet holds three rdf:Description blocks: PDF/A identification (part 1, conformance
		// A), the PDF producer, and the creator tool together with the creation date.
		xmpmeta.declareNamespace("x", "adobe:ns:meta/");
		
		XmlElement rdf = new XmlElement("rdf", "RDF");
		rdf.declareNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		
		xmpmeta.appendChild(rdf);
		
		XmlElement pdfaid_description = new XmlElement("rdf", "Description");
		pdfaid_description.setAttribute("rdf:about", "");
		pdfaid_description.declareNamespace("pdfaid", "http://www.aiim.org/pdfa/ns/id/");
		rdf.appendChild(pdfaid_description);
		
		XmlElement pdfaid_part = new XmlElement("pdfaid", "part");
		pdfaid_part.appendChild(new TextNode("1"));
		pdfaid_description.appendChild(pdfaid_part);
		
		XmlElement pdfaid_conformance = new XmlElement("pdfaid", "conformance");
		pdfaid_conformance.appendChild(new TextNode("A"));
		pdfaid_description.appendChild(pdfaid_conformance);
		

		XmlElement pdf_description = new XmlElement("rdf", "Description");
		pdf_description.setAttribute("rdf:about", "");
		pdf_description.declareNamespace("pdf", "http://ns.adobe.com/pdf/1.3/");
		rdf.appendChild(pdf_description);
		
		XmlElement pdf_producer = new XmlElement("pdf", "Producer");
		pdf_producer.appendChild(new TextNode("ExampleCorp Converter"));
		pdf_description.appendChild(pdf_producer);
		
		XmlElement xmp_description = new XmlElement("rdf", "Description");
		xmp_description.setAttribute("rdf:about", "");
		xmp_description.declareNamespace("xmp", "http://ns.adobe.com/xap/1.0/");
		rdf.appendChild(xmp_description);
		
		XmlElement xmp_creatortool = new XmlElement("xmp", "CreatorTool");
		xmp_creatortool.appendChild(new TextNode("ExampleCorp Converter"));
		xmp_description.appendChild(xmp_creatortool);
		
		XmlElement xmp_createdate = new XmlElement("xmp", "CreateDate");
		String cdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date);
		// The Z pattern yields an offset like +0130; inserting a colon before the last two
		// characters turns it into +01:30.
		cdate = cdate.substring(0, cdate.length() - 2) + ":" + cdate.substring(cdate.length() - 2);
		xmp_createdate.appendChild(new TextNode(cdate));
		xmp_description.appendChild(xmp_createdate);
		
		
		// The serialized element tree is wrapped in xpacket begin and end instructions, then
		// stored as a UTF-8 stream with Type Metadata and Subtype XML.
		String metaDataStr = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
			+ xmpmeta.toXmlString() + "<?xpacket end=\"w\"?>";
		//create pdf metadata from xmp dom document
		PdfDictionary metaDataObject = new PdfDictionary(document);
		metaDataObject.putEntry(PdfName.TYPE, PdfName.METADATA);
		metaDataObject.putEntry(PdfName.SUBTYPE, PdfName.XML);
		metaDataObject.setStream(metaDataStr.getBytes(StandardCharsets.UTF_8), false);
		
		return metaDataObject;
	}
	
	/**
	 * Create OutputIntent Array structure with ICC color space profile for passed document.
	 * @param document
	 * @return OutputIntents array
	 * @throws ParseException
	 */
	private static PdfArray createIccColorSpace(PdfDocument document) throws ParseException {
		// Returns a one-element array whose entry references an OutputIntent dictionary. That
		// dictionary in turn references a stream holding the platform's built-in sRGB ICC profile
		// bytes.
		PdfArray outputIntentsArray = new PdfArray();
		PdfDictionary outputIntentDict = new PdfDictionary(document);
		outputIntentsArray.add(document.toSignatureField(outputIntentDict));
		ICC_Profile profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
		PdfDictionary profileDict = new PdfDictionary(document);
		// N is the profile's component count, which is 3 for sRGB.
		profileDict.putEntry(PdfName.N, PdfInteger.valueOf(profile.getNumComponents()));
		profileDict.setStream(profile.getData());
		
		
		outputIntentDict.putEntry(PdfName.TYPE, PdfName.OUTPUT_INTENT);
		// S GTS_PDFA1 marks a PDF/A-1 output intent, matching the pdfaid part 1 written into the
		// XMP.
		outputIntentDict.putEntry(PdfName.S, new PdfName("GTS_PDFA1"));
		outputIntentDict.putEntry(PdfName.OUTPUT_CONDITION_IDENTIFIER, new LiteralString("sRGB IEC61966-2.1"));
		outputIntentDict.putEntry(PdfName.DEST_OUTPUT_PROFILE, document.toSignatureField(profileDict));
		
		return outputIntentsArray;
	}
	
	/**
	 * Erzeugt ein PDF aus dem übergebenen Bild.
	 * 
	 * @param image
	 * @param cropRec
	 * @return PDF
	 * @throws java.io.IOException
	 * @throws ParseException
	 */
	public static PdfDocument imageToPdf(RenderedImage image, PdfRectangle cropRec)
			throws IOException, ParseException {
		// Passes a null context tag, so no PieceInfo is written on any page.
		return imageToPdfWithOwner(image, cropRec, null);
	}
	
	/**
	 * Erzeugt ein PDF aus dem übergebenen Bild.
	 * 
	 * @param image
	 * @param cropRec
	 * @param contextTag
	 * @return PDF
	 * @throws java.io.IOException
	 * @throws ParseException
	 */
	public static PdfDocument imageToPdfWithOwner(RenderedImage image, PdfRectangle cropRec, String contextTag)
			throws IOException, ParseException {
		// An ImageCollector supplies its own image list, giving one page per contained image. Any
		// other image is wrapped in a new collector and becomes a single page.
		if (image instanceof ImageCollector) {
			ImageCollector collector = (ImageCollector) image;
			List<? extends RenderedImage> imageList = collector.getImages();
			return buildDocument(imageList, cropRec, contextTag);
		} else {
			ImageCollector collector = new ImageCollector();
			collector.add(image);
			return buildDocument(collector.getImages(), cropRec, contextTag);
		}
	}

}
