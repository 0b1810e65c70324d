/*
 * Immutable key of two non-null Long ids for hash-based maps and sets. Keys are compared on both
 * values, and equal pairs give equal hashes.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class LongPairKey {

  @NotNull
  private final Long firstId;

  @NotNull
  private final Long secondId;

  /**
   * The hash is computed lazily, which works because both fields are final. A pair whose hash is 0
   * recomputes it on every call. For the pair (1, 2), Objects.hash gives 31*(31*1+1)+2 = 994.
   */
  private int cachedHash;

  @NotNull
  public static LongPairKey of(@NotNull Long firstId, @NotNull Long secondId) {
    return new LongPairKey(firstId, secondId);
  }

  public LongPairKey(@NotNull Long firstId, @NotNull Long secondId) {
    this.firstId = Objects.requireNonNull(firstId);
    this.secondId = Objects.requireNonNull(secondId);
  }

  public Long getFirstId() {
    return firstId;
  }

  public Long getSecondId() {
    return secondId;
  }

  @Override
  public int hashCode() {
    if (cachedHash == 0) {
      cachedHash = Objects.hash(firstId, secondId);
    }
    return cachedHash;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    return firstId.equals(((LongPairKey) obj).firstId)
        && secondId.equals(((LongPairKey) obj).secondId);
  }
}
