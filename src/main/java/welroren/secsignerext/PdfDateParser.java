package welroren.secsignerext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PdfDateParser {

	/**
	 * Parse a PDF date like <pre>D:YYYYMMDDHHmmSSOHH'mm'</pre>
	 * A trailing 'Z' is removed; the date is read in GMT unless an offset is given.
	 * @param dateString date String to parse
	 * @return parsed Java date object, or null if it cannot be parsed
	 */
	public static Date parsePdfDate(String dateString) {
		if (StringUtil.isNullOrEmpty(dateString)){
			Logger.logWarning("PDF date is null or empty and cannot be parsed.");
			return null;
		}
		String orgDate =  dateString;
		
		if (dateString.length() > 1 && dateString.charAt(0) == 'D' && dateString.charAt(1) == ':') {
			dateString = dateString.substring(2);
		} else {
			Logger.logWarning("PDF date has an invalid format \"" + dateString + "\" and may not be accepted.");
		}
		int length = dateString.length();

		String pattern = "yyyyMMddHHmmss";
		// check if a UT offset hh'mm' is given
		if (length >= 4 && dateString.charAt(length - 1) == '\''
			&& dateString.charAt(length - 4) == '\'') {
			// this is a UT(hh'mm') with sign (+/-); remove the quotes to parse it
			dateString = dateString.substring(0, length - 4) + dateString.substring(length - 3, length - 1);
			pattern = pattern + "Z";
		} else if (length >= 3 && dateString.charAt(length - 3) == '\'') {
			// UT given as hh'mm without the closing quote
			dateString = dateString.substring(0, length - 3) + dateString.substring(length - 2);
			pattern = pattern + "Z";
		} else if (length >= 3 && (dateString.charAt(length - 3) == '+' || dateString.charAt(length - 3) == '-')) {
			// UT given in hours only
			dateString = dateString + "00";
			pattern = pattern + "Z";
		} else if (length > 0 && dateString.charAt(length - 1) == 'Z'){
			dateString = dateString.substring(0, length - 1);
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// GMT applies only when the string has no offset. With the Z pattern, the parsed offset is
		// used.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date parsedDate = null;
		try {
			// Any parse failure is logged and null is returned.
			parsedDate = sdf.parse(dateString);
		} catch (Exception e) {
			Logger.logError("PDF date could not be parsed: \"" + orgDate + "\"");
		} 
		return parsedDate;
	}
	
	public static LiteralString toPdfDate(Date dateNow) {
		return new LiteralString(DateUtils.toPdfDate(dateNow));
	}
}
