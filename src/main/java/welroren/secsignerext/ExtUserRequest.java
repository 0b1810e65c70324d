/*
 * Session of an external user that reports a fixed session type and carries one extra string
 * value, set after construction; the identity fields pass unchanged to the parent session.
 */
package welroren.secsignerext;

import java.net.InetAddress;

public class ExtUserRequest extends ExternalUserSession 
{

   private String extraValue;

   public ExtUserRequest(String userName, String sessionId, InetAddress clientAddr, String serverValue,
         Long orgId) {
      super(userName, sessionId, clientAddr, serverValue, orgId);
   }

   @Override
   public int getSessionType() {
      return 9;
   }

   public String getExtraValue() {
      return extraValue;
   }

   public void setExtraValue(String extraValue) {
      this.extraValue = extraValue;
   }

}
