/*
 * Draws a text string glyph by glyph into the context's Java 2D graphics. paintText sets the text
 * matrix, paint, stroke and alpha, then decodes one character code at a time through the given
 * string syntax. For each code it calls paintGlyph and then moves right by the glyph's width plus
 * spacing. The stroke and composite are put back after the loop.
 */
package welroren.secsignerext;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

final class TextPainter {

    static void paintText(PdfRenderContext ctx, PdfValue bytes, PdfStringSyntax parser, PdfPageRenderer contentWalker) throws PdfFormException, PdfParseException {
        TextState textState = ctx.getGraphicsState().getAttributes();
        if (textState.getRenderMode() == RenderMode.INVISIBLE) {
            return;
        }

        // The horizontal scale is font size times horizontal scaling, the vertical scale is font
        // size, and the rise goes into the vertical offset cell. For example, size 12 at scaling 1
        // gives 12 and 12.
        ctx.textMatrix[0][0] = textState.getFontSize() * textState.getHorizontalScaling();
        ctx.textMatrix[1][1] = textState.getFontSize();
        ctx.textMatrix[2][1] = textState.getRise();

        // The line width value is used as a shift in thousandths of the font size and then
        // cleared, so it applies only once. For size 10, value 200 and scaling 1, the start moves
        // by -2 units.
        double xShift = -textState.getFontSize() * (ctx.getLineWidth() / 1000.0) * textState.getHorizontalScaling();
        ctx.setLineWidth(0.0);
        ctx.translate(xShift, 0.0);

        Stroke     mainStroke     = ctx.graphics.getStroke();
        Composite mainComposite = ctx.graphics.getComposite();

        if (!ctx.rasterized) {
            float alpha;
            if (textState.getRenderMode() == RenderMode.STROKE) {
                ctx.graphics.setPaint(ctx.getGraphicsState().getStrokeColor());
                alpha = ctx.getGraphicsState().getStrokeAlpha();
            } else {
                ctx.graphics.setPaint(ctx.getGraphicsState().getFillColor());
                alpha = ctx.getGraphicsState().getFillAlpha();
            }
            ctx.graphics.setStroke(ctx.getGraphicsState().createStroke());
            if (alpha != 1f) {
                ctx.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }
        }

        PdfFontImpl font = textState.getFont();

        int      byteLength = charByteLength(font, parser);
        int          pos        = 0;
        GlyphInfo c;

        // The hex parser reads hex digits, so a hex string is handed over as its digits.
        byte[] raw = parser == PdfStringSyntax.HEXADECIMAL_STRING
                ? DeviceHashCodec.toHex(bytes.toBytes()).getBytes(java.nio.charset.StandardCharsets.US_ASCII)
                : bytes.toBytes();
        // Each parse returns a code in getOriginX and the step to add to pos in getOriginY. A code
        // of -1 ends the loop early.
        while (pos < raw.length) {
            c = parser.parse(raw, pos, byteLength);
            if (c.getOriginX() == -1) {
                break;
            }

            pos += c.getOriginY();
            Matrix ctm       = ctx.getCombinedMatrix();
            float      w         = font.getWidth(c.getOriginX());
            AffineTransform savedTx = ctx.graphics.getTransform();

            c.setBold(parser == PdfStringSyntax.HEXADECIMAL_STRING);
            paintGlyph(ctx, pos, font, ctm.values, c, w, contentWalker);

            ctx.graphics.setTransform(savedTx);

            // Word spacing applies only to code 32. For example, width 0.5, size 10, char spacing
            // 1, word spacing 2 and scaling 1 advance a space by 8 units.
            float   wordSpacing = c.getOriginX() == 32 ? textState.getWordSpacing() : 0f;
            double xOffset    = (w * textState.getFontSize() + textState.getCharSpacing() + wordSpacing) * textState.getHorizontalScaling();
            ctx.translate(xOffset, 0.0);
        }

        ctx.graphics.setStroke(mainStroke);
        ctx.graphics.setComposite(mainComposite);
    }

    private static int charByteLength(PdfFontImpl font, PdfStringSyntax parser) {
        // Sets how many raw bytes make up one code. Hex input is given as two digits per byte, so
        // an identity-encoded CID font takes 4 digits and any other font takes 2. Literal strings
        // take 2 bytes and 1 byte respectively.
        if (parser == PdfStringSyntax.HEXADECIMAL_STRING) {
            if (font.isCidFont() && font.isIdentityEncoding()) {
                return 4;
            }
            return 2;
        } else {
            if (font.isCidFont() && font.isIdentityEncoding()) {
                return 2;
            }
            return 1;
        }
    }

    private static void paintGlyph(PdfRenderContext ctx, int pos, PdfFontImpl font, double[][] ctm, GlyphInfo c, float w, PdfPageRenderer contentWalker) {
        // A Type 3 glyph runs its character procedure in a pushed state whose matrix is the font
        // matrix times the combined matrix. pushState and popState must stay paired.
        if (font.getFontType() == FontType.TYPE3) {
            byte[] procedure = font.getCharProc(c.getOriginX());
            if (procedure != null) {
                ctx.pushState();
                Matrix charProcCTM = Matrix.multiply(Matrix.fromAffine(font.getFontMatrix()), ctx.getCombinedMatrix());
                ctx.getGraphicsState().setMatrix(charProcCTM);

                contentWalker.renderType3Content(procedure, ctx);
                ctx.popState();
            } else {
                Logger.logError("Found type3 font which does not have any character procedures.");
            }
        } else {
            Area glyphShape = font.getGlyphOutline(c.getOriginX());

            // Outline fonts use the combined matrix scaled by font matrix entries 0 and 3.
            // Otherwise the y terms are negated, and an outline wider than the advance is
            // narrowed: with w 0.5 and bounds width 1, x is scaled by 0.5.
            if (font.hasOutlines() && !font.isFallbackUsed()) {
                AffineTransform tx = new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]);
                tx.scale(font.getFontMatrixValue(0), font.getFontMatrixValue(3));
                ctx.graphics.transform(tx);
            } else {
                AffineTransform at = new AffineTransform(ctm[0][0], ctm[0][1], -ctm[1][0], -ctm[1][1], ctm[2][0], ctm[2][1]);
                if (!glyphShape.isEmpty()) {
                    double gw = w / glyphShape.getBounds2D().getWidth();
                    if (gw < 1 && gw != 0) {
                        glyphShape.transform(AffineTransform.getScaleInstance(gw, 1));
                    }
                }
                ctx.graphics.transform(at);
            }

            if (!ctx.rasterized) {
                if (ctx.getGraphicsState().getAttributes().getRenderMode() == RenderMode.STROKE) {
                    ctx.graphics.draw(glyphShape);
                } else {
                    ctx.graphics.fill(glyphShape);
                }
            }

            // Pass the decoded character and its outline on.
            if (ctx.rasterizer != null) {
                // Codes without a display value are skipped. For the others, the advance is set to
                // pos minus the step, which is where this code started.
                String charValue = font.getDisplayChar(c.getOriginX());

                if (charValue != null) {
                    c.setAdvance(pos - c.getOriginY());
                    c.setName(charValue);
                    ctx.fillShapeWithStyle(glyphShape, c);
                }
            }
        }
    }

}
