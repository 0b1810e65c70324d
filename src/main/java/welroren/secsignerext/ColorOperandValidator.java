/*
 * Checks the operands of color-setting operators against the current stroke or fill color space,
 * and resolves a color space name to a PdfColorSpace. validateColorOperands reads the space type
 * from the graphics state, then picks a checker that first enforces an exact operand count and
 * then either a numeric type or a 0..1 range. Checker failures are logged as warnings and returned
 * as false. resolveColorSpace maps four built-in names directly, looks every other name up in the
 * context's resources, and falls back to DeviceRGB.
 */
package welroren.secsignerext;

import java.util.List;

final class ColorOperandValidator {
    static boolean validateColorOperands(List<PdfObject> operands, PdfOperator operator, boolean stroke,
                                         PdfRenderContext context) {
        PdfColorSpace colorSpace;
        // The stroke flag picks which space governs the check, so the same operands can pass for
        // fill and fail for stroke.
        if (stroke) {
            colorSpace = context.getGraphicsState().getStrokeSpace();
        } else {
            colorSpace = context.getGraphicsState().getFillSpace();
        }

        int type = colorSpace.getType();
        // Each type has fixed rules. Types 1, 2 and 3 need 3, 4 and 1 operands within [0, 1]. Type
        // 8 needs one number, type 9 needs three numbers with no range limit, and type 7 needs one
        // index.
        return switch (type) {
            case 8 ->
                    ColorOperandValidator.checkPatternOperands(operands, type, operator);
            case 9 ->
                    ColorOperandValidator.checkLabOperands(operands, type, operator);
            case 1 ->
                    ColorOperandValidator.checkRgbOperands(operands, type, operator);
            case 2 ->
                    ColorOperandValidator.checkCmykOperands(operands, type, operator);
            case 3 ->
                    ColorOperandValidator.checkGrayOperands(operands, type, operator);
            case 7 ->
                    ColorOperandValidator.checkIndexedOperands(operands, type, operator, colorSpace.getIndexHigh()[0]);
            // Types with no checker pass unconditionally, and only a trace message records it.
            default -> {
                Logger.logTrace("Found value for unsupported color space. Trying anyway. " +
                        "Assuming values are correct.");
                yield true;
            }
        };
    }

    /**
     * Rejects any count other than expected. The message names the space through
     * PdfColorSpace.nameOfType.
     */
    private static boolean checkOperandCount(List<PdfObject> operands, int type, PdfOperator operator, int expected) {
        if (operands.size() != expected) {
            Logger.logWarning("Expected " + expected + " parameters for command " +
                    operator + ", because color space is " + PdfColorSpace.nameOfType(type) +
                    ", but got " + operands.size());
            return false;
        }
        return true;
    }

