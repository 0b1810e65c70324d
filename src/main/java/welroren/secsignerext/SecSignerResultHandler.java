/*
 * Turns callbacks from signer dialogs into stored results and wakes a thread waiting on the shared
 * WaitState monitor. Each callback first sets its result field and then calls notify, so the woken
 * thread sees the result. cancel routes to the cancel-style callback that matches the current
 * waitType.
 */
package welroren.secsignerext;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import welroren.secsignersigg.SecSignerInitResult;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

public class SecSignerResultHandler implements InitCallback, CertCallback, ExtensionCallback
{

	class WaitState {

		// 0 => init, 1 => certificate, 2 => verification
		public volatile int waitType;

	}	// class WaitState

	private SecSignerInitResult	signerResult;

	private CertResult 			certResult;

	private SecSignerVerifyResult verifyResult;

	private WaitState 			waitState = new WaitState();

	/**
	 * Turns closing or closed events of the parent window into cancel(); the handler field must be
	 * assigned before these events arrive.
	 */
	class CancelOnCloseListener extends WindowAdapter {

		SecSignerResultHandler handler;
		@Override public void windowClosing (WindowEvent e) {
			Logger.warn ("SecSigner canceled, because the parent window is closing.");
			handler.cancel();
		}
		@Override public void windowClosed (WindowEvent e) {
			Logger.warn("SecSigner canceled, because the parent window is closed.");
			handler.cancel();
		}
	}

	public void cancel () {

		Logger.warn("SecSigner canceled.");

		switch (waitState.waitType) {

			case 0:	{ onInitCanceled (); break; }

			case 1:	{ onCertCanceled(); break; }

			case 2:	{ onClose(); break; }

			// Any other waitType is only logged: no result is set and no thread is woken.
			default: Logger.error("Cannot cancel SecSigner, because of an unknown wait type: " + waitState.waitType);

		}
	}

	@Override
	public final void onInitCanceled()
	{

		signerResult = new SecSignerInitResult();

		// notify wakes one thread waiting on waitState, which can then read the result stored just
		// before.
		synchronized(waitState)
		{
			waitState.notify();
		}
	}

	@Override
	public void onInitResult(byte[] chainVerifyId, byte[] chainTransformId, byte[] secondaryChainId)
	{

		signerResult = new SecSignerInitResult(chainVerifyId, chainTransformId, secondaryChainId);

		synchronized(waitState)
		{
			waitState.notify();
		}
	}

	@Override
	public final void onCertCanceled()
	{

		certResult = new CertResult(true);

		synchronized(waitState)
		{
			waitState.notify();
		}

	}

	@Override
	public void onCertResult(List<SignatureRecord> applicableKeys)
	{

		// The flag is true on cancel and false for a real result; the applicable key list itself
		// is not kept.
		certResult = new CertResult(false);

		synchronized(waitState)
		{
			waitState.notify();
		}
	}

	@Override
	public void onClose ()
	{

		// Stores an empty verify result; cancel also ends up here for wait type 2.
		verifyResult = new SecSignerVerifyResult ();

		synchronized(waitState)
		{
			waitState.notify();
		}
	}

	@Override
	public void selectVersion (int version)
	{
		verifyResult = new SecSignerVerifyResult (version);

		synchronized (waitState) {
			waitState.notify ();
		}
	}

}	// class SecSignerResultHandler
