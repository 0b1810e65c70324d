package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;
import welroren.ca.certmanage.bo.RegAuthPinLetter;

/**
 * Handles the REST calls for registration authority pin letters.
 */
public class RegAuthPinLetterHandler extends RestRequest
{
    /*
     * Handle GET requests.
     */
    @Override
    protected void handleRequest(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
    {
        // One URL parameter is read as the pin letter ID and returns its details. No parameter
        // lists the letters of the caller's org. Any other count is rejected.
        if (getParamCount() == 1)
        {
            // GET request with ID: get details of a registration authority pin letter.
            this.result = getPinLetterDetails(getLongParam(0), requestContext, con);
        }
        else if (getParamCount() == 0)
        {
            // GET request without ID: get a list of registration authority pin letter.
            this.result = listPinLetters(requestContext, con);
        }
        else
            throw wrongParameterCount();
    }

    /*
     * Handle POST requests.
     */
    @Override
    protected void handleUpdate(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
    {
        // With an ID, the presence of the "checkpattern" request parameter alone selects a pattern
        // check instead of an update, whatever its value. Without an ID, the uploaded files become
        // new pin letters.
        if (getParamCount() == 1)
        {
            // POST request with ID: update or check pattern of a registration authority pin letter.
            if (this.hasRequestParam("checkpattern"))
                this.result = checkPattern(getLongParam(0), requestContext, con);
            else
                this.result = updatePinLetter(getLongParam(0), requestContext, con);
        }
        else if (getParamCount() == 0)
        {
            // POST request with empty parameter list: create a registration authority pin letter.
            this.result = createPinLetters(requestContext, con);
        }
        else
            throw wrongParameterCount();
    }

    /*
     * Handle DELETE requests.
     */
    @Override
    protected void handleDelete(RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
    {
        // DELETE needs URL parameters. The first one is read as an array of IDs, so several
        // letters can be deleted in one call.
        if (!hasUrlParams())
            throw wrongParameterCount();

        deletePinLetters(getLongArrayParam(0), requestContext, con);
    }

    /*
     * Loads a list of all registration authority pin letters and returns a Map with details of all registration authority
     * pin letters.
     *
     * @return the Map with details of all registration authority pin letters
     *
     * @throws RestException if the user is not allowed to get the list of registration authority pin letters and diagnose
     *      information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final Map<String, Object> listPinLetters(/* in */ final RequestContext requestContext, final Connection con) throws RestException, SQLException
    {
        // The right is checked before any database access, so a caller without it gets 403 and
        // nothing is loaded.
        if (!this.hasDataRight(
            "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList"))
            throw new RestException(
                "User '" + this.serverSession.getUserName() + "' is not allowed to get the list of registration authority pin letters.",
                403);

        final RegAuthPinLetterDao pinLetterDao = new RegAuthPinLetterDao(requestContext, this.getRequestContext());
        // Only letters of the caller's org (getOrgId3) are listed.
        final List<RegAuthPinLetter> pinLetters = pinLetterDao.listByOrgId(this.getOrgId3(), con);

        // The result is keyed by primary key as a string, so the response is an object indexed by
        // ID. It is not an ordered array.
        final Map<String, Object> pinLettersMap = new HashMap<String, Object>();
        for (final RegAuthPinLetter pinLetter : pinLetters)
            pinLettersMap.put(pinLetter.getPrimaryKey().toString(), toBaseMap(pinLetter));

        return pinLettersMap;
    }

    /*
     * Loads a registration authority pin letter and returns a Map with details of the registration authority pin letter.
     *
     * @param id ID of the registration authority pin letter
     *
     * @return the Map with details of the registration authority pin letter
     *
     * @throws RestException if the user is not allowed to get the details of the registration authority pin letter and
     *      diagnose information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final Map<String, Object> getPinLetterDetails(/* in */ final Long id, /* in */ final RequestContext requestContext,
        final Connection con) throws RestException, SQLException, ServiceException
    {
        if (!this.hasDataRight(
            "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails"))
            throw new RestException(
                "User '" + this.serverSession.getUserName() + "' is not allowed to get the details of registration authority pin letter.",
                403);

        final RegAuthPinLetterDao regAuthPinLetterDao = DaoFactory.getDao(RegAuthPinLetterDao.class);
        // The letter is looked up by ID together with the caller's org.
        final RegAuthPinLetter pinLetter = regAuthPinLetterDao.findById(id, this.getOrgId3(), con);
        if (pinLetter == null)
            throw itemNotFound("RegAuthPinLetter", id);

        final Map<String, Object> detailsMap = toBaseMap(pinLetter);

        final RegAuthPatternDao patternDao = DaoFactory.getDao(RegAuthPatternDao.class);
        final List<RegAuthLttrPttrn> patterns = patternDao.findByPinLetterId(id, con);

        // Each stored pattern becomes a {column, value} map, in the order the DAO returns them.
        final List<Map<String, Object>> patternList = new ArrayList<Map<String, Object>>();
        for (final RegAuthLttrPttrn pattern : patterns)
        {
            final Map<String, Object> patternEntryMap = new HashMap<String, Object>();
            patternEntryMap.put("column", pattern.getColumn());
            patternEntryMap.put("value", pattern.getValue());

            patternList.add(patternEntryMap);
        }
        detailsMap.put("pattern", patternList);

        // (optional) Include the document with all pages (as images).
        final boolean includeDocument = Boolean.parseBoolean(this.getRequestParam("includedocument"));
        // parseBoolean yields true only for "true", ignoring case, and false for a missing
        // parameter. The costly parsing and rendering below runs only when the client asks for it.
        if (includeDocument)
        {
            final byte[] docData = pinLetter.getDocument();

            final Map<String, Object> documentDetails = new HashMap<String, Object>();
            documentDetails.put("id", pinLetter.getPrimaryKey());
            documentDetails.put("name", pinLetter.getName());
            documentDetails.put("documentname", pinLetter.getDocumentName());
            // documentsize is the byte length of the stored document.
            documentDetails.put("documentsize", docData.length);
            // The type fields are fixed to PDF. Creation accepts only content that passes
            // StringUtil.isPdf.
            documentDetails.put("mimetype", "application/pdf");
            documentDetails.put("fileending", "PDF");
            documentDetails.put("type", "pdf");

            // Pages are rendered at three times their page size. For example, a 595 x 842 page
            // gives a 1785 x 2526 image.
            final float scalingFactor = 3.0f;
            final SignatureLocator signatureLocator;
            try
            {
                // The parsed document is taken from the cache when present, so repeated detail
                // views do not parse the PDF again. Parse and PDF errors are reported as a server
                // error.
                signatureLocator = getCachedDocument(pinLetter);
            }
            catch (final ParseException | PdfException e)
            {
                throw serverErrorWithCause(e.getMessage(), e);
            }

            final int numPages = signatureLocator.getPageCount();
            documentDetails.put("numberofpages", numPages);

            final PdfPageRenderer renderer = signatureLocator.getDocument();
            // Pages are rendered in parallel, and all threads share one renderer. IntStream.range
            // with collect keeps the encounter order, so entry i of "pages" is page i, counted
            // from 0.
            final List<Map<String, Object>> pages = IntStream.range(0, numPages).parallel()
                .mapToObj(pageNum -> renderPage(renderer, pageNum, scalingFactor))
                .collect(Collectors.toList());

            detailsMap.put("pages", pages);
            // positions maps each stored pattern value to the places it was found in this
            // document. It uses the same search as the checkpattern request.
            detailsMap.put("positions", checkPatterns(
                patternList.stream().map(map -> MapUtils.getStringValue(map, "value")).collect(Collectors.toList()),
                signatureLocator));
            detailsMap.put("docdetails", documentDetails);
        }

        return detailsMap;
    }

    /*
     * Renders a page of the PDF document as JPEG data for viewing in the GUI.
     *
     * @param renderer the renderer of the PDF document
     *
     * @param pageNum the number of the page to render
     *
     * @param scalingFactor the scaling factor used for rendering the page
     *
     * @return the map containing the preview
     */
    private final Map<String, Object> renderPage(/* in */ final PdfPageRenderer renderer, /* in */ final int pageNum,
        /* in */ final float scalingFactor)
    {
        // A page that fails to render is only logged. Its map then lacks the "page" entry but
        // still carries the size fields, so one bad page does not fail the whole response.
        final Map<String, Object> page = new HashMap<String, Object>();

        // Render each page in JPG format base64-encoded.
        try
        {
            final byte[] pageData = Base64Codec.encodeJpeg(renderer.renderPageWithOptions(pageNum, scalingFactor, true));
            page.put("page", Base64Util.encode(pageData));
        }
        catch (final IOException | ParseException e)
        {
            Logger.logStackTrace(e);
        }

        page.put("mimetypepage", "image/jpeg");
        final PdfPage pdfPage = renderer.getPage(pageNum);
        page.put("width", pdfPage.getWidth());
        page.put("height", pdfPage.getHeight());
        // The rendered size is the page size times scalingFactor. For example, a width of 612 at
        // 3.0 gives 1836.
        page.put("renderedwidth", pdfPage.getWidth() * scalingFactor);
        page.put("renderedheight", pdfPage.getHeight() * scalingFactor);
        page.put("scalingfactor", scalingFactor);

        return page;
    }

    /*
     * Loads a registration authority pin letter and update it with the given pattern entries. Returns a Map with details of
     * the updated pin letter.
     *
     * @param id ID of the registration authority pin letter
     *
     * @return the Map with details of the registration authority pin letter
     *
     * @throws RestException if the user is not allowed to update the registration authority pin letter and diagnose
     *      information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final Map<String, Object> updatePinLetter(final Long id, final RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
    {
        // loadPinLetter checks the update right, scopes the lookup to the caller's org and throws
        // not-found for an unknown ID. Nothing is written in those cases.
        final RegAuthPinLetter regAuthPinLetter = loadPinLetter(id, requestContext, con);

        boolean dbUpdate = false;
        // Only fields set on newPinLetter are written. A name without text leaves the stored name
        // unchanged.
        final RegAuthPinLetter newPinLetter = new RegAuthPinLetter();

        final String pinLetterName = this.getRequestParam("pinlettername");
        if (StringUtil.hasText(pinLetterName))
        {
            newPinLetter.setName(pinLetterName);
            dbUpdate = true;
        }

        final List<HttpContent> uploadedFiles = this.getRequest().getAllFiles();
        if (CollectionUtils.isNotEmpty(uploadedFiles))
        {
            // Only the first uploaded file is used; any further files are ignored.
            final HttpContent uploadedFile = uploadedFiles.get(0);
            if (!StringUtil.isPdf(uploadedFile.getContent()))
                throw new RestException(
                    "Cannot update registration authority pin letter. File type of '" + uploadedFile + "' is not PDF.");

            newPinLetter.setDocumentName(FileNameUtils.getBaseName(uploadedFile.getFileName()));
            newPinLetter.setDocument(uploadedFile.getContent());

            dbUpdate = true;
            // The cached parsed document for this ID is removed, so later detail views and pattern
            // checks parse the new content. The cache is obtained with the current user.
            final Cache pdfCache = CacheManager.getInstance().getOrCreateObjectCache(this.serverSession, Long.class,
                SignatureLocator.class);
            pdfCache.remove(id);
        }

        // The modifier and modified date change only when the name or document changes. A
        // pattern-only update leaves them as they are.
        if (dbUpdate)
        {
            newPinLetter.setModifyUserId(this.getSessionUserId());
            newPinLetter.setModifiedDate(new Date());

            // The filter restricts the update to the row with this ID in the caller's org.
            final RegAuthPinLetter filter = new RegAuthPinLetter();
            filter.setOrgId(this.getOrgId3());
            filter.setId(id);

            final RegAuthPinLetterDao dao = new RegAuthPinLetterDao(requestContext, null);
            try
            {
                dao.update(newPinLetter, filter, con);
            }
            catch (final DatabaseException e)
            {
                throw serverErrorWithCause(e.getMessage(), e);
            }
        }

        final List<Map<String, Object>> patterns = MapUtils.getListFromMap(this.getParameters(), "pattern");
        // Patterns are replaced, not merged: all stored entries for the letter are deleted and the
        // given list is inserted. A request without "pattern" keeps them, and an empty list
        // removes them all.
        if (this.hasRequestParam("pattern") && patterns != null)
        {
            final RegAuthPatternDao patternDao = new RegAuthPatternDao(requestContext, null);
            patternDao.deleteByPinLetterId(id, con);
            for (final Map<String, Object> pattern : patterns)
            {
                patternDao.insert(id, MapUtils.getMapValue(pattern, "value"), MapUtils.getMapValue(pattern, "column"), con);
            }
        }

        return toBaseMap(dbUpdate ? loadPinLetter(id, requestContext, con) : regAuthPinLetter);
    }

    /*
     * Create a registration authority pin letter.
     *
     * @return the details of the saved pin letters as map
     *
     * @throws RestException if the user is not allowed to create the registration authority pin letter and diagnose
     *      information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final Map<String, Object> createPinLetters(final RequestContext requestContext, final Connection con) throws RestException, ServiceException, SQLException
    {
        // Check permission
        if (!this.hasDataRight(
            "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter"))
            throw new RestException(
                "User '" + this.serverSession.getUserName() + "' is not allowed to create registration authority pin letter.",
                403);

        // Each uploaded file becomes its own pin letter, and all share the given name. With no
        // uploaded files nothing is created and an empty map is returned.
        final List<HttpContent> uploadedFiles = this.getRequest().getAllFiles();

        final String pinLetterName = this.getRequestParam("pinlettername");
        // A name is required even before the files are looked at. A null or empty name is rejected
        // with 400.
        if (StringUtil.isNullOrEmpty(pinLetterName))
            throw new RestException("Cannot create PIN letter. PIN letter name is null.", 400);

        final Long orgId = this.getOrgId3();
        final Long sessionUserId = this.getSessionUserId();
        // One timestamp is shared by every letter of this request and is used for both the created
        // and modified date.
        final Date dateNow = new Date();

        final Map<String, Object> pinLetterMap = new HashMap<>();
        if (uploadedFiles != null)
        {
            final RegAuthPinLetterDao pinLetterDao = new RegAuthPinLetterDao(requestContext, null);
            for (final HttpContent uploadedFile : uploadedFiles)
            {
                // The checks run file by file inside the loop. A bad later file throws after
                // earlier files of the same request were already passed to create on this
                // connection.
                if (uploadedFile.getContent() == null)
                    throw new RestException(
                        "Cannot create registration authority pin letter. File content of '" + uploadedFile + "' is null.");

                if (!StringUtil.isPdf(uploadedFile.getContent()))
                    throw new RestException(
                        "Cannot create registration authority pin letter. File type of '" + uploadedFile + "' is not PDF.");

                final RegAuthPinLetter regAuthPinLetter = new RegAuthPinLetter();
                regAuthPinLetter.setName(pinLetterName);
                regAuthPinLetter.setDocumentName(FileNameUtils.getBaseName(uploadedFile.getFileName()));
                regAuthPinLetter.setDocument(uploadedFile.getContent());

                regAuthPinLetter.setOrgId(orgId);
                regAuthPinLetter.setCreateUserId(sessionUserId);
                regAuthPinLetter.setModifyUserId(sessionUserId);
                regAuthPinLetter.setCreatedDate(dateNow);
                regAuthPinLetter.setModifiedDate(dateNow);

                try
                {
                    pinLetterDao.create(regAuthPinLetter, con);
                }
                catch (final DatabaseException e)
                {
                    throw serverErrorWithCause(e.getMessage(), e);
                }

                // The primary key is read after create, so create must have set it on the object.
                // Otherwise toString fails here.
                pinLetterMap.put(regAuthPinLetter.getPrimaryKey().toString(), toBaseMap(regAuthPinLetter));
            }
        }

        // Return the details of the saved pin letters as map.
        return pinLetterMap;
    }

    /*
     * Deletes the given registration authority pin letters.
     *
     * @param ids Array with the IDs of the registration authority pin letters to delete
     *
     * @throws RestException if the user is not allowed to delete the registration authority pin letters and diagnose
     *      information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final void deletePinLetters(final Long[] ids, final RequestContext requestContext, final Connection con) throws RestException, ServiceException, SQLException
    {
        // Check permission
        if (!this.hasDataRight(
            "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter"))
            throw new RestException(
                "User '" + this.serverSession.getUserName() + "' is not allowed to delete registration authority pin letter.",
                403);

        // A null ID array deletes nothing. Each delete is passed the caller's org ID along with
        // the letter ID.
        if (ids != null)
        {
            // Delete all requested registration authority pin letter.
            final Long orgId = this.getOrgId3();

            final RegAuthPinLetterDao pinLetterDao = new RegAuthPinLetterDao(requestContext, null);
            for (final Long id : ids)
                pinLetterDao.deleteById(id, orgId, con);
        }
    }

    /*
     * Verifies if the document is containing the given pattern.
     * Returns a Map with a list of every match that was found.
     *
     * @param id ID of the registration authority pin letter to check the pattern from.
     *
     * @return the Map with the matches found for each pattern
     *
     * @throws RestException if the user is not allowed to update the registration authority pin letter and diagnose
     *      information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final Map<String, Object> checkPattern(final Long id, final RequestContext requestContext, final Connection con) throws RestException, SQLException, ServiceException
    {
        final RegAuthPinLetter pinLetter = loadPinLetter(id, requestContext, con);

        // "checkpattern" holds the list of search strings. If it is missing the request fails with
        // 400, and an empty list yields an empty result.
        final List<String> patterns = MapUtils.getStringListFromMap(this.getParameters(), "checkpattern");
        if (patterns == null)
            throw new RestException("Parameter 'checkpattern' is null in request '" + this.getRestPath() + "'.",
                400);


        final SignatureLocator pdfDocument;
        try
        {
            pdfDocument = getCachedDocument(pinLetter);
        }
        catch (final ParseException | PdfException e)
        {
            throw serverErrorWithCause(e.getMessage(), e);
        }

        return checkPatterns(patterns, pdfDocument);
    }

    /*
     * Returns the cached document of the pin letter, or parses the document and puts it into the cache.
     */
    private final SignatureLocator getCachedDocument(final RegAuthPinLetter pinLetter) throws ParseException, PdfException
    {
        // The cache is obtained with the current user and keyed by the letter's primary key. It
        // holds the parsed SignatureLocator, so each letter is parsed once until updatePinLetter
        // removes its entry after a new upload.
        final Cache pdfCache = CacheManager.getInstance().getOrCreateObjectCache(this.serverSession, Long.class,
            SignatureLocator.class);

        final SignatureLocator signatureLocator;
        if (pdfCache.containsKey(pinLetter.getPrimaryKey()))
            signatureLocator = (SignatureLocator) pdfCache.get(pinLetter.getPrimaryKey());
        else
        {
            final PdfDocument pdfDocument = new PdfDocument(pinLetter.getDocument());
            pdfDocument.setFileName(pinLetter.getDocumentName());
            signatureLocator = new SignatureLocator(pdfDocument);
            signatureLocator.setOption(true);

            pdfCache.put(pinLetter.getPrimaryKey(), signatureLocator);
        }

        return signatureLocator;
    }

    /*
     * Searches the document for each pattern and maps each pattern to the list of positions found.
     */
    private static Map<String, Object> checkPatterns(final List<String> patterns, final SignatureLocator pdfDocument) throws RestException
    {
        // A null or empty pattern list returns an empty immutable map without touching the
        // document.
        if (CollectionUtils.isEmpty(patterns))
            return Collections.emptyMap();

        try
        {
            final Map<String, Object> patternElement = new HashMap<>();
            // Every pattern gets an entry, with an empty list when nothing matched. A client can
            // thus tell "not found" from "not searched". Duplicate patterns collapse into one key.
            for (final String pattern : patterns)
            {
                // Each pattern is searched as a keyword across all pages of the document.
                final List<? extends SignaturePosition> patternPositions = pdfDocument.findAllPagePositions(new KeywordSignatureMethod(pattern));
                if (CollectionUtils.isNotEmpty(patternPositions))
                {
                    final List<Map<String, Object>> pages = patternPositions.stream()
                        .map(SignaturePosition::toMap).collect(Collectors.toList());

                    patternElement.put(pattern, pages);
                }
                else
                    patternElement.put(pattern, Collections.emptyList());
            }
            return patternElement;
        }
        catch (final ParseException e)
        {
            throw serverErrorWithCause(e.getMessage(), e);
        }
    }

    /*
     * Loads a requested registration authority pin letter or throws an exception
     *
     * @param id ID of the requested registration authority pin letter
     * @throws RestException if the user is not allowed to update the registration authority pin letter and diagnose
     *      information about the error if needed
     *
     * @throws SQLException if a database error occurs
     */
    private final RegAuthPinLetter loadPinLetter(final Long id, final RequestContext requestContext, final Connection con) throws RestException, SQLException, ServiceException
    {
        // Check permission
        if (!this.hasDataRight(
                "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter"))
            throw new RestException(
                    "User '" + this.serverSession.getUserName() + "' is not allowed to update a registration authority pin letter.",
                    403);

        final RegAuthPinLetterDao pinLetterDao = new RegAuthPinLetterDao(requestContext, null);
        // The lookup is scoped to the caller's org. A missing letter becomes not-found rather than
        // a null result.
        final RegAuthPinLetter pinLetter = pinLetterDao.findById(id, this.getOrgId3(), con);
        if (pinLetter == null)
            throw itemNotFound("RegAuthPinLetter", id);

        return pinLetter;
    }

    @Override
    public StringBuilder getEmptyHtml()
    {
        // With URL parameters the details template is filled from the result. Without them the
        // list map is rendered.
        return this.hasUrlParams() ? buildDetailsView() : buildPinLetterView();
    }

    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }

    private final StringBuilder buildPinLetterView()
    {
        return renderMap(this.result, "registauth_pinletter", true);
    }

    private final StringBuilder buildDetailsView()
    {
        final StringBuilder html = new StringBuilder();
        html.append(this.getRequiredParam("pattern/pattern_registauth_pinletter_details.html"));
        StringUtil.replacePatterns(html, toStringMap(result));

        return html;
    }
}
