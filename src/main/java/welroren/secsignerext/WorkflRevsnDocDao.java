package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * {@see WorkflRevsnDoc}
 *
 */
public class WorkflRevsnDocDao extends BaseDao<WorkflRevsnDoc> {

  public WorkflRevsnDocDao(RequestContext requestContext, DaoConfig daoConfig) {
    super(requestContext, daoConfig);
  }

  @Override
  protected WorkflRevsnDoc newEntity() {
    return new WorkflRevsnDoc();
  }

  /**
   * Retrieve the WorkflRevsnDoc entries of type 10 for a portfolio, ordered by document index.
   * @param connection
   *
   * @return List of {@see WorkflRevsnDoc} entries or an empty list if no entries are available.
   * @throws ServiceException
   */
  @NotNull
  public List<? extends WorkflRevsnDoc> listDocuments(Long portfolioID, boolean fetchContent, boolean collectAccessLevels, Connection connection) throws ServiceException, SQLException {
    // Unlike findInvalidationNote, a null portfolio ID fails here with a plain
    // NullPointerException, not a ServiceException.
    if (portfolioID == null) {
      throw new NullPointerException("Cannot get entries from WorkflRevsnDoc. Portfolio ID is null.");
    }

    WorkflRevsnDoc wfRevsnDocFilter = new WorkflRevsnDoc();
    wfRevsnDocFilter.setPortfolioId(portfolioID);
    // The value 10 is the one the Javadoc calls type 10; the protocol methods below use 4 and 5
    // and the invalidation-note methods use 7 in the same setter, so these values must stay
    // consistent between the store and find methods.
    wfRevsnDocFilter.setType(10);
    wfRevsnDocFilter.setOrderBy("documentIndex ASC");

    // The connection is flushed only when content is read; otherwise the defaultDocument pattern
    // keeps the document and signature content out of the query.
    if (fetchContent) {
      if (connection instanceof TransactionConnection) {
        ((TransactionConnection) connection).flush();
      }
    } else {
      wfRevsnDocFilter.setSelectPattern(defaultDocument()); // Do not fetch document and signature content
    }
    final List<? extends WorkflRevsnDoc> result = findMatching(wfRevsnDocFilter, connection);

    // The access levels, and the content bytes in that same loop, are attached to the returned
    // objects themselves, so callers see them in the list they get back.
    loadDocumentDetails(result, fetchContent, collectAccessLevels, connection);

    return result;
  }

