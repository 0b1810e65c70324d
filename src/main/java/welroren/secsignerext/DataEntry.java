package welroren.secsignerext;

/**
 * A named piece of data, such as an entry to be signed.
 */
public interface DataEntry {

	String getName();

	byte[] getData();
}
