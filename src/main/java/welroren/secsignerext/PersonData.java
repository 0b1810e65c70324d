/*
 * Holds a person's data as values keyed by lower-case field name and reads them back as strings.
 * fromXml flattens a sign-me person node into such a map, and the public constructor takes a ready
 * map. Each getter looks up one fixed key and returns null when that key is absent.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Person data of a sign-me identity or registration: the values by lower-case field name, e.g. "givennames",
 * "smspin", "attribute1".
 */
public class PersonData {

    private final Map<String, Object> values;

    public PersonData(Map<String, Object> values) {
        // The map is copied, so later changes to the caller's map do not show here. A null map
        // throws NullPointerException.
        this.values = new HashMap<>(values);
    }

    /**
     * The person data of a sign-me person node, by lower-case element name. A node holding one
     * element (dateOfBirth/dateString) gives its value under its own name; one holding several
     * (placeOfResidence) gives theirs.
     *
     * @throws InvalidInputException when the node holds no values.
     */
    public static PersonData fromXml(XmlElement person) throws InvalidInputException {
        final Map<String, Object> values = new HashMap<>();
        for (XmlElement child : person.getChildren()) {
            final List<XmlElement> parts = child.getChildren();
            // A single-child node takes that child's text under the outer name. For example,
            // dateOfBirth/dateString is stored as "dateofbirth".
            if (parts.size() == 1) {
                values.put(child.getLocalName().toLowerCase(Locale.ROOT), parts.get(0).getText());
            } else if (parts.isEmpty()) {
                // A leaf node stores its own text.
                values.put(child.getLocalName().toLowerCase(Locale.ROOT), child.getText());
            } else {
                // A node with several children stores each child under the child's own name and
                // drops the outer name. A repeated name keeps the last value read.
                for (XmlElement part : parts) {
                    values.put(part.getLocalName().toLowerCase(Locale.ROOT), part.getText());
                }
            }
        }
        // Every child adds at least one entry, so the map is empty only when the person node has
        // no children.
        if (values.isEmpty()) {
            throw new InvalidInputException("The sign-me person node holds no values.");
        }
        return new PersonData(values);
    }

    public Map<String, Object> getValues() {
        // The returned view is read-only but reflects this object's map.
        return Collections.unmodifiableMap(values);
    }

    private String get(String name) {
        // The null default makes a missing key return null. A non-string value is returned through
        // its toString.
        return Objects.toString(values.get(name), null);
    }

    /**
     * The constructor does not lower-case keys, so a map passed to it needs exactly these
     * lower-case names for the getters to find its values.
     */
    public String getEmailAddress() { return get("emailaddress"); }
    public String getPreferredLanguage() { return get("preferredlanguage"); }
    public String getGivenNames() { return get("givennames"); }
    public String getFamilyNames() { return get("familynames"); }
    public String getDateOfBirth() { return get("dateofbirth"); }
    public String getPlaceOfBirth() { return get("placeofbirth"); }
    public String getStreet() { return get("street"); }
    public String getZipCode() { return get("zipcode"); }
    public String getCity() { return get("city"); }
    public String getCountry() { return get("country"); }
    public String getNationality() { return get("nationality"); }
    public String getMobilePhone() { return get("mobilephone"); }
    public String getLandlinePhone() { return get("landlinephone"); }
    public String getSmsPin() { return get("smspin"); }

    /** The given names; same as {@link #getGivenNames()}. */
    public String getFirstName() { return getGivenNames(); }

    /** The family names; same as {@link #getFamilyNames()}. */
    public String getLastName() { return getFamilyNames(); }

    public String getAttribute1() { return get("attribute1"); }
    public String getAttribute2() { return get("attribute2"); }
    public String getAttribute3() { return get("attribute3"); }
    public String getAttribute4() { return get("attribute4"); }
    public String getAttribute5() { return get("attribute5"); }
    public String getAttribute6() { return get("attribute6"); }
    public String getAttribute7() { return get("attribute7"); }
    public String getAttribute8() { return get("attribute8"); }
    public String getAttribute9() { return get("attribute9"); }
    public String getAttribute10() { return get("attribute10"); }
    public String getAttribute11() { return get("attribute11"); }
    public String getAttribute12() { return get("attribute12"); }
    public String getAttribute13() { return get("attribute13"); }
    public String getAttribute14() { return get("attribute14"); }
    public String getAttribute15() { return get("attribute15"); }
    public String getAttribute16() { return get("attribute16"); }
    public String getAttribute17() { return get("attribute17"); }
}
