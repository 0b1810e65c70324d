package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;

/**
 * Forms of the signature workflows: the instances of a form (one filled copy each), its
 * components (fields, by sequence number) and the values filled into an instance. Hands to the
 * form repositories.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class FormService {

	@Injected
	private FormInstanceDao instanceDao;

	@Injected
	private FormComponentDao componentDao;

	@Injected
	private FormFieldValueDao valueDao;

	@Injected
	private FormDao formDao;

	@Injected
	private FieldDao fieldDao;

	/**
	 * A new form, stored, named after the PDF file, with one component per named field of the PDF
	 * in field order; the fields named in requiredFields are required. Null if the PDF has no
	 * named field.
	 */
	public Form createForm(@NotNull PdfDocument pdf, @NotNull Map<String, ?> requiredFields)
			throws DaoException, ConcurrencyException, SQLException, ServiceException {
		List<String> names = new ArrayList<>();
		for (FormField2 field : pdf.getFormFields()) {
			if (field.getFieldName() != null && !names.contains(field.getFieldName())) {
				names.add(field.getFieldName());
			}
		}
		if (names.isEmpty()) {
			return null;
		}
		Form form = new Form();
		form.setName(pdf.getFileName());
		formDao.save(form);
		List<FormComponent> components = new ArrayList<>();
		for (int i = 0; i < names.size(); i++) {
			FormComponent component = new FormComponent();
			component.setFormId(form.getId());
			component.setName(names.get(i));
			component.setSequence(i + 1);
			component.setRequired(requiredFields.containsKey(names.get(i)));
			components.add(component);
		}
		componentDao.saveAll(components);
		return form;
	}

	// ---------------------------------------------------------------- instances

	/**
	 * A new, empty instance of the form, stored.
	 */
	@NotNull
	public FormInstance createFormInstance(@NotNull Long formId) throws DaoException {
		FormInstance instance = new FormInstance();
		instance.setFormId(formId);
		instanceDao.save(instance);
		return instance;
	}

	@NotNull
	public FormInstance createFormInstance(@NotNull Form form) throws DaoException {
		return createFormInstance(form.getId());
	}

	/**
	 * The instance with the given id; a missing one is an error (404).
	 */
	@NotNull
	public FormInstance getFormInstance(@NotNull Long formInstanceId) throws DaoException, RestException {
		FormInstance instance = instanceDao.findById(formInstanceId);
		if (instance == null) {
			throw new RestException("Form instance " + formInstanceId + " not found.", 404);
		}
		return instance;
	}

	// ---------------------------------------------------------------- components

	/**
	 * The components of a form in the order of their sequence numbers.
	 */
	@NotNull
	public List<FormComponent> getFormComponents(@NotNull Long formId) throws DaoException {
		FormComponent pattern = new FormComponent();
		pattern.setFormId(formId);
		List<FormComponent> components = new ArrayList<>(componentDao.findMatching(pattern));
		components.sort(Comparator.comparing(FormComponent::getSequence, Comparator.nullsLast(Comparator.naturalOrder())));
		return components;
	}

	/**
	 * The component of a form with the given component id, or null.
	 */
	public FormComponent getComponent(@NotNull Long formId, @NotNull Long componentId) throws DaoException {
		FormComponent pattern = new FormComponent();
		pattern.setFormId(formId);
		pattern.setComponentId(componentId);
		return componentDao.findFirstMatching(pattern);
	}

	/**
	 * Marks the components of a form with the given sequence numbers as required or not.
	 */
	public void updateRequiredState(boolean required, @NotNull Long formId, @NotNull List<Integer> sequences) throws DaoException {
		componentDao.updateRequiredState(required, formId, sequences);
	}

	// ---------------------------------------------------------------- values

	/**
	 * The value of the field with the given sequence number in a form instance, or null when none
	 * is stored yet.
	 */
	public FormFieldValue getFieldValue(@NotNull Long formInstanceId, @NotNull Integer sequence) throws DaoException {
		FormFieldValue pattern = new FormFieldValue();
		pattern.setFormInstanceId(formInstanceId);
		pattern.setSequence(sequence);
		return valueDao.findFirstMatching(pattern);
	}

	/**
	 * The values filled into a form instance by the names of the form's components; components
	 * without a value are left out.
	 */
	@NotNull
	public Map<String, String> getFieldValues(@NotNull Long formId, @NotNull Long formInstanceId) throws DaoException {
		FormFieldValue pattern = new FormFieldValue();
		pattern.setFormInstanceId(formInstanceId);
		Map<Integer, String> valuesBySequence = new LinkedHashMap<>();
		for (FormFieldValue value : valueDao.findMatching(pattern)) {
			valuesBySequence.put(value.getSequence(), value.getValue());
		}
		Map<String, String> values = new LinkedHashMap<>();
		for (FormComponent component : getFormComponents(formId)) {
			if (valuesBySequence.containsKey(component.getSequence())) {
				values.put(component.getName(), valuesBySequence.get(component.getSequence()));
			}
		}
		return values;
	}

	/**
	 * Stores field values: new ones (without id) are added, the others updated.
	 */
	public void saveFormFieldValues(@NotNull List<FormFieldValue> values) throws DaoException {
		valueDao.saveAll(values);
	}

	/**
	 * A new, unsaved value for the component of the form that uses the given field definition,
	 * carrying the component's id and sequence number; the caller sets the value and stores it.
	 */
	@NotNull
	public FormFieldValue createFormFieldValue(@NotNull Long formId, @NotNull Long fieldDefinitionId) throws DaoException, RestException {
		FormComponent pattern = new FormComponent();
		pattern.setFormId(formId);
		pattern.setFieldDefinitionId(fieldDefinitionId);
		FormComponent component = componentDao.findFirstMatching(pattern);
		if (component == null) {
			throw new RestException("Form " + formId + " has no component for field definition " + fieldDefinitionId + ".", 404);
		}
		FormFieldValue value = new FormFieldValue();
		value.setFormId(formId);
		value.setComponentId(component.getComponentId());
		value.setSequence(component.getSequence());
		return value;
	}

	// ---------------------------------------------------------------- field definitions

	/**
	 * The field definition a component of the form refers to; a missing one is an error (404).
	 */
	@NotNull
	public Field getField(@NotNull Long formId, @NotNull Long fieldDefinitionId) throws DaoException, RestException {
		Field field = fieldDao.findById(fieldDefinitionId);
		if (field == null) {
			throw new RestException("Field definition " + fieldDefinitionId + " of form " + formId + " not found.", 404);
		}
		return field;
	}

	// ---------------------------------------------------------------- details

	/**
	 * The summary of a form instance: its id, the id and name of its form and its creator.
	 */
	@NotNull
	public Map<String, Object> getDetails(@NotNull FormInstance formInstance) throws DaoException {
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("id", formInstance.getId());
		details.put("formid", formInstance.getFormId());
		Form form = formDao.findById(formInstance.getFormId());
		details.put("formname", form != null ? form.getName() : null);
		details.put("createdby", formInstance.getCreatedBy());
		return details;
	}

	/**
	 * The summary of a form instance and, under "formfieldvalues", one entry per component of its
	 * form in sequence order: "sequence", "fieldName", "required" and the stored "fieldValue"
	 * (null when none is stored; a binary value is read as UTF-8 text).
	 */
	@NotNull
	public Map<String, Object> getDetailsWithFieldValues(@NotNull FormInstance formInstance) throws DaoException {
		Map<String, Object> details = getDetails(formInstance);
		FormFieldValue pattern = new FormFieldValue();
		pattern.setFormInstanceId(formInstance.getId());
		Map<Integer, FormFieldValue> valuesBySequence = new LinkedHashMap<>();
		for (FormFieldValue value : valueDao.findMatching(pattern)) {
			valuesBySequence.putIfAbsent(value.getSequence(), value);
		}
		List<Map<String, Object>> fieldValues = new ArrayList<>();
		for (FormComponent component : getFormComponents(formInstance.getFormId())) {
			FormFieldValue value = valuesBySequence.get(component.getSequence());
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("sequence", component.getSequence());
			entry.put("fieldName", component.getName());
			entry.put("required", Boolean.TRUE.equals(component.getRequired()));
			String fieldValue = null;
			if (value != null) {
				fieldValue = value.getBinaryValue() != null ? new String(value.getBinaryValue(), StandardCharsets.UTF_8) : value.getValue();
			}
			entry.put("fieldValue", fieldValue);
			fieldValues.add(entry);
		}
		details.put("formfieldvalues", fieldValues);
		return details;
	}
}
