/*
 * Swing panel that shows the pages of a PDF document through a PdfPageRenderer: one page, two
 * pages side by side, or all pages stacked vertically in continuous mode. updateSize works out the
 * panel size for the current mode and zoom, and the setters for page, zoom and mode mark the
 * layout invalid so the next paint drops cached images. paintComponent routes each paint to
 * renderInThread on the Swing event thread. Single and two-page views are drawn into a
 * VolatileImage buffer, while continuous mode renders only the pages in the visible scroll range
 * into per-page images, which a background thread flushes when they are far from the current page.
 * The panel also prints each page onto an A4 sheet.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.text.ParseException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class PdfRendererPanel extends JPanel implements Printable, Pageable {

	private static final long serialVersionUID = -7144327572775943020L;

	private PdfPageRenderer pageProvider;

	/**
	 * Offscreen image for single and two-page views; releaseCache drops it so the next paint
	 * re-renders it.
	 */
	private VolatileImage volatileBuffer;
	/**
	 * Continuous-mode images indexed by page number, created lazily when a page first becomes
	 * visible.
	 */
	private BufferedImage[] pageImages;
	
	private boolean continuous; // continuous page flipping
	private boolean twoPage;
	
	private CacheCleanThread cacheThread;
	private boolean cacheActive = true;
	private boolean cachingEnabled;
	private boolean cacheCleaning=true;
	
	/**
	 * While false, the next renderInThread releases the cached images and revalidates the parent
	 * before drawing.
	 */
	private boolean layoutValid;
	/**
	 * Set after an OutOfMemoryError; from then on paintComponent paints only the background.
	 */
	private boolean renderFailed;
	
	/**
	 * Panel size in pixels from updateSize, also used as the size of the offscreen buffer.
	 */
	private int bufferWidth;
	private int bufferHeight;
	
	// related to GUI
	
	private float zoom = 1.0f;
	
	// related to current fileset (changes with set pdf)
	
	private int pageIndex;
	

    public PdfRendererPanel() {
    	// With a null document hasDocument is false, so painting only logs a warning.
    	loadDocument(null);
    }
	
    
	/**
	 * initial loading of document
	 * 
	 * @param fileBuffer
	 * @throws ParseException
	 * @throws PdfException 
	 */
	public PdfRendererPanel(byte[] fileBuffer) throws ParseException, PdfException {
		loadDocument(new PdfDocument(fileBuffer));
	}
	
	
	/**
	 * load new document
	 * 
	 * @param pdf
	 */
	private final void loadDocument(PdfDocument pdf) {
		
		if (pageProvider!=null) {
			// The previous renderer is closed before it is replaced; the cached images are left
			// for renderInThread to drop once layoutValid is false.
			pageProvider.close();
		}

		pageProvider = new PdfPageRenderer(pdf);
		// The cacheCleaning flag is what switches annotation rendering on the renderer;
		// setCacheCleaning does the same.
		pageProvider.setRenderAnnotations(cacheCleaning);
		
		setBackground(new Color(224, 223, 227));
		
	}
	

	/**
	 * Releases the current document and loads the given one.
	 * @param pdf a pdf-document
	 */
    public void setDocument(PdfDocument pdf) {

    	loadDocument(pdf);
    	
		pageIndex = 0;

		layoutValid = false;
		// Sizing uses page 0 at zoom 1; the goToPage call inside it throws
		// IndexOutOfBoundsException if the new document has no pages.
		updateSize(0, 1.0f, true);

    }

    
	public PdfDocument getDocument() {
		return pageProvider.getDocument();
	}
	
	
	private final void updateCacheThread() {
		
		// The cleaner runs only in continuous mode with caching active; a stopped thread is
		// replaced rather than restarted, since a Java Thread can only be started once.
		if (!continuous || !cacheActive) {
			if (cacheThread!=null) {
				cacheThread.stopCleaning();
				cacheThread = null;
			}
			return;
		}
		
		if (cacheThread==null) {
			cacheThread = new CacheCleanThread();
			cacheThread.setPriority(Thread.MIN_PRIORITY);
			cacheThread.start();
		}
		else if (!cacheThread.isRunning()) {
			cacheThread = new CacheCleanThread();
			cacheThread.setPriority(Thread.MIN_PRIORITY);
			cacheThread.start();
		}
		
	}
	
	
	private final void releaseCache() {
		
		if (volatileBuffer!=null) {
			volatileBuffer.flush();
			volatileBuffer = null;
		}
		
		if (pageImages!=null) {
			// The cleaner is stopped before the array it works on is emptied.
			if (cacheThread!=null) {
				cacheThread.stopCleaning();
				cacheThread = null;
			}
			for (int i=0; i<pageImages.length;i++) {
				if (pageImages[i]!=null) {
					pageImages[i].flush();
					pageImages[i]=null;
				}
			}
			pageImages = null;
		}
		
	}

	
	public int getPageIndex() {
		return pageIndex;
	}

	
	public void setPageIndex(int pageIndex) {
		goToPage(pageIndex, true);
	}
	
	
    private final void goToPage(int pageIndex, boolean forceRepaint) {

    	int pageNum = getNumberOfPages();
    	
		// sanity check
		if ((pageIndex<0) || (pageIndex>=pageNum))
			throw new IndexOutOfBoundsException("page index "+pageIndex+" is not betweeen 0 and "+(pageNum-1));

        // In continuous mode inside a scroll pane, this jumps the scroll bar to the page top: the
        // sum of the scaled heights of earlier pages plus a 20*zoom gap for each. At zoom 1 with
        // 842-point pages, index 2 gives 1684 + 40 = 1724.
        if (continuous && pageNum>1) {
        	Container parent = getParent();
        	if (parent!=null && parent instanceof JViewport) {
	        	Container grandParent = parent.getParent();
	        	if (grandParent instanceof JScrollPane) {
	        		JScrollPane jpane = (JScrollPane)grandParent;
	        		JScrollBar vBar = jpane.getVerticalScrollBar();
	        		int y=0;
					for (int i=0; i <pageIndex; i++)
						y += (int)(getPageData(i).getHeight()*zoom);
					vBar.setValue((int)(y+pageIndex*(20*zoom)));
	        	}
        	}
        }
        
        if (pageIndex!=this.pageIndex) {
        	this.pageIndex = pageIndex;
		
			// Without caching, the renderer's images are released on every page change.
			if (!cachingEnabled)
				pageProvider.releaseImages();
			
			layoutValid = false;
        	// Painting right away uses getGraphics, which can return null when the panel isn't
        	// displayable; renderInThread then only logs.
        	if (forceRepaint)
        		this.paintComponent(getGraphics());
        		
        }
        
    }
	
	
	private final void updateSize(int pageIndex, float zoom, boolean goTo) {
		
		float mWidth = 0;
		float mHeight = 0;

		final int pageAmount = getNumberOfPages();
		this.zoom = zoom;
		
		PdfPage currentPage = getPageData(pageIndex);
		if (currentPage==null) {
			Logger.logSevere("Could not find pdf documents page no "+(pageIndex+1));
			currentPage = getPageData(0);
		}
		
		if (goTo)
			goToPage(pageIndex,false);

		if (twoPage && pageAmount>1) {
			// If no next page comes back, the current page is counted twice. Width is both pages
			// plus a 20-unit gap, height is the taller page, all times zoom.
			PdfPage nextPage = getPageData(Math.min(pageIndex+1, getNumberOfPages()));
			if (nextPage==null) nextPage=currentPage;
			mWidth = (currentPage.getWidth()+nextPage.getWidth()+20)*this.zoom;
			mHeight = (Math.max(currentPage.getHeight(), nextPage.getHeight()))*this.zoom;
		}
		else if (continuous && pageAmount>1) {
			// Example for three 595x842 pages at zoom 1: width 595, height 3*842 plus two 20-pixel
			// gaps = 2566.
			for (int i=0;i<pageAmount;i++) {
				PdfPage nextPage = getPageData(i);
				mWidth = Math.max(nextPage.getWidth(), mWidth);
				mHeight += (int)(nextPage.getHeight()*zoom);
			}
			mWidth *= this.zoom;
			mHeight += 20*(pageAmount-1)*this.zoom;
		}
		else {
			mWidth = (currentPage.getWidth())*this.zoom;
			mHeight = (currentPage.getHeight())*this.zoom;
		}

		bufferWidth = (int)mWidth;
		bufferHeight = (int)mHeight;
		
        setSize(bufferWidth, bufferHeight);
        // Setting the preferred size lets an enclosing scroll pane size its scroll range to the
        // whole layout.
        setPreferredSize(new Dimension(bufferWidth, bufferHeight));

	}
	
	
	public PdfPage getPageData(int pageIndex) {
		return pageProvider.getPage(pageIndex);
	}
	
	/**
	 * Number of pages of the current document.
	 */
	@Override
	public int getNumberOfPages() {
		return pageProvider.getPageCount();
	}

	
	/**
	 * A4 page format used for printing.
	 */
	@Override
    public PageFormat getPageFormat(int pageIndex) {
        PageFormat pf = new PageFormat();
        Paper p = new Paper();
        // A4 in points (210x297 mm at 72 points per inch), the same for every page index.
        p.setSize(595.275590551181, 841.8897637795275); // DIN A4
        pf.setPaper(p);
        return pf;
    }


	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}


	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
        int result = NO_SUCH_PAGE;
		
		if ((pageIndex < 0) || (pageIndex >= getNumberOfPages()))
			return result;
		
		// With goTo true, this also moves the panel to the printed page.
		updateSize(pageIndex, zoom, true);
		result = PAGE_EXISTS;
        try {
			// A parse failure is only logged; the page still reports PAGE_EXISTS.
			pageProvider.paintPage((Graphics2D) g, pageIndex, zoom, true, true, true);
		} catch (ParseException e) {
			Logger.logWarning("Rendering for printing failed: "+e.getMessage());
			Logger.logStackTrace(e);
		}
        return result;
        
    }
	

	public void close() {
		
		pageProvider.close();
		releaseCache();
		
	}

	
	private class  CacheCleanThread extends Thread {

		private boolean running;
		private boolean started;

		public CacheCleanThread() {
			super();
			setName("PDFRenderer-CacheCleanThread");
		}
		
		
		@Override
		public synchronized void start() {
			
			// A second start is ignored instead of throwing IllegalThreadStateException.
			if (started)
				return;
			
			running = true;
			started = true;
			super.start();

		}

		
		public void stopCleaning() {
			running = false;
		}

		
		public boolean isRunning() {
			return running;
		}
		
		
		@Override
		public void run() {
			
			while(running) {

				if (continuous && cacheActive) {
					
					int pageNum = getNumberOfPages();
					// Cleaning is skipped while the array doesn't match the document's page count.
					if (pageImages!=null && pageNum==pageImages.length) {
						// Pages further than keep from the current page are flushed, and keep
						// shrinks as zoom grows. Example: zoom 0.5 gives keep 16, so at page 20
						// images 0 to 3 and 36 onward are flushed. Above zoom 8, keep is 0 and
						// every cached image goes, the current one included.
						int keep = Math.min((int)(8/zoom), 50);
						int min = 0;
						int max = pageNum;
						int realMin = pageIndex-keep;
						int realMax = pageIndex+keep;
						for (int i=min; i<realMin; i++) {
							if (pageImages[i]!=null) {
								pageImages[i].flush();
								pageImages[i]=null;
							}
						}
						for (int i=realMax; i<max; i++) {
							if (pageImages[i]!=null) {
								pageImages[i].flush();
								pageImages[i]=null;
							}
						}
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					
				}
				// The loop ends once continuous mode or caching is switched off; isRunning then
				// reports false, and updateCacheThread creates a new thread.
				running = running && continuous && cacheActive;
				
			}
			started = true;
			
		}

	}


	@Override
	protected void paintComponent(final Graphics g) {

		if (renderFailed) {
			super.paintComponent(g);
			return;
		}

		// Rendering always happens on the event thread; calls from other threads are queued with
		// the same Graphics object.
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				renderInThread(g);
			}
			catch(OutOfMemoryError e) {
				if (Logger.getInstance().getMaxLogType()>=50)
					Logger.logStackTrace(e);
				renderFailed = true;
				// The Thread object is used only as a Runnable: invokeLater runs it on the event
				// thread to refresh the parent and show a catalog error message.
				Thread checkLater = new Thread(()->{
					validate();
					getParent().repaint();
					JOptionPane.showMessageDialog(getParent(), ErrorCatalog.getMessage(10600028));
	        	});
				SwingUtilities.invokeLater(checkLater);
			}
		}
		else {
			Runnable threadWrap = ()->{ 
				try {
					renderInThread(g);
				}
				catch(OutOfMemoryError e) {
					if (Logger.getInstance().getMaxLogType()>=50)
						Logger.logStackTrace(e);
					renderFailed = true;
					Thread checkLater = new Thread(()->{
						validate();
						getParent().repaint();
						JOptionPane.showMessageDialog(getParent(), ErrorCatalog.getMessage(10600028));
		        	});
					SwingUtilities.invokeLater(checkLater);
				}
			};
			SwingUtilities.invokeLater(threadWrap);
		}

	}

	
	private final void renderBuffer(int width, int height) {
		
		// Repeats until the VolatileImage keeps its contents through a whole render, as the
		// VolatileImage API requires.
		do {
			int returnCode = volatileBuffer.validate(getGraphicsConfiguration());
			if (returnCode==VolatileImage.IMAGE_INCOMPATIBLE) {
				volatileBuffer = createVolatileImage(width, height);
			}
			Graphics2D g2 = volatileBuffer.createGraphics();
			g2.setColor(Color.white);
			g2.fillRect(0, 0, width, height);
			try {
				if (!twoPage || getNumberOfPages()<=1) {
					pageProvider.paintPage(g2, pageIndex, zoom, false, true, false);
				}
				else {
					boolean first = true;
					int index = pageIndex;
					float mHeight=0, mWidth=0;
					// Renders pageIndex and the next page side by side, setting this.pageIndex to
					// each in turn and restoring it afterwards. A 20-pixel background strip
					// separates the pages, and a missing second page is covered with background in
					// the first page's size.
					for (int i=pageIndex; i<index+2; i++) {
						this.pageIndex = i;
						PdfPage page = null;
						if (i>-1 && i<getNumberOfPages())
							page = getPageData(i);
						if (page!=null) {
							mWidth = page.getWidth();
							mHeight = page.getHeight();
							pageProvider.paintPage(g2, i, zoom, false, first, false);
							g2.translate(mWidth, 0);
							g2.setColor(getBackground());
							g2.fillRect(0, 0, 20, (int)(mHeight));
							g2.translate(20, 0);
						}
						else {
							g2.setColor(this.getBackground());
							g2.fillRect(0, 0, (int)(mWidth), (int)(mHeight));
						}
						first = false;
					}
					this.pageIndex = index;
				}
			} catch (ParseException e) {
				Logger.logError(e.getMessage());
			}
			g2.dispose();
		} while(volatileBuffer.contentsLost());

	}
	
	
	protected void renderInThread(Graphics g) {

		if (g==null) {
			Logger.logWarning("PDFRendererPanel.renderInThread was called with null graphics.");
			return;
		}
		if (!hasDocument()) {
			Logger.logWarning("PDFRendererPanel.renderInThread was called with null PDF-doc.");
			return;
		}
		
		// Cached images are released on the first paint after any page, zoom, mode or document
		// change.
		if (!layoutValid) {
			releaseCache();
			Container parent = this.getParent();
			parent.validate();
			layoutValid = true;
		}
		
		super.paintComponent(g);
		
		// Child components are removed on every paint.
		this.removeAll();

	    g.setColor(getBackground());

	    if (!hasDocument())
	    	return;
	    
		int pageNum = getNumberOfPages();

		if (continuous && pageNum>1) {
			
			if (pageImages==null) {
				pageImages = new BufferedImage[pageNum];
			}
			
			updateCacheThread();
		    
		    Container parent = this.getParent();
	    	// The visible range runs from the scroll bar value to that value plus the viewport
	    	// height, in panel pixels; outside a scroll pane it starts at 0.
	    	int height = (int)parent.getBounds().getHeight();
		    int cacheStart = 0;

	    	if (parent instanceof JViewport) {

		    	Container grandParent = parent.getParent();
		        if (grandParent instanceof JScrollPane) {
		    		JScrollPane jpane = (JScrollPane) grandParent;
		    		JScrollBar vBar = jpane.getVerticalScrollBar();
		    		cacheStart = vBar.getValue();
		    	}
		    }
	    	int cacheEnd = cacheStart+height;
	    	
	    	int max = 0;
	    	
	    	// render the visible pages, caching them as images
		    int pageOffset = 0;
		    int offset = 0;
		    int pageIndex = 0;
			for (int i=0; i<pageNum; i++) {
				PdfPage currentPage = getPageData(i);
				boolean render = false;
				
				int pHeight = (int)(currentPage.getHeight()*zoom);
				int pWidth = (int)(currentPage.getWidth()*zoom);
				
			    // Tracks the page in the middle of the view: the last page whose predecessor ends
			    // above the view's centre. Example: with 842-pixel pages, 20-pixel gaps and a view
			    // from 900 with height 600, the centre 1200 is past page 0's end at 842 but not
			    // page 1's end at 1704, so page 1 is current.
			    if (cacheStart+height/2>max)
			    	pageIndex = i;
				
				max = pageOffset+pHeight;
				// A page is drawn when it holds the top edge of the view, lies wholly inside it,
				// or holds the bottom edge.
				if (pageOffset<=cacheStart && cacheStart < max)
					render = true;
				else if (cacheStart<pageOffset && cacheEnd>max)
					render = true;
				else if (pageOffset<cacheEnd && cacheEnd < max)
					render = true;
				if (render) {
					// Each page is rendered once at the current zoom and reused until releaseCache
					// or the cleaner thread flushes it; a render failure leaves a white image in
					// the cache.
					if (pageImages[i]==null) {
						pageImages[i] = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
						Graphics2D g2 = pageImages[i].createGraphics();
						g2.setColor(Color.white);
						g2.fillRect(0, 0, pWidth, pHeight);
						try {
							pageProvider.paintPage(g2, i, zoom, false, true, false);
						}
						catch(Exception e) {
							Logger.logWarning("couldn't render pdf page "+i);
						}
						g2.dispose();
					}
					if (pageImages[i]!=null)
						g.drawImage(pageImages[i], 0, pageOffset, this);
					g.setColor(getBackground());
					g.fillRect(0, max, pWidth, (int)(20*zoom));
				}
				// The loop stops early only when one page covers the whole view, from above its
				// top to below its bottom.
				if (pageOffset>cacheStart || cacheEnd>=max)
					offset += pHeight + (int)(20*zoom);
				else
					break;
				pageOffset = offset;
			}
		
			// Stored directly, not through goToPage, so scrolling doesn't move the scroll bar
			// again.
			this.pageIndex = pageIndex;
			
		}
		
		else {
			
			// Buffers are used only below 5000x6000 pixels; larger layouts are painted straight
			// into the given Graphics.
			if (bufferWidth<5000 && bufferHeight<6000) {
				do {
					// A missing buffer is treated as incompatible. IMAGE_OK reuses the existing
					// buffer content, RESTORED re-renders into it, and INCOMPATIBLE recomputes the
					// size and builds a new buffer.
					int status = volatileBuffer==null ? VolatileImage.IMAGE_INCOMPATIBLE : 
						volatileBuffer.validate(getGraphicsConfiguration());
					if (status==VolatileImage.IMAGE_RESTORED || 
							status==VolatileImage.IMAGE_INCOMPATIBLE) {
						if (status==VolatileImage.IMAGE_RESTORED) {
							renderBuffer(bufferWidth, bufferHeight);
						}
						else if (status==VolatileImage.IMAGE_INCOMPATIBLE) {
							updateSize(pageIndex, zoom, false);
							if (bufferWidth<1 || bufferHeight <1) {
								Logger.logWarning("Image size too small to paint.");
								return;
							}
							volatileBuffer = createVolatileImage(bufferWidth, bufferHeight);
							renderBuffer(bufferWidth, bufferHeight);
						}
					}
					g.drawImage(volatileBuffer, 0, 0, this);
				}
				while (volatileBuffer.contentsLost());
			}
			else {
				try {
					pageProvider.paintPage((Graphics2D) g, pageIndex, zoom, false, true, false);
				}
				catch (Exception e) {
					Logger.logStackTrace(e);
				}
			}
		
		}
		
		Component[] children = getComponents();
		if (children!=null)
			for(Component child : children) {
				child.update(null);
			}
		
	}
	
	
	private final boolean hasDocument() {
		return pageProvider.getDocument()!=null;
	}
	

	public void setZoom(float zoom) {

		// A zero or negative zoom is ignored.
		if (zoom > 0) {
            this.zoom = zoom;
			layoutValid = false;
            updateSize(pageIndex, this.zoom, false);
        }

	}


	public float getZoom() {
		return zoom;
	}

	
    public void setTwoPageMode(boolean twoPageMode) {
    	
    	// Two-page and continuous modes exclude each other; switching repaints immediately.
    	if (this.twoPage!=twoPageMode) {
	    	this.twoPage = twoPageMode;
	    	if (this.twoPage)
	    		this.continuous = false;
			layoutValid = false;
	    	paintComponent(getGraphics());
    	}
    	
    }

    
    /**
     * Besides switching the mode, this starts or stops the cache cleaner.
     */
    public void setContinuous(boolean continuous) {
    	
    	if (this.continuous!=continuous) {
	    	this.continuous = continuous;
	    	if (this.continuous)
	    		this.twoPage = false;
			updateCacheThread();
			layoutValid = false;
	    	paintComponent(getGraphics());
    	}
    	
    }

    
    /**
     * When false, goToPage releases the renderer's images on every page change.
     */
    public void setCaching(boolean caching) {
    	this.cachingEnabled = caching;
    }

    
    public void setCacheCleaning(boolean cache) {
    	this.cacheCleaning = cache;
		pageProvider.setRenderAnnotations(cache);
    }
    
    	
}
