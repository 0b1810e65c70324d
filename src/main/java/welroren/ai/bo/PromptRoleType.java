/*
 * Holds a prompt role type whose description is checked with a 255 limit. It also carries an enum
 * of four roles with fixed numeric ids. A role can be looked up from its name.
 */
package welroren.ai.bo;

import java.util.Arrays;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class PromptRoleType extends BusinessObject {
    private static final long serialVersionUID = 20251008007L;
    private static final String[] attributeNames = {"PromptRoleTypeId", "description"};
    private String description4;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws MaxLengthException {
	super.validate();
        checkRequiredLength("description", getDescription(), 255);
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return false;
    }

    @Override
    public boolean isIdentifiable() {
        return false;
    }

    @Override
    public String getDescription() {
        return description4;
    }

    @Override
    public void setDescription(String description) {
        this.description4 = description;
    }

    /**
     * The ids run SYSTEM 1, USER 2, TOOL 3 and ASSISTANT 4. The lookup matches on the constant
     * name, not on the id.
     */
    public enum Role {
	SYSTEM(1),
	USER(2),
	TOOL(3),
	ASSISTANT(4);

	private final Integer id;

	Role(int id) {
	    this.id = id;
	}

	public Integer getId() {
	    return id;
	}

	public static Role fromName(String name) {
            // The name is trimmed and compared ignoring case, so " user " gives USER. A name that
            // matches nothing throws IllegalArgumentException, and a null name throws
            // NullPointerException from trim.
            return Arrays.stream(Role.values())
		.filter(r -> r.name().equalsIgnoreCase(name.trim()))
		.findFirst()
		.orElseThrow(() -> new IllegalArgumentException("Cannot match " + name + " to an PromptType enum"));
	}
    }
}
