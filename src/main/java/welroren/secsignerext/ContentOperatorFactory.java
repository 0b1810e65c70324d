/*
 * Turns a parsed content-stream operator and its operands into the matching Operator object, which
 * callers then run through Operator.execute. Each handled enum constant yields a fresh instance
 * built from the operand list as given. The optional byte buffer reaches only the ID case.
 * Constants with no case fall through to the default and come back as null, so callers must check
 * the result before executing it.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ContentOperatorFactory {
    /**
     * Convenience overload for callers without inline image data: it forwards a null buffer, which
     * only the InlineImageCommand case would read.
     */
    public static Operator create(PdfOperator operator, @NotNull List<PdfObject> operands) {
        return create(operator, operands, null);
    }

    /**
     * The same operands list goes to whichever constructor is chosen. The buffer is passed on only
     * in the ID case, so a non-null buffer given with any other operator is dropped.
     */
    public static Operator create(PdfOperator operator, @NotNull List<PdfObject> operands, byte[] inlineImageBuffer) {
        // Switching on a null operator throws NullPointerException before any case is tried. A
        // non-null value without a case reaches the default and returns null.
        switch (operator) {
            //COMPATIBILITY
            case BX:
                return new BeginCompatibilityCommand(operands);
            case EX:
                return new EndCompatibilityOperator(operands);
            //GRAPHICS_STATE
            case q:
                return new SaveStateOperator(operands);
            case Q:
                return new RestoreStateOperator(operands);
            case cm:
                return new ConcatMatrixOperator(operands);
            case w:
                return new SetLineWidthOperator(operands);
            case J:
                return new SetLineCapOperator(operands);
            case j:
                return new SetLineJoinOperator(operands);
            case M:
                return new SetMiterLimitOperator(operands);
            case d:
                return new SetDashPatternOperator(operands);
            case ri:
                return new RenderingIntentCommand(operands);
            case i:
                return new FlatnessCommand(operands);
            case gs:
                return new SetGraphicsStateOperator(operands);
            //PATH_CONSTRUCTION
            case m:
                return new MoveToCommand(operands);
            case l:
                return new LineToCommand(operands);
            case c:
                return new CurveCommand(operands);
            case v:
                return new CurveVCommand(operands);
            case y:
                return  new CurveYCommand(operands);
            case h:
                return new ClosePathOperator(operands);
            case re:
                return new RectangleCommand(operands);
            //PATH_PAINTING
            case S:
                return new StrokePath(operands);
            case s:
                return new CloseAndStrokeOperator(operands);
            // F and f share one case and both produce a Fill. Fill's constructor records
            // PdfOperator.f, so an F operator reports and prints itself as f afterwards.
            case F:
            case f:
                return new Fill(operands);
            case f_STAR:
                return new FillEvenOdd(operands);
            case B:
                return new FillStroke(operands);
            case B_STAR:
                return new FillStrokeEvenOdd(operands);
            case b:
                return new CloseFillStrokeOperator(operands);
            case b_STAR:
                return new CloseFillStrokeEvenOddOperator(operands);
            case n:
                return new EndPathClip(operands);
            //CLIPPING_PATH
            case W:
                return new ClipNonZeroOperator(operands);
            case W_STAR:
                return new ClipEvenOddOperator(operands);
            //COLOUR
            case CS:
                return new SetStrokeColorSpaceCommand(operands);
            case cs:
                return new SetFillColorSpaceCommand(operands);
            case SC:
                return new SetStrokeColorComponentsOperator(operands);
            case SCN:
                return new SetColorNCommand(operands);
            case sc:
                return new SetFillColorComponentsOperator(operands);
            case scn:
                return new SetFillColorNOperator(operands);
            case G:
                return new SetGrayStrokeOperator(operands);
            case g:
                return new SetGrayFillOperator(operands);
            case RG:
                return new SetRgbStrokeOperator(operands);
            case rg:
                return new SetRgbFillOperator(operands);
            case K:
                return new StrokeCmykColorOperator(operands);
            case k:
                return new FillCmykColorOperator(operands);
            //SHADING
            case sh:
                return new ShadingFillOperator(operands);
            //XOBJECT_AND_IMAGE
            case Do:
                // Do gets only its operands here; DoXObject looks the named object up in the
                // context resources when it renders.
                return new DoXObject(operands);
            case BI:
                return new BeginInlineImageCommand(operands);
            // ID is the one case that receives the raw inline image bytes. If the two-argument
            // overload was used, the bytes are null here.
            case ID:
                return new InlineImageCommand(operands, inlineImageBuffer);
            case EI:
                return new EndInlineImageOperator(operands);
            //TEXT OBJECT
            case Tc:
                return new SetCharSpacingOperator(operands);
            case Tw:
                return new SetWordSpacingOperator(operands);
            case Tz:
                return new SetHorizontalScalingOperator(operands);
            case TL:
                return new SetTextLeadingOperator(operands);
            case Tf:
                return new SetFontOperator(operands);
            case Tr:
                return new SetTextRenderModeOperator(operands);
            case Ts:
                return new SetTextRiseOperator(operands);
            case BT:
                return new BeginTextOperator(operands);
            case ET:
                return new EndText(operands);
            //TEXT_POSITIONING
            case Td:
                // Td, TD and T* all end in MoveTextPosition.moveTextPosition, so they share one
                // text-matrix update and one line-width reset.
                return new MoveTextPosition(operands);
            case TD:
                return new MoveTextPositionSetLeading(operands);
            case Tm:
                return new SetTextMatrixOperator(operands);
            case T_STAR:
                return new NextLine(operands);
            //TEXT_SHOWING
            case Tj:
                // Tj, the single quote and TJ all paint through TextPainter.paintText. The single
                // quote first runs the next-line move.
                return new ShowText(operands);
            case SINGLE_QOUTE:
                return new NextLineShowQuoted(operands);
            case DOUBLE_QOUTE:
                return new ShowTextWithSpacingOperator(operands);
            case TJ:
                return new ShowTextArray(operands);
            //TYPE3_FONT
            case d0:
                return new SetGlyphWidthOperator(operands);
            case d1:
                return new Type3GlyphWidthCommand(operands);
            //MARKED_CONTENT
            case MP:
                return new MarkPointOperator(operands);
            case DP:
                return new DefineMarkedContentOperator(operands);
            case BMC:
                return new BeginMarkedContentCommand(operands);
            case BDC:
                return new BeginMarkedContentWithPropertiesCommand(operands);
            case EMC:
                return new EndMarkedContentOperator(operands);
            // Unmapped operators return null instead of throwing, so the caller decides how to
            // treat an unknown keyword. Calling execute on the result without a null check throws
            // NullPointerException.
            default:
                return null;
        }
    }
}