  private void loadDocumentDetails(List<? extends WorkflRevsnDoc> documents, boolean fetchContent, boolean collectAccessLevels, Connection connection) throws ServiceException, SQLException {
    if ((collectAccessLevels || fetchContent) && !documents.isEmpty()) {
      // load the access levels for the documents
      Map<Long, WorkflRevsnDoc> docs = new HashMap<>();
      for (WorkflRevsnDoc doc : documents) {
        // Documents with a null document ID get no access entry. If two documents share a document ID,
        // only the later one is kept in the map and receives the access.
        if (collectAccessLevels && doc.getDocumentId() != null) {
          docs.put(doc.getDocumentId(), doc);
        }
        if (fetchContent) {
          try {
            doc.setDocumentBytes(WorkflDocumentMapper.readDocumentBytes(doc, Integer.MAX_VALUE));
            doc.setSignatureBytes(WorkflDocumentMapper.readSignatureBytes(doc, Integer.MAX_VALUE));
          } catch (Exception e) {
            // One unreadable document aborts the whole listing. The message names that document's
            // ID so the failing row can be found.
            throw new ServiceException("Could not read the workflow revision document or signature with ID "+doc.getId()+": " + e.getMessage(), e);
          }
        }
      }
      // This guard keeps the query below from being built with an empty key set.
      if (!docs.isEmpty()) {
        DocAccessDao docAccessDao = new DocAccessDao(requestContext, daoConfig);
        WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
        try {
          // According to the error message this is an IN pattern over the collected keys. The 12
          // is passed through as it stands.
          docAccess.addCondition("workflDocumentId", 12, docs.keySet());
        } catch (DatabaseException e) {
          throw new ServiceException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + e.getMessage(), e);
        }

        final List<? extends WorkflPfDocAccess> dbDocAccesses = docAccessDao.findByExample(docAccess, connection);
        for (WorkflPfDocAccess mostLikelyDocAccess : dbDocAccesses) {
          // Every fetched access matched one of the map's keys, so the map is expected to find its
          // document here.
          WorkflRevsnDoc owningDoc = docs.get(mostLikelyDocAccess.getWorkflDocumentId());
          owningDoc.addAccess(mostLikelyDocAccess); // Inject access to corresponding WorkflRevsnDoc
        }
      }
    }
  }

	/**
	 * Retrieve a workflow revision document. Returns NULL if no such data is found.
   *
   * @param workflRevsnDocId The ID of the revision doc in question
   * @param fetchContent If <code>true</code> the underlying document and signature will be fetched, too.
   * @param connection The SQL connection to use for the database operation
   * @return The {@link WorkflRevsnDoc} with the given ID or <code>null</code> if there's no such entry.
	 * @throws ServiceException If more than one entry with the given ID is found.
	 * @throws SQLException
	 */
	public WorkflRevsnDoc findDocument(Long workflRevsnDocId, boolean fetchContent, Connection connection) throws ServiceException, SQLException {
    // Only this path goes through findById and skips the duplicate check below. A null ID is not
    // rejected by either path.
    if (fetchContent) {
      if (connection instanceof TransactionConnection) {
        ((TransactionConnection) connection).flush();
      }
			return findById(workflRevsnDocId, connection);
    }
    WorkflRevsnDoc wfRevsnDocFilter = new WorkflRevsnDoc();
    wfRevsnDocFilter.setId(workflRevsnDocId);
    wfRevsnDocFilter.setSelectPattern(defaultDocument()); // Do not fetch document and signature content
    List<? extends WorkflRevsnDoc> result = findMatching(wfRevsnDocFilter, connection);
    if (result.isEmpty()) {
      return null;
    } else if (result.size() > 1) {
      // Code 115 is also used by findInvalidationNote for the same "more than one row" condition.
      throw new ServiceException(115, "Found " + result.size() + " instances of WorkflRevsnDoc in database for ID '" + workflRevsnDocId + "'. Must bve exactly 1.");
    }
    return result.get(0);
  }

  /**
   * Create a {@see WorkflRevsnDoc} with default values. That is:
   * <ol>
   *   <li>Document ID: 1</li>
   *   <li>Unused string values as ""</li>
   *   <li>Unused numeric values as 0</li>
   * </ol>
   * @return A new instance of {@link WorkflRevsnDoc}
   */
  private static WorkflRevsnDoc defaultDocument() {
    // A new instance on each call, because new Date() would otherwise be shared between filters.
    // Callers pass it to setSelectPattern on a filter, not to insert.
    WorkflRevsnDoc revsnDoc = new WorkflRevsnDoc();
    revsnDoc.setId(1L);
    revsnDoc.setCreatedDate(new Date());
    revsnDoc.setStepId(1L);
    revsnDoc.setRevision(1);
    revsnDoc.setPortfolioId(1L);
    revsnDoc.setDocumentId(1L);
    revsnDoc.setTransactionId("");
    revsnDoc.setType(5);
    revsnDoc.setSignatureFileName("");
    revsnDoc.setExternal(true);
    revsnDoc.setDocumentPath("");
    revsnDoc.setDocumentName("");
    revsnDoc.setFileName("");
    revsnDoc.setDocumentSize(0L);
    revsnDoc.setSignaturePath("");
    revsnDoc.setSignatureSize(0L);
    return revsnDoc;
  }

  /**
   * Find a invalidation note for a given document. If no note can be found, <code>null</code> is returned.
   * @param documentId The ID of the document that you're looking for an invalidation note for.
   * @param connection SQL connection to operate on.
   * @return The invalidation note or <code>null</code>.
   * @throws ServiceException
   * @throws SQLException
   */
  public WorkflRevsnDoc findInvalidationNote(@NotNull Long documentId, Connection connection) throws ServiceException, SQLException {
    Objects.requireNonNull(documentId, "Given document ID must not be null.");

    WorkflRevsnDoc revsnDocFilter = new WorkflRevsnDoc();
    // Uses 7, the same value storeInvalidationNote writes, so notes stored there are found here.
    revsnDocFilter.setType(7);
    revsnDocFilter.setDocumentId(documentId);
    List<? extends WorkflRevsnDoc> result = findMatching(revsnDocFilter, connection);

    if (CollectionUtils.isEmpty(result)) {
      return null;
    } else if (result.size() > 1) {
      throw new ServiceException(115, "Found " + result.size() + " invalidation notes for document with ID '" + documentId + "'. Only one expected.");
    } else {
      return result.get(0);
    }
  }

  /**
	 * Store a protocol in the WorkflRevsnDoc database table.
   *
   * @param portfolio The {@link WorkflPortfolio} the protocol is for.
   * @param protocol The protocol to store.
   * @throws ServiceException
   * @throws SQLException
   */
	public void storeProtocol(WorkflPortfolio portfolio, HttpContent protocol, Connection connection) throws ServiceException, SQLException {
		// The step ID is null for the complete protocol. findCompleteProtocol and
		// hasCompleteProtocol look for the same 4 without a step value.
		storeProtocolRevision(portfolio, null, 4, protocol, connection);
	}

  /**
   * Store the protocol of an external signer in the WorkflRevsnDoc database table, under the step
   * of the signer (as {@link #findExternalSignerProtocol} looks it up).
   *
   * @param portfolio The {@link WorkflPortfolio} the protocol is for.
   * @param stepSigner The external signer the protocol is for.
   * @param protocol The protocol to store.
   */
  public void storeExternalSignerProtocol(WorkflPortfolio portfolio, WflPfStepSigner stepSigner, HttpContent protocol, Connection connection) throws ServiceException, SQLException {
    storeProtocolRevision(portfolio, stepSigner.getWorkflPfStepId(), 5, protocol, connection);
  }

  private void storeProtocolRevision(WorkflPortfolio portfolio, Long workflPfStepId, int docType, HttpContent protocolData, Connection connection) throws ServiceException, SQLException {
    WorkflRevsnDoc workflRevsnDoc = new WorkflRevsnDoc();
    workflRevsnDoc.setCreatedDate(new Date());
    workflRevsnDoc.setDocumentBytes(protocolData.getBytes());
    // For example, a 2048-byte protocol is stored as 2048L. The name goes into both file name and document name.
    workflRevsnDoc.setDocumentSize(Long.valueOf(protocolData.getLength()));
    workflRevsnDoc.setFileName(protocolData.getName());
    workflRevsnDoc.setDocumentName(protocolData.getName());
    workflRevsnDoc.setPortfolioId(portfolio.getId());
    workflRevsnDoc.setTransactionId(portfolio.getTransactionId());
    workflRevsnDoc.setType(docType);
    workflRevsnDoc.setExternal(false);
    workflRevsnDoc.setStepId(workflPfStepId);

    try {
      insert(workflRevsnDoc, connection);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot store workflow protocol for workflow portfolio with ID '" + portfolio.getId() + "' in revision table.", e);
    }
  }

  public void storeInvalidationNote(@NotNull HttpContent note, @NotNull WorkflPfStep workflPfStep, @NotNull WorkflDocument document, @NotNull WorkflPortfolio workflPortfolio, @NotNull Date invalidationTime, @NotNull Long sessionUserId, Connection connection) throws RestException {
    // The @NotNull annotations are not enforced at run time, so the checks are explicit. The
    // connection is not checked.
    Objects.requireNonNull(note, "Given invalidation note must not be null.");
    Objects.requireNonNull(workflPfStep, "Given step must not be null.");
    Objects.requireNonNull(document, "Given Workflow Document must not be null.");
    Objects.requireNonNull(workflPortfolio, "Given portfolio must not be null.");
    Objects.requireNonNull(invalidationTime, "Given invalidation time must not be null.");
    Objects.requireNonNull(sessionUserId, "Given session user ID must not be null.");

    final WorkflRevsnDoc workflRevsnDoc = new WorkflRevsnDoc();
    workflRevsnDoc.setDocumentId(document.getId());
    workflRevsnDoc.setStepId(workflPfStep.getId());
    workflRevsnDoc.setOwnerId(sessionUserId);
    workflRevsnDoc.setCreatedDate(invalidationTime);
    workflRevsnDoc.setType(7);
    workflRevsnDoc.setDocumentBytes(note.getBytes());
    workflRevsnDoc.setDocumentSize(Long.valueOf(note.getLength()));
    workflRevsnDoc.setFileName(note.getName());
    workflRevsnDoc.setDocumentName(note.getName());
    workflRevsnDoc.setPortfolioId(workflPortfolio.getId());
    workflRevsnDoc.setTransactionId(workflPortfolio.getTransactionId());

    try {
      insert(workflRevsnDoc, connection);
    } catch (DatabaseException|ServiceException|SQLException e) {
      throw new RestException("Cannot store invalidation note in database.", e);
    }

  }

  public HttpContent findExternalSignerProtocol(WorkflPortfolio portfolio, WflPfStepSigner stepSigner, Connection connection) throws ServiceException, SQLException {
    Objects.requireNonNull(portfolio, "Cannot get external signer workflow protocol. WorkflPortfolio is null.");
    Objects.requireNonNull(stepSigner, "Cannot get external signer workflow protocol. WflPfStepSigner is null.");

    final WorkflRevsnDoc workflRevsnDocFilter = new WorkflRevsnDoc();
    workflRevsnDocFilter.setType(5);
    workflRevsnDocFilter.setPortfolioId(portfolio.getId());
    // c(Long) is the same setter storeProtocolRevision fills from workflPfStepId, so the lookup is
    // narrowed to this signer's a() value.
    workflRevsnDocFilter.setStepId(stepSigner.getWorkflPfStepId());
    workflRevsnDocFilter.setTransactionId(portfolio.getTransactionId());

    // The message is built only when it is logged or thrown.
    return readProtocol(workflRevsnDocFilter, connection, () -> "workflow portfolio protocol for external signer '" + stepSigner.getEmailAddress() + "' in revision doc table for portfolio with ID '" + portfolio.getId() + "' and transaction ID '" + portfolio.getTransactionId() + "'");
  }

	/**
	 * Retrieve the complete workflow signer protocol for a given WorkflPortfolio.
	 * If it doesn't exist then NULL will be returned.
	 *
   * @param portfolio A {@link WorkflPortfolio} to retrieve the protocol from.
   * @param connection Connection to use for SQL operations.
   * @return A HttpContent object with the protocol file name and the bytes of the protocol. Returns <code>null</code> if not found.
	 * @throws ServiceException
	 * @throws SQLException
	 */
  public HttpContent findCompleteProtocol(WorkflPortfolio portfolio, Connection connection) throws ServiceException, SQLException {
    Objects.requireNonNull(portfolio, "Cannot get complete workflow protocol. WorkflPortfolio is null.");

    final WorkflRevsnDoc workflRevsnDocFilter = new WorkflRevsnDoc();
    workflRevsnDocFilter.setType(4);
    workflRevsnDocFilter.setPortfolioId(portfolio.getId());
    workflRevsnDocFilter.setTransactionId(portfolio.getTransactionId());

    return readProtocol(workflRevsnDocFilter, connection, () -> "complete workflow portfolio protocol in revision doc table for portfolio with ID '" + portfolio.getId() + "' and transaction ID '" + portfolio.getTransactionId() + "'");
	}

  private HttpContent readProtocol(WorkflRevsnDoc workflRevsnDocFilter, Connection connection, Supplier<String> errMessage) throws ServiceException, SQLException {
    // No ordering is set on this filter, so which row is "first" is left to findByExample.
    final List<? extends WorkflRevsnDoc> revsnDocs = findMatching(workflRevsnDocFilter, connection);

    // If no document can be found, return null.
    if (CollectionUtils.isEmpty(revsnDocs)) {
      return null;
    }

    if (revsnDocs.size() > 1) {
      Logger.logWarning("Found more than 1 " + errMessage.get());
    }

    // If signature is not available then retrieve document
    final WorkflRevsnDoc protocoll = revsnDocs.get(0);
    byte[] protocollContent;
    try {
      // Signature bytes take priority. Their file name comes from bu(), and the fallback to
      // document bytes switches the name to bt().
      protocollContent = WorkflDocumentMapper.readSignatureBytes(protocoll);
    } catch (Exception e) {
      throw new ServiceException("Could not read the " + errMessage.get() + ": " + e.getMessage(), e);
    }

    String fileName = protocoll.getSignatureFileName();

    // A null result, not an exception, triggers the fallback to the document bytes.
    if (protocollContent == null) {
      try {
        protocollContent = WorkflDocumentMapper.readDocumentBytes(protocoll);
        fileName = protocoll.getFileName();
      } catch (Exception e) {
        throw new ServiceException("Could not read the " + errMessage.get() + ": " + e.getMessage(), e);
      }
    }
    if (protocollContent != null) {
      Logger.logInfo("Found a " + errMessage.get() + ".");
    } else {
      Logger.logWarning("Found no " + errMessage.get() + ".");
      // null if neither signature nor document bytes exist, the same as when no row matches.
      return null;
    }
    return new HttpContent(protocollContent, fileName);
  }

	/**
	 * Test if a complete protocol exists for given WorkflPortfolio.
   * @param wp WorkflPortfolio to check.
   * @param connection SQL connection to use for the test.
   * @return <code>true</code> if a complete protocol exists, <code>false</code> if no complete protocol exists.
	 * @throws SQLException
	 */
	public boolean hasCompleteProtocol(WorkflPortfolio wp, Connection connection) throws SQLException {
    Objects.requireNonNull(wp, "Cannot check whether complete workflow protocol exists. WorkflPortfolio is null.");

    final WorkflRevsnDoc example = new WorkflRevsnDoc();
    example.setType(4);
    example.setPortfolioId(wp.getId());
    example.setTransactionId(wp.getTransactionId());

    return countMatching(example, connection) > 0;
	}

  public boolean hasExternalSignerProtocol(WorkflPortfolio wp, Connection connection) throws SQLException {
    Objects.requireNonNull(wp, "Cannot check whether complete workflow protocol exists. WorkflPortfolio is null.");

    final WorkflRevsnDoc example = new WorkflRevsnDoc();
    // Unlike findExternalSignerProtocol, no step value is set, so this is true if a protocol
    // exists for any external signer of the portfolio.
    example.setType(5);
    example.setPortfolioId(wp.getId());
    example.setTransactionId(wp.getTransactionId());

    return countMatching(example, connection) > 0;
  }
}
