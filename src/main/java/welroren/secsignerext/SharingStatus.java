package welroren.secsignerext;

/**
 * 
 * Defines the shared access status of a shared access object for the current user. <br/>
 * <br/>
 * Creator: The current user created the shared access object. Accepted: The current user accepted
 * the share. Pending: The current user did not make his choice regarding the share yet. Denied: The
 * current user explicitly rejected the share.
 * 
 *
 */
public enum SharingStatus {
        CREATOR, //
        ACCEPTED, //
        DENIED, //
        PENDING, //
        ;

        /**
         * Gives the lowercase name, e.g. PENDING prints as "pending"; use name() for the
         * constant's own form.
         */
        @Override
        public String toString() {
                return this.name().toLowerCase();
        }

}
