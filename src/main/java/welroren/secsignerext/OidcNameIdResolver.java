/*
 * Turns the configured nameID source of an OIDC attribute mapping into the values for one user.
 * The literal source "secSignID" passes the user's external ID through unchanged. Every other
 * source first looks up the user's SecSignID and ID profile through the request's AuthService,
 * then reads the email, first or last name, an external GUID record, or a comma-joined list of
 * group names. The chosen string is checked against the required flag and split on commas into an
 * AttributeValues, so a null result means an optional value was absent.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.OidcTokenAttrib;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

public class OidcNameIdResolver
{
	/**
	 * Resolves the OIDC response nameID value of the given user from the attribute source configured in attrib.
	 * Several comma-separated values are returned as a multi-valued result.
	 */
	public AttributeValues resolveNameId(OidcTokenAttrib attrib, Long orgId, String userExtId, boolean required,
		Connection connection) throws RestException
	{
		RequestContext requestContext = RequestContext.current();
		AttributeValues result = null;
		// Source names are compared case-insensitively; a name matching none of the branches falls
		// through to the exception at the end of the chain.
		String nameIdSource = attrib.getSrcAttrName();
		if ("secSignID".equalsIgnoreCase(nameIdSource))
		{
			// No database lookup happens for this source, and the ID is not split on commas as the
			// other sources' values are.
			result = new AttributeValues(userExtId);
		}
		else
		{
			AuthService authService = requestContext.getAuthService();
			SecSignID secSignId;
			IdProfile idProfile;
			// Only EmailPatternException is converted to a RestException here; each branch below
			// checks the profile for null and then yields no value.
			try
			{
				secSignId = authService.findSecSignId(userExtId,
					orgId, true, connection);
				idProfile = authService.findIdProfile(secSignId, connection);
			}
			catch(EmailPatternException e)
			{
				throw new RestException("Could not find the authenticated Vaultmark ID in the database for IdP initiated OIDC: "+e.getMessage(), 500, e);
			}
			
			String nameIdValue;
			if ("email".equalsIgnoreCase(nameIdSource))
			{
				// The address counts only when the verified flag is Boolean TRUE. A null flag or a
				// missing profile gives null without a warning, while a stored but unverified
				// address is logged below.
				nameIdValue = (null==idProfile ? null : idProfile.getEmailAddressVerifd()==null ? null : 
					idProfile.getEmailAddressVerifd().booleanValue() ? idProfile.getEmailAddress():null);
				if (idProfile!=null && idProfile.getEmailAddress()!=null && Boolean.FALSE.equals(idProfile.getEmailAddressVerifd()))
				{
					Logger.logWarning("The user has an e-mail address set but it will not be included into the OIDC response because it has not been verified yet.");
				}
			}
			else if ("firstName".equalsIgnoreCase(nameIdSource))
			{
				nameIdValue = (null==idProfile ? null : idProfile.getFirstName());
			}
			else if ("lastName".equalsIgnoreCase(nameIdSource))
			{
				nameIdValue = (null==idProfile ? null : idProfile.getLastName());
			}
			else if ("External GUID".equalsIgnoreCase(nameIdSource))
			{
				if (null==idProfile)
				{
					nameIdValue = null;
				}
				else
				{
					ExtPersonDataDao dao = new ExtPersonDataDao(requestContext, null);
					List<ExtPersonData> guids;
					try
					{
						// Only the content of the first returned record is used; an empty result
						// yields no value.
						guids = dao.findByUserAndType(idProfile.getUserIdId(), 11, connection);
					}
					catch (SQLException | ServiceException e)
					{
						throw new RestException("Could not get the external GUID of '" + userExtId + "': " + e.getMessage(), 500, e);
					}
					nameIdValue = (CollectionUtils.isEmpty(guids) ? null : guids.get(0).getContent());
				}
			}
			else if ("group".equalsIgnoreCase(nameIdSource))
			{
				Logger.logInfo("Get user groups of vaultmark id '"+userExtId+"'");
				// Names are gathered from each enabled source in the order internal, external,
				// mapped, and duplicates across sources are kept. Only a TRUE flag enables a
				// source, so null counts as off.
				List<String> groups = new ArrayList<String>();
				
				//use internal groups as well?
				if (Boolean.TRUE.equals(attrib.getUseInternalGroups()))
				{
					UserGroupDao groupDao = new UserGroupDao(requestContext, null);
					try
					{
						List<UserGroup> internalGroups = groupDao.getUserGroups(secSignId.getUserIdId(), false,
							true, connection);
						if (!internalGroups.isEmpty())
						{
							for (UserGroup internalGroup : internalGroups)
							{
								groups.add(internalGroup.getName());
							}
						}
					}
					catch (SQLException e)
					{
						throw new RestException("Could not get the internal usergroups of '" + userExtId + "': "+e.getMessage(),
							500, e);
					}
				}
				
				//use external groups as well?
				if (Boolean.TRUE.equals(attrib.getUseExternalGroups()))
				{
					DirectoryServices directoryService =
						DirectoryServices.forOrgId(orgId).filterByType(DirectoryType.LDAP, 14).filterByType(
							DirectoryType.AZUREAD);
					try
					{
						List<DirectoryGroup> externalGroups = directoryService.getExternalGroups(
							secSignId.getUserName(), null, connection, false);
						// Only entries of the ExternalDirectoryGroup subtype are taken from the
						// directory result.
						for (DirectoryGroup externalGroup : externalGroups)
						{
							if (externalGroup instanceof ExternalDirectoryGroup)
							{
								groups.add(externalGroup.getName());
							}
						}
					}
					catch (ServiceException e)
					{
						throw new RestException("Could not get external usergroups of '" + userExtId + "': "+e.getMessage(),
							500, e);
					}
				}
				
				//use mapped groups as well?
				if (Boolean.TRUE.equals(attrib.getUseMappedGroups()))
				{
					DirectoryServices directoryService =
						DirectoryServices.forOrgId(orgId).filterByType(DirectoryType.LDAP, 14).filterByType(
							DirectoryType.AZUREAD);
					try
					{
						List<DirectoryGroup> mappedGroups = directoryService.getMappedGroups(
							secSignId.getUserName(), null, connection, false);
						// Only entries of the MappedDirectoryGroup subtype are taken from the
						// directory result.
						for (DirectoryGroup mappedGroup : mappedGroups)
						{
							if (mappedGroup instanceof MappedDirectoryGroup)
							{
								groups.add(mappedGroup.getName());
							}
						}
					}
					catch (ServiceException e)
					{
						throw new RestException("Could not get mapped usergroups of '" + userExtId + "': "+e.getMessage(),
							500, e);
					}
				}
				
				// Each name is appended with a trailing comma and the last character is cut, so
				// ["a","b"] gives "a,b". With no groups the value is the empty string, not null,
				// so it never triggers the required check and ends up as a single empty value.
				StringBuilder allGroups = new StringBuilder();
				
				for (String groupName : groups)
				{
					allGroups.append(groupName + ",");
				}
				
				if (allGroups.length() != 0)
					nameIdValue = allGroups.substring(0, allGroups.length() - 1);
				else
					nameIdValue = "";
			}
			else
			{
				throw new RestException("Illegal OIDC nameID source attribute name '"+nameIdSource+"' for Vaultmark ID Server's database.", 500);
			}
			
			// Null means the source had no stored value: if required this is a failure, otherwise
			// a warning is logged and null is returned.
			if (null==nameIdValue)
			{
				if (required)
				{
					throw new RestException("Cannot generate a OIDC response for Vaultmark ID '"
						+ userExtId +
						"' because the '"+nameIdSource+" shall be used as NameID "+
						"in the OIDC response but no such value for this user is stored in the database of the Vaultmark ID Server.",
						500);
				}
				Logger.logWarning(
					"Cannot include the OIDC response source attribute '"+nameIdSource+"' for Vaultmark ID '"
					+ userExtId +
					"' since no value for this attribute is stored in the database of the Vaultmark ID Server for this user.");
			}
			
			//comma-separated values become a multi-valued attribute
			if (nameIdValue!=null)
			{
				// Any comma splits the value, so "a,b" becomes the two values "a" and "b".
				if(nameIdValue.contains(","))
					result = new AttributeValues(nameIdValue.split(","));
				else
					result = new AttributeValues(nameIdValue);
			}
		}//end of else branch for attribute IDP user ID
		return result;
	}
}
