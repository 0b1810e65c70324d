/*
 * Holds a read-only snapshot of a document's id, name, revocation reason, revocation type,
 * revocation time and revoking user. Each of the two factories reads the same getters from a
 * workflow or an archive document and passes them to the private constructor. The revocation
 * reason lands in the description field, the revocation time in the date field and the revoker in
 * the parent id field.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.workflow.bo.WorkflDocument;

public class DocumentInfo {
  private Long id;
  private String name;
  private String description;
  private RevocationType documentType;
  private Date createdDate;
  private Long parentId;

  private DocumentInfo(Long idParam,
                       String nameParam, String descriptionParam,
                       RevocationType documentTypeParam,
                       Date createdDateParam,
                       Long parentIdParam) {
    this.id = idParam;
    this.name = nameParam;
    this.description = descriptionParam;
    this.documentType = documentTypeParam;
    this.createdDate = createdDateParam;
    this.parentId = parentIdParam;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public RevocationType getType() {
    return documentType;
  }

  public Date getDate() {
    return createdDate;
  }

  public Long getParentId() {
    return parentId;
  }

  /**
   * Returns null for a null input, whereas fromArchDocument throws on null.
   */
  public static DocumentInfo fromWorkflDocument(final WorkflDocument rootDoc) {
    if (rootDoc == null) return null;

    // A null revocation type id stays null rather than being passed to RevocationType.fromDbId.
    RevocationType docType = Optional
      .ofNullable(rootDoc.getRevocationType())
      .map(RevocationType::fromDbId)
      .orElse(null);
    return new DocumentInfo(
      rootDoc.getId(), rootDoc.getName(), rootDoc.getRevocationReason(), docType, rootDoc.getRevokedAt(), rootDoc.getRevokedBy());
  }

  public static DocumentInfo fromArchDocument ( @NotNull
                                               final ArchDocument archDocument ) {
    // Fails fast with a NullPointerException carrying this message.
    Objects.requireNonNull(archDocument, "archDocument cannot be null.");
    return new DocumentInfo(
      archDocument.getId(),
      archDocument.getName(),
      archDocument.getRevocationReason(),
      Optional.ofNullable(archDocument.getRevocationType())
        .map(RevocationType::fromDbId)
        .orElse(null),
      archDocument.getRevokedAt(),
      archDocument.getRevokedBy()
    );
  }
}
