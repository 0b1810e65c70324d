/*
 * Draws a PDF string glyph by glyph through the render context and keeps the text matrix in step.
 * showText sets the text matrix from the text state, applies any pending offset and chooses paint
 * and alpha. It then decodes codes one at a time, hands each to drawGlyph and advances by the
 * glyph's displacement. drawGlyph either runs a Type3 character procedure through the content
 * processor or fills or strokes the font outline, then records mapped glyphs in the text
 * collector. The stroke, composite and transform changed along the way are restored afterwards.
 */
package welroren.secsignersigg;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import welroren.secsignerext.Logger;

/**
 * Utility for rendering text
 */
final class GlyphRenderer {

    /**
     * Renders a text
     *
     * @param context          render context
     * @param string           string to render
     * @param format           format of the string (hexadecimal or literal)
     * @param streamProcessor  content stream processor for rendering of type3 glyphs
     */
    static void showText(RenderContext context, PdfString string, StringFormat format,
                         ContentProcessor streamProcessor) throws PdfException, PdfParseException {

        TextState textState = context.getGraphicsState().getTextState();

        // Invisible text is neither painted nor recorded; the method leaves before touching the
        // text matrix or graphics.
        if (textState.getRenderMode() == TextRenderMode.INVISIBLE) {
            return;
        }

        // Sets the text space scale and rise: with font size 12 and horizontal scaling 0.5, the x
        // scale is 6 and the y scale 12.
        context.textMatrix[0][0] = (textState.getFontSize() * textState.getHorizontalScaling());
        context.textMatrix[1][1] = textState.getFontSize();
        context.textMatrix[2][1] = textState.getRise();

        // Applies the offset built up by TJ numbers, in thousandths of the font size, and a
        // positive offset moves left: offset 100 at size 10 and scaling 1 gives -10 * 0.1 = -1.
        double xCorrection = -textState.getFontSize() * (context.getTextOffset() / 1000d) * textState.getHorizontalScaling();
        // Cleared so the pending offset is applied once, before this string's first glyph.
        context.setTextOffset(0);

        context.translateText(xCorrection, 0);

        Stroke graphicsStroke = context.graphics.getStroke();
        Composite composite = context.graphics.getComposite();
        if (!context.clipOnly) {
            float alpha = 1f;
            // Stroke mode paints with the stroke colour and alpha; every other visible mode uses
            // the fill ones.
            if (textState.getRenderMode() == TextRenderMode.STROKE) {
                context.graphics.setPaint(context.getGraphicsState().getStrokePaint());
                alpha = context.getGraphicsState().getStrokeAlpha();
            } else {
                context.graphics.setPaint(context.getGraphicsState().getFillPaint());
                alpha = context.getGraphicsState().getFillAlpha();
            }
            context.graphics.setStroke(context.getGraphicsState().getStroke());
            if (alpha != 1f) {
                context.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }
        }

        PdfFont pdfFont = textState.getFont();
        int bytesToProcess = getCodeLength(pdfFont, format);

        int index = 0;
        while (index < string.getBytes().length) {
            GlyphInfo glyphInfo = format.decodeGlyph(string.getBytes(), index, bytesToProcess);

            // A code of -1 from the decoder ends the string, and any remaining bytes are skipped.
            if (glyphInfo.getCode() == -1) {
                break;
            }

            // The index moves past the glyph before drawing, so drawGlyph gets the end offset and
            // subtracts the length to find the start.
            index += glyphInfo.getLength();
            // Determine current transformation from text rendering space to device space
            Matrix renderMatrix = context.getRenderMatrix();
            int code = glyphInfo.getCode();
            float charWidth = pdfFont.getWidth(code);
            // drawGlyph transforms the graphics, so the transform is saved per glyph and put back
            // right after.
            AffineTransform oldTransform = context.graphics.getTransform();

            drawGlyph(context, index, pdfFont, renderMatrix.values, glyphInfo, charWidth, streamProcessor);

            // restore the original transformation
            context.graphics.setTransform(oldTransform);

            // Update text matrix(horizontal translation) with glyph displacement
            float wordSpace = 0;
            // Word spacing applies only to code 32.
            if (code == 32) {
                wordSpace = textState.getWordSpacing();
            }

            // Displacement in text space: width 0.5, size 10, char spacing 1, no word spacing and
            // scaling 1 give (5 + 1) * 1 = 6.
            float tx = ((charWidth * textState.getFontSize() +
                    textState.getCharSpacing() +
                    wordSpace) *
                    textState.getHorizontalScaling());

            context.translateText(tx, 0);
        }

        context.graphics.setStroke(graphicsStroke);
        context.graphics.setComposite(composite);
    }

