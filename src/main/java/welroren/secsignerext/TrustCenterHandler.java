/*
 * REST handler for an organisation's trusted certificate authorities, supporting listing, details,
 * imports, updates and deletion. GET builds the result map and then stores the organisation name
 * and allowed download URLs in fields, which getEmptyHtml uses to render a list or details page
 * from the same result. POST dispatches on URL parameters and uploaded files. With an id it
 * imports a CA certificate or updates assignments or check type. Without one it imports a CRL, or
 * a certificate stack from an upload or a whitelisted URL. DELETE removes CA certificates, and
 * changes refresh the trust center cache through the task executor.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.TrustedCACerts;

public class TrustCenterHandler extends RestRequest {

  /**
   * Set by handleRequest and read by renderListPage; it stays null until a GET has run on this
   * instance.
   */
  private String orgName;
  /**
   * Allowed URLs from server configuration, rendered as the download URL list on the list page.
   */
  private String[] allowedDownloadUrls;
  
	@Override
	protected void handleRequest(RequestContext rctx, Connection con) throws SQLException, ServiceException, RestException {
	  
		// No parameters gives the list and one numeric parameter gives details; for example, a
		// path ending in /5 passes id 5. Two or more parameters are rejected.
		if (getParamCount() < 1) {
			result = listTrustCenters(rctx, con);
		} else if (getParamCount() == 1) {
			result = getTrustCenterDetails(getLongParam(0), rctx, con);
		} else {
			throw wrongParameterCount();
		}

    // These are read after the result is built so the HTML renderers have them; they are not added
    // to the JSON result.
    orgName = rctx.getOrgName(getOrgId(), con);
    allowedDownloadUrls = rctx.getServerConfig().getAllowedUrls();

	}

	@Override
	protected void handleUpdate(RequestContext rctx, Connection con) throws SQLException, ServiceException, RestException {
	  
		IncomingHttpRequest rq = getRequest();
		if (hasUrlParams()) {
			// Single-target actions use id[0], while a status update applies to every id in the
			// parameter.
			Long[] id = getLongArrayParam(0);
			// An uploaded cacert file takes precedence over any update command, and the path id is
			// passed on as the imported certificate's cache check id.
			if (rq.getFile("cacert") != null) {
				importCaCert(id[0], rctx, con);
			} else {
				String cmd = getStringFirst("update");
				if ("status".equalsIgnoreCase(cmd)) {
					updateTrustCenterAssignments(id, rctx, con);
				} else if ("cachecktype".equalsIgnoreCase(cmd)) {
					updateCaCheckType(id[0], rctx, con);
				} else {
					throw unknownPostedParameter();
				}
			}
		} else {
			String certstackurl = getStringFirst("certstackurl");
			HttpContent certstack = rq.getFile("cert_stack_pkcs7");
			// A CRL upload wins when certificate stack input is also present.
			if (rq.getFile("crl") != null) {
				result = importCrl(rctx, con);
			} else if (null != certstackurl || null != certstack) {

				final String[] urlWhitelist = rctx.getServerConfig().getAllowedUrls();

				// A non-empty URL must equal a whitelist entry exactly; an upload without a URL
				// skips this check. If both a URL and an upload are present, importCertStack
				// rejects the request.
				if (StringUtil.hasText(certstackurl) && !Arrays.asList(urlWhitelist).contains(certstackurl)) {
					throw new RestException("The cert stack import url is not included in the whitelist of allowed urls.", HttpURLConnection.HTTP_BAD_REQUEST);
				}

				result = importCertStack(certstack, certstackurl, rctx, con);
			} else {
				throw new RestException("The POST does not contain an url to receive the signed certstack.", HttpURLConnection.HTTP_BAD_REQUEST);
			}
		}
	}

	@Override
	protected void handleDelete(RequestContext rctx, Connection con) throws SQLException, ServiceException, RestException {
		if (hasUrlParams()) {
			int paramCnt = getParamCount();
			// Expects exactly three path parts; for example, 7/CACerts/12 deletes CA certificate
			// 12 under trust center 7. The middle part is compared ignoring case.
			if (paramCnt != 3) {
				throw wrongParameterCount();
			}
			Long id = getLongParam(0);
			// The third part is read as an array, so several certificate ids can be deleted in one
			// call.
			Long[] cacertId = getLongArrayParam(2);
			if ("CACerts".equalsIgnoreCase(getParamAt(1))) {
				deleteCaCerts(id, cacertId, rctx, con);
			} else {
				throw unknownParameter();
			}
		} else {
			throw wrongParameterCount();
		}
	}
  
  private final Map<String, Object> listTrustCenters(RequestContext rctx, Connection con) throws RestException, SQLException, ServiceException {
    
    // Unlike the other actions, this check also passes the tenant admin role to checkAuthorizedFor
    // alongside the data right.
    if (!checkAuthorizedFor("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", 					Collections.singletonList(DefaultUserRole.TENANT_ADMIN), rctx)) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
		}
    
    List<TrustedCaTO> certAuthList = ServiceLocator.getInstance().getService(TrustedCaService.class).listByOrgId(getOrgId());
    
    Map<String, Object> certMap = new HashMap<String, Object>();
    for (TrustedCaTO to : certAuthList) {
      Map<String, Object> singleTcMap = TrustedCaTO.toMap(to);
      // Entries are keyed by CA id as a string, and renderListPage later orders these keys.
      certMap.put(String.valueOf(to.getCaId()), singleTcMap);
    }
    
    return certMap;

  }
  
  private final Map<String, Object> getTrustCenterDetails(Long trustcenterid, RequestContext rctx, Connection con) throws RestException, SQLException, ServiceException {
  
    if (!hasDataRight("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
    }
    TrustedCaTO trustCenterTO = ServiceLocator.getInstance().getService(TrustedCaService.class).findByIdAndOrg(trustcenterid, getOrgId());
    Map<String, Object> tcMap = TrustedCaTO.toMap(trustCenterTO);
    // The server-wide default check configuration is sent next to the trust center's own data.
    tcMap.put("defaultcacheckconf", rctx.getServerConfig().getDefaultCacheCheckConf());
    return tcMap;

  }
  
  private final synchronized void updateTrustCenterAssignments(Long[] id,	RequestContext rctx, Connection con) throws RestException, SQLException, ServiceException {

    if (!hasDataRight("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
		}
    
		// The assign value must be an integer string. A value of 1 activates each listed trust
		// center, and any other number deactivates it.
		int status = Integer.parseInt(getStringFirst("assign"));
		for (Long tcid : id) {
		  boolean setAsActive = status == 1;
		  ServiceLocator.getInstance().getService(TrustedCaService.class).setAssignment(tcid, setAsActive, getOrgId());
		}
    // The cache is refreshed once after all assignments, not once per id.
    refreshTrustCenterCache();
  }
  
  private final synchronized void updateCaCheckType(Long id, RequestContext rctx, Connection con) throws RestException, SQLException, ServiceException {

    if (!hasDataRight("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update trustcenter.", HttpURLConnection.HTTP_FORBIDDEN);
    }
    String cacheChkType = getStringFirst("cachecktype");
    
    // A missing cachecktype is answered with 400; a present value must parse as an integer.
    if (null != cacheChkType) {
      int check = Integer.parseInt(cacheChkType);
      ServiceLocator.getInstance().getService(TrustedCaService.class).setCheckType(id, check, getOrgId());
    } else {
      throw new RestException("Cannot update CA check type. Parameter cachecktype is missing", HttpURLConnection.HTTP_BAD_REQUEST);
    }

  }

  private final Map<String, Object> importCrl(RequestContext rctx, Connection con)
			throws RestException, SQLException, ServiceException {
		if (!hasDataRight("welroren.secsignid.rest.v1.TrustCenter.importCRL")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to import a CRL.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}

		Map<String, Object> statistics = new HashMap<String, Object>();

		IncomingHttpRequest rq = getRequest();

		// A null or blank value leaves trustedCaId null; otherwise the value is parsed as a Long
		// id.
		String crlTrCaId = rq.getStringParam("trustedcaurl");
		Long trustedCaId = null;
		if (crlTrCaId != null && !crlTrCaId.trim().isEmpty()) {
			trustedCaId = Long.valueOf(crlTrCaId);
		}

		HttpContent crlFile = rq.getFile("crl");

		// check for zip file
		final String uplName;

		byte[] crlBytes = null;
		X509Cert crlSigCert = null;

		uplName = crlFile.getFileName();
		byte[] uplFileContent = crlFile.getBytes();

		// A .zip upload must hold exactly one .crl and one .der entry, matched ignoring case, and
		// nothing else. Any other upload is taken as the raw CRL with no signing certificate.
		if (FileNameUtils.hasAnyExtension(uplName, new String[] { ".zip" })) { //$NON-NLS-1$

			ZipArchive zip;

			try {
				zip = new ZipArchive(uplFileContent);
			} catch (Exception e) {
				throw new RestException(
						"The uploaded ZIP file supposed to contain a CRL and its signing certificate could not be read: " //$NON-NLS-1$
								+ e.getMessage(),
						HttpURLConnection.HTTP_BAD_REQUEST, e);
			}

			String fileNameInZip;

			// The scan stops with 400 at the first second CRL, second certificate, unreadable
			// certificate or unexpected file name.
			for (Iterator<String> i = zip.iterator(); i.hasNext();) {

				fileNameInZip = i.next();

				if (fileNameInZip.toLowerCase().endsWith(".crl")) { // $NON-NLS-1$

					if (crlBytes == null) {
						crlBytes = zip.getEntryBytes(fileNameInZip);
						Logger.logSevere("The file " + fileNameInZip //$NON-NLS-1$
								+ " found in the uploaded ZIP file will be regarded as a CRL to import."); //$NON-NLS-1$

					} else {
						throw new RestException(
								"The uploaded ZIP contains more than one CRL file." //$NON-NLS-1$
										+ " It must contain exactly one file ending with '.crl' and one file ending with '.der'" //$NON-NLS-1$
										+ " where the former file contains the CRL while the latter contains its assumed signing certificate.", //$NON-NLS-1$
								HttpURLConnection.HTTP_BAD_REQUEST);
					}

				} else if (fileNameInZip.toLowerCase().endsWith(".der")) { // $NON-NLS-1$

					if (crlSigCert == null) {

						try {
							crlSigCert = new X509Cert(zip.getEntryBytes(fileNameInZip));
						} catch (Exception e) {
							throw new RestException(
									"The uploaded ZIP contains a corrupt certificate file: " //$NON-NLS-1$
											+ e.getMessage()
											+ " " //$NON-NLS-1$
											+ " It must contain exactly one file ending with '.crl' and one file ending with '.der'" //$NON-NLS-1$
											+ " where " //$NON-NLS-1$
											+ "the former file contains the CRL while the latter contains its assumed signing certificate.", //$NON-NLS-1$
									HttpURLConnection.HTTP_BAD_REQUEST, e);
						}

						Logger.logSevere( //
								"The file " + fileNameInZip //$NON-NLS-1$
										+ " found in the uploaded ZIP file will be " //$NON-NLS-1$
										+ "regarded as a possible signing certificate of the CRL to import." //$NON-NLS-1$
										+ " Other trusted certificates already in the database will be " //$NON-NLS-1$
								+ "considered too."); //$NON-NLS-1$

					} else {

						throw new RestException(
								"The uploaded ZIP contains more than one certificate file." //$NON-NLS-1$
										+ " It must contain exactly one file ending with '.crl' and one file ending with '.der'" //$NON-NLS-1$
										+ " where the former file contains the CRL while the latter contains its assumed signing certificate.", //$NON-NLS-1$
								HttpURLConnection.HTTP_BAD_REQUEST);
					}

				} else { // neither *.crl nor *.der file

					throw new RestException(
							"Found the unexpected file " + fileNameInZip + " in the uploaded ZIP file." //$NON-NLS-1$
									+ " It must contain exactly one file ending with '.crl' and one file ending with '.der'" //$NON-NLS-1$
									+ " where the former file contains the CRL while the latter contains its assumed signing certificate.", //$NON-NLS-1$
							HttpURLConnection.HTTP_BAD_REQUEST);
				}
			}

			zip.close();

			// After the scan, either file still missing also gives 400, so both values are
			// non-null past this block.
			if (crlBytes == null) {
				throw new RestException(
						"The uploaded ZIP file does not contain a CRL file." //$NON-NLS-1$
								+ " It must contain exactly one file ending with '.crl' and one file ending with '.der'" //$NON-NLS-1$
								+ " where the former file contains the CRL while the latter contains its assumed signing certificate.", //$NON-NLS-1$
						HttpURLConnection.HTTP_BAD_REQUEST);
			}
			if (crlSigCert == null) {
				throw new RestException(
						"The uploaded ZIP file does not contain a certificate file." //$NON-NLS-1$
								+ " It must contain exactly one file ending with '.crl' and one file ending with '.der'" //$NON-NLS-1$
								+ " where the former file contains the CRL while the latter contains its assumed signing certificate.", //$NON-NLS-1$
						HttpURLConnection.HTTP_BAD_REQUEST);
			}

		} else {

			crlBytes = uplFileContent;
		}

		CrlImporter importer = new CrlImporter(rctx, getRequestContext());
		try {
			// A ClassCastException from the importer is reported as an unreadable CRL format
			// (400), while database failures become 500.
			importer.importCrl(crlBytes, crlSigCert, false, trustedCaId, getOrgId(), con);
		} catch (DatabaseException e) {
			throw new RestException("Cannot insert CRL into database: " + e.getMessage(),
					HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		} catch (ClassCastException e) {
			Logger.logError("Cannot insert CRL into database");
			throw new RestException("CRL file could not be read. Wrong format? (" + e.getMessage() + ")",
					HttpURLConnection.HTTP_BAD_REQUEST, e);
		}
		// The statistics are fixed: one CRL imported, zero for every other counter and an empty
		// error list.
		statistics.put("numberOfCertsImported", Long.valueOf(0));
		statistics.put("numberOfCertsSkipped", Long.valueOf(0));
		statistics.put("numberOfOcspRespImported", Long.valueOf(0));
		statistics.put("numberOfOcspRespSkipped", Long.valueOf(0));
		statistics.put("numberOfCRLsImported", Long.valueOf(1));
		statistics.put("numberOfCRLsSkipped", Long.valueOf(0));
		statistics.put("numberOfCertsError", Long.valueOf(0));
		statistics.put("importErrMsg", new LinkedList<String>());
		return statistics;
	}
  
  private final void importCaCert(Long defaultCacheCheckId, RequestContext rctx, Connection con) throws RestException {

    if (!hasDataRight("welroren.secsignid.rest.v1.TrustCenter.importCACert")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to import a CA certificate.", HttpURLConnection.HTTP_FORBIDDEN);
    }
    
    IncomingHttpRequest rq = getRequest();
    HttpContent cacertFile = rq.getFile("cacert");

    TrustedCaDao dao = new TrustedCaDao(rctx, getRequestContext());
    try {
    	// The upload is wrapped as a one-certificate batch. The DAO returns a Runnable that
    	// performs the import, and that Runnable is handed to the task executor.
    	TrustedCACerts caCert = new TrustedCACerts();
    	caCert.setCertificate(cacertFile.getBytes());
    	caCert.setCacheCheckId(defaultCacheCheckId);
      List<TrustedCACerts> list = new ArrayList<TrustedCACerts>();
      list.add(caCert);
      TrustedCaBatch batch = new TrustedCaBatch();
      batch.setCertificates(list);
      Runnable imprt = dao.importCertificates(batch, getOrgId(), con);
      runInBackground(imprt);
      refreshTrustCenterCache();
    } catch (Exception e) {
      throw new RestException("Cannot insert CA certificates into database: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
    }

  }
  
  private final void deleteCaCerts(final Long id, final Long[] cacertIds, final RequestContext rctx, final Connection con) throws RestException, SQLException, ServiceException {
    
    if (!hasDataRight("welroren.secsignid.rest.v1.TrustCenter.deleteCACert")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete a CA certificate.", HttpURLConnection.HTTP_FORBIDDEN);
    }
    
    TrustedCaDao dao = new TrustedCaDao(rctx, getRequestContext());
    
		for (Long caId : cacertIds) {

			TrustedCaRef ref = new TrustedCaRef();
			// The reference carries the certificate id narrowed to an int.
			ref.setId(Integer.valueOf(caId.intValue()));

			Runnable deletion;
			try {
				// Deletions are prepared and submitted one by one. A DatabaseException stops the
				// loop at that id, and deletions submitted before it stay submitted.
				deletion = dao.delete(ref, con);
				runInBackground(deletion);
			} catch (DatabaseException e) {
				throw new RestException("Cannot delete trusted ca cert with ID '" + caId + "': " + e.getMessage(),
						HttpURLConnection.HTTP_INTERNAL_ERROR, e);
			}
        
    }

    // The cache is refreshed once, after every deletion has been submitted.
    refreshTrustCenterCache();

  }

  private final Map<String, Object> importCertStack(HttpContent certstack, String certstackurl, RequestContext rctx, Connection con) throws RestException {
    if (!hasDataRight("welroren.secsignid.rest.v1.TrustCenter.importCACert")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to import a certificate from an url.", HttpURLConnection.HTTP_FORBIDDEN);
    }
    // Only one source is accepted. With just a URL, the stack is downloaded using the server's
    // HTTP client settings and timeouts; a URL together with an upload fails.
    if (null != certstackurl) {
      if (null == certstack) {
        Logger.logNotice("Loading certificate stack from '" + certstackurl + "'.");
        try {
          ServerConfig httpCnf = rctx.getServerConfig();
          certstack = HttpRequest.get(certstackurl, httpCnf.isUseJdkUrlConnection(), rctx.getHttpClientConfig(), rctx.getServerConfig().getConnectTimeout(), rctx.getServerConfig().getReadTimeout(), false);
        } catch (Exception e) {
          throw new RestException("Cannot download certificate stack from URL '" + certstackurl + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
      } else {
				throw new RestException("Must not specify certificate stack and its URL at the same time.",
						HttpURLConnection.HTTP_INTERNAL_ERROR);
      }
    }

    // With neither a URL nor an upload there are no bytes, and the call ends with an error below.
    byte[] stackFile = null == certstack ? null
				: certstack.getBytes();

    if (null != stackFile) {
      CertStackImporter importer = new CertStackImporter(rctx, getRequestContext());
      try {
        importer.importStack(certstack, false, getOrgId(), null, con);
      } catch (Exception e) {
        throw new RestException("Could not import the certificate stack from URL '" + certstackurl + "'." , HttpURLConnection.HTTP_INTERNAL_ERROR, e);
      }
    } else {
      throw new RestException("The certificate stack to import is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);
    }
    
    return result;
  }


	/**
	 * All methods are allowed because GET, POST and DELETE each have handlers here.
	 */
	private static final Set<Integer> getPostDeleteMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getPostDeleteMethods;
	}

	@Override
	public StringBuilder getEmptyHtml() {
		// With URL parameters the result holds one trust center's map; otherwise it holds the
		// id-keyed list. The page type therefore follows the same split as handleRequest.
		if (hasUrlParams()) {
			return renderDetailsPage();
		}
		return renderListPage();
	}

	private final StringBuilder renderListPage() {
		StringBuilder html = renderListView("trustcenter"); //$NON-NLS-1$
		Map<String, String> markers = new HashMap<String, String>();
		markers.put("%org%", orgName); //$NON-NLS-1$
		fillListParams(markers, result);
    // A non-empty URL list is written as JSON straight into the html. An empty or null list puts
    // "[]" into the shared markers instead.
    if (ArrayUtils.isNotEmpty(allowedDownloadUrls)) {
      StringUtil.replacePatternsFlagged(html, Collections.singletonMap("%alloweddownloadurls%", JsonWriter.toJson(Arrays.asList(allowedDownloadUrls), false)), false); //$NON-NLS-1$
		} else {
			markers.put("%alloweddownloadurls%", "[]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		StringUtil.replacePatterns(html, markers);
		
		StringBuilder listItem = getPattern("pattern/pattern_trustcenter_listitem.html"); //$NON-NLS-1$
		List<String> ids = new ArrayList<String>(result.keySet());
		
		// customer CAs first, then by name ignoring case
		ids.sort((id1, id2) -> {
			Map<String, Object> map1 = (Map) this.result.get(id1);
			Map<String, Object> map2 = (Map) this.result.get(id2);
			// Unboxing requires every entry to carry customerca as a non-null Boolean.
			boolean isSsidCa1 = (Boolean) map1.get("customerca");
			boolean isSsidCa2 = (Boolean) map2.get("customerca");
			if (isSsidCa1 && !isSsidCa2) {
				return -1;
			}
			if (!isSsidCa1 && isSsidCa2) {
				return 1;
			}
			// Names are lower-cased with the default locale before a plain compareTo, so "beta"
			// sorts before "Gamma".
			String name1 = ((String) map1.get("name")).toLowerCase();
			String name2 = ((String) map2.get("name")).toLowerCase();
			return name1.compareTo(name2);
		});
		
		for (String id : ids) {
			Map<String, Object> obj = (Map) this.result.get(id);
			Map<String, String> sMap = toStringMap(obj);
			
			Object active = obj.get("active");
			// Only an Integer equal to 1 ticks the checkbox; a Long 1 or the string "1" leaves it
			// unticked.
			boolean isActive = Integer.valueOf(1).equals(active);
			if (isActive) {
				sMap.put("%tc-checked%", "checked");
			} else {
				sMap.put("%tc-checked%", "");
			}
			
			Map<String, Object> statusMap = (Map) obj.get("status");
			// Status fields go into the same replacement map, so the list item pattern can refer
			// to them.
			mergeStringMap(sMap, statusMap);
			// Each item starts from a copy of the pattern, so replacements never alter the
			// template used for the next entry.
			StringBuilder item = new StringBuilder(listItem);
			StringUtil.replacePatterns(item, sMap);
			html.append(item);
		}
		html.append(getPattern("pattern/pattern_listview_end.html")); //$NON-NLS-1$
		return html;
	}
	
	private final StringBuilder renderDetailsPage() {
		StringBuilder html = getPattern("pattern/pattern_trustcenter_details.html");
		Map<String, String> sMap = toStringMap(result);
		
		// The check configuration is optional; when present, its fields are merged so the page can
		// show them.
		Map<String, Object> chk = (Map) result.get("cacheckconf");
		if (chk != null) {
			mergeStringMap(sMap, chk);
		}
		StringUtil.replacePatterns(html, sMap);
		
		Map<String, Object> urlMap = (Map)result.get("urls");
		StringBuilder urls = renderMap(urlMap, "url", false); //$NON-NLS-1$
		Map<String, Object> caCertMap = (Map)result.get("cacerts");
		StringBuilder cacerts = renderMap(caCertMap, "cacerts", false); //$NON-NLS-1$
	
		Map<String, String> array = new HashMap<String, String>();
		array.put("%urlsitem%", urls.toString()); //$NON-NLS-1$
		array.put("%cacertsitem%", cacerts.toString()); //$NON-NLS-1$
		// The rendered URL and CA certificate fragments are inserted in a separate pass after the
		// plain markers.
		StringUtil.replacePatternsFlagged(html, array, false);
		return html;
	}

	/**
	 * Submits the task to the shared executor. A RestException while submitting is only logged,
	 * and the caller continues without an error.
	 */
	private final void runInBackground(@NotNull Runnable r) {
		ServiceLocator sl = ServiceLocator.getInstance();
		try {
			sl.getTaskExecutor().execute(r);
		} catch (RestException e) {
			Logger.logStackTrace(e);
		}
	}
	
	/**
   * Refreshes the trust center cache; the service hands the work to runInBackground.
   * @throws RestException
   */
  private final void refreshTrustCenterCache() throws RestException {

		TrustedCaService tcSvc = ServiceLocator.getInstance().getService(TrustedCaService.class);
		// The service receives runInBackground as its callback, so the refresh work runs on the
		// same task executor.
		tcSvc.submit(this::runInBackground);
	}

}
