package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Builds the Signature Portal URLs: public URLs, editor URLs, download URLs, etc.
 *
 * @see UrlParams
 */
public class SignatureUrls {

	// = PUBLIC URLS =

	/**
	 * Builds a public signing URL.
	 *
	 * @param raidisoftId Server ID
	 * @param cid Collection ID
	 * @param secret Signing secret
	 * @return Full public URL
	 */
	public static String buildPublicUrl(Long raidisoftId, String cid, String secret) {
		return buildPublicUrlFull(raidisoftId, cid, null, null, secret);
	}

	/**
	 * Builds a public signing URL with query parameters.
	 *
	 * @param raidisoftId Server ID
	 * @param cid Collection ID
	 * @param params Query parameters
	 * @param secret Signing secret
	 * @return Full public URL
	 */
	public static String buildPublicUrl(Long raidisoftId, String cid, UrlParams params,
	                                     String secret) {
		return buildPublicUrlFull(raidisoftId, cid, params, null, secret);
	}

	/**
	 * Builds a public URL with ExternSecret.
	 *
	 * @param raidisoftId Server ID
	 * @param cid Collection ID
	 * @param externSecret External signer secret
	 * @return Full public URL
	 */
	public static String buildPublicUrlWithSecret(Long raidisoftId, String cid, String externSecret) {
		// The secret goes into the path here, not the query, and no "s" parameter is added.
		return buildPublicUrlFull(raidisoftId, cid, null, externSecret, null);
	}

	/**
	 * Builds a fully customized public URL.
	 *
	 * @param raidisoftId Server ID
	 * @param cid Collection ID
	 * @param params Query parameters
	 * @param externSecret External secret (optional)
	 * @param s Secret (optional)
	 * @return Full public URL
	 */
	public static String buildPublicUrlFull(Long raidisoftId, String cid, UrlParams params,
	                                         String externSecret, String s) {
		// Segments follow in this order: base path, then optionally "ExternSecret" and
		// the extern secret, then the cid.
		var builder = UrlBuilder.forOrg(raidisoftId)
		    .appendPath("/rest/signatureportal/v1/ui/SignaturePublic/");

		if (externSecret != null) {
			builder.appendPath("ExternSecret").appendPath(externSecret);
		}
		builder.appendPath(cid);

		// "s" is added before any extra parameters.
		if (s != null) builder.addParam("s", s);
		if (params != null) builder.addParams(params);

		return builder.build();
	}

	/**
	 * Builds the URL of a page of the external signer portal.
	 *
	 * @param orgId Org ID
	 * @param secret External signer secret
	 * @param page Page (subtask) name
	 * @return Full public URL
	 */
	public static String buildUrl(Long orgId, String secret, String page) {
		return buildUrlWithParams(orgId, secret, null, page, null);
	}

	/**
	 * Builds the URL of a page of the external signer portal with query parameters.
	 *
	 * @param orgId Org ID
	 * @param secret External signer secret
	 * @param params Query parameters (optional)
	 * @param page Page (subtask) name
	 * @param username Signer's external name (optional)
	 * @return Full public URL
	 */
	public static String buildUrlWithParams(Long orgId, String secret, UrlParams params, String page, String username) {
		var builder = UrlBuilder.forOrg(orgId)
		    .appendPath("/rest/signatureportal/v1/ui/SignaturePublic")
		    .appendPath(page)
		    .appendPath("ExternSecret")
		    .appendPath(secret);
		if (username != null) builder.addParam("username", username);
		if (params != null) builder.addParams(params);
		return builder.build();
	}

	// = EDITOR URLS =

	/**
	 * Builds the signature editor URL for a portfolio.
	 *
	 * @param portfolio The workflow portfolio
	 * @param stepId Workflow step ID
	 * @return Editor URL
	 */
	public static String buildEditorUrl(WorkflPortfolio portfolio, Long stepId) {
		return buildPortfolioUrl("SignatureEditor", portfolio, stepId, null, null, null);
	}

	/**
	 * Builds the signature editor URL with username.
	 *
	 * @param portfolio The workflow portfolio
	 * @param stepId Workflow step ID
	 * @param username Signer's external name
	 * @return Editor URL
	 */
	public static String buildEditorUrl(WorkflPortfolio portfolio, Long stepId, String username) {
		return buildPortfolioUrl("SignatureEditor", portfolio, stepId, null, username, null);
	}

	/**
	 * Builds the signature editor URL with additional parameters.
	 *
	 * @param portfolio The workflow portfolio
	 * @param stepId Workflow step ID
	 * @param params Query parameters
	 * @param username Signer's external name
	 * @return Editor URL
	 */
	public static String buildEditorUrlWithParams(WorkflPortfolio portfolio, Long stepId,
	                                               UrlParams params, String username) {
		return buildPortfolioUrl("SignatureEditor", portfolio, stepId, params, username, null);
	}

