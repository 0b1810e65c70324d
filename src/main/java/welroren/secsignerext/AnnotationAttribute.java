package welroren.secsignerext;

/**
 * The signing-description attribute: the action signed and who commented it.
 */
public class AnnotationAttribute extends Attribute {

	public AnnotationAttribute(String action, String commenter) {
		super(OidRegistry.fromBytes(OidRegistry.SIGNING_DESCRIPTION_ATTRIBUTE), new Asn1Sequence(false));
		getValues().add(new Asn1Utf8String(action + " (" + commenter + ")"));
	}
}
