/*
 * Creates an in-memory PDF from a TableContent. It builds the trailer, catalog, info dictionary
 * and page tree, then lays table rows out top-down into page content streams, starting a new page
 * whenever a row would cross the bottom margin. All pages share one resources dictionary, whose
 * three fonts are registered after layout. The finished objects are serialized and parsed again,
 * so the caller receives a PdfDocument read from its own bytes.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a PDF document including a given table of text cells.
 */
public class TableDocumentBuilder
{

	public static final PdfDocument createTableDocument(final TableContent tableContent)
			throws IOException, ParseException, PdfException
	{
		// Uses a gap of 5 points between lines and between rows.
		return createTableDocument ( tableContent, 5 );
	}

	public static final PdfDocument createTableDocument(final TableContent tableContent, final int interLineDistance)
			throws IOException, ParseException, PdfException
	{
		return createTableDocument ( tableContent, Collections.emptyMap (), interLineDistance );
	}

	public static final PdfDocument createTableDocument(final TableContent tableContent,
			@NotNull final Map <String, String> additionalDocumentInfoMap, final int interLineDistance)
			throws IOException, ParseException, PdfException
	{
		// A null map fails at once; an empty map adds no extra info entries.
		Objects.requireNonNull ( additionalDocumentInfoMap, "additionalDocumentInfoMap cannot be null" );
		final PdfDocument target = new PdfDocument ();
		final PdfDictionary trailer = new PdfDictionary ( target );
		final PdfDictionary root = new PdfDictionary ( target );
		final PdfDictionary documentInfo = new PdfDictionary ( target );
		final PdfDictionary pages = new PdfDictionary ( target );
		final PdfDictionary mainResources = new PdfDictionary ( target );
		final PdfDictionary mainFontDictionary = new PdfDictionary ( target );

		// Generate these IDs once per document.
		final byte [] guid = PdfDocumentBuilder.generateDocumentId ();

		// Root reference / Root-Verweis
		trailer.putEntry ( PdfName.ROOT, target.toSignatureField ( root ) );

		// Info-Directory / Info-Verzeichnis
		trailer.putEntry ( PdfName.INFO, target.toSignatureField ( documentInfo ) );

		// References ID / Referenz-ID
		trailer.putEntry ( PdfName.ID, new PdfArray ( new byte [][] { guid, guid } ) );

		// Root directory for PDF entry types / Wurzelverzeichnis für PDF-Eintragstypen
		root.putEntry ( PdfName.TYPE, PdfName.CATALOG );

		// Page tree directory / Verzeichnis für Seiten
		root.putEntry ( PdfName.PAGES, target.toSignatureField ( pages ) );

		// Document info / Dokumenteigenschaften
		documentInfo.putEntry ( PdfName.CREATOR, new LiteralString ( "Sample PDF Converter" ) );
		documentInfo.putEntry ( PdfName.PRODUCER, new LiteralString ( "Sample PDF Converter" ) );
		final Date now = new Date ();
		documentInfo.putEntry ( PdfName.CREATION_DATE, PdfDateParser.toPdfDate ( now ) );
		documentInfo.putEntry ( PdfName.MOD_DATE, PdfDateParser.toPdfDate ( now ) );
		// Extra entries are added after the fixed creator, producer and date entries, each value
		// as a literal string.
		additionalDocumentInfoMap.forEach ( ( k, v ) -> documentInfo.putEntry ( k, new LiteralString ( v ) ) );

		int p = 0;
		int rIdx = 0;
		// Rows come from the text matrix. The font matrix needs an entry for every text cell, and
		// so do the colour matrices whenever they are not null.
		final int rowCount = tableContent.getCellText ().length;
		final PdfArray pagesKids = new PdfArray ();
		// Each pass opens a page and fills it from rIdx. appendTableRows always draws at least the
		// first row of a page, so rIdx advances on every pass and the loop ends.
		while (rIdx < rowCount)
		{
			final PdfDictionary pageContent = addTablePage ( target, root, mainResources, pagesKids );
			p++;
			final StringBuilder story = new StringBuilder ();
			// q and Q save and restore the graphics state around the page's drawing.
			story.append ( "q\n" );
			rIdx = appendTableRows ( story, tableContent, rIdx, interLineDistance );
			story.append ( "Q\n" );
			pageContent.setStream (
					story.toString ().getBytes ( new PdfDocEncoding () ), true
			);
		}
		// An empty table gets one blank page whose content dictionary has no stream.
		if (p < 1)
		{
			// There must be a minimum of one page.
			addTablePage ( target, root, mainResources, pagesKids );
			p = 1;
		}

		// Inner node of the page tree / Innerer Knoten des Seitenbaums
		pages.putEntry ( PdfName.TYPE, PdfName.PAGES );
		pages.putEntry ( PdfName.KIDS, pagesKids );
		// The count equals the number of pages added to the kids array above.
		pages.putEntry ( PdfName.COUNT, PdfInteger.valueOf ( p ) );

		// Resources dictionary for our fonts. /
		// Verzeichnis für unsere Schriftdateien.
		mainResources.putEntry ( PdfName.FONT, mainFontDictionary );

		// Font instance / Schriftinstanz
		final String fontRefTF = "TF";
		// Every page refers to mainResources, so fonts put into it after layout still reach all
		// pages.
		mainFontDictionary.putEntry ( fontRefTF, target.toSignatureField (
				createFontResource ( fontRefTF, target ) ) );

		// Italics. / Kursiv.
		final String fontRefTFO = "TFO";
		mainFontDictionary.putEntry ( fontRefTFO,
				target.toSignatureField ( FontFactory.createFontObject ( fontRefTFO, target ) ) );

		// Bold.
		final String fontRefTFB = "TFB";
		mainFontDictionary.putEntry ( fontRefTFB, target.toSignatureField (
				FontFactory.createFontReference ( fontRefTFB, target ) ) );

		target.addTrailer ( trailer );
		final byte [] pdf = target.toBytes ();
		return new PdfDocument ( pdf );
	}

