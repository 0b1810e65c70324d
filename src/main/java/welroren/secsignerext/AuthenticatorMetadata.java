/*
 * Wraps one authenticator metadata statement held as JSON and renders its fields as display
 * strings. Top-level fields are read straight from the statement. Transport, version, PIN and
 * certification data come from the nested authenticatorGetInfo object, and option flags come from
 * its options object. All reads go through the BaseMetadataReader helpers, which turn a missing
 * key or a null object into an empty string, so each getter picks its own fallback text for that
 * case. Every getter re-reads the JSON on each call; nothing is cached.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;

public class AuthenticatorMetadata extends BaseMetadataReader
{
	/**
	 * The whole statement object, assigned only in the constructor, so getters reflect whatever
	 * this JSON holds when they are called.
	 */
	private JsonObject metadata;

	public AuthenticatorMetadata( JsonObject metadata )
	{
		this.metadata = metadata;
	}

	/**
	 * Returns null if reading authenticatorGetInfo throws any exception. The read helpers accept
	 * that null and yield empty strings, so getters using this method need no check of their own.
	 */
	private final JsonObject getAuthenticatorInfo()
	{
		try
		{
			return metadata.getObject( "authenticatorGetInfo" );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
	 * Goes one level deeper than the method above. Any failure along authenticatorGetInfo and then
	 * options, including a missing outer object that makes the chained call fail, gives null.
	 * Every option getter then falls back to its default.
	 */
	private final JsonObject getAuthenticatorOptions()
	{
		try
		{
			return metadata.getObject( "authenticatorGetInfo" ).getObject( "options" );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	public String getAaid()
	{
		return readString( "aaid", metadata );
	}

	public String getAaguid()
	{
		return readString( "aaguid", metadata );
	}

	public String getAttestationCertificateKeyIdentifiers()
	{
		return readJoinedList( "attestationCertificateKeyIdentifiers", metadata );
	}

	public String getAuthenticatorGetInfo()
	{
		return readRawValue( "authenticatorGetInfo", metadata );
	}

	public String getDescription()
	{
		return readString( "description", metadata );
	}

	public String getTcDisplayDescription()
	{
		try
		{
			// Only a present, non-empty tcDisplay array yields a description. For example,
			// tcDisplay ["ANY"] with content type "image/png" gives "Type: ANY, ContentType:
			// image/png".
			if( metadata.has( "tcDisplay" ) && metadata.getArray( "tcDisplay" ).size() > 0 )
			{
				return "Type: " + readJoinedList( "tcDisplay", metadata ) + ", ContentType: " + readString( "tcDisplayContentType", metadata );
			}
			else
			{
				return "not available";
			}
		}

		catch( JsonException e )
		{
			// A JSON error while reading the array gives an empty string, unlike the "not
			// available" text used for a missing or empty array.
			return "";
		}
	}

	public String getKeyRestricted()
	{
		String value = readString( "isKeyRestricted", metadata );
		// A missing flag is reported as "true"; the fresh user verification getter below uses the
		// same default.
		if( value.isEmpty() )
		{
			return "true";
		}
		return value;
	}

	public String getFreshUserVerificationRequired()
	{
		String value = readString( "isFreshUserVerificationRequired", metadata );
		if( value.isEmpty() )
		{
			return "true";
		}
		return value;
	}

	public String getProtocolFamily()
	{
		return readString( "protocolFamily", metadata );
	}

	public String getAuthenticatorVersion()
	{
		return readString( "authenticatorVersion", metadata );
	}

	public String getAuthenticationAlgorithms()
	{
		return readJoinedList( "authenticationAlgorithms", metadata );
	}

	public String getPublicKeyAlgAndEncodings()
	{
		return readJoinedList( "publicKeyAlgAndEncodings", metadata );
	}

	public String getAttestationTypes()
	{
		return readJoinedList( "attestationTypes", metadata );
	}

	public String getKeyProtection()
	{
		return readJoinedList( "keyProtection", metadata );
	}

	public String getMatcherProtection()
	{
		return readJoinedList( "matcherProtection", metadata );
	}

	public String getCryptoStrength()
	{
		return readString( "cryptoStrength", metadata );
	}

	public String getAttachmentHint()
	{
		return readJoinedList( "attachmentHint", metadata );
	}

	public String getIcon()
	{
		return readString( "icon", metadata );
	}

	public String getUserVerificationDetails()
	{
		if( !metadata.has( "userVerificationDetails" ) )
		{
			return "";
		}

		try
		{
			// Builds one numbered line per outer array entry, each listing the
			// userVerificationMethod of its inner objects. For example, [[passcode, fingerprint],
			// [presence]] gives "1. passcode, fingerprint\n2. presence\n". Any JSON error discards
			// the lines already built.
			StringBuilder details = new StringBuilder();
			JsonArray root = metadata.getArray( "userVerificationDetails" );
			for( int i = 0; i < root.size(); i++ )
			{
				details.append( i + 1 ).append( ". " );
				JsonArray inner = root.getArray( i );
				for( int j = 0; j < inner.size(); j++ )
				{
					details.append( inner.getObject( j ).getString( "userVerificationMethod" ) );
					if( j < inner.size() - 1 )
					{
						details.append( ", " );
					}
				}
				details.append( "\n" );
			}

			return details.toString();


		}
		catch( JsonException e )
		{
			return "";
		}
	}

	public String getTransports()
	{
		// These getters read from authenticatorGetInfo; when that block is missing they return an
		// empty string.
		return readJoinedList( "transports", getAuthenticatorInfo() );
	}

	public String getExtensions()
	{
		return readJoinedList( "extensions", getAuthenticatorInfo() );
	}

	public String getFirmwareVersion()
	{
		return readString( "firmwareVersion", getAuthenticatorInfo() );
	}

	public String getVersions()
	{
		return readJoinedList( "versions", getAuthenticatorInfo() );
	}

	public String getMinPinLength()
	{
		return readString( "minPINLength", getAuthenticatorInfo() );
	}

	public String getPinUvAuthProtocols()
	{
		return readJoinedList( "pinUvAuthProtocols", getAuthenticatorInfo() );
	}

	public String getCertificationLevels()
	{
		if( getAuthenticatorInfo() != null && getAuthenticatorInfo().has( "certifications" ) )
		{
			try
			{
				JsonObject root = getAuthenticatorInfo().getObject( "certifications" );
				StringBuilder builder = new StringBuilder();
				Map<String, Object> pairs = root.toMap();
				boolean isFirst = true;
				for( Map.Entry<String, Object> entry : pairs.entrySet() )
				{
					// Separate all but the first entry with a comma.
					if( !isFirst )
					{
						builder.append( ", " );
					}
					builder.append( entry.getKey() ).append( " level " );
					// Only the FIDO entry goes through formatFidoLevel, and its value must be a
					// Long. Other entries are appended as stored. A FIDO value of 3 gives "FIDO
					// level 2".
					if( entry.getKey().equalsIgnoreCase( "FIDO" ) )
					{
						builder.append( formatFidoLevel( ( (Long)entry.getValue() ).intValue() ) );
					}
					else
					{
						builder.append( entry.getValue() );
					}

					isFirst = false;
				}
				return builder.toString();
			}
			catch( JsonException e )
			{
				Logger.logStackTrace( e );
				return "";
			}
		}

		return "";
	}

	/**
	 * Odd numbers are plain levels and even numbers are the plus step of the level below. So 1
	 * gives "1", 2 gives "1+", 3 gives "2" and 4 gives "2+".
	 */
	private static String formatFidoLevel( int value )
	{
		boolean isModified;
		int baseLevel;
		if( value % 2 == 0 )
		{
			baseLevel = ( ( value - 1 ) / 2 ) + 1;
			isModified = true;
		}
		else
		{
			baseLevel = ( value / 2 ) + 1;
			isModified = false;
		}

		return baseLevel + ( isModified ? "+" : "" );
	}

	public String getRemainingDiscoverableCredentials()
	{
		String value = readString( "remainingDiscoverableCredentials", getAuthenticatorInfo() );
		// A missing count, or a missing info block, is shown as "unknown" rather than as an empty
		// string.
		if( value.isEmpty() )
		{
			return "unknown";
		}
		return value;
	}

	public String getResidentKey()
	{
		// Option defaults when the key is missing: rk, plat, largeBlobs, authnrCfg, credMgmt and
		// setMinPINLength become "false", and up becomes "true". Present values pass through
		// unchanged.
		String rk = readString( "rk", getAuthenticatorOptions() );
		if( rk.isEmpty() )
		{
			rk = "false";
		}
		return rk;
	}

	public String getPlatformDevice()
	{
		String plat = readString( "plat", getAuthenticatorOptions() );
		if( plat.isEmpty() )
		{
			plat = "false";
		}
		return plat;
	}

	/**
	 * Any value other than "true" (ignoring case), including a missing one, becomes
	 * "false". The same holds for uv, ep, bioEnroll and alwaysUv.
	 */
	public String getClientPin()
	{
		String clientPin = readString( "clientPin", getAuthenticatorOptions() );
		if( Boolean.parseBoolean( clientPin ) )
		{
			clientPin = "true";
		}
		else
		{
			clientPin = "false";
		}
		return clientPin;
	}

	public String getUserPresence()
	{
		String up = readString( "up", getAuthenticatorOptions() );
		if( up.isEmpty() )
		{
			up = "true";
		}
		return up;
	}

	public String getUserVerification()
	{
		String uv = readString( "uv", getAuthenticatorOptions() );
		if( Boolean.parseBoolean( uv ) )
		{
			uv = "true";
		}
		else
		{
			uv = "false";
		}
		return uv;
	}

	public String getLargeBlobs()
	{
		String largeBlobs = readString( "largeBlobs", getAuthenticatorOptions() );
		if( largeBlobs.isEmpty() )
		{
			largeBlobs = "false";
		}

		// The size limit is appended only when the flag is exactly "true" and the info block has
		// maxSerializedLargeBlobArray. For example, 1024 gives "true (max size in byte: 1024)".
		if( largeBlobs.equals( "true" ) && !readString( "maxSerializedLargeBlobArray", getAuthenticatorInfo() ).isEmpty() )
		{
			largeBlobs = "true (max size in byte: " + readString( "maxSerializedLargeBlobArray", getAuthenticatorInfo() ) + ")";
		}
		return largeBlobs;
	}

	public String getEnterpriseAttestation()
	{
		String ep = readString( "ep", getAuthenticatorOptions() );
		if( Boolean.parseBoolean( ep ) )
		{
			ep = "true";
		}
		else
		{
			ep = "false";
		}
		return ep;
	}

	public String getBioEnroll()
	{
		String bioEnroll = readString( "bioEnroll", getAuthenticatorOptions() );
		if( Boolean.parseBoolean( bioEnroll ) )
		{
			bioEnroll = "true";
		}
		else
		{
			bioEnroll = "false";
		}
		return bioEnroll;
	}

	public String getAuthenticatorConfig()
	{
		String authnrCfg = readString( "authnrCfg", getAuthenticatorOptions() );
		if( authnrCfg.isEmpty() )
		{
			authnrCfg = "false";
		}
		return authnrCfg;
	}

	public String getCredentialManagement()
	{
		String credMgmt = readString( "credMgmt", getAuthenticatorOptions() );
		if( credMgmt.isEmpty() )
		{
			credMgmt = "false";
		}
		// A missing or "false" credMgmt is still reported as "true" when the credentialMgmtPreview
		// option reads exactly "true".
		if( credMgmt.equals( "false" ) && readString( "credentialMgmtPreview", getAuthenticatorOptions() ).equals( "true" ) )
		{
			credMgmt = "true";
		}
		return credMgmt;
	}

	public String getSetMinPinLength()
	{
		String setMinPINLength = readString( "setMinPINLength", getAuthenticatorOptions() );
		if( setMinPINLength.isEmpty() )
		{
			setMinPINLength = "false";
		}
		return setMinPINLength;
	}

	public String getAlwaysUv()
	{
		String alwaysUv = readString( "alwaysUv", getAuthenticatorOptions() );
		if( Boolean.parseBoolean( alwaysUv ) )
		{
			alwaysUv = "true";
		}
		else
		{
			alwaysUv = "false";
		}
		return alwaysUv;
	}

	public List<String> getAttestationRootCertificates()
	{
		// Callers must handle null: it is returned when the key is absent or when the array cannot
		// be read, and in the second case the error is logged.
		if( !metadata.has( "attestationRootCertificates" ) )
		{
			return null;
		}

		try
		{
			return metadata.getArray( "attestationRootCertificates" ).toStringList();
		}
		catch( JsonException e )
		{
			Logger.logStackTrace( e );
		}

		return null;
	}
}
