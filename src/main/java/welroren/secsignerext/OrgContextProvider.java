/*
 * Declares one lookup for the session's WorkflowCollectionManager, annotated as never null.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

public interface OrgContextProvider {
  @NotNull
  WorkflowCollectionManager getOrgContext();
}
