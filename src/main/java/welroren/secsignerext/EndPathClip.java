package welroren.secsignerext;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.util.List;

/**
 * n
 */
public class EndPathClip extends Operator {

    /**
     * Accepts any operand list; extra operands are only reported by validate.
     */
    EndPathClip(List<PdfObject> operands) {
        super(PdfOperator.n, operands);
    }

    @Override
    public boolean validate(PdfRenderContext context) {
        // Extra operands are logged and ignored, so this operator never fails validation.
        if (!operands.isEmpty()) {
            Logger.logWarning("Found " + operands.size() + " parameters for " + operator.name() + "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) {
        // The clip is built from the path collected in the text state, not from the operands.
        applyClip(context);
    }

    public static void applyClip(PdfRenderContext context) {

        // The current path is kept in the text state slot of the context.
        final PathBuilder path = context.getTextState();
        // Only apply clipping if the clipping flag is set and convert the path to a shape.
        if (path.isClipping()) {
            // Close the path.
            path.closePath();
            // The flag is cleared so a later painting operator on the same path does not apply the
            // clip a second time.
            path.setClipping(false);

            final GraphicsState gstate = context.getGraphicsState();

            // The path, transformed with the current matrix, becomes the clip of the graphics state.
            final Shape clip = path.toShape(gstate.getMatrix().values, false);
            // Intersecting only narrows the existing clip, so nested clips accumulate until the
            // graphics state is restored.
            gstate.intersectClip(new Area(clip));
            // The bound is truncated to int, e.g. height 841.9 with offset 0 gives 841.
            gstate.clearClipAbove((int) (context.page.getHeight() + context.page.getMediaBoxY()));
            // The stroke is rebuilt after the clip changes and pushed to the graphics target.
            Stroke tmp = gstate.createStroke();

            context.graphics.setStroke(tmp);
            context.setClip(gstate.getEffectiveClip());
            // Holds the transformed path shape, not the intersected clip.
            context.clip=clip;
        }
        // Reset the intermediate path.
        context.setTextState(new PathBuilder());

    }
}
