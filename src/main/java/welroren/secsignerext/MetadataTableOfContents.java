/*
 * Parses one metadata table-of-contents entry into wrapper objects and answers certification-level
 * questions from its status reports. The constructor reads everything once. The metadata statement
 * and the biometric report list stay null when their keys are absent, while the status report list
 * always exists, possibly empty. Each isFidoCertified method scans that list for a status in its
 * own set, which holds its level and every higher one.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MetadataTableOfContents
{
	private AuthenticatorMetadata metadataStatement;
	private List<BiometricStatusReport> biometricStatusReports;
	private List<StatusReport> statusReports;
	private String rogueListUrl;
	private String rogueListHash;

	public MetadataTableOfContents( JsonObject toc ) throws JsonException
	{
		if( toc.has( "metadataStatement" ) )
		{
			this.metadataStatement = new AuthenticatorMetadata( toc.getObject( "metadataStatement" ) );
		}
		if( toc.has( "biometricStatusReports" ) )
		{
			this.biometricStatusReports = new LinkedList<>();
			JsonArray reports = toc.getArray( "biometricStatusReports" );
			for( int i = 0; i < reports.size(); i++ )
			{
				this.biometricStatusReports.add( new BiometricStatusReport( reports.get( i ) ) );
			}
		}
		// Status reports are read without a key check; a null array leaves the list empty, so the
		// level checks can always iterate it.
		this.statusReports = new LinkedList<>();
		JsonArray reports = toc.getArray( "statusReports" );
		if( reports != null )
		{
			for( int i = 0; i < reports.size(); i++ )
			{
				this.statusReports.add( new StatusReport( reports.get( i ) ) );
			}
		}
		if( toc.has( "rogueListURL" ) )
		{
			this.rogueListUrl = toc.getString( "rogueListURL" );
		}
		if( toc.has( "rogueListHash" ) )
		{
			this.rogueListHash = toc.getString( "rogueListHash" );
		}
	}

	public AuthenticatorMetadata getMetadataStatement()
	{
		return metadataStatement;
	}

	/**
	 * Returns null when the entry had no biometricStatusReports key.
	 */
	public List<BiometricStatusReport> getBiometricStatusReports()
	{
		return biometricStatusReports;
	}

	public List<StatusReport> getStatusReports()
	{
		return statusReports;
	}

	public String getRogueListUrl()
	{
		// Missing rogue list values are reported as empty strings.
		return rogueListUrl != null ? rogueListUrl : "";
	}

	public String getRogueListHash()
	{
		return rogueListHash != null ? rogueListHash : "";

	}

	public boolean isFidoCertified()
	{
		// Plain FIDO_CERTIFIED and every level count here. A single FIDO_CERTIFIED_L2 status makes
		// this, L1, L1plus and L2 true but L2plus false.
		List<String> teststatus = Arrays.asList( "FIDO_CERTIFIED", "FIDO_CERTIFIED_L1", "FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus" );
		for( StatusReport sr : statusReports )
		{
			if( teststatus.contains( sr.getStatus() ) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isFidoCertifiedL1()
	{
		// From this level up, plain FIDO_CERTIFIED no longer counts, so an entry certified without
		// a level fails every check from here on.
		List<String> teststatus = Arrays.asList( "FIDO_CERTIFIED_L1", "FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus" );
		for( StatusReport sr : statusReports )
		{
			if( teststatus.contains( sr.getStatus() ) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isFidoCertifiedL1plus()
	{
		List<String> teststatus = Arrays.asList( "FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus" );
		for( StatusReport sr : statusReports )
		{
			if( teststatus.contains( sr.getStatus() ) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isFidoCertifiedL2()
	{
		List<String> teststatus = Arrays.asList( "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus" );
		for( StatusReport sr : statusReports )
		{
			if( teststatus.contains( sr.getStatus() ) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isFidoCertifiedL2plus()
	{
		List<String> teststatus = Arrays.asList( "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus" );
		for( StatusReport sr : statusReports )
		{
			if( teststatus.contains( sr.getStatus() ) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isFidoCertifiedL3()
	{
		List<String> teststatus = Arrays.asList( "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus" );
		for( StatusReport sr : statusReports )
		{
			if( teststatus.contains( sr.getStatus() ) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isFidoCertifiedL3plus()
	{
		List<String> teststatus = Collections.singletonList( "FIDO_CERTIFIED_L3plus" );
		for( StatusReport sr : statusReports )
		{
			if( teststatus.contains( sr.getStatus() ) )
			{
				return true;
			}
		}
		return false;
	}

}
