package welroren.secsignerext;

/**
 * Transfer object class for byte array returns.
 */
public class ByteArrayTO extends UserTypeTO {

    /**
     * Holds value of {@code data}
     */
    private byte[] data;

    /**
     * Get the value of {@code data}.
     *
     * @return The value.
     */
    public byte[] getData() {
        // Returns the stored array itself, not a copy. Changes made by the caller show up here.
        return data;
    }


    /**
     * Set the value of {@code data}.
     *
     * @param data The value.
     */
    public void setData(byte[] data) {
        // The array is kept by reference. Null is allowed.
        this.data = data;
    }

}
