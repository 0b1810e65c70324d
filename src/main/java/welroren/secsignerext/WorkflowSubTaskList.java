/*
 * Writes each subtask as a JSON object holding only its name. Objects are separated by a comma and
 * newline with no enclosing brackets, so the result is not itself a JSON array. An empty list
 * gives an empty string.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WorkflowSubTaskList extends ArrayList<WorkflowSubTask> {

    public String toJson() {
        StringBuilder result = new StringBuilder();

        Iterator<WorkflowSubTask> it = this.iterator();
        while (it.hasNext()) {
            WorkflowSubTask subTask = it.next();
            Map<String,Object> map = new HashMap<>();
            map.put("name", subTask.getName());

            result.append(JsonWriter.toJson(map));
            // The separator is written only when another element follows, so no comma trails the
            // last object.
            if (it.hasNext()) {
                result.append(",\n");
            }
        }
        return result.toString();
    }

}
