/*
 * Declares storage operations for AutoSigPos records: lookups by id, name, id set, enabled flag,
 * org and workflow, plus save, update and several kinds of deletion. It also declares calls that
 * return keyword signature positions, either for a PDF and workflow step or grouped per Long key
 * for a set of document ids.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowContext;

public interface AutoSigPosDao {

    @NotNull
    AutoSigPos getAutoSigPos(@NotNull Long autosigposid, @NotNull Long orgid)
            throws RestException;
    @NotNull
    List<AutoSigPos> listAutoSigPos(@NotNull Long orgid) throws RestException;
    @NotNull
    List<AutoSigPos> listAutoSigPosByIds(@NotNull Set<Long> idSet) throws RestException;
    @NotNull
    List<AutoSigPos> listAutoSigPosByFlag(boolean onlyenabled, Long orgid)
            throws RestException;
    @NotNull
    AutoSigPos getAutoSigPosByName(@NotNull String autosigposname, @NotNull Long orgidbo)
            throws RestException;
    @NotNull
    List<AutoSigPos> listAutoSigPosForOrg(@NotNull Long orgidbo)
            throws RestException;

    /**
     * Receives both the existing record and a map of new parameter values keyed by name.
     */
    void updateAutoSigPos(@NotNull AutoSigPos oldautosigpos,
                          @NotNull Map<String, Object> autosigposparams,
                          @NotNull Long orgid)
            throws SQLException, RestException;

    @NotNull
    List<AutoSigPos> listAutoSigPosForWorkflow(@NotNull Long workflowId)
            throws RestException;

    void saveAutoSigPos(@NotNull Long orgId,
                        @NotNull AutoSigPos autoSigPos,
                        boolean updateRestrReceiverMap,
                        @NotNull Long userId)
            throws RestException;

    void deleteAutoSigPosByIds(@NotNull List<Long> autosigposIds,
                               @NotNull Long orgId)
            throws RestException;
    void removeAutoSigPos(@NotNull AutoSigPos autosigpos,
                          @NotNull Long orgId)
            throws RestException, ServiceException;
    void deleteAutoSigPosCollection(@NotNull Collection<Long> autoSigPosCollection)
            throws RestException;

    @Nullable
    List<KeywordSignaturePosition> resolveAutoSigners(PdfDocument pdfDoc,
                                                      String AutopositionSigners,
                                                      WorkflowContext workflowContext,
                                                      Long orgId,
                                                      Long pfStepId);

    void reset();

    /**
     * Takes the group's name, id and its start and due dates as strings, and returns lists of
     * positions keyed by Long values.
     */
    @NotNull
    Map<Long, List<KeywordSignaturePosition>> mapSignersByGroup(@NotNull List<DocumentIdTO> docIds,
                                                                @NotNull String groupName,
                                                                @NotNull String startDate,
                                                                @NotNull String dueDate,
                                                                @NotNull Long groupId)
            throws RestException, ServiceException;
}
