/*
 * Holds one session awaiting a result: request data, SecSign ID, device and context, set at
 * construction together with a creation time in epoch milliseconds. The result is the only field
 * that changes; it stays null until setResult. Byte arrays are stored and returned by reference.
 */
package welroren.secsignerext;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

class PendingSession {

	private SecSignID secSignId;
	private MobileDevice mobileDevice;
	private SessionContext context;
	private byte[] result;
	private byte[] data;
	private long creationTime;

	public PendingSession(byte[] data, SecSignID secSignId, MobileDevice mobileDevice, SessionContext context) {
		this.data = data;
		this.mobileDevice = mobileDevice;
		this.secSignId = secSignId;
		this.context = context;
		this.creationTime = System.currentTimeMillis();
	}

	public byte[] getData() {
		return data;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public SessionContext getContext() {
		return context;
	}

	public byte[] getResult() {
		return result;
	}

	public void setResult(byte[] result) {
		this.result = result;
	}

	public long getCreationTime() {
		return creationTime;
	}
}