	private static PdfDictionary addTablePage(
			final PdfDocument target,
			final PdfDictionary root,
			final PdfDictionary pageResources,
			final PdfArray pagesKids
	)
	{
		final PdfDictionary page = new PdfDictionary ( target );
		final PdfDictionary content = new PdfDictionary ( target );
		// The page is appended to the kids array as it is created, so the kids keep page order.
		pagesKids.add ( new PdfObject [] { target.toSignatureField ( page ) } );
		final PdfArray mediaBox = new PdfArray ();
		final long coordinate0 = 0L;
		mediaBox.add ( new PdfObject [] { PdfInteger.valueOf ( coordinate0 ) } );
		mediaBox.add ( new PdfObject [] { PdfInteger.valueOf ( coordinate0 ) } );
		// The media box is 0 0 768 1094. appendTableRows derives its top start of 1044 and its
		// usable width of 668 from these sizes with 50-point margins.
		final long widthA4 = 768L;
		mediaBox.add ( new PdfObject [] { PdfInteger.valueOf ( widthA4 ) } );
		final long heightA4 = 1094L;
		mediaBox.add ( new PdfObject [] { PdfInteger.valueOf ( heightA4 ) } );
		page.putEntry ( PdfName.TYPE, PdfName.PAGE );
		page.putEntry ( PdfName.RESOURCES, pageResources );
		page.putEntry ( PdfName.MEDIA_BOX, mediaBox );
		page.putEntry ( PdfName.CONTENTS, target.toSignatureField ( content ) );
		// Parent is read from the catalog's Pages entry, so root must hold that entry before the
		// first page is added, as createTableDocument ensures.
		page.putEntry ( PdfName.PARENT, root.getObject ( "Pages" ) );
		// Only the content dictionary is returned; the caller sets its stream.
		return content;
	}

	private static PdfDictionary createFontResource(
			final String fontReferenceName, final PdfDocument target
	) throws ParseException
	{
		return FontFactory.createFontDictionary ( fontReferenceName, target );
	}

	private static final int PAGE_MARGIN = 50;

