package welroren.secsignerext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.secpki.bo.RemoteSigProv;

/**
 * The remote signature configuration of a request: providers as the admin pages show them, and
 * the commit and reload after the providers or accounts were changed.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class RemoteSignatureService {

	/**
	 * Credentials of a provider: never part of its map. The detail view adds the partner and
	 * basic-auth ones itself where allowed.
	 */
	private static final List<String> SECRET_ATTRIBUTES = Arrays.asList("clientsecret", "httpbasicauthpwd",
			"httpbasicauthuser", "keystore", "keystorepassword", "mabclientsecret", "partneraccount",
			"partneraccountpwd", "password", "servicepassword", "truststore");

	/**
	 * The attributes of a provider by lower-case name, without its credentials; dates as
	 * milliseconds.
	 */
	public Map<String, Object> toProviderMap(RemoteSigProv provider) {
		final Map<String, Object> map = BaseDao.toMap(provider, false, true);
		map.keySet().removeIf(key -> SECRET_ATTRIBUTES.contains(key.toLowerCase(Locale.ROOT)));
		map.put("id", provider.getId());
		return map;
	}

	/**
	 * Commits the changes the request made on its connection.
	 *
	 * @throws RestException when the request has no connection or the commit fails.
	 */
	public void commit() throws RestException {
		ServiceLocator.getInstance().getTransaction().commit();
	}

	/**
	 * Drops the services of the request that loaded the provider configuration, so that the next
	 * lookups load it anew.
	 */
	public void reload() {
		ServiceLocator.getInstance().clearCache();
		Logger.logInfo("Reloading the remote signature configuration after a change.");
	}
}
