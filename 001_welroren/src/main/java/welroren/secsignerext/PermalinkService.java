package welroren.secsignerext;

public interface PermalinkService
{

  GroupHolderTO getPermalinkWorkflow(Long groupId) throws RestException;

  void savePermalinkConfigItems(Long permalinkConfId, GroupTO group) throws RestException;

  void savePermalinkConfig(GroupTO group) throws RestException;

}
