/*
 * Picks the BL service for a config business-object class by comparing it against a fixed set of
 * 26 config types and building a new wrapper for the one that matches. Each wrapper is a private
 * nested subclass of that type's DAO, mapper, manager or repository and only forwards its
 * constructor. getService exposes the result under the caller's chosen BaseDao type, while
 * createService does the matching and passes RequestContext.current() and a null DaoConfig each
 * time. Nothing is cached, so two calls give two instances, and a class with no branch ends in
 * ConfigLoadException.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.bo.DashboardConfig;
import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;
import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ContactDirConfig;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.StripeConfig;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SmsProvConfig;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowSettings;

/**
 * Maps a config business-object class to its BL service. A new service is built on each request
 * for the request context current at that moment.
 */
public class ConfigServiceFactory {

	/**
	 * U is inferred at the call site and the cast is unchecked, so a U that does not match the
	 * built service fails with ClassCastException only where the caller uses the result, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BusinessObject, U extends BaseDao<T>> @NotNull U getService(@NotNull Class<T> configClass) {
		// A new instance is built on every lookup, bound to the request context current at that
		// moment.
		return (U) createService(configClass);
	}

	/**
	 * Matches with ==, so only the exact class hits a branch, and a subclass of SignUpConf, for
	 * instance, falls through to the exception. Each branch reads RequestContext.current() at
	 * build time, so a service kept past its request keeps that older context. The null second
	 * argument goes to every wrapper and is forwarded to its superclass unchanged.
	 */
	private static <T extends BusinessObject> @NotNull BaseDao<T> createService(@NotNull Class<T> configClass) {
		if (configClass == IdProfileConf.class) {
			return (BaseDao<T>)new IdProfileConfBl(RequestContext.current(), null);
		} else if (configClass == SignUpConf.class) {
			// SignUpConf is served through SignUpConfMapper rather than a class ending in Dao.
			return (BaseDao<T>)new SignUpConfBl(RequestContext.current(), null);
		} else if (configClass == RemoteSigProv.class) {
			return (BaseDao<T>)new RemoteSigProvBl(RequestContext.current(), null);
		} else if (configClass == SoftSignUnit.class) {
			return (BaseDao<T>)new SoftSignUnitBl(RequestContext.current(), null);
		} else if (configClass == WorkflowConf.class) {
			// WorkflowConf is served by a wrapper over WorkflowDefaults, not over a class named
			// after the config.
			return (BaseDao<T>) new WorkflowConfBl(RequestContext.current(), null);
		} else if (configClass == WorkflowSettings.class) {
			return (BaseDao<T>) new WorkflowSettingsBl(RequestContext.current(), null);
		} else if (configClass == WorkflProtConf.class) {
			return (BaseDao<T>) new WorkflProtConfBl(RequestContext.current(), null);
		} else if (configClass == WorkflowPreset.class) {
			return (BaseDao<T>) new WorkflowPresetBl(RequestContext.current(), null);
		} else if (configClass == SigAnnotation.class) {
			return (BaseDao<T>) new SigAnnotationBl(RequestContext.current(), null);
		} else if (configClass == UserConfig.class ) {
			// UserConfig likewise maps onto UserConfigDefaults, and StripeConfig below onto
			// StripeConfigDao2.
			return (BaseDao<T>) new UserConfigBl(RequestContext.current(), null);
		} else if (configClass == StripeConfig.class ) {
			return (BaseDao<T>) new StripeConfigBl(RequestContext.current(), null);
		} else if (configClass == SmsProvConfig.class ) {
			return (BaseDao<T>) new SmsProvConfigBl(RequestContext.current(), null);
		} else if (configClass == ContactDirConfig.class ) {
			// ContactDirConfig and, two branches on, SamlServiceProv are served through repository
			// classes.
			return (BaseDao<T>) new ContactDirConfigBl(RequestContext.current(), null);
		} else if (configClass == TrustedCA.class ) {
			// The config class is spelled TrustedCA, while its wrapper and base are spelled
			// TrustedCaBl and TrustedCaDao.
			return (BaseDao<T>) new TrustedCaBl(RequestContext.current(), null);
		} else if (configClass == SamlServiceProv.class ) {
			return (BaseDao<T>) new SamlServiceProvBl(RequestContext.current(), null);
		} else if (configClass == OidcClient.class ) {
			return (BaseDao<T>) new OidcClientBl(RequestContext.current(), null);
		} else if (configClass == OrgThemeText.class ) {
			return (BaseDao<T>) new OrgThemeTextBl(RequestContext.current(), null);
		} else if (configClass == OrgThemeStyle.class ) {
			return (BaseDao<T>) new OrgThemeStyleBl(RequestContext.current(), null);
		} else if (configClass == OrgThemeColor.class ) {
			return (BaseDao<T>) new OrgThemeColorBl(RequestContext.current(), null);
		} else if (configClass == OrgThemeFont.class ) {
			return (BaseDao<T>) new OrgThemeFontBl(RequestContext.current(), null);
		} else if (configClass == OrgThemeImage.class ) {
			return (BaseDao<T>) new OrgThemeImageBl(RequestContext.current(), null);
		} else if (configClass == DashboardConfig.class ) {
			return (BaseDao<T>) new DashboardConfigBl(RequestContext.current(), null);
		} else if (configClass == OidcIdentityProv.class ) {
			// The order of branches does not change the result, since each branch tests a
			// different exact class.
			return (BaseDao<T>) new OidcIdentityProvBl(RequestContext.current(), null);
		} else if (configClass == EMailGroup.class ) {
			return (BaseDao<T>) new EMailGroupBl(RequestContext.current(), null);
		} else if (configClass == EMailPattern.class ) {
			return (BaseDao<T>) new EMailPatternBl(RequestContext.current(), null);
		} else if (configClass == EMailGroupUserGrps.class ) {
			return (BaseDao<T>) new EMailGroupUserGrpsBl(RequestContext.current(), null);
		}

		// An unknown class throws here, and the next lookup tries to build it again.
		throw new ConfigLoadException("Did not find an service BL class for config class '" + configClass + "'.");
	}

