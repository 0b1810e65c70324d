package welroren.secsignerext;

import java.util.function.Function;

/**
 * Tool that starts a sealing workflow (an electronic seal of the organisation) with the documents the user uploaded
 * to the chat; the answer is the URL of the workflow editor.
 */
public class SealingTool extends DigitalSignatureTool {

    @Override
    public String getName() {
        return "startSealingWorkflow";
    }

    @Override
    public String getDescription() {
        return "Use this tool when the user uploads one or more documents and asks to seal them with the electronic seal "
                + "of the organisation. It creates a workflow in the signature portal that holds the uploaded documents "
                + "and returns the URL of the workflow editor, where the user chooses the seal and starts the workflow. "
                + "Always return this URL exactly as provided. Do not use this tool without uploaded documents or for "
                + "personal signatures.";
    }

    @Override
    public Function<ToolContext, String> getFunction() {
        return context -> startWorkflow(context, "Seal");
    }
}
