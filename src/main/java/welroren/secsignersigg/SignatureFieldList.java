/*
 * A list of signature fields filled at construction from the given collection; the list is its
 * own, while the field objects are shared with the source.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SignatureFieldList extends ArrayList<SignatureField> {

	private static final long serialVersionUID = -8267446970754636927L;

	public static @NotNull SignatureFieldList of(List<SignatureField> signatureFields) {
		return new SignatureFieldList(signatureFields);
	}
	
	public SignatureFieldList(Collection<SignatureField> fields) {
		this.addAll(fields);
	}
}
