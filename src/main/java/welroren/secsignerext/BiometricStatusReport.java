/*
 * Exposes the string fields of one biometric status report JSON object; each getter returns an
 * empty string when its key is missing or the report is null.
 */
package welroren.secsignerext;

public class BiometricStatusReport extends BaseMetadataReader
{
	private JsonObject report;

	public BiometricStatusReport( JsonObject report )
	{
		this.report = report;
	}

	public String getCertLevel()
	{
		return readString( "certLevel", report );
	}

	public String getModality()
	{
		return readString( "modality", report );
	}

	public String getEffectiveDate()
	{
		return readString( "effectiveDate", report );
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
}
