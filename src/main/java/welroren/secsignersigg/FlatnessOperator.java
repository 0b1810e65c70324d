/*
 * Checks the operands of content-stream command i: exactly one operand, a number from 0 to 100.
 * The first failed check logs a warning and returns false.
 */
package welroren.secsignersigg;

import java.util.List;
import welroren.secsignerext.Logger;

class FlatnessOperator extends Operator {
  FlatnessOperator(List<PdfObject> operands) {
    super(OperatorType.i, operands);
  }
  
  @Override
  final boolean validate(ContentEngine engine) {
    if (this.operands.size() != 1) {
      Logger.warn("Expected 1 parameter for command i, but got " + operands.size());
      return false;
    } 
    if (!(this.operands.get(0) instanceof PdfNumber)) {
      Logger.warn("Parameter 'flatness' for command i is not a number!");
      return false;
    } 
    // Both bounds are inclusive, so 0 and 100 pass while -0.1 and 100.5 fail.
    double flatness = ((PdfNumber)operands.get(0)).doubleValue();
    if (flatness < 0.0D) {
      Logger.warn("Parameter 'flatness' for command i is smaller than 0! Must be >= 0.");
      return false;
    } 
    if (flatness > 100.0D) {
      Logger.warn("Parameter 'flatness' for command i is larger than 100! Must be <= 100.");
      return false;
    } 
    return true;
  }
}