    /**
     * Stops at the first bad operand. Example: operands 0.2, 1.5, 0.0 fail at the second with a
     * '<= 1' warning, and the third is never examined. Both bounds are inclusive, so 0 and 1 pass.
     */
    private static boolean checkOperandRanges(List<PdfObject> operands, int type, PdfOperator operator) {
        for (int i = 0; i < operands.size(); i++) {
            if (! (operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter c" + (i + 1) + " for command " + operator + " is invalid! Must be a number!");
                return false;
            }
            double x = ((AbstractPdfNumber)operands.get(i)).doubleValue();
            if (x < 0.0) {
                Logger.logWarning("Parameter c"+(i+1)+" for command "+operator+" is invalid! Must be >= 0!");
                return false;
            }
            if (x > 1.0) {
                Logger.logWarning("Parameter c"+(i+1)+" for command "+operator+" is invalid! Must be <= 1!");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the type only, so values such as -5 or 300 pass.
     */
    private static boolean checkNumericOperands(List<PdfObject> operands, int type, PdfOperator operator) {
        for(int i = 0; i < operands.size(); i++) {
            if (!(operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter c"+(i+1)+" for command "+operator+" is invalid! Must be a number!");
                return false;
            }
        }
        return true;
    }

    private static boolean checkRgbOperands(List<PdfObject> operands, int type, PdfOperator operator) {
        return ColorOperandValidator.checkOperandCount(operands, type, operator, 3) &&
                ColorOperandValidator.checkOperandRanges(operands, type, operator);
    }

    private static boolean checkGrayOperands(List<PdfObject> operands, int type, PdfOperator operator) {
        return ColorOperandValidator.checkOperandCount(operands, type, operator, 1) &&
                ColorOperandValidator.checkOperandRanges(operands, type, operator);
    }

    private static boolean checkCmykOperands(List<PdfObject> operands, int type, PdfOperator operator) {
        return ColorOperandValidator.checkOperandCount(operands, type, operator, 4) &&
                ColorOperandValidator.checkOperandRanges(operands, type, operator);
    }

    private static boolean checkPatternOperands(List<PdfObject> operands, int type, PdfOperator operator) {
        return ColorOperandValidator.checkOperandCount(operands, type, operator, 1) &&
                ColorOperandValidator.checkNumericOperands(operands, type, operator);
    }

    private static boolean checkLabOperands(List<PdfObject> operands, int type, PdfOperator operator) {
        return ColorOperandValidator.checkOperandCount(operands, type, operator, 3) &&
                ColorOperandValidator.checkNumericOperands(operands, type, operator);
    }

    /**
     * maxValue comes from the first getIndexHigh entry of the color space. The operand must lie
     * between 0 and the smaller of 255 and maxValue.
     */
    private static boolean checkIndexedOperands(List<PdfObject> operands, int type, PdfOperator operator, int maxValue) {
        if (!ColorOperandValidator.checkOperandCount(operands, type, operator, 1)) {
            return false;
        }
        // A number that is not a PdfInteger, such as 3.7, only earns a warning; it is then
        // converted through intValue and range-checked. Anything that is not a number fails.
        if (! (operands.get(0) instanceof PdfInteger)) {
            Logger.logWarning("Parameter c0 for command " + operator + " is invalid! Must be natural number!");
            if (! (operands.get(0) instanceof AbstractPdfNumber)) {
                return false;
            }
        }

        int i = ((AbstractPdfNumber)operands.get(0)).intValue();
        if (i < 0) {
            Logger.logWarning("Parameter c0 for command "+operator+" is invalid! Must be >= 0!");
            return false;
        }

        // Example: with maxValue 15, index 15 passes and 16 fails. With maxValue 300, 256 still
        // fails on the 255 cap.
        if (i > 255 || i > maxValue) {
            Logger.logWarning("Parameter c0 for command "+operator+" is invalid! Must be <= 255 and smaller" +
                    " than max value: "+maxValue+"!");
            return false;
        }

        return true;
    }

    /**
     * Assumes the first operand is a PdfName; any other type makes the cast throw
     * ClassCastException. Any operands after the first are ignored.
     */
    static PdfColorSpace resolveColorSpace(List<PdfObject> operands, PdfRenderContext context) {
        PdfName colorSpaceName = (PdfName)operands.get(0);
        String name = colorSpaceName.getName();
        switch (name) {
            // These four names resolve without the resource dictionary.
            case "DeviceGray", "DeviceRGB", "DeviceCMYK", "Pattern" -> {
                return PdfColorSpace.forName(name);
            }
            default -> {
                // Any other name is looked up in the resources reachable through context.resources.
                PdfColorSpace colorSpace = context.resources.getColorSpace(colorSpaceName);
                // A missing resource does not fail. A warning is logged and DeviceRGB is returned
                // instead.
                if (colorSpace == null) {
                    Logger.logWarning("Could not find '" + name + "' in current resource dictionary. Trying to continue with fallback 'DeviceRGB'");
                    return PdfColorSpace.forName("DeviceRGB");
                }
                return colorSpace;
            }
        }
    }
}
