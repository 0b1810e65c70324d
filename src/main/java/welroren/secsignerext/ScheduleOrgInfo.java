/*
 * Transfer object whose org id, name and description are copied from the given ChatbotTo's id,
 * name and description at construction.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

public class ScheduleOrgInfo extends BaseTransferObject
{
    private Long orgId;
    
    private String name;
    private String description;
    
    public ScheduleOrgInfo(@NotNull ChatbotTo chatbot)
    {
        super();
        
        orgId = chatbot.getId();
        name = chatbot.getName();
        description = chatbot.getDescription();
    }
}