	/**
	 * Builds a collection editor URL.
	 *
	 * @param cid CID reference
	 * @param portfolio The workflow portfolio
	 * @param stepId Workflow step ID
	 * @return Editor URL
	 */
	public static String buildCollectionEditorUrl(WorkflowCollection cid, WorkflPortfolio portfolio, Long stepId) {
		// Unlike the other editor URLs, the portfolio and step go into the query as pid and sid
		// instead of the path. A null stepId is passed on as is.
		var params = new UrlParams();
		params.put("cid", cid.getId());
		params.put("pid", portfolio.getId());
		params.put("sid", stepId);

		return UrlBuilder.forOrg(portfolio.getOrgId())
		    .appendPath("/rest/signatureportal/v1/ui")
		    .appendPath("SignatureCollectionEditor")
		    .addParams(params)
		    .build();
	}

	/**
	 * Builds a collection editor URL by the collection's ID, with the state the editor shows.
	 *
	 * @param cid Collection ID
	 * @param portfolio The workflow portfolio
	 * @param stepId Workflow step ID
	 * @param state State shown by the editor (optional)
	 * @return Editor URL
	 */
	public static String buildCollectionEditorUrl(String cid, WorkflPortfolio portfolio, Long stepId, String state) {
		var params = new UrlParams();
		params.put("cid", cid);
		params.put("pid", portfolio.getId());
		params.put("sid", stepId);
		if (state != null) params.put("state", state);

		return UrlBuilder.forOrg(portfolio.getOrgId())
		    .appendPath("/rest/signatureportal/v1/ui")
		    .appendPath("SignatureCollectionEditor")
		    .addParams(params)
		    .build();
	}

	public static String buildEditorUrlWithSecret(WorkflPortfolio portfolio, Long stepId, String secret) {
		return buildPortfolioUrl("SignatureEditor", portfolio, stepId, null, null, secret);
	}

	// = OTHER URLS =

	/**
	 * Builds a status URL.
	 *
	 * @param portfolio The workflow portfolio
	 * @param stepId Workflow step ID
	 * @param secret Signing secret
	 * @return Status URL
	 */
	public static String buildStatusUrl(WorkflPortfolio portfolio, Long stepId, String secret) {
		return buildPortfolioUrl("SignatureStatus", portfolio, stepId, null, null, secret);
	}

	/**
	 * Builds status URL for a CID.
	 *
	 * @param cid CID reference
	 * @param secret Signing secret
	 * @return Status URL
	 */
	public static String buildStatusUrlForCid(String cid, String secret) {
		// This returns a relative path without a server part. "s" is appended only when the secret
		// has text.
		return "/rest/signatureportal/v1/ui/SignatureStatus?cid=" + URLEncoder.encode(cid, StandardCharsets.UTF_8) +
				(StringHelper.hasText(secret) ? "&s=" + URLEncoder.encode(secret, StandardCharsets.UTF_8) : "");
	}

	// --- URLs ------------------------------------------------------------------------------------------------------

	private static String buildPortfolioUrl(String page, WorkflPortfolio portfolio, Long stepId,
	                                         UrlParams params, String username, String secret) {
		// Path shape is ui, page, "Portfolio", portfolio ID, then optionally "WorkflowStep" and
		// step ID. The portfolio must be non-null.
		var builder = UrlBuilder.forOrg(portfolio.getOrgId())
		    .appendPath("/rest/signatureportal/v1/ui")
		    .appendPath(page)
		    .appendPath("Portfolio")
		    .appendNumber(portfolio.getId());

		if (stepId != null) {
			builder.appendPath("WorkflowStep").appendNumber(stepId);
		}

		// Query order is username, then s, then any extra parameters.
		if (username != null) builder.addParam("username", username);
		if (secret != null) builder.addParam("s", secret);
		if (params != null) builder.addParams(params);

		return builder.build();
	}

	/**
	 * Builds a portfolio download URL.
	 *
	 * @param portfolio The workflow portfolio
	 * @param stepId Workflow step ID
	 * @param username Signer's external name
	 * @return Download URL
	 */
	public static String buildPortfolioDownloadUrl(WorkflPortfolio portfolio, Long stepId, String username) {
		var builder = UrlBuilder.forOrg(portfolio.getOrgId())
		    .appendPath("/rest/signatureportal/v1/SPPortfolio/")
		    .appendNumber(portfolio.getId());

		if (stepId != null) {
			builder.appendPath("WorkflowStep").appendNumber(stepId);
		}

		if (username != null) builder.addParam("username", username);

		// The download action is applied last, after the step segment and the username parameter.
		return builder.addParam("download-portfolio", "").build();
	}

	/**
	 * Builds a download URL for a portfolio.
	 *
	 * @param portfolio The portfolio
	 * @param secret User secret
	 * @return Download URL
	 */
	public static String buildDownloadUrl(WorkflPortfolio portfolio, String secret) {
		// No step or username is included; only the server, the download path and the secret are
		// used.
		return UrlBuilder.buildUrl(
			portfolio.getOrgId(),
			"/rest/signatureportal/v1/ui/SignatureDownload/" + secret
		);
	}
}
