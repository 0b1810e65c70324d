package welroren.secsignerext;

import java.io.Serializable;

/**
 * One setting a PKI server is initialized with: a name and its value.
 */
public class ServerInitEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ServerInitEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
