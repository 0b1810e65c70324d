package welroren.secsignerext;

import java.io.Serializable;

/**
 * A named value of user data in a SecPKI request, such as "Vorname", "Nachname" or "UserStatus".
 * Names of standard fields go into the person or contact, other known names are stored as
 * external person data.
 */
public class UserAttribute implements Serializable {

    private static final long serialVersionUID = 20261217401L;

    private String name;

    private String value;

    public UserAttribute() {
    }

    public UserAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
