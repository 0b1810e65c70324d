/*
 * Carries the per-page state of one PDF rendering run. createContext sizes an RGB canvas from the
 * page size and scale, optionally capping its resolution, and wraps its Graphics2D in a new
 * context. While content is drawn, pushState and popState save and restore copies of the graphics
 * state, and translate and getCombinedMatrix combine the text, base and state matrices. The fill
 * and glyph methods forward to a PageTextIndex only after initRaster has created one. takeRaster
 * hands out that index and then calls release, which drops the held objects.
 */
package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the state used while rendering a PDF page: graphics, clip,
 * graphics state stack and matrices. After use, release() sets the
 * held elements to null.
 */
public class PdfRenderContext {
	
	public PdfPage page;
	/**
	 * Current graphics state; pushState stores copies of it and popState replaces it.
	 */
	GraphicsState currentState;
	private PathBuilder textState = new PathBuilder();
	
	public Graphics2D graphics;
	/**
	 * Clip captured by saveClip and restored by setClip(null).
	 */
	private Shape savedClip;
	public Shape clip;
	
	public PageTextIndex rasterizer;
	/**
	 * Set by initRaster; while true, popState leaves the Graphics2D clip untouched.
	 */
	public boolean rasterized;
	public ImageCache<Pair<BufferedImage,Boolean>> imageSlot;
	
	final float scale;
	final int bitmapType;
	
	public Deque<String> textStrings = new LinkedList<>();
	public Deque<String> pendingTexts = new LinkedList<>();
	private Deque<GraphicsState> graphicsStateStack = new ArrayDeque<>();
    Deque<Matrix> matrixStack = new LinkedList<>();
	public Set<String> fontNames = new HashSet<String>();
	/**
	 * Text matrix used as the first factor of getCombinedMatrix.
	 */
	public double[][] textMatrix = {
			{0.0,0.0,0.0},
			{0.0,0.0,0.0},
			{0.0,0.0,1.0}
	};
	/**
	 * Scratch matrix for translate; only its third row is rewritten, so values from the previous
	 * call persist until overwritten.
	 */
	public double[][] transformMatrix = {
			{1.0,0.0,0.0},
			{0.0,1.0,0.0},
			{0.0,0.0,1.0}
	};
    
	Deque<PdfResources> resourcesStack = new LinkedList<>();
	public PdfResources resources;
	
	/**
	 * Flag exposed through isClipping and setClipping; this class only stores it.
	 */
	private boolean clipPending;
	private Matrix baseMatrix = Matrix.identity(3);
	private Matrix renderMatrix = Matrix.identity(3);
	private double lineWidth;

    /**
     * Sets the base matrix.
     * @param ctm matrix
     */
    public void setBaseMatrix(Matrix ctm) {
		this.baseMatrix = ctm;
	}


	public Matrix getRenderMatrix() {
		return renderMatrix;
	}


	public PathBuilder getTextState() {
		return textState;
	}

	public void setTextState(PathBuilder textState) {
		this.textState = textState;
	}

	
	public GraphicsState getGraphicsState() {
		return currentState;
	}


	public void setRenderMatrix(Matrix renderMatrix) {
		this.renderMatrix = renderMatrix;
	}

	
	public boolean isClipping() {
		return clipPending;
	}


	final void setClipping(boolean clipping) {
		this.clipPending = clipping;
	}


	
	
	PdfRenderContext(Graphics2D graphics, int bitmapType, float scale, PdfPage page) {
		this.graphics = graphics; this.bitmapType = bitmapType; this.scale = scale;
		this.page = page;
		currentState = new GraphicsState();
	}

	/**
	 * After this the context can't draw: graphics, page and state are null, so calls such as
	 * pageRotation or pushState throw NullPointerException.
	 */
	final void release() {
		this.currentState = null;
		graphicsStateStack = CollectionUtils.clearAll(graphicsStateStack);
		textStrings= CollectionUtils.clearAll(textStrings);
		pendingTexts = CollectionUtils.clearAll(pendingTexts);
		matrixStack = CollectionUtils.clearAll(matrixStack);
		fontNames = CollectionUtils.clearAll(fontNames);
		textState = null;
		graphics = null; savedClip = null; rasterizer = null;
		page = null;
	}
	
	final PageTextIndex takeRaster() {
		// The reference is read first because release sets the rasterizer field to null.
		PageTextIndex raster = rasterizer;
		release(); return raster;
	}

	final int rasterWidth() {
		return computeWidth(page, scale);
	}

