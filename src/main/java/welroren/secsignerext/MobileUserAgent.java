/*
 * Wraps a user agent string and reports whether it names a mobile device.
 */
package welroren.secsignerext;

import java.util.stream.Stream;

public class MobileUserAgent {
    
    private String userAgent;
    public MobileUserAgent(String userAgent){
        this.userAgent=userAgent;
    }
    
    public String getUserAgent(){
        return this.userAgent;
    }
    
    public boolean isMobile(){
        boolean s=false;
         if(null !=userAgent){
             // Case-sensitive substring match against fixed markers; a null agent is never mobile.
             s=Stream.of("iPad", "iPhone", "iPod", "Android", "BlackBerry", "MobileSafari")
                .anyMatch(userAgent::contains);
         }
         return s;
    }
    
    
}
