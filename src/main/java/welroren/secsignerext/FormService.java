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
		for (PdfFormField field : pdf.getFormFields()) {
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

	// ---------------------------------------------------------------- detection

	/** The names of the named fields of the PDF, each once, in field order. */
	@NotNull
	private static List<String> fieldNamesOf(@NotNull PdfDocument pdf) {
		List<String> names = new ArrayList<>();
		for (PdfFormField field : pdf.getFormFields()) {
			if (field.getFieldName() != null && !names.contains(field.getFieldName())) {
				names.add(field.getFieldName());
			}
		}
		return names;
	}

	/** The key forms and PDFs are matched by: the field names in order. */
	@NotNull
	private static String fieldKey(@NotNull List<String> names) {
		return String.join("\n", names);
	}

	/**
	 * The forms of the org by the key of their component names (in sequence order), for
	 * detectForm.
	 */
	@NotNull
	public Map<String, List<Form>> loadFormsByFields(@NotNull Long orgId) throws DaoException {
		Form pattern = new Form();
		pattern.setOrgId(orgId);
		Map<String, List<Form>> forms = new LinkedHashMap<>();
		for (Form form : formDao.findMatching(pattern)) {
			List<String> names = new ArrayList<>();
			for (FormComponent component : getFormComponents(form.getId())) {
				names.add(component.getName());
			}
			forms.computeIfAbsent(fieldKey(names), k -> new ArrayList<>()).add(form);
		}
		return forms;
	}

	/**
	 * The first of the forms whose components are the named fields of the PDF, in the same order;
	 * null if none is.
	 */
	public Form detectForm(@NotNull PdfDocument pdf, @NotNull Map<String, List<Form>> formsByFields) {
		List<String> names = fieldNamesOf(pdf);
		if (names.isEmpty()) {
			return null;
		}
		List<Form> forms = formsByFields.get(fieldKey(names));
		return forms == null || forms.isEmpty() ? null : forms.get(0);
	}

	/**
	 * A form as the client gets it: its id, name and description and, under "components", one
	 * entry per component in sequence order ("sequence", "fieldName", "required"). Null when there
	 * is no such form. The names are the PDF field names, the same in every language.
	 */
	public Map<String, Object> getForm(@NotNull Long formId, String language) throws DaoException {
		Form form = formDao.findById(formId);
		if (form == null) {
			return null;
		}
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("id", form.getId());
		details.put("name", form.getName());
		details.put("description", form.getDescription());
		List<Map<String, Object>> components = new ArrayList<>();
		for (FormComponent component : getFormComponents(formId)) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("sequence", component.getSequence());
			entry.put("fieldName", component.getName());
			entry.put("required", Boolean.TRUE.equals(component.getRequired()));
			components.add(entry);
		}
		details.put("components", components);
		return details;
	}

	// ---------------------------------------------------------------- forms of the workflows

	/**
	 * The sequence numbers a posted form field stands for: the component with the given sequence
	 * number (greater than zero), else all components with the given field name (a group such as
	 * radio buttons shares one name). A field that matches no component is an error.
	 */
	@NotNull
	public List<Long> getRealSequenceNumbers(@NotNull List<FormComponent> components, Long sequence, String fieldName, String docName)
			throws ServiceException {
		List<Long> sequences = new ArrayList<>();
		if (sequence != null && sequence.longValue() > 0L) {
			for (FormComponent component : components) {
				if (component.getSequence() != null && component.getSequence().longValue() == sequence.longValue()) {
					sequences.add(sequence);
					return sequences;
				}
			}
		}
		if (fieldName != null) {
			for (FormComponent component : components) {
				if (fieldName.equals(component.getName()) && component.getSequence() != null) {
					sequences.add(Long.valueOf(component.getSequence().longValue()));
				}
			}
		}
		if (sequences.isEmpty()) {
			throw new ServiceException("Form field with sequence " + sequence + " and name '" + fieldName + "' of document '" + docName
					+ "' was not found in the form components.");
		}
		return sequences;
	}

	/**
	 * A new form of the org, stored, for posted form data: named by "formname" or "name" (else
	 * the document name), described by "description", with the posted "formcomponents" (stored
	 * components or maps with "sequence", "name"/"fieldname" and "required") as its components.
	 */
	@NotNull
	public Form createForm(@NotNull Map<String, Object> formData, Long orgId)
			throws RestException, ServiceException, DatabaseException, SQLException, DaoException {
		Form form = new Form();
		form.setOrgId(orgId);
		form.setName(MapUtils.getString(formData, "formname", "name", "docname", "documentname"));
		form.setDescription(MapUtils.getString(formData, "description"));
		formDao.save(form);
		List<FormComponent> components = new ArrayList<>();
		List<Object> posted = MapUtils.getList(formData, "formcomponents");
		if (posted != null) {
			for (Object entry : posted) {
				components.add(toComponent(form.getId(), entry));
			}
		}
		if (!components.isEmpty()) {
			componentDao.saveAll(components);
		}
		return form;
	}

	/** A posted component (a stored one or a map) as component of the form. */
	@NotNull
	private static FormComponent toComponent(Long formId, Object entry) {
		FormComponent component = new FormComponent();
		if (entry instanceof FormComponent) {
			BaseDao.copyAttributes((FormComponent) entry, component);
		} else {
			Map<?, ?> map = (Map<?, ?>) entry;
			component.setName(MapUtils.getString(map, "name", "fieldname", "fieldName"));
			Long sequence = MapUtils.getLong(map, "sequence");
			component.setSequence(sequence == null ? null : Integer.valueOf(sequence.intValue()));
			component.setRequired(Boolean.valueOf(MapUtils.getBoolean(map, "required")));
			component.setFieldId(MapUtils.getLong(map, "fieldid", "fieldId"));
		}
		component.setId(null);
		component.setFormId(formId);
		return component;
	}

	/**
	 * The fields a posted form places on the PDF, under the form id of the data ("formid") as
	 * root id. Each of the components (stored ones or posted maps) becomes an item with its
	 * sequence number as id, its name, whether it is required, its data type ("datatype", else
	 * that of its field definition, else text) and its place on the page ("page", "x", "y",
	 * "width", "height").
	 */
	@NotNull
	public ItemListTO createItemList(@NotNull Map<String, Object> formData, List<FormComponent> formComponents)
			throws DaoException {
		ItemListTO items = new ItemListTO();
		items.setRootId(MapUtils.getLong(formData, "formid"));
		if (formComponents == null) {
			return items;
		}
		for (Object entry : formComponents) {
			Map<?, ?> map = entry instanceof Map ? (Map<?, ?>) entry : BaseDao.toMap((FormComponent) entry);
			BaseEntityTO item = new BaseEntityTO();
			Long sequence = MapUtils.getLong(map, "sequence");
			item.setId(sequence == null ? null : Integer.valueOf(sequence.intValue()));
			item.setSequence(item.getId());
			item.setName(MapUtils.getString(map, "name", "fieldname", "fieldName"));
			item.setLabel(MapUtils.getString(map, "label"));
			item.setRequired(MapUtils.getBoolean(map, "required"));
			String dataType = MapUtils.getString(map, "datatype", "dataType");
			Long fieldId = MapUtils.getLong(map, "fieldid", "fieldId");
			if (dataType == null && fieldId != null) {
				Field field = fieldDao.findById(fieldId);
				if (field != null && field.getDataTypeId() != null) {
					dataType = PersonDataTypeConstants.getName(Integer.valueOf(field.getDataTypeId().intValue()));
				}
			}
			FormFieldMetadata metadata = new FormFieldMetadata();
			metadata.setName(item.getName());
			metadata.setDataType(dataType == null ? PersonDataTypeConstants.getName(PersonDataTypeConstants.TEXT) : dataType);
			item.setFieldDefinition(metadata);
			item.setMetadata(metadata);
			Long page = MapUtils.getLong(map, "page");
			item.setPage(page == null ? null : Integer.valueOf(page.intValue()));
			item.setX(toDouble(MapUtils.getNumber(map, "x")));
			item.setY(toDouble(MapUtils.getNumber(map, "y")));
			item.setWidth(toDouble(MapUtils.getNumber(map, "width")));
			item.setHeight(toDouble(MapUtils.getNumber(map, "height")));
			items.addItem(item);
		}
		return items;
	}

	private static Double toDouble(Number number) {
		return number == null ? null : Double.valueOf(number.doubleValue());
	}

	/**
	 * Stores the components that posted forms ("formid" with "formcomponents") carry and their
	 * stored form does not have yet (by sequence number).
	 */
	public void updatePostedForms(List<Map<String, Object>> postedForms)
			throws SQLException, RestException, ServiceException, DatabaseException, DaoException {
		if (postedForms == null) {
			return;
		}
		for (Map<String, Object> postedForm : postedForms) {
			Long formId = MapUtils.getLong(postedForm, "formid");
			List<Object> posted = MapUtils.getList(postedForm, "formcomponents");
			if (formId == null || posted == null || posted.isEmpty()) {
				continue;
			}
			List<Integer> storedSequences = new ArrayList<>();
			for (FormComponent stored : getFormComponents(formId)) {
				storedSequences.add(stored.getSequence());
			}
			List<FormComponent> added = new ArrayList<>();
			for (Object entry : posted) {
				FormComponent component = toComponent(formId, entry);
				if (component.getSequence() != null && !storedSequences.contains(component.getSequence())) {
					storedSequences.add(component.getSequence());
					added.add(component);
				}
			}
			if (!added.isEmpty()) {
				componentDao.saveAll(added);
			}
		}
	}

	/**
	 * The fields of a form instance: one item per component of its form in sequence order (id and
	 * sequence: the sequence number; name, required, and as field definition the name and data
	 * type name of its field, text without one), under the instance id as root id. The user is not needed to read
	 * them.
	 */
	@NotNull
	public ItemListTO getFormData(@NotNull FormInstance formInstance, String user) throws DaoException {
		ItemListTO data = new ItemListTO();
		data.setRootId(formInstance.getId());
		for (FormComponent component : getFormComponents(formInstance.getFormId())) {
			BaseEntityTO item = new BaseEntityTO();
			item.setId(component.getSequence());
			item.setSequence(component.getSequence());
			item.setName(component.getName());
			item.setRequired(Boolean.TRUE.equals(component.getRequired()));
			Long dataTypeId = dataTypeIdOf(component);
			FormFieldMetadata definition = new FormFieldMetadata();
			definition.setName(component.getName());
			// Components without a field definition (as createForm makes them from a PDF) are text fields.
			definition.setDataType(PersonDataTypeConstants.getName(dataTypeId == null ? PersonDataTypeConstants.TEXT : Integer.valueOf(dataTypeId.intValue())));
			item.setFieldDefinition(definition);
			item.setMetadata(definition);
			data.addItem(item);
		}
		return data;
	}

	/** The data type id of the component's field; null when it has none. */
	private Long dataTypeIdOf(@NotNull FormComponent component) throws DaoException {
		if (component.getFieldId() == null) {
			return null;
		}
		Field field = fieldDao.findById(component.getFieldId());
		return field == null ? null : field.getDataTypeId();
	}

	/**
	 * The data type ids of the fields of a form instance by the sequence numbers of its form's
	 * components; components without a field are left out.
	 */
	@NotNull
	public Map<Integer, Long> getDataTypeIds(@NotNull FormInstance formInstance, String user) throws DaoException {
		Map<Integer, Long> dataTypeIds = new LinkedHashMap<>();
		for (FormComponent component : getFormComponents(formInstance.getFormId())) {
			Long dataTypeId = dataTypeIdOf(component);
			if (dataTypeId != null) {
				dataTypeIds.put(component.getSequence(), dataTypeId);
			}
		}
		return dataTypeIds;
	}

	/**
	 * Stores filled values into a form instance: each entry names the field by "sequence" and
	 * carries its "fieldValue" ("fieldvalue", "value"). A stored value is replaced, a missing one
	 * added; binary fields keep the value as UTF-8 bytes.
	 */
	public void saveFormData(@NotNull FormInstance formInstance, List<Map<String, Object>> formData, String user) throws DaoException {
		if (formData == null || formData.isEmpty()) {
			return;
		}
		Map<Integer, Long> dataTypeIds = getDataTypeIds(formInstance, user);
		List<FormFieldValue> values = new ArrayList<>();
		for (Map<String, Object> entry : formData) {
			Long sequence = MapUtils.getLong(entry, "sequence");
			if (sequence == null) {
				continue;
			}
			Integer seq = Integer.valueOf(sequence.intValue());
			String text = MapUtils.getString(entry, "fieldValue", "fieldvalue", "value");
			FormFieldValue value = getFieldValue(formInstance.getId(), seq);
			if (value == null) {
				value = new FormFieldValue();
				value.setFormInstanceId(formInstance.getId());
				value.setFormId(formInstance.getFormId());
				value.setSequence(seq);
			}
			if (Long.valueOf(PersonDataTypeConstants.BINARY.longValue()).equals(dataTypeIds.get(seq))) {
				value.setBinaryValue(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
			} else {
				value.setValue(text);
			}
			values.add(value);
		}
		valueDao.saveAll(values);
	}
}
