/*
 * Wraps one status report from a metadata entry, exposes its fields as strings and orders reports
 * by effective date.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StatusReport extends BaseMetadataReader implements Comparable<StatusReport>
{
	private JsonObject report;
	/**
	 * The same set of statuses that MetadataTableOfContents.isFidoCertified accepts.
	 */
	private static List<String> CERTIFIED_STATUSES = Arrays.asList(
			"FIDO_CERTIFIED",
			"FIDO_CERTIFIED_L1",
			"FIDO_CERTIFIED_L1plus",
			"FIDO_CERTIFIED_L2",
			"FIDO_CERTIFIED_L2plus",
			"FIDO_CERTIFIED_L3",
			"FIDO_CERTIFIED_L3plus"
	);

	public StatusReport( JsonObject report )
	{
		this.report = report;
	}

	public String getStatus()
	{
		return readString( "status", report );
	}

	public String getEffectiveDate()
	{
		return readString( "effectiveDate", report );
	}

	public String getAuthenticatorVersion()
	{
		return readString( "authenticatorVersion", report );
	}

	public String getCertificate()
	{
		return readString( "certificate", report );
	}

	public String getUrl()
	{
		return readString( "url", report );
	}

	public String getCertificationDescriptor()
	{
		return readString( "certificationDescriptor", report );
	}

	public String getCertificateNumber()
	{
		return readString( "certificateNumber", report );
	}

	public String getCertificationPolicyVersion()
	{
		return readString( "certificationPolicyVersion", report );
	}

	public String getCertificationRequirementsVersion()
	{
		return readString( "certificationRequirementsVersion", report );
	}

	@Override
	public int compareTo( StatusReport otherStatusReport )
	{
		// Identical date strings, including two empty ones, compare equal. An empty date sorts
		// after any non-empty one.
		if( this.getEffectiveDate().equals( otherStatusReport.getEffectiveDate() ) )
		{
			return 0;
		}
		if( this.getEffectiveDate().isEmpty() )
		{
			return 1;
		}
		if( otherStatusReport.getEffectiveDate().isEmpty() )
		{
			return -1;
		}
		// Dates are parsed as yyyy-MM-dd and the earlier one sorts first. An unparseable date
		// throws IllegalArgumentException, which propagates out of any sort using this ordering.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		Date date1;
		Date date2;
		try
		{
			date1 = sdf.parse( this.getEffectiveDate() );
			date2 = sdf.parse( otherStatusReport.getEffectiveDate() );
		}
		catch( ParseException e )
		{
			throw new IllegalArgumentException( "Can't parse effective date", e );
		}
		if( date1.before( date2 ) )
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}

	public boolean isFidoCertified()
	{
		return CERTIFIED_STATUSES.contains( getStatus() );
	}
}
