/*
 * Shows one PDF page scaled to fit a box given by the caller, and overlays a rectangle for a
 * signature frame that the user drags with the mouse. The constructor sizes the frame and calls
 * updateLayout, which fits the page, sets the zoom and re-places the frame by its relative
 * position; the page navigation methods also end in updateLayout. The inner listener moves the
 * frame through moveAnnotation only while it stays inside the displayed page. renderInThread draws
 * the frame over the page, and encodePosition turns its top-left corner into a page index plus x
 * and y percentages.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.ParseException;

import welroren.pdf.PDFAnnotationDataItem;

public class AnnotationPositionPanel extends PdfRendererPanel  {

	private static final long serialVersionUID = 2703498316017798095L;
	
    /**
     * Top-left corner of the frame in panel pixels, shared by drawing, dragging and encoding.
     */
    private float offsetX = 10;
    private float offsetY = 10;
	
	/**
	 * Frame size in unscaled page units, margins on both sides included; it is multiplied by the
	 * zoom wherever it is drawn or bounds-checked.
	 */
	private float annotationWidth;
	private float annotationHeight;
	
	/**
	 * The box the page must fit into, taken from the constructor arguments.
	 */
	private float availableWidth;
	private float availableHeight;
	/**
	 * Size of the page as displayed, in pixels; set by updateLayout and used as the drag bounds
	 * and as the percentage base.
	 */
	private float pageWidth;
	private float pageHeight;
	
	private float scale;
	

    /**
     * Uses mouse-dragging to position signature frames
     * @param pdf  a valid PDF-buffer
     * @param pageWidth  the available width for displaying the page
     * @param pageHeight  the available height for displaying the page
     * @param sigWidth  the default signature width
     * @param sigHeight  the default signature height
     * @param margin  the margin applied to the signature widget
     * @throws ParseException
     * @throws PdfException
     */
    public AnnotationPositionPanel(byte[] pdf, int pageWidth, int pageHeight, int sigWidth, int sigHeight, int margin) 
    			throws ParseException, PdfException {
    	
    	super(pdf);
    	
    	setBackground(Color.DARK_GRAY);
    	DragListener dl = new DragListener();
    	addMouseListener(dl);
    	addMouseMotionListener(dl);
    	
    	// Negative margins count as zero, and each side gets the same margin, so a 150x60
    	// signature with margin 5 gives a 160x70 frame.
    	margin = Math.max(margin, 0);
    	int[] margins = {margin, margin, margin, margin};
 
    	this.annotationWidth = sigWidth+margins[0]+margins[2];
    	this.annotationHeight = sigHeight+margins[1]+margins[3];
    	this.availableWidth = pageWidth;
    	this.availableHeight = pageHeight;
		
		// A frame narrower or lower than one unit is rejected, for example sigWidth 0 with margin
		// 0.
		if (this.annotationWidth<1 || this.annotationHeight<1)
			throw new ParseException("Width or height missing for annotation.", 0);
	
		updateLayout();
    	
    }

    
	private final void updateLayout() {
		
		PdfPage page = getPageData(getPageIndex());
		
        float width = page.getWidth();
        float height = page.getHeight();
		// A page without area would give an infinite scale, so the layout is left as it was.
		if (width*height==0)
			return;
		
		// Fit-to-box scale used for both axes: a 595x842 page in a 300x400 box gives min(0.504,
		// 0.475) = 0.475.
		scale = Math.min(availableWidth/width, availableHeight/height);
		setZoom(scale);
		
		width *= scale;
		height *= scale;
		
		// The percentages are taken against the old displayed size before it is replaced, so the
		// frame keeps its relative spot when the page size changes.
		int percentX = Math.min(99, Math.round(100*offsetX/this.pageWidth));
		int percentY = Math.min(99, Math.round(100*offsetY/this.pageHeight));

		this.pageWidth = Math.min(availableWidth, width);
		this.pageHeight = Math.min(availableHeight, height);
		
		setPositionPercent(percentX, percentY);
 
		repaint();
		
	}


	/**
	 * Continuous mode is never passed to the superclass, so the panel stays in single page view; a
	 * request to turn it on is only logged.
	 */
	@Override
	public void setContinuous(boolean continuous) {
		
		if (continuous)
			Logger.logError("Continuous viewing not supported for annotation positioning.");
		
	}


	@Override
	protected void renderInThread(Graphics g) {
		
		super.renderInThread(g);

		if (g==null)
			return;
		
		// The frame is scaled by the current zoom, which updateLayout set to the fit scale.
		float zoom = getZoom();
		
		int width = (int)(zoom*annotationWidth);
		int height = (int)(zoom*annotationHeight);
		
		float[] sigColor = PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR;
		Color c = new Color(sigColor[0], sigColor[1], sigColor[2]);
		g.setColor(c);
		g.fillRect((int)offsetX, (int)offsetY, width, height);
		g.setColor(c.darker());
		g.drawRect((int)offsetX, (int)offsetY, width, height);
		
	}
    
	
	private class DragListener implements MouseMotionListener, MouseListener {

		/**
		 * Pointer position last accepted; each delta is measured from it.
		 */
		private int x;
		private int y;
		
		@Override
		public void mouseClicked(MouseEvent e) {
			//nothing
		}

		@Override
		public void mousePressed(MouseEvent e) {
			x = e.getX();
			y = e.getY();
		}


		/**
		 * Applies the same bounds check as mouseDragged to the final pointer position.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {

			int dragX = 0;
			int dragY = 0;

			int absX = e.getX();
			int absY = e.getY();
			
			float newOffsetX = offsetX+(absX-x);
			float newOffsetY = offsetY+(absY-y);
			
			float zoom = getZoom();
			float actualAWidth = zoom*annotationWidth;
			float actualAHeight = zoom*annotationHeight;
			
			if (newOffsetX>0 && newOffsetX+actualAWidth<pageWidth) {
				dragX = absX-x;
				this.x = absX;
			}
			
			if (newOffsetY>0 && newOffsetY+actualAHeight<pageHeight) {
				dragY = absY-y;
				this.y = absY;
			}
			
			moveAnnotation(dragX, dragY);
	
			
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {

			int dragX = 0;
			int dragY = 0;

			int absX = e.getX();
			int absY = e.getY();
			
			// Example: offsetX 10, anchor 100, pointer 130, zoom 0.5, frame width 200, page width
			// 300 give a new offset of 40 and a right edge of 140 < 300, so dragX is 30 and the
			// anchor moves to 130.
			float newOffsetX = offsetX+(absX-x);
			float newOffsetY = offsetY+(absY-y);
			
			float zoom = getZoom();
			float actualAWidth = zoom*annotationWidth;
			float actualAHeight = zoom*annotationHeight;
			
			// Each axis is checked on its own; a rejected axis keeps its old anchor, so movement
			// there accumulates until the pointer reaches a position where the frame fits strictly
			// inside the page.
			if ((newOffsetX>0) && (newOffsetX+actualAWidth<pageWidth)) {
				dragX = absX-x;
				this.x = absX;
			}
			
			if (newOffsetY>0 && newOffsetY+actualAHeight<pageHeight) {
				dragY = absY-y;
				this.y = absY;
			}
			
			moveAnnotation(dragX, dragY);
			
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			//nothing
		}

		@Override
		public void mouseExited(MouseEvent e) {
			//nothing
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
			//nothing
		}

	}


	/**
	 * Adds an already bounds-checked delta in pixels and repaints; it does no checks of its own.
	 */
	protected void moveAnnotation(int dragX, int dragY) {
		
		this.offsetX += dragX;
		this.offsetY += dragY;
		
		repaint();
		
	}
	
	
    /**
     * Encodes the position chosen by the user.
     * @param pageIndex the page index
     * @return an encoded position: page index, followed by two digits x and two digits y
     */
    public int encodePosition(int pageIndex) {
    	
		// Example: page index 2, offsetX 150 of width 300 gives 50, offsetY 30 of height 400 gives
		// round(7.5) = 8, so the result is 2*10000 + 50*100 + 8 = 25008. Percentages are capped at
		// 99 so each fits in two digits.
		int yP = Math.min(99, Math.round(100*offsetY/pageHeight));
		int xP = Math.min(99, Math.round(100*offsetX/pageWidth));
    	
    	return pageIndex*10000+xP*100+yP;
    	
    }
    
    
	/**
	 * Percentages are clamped to 0..99 and mapped onto the displayed page; if the frame would then
	 * cross the right or bottom edge, it is pulled back to end 10 pixels inside that edge.
	 */
	public void setPositionPercent(int x, int y) {
		
		x = Math.max(0, Math.min(99, x));
		y = Math.max(0, Math.min(99, y));
		
		this.offsetX = pageWidth*x/100f;
		this.offsetY = pageHeight*y/100f;
		
		if (offsetX+scale*annotationWidth>pageWidth)
			offsetX = (int)(pageWidth-(10+scale*annotationWidth));
		
		if (offsetY+scale*annotationHeight>pageHeight)
			offsetY = (int)(pageHeight-(10+scale*annotationHeight));
		
	}
	
	
    public int firstPage() {
		// Each navigation method calls updateLayout after changing the page, so the new page is
		// refitted and the frame is re-placed; each returns the resulting index.
		this.setPageIndex(0);
		updateLayout();
		return this.getPageIndex();
	}
	
	
	public int previousPage() {
		
		int index = this.getPageIndex();
		if (index>0) {
			this.setPageIndex(index-1);
			updateLayout();
		}
		return this.getPageIndex();
		
	}

	
	public int nextPage() {
		
		int index = this.getPageIndex();
		if (index<this.getNumberOfPages()-1) {
			this.setPageIndex(index+1);
			updateLayout();
		}
		return this.getPageIndex();
		
	}
	
	
	/**
	 * With no pages this passes -1, which setPageIndex rejects with an IndexOutOfBoundsException.
	 */
	public int lastPage() {
		this.setPageIndex(this.getNumberOfPages()-1);
		updateLayout();
		return this.getPageIndex();
	}
	
	
	/**
	 * Out-of-range indexes are clamped to the first or last page rather than passed to
	 * setPageIndex, which would throw.
	 */
	public int gotoPage(int pageIndex) {
		
		if (pageIndex<0)
			firstPage();
		else if (pageIndex>this.getNumberOfPages()-1)
			lastPage();
		else
			this.setPageIndex(pageIndex);
		
		updateLayout();
		return this.getPageIndex();
		
	}
	
}
