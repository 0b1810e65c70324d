/*
 * Checks the operands of the dash operator d, which are a dash array followed by a dash phase.
 */
package welroren.secsignerext;

import java.util.List;

class SetDashPatternOperator extends Operator
{
    SetDashPatternOperator(List<PdfObject> operands)
    {
        super(PdfOperator.d, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 2)
        {
            Logger.logWarning("Expected 2 parameters for command d, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfArray))
        {
            Logger.logWarning("Parameter 'dashArray' for command d is not an array!");
            return false;
        }
        // allZero stays true until some element is greater than 0, so [0 0] is rejected while [0
        // 3] passes.
        boolean allZero = true;
        PdfArray dashArray = (PdfArray) operands.get(0);
        // An empty array is accepted at once, before the phase operand is looked at.
        if (dashArray.size() == 0) {
            return true;
        }
        // The first element that is not a number, or that is negative, stops validation with a
        // warning.
        for (PdfObject item : dashArray) {
            if (!(item instanceof AbstractPdfNumber)) {
                Logger.logWarning("At least one value of dashArray is not a number for command d!");
                return false;
            }
            double val = ((AbstractPdfNumber) item).doubleValue();
            if (val < 0) {
                Logger.logWarning("At least one value of dashArray is negative for command d!");
                return false;
            }
            if (val > 0) {
                allZero = false;
            }
        }
        if (allZero) {
            Logger.logWarning("All values of dashArray are 0 for command d!");
            return false;
        }
        // A phase that is not a number is only logged, and validation still returns true.
        if (!(operands.get(1) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'dashPhase' for command d is not a number!");
        }
        return true;
    }
}
