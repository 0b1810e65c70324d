/*
 * Base class for content-stream operators: each holds its operator and operands, checks them in
 * validate and draws in render. execute is the entry point. It may skip the operator inside a Span
 * marked-content block; otherwise it validates and throws InvalidCommandException on failure.
 * render runs only after validate has passed, and the default render only logs a trace.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class Operator {

    @NotNull
    final PdfOperator operator;
    @NotNull
    final List<PdfObject> operands;

    Operator(@NotNull PdfOperator operator, @NotNull List<PdfObject> operands) {
        this.operator = operator;
        this.operands = operands;
    }

    public PdfOperator getOperator() {
        return operator;
    }

    /**
     * This method validates the used command and operands against the pdf specification.
     *
     * @return true, if validation passed. false otherwise.
     */
    abstract boolean validate(PdfRenderContext context);

    @Override
    public String toString() {
        // Example: operands 1 0 0 1 10 20 with cm print as "1 0 0 1 10 20 cm". With no operands
        // only the operator name is printed, with no leading space.
        return operands.stream()
                .map(Objects::toString)
                .collect(Collectors.joining(" ")) + (operands.isEmpty() ? "" : " ") + operator;
    }

    void render(PdfRenderContext context, PdfPageRenderer pageRenderer) throws ParseException, PdfFormException, PdfParseException {
        Logger.logTrace("Command " + operator + " not yet implemented.");
    }

    /**
     * This method validates and executes the operator.
     *
     * @throws InvalidCommandException if the validation fails
     */
    public void execute(PdfRenderContext context, int index, PdfPageRenderer pageRenderer) throws ParseException, PdfFormException, PdfParseException, InvalidCommandException {
        // hiddenOC starts true, so without OCProperties in the resources the Span skip below never
        // applies. With OCProperties, hiddenOC becomes false only when that dictionary lacks an
        // OFF key.
        boolean hiddenOC = true;
        PdfDictionary ocProperties = (PdfDictionary) context.getResourceDict().getResolved("OCProperties");
        if (ocProperties != null) {
            hiddenOC = ocProperties.hasKey("OFF");
        }
        if (!context.textStrings.isEmpty() && !hiddenOC) {
            // While the innermost text-string entry is Span and texts are pending, operators are
            // dropped without validation or rendering. An EMC still pops that entry, which ends
            // the skipping.
            if (("Span".equals(context.textStrings.peek())) && !context.pendingTexts.isEmpty()) {
                if (operator == PdfOperator.EMC) {
                    context.textStrings.pop();
                }
                return;
            }
        }

        Logger.logTraceSupplier(() -> "Checking and executing command nr " + index + ". Expression is: " + this);
        if (!validate(context)) {
            // The index in the message is the caller's command number, reported only as a probable
            // line.
            throw new InvalidCommandException(
                    "Encountered invalid expression! Command is probably at line number " + index
                    + ". Expressions is: " + this);
        }
        render(context, pageRenderer);
    }

}
