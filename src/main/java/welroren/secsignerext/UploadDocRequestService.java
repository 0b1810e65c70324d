/*
 * Serves upload-document requests and checks uploaded files. For a portfolio step, it loads the
 * upload documents and all their pages, then rebuilds each document with its matching pages
 * attached. For a template, it turns each configured upload document into ReminderSettings.
 * Uploads are validated against the organization's comma-separated alloweduplfileext list. Entries
 * that have a content validator test the file bytes, and all other entries are compared with the
 * file name's extension.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflowUpldDoc;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class UploadDocRequestService {
  @Injected
  private UploadDocService uploadDocService;
  @Injected
  private PfUpldDocRepository portfolioUploadDocService;
  @Injected
  private PfUpDocDatRepository uploadDocDatRepo;
  @Injected
  private WorkflowConfigService organizationService;

  /**
   * The lookup is case-sensitive. An allowed entry "pdf" runs StringUtil.isPdf on the bytes
   * whatever the file name ends with, while an entry "PDF" falls through to a plain extension
   * comparison.
   */
  private static final Map<String, Predicate<byte[]>> fileValidators = new HashMap<>();

  static {
    fileValidators.put("pdf", StringUtil::isPdf);
    fileValidators.put("zip", StringUtil::isZip);
    fileValidators.put("svg", LogoValidator::isScriptFree);
  }

  /**
   * Builds one WorkflPfUpldDoc per upload document row of this portfolio step and attaches its pages.
   * Any exception is rethrown as a RestException.
   */
  public List<WorkflPfUpldDoc> fetchPortfolioUploadDocRequests(Long portfolioId, Long stepId) throws RestException {
    try {
      List<WorkflPfUpldDoc> result = new ArrayList();
      WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
      filter.setPortfolioId(portfolioId);
      filter.setStepId(stepId);
      List<WorkflPfUpldDoc> docs = portfolioUploadDocService.findMatching(filter);
      // All pages of the step come from one query and are matched to their documents in memory
      // below. For n documents and m pages that costs n times m comparisons.
      List<WorkflPfUpDocDat> dats = fetchPortfolioUploadDocData(portfolioId, stepId);

      for (WorkflPfUpldDoc doc : docs) {
        // A fresh object is returned instead of the fetched row, so only the fields copied below
        // and the attached pages reach the caller.
        WorkflPfUpldDoc document = new WorkflPfUpldDoc();
        if (!dats.isEmpty()) {
          List<WorkflPfUpDocDat> docDats = (List) dats.stream().filter((docDat) -> {
            return docDat.getWorkflPfUpldDocId().equals(doc.getId());
          }).collect(Collectors.toList());

          for (WorkflPfUpDocDat dat : docDats) {
            // Each page is copied with the parent document's id plus its index, content and
            // extension; any other page fields are left unset.
            WorkflPfUpDocDat page = new WorkflPfUpDocDat();
            page.setWorkflPfUpldDocId(doc.getId());
            page.setPageIndex(dat.getPageIndex());
            page.setContent(dat.getContent());
            page.setExtension(dat.getExtension());
            document.addPage(page);
          }
        }

        document.setId(doc.getId());
        document.setName(doc.getName());
        document.setRevision(doc.getRevision());
        document.setPageCount(doc.getPageCount());
        document.setVersion(doc.getVersion());
        document.setComplete(doc.getComplete());
        result.add(document);
      }

      return result;
    } catch (Exception e) {
      throw new RestException("Error while fetching portfolio step upload document request. Reason: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Each upload document of the template maps one-to-one onto a ReminderSettings with the same id,
   * enabled flag, label, interval and reminder id. Only DaoException is converted to RestException
   * here.
   */
  public List<ReminderSettings> fetchTemplateUploadDocRequests(Long templateId, Long orgId) throws RestException {
    try {
      List<ReminderSettings> result = new ArrayList();
      WorkflowUpldDoc filter = new WorkflowUpldDoc();
      filter.setTemplateId(templateId);
      var uplDocs = uploadDocService.findByExample(filter);

      for (WorkflowUpldDoc doc : uplDocs) {
        ReminderSettings reminderSetting = new ReminderSettings();
        reminderSetting.setSettingId(doc.getId());
        reminderSetting.setEnabled(doc.getEnabled());
        reminderSetting.setLabel(doc.getLabel());
        reminderSetting.setInterval(doc.getInterval());
        reminderSetting.setReminderId(doc.getReminderId());
        result.add(reminderSetting);
      }

      return result;
    } catch (DaoException e) {
      throw new RestException("Error while fetching template upload document requests Reason: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Builds one query for every page of the step. The document filter on portfolio and step, with a
   * select pattern setting only workflPfUpldDocId, becomes the subquery of an IN condition on the
   * pages' workflPfUpldDocId.
   */
  private final List<WorkflPfUpDocDat> fetchPortfolioUploadDocData(Long portfolioId, Long stepId) throws RestException {
    try {
      WorkflPfUpldDoc parentFilter = new WorkflPfUpldDoc();
      parentFilter.setWorkflPfUpldDocId(0L);
      WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
      filter.setSelectPattern(parentFilter);
      filter.setPortfolioId(portfolioId);
      filter.setStepId(stepId);
      filter.setBcName("WorkflPfUpldDoc");
      WorkflPfUpDocDat dat = new WorkflPfUpDocDat();

      try {
        dat.addCondition("workflPfUpldDocId", 12, filter);
      } catch (DatabaseException e) {
        // The outer catch rewraps this ServiceException, so callers only ever see a RestException.
        throw new ServiceException("Cannot set QBEPattern IN for WorkflPfUpDocDat: " + e.getMessage(), e);
      }

      return uploadDocDatRepo.findMatching(dat);
    } catch (Exception e) {
      throw new RestException("Error while fetching data for portfolio step upload document requests. Reason: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * A null upload or orgId throws NullPointerException before the organization's configuration is
   * read.
   */
  public void checkUploadedDocument(@NotNull HttpContent uploadedDoc, @NotNull Long orgId) throws RestException {
    Objects.requireNonNull(uploadedDoc, "Cannot check document restrictions. Uploaded document is null.");
    Objects.requireNonNull(orgId, "Cannot check document restrictions. OrgId is null.");
    checkDocumentRestrictions(uploadedDoc.getContent(), uploadedDoc.getName(), orgId);
  }

  public void checkDocumentRestrictions(byte[] bytes, @NotNull String name, @NotNull Long orgId) throws RestException {
    Objects.requireNonNull(bytes, "Cannot check document restrictions. Uploaded document bytes are null.");
    Objects.requireNonNull(name, "Cannot check document restrictions. Uploaded document name is null.");
    Objects.requireNonNull(orgId, "Cannot check document restrictions. OrgId is null.");

    // When the setting is empty, every file type is accepted and no further checks run.
    String allowed = organizationService.getConfig(orgId).getValue("alloweduplfileext");
    if (StringUtil.isEmpty(allowed)) {
      return;
    }

    // The extension is used only for entries without a content validator and in the error message.
    String extension = StringUtil.normalize(FileNameUtils.getExtension(name, false));
    List<String> allowedFileTypes = StringUtil.split(allowed, ",");

    if (CollectionUtils.isEmpty(allowedFileTypes)) {
      return; // no restrictions
    }
    if (FileNameUtils.isExemptFileName(name) || StringUtil.isExemptContent(bytes)) {
      return; // exempt files skip the type check
    }

    // The first matching entry accepts the file. For example, with "pdf,docx" and report.DOCX,
    // isPdf rejects the bytes, then "docx" equals "DOCX" ignoring case, so the check passes. valid
    // stays false only if no entry matches.
    boolean valid = false;
    for (String allowedType : allowedFileTypes) {
      if (fileValidators.containsKey(allowedType)) {
        valid = fileValidators.get(allowedType).test(bytes);
        if (valid)
          break;
      }
      else {
        valid = allowedType.equalsIgnoreCase(extension);
        if (valid)
          break;
      }
    }
    // When nothing matches, a 400 RestException names the extension and the setting to change.
    if(!valid)
      throw new RestException("Uploaded document filetype '" + extension + "' is not supported. Please change the setting " + "alloweduplfileext", 400);
  }

}
