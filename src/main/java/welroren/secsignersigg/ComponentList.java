/*
 * A list of form components filled at construction with every element of the given collection,
 * held in its own list.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import welroren.forms.bo.FormComponent;

import org.jetbrains.annotations.NotNull;

public class ComponentList extends ArrayList<FormComponent> {

	private static final long serialVersionUID = 20251121001L;

	/**
	 * Static factory that only delegates to the constructor.
	 */
	public static @NotNull ComponentList of(List<FormComponent> signatureFields) {
		return new ComponentList(signatureFields);
	}
	
	public ComponentList(Collection<FormComponent> fields) {
		this.addAll(fields);
	}
}
