/*
 * Ties an IP range text to a user group. validate requires both values and caps the range at 255
 * characters, and the pair of both values forms the key.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

    public class UserGroupIpRange extends BusinessObject {

        private static final long serialVersionUID = 20220421001L;

        private Long userGroupId;
        private String ipRange;

        /**
         * These names are capitalised, while getIdName uses lower-case userGroupId and ipRange.
         */
        private static final String[] attributeNames =
                { "UserGroupId", "IpRange" };

        @Override
        public String[] defAttributes() {
            return attributeNames;
        }

        @Override
        public void validate() throws MaxLengthException {
            if (getUserGroupId() == null) {
                throw new MaxLengthException(this, "UserGroupId", BoErrorType.REQUIRED);
            } else {
                // This local ipRange hides the field of the same name and holds the getter's
                // value. Null fails as REQUIRED, and 256 or more characters fail as TOO_LONG with
                // no limit passed. The range format is not checked, so any text up to 255
                // characters passes.
                String ipRange = getIpRange();
                if (ipRange == null) {
                    throw new MaxLengthException(this, "IpRange", BoErrorType.REQUIRED);
                } else {
                    if (ipRange.length() > 255) {
                        throw new MaxLengthException(this, "IpRange", BoErrorType.TOO_LONG);
                    }
                }
            }
        }

        public Long getUserGroupId() {
            return userGroupId;
        }

        public void setUserGroupId(Long userGroupId) {
            this.userGroupId = userGroupId;
        }

        public String getIpRange() {
            return ipRange;
        }

        public void setIpRange(String ipRange) {
            this.ipRange = ipRange;
        }

        @Override
        public String getIdName() {
            return "userGroupId,ipRange";
        }
    }
