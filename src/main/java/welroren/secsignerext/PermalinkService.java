package welroren.secsignerext;

public interface PermalinkService
{

  GroupHolderTO getPermalinkWorkflow(Long groupId) throws RestException;

  void savePermalinkConfigItems(Long permalinkConfId, GroupTO group) throws RestException;

  void savePermalinkConfig(GroupTO group) throws RestException;

  /**
   * Stores the permalink configuration the workflow template refers to: its permalink (the group
   * name) and its items (the group members). Nothing for a template without permalink
   * configuration (id null or 0).
   */
  void savePermalink(Long permalinkConfId, GroupTO group) throws RestException;

}
