/*
 * Checks the operands of content-stream command d1: exactly six operands, each a number. The first
 * failure is logged and returns false.
 */
package welroren.secsignersigg;

import java.util.List;
import welroren.secsignerext.Logger;

class SetCacheDeviceOperator extends Operator {
  /**
   * Indexed like the operands; used only to name the failing parameter in the warning.
   */
  private static final String[] PARAMETER_NAMES = new String[] { "wx", "wy", "llx", "lly", "urx", "ury" };
  
  SetCacheDeviceOperator(List<PdfObject> operands) {
    super(OperatorType.d1, operands);
  }
  
  @Override
  final boolean validate(ContentEngine engine) {
    if (this.operands.size() != 6) {
      Logger.warn("Expected 6 parameters for command d1, but got " + operands.size());
      return false;
    } 
    for (int i = 0; i < 6; i++) {
      if (!(this.operands.get(i) instanceof PdfNumber)) {
        Logger.warn("Parameter '" + PARAMETER_NAMES[i] + "' for command d1 is not a number!");
        return false;
      } 
    } 
    return true;
  }
}
