/*
 * Reads one SMTP reply, which may span several lines, from a stream and keeps the text after each
 * reply code for substring searches.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SmtpResponse {
	
	private List<String> lines;
	
	public SmtpResponse(InputStream istream) throws SmtpException, IOException {
	   boolean hasMoreLines = true;
	   lines = new ArrayList<String>();

	   while (hasMoreLines) {
		   hasMoreLines = false;
		   String line = HttpMessage.readLine(istream);
		   Logger.logTrace("<-" + line);
		   if (line == null) {
			   throw new IOException("SMTP response is null.");
		   }
		   if (line.length() < 3) {
			   throw new IOException("SMTP response too short: " + line);
		   }
		   String c = line.substring(0, 1);
		   char c1 = c.charAt(0);
		   // Codes starting with 4 or 5, or with any other character, raise SmtpException, whose
		   // flag is true only for 5.
		   if (c1 != '1' && c1 != '2' && c1 != '3') {
			   throw new SmtpException(c1 == '5', "SMTP response: " + line);
		   }
		   // Example: "250-SIZE 100" stores "SIZE 100" and reads on; "250 OK" stores "OK" and
		   // stops; a bare "250" stores nothing and stops.
		   if (line.length() > 3) {
			   // a dash after the reply code marks a multi-line response
			   String dash = line.substring(3, 4);
			   if (dash.startsWith("-")) {
				   hasMoreLines = true;
			   }
			   lines.add(line.substring(4));
		   }
	   }
   }
   
	public boolean containsText(String needle) {
		   for (String l : lines) {
			   // Case-sensitive substring test against the stored texts, which exclude the reply
			   // codes.
			   if (l.contains(needle)) {
				   return(true);
			   }
		   }
		   return(false);
	   }
	   
	   public String toString() {
		   return("SmtpResponse: " + lines);
	   }

}
