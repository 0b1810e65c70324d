package welroren.secsignerext;

/**
 * One archive time-stamp of an evidence record: the reduced hash tree it covers (null for a
 * renewal) and the time-stamp.
 */
public class ArchiveTimeStampEntry {

	private final HashTreeNode hashTree;
	private final ArchiveTimeStamp timeStamp;
	private final Asn1AlgorithmIdentifier digestAlgorithm;

	public ArchiveTimeStampEntry(HashTreeNode hashTree, ArchiveTimeStamp timeStamp) {
		this(hashTree, timeStamp, null);
	}

	/** @param digestAlgorithm the algorithm the archive time-stamp names for its tree, or null. */
	ArchiveTimeStampEntry(HashTreeNode hashTree, ArchiveTimeStamp timeStamp, Asn1AlgorithmIdentifier digestAlgorithm) {
		this.hashTree = hashTree;
		this.timeStamp = timeStamp;
		this.digestAlgorithm = digestAlgorithm;
	}

	public HashTreeNode getHashTree() {
		return hashTree;
	}

	public ArchiveTimeStamp getTimeStamp() {
		return timeStamp;
	}

	public Asn1AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
}
