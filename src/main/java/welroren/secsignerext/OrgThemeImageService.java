package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeImage;

/**
 * Request-scoped and session-bound. Deleting an image also clears its references in the dashboard
 * config and in the mail group service.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgThemeImageService {

	/**
	 * The connection used to load and store the organization config models.
	 */
	@Injected
	private Connection connection;

	/**
	 * Helper for loading and storing organization config entries.
	 */
	@Injected
	private OrgConfigInheritance daoFactory;

	/**
	 * The service for loading, updating and deleting dashboard configs
	 */
	@Injected
	private OrgDashboardConfigService orgConfigService;

	/**
	 * The service whose logo references are cleared when an image is deleted.
	 */
	@Injected
	private EMailGroupService orgTextService;

	/**
	 * Checks if the given image type is valid
	 * 
	 * @param imageType
	 *            The image type to check
	 * @return True if the given image type String is valid or false if it is
	 *         not valid
	 */
	public static boolean isValidImageType(String imageType) {

		// Null yields false rather than an exception, so callers can rely on this as their only
		// check.
		if (imageType == null) {
			return false;
		}

		// The comparison is case-insensitive. OrgDashboardConfigService.updateImage and resetImage
		// branch on the same five strings, so a new type must be added in all three places.
		return imageType.equalsIgnoreCase("servicelogo") || 
			imageType.equalsIgnoreCase("secsignapplogo") ||
			imageType.equalsIgnoreCase("favicon") || 
			imageType.equalsIgnoreCase("extsiglogo") || 
			imageType.equalsIgnoreCase("loginlogo");
	}

	/**
	 * Converts this OrgThemeImage instance to a map with standard properties.
	 * In addition the detected <code>mimetype</code> and a <code>types</code>
	 * list with every image type the image is used for are added.
	 * 
	 * @param target
	 *            The image to convert.
	 * @param dashboardConfig
	 *            The org dashboard config. With that the image types will be
	 *            populated.
	 * 
	 * @return The image data map.
	 */
	public static Map<String, Object> toMap(@NotNull OrgThemeImage target,
			@NotNull OrgDashboardSettings dashboardConfig) {

		Map<String, Object> retMap = BaseDao.toMap(target, false, false);

		// The MIME type is detected from the image bytes on each call, not read from a stored
		// field.
		retMap.put("mimetype", MimeTypeResolver.detectMimeType(target.getData()));

		// One image can fill several slots, so "types" may hold several entries, or none when the
		// image is unused. The capacity of 3 is only the initial size.
		final List<String> types = new ArrayList<>(3);
		// Entries follow the order of these checks. For example, if the service logo and the
		// favicon both reference ID 42, image 42 gets ["servicelogo", "favicon"].
		if (ObjectUtils.isEqual(dashboardConfig.getServiceLogoId(), target.getId())) {
			types.add("servicelogo");
		}
		if (ObjectUtils.isEqual(dashboardConfig.getSecSignAppLogoId(), target.getId())) {
			types.add("secsignapplogo");
		}
		if (ObjectUtils.isEqual(dashboardConfig.getFavIconId(), target.getId())) {
			types.add("favicon");
		}
		if (ObjectUtils.isEqual(dashboardConfig.getExtSigLogoId(), target.getId())) {
			types.add("extsiglogo");
		}
		if (ObjectUtils.isEqual(dashboardConfig.getLoginLogoId(), target.getId())) {
			types.add("loginlogo");
		}

		retMap.put("types", types);

		return retMap;
	}

	/**
	 * Gets the data access object for managing organization theme images.
	 * 
	 * @return The "OrgThemeImage" data access object.
	 */
	private static OrgThemeImageDao orgThemeImageDao() {
		// This cast relies on the repository for OrgThemeImage being an OrgThemeImageDao.
		return (OrgThemeImageDao) OrgConfigInheritance.getRepository(OrgThemeImage.class);
	}

	/**
	 * Generates a ID to image map for the provided org ID.
	 * 
	 * @param orgId
	 *            The org ID
	 * 
	 * @return The map
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	@NotNull
	final Map<Long, OrgThemeImage> getImageMap(@NotNull Long orgId)
			throws SQLException, ServiceException, RestException {

		// The map holds the same entries as getImages, keyed by their IDs.
		return BaseDao.toIdMap(getImages(orgId));
	}

	/**
	 * Loads all org theme images for the given organization.
	 * 
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 * 
	 * @return The list.
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	@NotNull
	final List<OrgThemeImage> getImages(@NotNull Long orgId) throws SQLException, ServiceException, RestException {

		// Images are read through the config helper under CUSTOM_THEME_LOGO_CONFIG. The force*
		// methods query the DAO directly by org ID instead.
		return daoFactory.getConfigListByOrg(orgId, OrgInheritConfigName.CUSTOM_THEME_LOGO_CONFIG,
				connection);
	}

	/**
	 * Creates a new organization theme image.
	 * 
	 * @param orgThemeImageName
	 *            The name of the new image entry. Must not be <code>null</code>
	 *            .
	 * @param description
	 *            The optional description. May be <code>null</code>.
	 * @param customImage
	 *            The binary data of the new image entry. Must not be
	 *            <code>null</code>.
	 * @param orgId
	 *            The organization ID (owner). Must not be <code>null</code>.
	 * 
	 * @return The ID of the new entry.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	@NotNull
	public Long createImage(@NotNull String orgThemeImageName, String description, byte[] customImage,
			@NotNull Long orgId) throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgId, "Cannot create org theme image. OrgId is null.");
		Objects.requireNonNull(orgThemeImageName, "Cannot create org theme image. Org theme image name is null.");
		// The name, data and org ID are required. The description may be null.
		Objects.requireNonNull(customImage, "Cannot create org theme image. Image is null.");

		Logger.logSevere("Create new org theme image '" + orgThemeImageName + "'.");

		final OrgThemeImage tmpEntry = new OrgThemeImage();
		tmpEntry.setName(orgThemeImageName);
		tmpEntry.setDescription(description);
		tmpEntry.setOrgId(orgId);
		tmpEntry.setData(customImage);

		daoFactory.insertConfig(orgId, OrgInheritConfigName.CUSTOM_THEME_LOGO_CONFIG, tmpEntry,
				connection);

		// The ID is read from tmpEntry after the insert, so it is only set if the helper assigns
		// it on that same object.
		return tmpEntry.getId();
	}

	/**
	 * Updates an organization theme image.
	 * 
	 * @param orgThemeImageId
	 *            The ID of the organization theme image to be updated. Must not
	 *            be <code>null</code>.
	 * @param orgThemeImagePattern
	 *            The updated organization theme image entry. Must not be
	 *            <code>null</code>.
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	final void updateImage(@NotNull Long orgThemeImageId, @NotNull OrgThemeImage orgThemeImagePattern,
			@NotNull Long orgId) throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgThemeImageId, "Cannot update OrgThemeImage. Given ID must not be null.");
		Objects.requireNonNull(orgId, "Cannot update OrgThemeImage. Given OrgID must not be null.");
		Objects.requireNonNull(orgThemeImagePattern, "Cannot update OrgThemeImage. OrgThemeImage pattern must not be null.");

		daoFactory.updateConfigById(orgId, orgThemeImageId, orgThemeImagePattern,
				OrgInheritConfigName.CUSTOM_THEME_LOGO_CONFIG, connection);
	}

	/**
	 * Deletes an image of the given organization and removes the references to it.
	 * 
	 * @param orgThemeImageId
	 *            The ID of the org theme image which should be deleted. Must not
	 *            be <code>null</code>.
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws RestException
	 *             Thrown if a REST constraint is violated.
	 */
	final void deleteImagesForOrg(@NotNull Long orgThemeImageId, @NotNull Long orgId)
			throws ServiceException, SQLException, RestException {

		Objects.requireNonNull(orgThemeImageId, "Cannot delete OrgThemeImage. Given OrgThemeImage must not be null.");
		Objects.requireNonNull(orgId, "Cannot delete OrgThemeImage. Given OrgID must not be null.");

		// References are removed before the image row. If a later step throws, the earlier
		// removals have already been made.
		orgConfigService.removeThemeImageReferences(orgThemeImageId, orgId);

		orgTextService.clearLogo(orgThemeImageId, orgId);

		daoFactory.deleteConfigById(orgThemeImageId, orgId, OrgInheritConfigName.CUSTOM_THEME_LOGO_CONFIG,
				connection);
	}

	/**
	 * Deletes all images of the given organization.
	 * 
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 * 
	 * @return The number of deleted images.
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 */
	final long countImages(@NotNull Long orgId) throws ServiceException, SQLException {

		final OrgThemeImage pattern = new OrgThemeImage();
		pattern.setOrgId(orgId);
		// This deletes every image of the org and returns the number removed.
		return orgThemeImageDao().delete(pattern, connection);
	}

	/**
	 * Forces creation of a image entry.
	 * 
	 * @param orgThemeImageName
	 *            The name of the new entry. Must not be <code>null</code>.
	 * @param description
	 *            The optional description. May be <code>null</code>.
	 * @param customImage
	 *            The binary data of the new image entry. Must not be
	 *            <code>null</code>.
	 * @param orgId
	 *            The organization ID (owner). Must not be <code>null</code>.
	 * 
	 * @return The ID of the new image.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a configuration problem.
	 * @throws DatabaseException
	 *             Thrown in case of a problem while updating the database.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 */
	@NotNull
	public Long forceCreateImage(@NotNull String orgThemeImageName, String description, byte[] customImage,
			@NotNull Long orgId) throws ServiceException, SQLException, DatabaseException {

		Objects.requireNonNull(orgId, "Cannot force create org theme image. OrgId is null.");
		Objects.requireNonNull(orgThemeImageName, "Cannot force create org theme image. Org theme image name is null.");
		Objects.requireNonNull(customImage, "Cannot force create org theme image. Image is null.");

		Logger.logSevere("Create new org theme image '" + orgThemeImageName + "'.");

		final OrgThemeImage tmpEntry = new OrgThemeImage();
		tmpEntry.setName(orgThemeImageName);
		tmpEntry.setDescription(description);
		tmpEntry.setOrgId(orgId);
		tmpEntry.setData(customImage);

		// The insert goes straight to the DAO, bypassing the config helper used by createImage.
		orgThemeImageDao().insert(tmpEntry, connection);

		return tmpEntry.getId();
	}

	/**
	 * Forces an update of the provided org theme image.
	 * 
	 * @param orgThemeImage
	 *            The org theme image to update. Must not be <code>null</code>.
	 * 
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 * @throws ServiceException
	 *             Thrown if the image has no ID or is not found in its
	 *             organization.
	 * @throws DatabaseException
	 *             Thrown in case of a problem while updating the database.
	 */
	public void forceUpdateImage(@NotNull OrgThemeImage orgThemeImage)
			throws SQLException, ServiceException, DatabaseException {

		Objects.requireNonNull(orgThemeImage, "Given orgThemeImage object must not be null.");

		// An ID is required because the template below matches on both ID and org ID.
		if (orgThemeImage.getId() == null) {
			throw new ServiceException("Cannot update orgThemeImage. It's ID is null.");
		}

		// Find the image by ID and organization to update...
		final OrgThemeImage template = new OrgThemeImage();
		template.setId(orgThemeImage.getId());
		template.setOrgId(orgThemeImage.getOrgId());

		// The update runs only if a row with this ID exists in the image's own org. An ID
		// belonging to another org is reported as not found.
		if (orgThemeImageDao().countMatching(template, connection) == 0) {
			throw new ServiceException("Cannot update orgThemeImage with ID " + orgThemeImage.getId() + ". Not found in org "
					+ orgThemeImage.getOrgId() + ".");
		} else {
			// The row matched by the template is overwritten with the values of orgThemeImage.
			orgThemeImageDao().updateMatching(orgThemeImage, template, connection);
		}
	}

	/**
	 * Force retrieves all orgThemeImages that belong to a specific organization.
	 * 
	 * @param orgId
	 *            The organization the images belong to. Must not be
	 *            <code>null</code>.
	 * 
	 * @return The list.
	 *
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 */
	public List<OrgThemeImage> forceGetImages(@NotNull Long orgId) throws SQLException {

		Objects.requireNonNull(orgId, "Cannot force get org theme images. OrgId is null.");

		final OrgThemeImage tmp = new OrgThemeImage();
		tmp.setOrgId(orgId);

		return orgThemeImageDao().findMatching(tmp, connection);
	}

	/**
	 * Deletes an image entry.
	 * 
	 * @param orgThemeImageId
	 *            The ID of the image to delete.
	 * @param orgId
	 *            The organization ID. Must not be <code>null</code>.
	 *
	 * @throws ServiceException
	 *             Thrown in case of a problem while deleting the entry.
	 * @throws SQLException
	 *             Thrown in case of a database problem.
	 */
	public void forceDeleteImages(@NotNull Long orgThemeImageId, @NotNull Long orgId)
			throws ServiceException, SQLException {

		Objects.requireNonNull(orgId, "Cannot force delete org theme images. OrgId is null.");

		final OrgThemeImage tmpImage = new OrgThemeImage();
		tmpImage.setOrgId(orgId);
		tmpImage.setId(orgThemeImageId);

		// Rows are matched by org and ID. Any result other than exactly one deleted row, including
		// zero, throws ConfigLoadException after the delete has already run.
		long counter = orgThemeImageDao().delete(tmpImage, connection);

		if (counter != 1) {
			throw new ConfigLoadException(
					"Deleted " + counter + " custom theme images for ID '" + orgThemeImageId + "'. Must be exactly 1!");
		}
	}
}
