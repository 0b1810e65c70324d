/*
 * Holds a workflow portfolio together with the step it ended in, an optional task, and optional
 * signing and file options, as one immutable value. All static factories lead to the protected
 * constructor. The constructor rejects a null portfolio or step, while the other three values may
 * be null. The two option getters never hand out null: they pass the stored value through
 * SignatureType.orAuto or SignatureFileType.orDefault.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Container for a workflow portfolio terminated in a certain state ({@link WorkflPfStep}).
 */
public class FinishedPortfolio {

	@NotNull
	public static FinishedPortfolio create(@NotNull WorkflPortfolio p, @NotNull WorkflPfStep wfStep, WorkflowTask task, SignatureType signingOptions, SignatureFileType options) {
		return new FinishedPortfolio(p, wfStep, task, signingOptions, options);
	}

	@NotNull
	public static List<FinishedPortfolio> createList(@NotNull WorkflPortfolio p, @NotNull WorkflPfStep wfStep) {
		// Passes null for the task and both option sets, so getSigningOptions and getOptions of
		// the result fall back to their defaults.
		return createSingletonList(p, wfStep, null, null, null);
	}

	@NotNull
	public static List<FinishedPortfolio> createListWithContext(@NotNull WorkflPortfolio p, @NotNull WorkflPfStep wfStep, WorkflowTask task) {
		return createSingletonList(p, wfStep, task, null, null);
	}

	@NotNull
	public static List<FinishedPortfolio> createSingletonList(@NotNull WorkflPortfolio portfolio,
		@NotNull WorkflPfStep portfolioState, WorkflowTask context, SignatureType signingOptions, SignatureFileType options)
	{
		// Collections.singletonList gives a fixed one-element list, so callers cannot add or
		// remove entries.
		return Collections.singletonList(create(portfolio, portfolioState, context, signingOptions, options));
	}

	protected FinishedPortfolio(@NotNull WorkflPortfolio p, @NotNull WorkflPfStep wfStep, WorkflowTask task, SignatureType signingOptions, SignatureFileType options) {
		// The @NotNull annotations do not stop a null at run time; these two checks throw
		// NullPointerException with the given message instead.
		this.portfolio = Objects.requireNonNull(p, "Cannot create finished portfolio. Workflow portfolio is null.");
		this.step = Objects.requireNonNull(wfStep, "Cannot create finished portfolio. Workflow portfolio step is null.");
		this.context = task;
		this.signingOptions = signingOptions;
		this.options = options;
	}

	private final WorkflPortfolio portfolio;

	private final WorkflPfStep step;

	private final WorkflowTask context;

	private final SignatureType signingOptions;

    private final SignatureFileType options;

    /**
	 * The finished portfolio.
	 */
	public WorkflPortfolio getPortfolio() {
		return this.portfolio;
	}

	/**
	 * The current {@link WorkflPfStep}.
	 */
	public WorkflPfStep getStep() {
		return this.step;
	}

	/**
	 * The current {@link WorkflowTask}, may be null.
	 */
	public WorkflowTask getContext() {
		return this.context;
	}

	@NotNull
	public SignatureType getSigningOptions() {
		return SignatureType.orAuto(this.signingOptions);
	}

	@NotNull
	public SignatureFileType getOptions() {
		return SignatureFileType.orDefault(this.options);
	}
}
