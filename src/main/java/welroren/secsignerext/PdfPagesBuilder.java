/*
 * Collects pages for a PdfDocumentBuilder, loading each one into the builder as it is added. build
 * then writes every page in insertion order and returns the built document.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PdfPagesBuilder
{
	public PdfPagesBuilder()
	{
		document = new PdfDocumentBuilder ();
		pages = new ArrayList <> ();
	}

	public PageWriter addPage()
	{
		return addPage ( 595, 842 ); // A4 dimensions at 72 points per inch.
	}

	public PageWriter addPage(final int width, final int height)
	{
		// The page index is the count before adding, so the first page gets 0.
		final PageWriter page = new PageWriter ( width, height, pages.size () );
		page.loadPage ( document );
		pages.add ( page );
		return page;
	}

	public PdfDocument build() throws ParseException, PdfException, IOException
	{
		for (final PageWriter page : pages)
			page.writePage ( this );
		return document.buildDocument ();
	}

	private PdfDocumentBuilder document;
	private List <PageWriter> pages;
}
