package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The person an eID identification proved: the attributes the eID service returned, by their eID
 * attribute names (GivenNames, FamilyNames, AcademicTitle, DateOfBirth, PlaceOfBirth and the parts of
 * PlaceOfResidence: Street, City, ZipCode, State, Country), plus the country of birth where the
 * service returns one (BirthCountry). A missing attribute reads as null.
 */
public class EidIdentity {

    private final Map<String, String> attributes;

    public EidIdentity(Map<String, String> attributes) {
        this.attributes = attributes == null ? Collections.emptyMap() : new HashMap<>(attributes);
    }

    public String getGivenNames() {
        return attributes.get("GivenNames");
    }

    public String getFamilyNames() {
        return attributes.get("FamilyNames");
    }

    public String getFirstName() {
        return getGivenNames();
    }

    public String getLastName() {
        return getFamilyNames();
    }

    public String getTitle() {
        return attributes.get("AcademicTitle");
    }

    public String getBirthDate() {
        return attributes.get("DateOfBirth");
    }

    public String getBirthPlace() {
        return attributes.get("PlaceOfBirth");
    }

    public String getBirthCountry() {
        return attributes.get("BirthCountry");
    }

    /** The street and house number of the place of residence. */
    public String getAddress() {
        return attributes.get("Street");
    }

    public String getCity() {
        return attributes.get("City");
    }

    public String getZipCode() {
        return attributes.get("ZipCode");
    }

    public String getState() {
        return attributes.get("State");
    }

    public String getCountry() {
        return attributes.get("Country");
    }
}
