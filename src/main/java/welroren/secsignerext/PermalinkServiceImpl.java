/*
 * Reads and writes an org's permalink configuration: the group id is the PermalinkConf id, the
 * group name is the permalink text, and the group members are its PermalinkConfItem rows.
 * savePermalink ties the writes together: it fixes the group id, saves the config row, and then
 * replaces all of its items.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.PermalinkConfItem;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PermalinkServiceImpl implements PermalinkService
{

  @Injected
  private Connection connection;

  @Injected
  private SessionContext currentUser;

  /**
   * flag is true exactly when a permalink string exists for the id. Items are loaded only then,
   * and an empty item list leaves the group's members as the new GroupTO had them.
   */
  @Override
  public GroupHolderTO getPermalinkWorkflow(Long groupId) throws RestException
  {
    GroupHolderTO result = new GroupHolderTO();
    GroupTO groupTO = new GroupTO();
    groupTO.setGroupId(groupId);
    result.setGroup(groupTO);
    try
    {
      PermalinkConfDao permalinkConfDao = DaoFactory.getDao(PermalinkConfDao.class);
      String permalink = permalinkConfDao.findPermalink(groupId, connection);
      boolean isPermanentWorkflow = permalink != null;
      result.setFlag(isPermanentWorkflow);
      result.getGroup().setGroupName(permalink);
      if (isPermanentWorkflow)
      {
        PermalinkConfItemDao permalinkConfItemDao = DaoFactory.getDao(PermalinkConfItemDao.class);
        List<PermalinkConfItem> permalinkConfItemList = permalinkConfItemDao.findItems(groupId, connection);
        if (!permalinkConfItemList.isEmpty())
        {
          groupTO.setMembers(permalinkConfItemList.stream().map(configItem -> BaseTransferObject.copyFromBusinessObject(configItem, new UserEntryTO())).collect(Collectors.toList()));
        }
      }

    }
    catch (SQLException | RestException | ServiceException e)
    {
      throw new RestException("Error while fetching permalink workflow details", e);
    }
    return result;
  }

  @Override
  public void savePermalinkConfigItems(Long permalinkConfId, GroupTO groups) throws RestException
  {
    // A null id writes nothing and returns without error.
    if (permalinkConfId == null)
    {
      return;
    }

    try
    {
      List<UserEntryTO> members = groups.getMembers();
      // check if there is at least one item, which is mandatory
      boolean mandatoryItemPresent = members != null && members.stream().anyMatch(item -> item.isActive() && item.getName().equalsIgnoreCase("email"));
      if (CollectionUtils.isEmpty(members) || !mandatoryItemPresent)
      {
        throw new RestException("Permalink config items need to contain at least one mandatory email item");
      }

      // Items are replaced, not merged: all existing items of the config are deleted before the
      // new list is inserted.
      DaoFactory.getDao(PermalinkConfItemDao.class).deleteByPermalinkConfId(permalinkConfId, connection);
      List<PermalinkConfItem> permalinkConfItemList = new ArrayList<>();
      for (UserEntryTO userEntryTO : members)
      {
        // Each transfer object is converted through a map into a PermalinkConfItem, which then
        // gets the parent config id.
        PermalinkConfItem permalinkConfItem = BaseDao.toBo(BaseTransferObject.toMap(userEntryTO), new PermalinkConfItem());
        permalinkConfItem.setPermalinkConfId(permalinkConfId);
        permalinkConfItemList.add(permalinkConfItem);
      }
      DaoFactory.getDao(PermalinkConfItemDao.class).insertAll(permalinkConfItemList, connection);
    }
    catch (Exception e)
    {
      throw new RestException("Error while inserting permalink config items for permalinkconfid " + permalinkConfId, e);
    }
  }

  @Override
  public void savePermalinkConfig(GroupTO groups) throws RestException
  {
    try
    {
      Long groupId = groups.getGroupId();
      PermalinkConf permalinkConf = new PermalinkConf();
      permalinkConf.setOrgId(currentUser.getOrgId());
      permalinkConf.setPermalink(groups.getGroupName());
      // A null group id inserts a new config and writes the generated id back into the group;
      // otherwise the config with that id and the caller's org is updated.
      if (groupId == null)
      {
        DaoFactory.getDao(PermalinkConfDao.class).insert(permalinkConf, connection);
        groups.setGroupId(permalinkConf.getId());
      }
      else
      {
        PermalinkConf whereToUpdate = new PermalinkConf();
        whereToUpdate.setId6(groupId);
        whereToUpdate.setOrgId(currentUser.getOrgId());
        DaoFactory.getDao(PermalinkConfDao.class).updateMatching(permalinkConf, whereToUpdate, connection);
      }
    }
    catch (ServiceException | SQLException | DatabaseException e)
    {
      throw new RestException("Error while inserting permalink config", e);
    }
  }

  @Override
  public void savePermalink(Long permalinkConfId, GroupTO group) throws RestException
  {
    // templates without permalink have configuration id 0
    if (permalinkConfId == null || permalinkConfId.longValue() == 0L)
    {
      return;
    }
    // Setting the id first makes savePermalinkConfig update the existing row instead of inserting
    // a new one.
    group.setGroupId(permalinkConfId);
    savePermalinkConfig(group);
    savePermalinkConfigItems(permalinkConfId, group);
  }
  
}
