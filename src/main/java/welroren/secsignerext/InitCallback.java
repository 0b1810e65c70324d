package welroren.secsignerext;

/**
 * Is told the outcome of the signer's initialization: canceled, or the IDs of the chains it set
 * up.
 */
public interface InitCallback {

	void onInitCanceled();

	void onInitResult(byte[] chainVerifyId, byte[] chainTransformId, byte[] secondaryChainId);
}
