package welroren.secsignerext;

import java.util.List;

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

	/**
	 * Replaces the held presets with the given ones (as read from the database, IDs kept).
	 */
	public void loadPresets(List<WorkflowPreset> presets) throws DaoException {
		this.entities.clear();
		saveAll(presets);
	}
}
