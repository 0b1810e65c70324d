package welroren.secsignerext;

import java.util.List;

/**
 * The transaction an authentication session asks the user to confirm: a title, a description and
 * label/value lines (may be null).
 */
public class AuthSessionRequest {

    private final String title;
    private final String description;
    private final List<String[]> data;

    public AuthSessionRequest(String title, String description, List<String[]> data) {
        this.title = title;
        this.description = description;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<String[]> getData() {
        return data;
    }
}
