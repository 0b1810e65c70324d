package welroren.secsignerext;

/**<h4>Format message quotations</h4>
 * <p>This class builds a prompt that embeds a quoted message.</p>
 */
public class QuoteFormatter {



    /**<h4>Format a quoted message and the user's text</h4>
     * <p>The first argument is placed between the quote markers, the second
     * one is appended after them.</p>*/

    public static final StringBiFunction quoteFormat =
     (String question, String quote) -> "\n------- !Quotations START! -------\n"
                + " Instructions:\n "
                + "1. Use that quote as context: either build on it, correct it, "
                + "or expand it, depending on the user’s instruction.\n"
                + "The user quoted the following message:\n"
                + "<QUOTE BEGIN>\n"+question+"\n"+"<QUOTE END>\n"
                    + "------- !Quotations END! -------\n"
                    + quote;


}
