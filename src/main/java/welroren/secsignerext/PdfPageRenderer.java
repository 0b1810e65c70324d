/*
 * Renders pages of a PdfDocument into Java2D graphics, either into a new BufferedImage, onto a
 * caller's Graphics2D, or into a PageTextIndex result. For each page a PdfRenderContext is built,
 * the page transform and white background are set up, and the page resources (fonts, XObjects,
 * patterns, colour spaces, shadings) are loaded into the context. Annotations are then drawn in
 * two passes around the parsed content stream, whose operators call back into this renderer for
 * forms, Type 3 glyphs and images. Decoded images are kept in a size-limited cache shared by all
 * pages, and fonts are shared by object number until close releases them.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds per-renderer state that outlives a single page: the font table and the image cache are
 * filled while pages are painted and reused by later pages, so one instance should render pages of
 * only the document it was built with.
 */
public class PdfPageRenderer {

	/**
	 * True only when the byte-array constructor created the document; close releases the document
	 * only in that case, so a document passed in stays usable by its owner.
	 */
	private boolean ownsDocument;

	/**
	 * Read by renderAllAnnotations on both of its passes; when false, no annotation of any kind is
	 * drawn.
	 */
	private boolean renderAnnotations = true;

	/**
	 * Backing store of the image cache, keyed by the name the cache passes to the store callback;
	 * it is only emptied by clearImageCache.
	 */
	protected Map<String, Pair<BufferedImage, Boolean>> imageMap;
	/**
	 * Once set, the store callback drops every new image until clearImageCache resets it.
	 */
	private boolean cacheFull;
	/**
	 * Limit on cacheSize, counted in data-buffer elements of the stored rasters rather than in
	 * images.
	 */
	private int cacheLimit = 60_000_000;
	/**
	 * Running sum of the data-buffer sizes of stored images; reset to zero only by
	 * clearImageCache.
	 */
	private int cacheSize;

	/**
	 * Fonts keyed by object number, shared across every page rendered by this instance so each
	 * referenced font object is built once.
	 */
	protected Map<Integer, PdfFontImpl> fontsByRef;

	/**
	 * Wraps imageMap with a lookup and a guarded store; handed to every context through
	 * attachImageCache.
	 */
	private ImageCache<Pair<BufferedImage, Boolean>> imageCache;

	private PdfDocument document;

	/**
	 * The delegated constructor runs first, so ownsDocument is set only after the cache and font
	 * table exist; a parse failure in PdfDocument throws before any state is created.
	 */
	public PdfPageRenderer(byte[] pdf) throws ParseException, PdfException {
		this(new PdfDocument(pdf));
		ownsDocument = true;
	}

	/**
	 * The cache lookup reads imageMap directly, while stores go through the callback below, which
	 * adds the image's buffer size and refuses images once the limit has been exceeded.
	 */
	public PdfPageRenderer(PdfDocument pdf) {
		this.fontsByRef = new HashMap<>();
		document = pdf;

		imageMap = new HashMap<>();
		// Example: the limit is 60,000,000 elements; four integer RGB images of 4000x4000
		// (16,000,000 elements each) reach 64,000,000, so the fourth is still stored, the flag is
		// set, and a fifth is discarded.
		imageCache = new ImageCache<>(imageMap::get, (name, image) -> {
			if (this.cacheFull) {
				return;
			}
			try {
				// The size is added before the put, so the image that crosses the limit is still
				// kept; only later images are refused.
				cacheSize = cacheSize + image.getFirst().getRaster().getDataBuffer().getSize();
				this.cacheFull = cacheSize > cacheLimit;
				imageMap.put(name, image);
				Logger.logSevere("Image stored in cache under '" + name + "', current cache size is " + cacheSize + "bytes.");
			} catch (Exception err) {
				// If reading the raster size fails, the image is not stored and caching stops, the
				// same as a full cache.
				this.cacheFull= true;
			}
		});
	}

	/**
	 * Every context built here gets the shared image cache, so images decoded on one page can be
	 * found again on later ones.
	 */
	private PdfRenderContext newContext(Graphics2D graphics, int page, float scale) {
		return attachImageCache(new PdfRenderContext(graphics, page, scale, getPage(page)));
	}

	/**
	 * Returns the same context so the call can wrap a constructor call, as newContext does.
	 */
	private PdfRenderContext attachImageCache(PdfRenderContext ctx) {
		ctx.imageSlot = this.imageCache;
		return ctx;
	}

	/**
	 * Shorthand for an on-screen render; printing false means annotations without the print flag
	 * are still drawn.
	 */
	public BufferedImage renderPage(int page, float scale) throws ParseException {
		return renderPageWithOptions(page, scale, false);
	}

	/**
	 * Renders the given PDF page number with the given scale into a BufferedImage.
	 */
	public BufferedImage renderPageWithOptions(int page, float scale, boolean printing) throws ParseException {
		// createContext supplies both the context and the image it draws into; the pair's second
		// element is the returned image.
		Pair<PdfRenderContext, BufferedImage> ctx = PdfRenderContext.createContext(page, scale, printing, getPage(page));
		attachImageCache(ctx.getFirst());
		// Passing null skips the page transform, so the whole raster is painted white before any
		// page transform is applied.
		fillBackground(ctx.getFirst(), null);

		// pageType3 is true here, so paintPageContent applies the page transform to the graphics
		// through fillBackground before drawing content.
		paintPageContent(ctx.getFirst(), false, true, true);

		// The context is released before the image is flushed and returned; the image itself stays
		// valid for the caller.
		ctx.getFirst().release();
		ctx.getSecond().flush();

		return ctx.getSecond();
	}

	/**
	 * Derives the scale from the target pixel width, for example a width of 1200 on a page 600
	 * units wide gives scale 2; the height follows from that scale.
	 */
	public BufferedImage renderPageFit(int page, int width) throws ParseException {
		return renderPage(page, width / getPage(page).getWidth());
	}

	/**
	 * The 1x1 image only supplies a Graphics2D for the context; the result is the raster the
	 * context collects between initRaster and takeRaster.
	 */
	public PageTextIndex renderPageToResult(int page) throws ParseException {
		PdfRenderContext ctx = newContext(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), page, 1.0f);

		ctx.initRaster();
		paintPageContent(ctx, false, true, true);

