package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio whose current step was processed (signed, approved, ...), with the result the
 * request answers with; moving it to its next step adds the step details to that result.
 */
public class ProcessedPortfolio extends FinishedPortfolio {

	private final Map<String, Object> resultMap;

	@NotNull
	public static ProcessedPortfolio of(@NotNull WorkflPortfolio p, @NotNull WorkflPfStep step, Map<String, Object> result,
			SignatureType signatureType, SignatureFileType fileType) {
		return new ProcessedPortfolio(p, step, result, signatureType, fileType);
	}

	@NotNull
	public static List<ProcessedPortfolio> createList(@NotNull WorkflPortfolio p, @NotNull WorkflPfStep step, Map<String, Object> result) {
		return toList(of(p, step, result, null, null));
	}

	@NotNull
	public static List<ProcessedPortfolio> toList(@NotNull ProcessedPortfolio processed) {
		return Collections.singletonList(processed);
	}

	protected ProcessedPortfolio(WorkflPortfolio p, WorkflPfStep step, Map<String, Object> result, SignatureType signatureType,
			SignatureFileType fileType) {
		super(p, step, null, signatureType, fileType);
		this.resultMap = result;
	}

	/** The result of the request, null if the caller keeps none. */
	public Map<String, Object> getResultMap() {
		return this.resultMap;
	}

	public void putResult(String key, Object value) {
		if (this.resultMap != null) {
			this.resultMap.put(key, value);
		}
	}
}
