package welroren.secsignerext;

/**
 * The progress of one verification run of the verifier's wizard: whether it has finished.
 */
public class VerifierState {

	private boolean finished;

	public boolean isFinished() {
		return this.finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
