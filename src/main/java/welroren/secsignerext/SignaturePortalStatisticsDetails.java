/*
 * Builds a statistics map for one organisation's signature portal on read requests, after
 * rejecting guests and requiring the SPStatistic right. It counts templates, counts portfolios by
 * status, and collects each portfolio's size, document, step and signer figures into
 * EmailAttachmentSizeCheck objects keyed by portfolio id. A second pass fills those objects from
 * document and step maps loaded for the whole organisation, and a third pass turns them into
 * minimum, maximum and average values. Signature counts by type come from signing history entries,
 * and store counts come from the content store when one is present. getEmptyHtml fills an HTML
 * pattern from the stored result.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowTemplate;

public class SignaturePortalStatisticsDetails extends WorkflowSignatureBase {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_METHODS;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {
        //check guest (do not handle guest)
        if (isGuest())
            throw guestNotAllowed();
        //generate statistic
        result = buildStatistics(requestContext, conn);
    }

    private final Map<String, Object> buildStatistics(RequestContext requestContext, Connection conn) throws RestException, ServiceException, SQLException {
        //check portfolio perm
        requireRight("welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic");

        Map<String, Object> out = new HashMap<>();

        //get orgId
        Long iOrgId = getOrgId();

        //get number of templates
        WorkflowTemplate flow = new WorkflowTemplate();
        flow.setOrgId(iOrgId);
        // Counts templates matching a probe whose only set field is the organisation id.
        Long templatecount = DaoFactory.getDao(WorkflowTemplateMapper.class).countMatching(flow, conn);
        out.put("numberoftemplates", templatecount);

        //search portfolios
        PortfolioMapper dao = DaoFactory.getDao(PortfolioMapper.class);
        WorkflDocumentMapper workflDocumentMapper = DaoFactory.getDao(WorkflDocumentMapper.class);
        PortfolioStepSignerDao portfolioStepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
        WorkflPfStepMapper workflPfStepMapper = DaoFactory.getDao(WorkflPfStepMapper.class);
        // flowSearch is passed only through setSelectPattern. The organisation id set on flow2 is
        // what limits the result. The loops below read the status, creation date and id of each
        // returned portfolio.
        WorkflPortfolio flowSearch = new WorkflPortfolio();
        flowSearch.setUserId(1L);
        flowSearch.setWorkflowTemplateId(1L);
        flowSearch.setStatus(1);
        flowSearch.setPosition(1);
        flowSearch.setCreatedDate(new Date());
        flowSearch.setLastChange(new Date());
        WorkflPortfolio flow2 = new WorkflPortfolio();
        flow2.setOrgId(iOrgId);
        flow2.setSelectPattern(flowSearch);
        // find portfolios of the organisation
        List<WorkflPortfolio> listPortfolios = dao.findByPattern(flow2, conn);

        //prepare output statistics
        Map<Long, EmailAttachmentSizeCheck> emailAttachmentSizeCheckMap = new HashMap<>();
        // Each portfolio lands in exactly one status counter through the switch below, so the
        // counters sum to pCount.
        long pCount = listPortfolios.size();
        long pComplete = 0;
        long pNew = 0;
        long pOrphan = 0;
        long pPending = 0;
        long pDeleted = 0;
        long pCanceled = 0;
        long pRejected = 0;
        long pInvalidated = 0;
        long pError = 0;
        // Starts at the current time, so with no portfolios, or none with a creation date, the
        // reported start date is the time of the request.
        Date minDate = new Date();
        for (WorkflPortfolio portfolio : listPortfolios) {
            // Every listed portfolio gets an entry here, so the lookup in the second pass finds
            // one; a repeated id replaces the earlier entry.
            emailAttachmentSizeCheckMap.put(portfolio.getId(), new EmailAttachmentSizeCheck(portfolio));
            if (portfolio.getCreatedDate() != null) {
                minDate = portfolio.getCreatedDate().getTime() < minDate.getTime() ? portfolio.getCreatedDate() : minDate;
            }
            // For example, statuses 1, 3, 11 and 7 give one not started, two finished and one
            // pending, since 7 falls to the default.
            switch (portfolio.getStatus()) {
                case 1:
                    pNew++;
                    break;
                case 3:
                case 11:
                    pComplete++;
                    break;
                case 4:
                    pRejected++;
                    break;
                case 5:
                    pError++;
                    break;
                case 8:
                case 9:
                case 25:
                case 41:
                    pDeleted++;
                    break;
                case 19:
                    pCanceled++;
                    break;
                case 33:
                    pInvalidated++;
                    break;
                default:
                    pPending++;
                    break;
            }
        }
        //add to output
        out.put("numOfAllPortfolios", pCount);
        out.put("numOfNotStartedPortfolios", pNew);
        out.put("numOfOrphanPortfolios", pOrphan);
        out.put("numOfPendingPortfolios", pPending);
        out.put("numOfFinishedPortfolios", pComplete);
        out.put("numOfDeletedPortfolios", pDeleted);
        out.put("numOfCanceledPortfolios", pCanceled);
        out.put("numOfRejectedPortfolios", pRejected);
        out.put("numOfInvalidatedPortfolios", pInvalidated);
        out.put("numOfErrorPortfolios", pError);

        out.put("signaturportaldatefrom", minDate);

        // get size, number of documents, steps and signers for each portfolio for calculation
        if (!listPortfolios.isEmpty()) {
            // Both maps are loaded once for the organisation and only when there are portfolios;
            // they are keyed by portfolio id.
            Map documentCache = workflDocumentMapper.findDocumentsByOrg(iOrgId, conn);
            Map stepCache = workflPfStepMapper.findStepsByOrg(iOrgId, conn);
            for (WorkflPortfolio portfolio : listPortfolios) {
                EmailAttachmentSizeCheck countField = emailAttachmentSizeCheckMap.get(portfolio.getId());
                List portfolioDocs = (List) documentCache.get(portfolio.getId());

                long sizePortfolio = WorkflDocumentMapper.getTotalSize(portfolioDocs);
                int numberDocuments = CollectionUtils.sizeOf((Collection) portfolioDocs);

                countField.setNumberOfDocuments(numberDocuments);
                countField.setSize(sizePortfolio);

                List steps = (List) stepCache.get(portfolio.getId());
                countField.setStepCount(CollectionUtils.sizeOf((Collection) steps));
                // One signer count query is run per portfolio.
                countField.setSignerCount((int) portfolioStepSignerDao.countSigners(portfolio.getId(), conn));
            }
        }

        //calculate max, min, avg
        long minPortfolio = Long.MAX_VALUE;
        long maxPortfolio = 0;
        long sumSize = 0;

        long minPortdoc = Long.MAX_VALUE;
        long maxPortdoc = 0;
        long sumPortDocs = 0;

        int minSigner = Integer.MAX_VALUE;
        int maxSigner = 0;
        int sumSigner = 0;

        int minSteps = Integer.MAX_VALUE;
        int maxSteps = 0;
        int sumSteps = 0;

        for (EmailAttachmentSizeCheck countField : emailAttachmentSizeCheckMap.values()) {
            // calculate max, min, avg in one iteration
            if (countField.getSize() < minPortfolio)
                minPortfolio = countField.getSize();
            if (countField.getSize() > maxPortfolio)
                maxPortfolio = countField.getSize();
            if (countField.getNumberOfDocuments() < minPortdoc)
                minPortdoc = (long) countField.getNumberOfDocuments();
            if (countField.getNumberOfDocuments() > maxPortdoc)
                maxPortdoc = (long) countField.getNumberOfDocuments();
            if (countField.getSignerCount() < minSigner)
                minSigner = countField.getSignerCount();
            if (countField.getSignerCount() > maxSigner)
                maxSigner = countField.getSignerCount();
            if (countField.getStepCount() < minSteps)
                minSteps = countField.getStepCount();
            if (countField.getStepCount() > maxSteps)
                maxSteps = countField.getStepCount();
            // update sum for all portfolios
            sumSize = sumSize + countField.getSize();
            sumPortDocs = sumPortDocs + (long) countField.getNumberOfDocuments();
            sumSigner = sumSigner + countField.getSignerCount();
            sumSteps = sumSteps + countField.getStepCount();
        }
        //calculate averages (signer and step averages are at least 1)
        int portfolioCount = Math.max(1, emailAttachmentSizeCheckMap.size());
        // Integer division: sizes 10, 20 and 25 over three portfolios give 55 / 3 = 18.
        long avgSize = sumSize / portfolioCount;
        long avgPortdoc = sumPortDocs / portfolioCount;
        int avgSigner = Math.max(1, sumSigner / portfolioCount);
        int avgSteps = Math.max(1, sumSteps / portfolioCount);

        //fill outputs calculated statistics data
        out.put("smallestPortfolio", emailAttachmentSizeCheckMap.isEmpty() ? 0L : minPortfolio);
        out.put("biggestPortfolio", maxPortfolio);
        out.put("averageSizePortfolio", avgSize);

        out.put("smallestPortfolioNumDoc", emailAttachmentSizeCheckMap.isEmpty() ? 0L : minPortdoc);
        out.put("biggestPortfolioNumDoc", maxPortdoc);
        out.put("averageSizePortfolioNumDoc", avgPortdoc);

        // Signer and step figures are widened to long so every count in the map is a Long.
        out.put("leastSignerPortfolio", (long) (emailAttachmentSizeCheckMap.isEmpty() ? 0 : minSigner));
        out.put("mostSignerPortfolio", (long) maxSigner);
        out.put("averageSignerPortfolio", (long) avgSigner);

        out.put("leastStepsPortfolio", (long) (emailAttachmentSizeCheckMap.isEmpty() ? 0 : minSteps));
        out.put("mostStepsPortfolio", (long) maxSteps);
        out.put("averageStepsPortfolio", (long) avgSteps);


        //get the number of signatures the users uses
        long numberOfSimpleSignatures = 0;
        long numberOfAdvancedSignatures = 0;
        long numberOfQualifiedSignatures = 0;
        long numberOfDigitalSealSignatures = 0;

        long numberOfSimpleRemoteSignatures = 0;
        long numberOfAdvancedRemoteSignatures = 0;
        long numberOfQualifiedRemoteSignatures = 0;
        long numberOfDigitalRemoteSealSignatures = 0;

        //get histories only of the signing action
        int[] posArray = {20};
        WorkflowHistoryMapper workflowHistoryMapper = DaoFactory.getDao(WorkflowHistoryMapper.class);

        //get the histories without any user filter
        Map<?, List<WorkflowHistory>> map = workflowHistoryMapper.groupHistoryByPortfolio(iOrgId, posArray, conn);

        for (List<WorkflowHistory> listHistory : map.values()) {
            for (WorkflowHistory history : listHistory) {
                if (history.getActionType().intValue() == 20) {
                    // Signature type codes 2, 3, 4, 5, 18, 8, 9 and 17 each feed one counter; any
                    // other code is not counted.
                    switch (history.getSignatureType()) {
                        case 3:
                            numberOfAdvancedSignatures++;
                            break;
                        case 4:
                            numberOfQualifiedSignatures++;
                            break;
                        case 5:
                            numberOfDigitalSealSignatures++;
                            break;
                        case 18:
                            numberOfSimpleRemoteSignatures++;
                            break;
                        case 8:
                            numberOfAdvancedRemoteSignatures++;
                            break;
                        case 9:
                            numberOfQualifiedRemoteSignatures++;
                            break;
                        case 17:
                            numberOfDigitalRemoteSealSignatures++;
                            break;
                        case 2:
                            numberOfSimpleSignatures++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        out.put("numberOfSimpleSignatures", numberOfSimpleSignatures);
        out.put("numberOfAdvancedSignatures", numberOfAdvancedSignatures);
        out.put("numberOfQualifiedSignatures", numberOfQualifiedSignatures);
        out.put("numberOfDigitalSealSignatures", numberOfDigitalSealSignatures);

        out.put("numberOfSimpleRemoteSignatures", numberOfSimpleRemoteSignatures);
        out.put("numberOfAdvancedRemoteSignatures", numberOfAdvancedRemoteSignatures);
        out.put("numberOfQualifiedRemoteSignatures", numberOfQualifiedRemoteSignatures);
        out.put("numberOfDigitalRemoteSealSignatures", numberOfDigitalRemoteSealSignatures);

        // Store statistics are added only when the factory returns a store.
        DirectoryContentStore documentStore = (DirectoryContentStore) MimePart2.getFactory();
        if (documentStore != null) {
            Set documentIds = documentStore.listFilePaths();
            out.put("store", documentStore.getDirectory());
            out.put("numberOfDocumentsInStore", (long) documentIds.size());
            // numberOfDocumentsInStore is read before this call and numberOfOrphansInStore after
            // it, so the paths left in documentIds after the call are reported as orphans.
            InitOrphanDocumentCleanupPage.removeReferencedFiles(documentIds, requestContext, conn);
            out.put("numberOfOrphansInStore", (long) CollectionUtils.sizeOf(documentIds));
        }
        return out;
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // The pattern placeholders are filled from the result map built by handleRequest.
        StringBuilder outHtml = loadPattern("pattern/pattern_signatureportal_statistic_details.html");
        StringUtil.replacePatterns(outHtml, MapUtils.toPatternMap(result));
        return outHtml;
    }
}
