package welroren.secsignerext;

/**
 * An abstract representation of a number in a PDF file
 *
 */
public abstract class AbstractPdfNumber extends PdfObject {

  /**
   * Attempts to parse the specified text as a number.
   * @param number The number in string format.
   * @return an integer if an integer was parsed; a float if a float was parsed; null if the text is no number.
   */
  public static AbstractPdfNumber parse(String number) {
    // Empty text yields null; a null argument throws.
    if (number.isEmpty()) {
      return null;
    }
    boolean foundPoint = false;
    int idx = number.indexOf('.');
    if (idx >= 0) {
      foundPoint = true;
      if (number.length() > idx + 1) {
        if (number.indexOf('.', idx + 1) > 0) {
          return null;
        }
      }
    }
    char firstChar = number.charAt(0);
    // A sign or point is accepted only as the first character; every other character must be a
    // digit or the single point. So "-1.5" gives a float, "+7" an integer and "1e5" null.
    if (!Character.isDigit(firstChar) && firstChar != '+' && firstChar != '-' && firstChar != '.') {
      return null;
    }
    for (int i = 1; i < number.length(); i++) {
      if (foundPoint && i == idx) {
        continue;
      }
      if (!Character.isDigit(number.charAt(i))) {
        return null;
      }
    }

    if (number.length() - (foundPoint ? 1 : 0) - (firstChar == '+' || firstChar == '-' ? 1 : 0) == 0) {
      return null;
    }
    if (foundPoint) {
      return new PdfNumber(Float.parseFloat(number));
    } else {
      // Values outside the long range make Long.parseLong throw NumberFormatException.
      return PdfInteger.valueOf(Long.parseLong(number));
    }

  }

  /**
   * Gets the numeric value as an integer.
   *
   * @return Integer value
   */
  public abstract int intValue();

  /**
   * Gets the numeric value as a floating point value.
   *
   * @return double value
   */
  public abstract double doubleValue();

}
