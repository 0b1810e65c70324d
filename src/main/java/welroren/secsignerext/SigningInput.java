package welroren.secsignerext;

/**
 * Collects the data of a named entry which has to be signed
 */
public class SigningInput {

	/** A descriptor or identifier of this input.*/
	private String name;
	/** The input data.*/
	private byte[] data;
	/** The openID connect kid used for this signature.*/
	private String kid;
	/** The openID connect alg used for this signature.*/
	private String alg;
	/** Whether to create a JWS with compact serialization instead of JSON serialization. */
	private boolean compact;
	
	/**
	 * Creates a new instance for the given data.
	 * @param name The name of this input.
	 * @param data The data of this input.
	 */
	public SigningInput(String name, byte[] data) {
		this.name = name;
		// The array is stored as given, not copied. Changing it later changes what is signed.
		this.data = data;
	}
	
	/**
	 * Creates a new instance from the name and data of the given entry.
	 * @param a_col The entry to take the name and data from.
	 */
	public SigningInput(DataEntry a_col) {
		this.name = a_col.getName();
		// Name and data are read once here; later changes to the entry's name are not seen.
		this.data = a_col.getData();
	}
	
	/**
	 * Gets The descriptor or identifier of this input.
	 * @return The descriptor or identifier of this input.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the data of this input.
	 * @return The data of this input.
	 */
	public byte[] getData() {
		return data;
	}
	
	/**
	 * If set to a non null value this kid is used for the openID connect signature of this entry.
	 * @return The kid or null
	 */
	public String getKid() {
		// null means no kid was set. A flagged SigningInputList drops such entries.
		return kid;
	}
	
	/**
	 * If set to a non null value this kid is used for the openID connect signature of this entry.
	 * @param kid
	 */
	public void setKid(String kid) {
		this.kid = kid;
	}
	/**
	 * If set then this openID connect algorithm is used.
	 * @return The algorithm or null
	 */
	public String getAlg() {
		// null when unset.
		return alg;
	}
	
	/**
	 * If set then this openID connect algorithm is used.
	 * @param alg
	 */
	public void setAlg(String alg) {
		this.alg = alg;
	}
	
	/**
	 * is output of openIDConnect signature compact or JSON
	 * @return
	 */
	public boolean isCompact() {
		// Defaults to false, meaning JSON serialization.
		return compact;
	}
	
	/**
	 * sets output of openIDConnect signature compact or JSON
	 * @param compact
	 */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}
}