	@WorkflowExtension
	private static class IdProfileConfBl extends IdProfileConfDao {
		/**
		 * Forwards both arguments untouched; like every wrapper here it adds no fields or methods,
		 * so its behaviour is that of IdProfileConfDao.
		 */
		public IdProfileConfBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class SignUpConfBl extends SignUpConfMapper {
		public SignUpConfBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class RemoteSigProvBl extends RemoteSigProvDao {
		public RemoteSigProvBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class SoftSignUnitBl extends SoftSignUnitDao {
		public SoftSignUnitBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	/**
	 * Extends WorkflowDefaults, so the service returned for WorkflowConf behaves as that class
	 * does.
	 */
	@WorkflowExtension
	private static class WorkflowConfBl extends WorkflowDefaults{
		public WorkflowConfBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class WorkflowSettingsBl extends WorkflowSettingsDao {
		public WorkflowSettingsBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class WorkflProtConfBl extends WorkflowProtConfDao {
		public WorkflProtConfBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class WorkflowPresetBl extends WorkflowPresetMapper {
		public WorkflowPresetBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class SigAnnotationBl extends SigAnnotationDao {
		public SigAnnotationBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	/**
	 * This and StripeConfigBl each extend the DAO of their own config table, so each is built
	 * separately.
	 */
	@WorkflowExtension
	private static class UserConfigBl extends UserConfigDefaults {
		/**
		 * Only passes the context and the null config on to UserConfigDefaults.
		 */
		public UserConfigBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class StripeConfigBl extends StripeConfigDao2 {
		public StripeConfigBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class SmsProvConfigBl extends SmsProvConfigDao {
		public SmsProvConfigBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class ContactDirConfigBl extends ContactDirConfigRepository {
		public ContactDirConfigBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class TrustedCaBl extends TrustedCaDao {
		public TrustedCaBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class SamlServiceProvBl extends SamlServiceProvRepository {
		public SamlServiceProvBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	@WorkflowExtension
	private static class OidcClientBl extends OidcClientDao {
		public OidcClientBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	/**
	 * First of the unannotated wrappers; apart from the missing annotation it is built exactly
	 * like the annotated ones above.
	 */
	private static class OrgThemeTextBl extends OrgThemeTextManager {
		public OrgThemeTextBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class OrgThemeStyleBl extends OrgThemeStyleManager {
		public OrgThemeStyleBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class OrgThemeColorBl extends OrgThemeColorManager {
		public OrgThemeColorBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class OrgThemeFontBl extends OrgThemeFontDao {
		public OrgThemeFontBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class OrgThemeImageBl extends OrgThemeImageDao {
		public OrgThemeImageBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class DashboardConfigBl extends DashboardConfigDao {
		public DashboardConfigBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class EMailGroupBl extends EMailGroupDao {
		public EMailGroupBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class EMailPatternBl extends EMailPatternDao {
		public EMailPatternBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	private static class EMailGroupUserGrpsBl extends EMailGroupUserGrpsDao {
		public EMailGroupUserGrpsBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}

	/**
	 * Declared last, although createService tests OidcIdentityProv before the three e-mail types.
	 */
	private static class OidcIdentityProvBl extends OidcIdentityProvDao {
		public OidcIdentityProvBl(RequestContext requestContext, DaoConfig daoConfig) {
			super(requestContext, daoConfig);
		}
	}
}
