package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * A cached list of the signers of a portfolio step.
 */
public class SignerListHolder extends ArrayList<WflPfStepSigner> {

    private static final long serialVersionUID = 1L;

    private SignerListHolder(List<WflPfStepSigner> signers) {
        super(signers);
    }

    public static SignerListHolder wrap(List<WflPfStepSigner> signers) {
        return new SignerListHolder(signers);
    }
}
