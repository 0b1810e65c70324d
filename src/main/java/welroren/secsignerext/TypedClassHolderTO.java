package welroren.secsignerext;

/**
 * The TypedBase implementation for reflection mapping of BaseTransferObject in SecSignerExtension.<br>
 */
public class TypedClassHolderTO extends TypedBase<BaseTransferObject> {

    /**
     * Constructor to create fixed class to map in mapper
     */
    public TypedClassHolderTO() {
        // Fixes the mapped type to BaseTransferObject for every instance.
        super(BaseTransferObject.class);
    }
}
