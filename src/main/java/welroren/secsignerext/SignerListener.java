package welroren.secsignerext;

import java.util.EventListener;

/**
 * Told by the desktop signer's {@link SignerEngine} when its signer changes: a key was imported or
 * chosen, checked, or set back.
 */
public interface SignerListener extends EventListener {

	/** The signer of the engine is now in the given state. */
	void signerChanged(SignerEngine engine, SignerEngine.Status status);
}
