/*
 * Immutable value object for one archive entry. It holds an id, a title, a download URL, three
 * timestamps kept as strings, a status code with its translated label, an optional position and
 * the list of documents. The constructor rejects null for every field except position. It fails
 * fast with a NullPointerException that names the offending parameter.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArchiveEntry extends BaseTransferObject {
  @NotNull
  private final Long id;

  @NotNull
  private final String title;

  @NotNull
  private final String downloadUrl;

  /**
   * The timestamps are plain strings, and no date format is checked here.
   */
  @NotNull
  private final String archivedAt;

  @NotNull
  private final String startedAt;

  @NotNull
  private final String finishedAt;

  @NotNull
  private final String statusType;

  @NotNull
  private final String statusTranslated;

  /**
   * Position is the only field allowed to be null, and it is stored exactly as given.
   */
  @Nullable
  private final Integer position;

  /**
   * The caller's list reference is stored as passed, so later changes to that list show through
   * this object.
   */
  @NotNull
  private final List<String> documents;

  public ArchiveEntry(@NotNull Long idParam, @NotNull String titleParam, @NotNull String downloadUrlParam, @NotNull String archivedAtParam, @NotNull String startedAtParam, @NotNull String finishedAtParam,
      @NotNull String statusTypeParam, @NotNull String statusTranslatedParam, @Nullable Integer positionParam, @NotNull List<String> documentsParam) {
    this.id = Objects.requireNonNull(idParam, "idParam must not be null");
    this.title = Objects.requireNonNull(titleParam, "titleParam must not be null");
    this.downloadUrl = Objects.requireNonNull(downloadUrlParam, "downloadUrlParam must not be null");
    this.archivedAt = Objects.requireNonNull(archivedAtParam, "archivedAtParam must not be null");
    this.startedAt = Objects.requireNonNull(startedAtParam, "startedAtParam must not be null");
    this.finishedAt = Objects.requireNonNull(finishedAtParam, "finishedAtParam must not be null");
    this.statusType = Objects.requireNonNull(statusTypeParam, "statusTypeParam must not be null");
    this.statusTranslated = Objects.requireNonNull(statusTranslatedParam, "statusTranslatedParam must not be null");
    this.position = positionParam;
    this.documents = Objects.requireNonNull(documentsParam, "documentsParam must not be null");
  }

}
