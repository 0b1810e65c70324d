/*
 * Immutable pair of a user id and a folder id that works as a map or set key. The constructor and
 * of() reject nulls, equals compares both ids, and hashCode is computed once and then reused.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PortalFolderAccessor {

        @NotNull
        private final Long userId;

        @NotNull
        private final Long folderId;

        /**
         * Lazily filled hash in which zero means not yet computed; because both ids never change,
         * a stored value stays valid.
         */
        private int cachedHash;

        @NotNull
        public static PortalFolderAccessor of( //
                        @NotNull
                        Long userId, //
                        @NotNull
                        Long folderId) {
                return new PortalFolderAccessor(userId, folderId);
        }

        public PortalFolderAccessor( //
                        @NotNull
                        Long userId, //
                        @NotNull
                        Long folderId) {
                this.userId = Objects.requireNonNull(userId, "Cannot create portal folder accessor. Accessor userIdId is null.");
                this.folderId = Objects.requireNonNull(folderId, "Cannot create portal folder accessor. Portal folder id is null.");
        }

        @Override
        public int hashCode() {
                // A real hash of 0 looks the same as not computed, so it is recomputed on every
                // call and gives the same result each time.
                if (this.cachedHash != 0) {
                        return this.cachedHash;
                }
                this.cachedHash = Objects.hash(this.userId, this.folderId);
                return this.cachedHash;
        }

        @Override
        public boolean equals(Object obj) {
                // The class must match exactly, so an instance of any subclass never equals a
                // PortalFolderAccessor.
                if (obj == null || obj.getClass() != PortalFolderAccessor.class) {
                        return false;
                }
                final PortalFolderAccessor other = (PortalFolderAccessor) obj;
                return this.userId.equals(other.userId) && this.folderId.equals(other.folderId);
        }

}
