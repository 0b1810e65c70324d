/*
 * Holds one address-book entry's postal address as five string fields: street, city, zip, country
 * and state, each read and written through its own getter and setter pair.
 */
package welroren.secsignerext;

/**
 * The transferobject for an addressbook content item
 */
public class ContactAddressTO extends BaseTransferObject {

    /**
     * The serialVersionUID
     */
    private static final long serialVersionUID = 3416226264786276210L;

    /**
     * The street name
     */
    private String street;

    /**
     * The city name
     */
    private String city;

    /**
     * The zip
     */
    private String zip;

    /**
     * The country name
     */
    private String country;

    /**
     * The state name
     */
    private String state;

    /**
     * No-argument constructor; every field starts as null until its setter is called.
     */
    public ContactAddressTO() {

    }

    public String getStreet() {

        return street;
    }

    /**
     * Each setter stores its argument as given, with no trimming, validation or null check, so an
     * empty or null value replaces the previous one.
     */
    public void setStreet(final String street) {

        this.street = street;
    }

    public String getCity() {

        return city;
    }

    public void setCity(final String city) {

        this.city = city;
    }

    public String getZip() {

        return zip;
    }

    public void setZip(final String zip) {

        this.zip = zip;
    }

    public String getCountry() {

        return country;
    }

    public void setCountry(final String country) {

        this.country = country;
    }

    public String getState() {

        return state;
    }

    public void setState(final String state) {

        this.state = state;
    }
}
