/*
 * Draws the current path on the render context's Graphics2D and then passes the same shape to the
 * context's fillShape step. paintPath builds a Shape from the text state, using the graphics-state
 * matrix values and the clipping flag. It calls paintShape unless the context is rasterized.
 * paintShape either renders the fill pattern as a form when the fill space has type 11, or fills
 * and/or strokes the shape according to the render mode. Before changing them, paintShape saves
 * the Graphics2D composite, paint and stroke, and it restores them afterwards.
 */
package welroren.secsignerext;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.text.ParseException;

final class PathPainter
{

    /**
     * Renders a path. The path must already be in the render context.
     *
     * @param renderContext The current render context.
     * @param renderMode    The render mode.
     * @param renderer      The page renderer.
     */
    static void paintPath(final PdfRenderContext renderContext, final RenderMode renderMode, PdfPageRenderer renderer)
    {
        // A null shape means nothing is painted, and fillShape is not called either.
        Shape shape = renderContext.getTextState().toShape(renderContext
                .getGraphicsState().getMatrix().values, renderContext
                .getTextState().isClipping());
        if (shape != null) {
            try {
                // When the context is rasterized, painting is skipped but fillShape still runs on
                // the shape. A ParseException from either call is logged and swallowed, so it does
                // not reach the caller.
                if (!renderContext.rasterized) {
                    paintShape(renderContext, shape, renderMode, renderer);
                }
                renderContext.fillShape(shape);
            } catch (ParseException e) {
                Logger.logStackTrace(e);
            }
        }
    }

    static void paintShape(final PdfRenderContext renderContext, final Shape shape, final RenderMode renderMode, PdfPageRenderer renderer) throws ParseException {
        // These are captured before anything is changed so the end of the method can restore them.
        // The pattern branch returns before touching either one, so it needs no restore.
        final Composite composite = renderContext.graphics.getComposite();
        final Paint paint = renderContext.graphics.getPaint();

        // Check for non stroking pattern
        if (renderContext.getGraphicsState().getFillSpace().getType() == 11)
        {
            String patternName = renderContext.getGraphicsState().getFillPattern();
            // Each of the three lookups below logs a warning and returns without painting when it
            // fails: no pattern name, no pattern dictionary under that name, or no Resources entry
            // in that dictionary.
            if (patternName == null)
            {
                Logger.logWarning("No non stroking pattern name was set.");
                return;
            }
            PdfDictionary patternDict = renderContext.resources.getPattern(new PdfName(patternName));
            if (patternDict == null)
            {
                Logger.logWarning("No non stroking pattern dict was found for pattern name " + patternName);
                return;
            }

            PdfDictionary resources = (PdfDictionary) patternDict.getResolved("Resources");
            if (resources == null)
            {
                Logger.logWarning("Resources of pattern /" + patternName + " is null.");
                return;
            }
            // The Resources value is only checked for null. The whole pattern dictionary is passed
            // to renderForm together with the current context.
            renderer.renderForm(patternDict, renderContext);
            return;
        }
        if (renderMode == RenderMode.FILL || renderMode == RenderMode.FILL_STROKE)
        {
            Color color = renderContext.getGraphicsState().getFillColor();
            renderContext.graphics.setPaint(color);

            float alpha = renderContext.getGraphicsState().getFillAlpha();
            // The composite is replaced only for an alpha other than 1. An alpha of 1 keeps the
            // active composite, which at this point is still the saved one.
            if (alpha != 1) {
                renderContext.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }
            // Paint and composite are set even when rasterized, and they are restored at the end
            // either way.
            if (!renderContext.rasterized) {
                renderContext.graphics.fill(shape);
            }
        }

        if (renderMode == RenderMode.STROKE || renderMode == RenderMode.FILL_STROKE)
        {
            Stroke stroke = renderContext.graphics.getStroke();
            Stroke newStroke = renderContext.getGraphicsState().createStroke();
            Color color = renderContext.getGraphicsState().getStrokeColor();
            renderContext.graphics.setStroke(newStroke);
            renderContext.graphics.setPaint(color);

            // A line width of 0 is drawn with a width of 1
            if (newStroke instanceof BasicStroke && ((BasicStroke)newStroke).getLineWidth() == 0) {
                int cap = ((BasicStroke) newStroke).getEndCap();
                int join = ((BasicStroke) newStroke).getLineJoin();
                float miter = ((BasicStroke) newStroke).getMiterLimit();
                float[] dash = ((BasicStroke) newStroke).getDashArray();
                float phase = ((BasicStroke) newStroke).getDashPhase();
                BasicStroke fixedStroke = new BasicStroke(1.0f, cap, join, miter, dash, phase);
                renderContext.graphics.setStroke(fixedStroke);
            }

            // An alpha of exactly 1 uses the original composite. Any other value switches to
            // SRC_OVER with that alpha.
            float alpha = renderContext.getGraphicsState().getStrokeAlpha();
            if (alpha != 1) {
                renderContext.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            } else {
                renderContext.graphics.setComposite(composite);
            }

            if (!renderContext.rasterized) {
                renderContext.graphics.draw(shape);
            }
            // Only the stroke is restored here. Composite and paint are restored below for both
            // branches.
            renderContext.graphics.setStroke(stroke);
        }

        renderContext.graphics.setComposite(composite);
        renderContext.graphics.setPaint(paint);
    }

}
