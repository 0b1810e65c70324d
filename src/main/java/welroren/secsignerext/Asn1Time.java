package welroren.secsignerext;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;

/**
 * An ASN.1 UTCTime or GeneralizedTime.
 */
public class Asn1Time extends AsnObject {

	private final Date time;
	private final boolean generalized;

	/** @param generalized true for a GeneralizedTime, false for a UTCTime. */
	public Asn1Time(Date time, boolean generalized) {
		this.time = time;
		this.generalized = generalized;
	}

	public Date getTime() {
		return time;
	}

	@Override
	public ASN1Encodable toAsn1() {
		return generalized ? new DERGeneralizedTime(time) : new DERUTCTime(time);
	}
}
