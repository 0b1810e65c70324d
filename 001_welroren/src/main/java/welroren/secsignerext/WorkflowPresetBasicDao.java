package welroren.secsignerext;

import welroren.workflow.bo.WorkflowPreset;

/**
 * Implementation of {@link WorkflowPresetRepository} based on an
 * {@link InMemoryRepository}
 */
public class WorkflowPresetBasicDao extends InMemoryRepository<WorkflowPreset> implements WorkflowPresetRepository {

	/**
	 * The in-memory variant needs no connection, only a way to create empty entities.
	 */
	@Override
	protected WorkflowPreset newEntity() {
		return new WorkflowPreset();
	}
}
