/*
 * Keeps one WorkflowCollectionManager per session. A session cache keyed by the OrgContextProvider
 * interface stores it under the fixed key 0L, and the no-argument constructor builds it when that
 * key has no entry.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class OrgContextProviderImpl implements OrgContextProvider {

  @Injected
  private SessionContext sessionContext;

  @Override
  @NotNull
  public WorkflowCollectionManager getOrgContext() {
    return CacheManager.getInstance()
        .getOrCreateSessionCacheFor(OrgContextProvider.class, sessionContext, Long.class,
            WorkflowCollectionManager.class)
        .getOrCompute(0L, WorkflowCollectionManager::new);
  }
}