	/**
	 * Lays rows out from the top of a page until the rows run out or the cursor reaches
	 * PAGE_MARGIN. Returns the index of the first row not drawn, which is where the next page
	 * starts.
	 */
	private static int appendTableRows(
			final StringBuilder sb, final TableContent tableContent, final int startRowIdx,
			final int minimumLineDistance
	)
	{
		int rowIdx = startRowIdx;
		final String [][] rowContent = tableContent.getCellText ();
		final Font [][] fontMatrix = tableContent.getCellFonts ();
		final Color [][] cellTextColors = tableContent.getCellTextColors ();
		final Color [][] cellBackgroundColors = tableContent.getCellBackgroundColors ();
		final int rowCount = rowContent.length;
		int yStart = 1044;
		while (rowIdx < rowCount && yStart > PAGE_MARGIN)
		{
			// The row's largest font size becomes its top padding, applied once before the row.
			final int rowFontSize = maxFontSize ( fontMatrix[rowIdx] );
			final int yUpperCellPadding = rowFontSize;
			yStart -= yUpperCellPadding;
			// Lowest y position reached by any cell of the current row.
			int yCellStart = yStart;
			int xCellStart = PAGE_MARGIN;
			final int cellCount = rowContent[rowIdx].length;
			final int spaceBetweenColumns = 5;
			// Example: 3 cells give 668 - 2*5 = 658 points, so each column is 658 / 3 = 219 wide
			// (integer division).
			final int totalWidth = 668 - (cellCount - 1) * spaceBetweenColumns;
			final int columnWidth = totalWidth / cellCount;

			final List <List <String>> lines = new ArrayList <> ();
			final int [] fontSize = new int[cellCount];
			final int [] fontStyle = new int[cellCount];
			final int [] lineStartY = new int[cellCount];
			for (int col = 0; col < cellCount; ++col)
			{
				fontSize[col] = fontMatrix[rowIdx][col].getSize ();
				fontStyle[col] = fontMatrix[rowIdx][col].getStyle ();
				final List <String> lineList = PdfStrings.wrapText ( rowContent[rowIdx][col], columnWidth,
						fontSize[col] );
				lines.add ( lineList );
				var lineCount = lineList.size ();
				// Lower edge of the cell. Example: with yStart 1000, two lines, font size 12 and
				// distance 5 it is 1000 - 2*17 + 5 = 971.
				lineStartY[col] = yStart - lineCount * (fontSize[col] + minimumLineDistance) + minimumLineDistance;
				// Every cell is checked before anything is drawn, so a row that does not fit
				// leaves no output and starts the next page, unless it is the page's first row.
				if (lineStartY[col] <= PAGE_MARGIN && rowIdx > startRowIdx)
					return rowIdx;
			}

			for (int col = 0; col < cellCount; ++col)
			{
				// Backgrounds are painted before the text so the text draws over them.
				if (null != cellBackgroundColors)
				{
					sb.append ( ColorFormatter.formatColor ( cellBackgroundColors[rowIdx][col] ) ).append ( " rg" ).append (
							"\n" );
					// The rectangle runs from lineStartY up by yStart - lineStartY + fontSize +
					// distance. In the example that height is 1000 - 971 + 12 + 5 = 46.
					sb.append ( xCellStart )
							.append ( " " ).append ( lineStartY[col] )
							.append ( " " ).append ( columnWidth )
							.append ( " " ).append ( yStart - lineStartY[col] + fontSize[col] +
									minimumLineDistance )
							.append ( " " ).append ( "re" )
							.append ( "\n" );
					sb.append ( "h f*" ).append ( "\n" );
				}
				// Without a text colour matrix the text is black.
				if (null != cellTextColors)
					sb.append ( ColorFormatter.formatColor ( cellTextColors[rowIdx][col] ) ).append ( " rg" ).append (
							"\n" );
				else
					sb.append ( "0 0 0 rg" ).append ( "\n" );
				// Wrap the cell text / Zellentext umbrechen
				final List <String> lineList = PdfStrings.wrapText ( rowContent[rowIdx][col], columnWidth, fontSize[col] );
				// The wrap above uses the same arguments as the fit check, so it yields the same
				// lines. Drawing starts at yStart and moves down by fontSize plus distance for
				// each line.
				int lineY = yStart;
				for (final String textLine : lineList)
				{
					// Draw each line of the cell text / Schreibt jede Zeile des Zellentexts
					final TextLine outputLine = new TextLine ();
					outputLine.setText ( textLine );
					outputLine.setFontSize ( fontSize[col] );
					// Only Font.BOLD and Font.ITALIC on their own pick TFB and TFO; bold-italic
					// and plain both use TF.
					if (fontStyle[col] == Font.BOLD)
						outputLine.setFontResource ( "TFB" );
					else if (fontStyle[col] == Font.ITALIC)
						outputLine.setFontResource ( "TFO" );
					else
						outputLine.setFontResource ( "TF" );
					sb.append ( outputLine.toContentStream ( xCellStart, lineY, null ) );
					lineY -= fontSize[col] + minimumLineDistance;
				}
				// In the example lineY ends at 966 after two lines, the row's lowest point, and
				// the next row starts at 961 after the gap.
				if (lineY < yCellStart)
					yCellStart = lineY;
				xCellStart += columnWidth + spaceBetweenColumns;
			}
			// Space between rows; (0,0) is the bottom left corner.
			yStart = yCellStart - minimumLineDistance;
			++rowIdx;
		}
		return rowIdx;
	}

	/**
	 * Returns 0 for a null or empty array.
	 */
	private static int maxFontSize(final Font [] fonts)
	{
		if (fonts == null)
			return 0;
		int fontSize = 0;
		for (final Font font : fonts)
		{
			if (font.getSize () > fontSize)
				fontSize = font.getSize ();
		}
		return fontSize;
	}
}
