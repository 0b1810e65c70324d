package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * Request class holding a list of user settings and a limit.
 *
 * @see IdHolderTO
 * @see UserSettingsTO
 */
public class UserSettingsRequestTO extends AbstractTO
{

    /**
     * Settings to store or update
     */
    private List<UserSettingsTO> settings = new ArrayList<>();


    /**
     * The limit as part of the request.
     */
    private IdHolderTO limit;


    /**
     * Sets the settings to change
     *
     * @param settings the settings to change
     */
    public void setSettings(List<UserSettingsTO> settings)
    {
        // Replaces the initial empty list. The list is kept by reference, and null is allowed.
        this.settings = settings;
    }


    /**
     * Sets the limit as part of the request.
     *
     * @param limit the limit
     */
    public void setLimit(IdHolderTO limit)
    {
        // Null is allowed. The value is stored unchecked.
        this.limit = limit;
    }
}
