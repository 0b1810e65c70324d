/*
 * Holds an LLM model type whose description is checked with a 255 limit. It also carries an enum
 * of known providers, each with a numeric id. Each provider knows how to cut its chat path off a
 * base URL.
 */
package welroren.ai.bo;

import java.util.Arrays;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class LlmModelType extends BusinessObject {
    private static final long serialVersionUID = 20251008001L;
    private static final String[] attributeNames = {"LLMModelTypeId", "description"};
    private String description3;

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
	return description3;
    }

    @Override
    public void setDescription(String description) {
	this.description3 = description;
    }

    public enum Provider {
	OPENAI(1) {
	    @Override
	    public String stripChatPath(String baseUrl) {
		// The regex removes everything from the first v1/chat to the end of the string, so
		// /api/v1/chat/completions becomes /api/. A URL without v1/chat comes back unchanged, and
		// a null baseUrl throws NullPointerException.
		return baseUrl.replaceAll("v1/chat.*", "") ;
	    }
	};

	private final Integer id;

	Provider(int id) {
	    this.id = id;
	}

	public Integer getId() {
	    return id;
	}

	public abstract String stripChatPath(String baseUrl);

	public static Provider fromId(Integer id) {
            // Matching uses equals, so fromId(1) gives OPENAI. Any other id, null included,
            // matches nothing and throws IllegalArgumentException.
            return Arrays.stream(Provider.values()).filter(p -> p.getId().equals(id))
		.findFirst()
		.orElseThrow(() -> new IllegalArgumentException("Cannot match id " + id + " to an LlmModelType enum"));
	}
    }
}
