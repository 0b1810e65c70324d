package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * DAO for FormWorkflPfStep, the form instances filled in a portfolio step.
 */
public class FormWorkflPfStepMapper extends BaseDao<FormWorkflPfStep> {

	public FormWorkflPfStepMapper(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	/** A new, empty form-to-portfolio-step link. */
	public static FormWorkflPfStep createFormWorkflPfStep() {
		return new FormWorkflPfStep();
	}

	@Override
	protected FormWorkflPfStep newEntity() {
		return createFormWorkflPfStep();
	}

	/**
	 * The forms of a portfolio step: under "forms" one map per form of the step (formId,
	 * formInstanceId, sequence) with its stored field values under "fieldValues".
	 */
	public Map<String, Object> getFormData(Long portfolioId, Long stepId, Connection connection) throws SQLException {
		FormWorkflPfStep pattern = createFormWorkflPfStep();
		pattern.setWorkflPfStepId(stepId);
		FormFieldValueMetadata valueDao = new FormFieldValueMetadata(requestContext, daoConfig);
		List<Map<String, Object>> forms = new ArrayList<>();
		for (FormWorkflPfStep link : findMatching(pattern, connection)) {
			Map<String, Object> form = BaseDao.toMap(link);
			List<FormFieldValue> values = new ArrayList<>();
			if (link.getFormInstanceId() != null) {
				FormFieldValue valuePattern = new FormFieldValue();
				valuePattern.setFormInstanceId(link.getFormInstanceId());
				values = valueDao.findMatching(valuePattern, connection);
			}
			form.put("fieldValues", BaseDao.toMaps(values, false, true));
			forms.add(form);
		}
		Map<String, Object> data = new HashMap<>();
		data.put("portfolioId", portfolioId);
		data.put("stepId", stepId);
		data.put("forms", forms);
		return data;
	}
}