	final int rasterHeight() {
		return computeHeight(page, scale);
	}
	
	final int pageRotation() {
		return page.getRotation();
	}

	/**
	 * The index is sized like the canvas: page width and height times scale, truncated.
	 */
	final void initRaster() {
		rasterizer = new PageTextIndex(bitmapType, rasterWidth(), rasterHeight());
		rasterized = true;
	}
	
	public void fillShape(Shape shape) {
		// Drawing calls are ignored until initRaster has run, and again after release.
		if (rasterizer==null) return;
		rasterizer.addRegion(graphics, shape);
	}
	
	public void drawGlyphs(@NotNull PdfFontImpl font) {
		if (rasterizer==null)
			return;
		rasterizer.addTextRun(font);
	}
	
	public void fillShapeWithStyle(Shape shape, GlyphInfo style) {
		if (rasterizer==null) return;
		rasterizer.addGlyph(graphics, shape, style);
	}

	final void saveClip() {
		this.savedClip = graphics.getClip();
	}
	
	/**
	 * A null area restores the clip taken by saveClip; if saveClip was never called, that value is
	 * null, which removes clipping from the Graphics2D.
	 */
	public void setClip(Area clip) {
		if (clip!=null)
			graphics.setClip(clip);
		else
			graphics.setClip(savedClip);
	}
	
	final PdfObject lookupObject(PdfValue2 ref) throws ParseException {
		return page.resolve(ref);
	}

	static  Pair<PdfRenderContext,BufferedImage> createContext(
		int bitmapType, float scale, boolean capReso, PdfPage page)
	{
		// Negative sizes are raised to zero; a zero width or height, for example from a null page,
		// makes the BufferedImage constructor throw IllegalArgumentException.
		int width = Math.max(0, computeWidth(page, scale));
		int height = Math.max(0, computeHeight(page, scale));
		if (capReso) {
			// limit the shorter side of the image to 1785 pixels
			boolean lime = width>height;
			// Example: a 595x842 page at scale 4 gives 2380x3368; width is the shorter side and
			// exceeds 1785, so the factor is 1785/2380 = 0.75, giving 1785x2526 and scale 3.
			if (lime&&height>1785.0f || !lime&&width>1785.0f) {
				float durchmesser = lime ? 1785.0f/((float)height) : 1785.0f/((float)width);
				width = (int)(width*durchmesser);
				height = (int)(height*durchmesser);
				// The scale shrinks with the image, so content drawn through the context still
				// fills the smaller canvas.
				scale *= durchmesser;
			}
		}
		// The canvas is always RGB; bitmapType only reaches the context and the raster index.
		BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		return Pair.of(new PdfRenderContext(canvas.createGraphics(), bitmapType, scale, page), canvas);
	}

	private static int computeWidth(PdfPage page, float scale) {
		if (page==null)
			return 0;
		return (int)(page.getWidth()*scale);
	}

	private static int computeHeight(PdfPage page, float scale) {
		if (page==null)
			return 0;
		return (int)(page.getHeight()*scale);
	}

	public PdfDictionary getResourceDict() throws ParseException {
		return page.getCatalog();
	}

	public void pushState() {
        // A copy is pushed so later changes to the current state don't alter the saved one.
        graphicsStateStack.push(currentState.copy());
    }

    public void popState() {
        // An unbalanced pop is logged and the current state is kept.
        if (graphicsStateStack.isEmpty()) {
			Logger.logWarning("Graphic state stack is empty.");
            return;
        }
        currentState = graphicsStateStack.pop();
		// Restores the clip of the popped state on the Graphics2D, unless drawing goes to the
		// raster index.
		if (!rasterized)
			setClip(currentState.getEffectiveClip());
    }

    public void translate(double cm4, double cm5) {
		// The offset goes into the third row, the row-vector form of an affine matrix, and is
		// multiplied in front of the base matrix, so it applies before the transforms already held
		// there.
		transformMatrix[2][0] = cm4;
		transformMatrix[2][1] = cm5;
		setBaseMatrix(Matrix.multiply(new Matrix(transformMatrix), baseMatrix));
    }

    
    public Matrix getCombinedMatrix() {
		// The order is text matrix, then base matrix, then current state matrix; matrix products
		// don't commute, so swapping them changes the result.
		return Matrix.multiplyAll(new Matrix[]{new Matrix(textMatrix), baseMatrix, currentState.getMatrix()});
	}

    public double getLineWidth() {
		return lineWidth;
	}

    public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}
    
}
