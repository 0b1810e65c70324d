package welroren.secsignerext;

/**
 * Transfer object to send one address
 */
public class AddressTO extends BaseTransferObject
{
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20250606001L;


    /**
     * Line1
     */
    private String line1;


    /**
     * Street
     */
    private String street;


    /**
     * Postal code
     */
    private String zip;


    /**
     * City
     */
    private String city;


    /**
     * Country
     */
    private String country;


    /**
     * Constructor with all attributes
     *
     * @param street street
     * @param city city
     * @param country country
     * @param zip zip
     */
    public AddressTO(String street, String city, String country, String zip)
    {
        // Parameter order is street, city, country, zip. All are Strings, so a swapped argument
        // still compiles. line1 stays null.
        this.street = street;
        this.city = city;
        this.country = country;
        this.zip = zip;
    }


    /**
     * Constructor
     */
    public AddressTO()
    {
    }


    /**
     * Get the value of {@code line1}.
     *
     * @return The value.
     */
    public String getLine1()
    {
        // Null unless setLine1 was called. The four-argument constructor does not set it.
        return line1;
    }


    /**
     * Set the value of {@code line1}.
     *
     * @param line1 The value.
     */
    public void setLine1(String line1)
    {
        this.line1 = line1;
    }


    /**
     * Get the value of {@code street}.
     *
     * @return The value.
     */
    public String getStreet()
    {
        return street;
    }


    /**
     * Set the value of {@code street}.
     *
     * @param street The value.
     */
    public void setStreet(String street)
    {
        this.street = street;
    }


    /**
     * Get the value of {@code zip}.
     *
     * @return The value.
     */
    public String getZip()
    {
        // There is no setter for zip, city or country in this class.
        return zip;
    }


    /**
     * Get the value of {@code city}.
     *
     * @return The value.
     */
    public String getCity()
    {
        return city;
    }


    /**
     * Get the value of {@code country}.
     *
     * @return The value.
     */
    public String getCountry()
    {
        return country;
    }

}
