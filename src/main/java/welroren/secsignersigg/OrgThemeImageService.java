package welroren.secsignersigg;

import welroren.secsignerext.ServiceException;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeImage;
import welroren.secsignerext.ApplicationType;
import welroren.secsignerext.ServiceComponent;
import welroren.secsignerext.ServiceScope;
import welroren.secsignerext.Injected;
import welroren.secsignerext.Logger;

/**
 * This helper service is responsible for OrgThemeImage entities.
 * 
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgThemeImageService {

	@Injected
	private Connection connection;

	@Injected
	private DaoProvider imageDao;

	@Injected
	private RelationCleaner relationCleaner;

	@Injected
	private OrgCleaner orgCleaner;

	/**
	 * Returns whether the given name is one of the logo types, ignoring case.
	 * 
	 */
	public static boolean isLogoName(String name) {
		// Recognises, in any case, the same five names that toMap reports as types.
		if (name == null) {
			return false;
		}
		return (name.equalsIgnoreCase("servicelogo"))
				|| (name.equalsIgnoreCase("secsignapplogo"))
				|| (name.equalsIgnoreCase("favicon"))
				|| (name.equalsIgnoreCase("extsiglogo"))
				|| (name.equalsIgnoreCase("loginlogo"));
	}

	/**
	 * Converts the given {@link OrgThemeImage} instance into a map.
	 * 
	 * @param orgThemeImage
	 *            the image to write to the map
	 * @param theme
	 *            the theme per organization
	 * @return the map of the given image
	 */
	public static Map<String, Object> toMap(
			@NotNull OrgThemeImage orgThemeImage,
			@NotNull ThemeSettings theme) {

		Map<String, Object> res = OrgThemeImageMapper.toMap(orgThemeImage,
				false, false);

		res.put("mimetype", MimeTypes.of(orgThemeImage.getName()));

		// An image can be assigned to several logo types at once. The capacity is only an initial
		// size.
		List<String> types = new ArrayList<>(3);
		if (ValueUtil.contains(theme.getServiceLogo(),
				orgThemeImage.getId())) {
			types.add("servicelogo");
		}
		if (ValueUtil.contains(theme.getSecSignAppLogo(),
				orgThemeImage.getId())) {
			types.add("secsignapplogo");
		}
		if (ValueUtil.contains(theme.getFavicon(),
				orgThemeImage.getId())) {
			types.add("favicon");
		}
		if (ValueUtil.contains(theme.getExtSigLogo(),
				orgThemeImage.getId())) {
			types.add("extsiglogo");
		}
		if (ValueUtil.contains(theme.getLoginLogo(),
				orgThemeImage.getId())) {
			types.add("loginlogo");
		}

		res.put("types", types);

		return res;
	}

	private static OrgThemeImageDao getDao() {
		return (OrgThemeImageDao) DaoProvider.getDao(OrgThemeImage.class);
	}

	/**
	 * Loads all images associated with the given organization and maps them by
	 * their ID.
	 * 
	 * @param orgId
	 *            the organization whose images shall be loaded
	 * @return the map of the images; keys are the IDs of the images, the
	 *         values are the images
	 * @throws SQLException
	 *             if a serious database exception occurred
	 * @throws ServiceException
	 *             if an exception occurred
	 * @throws RestException
	 *             about details refer to the message code
	 */
	final @NotNull Map<Long, OrgThemeImage> getImagesById(@NotNull Long orgId)
			throws SQLException, ServiceException, RestException {
		return OrgThemeImageMapper.toMapById(findByOrgId(orgId));
	}

	/**
	 * Loads all the images configured for the given organization from the
	 * database.
	 * 
	 * @param orgId
	 *            the organization
	 * @return the list of images that were found
	 * @throws SQLException
	 *             if a serious database exception occurred
	 * @throws ServiceException
	 *             if an exception occurred
	 * @throws RestException
	 *             about details refer to the message code
	 */
	final @NotNull List<OrgThemeImage> findByOrgId(@NotNull Long orgId)
			throws SQLException, ServiceException, RestException {
		// Only images stored under the custom theme logo config are returned.
		return imageDao.loadByOrgId(orgId, ConfigType.CUSTOM_THEME_LOGO_CONFIG,
				connection);
	}

	/**
	 * create OrgThemeImage from given values
	 * 
	 * @param name
	 * @param description
	 * @param image
	 *            the image to be saved
	 * @param orgId
	 *            the orgId
	 * @return id of new OrgThemeImage
	 * @throws ServiceException
	 *             if an exception occurred
	 * @throws SQLException
	 *             if there was a problem in the database
	 * @throws RestException
	 *             about details refer to the message code
	 */
	public @NotNull Long create(@NotNull String name,
			String description, byte[] image,
			@NotNull Long orgId)
			throws ServiceException, SQLException, RestException {
		Objects.requireNonNull(orgId,
				"Cannot create org theme image. OrgId is null.");
		Objects.requireNonNull(name,
				"Cannot create org theme image. Org theme image name is null.");
		Objects.requireNonNull(image,
				"Cannot create org theme image. Image is null.");

		Logger.debug("Create new org theme image '" + name + "'.");

		OrgThemeImage orgImg = new OrgThemeImage();
		orgImg.setName(name);
		orgImg.setDescription(description);
		orgImg.setOrgId(orgId);
		orgImg.setData(image);

		// The ID is read from orgImg after this call, so it relies on the DAO filling in the
		// passed object.
		imageDao.create(orgId, ConfigType.CUSTOM_THEME_LOGO_CONFIG,
				orgImg, connection);

		return orgImg.getId();
	}

	/**
	 * update the OrgThemeImage data in database overwriting all data given.
	 * 
	 * @param id
	 * @param property
	 *            the OrgThemeImage to save
	 * @param orgId
	 *            to verify that this update can be done for that org.
	 * @throws ServiceException
	 *             if an exception occurred
	 * @throws SQLException
	 *             if there was a problem in the database
	 * @throws RestException
	 *             about details refer to the message code
	 */
	final void updateInOrg(@NotNull Long id,
			@NotNull OrgThemeImage property,
			@NotNull Long orgId) throws ServiceException, SQLException,
					RestException {
		Objects.requireNonNull(id,
				"Cannot update OrgThemeImage. Given ID must not be null.");
		Objects.requireNonNull(orgId,
				"Cannot update OrgThemeImage. Given OrgID must not be null.");
		Objects.requireNonNull(property,
				"Cannot update OrgThemeImage. OrgThemeImage pattern must not be null.");

		imageDao.update(orgId, id, property,
				ConfigType.CUSTOM_THEME_LOGO_CONFIG, connection);
	}

	/**
	 * Deletes the given image together with its relations.
	 * 
	 * @param image
	 *            the image to delete
	 * @param orgId
	 *            to verify that the image is really associated with this
	 *            organization
	 * @throws ServiceException
	 *             if an exception occurred
	 * @throws SQLException
	 *             if there was a problem in the database
	 * @throws RestException
	 *             about details refer to the message code
	 */
	final void deleteImage(@NotNull Long image,
			@NotNull Long orgId) throws ServiceException, SQLException,
					RestException {
		Objects.requireNonNull(image,
				"Cannot delete OrgThemeImage. Given OrgThemeImage must not be null.");
		Objects.requireNonNull(orgId,
				"Cannot delete OrgThemeImage. Given OrgID must not be null.");

		// Relations and org references are removed before the image row, so nothing still points
		// at the image when it is deleted.
		relationCleaner.deleteRelations(image, orgId);
		orgCleaner.cleanOrgImage(image, orgId);

		imageDao.delete(image, orgId,
				ConfigType.CUSTOM_THEME_LOGO_CONFIG, connection);
	}

	final long countByOrgId(@NotNull Long orgId)
			throws ServiceException, SQLException {
		// A template with only orgId set counts every image of the org, with no config type
		// applied.
		OrgThemeImage res = new OrgThemeImage();
		res.setOrgId(orgId);
		return getDao().countMatching(res, connection);
	}

	/**
	 * create OrgThemeImage from given values
	 * 
	 * @param name
	 * @param description
	 * @param image
	 *            the image to be saved
	 * @param orgId
	 *            the orgId
	 * @return id of new OrgThemeImage
	 * @throws ServiceException
	 *             if an exception occurred
	 * @throws SQLException
	 *             if there was a problem in the database
	 * @throws SecPkiException
	 *             about details refer to the message code
	 */
	public @NotNull Long forceCreate(@NotNull String name,
			String description, byte[] image,
			@NotNull Long orgId)
			throws ServiceException, SQLException, SecPkiException {
		Objects.requireNonNull(orgId,
				"Cannot force create org theme image. OrgId is null.");
		Objects.requireNonNull(name,
				"Cannot force create org theme image. Org theme image name is null.");
		Objects.requireNonNull(image,
				"Cannot force create org theme image. Image is null.");

		Logger.debug("Create new org theme image '" + name + "'.");

		OrgThemeImage orgImg = new OrgThemeImage();
		orgImg.setName(name);
		orgImg.setDescription(description);
		orgImg.setOrgId(orgId);
		orgImg.setData(image);

		// Unlike create, this inserts directly through the generic DAO, without the config type
		// that create and the other DAO calls pass.
		getDao().insert(orgImg, connection);

		return orgImg.getId();
	}

	/**
	 * Overwrites all data based on the given id.
	 * 
	 * @param property
	 *            the OrgThemeImage to overwrite with
	 * @throws ServiceException
	 *             if the ID is null or if an object with this id does not
	 *             exist in the organization
	 * @throws SQLException
	 *             if there was a problem in the database
	 * @throws SecPkiException
	 *             about details refer to the message code
	 */
	public void update(@NotNull OrgThemeImage property)
			throws SQLException, ServiceException, SecPkiException {
		Objects.requireNonNull(property,
				"Given orgThemeImage object must not be null.");
		if (property.getId() == null) {
			throw new ServiceException(
					"Cannot update orgThemeImage. It's ID is null.");
		}
		// The filter combines ID and org, so an image belonging to another org counts as not found
		// and is never overwritten.
		OrgThemeImage dbObject = new OrgThemeImage();
		dbObject.setId(property.getId());
		dbObject.setOrgId(property.getOrgId());
		if (getDao().count(dbObject, connection) == 0) {
			throw new ServiceException(
					"Cannot update orgThemeImage with ID " + property.getId()
							+ ". Not found in org " + property.getOrgId() + ".");
		}

		// Use the filter to select the object. If there is none, then do not
		// store.

		getDao().update(property, dbObject, connection);
	}

	/**
	 * find all org theme images by orgid
	 * 
	 * @param orgId
	 * @return list of orgthemeimage
	 * @throws SQLException
	 */
	public List<OrgThemeImage> listByOrgId(@NotNull Long orgId)
			throws SQLException {
		Objects.requireNonNull(orgId,
				"Cannot force get org theme images. OrgId is null.");

		// The template matches on orgId only. Unlike findByOrgId, no config type is applied.
		OrgThemeImage orgImg = new OrgThemeImage();
		orgImg.setOrgId(orgId);

		return getDao().findMatching(orgImg, connection);
	}

	/**
	 * Deletes the given image.
	 * 
	 * @param image
	 *            the image to delete
	 * @param orgId
	 *            to verify that the image is really associated with this
	 *            organization
	 * @throws ServiceException
	 *             if not exactly one image was deleted
	 * @throws SQLException
	 *             if there was a problem in the database
	 */
	public void forceDeleteImage(@NotNull Long image,
			@NotNull Long orgId) throws ServiceException, SQLException {
		Objects.requireNonNull(orgId,
				"Cannot force delete org theme images. OrgId is null.");

		OrgThemeImage orgImg = new OrgThemeImage();
		orgImg.setOrgId(orgId);
		orgImg.setId(image);

		// Deletes the images with this ID in the org; throws ImageDeleteException unless exactly one
		// was deleted.
		long deletedCount = getDao().deleteMatching(orgImg, connection);
		if (deletedCount != 1) {
			throw new ImageDeleteException("Deleted " + deletedCount
					+ " custom theme images for ID '" + image + "'. Must be exactly 1!");
		}
	}

}
