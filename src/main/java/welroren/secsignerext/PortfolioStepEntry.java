/*
 * Holds a portfolio and step that must both be non-null, an optional data map for response values,
 * and optional signature and file types. Factories create a single entry or wrap one in an
 * immutable singleton list. Construction marks a given data map as successful. putData and getData
 * tolerate a missing map, and the type getters fall back to an automatic default.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Represents a workflow step processed in a portfolio, optionally holding response/extra data.
 */
public class PortfolioStepEntry {
    @NotNull
    private final WorkflPortfolio portfolio;
    @NotNull
    private final WorkflPfStep step;
    private final Map<String, Object> data;
    private final SignatureType signatureType;
    private final SignatureFileType fileExtension;

    @NotNull
    public static PortfolioStepEntry create(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> data) {
        return create(portfolio, step, data, null, null);
    }

    @NotNull
    public static PortfolioStepEntry create(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> data, SignatureType signatureType, SignatureFileType fileExtension) {
        return new PortfolioStepEntry(portfolio, step, data, signatureType, fileExtension);
    }

    @NotNull
    public static List<PortfolioStepEntry> createList(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> data) {
        return createList(portfolio, step, data, null, null);
    }

    @NotNull
    public static List<PortfolioStepEntry> createList(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> data, SignatureType signatureType, SignatureFileType fileExtension) {
        return toList(PortfolioStepEntry.create(portfolio, step, data, signatureType, fileExtension));
    }

    @NotNull
    public static List<PortfolioStepEntry> toList(PortfolioStepEntry processedPortfolio) {
        return Collections.singletonList(processedPortfolio);
    }

    protected PortfolioStepEntry(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Map<String, Object> data, SignatureType signatureType, SignatureFileType fileExtension) {
        // Both references are checked at runtime, so a null portfolio or step fails here with
        // NullPointerException and its message.
        this.portfolio = Objects.requireNonNull(portfolio, "Cannot create processed portfolio. Workflow portfolio is null.");
        this.step = Objects.requireNonNull(step, "Cannot create processed portfolio. Workflow portfolio step is null.");
        // The caller's map is kept by reference and written to below and by putData, so a non-null
        // map must be mutable. An immutable map such as Collections.emptyMap() would throw
        // UnsupportedOperationException here.
        this.data = data;
        this.signatureType = signatureType;
        this.fileExtension = fileExtension;
        if (this.data != null) {
            // Every entry with data reports success, e.g. a map {"x":1} becomes
            // {"x":1,"success":true}; putData can overwrite the flag later.
            this.data.put("success", true);
        }
    }

    @NotNull
    public WorkflPortfolio getPortfolio() {
        return this.portfolio;
    }

    @NotNull
    public WorkflPfStep getStep() {
        return this.step;
    }

    public void putData(String key, Object value) {
        // Without a map, values are dropped silently rather than a new map being created.
        if (this.data == null) {
            return;
        }
        this.data.put(key, value);
    }

    @NotNull
    public Map<String, Object> getData() {
        if (this.data == null) {
            // Returns an immutable empty map when none was given, so callers cannot add entries
            // through it.
            return Collections.emptyMap();
        }
        return this.data;
    }

    @NotNull
    public SignatureType getSignatureType() {
        return SignatureType.orAuto(this.signatureType);
    }

    @NotNull
    public SignatureFileType getFileExtension() {
        return SignatureFileType.valueOrAuto(this.fileExtension);
    }
}