		return ctx.takeRaster();
	}

	/**
	 * Draws onto a caller-supplied Graphics2D with its own context; unlike renderPageWithOptions
	 * no background is filled before paintPageContent.
	 */
	final void paintPage(Graphics2D g, int page, float scale, boolean printing, boolean pageType3,
						 boolean drawFonts) throws ParseException {
		PdfRenderContext ctx = newContext(g, page, scale);

		paintPageContent(ctx, printing, pageType3, drawFonts);
	}

	/**
	 * Order matters: transform and background, resources, clip, first annotation pass, content
	 * stream, second annotation pass. The log line at the end reports elapsed milliseconds for the
	 * whole page.
	 */
	final void paintPageContent(PdfRenderContext ctx, boolean printing, boolean pageType3,
								final boolean drawFonts) throws ParseException {
		final long here = System.currentTimeMillis();

		// Initialise graphics object to be rendered to
		final AffineTransform initial = new AffineTransform();
		// The scale is applied first, so every later translation is in page units. Example for an
		// unrotated 600x800 page with crop box 0,0,600,800 at scale 1: move to (300,400), rotate
		// by 0, move back to (0,0), move down 800 and flip y, so PDF point (0,0) lands at (0,800)
		// and (0,800) at (0,0).
		initial.scale(ctx.scale, ctx.scale);

		// With no page, the transform holds only the scale, and the background is filled with it
		// before returning.
		if (ctx.page == null) { // only fill background, nothing inside this paint method can be rendered
			fillBackground(ctx, initial);
			return;
		}

		// translate co-ordinates so 0,0 is in the middle of the page
		initial.translate(ctx.page.getWidth() / 2.0F, ctx.page.getHeight() / 2.0F);

		// rotate screen
		initial.rotate(Math.toRadians(ctx.page.getRotation()));

		// move back
		initial.translate(-ctx.page.getCropWidth() / 2.0F, -ctx.page.getCropHeight() / 2.0F);

		// middle is over so push coordinates again to handle normal Java 0,0 top left
		initial.translate(0, ctx.page.getCropHeight());

		// flip y to match Java rendering, so down the page is +ve
		initial.scale(1, -1);

		// move origin to match PDF value
		initial.translate(-ctx.page.getCropX(), -ctx.page.getCropY());
		// ensure background is white
		if (pageType3) {
			// Inside this method the page transform reaches the graphics only through
			// fillBackground, so it takes effect on the graphics only when pageType3 is true.
			fillBackground(ctx, initial);
		}

		// Resources must be loaded before the content stream is parsed, because the parser is
		// built from ctx.resources.getColorSpaces().
		loadResources(ctx.page.getResources(), ctx);

		// set the rendering hints
		ctx.graphics.setRenderingHints(GraphicsState.getRenderingHints());
		// The clip is saved before it is narrowed by setClipping, after the rendering hints are
		// set.
		ctx.saveClip();

		// Each drawing phase starts from an identity current matrix, so a matrix left over by
		// annotations or content does not carry into the next phase.
		ctx.currentState.setMatrix(Matrix.identity(3));
		ctx.setClipping(drawFonts);

		// First annotation pass, with its flag true, draws only Highlight fills, so they sit below
		// the page content; it is skipped for rasterized contexts.
		if (!ctx.rasterized) {
			renderAllAnnotations(ctx, printing, true);
		}

		// then the actual stored pdf
		ctx.currentState.setMatrix(Matrix.identity(3));
		// A page without content bytes still gets both annotation passes.
		byte[] commands = ctx.page.getContentBytes();

		if (commands != null) {
			renderContentStream(commands, ctx);
		}

		// Second pass draws every other supported annotation over the content; fill and stroke
		// colours are reset to black afterwards.
		ctx.currentState.setMatrix(Matrix.identity(3));
		renderAllAnnotations(ctx, printing, false);
		ctx.currentState.setFillColor(Color.black);
		ctx.currentState.setStrokeColor(Color.black);

		Logger.logSevere("PDF page " + (ctx.bitmapType + 1) + " rendered in " + (System.currentTimeMillis() - here) + "ms.");
	}

	/**
	 * Fills from the origin with the raster's size under whatever transform the graphics has after
	 * the optional page transform is applied.
	 */
	private static void fillBackground(PdfRenderContext ctx, AffineTransform initial) {
		// apply the page transformation, if any
		if (initial != null) {
			ctx.graphics.transform(initial);
		}
		// ensure background is white
		ctx.graphics.setColor(Color.white);
		ctx.graphics.fillRect(0, 0, ctx.rasterWidth(), ctx.rasterHeight());
	}

	/**
	 * Replaces ctx.resources with a new empty PdfResources before anything else, so a null
	 * resource dictionary leaves the context with no resources rather than the previous ones.
	 */
	private final void loadResources(PdfDictionary resources, @NotNull PdfRenderContext ctx) throws ParseException {
		final PdfResources res = new PdfResources();
		ctx.resources = res;
		if (resources == null) {
			return;
		}

		// Each entry is resolved through the context first; only dictionary values are loaded, and
		// a ParseException from any loader leaves the page unrendered from here on.
		for (final String key : resources.getKeyNames()) {
			PdfObject resource = ctx.lookupObject(resources.getObject(key));
			if (resource instanceof PdfDictionary) {
				PdfDictionary dict = (PdfDictionary) resource;
				switch (key) {
					case "Font":
						loadFonts(dict, res);
						break;
					case "XObject":
						loadXObjects(dict, res);
						break;
					case "Pattern":
						loadPatterns(dict, res);
						break;
					case "ColorSpace":
						loadColorSpaces(dict, res);
						break;
					case "Shading":
						loadShadings(dict, res);
						break;
					case "ExtGState":
					case "Properties":
						Logger.logTrace("Encountered not yet implemented resource of type '" + key + "' in resource dictionary.");
						break;
					default:
						Logger.logTrace("Encountered unknown resource type '" + key + "' in resource dictionary.");
						break;
				}
			} else if (resource instanceof PdfArray && "ProcSet".equals(key)) {
				// A ProcSet array carries nothing this renderer uses, so it is only logged.
				Logger.logTrace("Encountered not yet implemented resource of type 'ProcSet' in resource dictionary.");
			}
		}
	}

	/**
	 * A dictionary without a Type entry is read as a map from resource names to font dictionaries;
	 * one that has a Type entry and a Name is treated as a single font registered under that Name.
	 */
	private final void loadFonts(@NotNull PdfDictionary dict, @NotNull PdfResources res) throws ParseException {
		// Entries that do not resolve to a dictionary are skipped, so the name gets no font.
		if (dict.getObject("Type") == null) {
			for (PdfName k1 : dict.getEntries().keySet()) {
				PdfDictionary fontObj = dict.getOfTypeByKey(k1, PdfDictionary.class);
				if (fontObj == null) {
					continue;
				}

				// Fonts are shared by object number, so a font used on several pages is built only
				// once per renderer. A font written directly in the resources carries the number of
				// the object that holds it, so only a referenced font is looked up.
				Integer fontRef = fontObj.getObjectNumber();
				// A directly written font is built again on every call and then overwrites the
				// table entry under its object number.
				if (dict.getObject(k1) instanceof PdfIndirectReference && fontsByRef.containsKey(fontRef)) {
					res.putFont(k1, fontsByRef.get(fontRef));
					continue;
				}

				// The new font is both cached by object number and registered under the resource
				// name used by the content stream.
				PdfFontImpl font = new PdfFontImpl(document, fontObj);
				fontsByRef.put(fontRef, font);
				res.putFont(k1, font);
			}
		} else if (dict.getObject("Name") != null) {
			// Unlike the map case, this font is not added to fontsByRef, so it is rebuilt each
			// time.
			res.putFont((PdfName) dict.getObject("Name"), new PdfFontImpl(document, dict));
		}
	}

	/**
	 * Patterns are stored as their dictionaries, whatever getOfTypeByKey returns for each key;
	 * they are interpreted later when used.
	 */
	private static void loadPatterns(@NotNull PdfDictionary dict, @NotNull PdfResources res) throws ParseException {
		for (PdfName k1 : dict.getEntries().keySet()) {
			PdfDictionary obj = dict.getOfTypeByKey(k1, PdfDictionary.class);
			res.putPattern(k1, obj);
		}
	}

	/**
	 * Each shading dictionary is wrapped in a PdfShading under its resource name; non-dictionary
	 * entries are skipped.
	 */
	private static void loadShadings(@NotNull PdfDictionary dict, @NotNull PdfResources res) throws ParseException {
		for (PdfName k1 : dict.getEntries().keySet()) {
			PdfDictionary obj = dict.getOfTypeByKey(k1, PdfDictionary.class);
			if (obj == null) {
				continue;
			}
			PdfShading cs = new PdfShading(k1.getName(), obj);
			res.putShading(k1, cs);
		}
	}

	/**
	 * Each entry is resolved before conversion; an entry of unknown form throws out of
	 * loadResources.
	 */
	private final void loadColorSpaces(@NotNull PdfDictionary dict, @NotNull PdfResources res) throws ParseException {
		for (PdfName k1 : dict.getEntries().keySet()) {
			PdfObject val = dict.getResolved(k1);
			PdfColorSpace cs = resolveColorSpace(val, document);
			res.putColorSpace(k1, cs);
		}
	}

	/**
	 * An array such as an ICC-based or indexed definition is resolved item by item and parsed as a
	 * whole; a bare name is looked up directly; anything else is reported as a ParseException.
	 */
	private static PdfColorSpace resolveColorSpace(PdfObject val, PdfDocument pdf) throws ParseException {
		if (val instanceof PdfArray) {
			return GraphicsState.parseColorSpace(resolveArrayItems((PdfArray) val, pdf));
		} else if (val instanceof PdfName) {
			return PdfColorSpace.forName(((PdfName) val).getName());
		}
		throw new ParseException("Found unknown colorspace definition " + val.getClass(), 0);
	}

	/**
	 * Every array item is resolved through the document and added in order, whatever its type, so
	 * the parser sees no indirect references.
	 */
	private static List<PdfValue2> resolveArrayItems(PdfArray valSet, PdfDocument pdf) throws ParseException {
		List<PdfValue2> objects = new ArrayList<>();
		for (int ii = 0; ii < valSet.size(); ii++) {
			PdfObject resolved = pdf.resolveObject((PdfValue2) valSet.get(ii));
            if (resolved instanceof PdfDictionary) {
                objects.add(resolved);
            } else if(resolved instanceof PdfArray) {
				objects.add((PdfArray) resolved);
			} else {
                objects.add(resolved);
            }
		}
		return objects;
	}

	/**
	 * Only dictionaries are kept; a name already registered in res is not replaced.
	 */
	private static void loadXObjects(PdfDictionary dict, @NotNull PdfResources res) throws ParseException {
		for (PdfName k1 : dict.getKeys()) {
			PdfObject val = dict.getResolved(k1);
			if (!(val instanceof PdfDictionary)) {
				continue;
			}
			PdfDictionary dict1 = (PdfDictionary) val;

			if (res.getXObject(k1) != null) {
				continue;
			}
			res.putXObject(k1, dict1);
		}
	}

	/**
	 * Each annotation gets a pushed context and a fresh GraphicsState, and the pop runs after the
	 * catch, so a failing annotation is logged without leaving its state on the stack.
	 */
	private final void renderAllAnnotations(PdfRenderContext ctx, boolean printing, boolean drawFonts) {
		if (this.renderAnnotations && ctx.page.hasAnnotations()) {
			for (PdfDictionary annotation : ctx.page.getAnnotations()) {
				try {
					ctx.pushState();
					ctx.currentState = new GraphicsState();
					renderAnnotation(annotation, ctx, printing, drawFonts);
				} catch (Exception e) {
					Logger.logStackTrace(e);
				}
				ctx.popState();
			}
		}
	}

	/**
	 * Rect is required and must be an array; a zero-width or zero-height rectangle is silently
	 * skipped. The drawFonts flag selects which of the two passes this call belongs to.
	 */
	private final void renderAnnotation(PdfDictionary annotation, PdfRenderContext ctx,
										boolean printing, boolean drawFonts) throws ParseException {
		PdfObject uo = annotation.getResolved("Rect");
		if (uo == null) {
			throw new ParseException("No object for annots rectangle: " + uo, 0);
		}
		if (!(uo instanceof PdfArray)) {
			throw new ParseException("Unknown object for annots rectangle: " + PdfValue2.toPdfString(uo), 0);
		}

		PdfRectangle bounding = PdfRectangle.fromArray((PdfArray) uo);
		if (bounding.width == 0 || bounding.height == 0) {
			return;
		}

		// Without an integer F entry no flag check is made and the annotation is drawn in both
		// modes.
		PdfValue2 o = annotation.getObject("F");
		if (o instanceof PdfInteger) {
			// Only the low four flag bits are kept. Example: F = 2 skips the annotation, F = 4
			// draws it both on screen and in print, F = 0 draws it on screen but skips it when
			// printing.
			int flags = ((AbstractPdfNumber) o).intValue() & 15;
			boolean isInvisible = (flags & 1) == 1;
			boolean isHidden = (flags & 2) == 2;
			boolean isHiddenAndPrint = (flags & 6) == 6;
			if (isInvisible || isHidden || isHiddenAndPrint) {
				return;
			}
			boolean isPrint = (flags & 4) == 4;
			if (!isPrint && printing) {
				return;
			}
		}

		// An annotation without a Subtype name is logged and not drawn.
		String subtype0 = null;
		o = annotation.getObject("Subtype");
		if (o instanceof PdfName) {
			subtype0 = ((PdfName) o).getName();
		}
		if (StringUtil.isNullOrEmpty(subtype0)) {
			Logger.logWarning("Couldn't detect subtype of annotation: " + annotation);
			return;
		}
		// FT is read from the annotation itself, so only widgets that carry their field type
		// directly get the text-field and signature handling.
		String ft = null;
		o = annotation.getObject("FT");
		if (o instanceof PdfName) {
			ft = ((PdfName) o).getName();
		}

		if (drawFonts) {
			// Highlight is handled only in the first pass, so its fill lies under the page
			// content.
			if (subtype0.equals("Highlight")) {
				o = annotation.getObject("C");
				if (o instanceof PdfArray) {
					int cval = 0;
					PdfArray hl = (PdfArray) o;
					// Packs up to three colour components into 0xRRGGBB. Example: C = [1 1 0]
					// gives 255*65536 + 255*256 = 0xFFFF00; a missing or non-number component adds
					// nothing.
					for (int j = 0; j < 3; j++) {
						if (hl.get(j) instanceof AbstractPdfNumber) {
							cval += 255.0 * ((AbstractPdfNumber) hl.get(j)).doubleValue() * Math.pow(256, 2 - j);
						}
					}

					final Color cc = new Color(cval);
					ctx.pushState();
					Color ori = ctx.graphics.getColor();
					ctx.graphics.setColor(cc);
					// The rectangle is filled in the current graphics transform, using the Rect
					// lower-left corner and size truncated to integers.
					if (!ctx.rasterized) {
						ctx.graphics.fillRect((int) bounding.llx, (int) bounding.lly, (int) bounding.width,
								(int) bounding.height);
					}
					ctx.graphics.setColor(ori);
					ctx.popState();
				}
			}
		} else {
			// In this branch a line in the C colour is drawn along the bottom edge of Rect, from
			// llx to llx + width at lly.
			if (subtype0.equals("StrikeOut2")) {
				o = annotation.getObject("QuadPoints");
				if (o instanceof PdfArray) {
					PdfArray qp = (PdfArray) o;
					float[] qparr = new float[8];

					for (int i = 0; i < 3; i++) {
						if (qp.get(i) instanceof AbstractPdfNumber) {
							qparr[i] = (float) ((AbstractPdfNumber) qp.get(i)).doubleValue();
						}
					}
				}

				PdfValue2 ols = annotation.getObject("C");
				if (ols instanceof PdfArray) {
					int cval = 0;
					PdfArray hl = (PdfArray) ols;
					for (int j = 0; j < 3; j++) {
						if (hl.get(j) instanceof AbstractPdfNumber) {
							cval += 255.0 * ((AbstractPdfNumber) hl.get(j)).doubleValue() * Math.pow(256, 2 - j);
						}
					}

					final Color cc = new Color(cval);
					ctx.pushState();
					Color ori = ctx.graphics.getColor();
					ctx.graphics.setColor(cc);
					if (!ctx.rasterized) {
						ctx.graphics.drawLine((int) bounding.llx, (int) bounding.lly,
								(int) (bounding.llx + bounding.width), (int) bounding.lly);
					}
					ctx.graphics.setColor(ori);
					ctx.popState();
				}

			} else if (SUPPORTED_ANNOTATION_SUBTYPES.contains(subtype0)) {
				// Without an appearance dictionary, text fields draw their value and signature
				// fields a generated badge; other annotations fall through to the Contents text
				// below.
				PdfObject ap = annotation.getResolved("AP");
				if (ap == null) {
					if ("Tx".equals(ft)) {
						drawTextFieldValue(annotation, bounding, ctx);
					} else if ("Sig".equals(ft)) {
						try {
							// Builds an 80x80 badge: white fill, light grey frame and two lines of
							// bold italic text in dark red.
							int sl1 = 80;
							BufferedImage img = new BufferedImage(sl1, sl1, BufferedImage.TYPE_INT_RGB);
							Graphics gr = img.createGraphics();
							gr.setColor(Color.white);
							gr.fillRect(0, 0, sl1, sl1);
							gr.setColor(Color.lightGray);
							gr.drawRect(1, 1, sl1 - 2, sl1 - 2);
							gr.setFont(gr.getFont().deriveFont(Font.BOLD | Font.ITALIC, 12));
							gr.setColor(new Color(200, 0, 0));
							gr.drawString("Digital", 2, sl1 / 2 - 10);
							gr.drawString("Signature", 2, sl1 / 2 + 10);
							gr.dispose();
							AffineTransform ori = ctx.graphics.getTransform();

							// The badge is centred on the Rect lower-left corner: translate there,
							// flip y back, then shift by half its size; on a rotated page it is
							// turned back about its own centre.
							AffineTransform tmp = AffineTransform.getTranslateInstance(bounding.llx, bounding.lly);
							tmp.scale(1, -1);
							tmp.translate(-sl1 / 2, -sl1 / 2);
							if (ctx.page != null && ctx.page.getRotation() != 0) {
								tmp.rotate(-Math.toRadians(ctx.page.getRotation()), sl1 / 2, sl1 / 2);
							}
							if (!ctx.rasterized) {
								ctx.graphics.drawImage(img, tmp, null);
							}
							img.flush();
							ctx.graphics.setTransform(ori);
						} catch (Exception ex2) {
							Logger.logStackTrace(ex2);
						}
					}
				} else if (ap instanceof PdfDictionary) {
					// The appearance state defaults to On when AS is absent.
					String as = "On";
					if (annotation.getObject("AS") != null) {
						as = ((PdfName) annotation.getObject("AS")).getName();
					}

					boolean av = false;

					// Lookup order: N and then D by state name, then a single-entry N or D when
					// the state is not a valid one, then New over Old for WJAnnot, else On over
					// Off in N, then Nein, then Ja. Taking from D sets av.
					PdfDictionary dict1 = (PdfDictionary) ap;
					PdfDictionary n = dict1.getOfType("N", PdfDictionary.class);
					PdfDictionary d = dict1.getOfType("D", PdfDictionary.class);
					PdfValue2 nn = null;
					if (n != null && n.hasKey(as)) {
						nn = n.getObject(as);
					} else if (d != null && d.hasKey(as)) {
						nn = d.getObject(as);
						av = true;
					} else if (n != null && n.size() == 1 && !AnnotationStateUtil.isValidState(as)) {
						nn = n.getObject(n.getKeyNames().get(0));
					} else if (d != null && d.size() == 1 && !AnnotationStateUtil.isValidState(as)) {
						nn = d.getObject(d.getKeyNames().get(0));
						av = true;
					} else if (subtype0.equals("WJAnnot")) {
						if (n != null && n.getObject("Old") != null) {
							nn = n.getObject("Old");
						}
						if (n != null && n.getObject("New") != null) {
							nn = n.getObject("New");
						}
					} else {
						if (n != null) {
							if (n.getObject("Off") != null) {
								nn = n.getObject("Off");
							}
							if (n.getObject("On") != null) {
								nn = n.getObject("On");
							}
							if (nn == null) {
								nn = n.getObject("Nein");
							}
							if (nn == null) {
								nn = n.getObject("Ja");
							}
						}
					}

					// Only an indirect reference is resolved here; its target replaces n, and the
					// stream used below is d when av is set, otherwise n.
					if (nn instanceof PdfIndirectReference) {
						PdfObject tmp = document.getObject(nn.getObjectNumber());
						if (tmp instanceof PdfDictionary) {
							n = (PdfDictionary) tmp;
						}
					}

					dict1 = av ? d : n;
					// An appearance with an empty stream draws nothing, and the method still
					// returns, so Contents is not drawn either.
					if (dict1 != null && dict1.getStreamSize() > 0) {
						dict1.getResolved("BBox");

						ctx.pushState();
						// Translates the form to the Rect lower-left corner. For signature fields
						// on pages turned by 90 or 270 degrees the origin moves to the right edge
						// or top edge; other rotations keep the corner.
						double[] mat = new double[]{1, 0, 0, 1, bounding.llx, bounding.lly};
						if ("Sig".equals(ft)) {
							switch (Math.abs(ctx.pageRotation()) % 360) {
								case 0:
									break;
								case 90:
									mat = new double[]{1, 0, 0, 1, bounding.llx + bounding.width, bounding.lly};
									break;
								case 180:
									break;
								case 270:
									mat = new double[]{1, 0, 0, 1, bounding.llx, bounding.lly + bounding.height};
									break;
							}
						}
						ConcatMatrixOperator.concatMatrix(ctx, mat);
						// The form is clipped to Rect in the translated space, 0,0 to
						// width,height, before it is rendered.
						RectangleCommand.appendRectangle(ctx, 0, 0, bounding.width, bounding.height);
						ClipNonZeroOperator.applyClipNonZero(ctx);
						EndPathClip.applyClip(ctx);
						renderForm(dict1, ctx);
						ctx.popState();
					}
					return;
				}
				// Stamp and Link annotations never show their Contents text.
				if (!subtype0.equals("Stamp") && !subtype0.equals("Link")) {
					PdfValue2 contents = annotation.getObject("Contents");

					if (contents instanceof PdfValue) {
						// The text is drawn with the transform reduced to the render scale, so y
						// is converted by hand: a crop height of 800 and lly of 700 give a
						// baseline at 93 before scaling.
						String contentStr = ((PdfValue) contents).asString().trim();
						ctx.pushState();

						AffineTransform ori = ctx.graphics.getTransform();
						Font oriFont = ctx.graphics.getFont();
						AffineTransform scale = AffineTransform.getScaleInstance(ctx.scale, ctx.scale);
						ctx.graphics.setTransform(scale);

						ctx.graphics.setFont(oriFont.deriveFont(Font.ITALIC));
						if (!ctx.rasterized) {
							ctx.graphics.drawString(contentStr, bounding.llx + 0,
									ctx.page.getCropHeight() - bounding.lly - 7.0F);
						}
						ctx.graphics.setTransform(ori);
						ctx.graphics.setFont(oriFont);

						ctx.popState();
					}
				}
			} else {
				Logger.logWarning("Unknown subtype '" + subtype0 + "' of annotation.");
			}

		}
	}

	/**
	 * Draws nothing without a DA entry; the value comes from V, or DV when V is missing, and must
	 * be a PdfValue.
	 */
	private final void drawTextFieldValue(PdfDictionary annotation, PdfRectangle bounding,
										   PdfRenderContext ctx) throws ParseException {
		PdfObject da = annotation.getResolved("DA");
		if (da != null) {
			PdfObject fv = annotation.getResolved("V");
			if (fv == null) {
				fv = annotation.getResolved("DV");
			}
			if (fv instanceof PdfValue) {
				PdfValue value = (PdfValue) fv;
				ctx.pushState();
				AffineTransform ori = ctx.graphics.getTransform();

				// Replaces the page transform with a plain scale and converts the PDF y by hand:
				// crop height 800 and lly 700 put the baseline at 95 before scaling.
				AffineTransform scale = AffineTransform.getScaleInstance(ctx.scale, ctx.scale);
				ctx.graphics.setTransform(scale);
				if (!ctx.rasterized) {
					ctx.graphics.drawString(value.asString(),
							bounding.llx,
							ctx.page.getCropHeight() - bounding.lly - 5.0F);
				}
				ctx.graphics.setTransform(ori);
				ctx.popState();
			}
		}
	}

	/**
	 * Returns null for missing data, unsupported dimensions or a failed conversion. Depths 8 and 4
	 * yield an RGB image, depth 1 a binary image, and any other depth logs and returns null.
	 */
	public static BufferedImage decodeInlineImage(int width, int height, int depth, byte[] image,
												  List<byte[]> decodeParms, byte[] paletteData, boolean s, PdfRenderContext ctx) {
		if (image == null) {
			return null;
		}
		if (!isValidImageSize(width, height)) {
			Logger.logWarning("Inline image dimensions not supported: w=" + width + " h=" + height);
			return null;
		}
		BufferedImage bufferedImage = null;
		// With a palette, data holding one sample per pixel (or one extra byte) is expanded to RGB
		// first; for depth 8 a palette always triggers the expansion.
		if (depth == 8 || depth == 4) {
			try {
				int wh = width * height;
				if((wh==image.length || wh+1==image.length) && paletteData != null) {
					image = RasterConverter.convertIndexedToRgb(width, height, depth, paletteData, image);
				} else if(depth==8 && paletteData != null)
					image = RasterConverter.convertIndexedToRgb(width, height, 8, paletteData, image);
			}catch(final Exception e) {
				Logger.logWarning("error converting indexed data into rgb: "+e.getMessage());
				return null;
			}

			// The bytes are then read as three interleaved bytes per pixel; data that is too short
			// for width*height*3 makes the raster creation fail, which returns null.
			bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

			// make a DataBuffer of the  data
			final DataBufferByte db = new DataBufferByte(image, image.length);

			// make an interleaved raster of the data
			try {
				bufferedImage.setData(
						Raster.createInterleavedRaster(
								db, width,
								height, width * 3,
								3, ImageConstants.RGB_BANDS, null));
			}catch(final Exception e) {
				Logger.logWarning(e.getClass().getName() + ": " + e.getMessage() + " w=" + width + " h=" + height + " d=" + depth + " len=" + image.length);
				return null;
			}

		} else if (depth == 1) {

			if (paletteData == null) {
				bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
			} else {
				// A two-entry palette gives the colours of bit values 0 and 1; without one the
				// default black and white binary model is used.
				final IndexColorModel cm = new IndexColorModel(1, 2, paletteData, 0, false);

				bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cm);
			}
			final DataBufferByte db = new DataBufferByte(image, image.length);
			final WritableRaster raster = Raster.createPackedRaster(db, width, height, 1, null);
			bufferedImage.setData(raster);

			// The s flag inverts the finished one-bit image.
			if (s) {
				return RasterConverter.invertImage(bufferedImage);
			}
		} else {
			Logger.logWarning("Image type for inline graphic width depth '" + depth + "' and decode params '" + decodeParms + "' not supported.");
		}
		return bufferedImage;
	}

	/**
	 * Decodes an image XObject and applies its masks.
	 */
	public static BufferedImage decodeImageXObject(PdfDictionary newImage, boolean alreadyCached, BufferedImage image,
												   PdfRenderContext ctx) throws ParseException {
		int width = ((AbstractPdfNumber) newImage.getResolved("Width")).intValue();
		int height = ((AbstractPdfNumber) newImage.getResolved("Height")).intValue();
		byte[] imageData = newImage.getStreamBytes();
		// Filters are applied in their listed order, and each gets the DecodeParms entry at its
		// own index when the parameters are an array.
		List filters = PdfCipher.getFilterNames(newImage);
		// flags for different image types which need special case handling
		boolean imageDCT = false;
		boolean imageJPX = false;
		boolean imageJBIG = false;
		PdfValue2 decodeParams = getDecodeParams(newImage);
		for (PdfName filterName : (List<PdfName>) filters) {
			String filter = filterName.getName();
			// get the decode params that correspond to this filter
			PdfDictionary thisParams = null;
			if (decodeParams != null) {
				if (decodeParams instanceof PdfArray) {
					int filterParamIndex = filters.indexOf(filterName);
					PdfObject parmObj = ctx.lookupObject(((PdfArray) decodeParams).get(filterParamIndex));
					if (parmObj instanceof PdfDictionary) {
						thisParams = (PdfDictionary) parmObj;
					} else if (!(parmObj instanceof PdfNull)) {
						Logger.logWarning("Found decode param in array with unknown type:" + parmObj);
					}
				} else if (decodeParams instanceof PdfDictionary) {
					thisParams = (PdfDictionary) decodeParams;
				} else {
					Logger.logWarning("Found decode param with unknown type:" + decodeParams);
				}
			}
			// copy width and height into the decode params
			if (thisParams != null) {
				// Width and Height are written into the parameter dictionary itself, so the filter
				// implementations can read them from there.
				thisParams.putEntry(PdfName.WIDTH, newImage.getResolved("Width"));
				thisParams.putEntry(PdfName.HEIGHT, newImage.getResolved("Height"));
			}
			// handle the image filter types by either marking them so special case decoding can be carried out or doing the decoding
			switch (filter) {
				// DCT, JBIG2 and JPX data is left encoded in imageData; these flags send it to its
				// own decoder after the loop.
				case "DCTDecode":
				case "DCT":
					imageDCT = true;
					break;
				case "JBIG2Decode":
					imageJBIG = true;
					break;
				case "JPXDecode":
				case "JPX":
					imageJPX = true;
					break;
				default:
					try {
						imageData = StreamFilters.applyFilter(imageData, filter, thisParams);
					} catch (final ArrayIndexOutOfBoundsException e) {
						// log and continue with the data decoded so far
						Logger.logWarning("decoding " + filter + " failed:" + e.getMessage());
					}catch (final Throwable e) {
						// On failure imageData keeps the bytes of the previous stage and the next
						// filter runs on those.
						Logger.logStackTraceWithMessage(e, "decoding " + filter + " failed:" + e.getMessage());
					}
			}
		}
		// colorSpace keeps the resolved definition and is replaced by the ICC stream for ICCBased,
		// which isDefaultDecode later reads Range from.
		PdfObject colorSpace = newImage.getResolved("ColorSpace");
		PdfValue2 cs = colorSpace;

		String idx = null;
		String currentColorSpace = null;
		byte[] idxCol = null;
		if (cs instanceof PdfName) {
			currentColorSpace = ((PdfName) cs).getName();
		} else if (cs instanceof PdfArray) {
			PdfArray array = (PdfArray) cs;
			PdfName csName = (PdfName) array.first();
			currentColorSpace = csName.getName();
			switch (currentColorSpace) {
				case "ICCBased":
					colorSpace = ctx.lookupObject(array.get(1));
					break;
				// For an indexed space, idx is the base colour-space name and idxCol the lookup
				// table, read either from a string value or from a decoded stream.
				case "Indexed":
					PdfObject indexed = ctx.lookupObject(array.get(1));
					if (indexed instanceof PdfName) {
						idx = ((PdfName) indexed).getName();
					} else {
						idx = ((PdfName) ((PdfArray) indexed).first()).getName();
					}
					cs = ctx.lookupObject(array.last());
					if (cs instanceof PdfValue) {
						try {
							idxCol = ((PdfValue) cs).toBytes();
						} catch (PdfParseException ex) {
							Logger.logStackTraceWithMessage(ex, "Cannot get value from lookup map: " + ex.getMessage());
						}
					} else if (cs instanceof PdfDictionary) {
						PdfDictionary csDict = (PdfDictionary) cs;
						idxCol = csDict.getDecodedStream();
					}
					break;
			}
		}

		// An absent ColorSpace gives a null name here, which typeFromName turns into whatever type
		// it assigns to null.
		int pdfColorSpaceType = PdfColorSpace.typeFromName(currentColorSpace);
		ColorSpace javaColorSpace = PdfColorSpace.javaSpaceFor(pdfColorSpaceType);
		// BitsPerComponent defaults to 8 when absent.
		int depth = 8;
		int csNums = javaColorSpace.getNumComponents();
		cs = newImage.getObject("BitsPerComponent");
		if (cs != null) {
			depth = ((AbstractPdfNumber) cs).intValue();
		}

		// the last filter in the chain
		String nextFilter = filters.isEmpty() ? "" : ((PdfName) filters.get(filters.size() - 1)).getName();
		// fix depth for these filters
		if (nextFilter.equals("CCITTFaxDecode") || nextFilter.equals("JBIG2Decode")) {
			// The last filter of the chain decides this: fax and JBIG2 data are always read as one
			// bit and one component.
			depth = 1;
			csNums = 1;
		}
		PdfBoolean isMask = (PdfBoolean) newImage.getResolved("ImageMask");
		boolean mask = isMask != null && isMask.getValue();
		// extract color to use if it is a mask
		byte[] maskColor = new byte[3];
		PdfObject mask_value = null;
		// A soft mask takes precedence, so Mask is not read at all when SMask is present.
		PdfObject smask_value = newImage.getResolved("SMask");
		int[] decodeArray = null;
		BufferedImage mask_objectRef = null;
		// Mask is consulted only when there is no SMask. A stencil mask with no Mask entry is
		// painted in the current fill colour. A Mask array is read as integer colour-key ranges,
		// and a Mask dictionary is decoded recursively as an image.
		if (smask_value == null) {
			mask_value = newImage.getResolved("Mask");
			// A stencil mask takes the current fill colour, so the same image can paint in
			// different colours at different uses.
			if (mask_value == null && mask) {
				// a stencil mask is painted in the current colour
				depth = 1;
				Color col = ctx.currentState.getFillColor();
				maskColor[0] = (byte) col.getRed();
				maskColor[1] = (byte) col.getGreen();
				maskColor[2] = (byte) col.getBlue();
			} else if (mask_value != null) {
				if (mask_value instanceof PdfArray) {
					// Colour-key masking: pairs of minimum and maximum sample values whose pixels
					// become transparent.
					decodeArray = ((PdfArray) mask_value).toIntArray();
				} else if (mask_value instanceof PdfDictionary) {
					mask_objectRef = decodeImageXObject((PdfDictionary) mask_value, true, null, ctx);
				}
			}
		}
		BufferedImage bufferedImage = null;
		// DCT, JPX and JBIG2 images are handled as special cases
		if (imageDCT) {
			// JPEG data is decoded whole; any Decode array is not applied on this path.
			Logger.logSevere("Create jpg encoded image with colorspace " + javaColorSpace);
			bufferedImage = decodeJpeg(imageData, pdfColorSpaceType);
		} else if (imageJPX) {
			// JPX images are not decoded: a placeholder is drawn only when no mask of any kind
			// applies and the size is valid, otherwise the result stays null.
			if (!mask && smask_value == null && mask_value == null && isValidImageSize(width, height)) {
				bufferedImage = createPlaceholderImage(width, height);
			}
		} else if (imageJBIG) {
			// JBIG2Globals comes from the first parameter dictionary when the parameters are an
			// array.
			byte[] jbig2Globals = null;
			// pass in global settings
			if (decodeParams != null) {

				if (decodeParams instanceof PdfArray) {
					PdfArray ar = (PdfArray) decodeParams;
					if (ar.size() > 0) {
						decodeParams = ar.get(0);
					}
				}

				if (decodeParams instanceof PdfDictionary) {
					decodeParams = ((PdfDictionary) decodeParams).getResolved("JBIG2Globals");
					if (decodeParams instanceof PdfDictionary) {
						jbig2Globals = ((PdfDictionary) decodeParams).getStreamBytes();
					}
				} else {
					Logger.logWarning("Unknown PDF object for jbig2 decoding parameter: " + PdfValue2.toPdfString(decodeParams));
				}
			}
			bufferedImage = decodeJbig2(imageData, jbig2Globals, mask, alreadyCached, maskColor);
			PdfArray decode_obj = (PdfArray) newImage.getObject("Decode");
			// A Decode of [1 0] inverts the decoded bitmap, except when this call decodes a Mask
			// dictionary (alreadyCached true and no base image).
			if (decode_obj != null && (!alreadyCached || image != null)) {
				int[] decode = decode_obj.toIntArray();
				if (decode[0] == 1 && decode[1] == 0) {
					bufferedImage = RasterConverter.invertImage(bufferedImage);
				}
			}

		} else if (!isValidImageSize(width, height)) {
			Logger.logWarning("Image dimensions not supported: w=" + width + " h=" + height);
		} else {
			PdfArray decode_obj = (PdfArray) newImage.getObject("Decode");
			if (decode_obj != null) {
				float[] decode = decode_obj.toFloatArray();
				// When decoding a Mask dictionary, only a one-bit Decode whose first value is
				// below 1 is applied, and it is applied at depth 1.
				if (alreadyCached && image == null) {
					if (depth == 1 && decode[0] < 1) {
						applyDecodeArray(imageData, decode, 1, pdfColorSpaceType, colorSpace);
					}
				} else {
					applyDecodeArray(imageData, decode, depth, pdfColorSpaceType, colorSpace);
				}
			}
			// A stencil image returns here directly, so no Mask or SMask combination below applies
			// to it.
			if (mask) {
				return RasterConverter.createMaskImage(width, height, maskColor, imageData);
			} else {
				// render the image based on format
				if (pdfColorSpaceType == 7) {
					// A palette over a base of type 3 holds one byte per entry; each byte is
					// repeated three times so the conversion always sees three bytes per entry.
					if (PdfColorSpace.typeFromName(idx) == 3) {
						byte[] indexedCol = new byte[idxCol.length * 3];
						int ii = 0;
						for (final byte b : idxCol) {
							indexedCol[ii++] = b;
							indexedCol[ii++] = b;
							indexedCol[ii++] = b;
						}
						idxCol = indexedCol;
					}

					byte[] raw;
					try {
						// Palette lookup and colour-key masking produce four bytes per pixel,
						// hence the RGBA raster with a row stride of width*4.
						raw = RasterConverter.convertIndexedWithMask(width, height, depth, idxCol, imageData, decodeArray);
						WritableRaster r = Raster.createInterleavedRaster(new DataBufferByte(raw, raw.length), width, height, width << 2, 4, ImageConstants.RGBA_BANDS, null);
						bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
						bufferedImage.setData(r);
					} catch (Exception e1) {
						Logger.logStackTrace(e1);
					}

				}   // standard b&w
				else if (depth == 1 && csNums == 1) {
					// One-bit single-component data is packed eight pixels per byte; each row is
					// padded to whole bytes.
					WritableRaster r = Raster.createPackedRaster(new DataBufferByte(imageData, imageData.length), width, height, 1, null);
					bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
					bufferedImage.setData(r);

				} else {
					switch (pdfColorSpaceType) {
						case 2: {
							bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
							// Only data of exactly four bytes per pixel is converted; any other
							// length leaves the new image all black.
							if ((width * height) << 2 == imageData.length) {
								byte[] rgb_data = RasterConverter.invertBytes(imageData, true);
								WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgb_data, rgb_data.length), width, height, width * 3, csNums, ImageConstants.RGB_BANDS, null);
								bufferedImage.setData(raster);
							}
							break;
						}
						case 1: {
							WritableRaster raster;

							// With a colour-key mask the samples are expanded to four bytes per
							// pixel and an alpha image is made; otherwise three bytes per pixel
							// are read as RGB.
							if (decodeArray != null) {
								imageData = RasterConverter.applyColorKeyMask(imageData, decodeArray);
								raster = Raster.createInterleavedRaster(new DataBufferByte(imageData, imageData.length), width, height, width << 2, 4, ImageConstants.RGBA_BANDS, null);
								bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
							} else {
								raster = Raster.createInterleavedRaster(new DataBufferByte(imageData, imageData.length), width, height, width * 3, 3, ImageConstants.RGB_BANDS, null);
								bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
							}

							bufferedImage.setData(raster);
							break;
						}
						case 3:
							DataBufferByte db;
							// Short data gives an all-zero buffer, so the image is black: a
							// 100x100 image needs 10,000 bytes, and 9,000 are not enough.
							if (imageData.length < width * height) {
								db = new DataBufferByte(width * height);  // data missing, use an empty buffer

							} else {
								db = new DataBufferByte(imageData, imageData.length);
							}
							bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
							bufferedImage.setData(Raster.createInterleavedRaster(db, width, height, width, 1, ImageConstants.GRAY_BANDS, null));
							break;
						// Each single-byte sample is complemented and repeated into R, G and B, so
						// 0x00 becomes white and 0xFF black.
						case 5:  // is negative so invert
						{
							byte[] rgb_data = new byte[imageData.length * 3];
							for (int ii = 0; ii < imageData.length; ii++) {
								int offset = ii * 3;
								byte v = (byte) ~imageData[ii];
								rgb_data[offset] = v;
								rgb_data[offset + 1] = v;
								rgb_data[offset + 2] = v;

							}
							bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
							WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgb_data, rgb_data.length), width, height, width * 3, csNums, ImageConstants.RGB_BANDS, null);
							bufferedImage.setData(raster);

							break;
						}
						case 6: {
							// The layout follows the component count of the Java colour space;
							// counts other than 1, 3 and 4 leave the result null.
							switch (csNums) {
								case 1: {
									DataBufferByte gray = new DataBufferByte(imageData, imageData.length);
									bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
									bufferedImage.setData(Raster.createInterleavedRaster(gray, width, height, width, 1, ImageConstants.GRAY_BANDS, null));
									break;
								}
								case 3: {
									int[] bands = ImageConstants.RGB_BANDS;
									// Data with one byte per pixel is expanded through the palette
									// before being read as three-byte RGB.
									if ((width * height) == imageData.length) {
										imageData = RasterConverter.convertIndexedToRgb(width, height, depth, idxCol, imageData);
									}
									WritableRaster r2 = Raster.createInterleavedRaster(new DataBufferByte(imageData, imageData.length), width, height, width * csNums, csNums, bands, null);
									bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
									bufferedImage.setData(r2);
									break;
								}
								case 4: {
									// Four-component samples are read as one interleaved raster
									// and converted through the ICC space into an RGB raster.
									WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(imageData, imageData.length), width, height, width << 2, 4, ImageConstants.RGBA_BANDS, null);
									Raster r2 = RasterConverter.convertIccRaster(width, height, raster, (ICC_ColorSpace) javaColorSpace, GraphicsState.getRenderingHints());
									bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
									bufferedImage.setData(r2);
									break;
								}
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}

		if (mask_objectRef != null && bufferedImage != null) {

			// Mismatched sizes are resolved by enlarging toward the one with more pixels: an image
			// of 100x100 with a mask of 200x200 is resized to 200x200; otherwise the mask is
			// resized to the image.
			if (mask_objectRef.getWidth() != bufferedImage.getWidth() || mask_objectRef.getHeight() != bufferedImage.getHeight()) {
				if (mask_objectRef.getHeight() * mask_objectRef.getWidth() > bufferedImage.getHeight() * bufferedImage.getWidth()) {
					bufferedImage = RasterConverter.resizeImage(bufferedImage, mask_objectRef.getWidth(), mask_objectRef.getHeight());
				} else {
					mask_objectRef = RasterConverter.resizeImage(mask_objectRef, bufferedImage.getWidth(), bufferedImage.getHeight());
				}
			}
			// The stencil result is returned directly, so an SMask is never combined with a Mask.
			return RasterConverter.applyStencilMask(bufferedImage, mask_objectRef);
		} else if (smask_value != null && smask_value instanceof PdfDictionary) {
			try {
				// The base image is passed in so a JBIG2 soft mask still gets its Decode
				// inversion.
				BufferedImage tmp = decodeImageXObject((PdfDictionary) smask_value, true, bufferedImage, ctx);
				// If either side failed to decode, the other is returned unmasked; if both failed,
				// null.
				if (tmp == null || bufferedImage == null) {
					if (bufferedImage != null) {
						return bufferedImage;
					}
					return tmp;
				}
				if (tmp.getWidth() != bufferedImage.getWidth() || tmp.getHeight() != bufferedImage.getHeight()) {
					if (tmp.getHeight() * tmp.getWidth() > bufferedImage.getHeight() * bufferedImage.getWidth()) {
						bufferedImage = RasterConverter.resizeImage(bufferedImage, tmp.getWidth(), tmp.getHeight());
					} else {
						tmp = RasterConverter.resizeImage(tmp, bufferedImage.getWidth(), bufferedImage.getHeight());
					}
				}
				return RasterConverter.applySoftMask(bufferedImage, tmp);
			} catch (Exception e) {
				// A failing soft mask falls through to return the image without it.
				Logger.logStackTrace(e);
				Logger.logWarning("Cannot apply sMask image: " + e.getMessage());
			}
		}
		return bufferedImage;
	}

	/**
	 * Returns DecodeParms, or the abbreviated DP key used by inline images, resolved; null when
	 * neither is present.
	 */
	@Nullable
	private static PdfValue2 getDecodeParams(PdfDictionary newImage) throws ParseException {
		PdfObject decodeParams = newImage.getResolved("DecodeParms");
		if (decodeParams == null) {
			decodeParams = newImage.getResolved("DP");
		}
		return decodeParams;
	}

	/**
	 * Checks that the dimensions are positive and that a four byte per pixel raster of this size fits into an array.
	 */
	private static boolean isValidImageSize(int width, int height) {
		// The long arithmetic keeps width*height*4 from overflowing: 30000x30000 needs
		// 3,600,000,000 bytes, which is above Integer.MAX_VALUE, so it is rejected.
		return width > 0 && height > 0 && (long) width * height * 4L <= Integer.MAX_VALUE;
	}

    /**
     * Returns true when applying the decode array would leave samples unchanged. The expected
     * ranges depend on the colour-space type, and types not listed count as default.
     */
    public static boolean isDefaultDecode(float[] decodeArray, int pdfColorSpaceType, PdfObject colorSpace) throws ParseException {
		switch (pdfColorSpaceType) { // default decode ranges per color space type
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
				// Every pair must be exactly 0 to 1; an odd-length array reads past its end.
				for (int i = 0; i < decodeArray.length; i += 2) {
					if (decodeArray[i] != 0.0f || decodeArray[i + 1] != 1.0f) {
                        return false;
					}
				}
                return true;
			case 6:
				// When the colour space has a Range, the whole decode array must equal it; without
				// one the 0-to-1 rule applies.
				PdfArray range = (PdfArray) ((PdfDictionary) colorSpace).getResolved("Range");
				if (range != null) {
					float[] colorSpaceRange = range.toFloatArray();
					return Arrays.equals(colorSpaceRange, decodeArray);
				} else {
					for (int i = 0; i < decodeArray.length; i += 2) {
						if (decodeArray[i] != 0.0f || decodeArray[i + 1] != 1.0f) {
							return false;
						}
					}
                    return true;
				}
			case 7:
				// The upper bound must be one less than a power of two: [0 255] is default because
				// 256 is a power of two, [0 100] is not because 101 is not.
				int len1 = (int) decodeArray[1];
				return (decodeArray[0] == 0.0f && len1 > 0 && len1 + 1 == Integer.highestOneBit(len1 + 1));
			// The first pair must be 0 to 100; later pairs are checked against the even-indexed
			// Range entries from decode index 2 onward, or against -100 to 100 when there is no
			// Range.
			case 10:
				if (decodeArray[0] == 0.0f && decodeArray[1] == 100.0f) {
					PdfArray labEntry = (PdfArray) ((PdfDictionary) colorSpace).getResolved("Range");
					if (labEntry != null) {
						float[] colorSpaceRange = labEntry.toFloatArray();
						for (int i = 0; i < colorSpaceRange.length; i += 2) {
							if (colorSpaceRange[i] != decodeArray[i + 2]) {
								return false;
							}
						}
                        return true;
					} else {
						for (int i = 2; i < decodeArray.length; i += 2) {
							if (decodeArray[i] != -100.0f || decodeArray[i + 1] != 100.0f) {
								return false;
							}
						}
                        return true;
					}
				}
                return false;
		}
		return true;
	}

	/**
	 * Applies the decode array to the image samples in place.
	 */
	private static void applyDecodeArray(
			final byte[] g,
			final float[] decode,
			final int depth,
			final int cs,
            final PdfObject colorSpace) throws ParseException {
		// Default arrays return at once, so the common case costs one check.
		if (isDefaultDecode(decode, cs, colorSpace)) {
			return;
		}

		// manually reset image values
		int maxVal = 0;
		// maxVal is the largest decode value truncated to an integer; it selects the byte-clamping
		// path.
		for (float value : decode) {
			if (maxVal < value) {
				maxVal = (int) value;
			}
		}
		// For 8-bit samples with a decode maximum above 1 in types 1, 2 or 9, each byte is clamped
		// into its component's pair, cycling through the pairs byte by byte. Example: decode [0
		// 200 ...] turns a sample of 230 into 200.
		if (depth == 8 && maxVal > 1 && (cs == 1 || cs == 2 || cs == 9)) {
			int d = 0;  // start pos in Decode
			for (int i = 0; i < g.length; i++) {
				int i1 = g[i] & 255;
				if (i1 < decode[d]) {
					i1 = (int) decode[d];
				} else if (i1 > decode[d + 1]) {
					i1 = (int) decode[d + 1];
				}
				g[i] = (byte) i1;
				d += 2;
				if (decode.length == d) {
					d = 0;
				}
			}
		} else {
			// Otherwise each byte is treated as eight one-bit samples, and each bit is mapped
			// through its decode pair and reduced to the low bit of the clamped result.
			int times = depth << 1;
			int max = times - 1;
			for (int i = 0; i < g.length; i++) { // all values
				byte vs = g[i]; // get value

				int res = 0;   // result value

				int d = 0;     // start pos in Decode
				int pos0 = 0;  // first position in decode
				int pos1 = 1;  // first position in decode

				// one unrolled step per bit, adjusting the range
				int newVal = (int) (decode[pos0] + ((vs >> 7) & 1) * ((decode[pos1] - decode[pos0]) / max));
				// Example for depth 1 with decode [1 0]: times = 2 and max = 1; bit 0 gives 1 + 0
				// = 1 and bit 1 gives 1 - 1 = 0, so every bit is inverted.
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += ((newVal) & 1) << 7;
				// The pair index steps for each bit and wraps at the end of the array; with a
				// single pair it returns to the first pair after every bit.
				d += 2;
				if (d == decode.length) {  //reset
					d = pos0 = 0;
					pos1 = 1;
				} else {
					pos0 += 2;
					pos1 += 2;
				}

				newVal = (int) (decode[pos0] + ((vs >> 6) & 1) * ((decode[pos1] - decode[pos0]) / max));
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += ((newVal) & 1) << 6;
				d += 2;
				if (d == decode.length) {  //reset
					d = pos0 = 0;
					pos1 = 1;
				} else {
					pos0 += 2;
					pos1 += 2;
				}

				newVal = (int) (decode[pos0] + ((vs >> 5) & 1) * ((decode[pos1] - decode[pos0]) / max));
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += ((newVal) & 1) << 5;
				d += 2;
				if (d == decode.length) {  //reset
					d = pos0 = 0;
					pos1 = 1;
				} else {
					pos0 += 2;
					pos1 += 2;
				}

				newVal = (int) (decode[pos0] + ((vs >> 4) & 1) * ((decode[pos1] - decode[pos0]) / max));
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += ((newVal) & 1) << 4;
				d += 2;
				if (d == decode.length) {  //reset
					d = pos0 = 0;
					pos1 = 1;
				} else {
					pos0 += 2;
					pos1 += 2;
				}

				newVal = (int) (decode[pos0] + ((vs >> 3) & 1) * ((decode[pos1] - decode[pos0]) / max));
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += ((newVal) & 1) << 3;
				d += 2;
				if (d == decode.length) {  //reset
					d = pos0 = 0;
					pos1 = 1;
				} else {
					pos0 += 2;
					pos1 += 2;
				}

				newVal = (int) (decode[pos0] + ((vs >> 2) & 1) * ((decode[pos1] - decode[pos0]) / max));
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += ((newVal) & 1) << 2;
				d += 2;
				if (d == decode.length) {  //reset
					d = pos0 = 0;
					pos1 = 1;
				} else {
					pos0 += 2;
					pos1 += 2;
				}

				newVal = (int) (decode[pos0] + ((vs >> 1) & 1) * ((decode[pos1] - decode[pos0]) / max));
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += ((newVal) & 1) << 1;
				d += 2;
				if (d == decode.length) {  //reset
					d = pos0 = 0;
					pos1 = 1;
				} else {
					pos0 += 2;
					pos1 += 2;
				}

				newVal = (int) (decode[pos0] + ((vs) & 1) * ((decode[pos1] - decode[pos0]) / max));
				if (newVal > times) {
					newVal = times;
				} else if (newVal < 0) {
					newVal = 0;
				}
				res += newVal & 1;
				g[i] = (byte) res;
			}
		}
	}

	/**
	 * Decodes the first JBIG2 page, with optional global segments. A mask image coloured with
	 * maskColor is built only when mask is set and printing is false. Any error, including running
	 * out of memory, is logged and gives null.
	 */
	private static BufferedImage decodeJbig2(byte[] imageData, byte[] jbig2Globals, boolean mask, boolean printing,
											 byte[] maskColor) {
		Logger.logSevere("Create jbig2 encoded image (is mask: " + printing + ")");
		BufferedImage bufferedImage = null;
		try {
			// decode into buffer
			Jbig2Decoder decoder = new Jbig2Decoder();
			// pass in any global values
			if (jbig2Globals != null) {
				decoder.setGlobalData(jbig2Globals);
			}
			decoder.decode(imageData);

			Jbig2Document jbig2Document = decoder.getDocument();

			// get the first page and convert it to a Java BufferedImage
			Jbig2Page page = jbig2Document.getPage(0);
			if (mask && !printing) {
				bufferedImage = page.getMaskImage(maskColor);
			} else {
				bufferedImage = page.getImage();
			}
			// The decoder's document is cleaned up once the page image has been taken from it.
			jbig2Document.cleanup();

		} catch (Exception | OutOfMemoryError e) {
			Logger.logStackTrace(e);
		}
		return bufferedImage;
	}

	/**
	 * Draws a grey-framed white box labelled with the format name, used in place of JPEG 2000
	 * data.
	 */
	private static BufferedImage createPlaceholderImage(final int width, final int height) {
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D graphics = bufferedImage.createGraphics();
		int border = 1;
		float textSize = 10.0F;

		// Large images get a thicker frame and a proportional label: 1200x800 gives a 10-pixel
		// border and a text size of 12.
		if (width > 600 && height > 600) {
			border = 10;
			textSize = Math.max(width, height) / 100;
		}

		// fill both rects to look like inverted border
		graphics.setColor(Color.gray);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(Color.white);
		graphics.fillRect(border, border, width - (2 * border), height - (2 * border));

		// place message in middle
		graphics.setColor(Color.gray);
		Font font = graphics.getFont().deriveFont(textSize);
		graphics.setFont(font);
		String text = "JPG2000";
		int textWidth = graphics.getFontMetrics().stringWidth(text);
		// The label is centred horizontally, with its baseline on the vertical centre.
		graphics.drawString(text, (width / 2) - (textWidth / 2), (height / 2));
		return bufferedImage;
	}

	/**
	 * Tries the JPEG decoder first and falls back to raster decoding. It inverts single-channel
	 * grey results for colour-space type 5, converts unsupported layouts to RGB, and returns null
	 * on any error.
	 */
	private static BufferedImage decodeJpeg(byte[] d1, int pdf_color_space_type) {
		BufferedImage jpegImage;
		try {
			byte[] d2 = d1;

			// A single leading line feed or carriage return is dropped before the header check.
			if(d2 != null && (d2[0] == 10 || d2[0] == 13)) {
				Logger.logWarning("DCT encoded image data starts with whitespace.");
				d2 = new byte[d1.length - 1];
				System.arraycopy(d1, 1, d2, 0, d2.length);
			}
			// Data that does not begin with the expected header gets the header prepended.
			if(d2 != null && ArrayUtils.startsWith(d2, ImageConstants.JFIF_HEADER) == false) {
				Logger.logWarning("DCT encoded image data does not start with a valid jpeg/jfif header.");
				byte[] d3 = new byte[d2.length + ImageConstants.JFIF_HEADER.length];
				System.arraycopy(ImageConstants.JFIF_HEADER, 0, d3, 0, ImageConstants.JFIF_HEADER.length);
				System.arraycopy(d2, 0, d3, ImageConstants.JFIF_HEADER.length, d2.length);
				d2 = d3;
			}
			final JpegDecoder jpegDecoder = new JpegDecoder();
			try {
				jpegImage = jpegDecoder.read(new ByteArrayInputStream(d2));
			} catch (Exception e1) {
				// unsupported image type etc - so try raster decode
				if (!"Unsupported Image Type".equals(e1.getMessage())) {
					Logger.logStackTrace(e1);
				}
				Logger.logWarning("Decoding jpeg image using imageio failed: " + e1.getMessage() + ". Will try reading as raster.");

				// The raster fallback is called with a different mode value when the first failure
				// was an IllegalArgumentException.
				if (e1 instanceof IllegalArgumentException) {
					jpegDecoder.readRaster(d2, 1002);
				} else {
					jpegDecoder.readRaster(d2, 1000);
				}
				jpegImage = jpegDecoder.getRasterImage();
			}

			// Only 8-bit grey results are inverted, and only for colour-space type 5.
			if (jpegImage != null) {
				// 8 bit gray jpeg data in a Separation color space is inverted
				ColorModel cmd = jpegImage.getColorModel();
				int numComp = cmd.getNumComponents();
				ColorSpace cs = cmd.getColorSpace();
				if (numComp == 1 &&
						cmd.getPixelSize() == 8 &&
						cs.getType() == ColorSpace.TYPE_GRAY &&
						pdf_color_space_type == 5) {
					Logger.logInfo("Inverting jpg image data with pdf color space '" + PdfColorSpace.nameOfType(5) + "'.");
					return RasterConverter.invertImage(jpegImage);
				}
			}
			if(jpegImage!=null && RasterConverter.isUnsupportedLayout(jpegImage)) {
				jpegImage = RasterConverter.convertToRgb(jpegImage);
			}

			return jpegImage;

		}catch (Exception ee) {
			// Any failure in the checks or the fallback returns null.
			jpegImage = null;
			Logger.logStackTrace(ee);
		}
		return jpegImage;
	}

	/**
	 * Maps the image's pixel space onto the current matrix, which is stored with the translation
	 * in row 2 and whose linear part carries the drawn size. The result is drawn through the
	 * graphics, and the graphics transform and composite are restored afterwards.
	 */
	public static void drawImage(BufferedImage image, PdfDictionary imgObj, boolean smooth, PdfRenderContext ctx) {

		if (image == null) {
			return;
		}

		// Dividing the matrix by the pixel size turns it into a per-pixel transform: a
		// 200-unit-wide placement of a 400-pixel image gives a scale of 0.5.
		int iw = image.getWidth();
		int ih = image.getHeight();

		AffineTransform at = null;

		AffineTransform ag = ctx.graphics.getTransform();

		// get current matrix
		double[][] matrix = ctx.currentState.getMatrix().values;
		// Set for unrotated, unflipped placements, whose translation is moved into adjx and adjy
		// below.
		boolean processCoords = false;

		// drop a small skew from a matrix that flips both axes
		if (matrix[0][0] < 0 && matrix[1][1] < 0) {
			// The skew is dropped only for values inside these narrow bounds; larger ones keep the
			// matrix as is.
			if (matrix[1][0] > -2 && matrix[1][0] < 0 && matrix[0][1] > 0 && matrix[0][1] < 10) {
				matrix[0][1] = 0;
				matrix[1][0] = 0;
			}
		}

		// allow adjustments to final image position
		float adjx = 0, adjy = 0;

		// A quarter-turn placement, with one diagonal term zero, negative m01 and positive m10:
		// the x translation is shifted by m10 and the sign of the y column is reversed.
		if (matrix[0][1] < 0 && matrix[1][0] > 0 && (matrix[0][0] * matrix[1][1]) == 0) {
			at = new AffineTransform(
					matrix[0][0] / iw,
					matrix[0][1] / iw,
					-matrix[1][0] / ih,
					matrix[1][1] / ih,
					matrix[2][0] + matrix[1][0], matrix[2][1]);
		} else if (matrix[0][1] < 0 || matrix[1][0] < 0) {
			// Other negative off-diagonal terms: the image is first flipped vertically in unit
			// space, then the linear part is applied, and the translation is handled in adjx and
			// adjy.
			double[][] a = {
					{1.0f / iw, 0.0f, 0.0f},
					{0.0f, -1.0f / ih, 0},
					{0.0f, 1.0f / ih, 1.0f}
			};
			double[][] b = {{matrix[0][0], matrix[0][1], 0}, {matrix[1][0], matrix[1][1], 0}, {0, 0, 1}};
			double[][] d = Matrix.multiplyArrays(a, b);
			at = new AffineTransform(
					d[0][0], d[0][1],
					d[1][0], d[1][1],
					d[2][0], d[2][1]);
			// The x offset is pulled back by image height times the sheared term so the image
			// corner lands on the matrix origin.
			adjx = (float) (matrix[2][0] - (image.getHeight() * d[1][0]));
			adjy = (float) matrix[2][1];
			if ((!(matrix[0][0] < 0) || !(matrix[1][0] < 0) || !(matrix[0][1] > 0) || !(matrix[1][1] < 0))
					&& matrix[1][1] != 0) {
				adjy = (float) (adjy + matrix[1][1]);
			}
		} else if (matrix[0][0] * matrix[0][1] == 0 && matrix[1][1] * matrix[1][0] == 0
				&& matrix[0][1] > 0 && matrix[1][0] > 0) {
			double[][] a = {
					{-1.0f / iw, 0, 0},
					{0, 1.0f / ih, 0},
					{1.0f / iw, 0, 1.0f}
			};
			double[][] b = {{matrix[0][0], matrix[0][1], 0}, {matrix[1][0], matrix[1][1], 0}, {0, 0, 1}};
			double[][] d = Matrix.multiplyArrays(a, b);
			at = new AffineTransform(
					d[0][0], d[1][0],
					d[0][1], d[1][1],
					d[2][0], d[2][1]);
			adjx = (float) (matrix[2][0] - (image.getHeight() * d[0][1]));
			adjy = (float) matrix[2][1];
		} else if (matrix[1][1] != 0) {
			// Only reached when no earlier branch built a transform and m11 is non-zero.
			processCoords = true;
		}

		if (at == null) {
			at = new AffineTransform(
					matrix[0][0] / iw,
					matrix[0][1] / iw,
					matrix[1][0] / ih,
					matrix[1][1] / ih,
					matrix[2][0], matrix[2][1]);
		}

		// Example: matrix 200,0,0,100 at (50,60) with a 400x200 image gives scale 0.5,0.5. adjx =
		// 50, and adjy = 60 + 100 = 160 once the y scale is negated, so row 0 lands at y = 160 and
		// the last row at 60.
		if (processCoords) { // move the translation into the image position
			double[] s = new double[6];
			at.getMatrix(s);
			adjx = (float) (s[4] + (iw * s[1]));
			adjy = (float) (s[5] + (ih * s[3]));
			// When every term is positive except a negative m11, m01 is negated as well, keeping
			// the shear consistent with the flip.
			if (s[0] > 0 && s[1] > 0 && s[2] > 0 && s[3] < 0) {
				s[2] = -s[2];
			}
			s[3] = -s[3];

			s[4] = 0;
			s[5] = 0;

			at = new AffineTransform(s);
		}
		// l_mask: the image is a stencil mask; l_decode_zero: BlackIs1 as given, true when absent;
		// l_cs: its Filter is fax or JBIG2.
		boolean l_mask = false;
		boolean l_decode_zero = true;
		boolean l_cs = false;
		try {
			if (imgObj != null) {
				PdfObject obj;

				PdfBoolean imageMask = (PdfBoolean) imgObj.getResolved("ImageMask");
				l_mask = (imageMask != null && imageMask.getValue());

				// get decode parms
				if (imgObj.hasKey("DecodeParms")) {
					// BlackIs1 is read only when DecodeParms is a dictionary; an array form keeps
					// the default.
					obj = imgObj.getResolved("DecodeParms");

					if (obj instanceof PdfDictionary) {
						PdfBoolean blackIs1 = (PdfBoolean) ((PdfDictionary) obj).getResolved("BlackIs1");
						if (blackIs1 != null) {
							l_decode_zero = blackIs1.getValue();
						}
					}
				}

				// if image format is group4 etc, set flag
				String filter = String.valueOf(imgObj.getObject("Filter"));
				// The Filter entry is compared as a string, so a filter array does not match.
				if (filter.equals("CCITTFaxDecode") || filter.equals("JBIG2Decode")) {
					l_cs = true;
				}

			}
		} catch (Exception e) {
			Logger.logStackTrace(e);
		}

		// keep current composite
		Composite ct = ctx.graphics.getComposite();
		try {
			// 1 bit mask images are painted in XOR mode
			if (l_mask && l_cs) {
				// One-bit fax or JBIG2 masks are drawn in XOR mode against white when BlackIs1 is
				// true and against black otherwise.
				if (l_decode_zero) {
					ctx.graphics.setXORMode(Color.white);
				} else {
					ctx.graphics.setXORMode(Color.black);
				}
			}

            // The translation is applied to the graphics, and the transform is restored after
            // drawing, even after a drawing error.
            ctx.graphics.translate(adjx, adjy);
			if (!ctx.rasterized) {
				if (smooth) {
					// A 3x3 box blur with equal weights that sum to one, applied once below scale
					// 1.4 and twice below 0.8, along with quality and bilinear hints; at larger
					// scales the image is drawn unblurred.
					Kernel kernel = new Kernel(3, 3,
							new float[]{1f / 9f, 1f / 9f, 1f / 9f,
									1f / 9f, 1f / 9f, 1f / 9f,
									1f / 9f, 1f / 9f, 1f / 9f});
					ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
					if (ctx.scale < 1.4) { // small scales
						BufferedImage blurred = cop.filter(image, null);
						if (ctx.scale < 0.8) { // smaller than 80%
							image = cop.filter(blurred, null);
						} else {
							image = blurred;
						}
						ctx.graphics.setRenderingHint(
								RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						ctx.graphics.setRenderingHint(
								RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY);
						ctx.graphics.setRenderingHint(
								RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					}
				}
				ctx.graphics.drawImage(image, at, null);
			}
		} catch (java.lang.Exception e) {
			Logger.logStackTraceWithMessage(e, "error while processing image");
		}
		// Restoring the transform and composite undoes the translation and any XOR mode.
		ctx.graphics.setTransform(ag);

		ctx.graphics.setComposite(ct);
	}


	/**
	 * Renders a form XObject with its own matrix and resources, saving the caller's matrix and
	 * resources on the context stacks and restoring both afterwards.
	 */
	public void renderForm(PdfDictionary Form, PdfRenderContext ctx) throws ParseException {
		boolean isIdentity = true;
		float[] m = IDENTITY_MATRIX;

		// A Matrix that is not an array fails the whole form before any state is pushed.
		PdfObject oo = Form.getResolved("Matrix");
		if (oo != null) {
			if (!(oo instanceof PdfArray)) {
				throw new ParseException("type of form matrix isn't supported yet: " + PdfValue2.toPdfString(oo), 0);
			}
			m = ((PdfArray) oo).toFloatArray();
			isIdentity = Arrays.equals(m, IDENTITY_MATRIX);
		}

		Matrix ctm = ctx.currentState.getMatrix();
		// The matrix is pushed before any change so the pop at the end restores it whether or not
		// the form matrix was applied.
		ctx.matrixStack.push(ctm);

		if (oo != null && !isIdentity) { // the form matrix is only applied when it is not the identity
			float[][] formMatrix = {{m[0], m[1], 0.0f}, {m[2], m[3], 0.0f}, {m[4], m[5], 1.0f}};

			float[][] mExistingMatrix =
					{{(float) ctm.values[0][0], (float) ctm.values[0][1], (float) ctm.values[0][2]},
							{(float) ctm.values[1][0], (float) ctm.values[1][1], (float) ctm.values[1][2]},
							{(float) ctm.values[2][0], (float) ctm.values[2][1], (float) ctm.values[2][2]}};

			// The form matrix multiplies from the left, so form space is transformed first and
			// then through the existing matrix: a form matrix translating by (10,0) under a matrix
			// scaling by 2 moves content 20 units.
			float[][] fm = Matrix.multiplyFloats(formMatrix, mExistingMatrix);
			Matrix newMatrix = new Matrix(fm);
			ctx.currentState.setMatrix(newMatrix);
		}

		// Without its own Resources the form runs with the caller's resources; with them,
		// loadResources replaces ctx.resources until the pop.
		ctx.resourcesStack.push(ctx.resources);
		PdfDictionary resources = Form.getOfType("Resources", PdfDictionary.class);
		if (resources != null) {
			loadResources(Form.getOfType("Resources", PdfDictionary.class), ctx);
		}
		renderContentStream(Form.getDecodedStream(), ctx);

		ctx.currentState.setMatrix(ctx.matrixStack.pop());
		ctx.resources = ctx.resourcesStack.pop();
	}


	/**
	 * Parses the whole stream before executing anything. A parse error falls back to lenient
	 * parsing, and the first operator that throws one of the caught types stops the remaining
	 * operators, leaving what was already drawn.
	 */
	final void renderContentStream(byte[] commands, PdfRenderContext ctx) {
		// The parser needs the current colour spaces, which is why resources must be loaded before
		// this call.
		final ContentStreamParser p = new ContentStreamParser(commands, ctx.resources.getColorSpaces());
		List<Operator> ops;
		try {
			ops = p.parseOperators();
		} catch (PdfFormException e) {
			ops = p.parseLenient();
			Logger.logStackTraceWithMessage(e, "Error decoding content stream of page "+ctx.bitmapType+". Page will only be partially rendered");
		}

		for (int i = 0; i < ops.size(); i++) {
			final Operator op = ops.get(i);
			try {
				// Each operator gets its index and this renderer, through which it can call back
				// for forms, images and Type 3 content.
				op.execute(ctx, i, this);
			} catch (final ParseException | PdfFormException | PdfParseException | InvalidCommandException e) {
                Logger.logStackTrace(e);
                break;
			}
		}
	}

	/**
	 * Same parse-then-execute loop as renderContentStream, but with the Type 3 glyph operator set.
	 */
	public void renderType3Content(byte[] commands, PdfRenderContext ctx) {
		final ContentStreamParser p = new ContentStreamParser(commands, ctx.resources.getColorSpaces());
		List<Operator> parsedOps;
		try {
			parsedOps = p.parseType3Operators();
		} catch (PdfFormException e) {
			parsedOps = p.parseLenient();
			Logger.logStackTraceWithMessage(e, "Error decoding content stream of type 3 font. Page will only be partially rendered");
		}

		for (int op = 0; op < parsedOps.size(); op++) {
			final Operator operation = parsedOps.get(op);
			try {
				operation.execute(ctx, op, this);
			} catch (final ParseException | PdfFormException | PdfParseException | InvalidCommandException e) {
                Logger.logStackTrace(e);
                break;
			}
		}
	}

	/**
	 * Form matrix entries a b c d e f of the identity; a form whose Matrix equals it skips the
	 * multiplication.
	 */
	private static final float[] IDENTITY_MATRIX = {1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};


	/**
	 * Subtypes drawn in the second annotation pass; others are logged as unknown, except those
	 * handled earlier by name.
	 */
	private static final HashSet<String> SUPPORTED_ANNOTATION_SUBTYPES = new HashSet<>();

	static {
		// The conversion op is built once when the class loads and then discarded.
		new ColorConvertOp(GraphicsState.getRenderingHints());
		SUPPORTED_ANNOTATION_SUBTYPES.add("Text");
		SUPPORTED_ANNOTATION_SUBTYPES.add("FreeText");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Watermark");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Link");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Stamp");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Popup");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Caret");
		SUPPORTED_ANNOTATION_SUBTYPES.add("WJAnnot");
		SUPPORTED_ANNOTATION_SUBTYPES.add("StrikeOut");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Widget");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Circle");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Square");
		SUPPORTED_ANNOTATION_SUBTYPES.add("Line");
	}

	public PdfDocument getDocument() {
		return document;
	}

	/**
	 * Returns null when there is no document, without asking the document about the index.
	 */
	public PdfPage getPage(int index) {
		return null == document ? null : document.getPage(index);
	}

	/**
	 * Images are always flushed and the cache reset; the document is released only when this
	 * renderer created it.
	 */
	public void close() {
		clearImageCache();
		if (ownsDocument) {
			document.release();
		}
	}

	/**
	 * Frees cached images while keeping the document and the font table for further rendering.
	 */
	public void releaseImages() {
		clearImageCache();
	}

	/**
	 * Flushes every cached image and resets the size and full flag, so storing into the cache
	 * resumes afterwards.
	 */
	private final void clearImageCache() {
		for (Pair<BufferedImage, Boolean> p : imageMap.values()) {
			if (p.getFirst() != null) {
				p.getFirst().flush();
			}
		}
		imageMap.clear();
		cacheSize = 0;
		this.cacheFull = false;
	}

	/**
	 * Reports 0 pages when there is no document.
	 */
	public int getPageCount() {
		return null == document ? 0 : document.getPageCount();
	}

	/**
	 * Takes effect on the next page painted, for both annotation passes.
	 */
	public void setRenderAnnotations(boolean renderAnnotations) {
		this.renderAnnotations = renderAnnotations;
	}

}