    /**
     * Returns the number of bytes which make up a glyph code
     *
     * @param pdfFont pdfFont which is used to display the characters
     * @param format  string format of string which is displayed (for decision between 1 or 2 byte encoding)
     * @return length of the glyph code in bytes
     */
    private static int getCodeLength(PdfFont pdfFont, StringFormat format) {

        // Counts units as the decoder reads them, bytes for literal strings and hex digits for
        // hexadecimal ones; only two-byte encoded CID fonts use the double length.
        if (format == StringFormat.HEXADECIMAL_STRING) {
            if (pdfFont.isCidFont() && pdfFont.isTwoByteEncoded()) {
                // 4 hex digits make 2 bytes
                return 4;
            } else {
                return 2;
            }
        } else {
            if (pdfFont.isCidFont() && pdfFont.isTwoByteEncoded()) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    /**
     * Draws one glyph with the given render matrix; index is the offset just past the glyph in the
     * string.
     */
    private static void drawGlyph(RenderContext context, int index, PdfFont pdfFont, double[][] renderMatrix,
                                  GlyphInfo glyphInfo, float charWidth, ContentProcessor streamProcessor) {
        // Render text
        if (pdfFont.getType() == FontType.TYPE3) {

            byte[] charProc = pdfFont.getCharProc(glyphInfo.getCode());

            if (charProc != null) {

                // State is saved and restored around the character procedure so its changes to the
                // graphics state do not leak into the text that follows.
                context.saveState();

                // combined transformation to be applied to all path elements
                Matrix matrix = Matrix.multiply(Matrix.of(pdfFont.getFontMatrix()), context.getRenderMatrix());

                context.getGraphicsState().setTransform(matrix);

                streamProcessor.processStream(charProc, context);

                context.restoreState();
            } else {
                // Without a procedure the glyph is neither drawn nor recorded, but showText still
                // advances by its width.
                Logger.severe("Found type3 font which does not " +
                        "have any character procedures.");
            }

        } else {
            Area area = pdfFont.getGlyphPath(glyphInfo.getCode());

            // Fonts drawn with their own font matrix keep the render matrix as it is and scale by
            // the matrix's x and y entries; other fonts flip the sign of the second row instead.
            if (pdfFont.usesFontMatrix() && !pdfFont.isSubstituted()) {
                AffineTransform at = new AffineTransform(renderMatrix[0][0],
                        renderMatrix[0][1],
                        renderMatrix[1][0],
                        renderMatrix[1][1],
                        renderMatrix[2][0],
                        renderMatrix[2][1]);
                at.scale(pdfFont.getFontMatrixValue(0), pdfFont.getFontMatrixValue(3));
                context.graphics.transform(at);
            } else {
                AffineTransform at = new AffineTransform(renderMatrix[0][0],
                        renderMatrix[0][1],
                        -renderMatrix[1][0],
                        -renderMatrix[1][1],
                        renderMatrix[2][0],
                        renderMatrix[2][1]);

                // An outline 0.625 wide with advance 0.5 is scaled by 0.8 in x; an empty outline
                // or a zero ratio leaves the glyph as it is.
                if (!area.isEmpty()) {
                    double areaWidth = area.getBounds2D().getWidth();
                    // If the glyph is wider than its advance width, shrink it, otherwise letters will overlap too much.
                    double ratio = charWidth / areaWidth;
                    if (ratio < 1 && ratio != 0) {
                        area.transform(AffineTransform.getScaleInstance(ratio, 1));
                    }
                }

                context.graphics.transform(at);
            }

            // In clip-only mode nothing is painted, but the glyph is still recorded below.
            if (!context.clipOnly) {
                TextState textState = context.getGraphicsState().getTextState();
                if (textState.getRenderMode() == TextRenderMode.STROKE) {
                    context.graphics.draw(area);
                } else {
                    context.graphics.fill(area);
                }
            }

            // record text in collector
            if (context.textCollector != null) {
                // Glyphs without a Unicode mapping are not recorded. For recorded ones the code is
                // overwritten with the glyph's start offset in the string: end offset 4 and length
                // 2 give 2.
                String unicode = pdfFont.getUnicode(glyphInfo.getCode());
                if (unicode != null) {
                    glyphInfo.setCode(index - glyphInfo.getLength());
                    glyphInfo.setUnicode(unicode);
                    glyphInfo.setReplaced(true);
                    context.recordGlyph(area, glyphInfo);
                }
            }
        }
    }
}
