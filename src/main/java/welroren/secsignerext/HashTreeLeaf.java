package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A leaf of a hash tree: one hash. The first leaf of a group read from an evidence record also
 * carries the whole group, the hashes archived for one signature (signature hash, document hash,
 * related hashes, time-stamp hash).
 */
public class HashTreeLeaf extends HashTreeNode {

	private final byte[] hash;
	private final byte[][] group;

	/**
	 * @param group the hashes of a signature's archive entry, its first the hash itself; null for a
	 *          leaf of one hash.
	 */
	public HashTreeLeaf(byte[] hash, byte[][] group, OidRegistry hashAlgorithm) {
		super(hashAlgorithm);
		this.hash = hash;
		this.group = group;
	}

	public byte[] getHash() {
		return hash;
	}

	/** Whether the leaf is the hash group of an archived signature. */
	public boolean isSignedDocHashLeaf() {
		return null != group;
	}

	/** The document hash of a signature's group, or null. */
	public byte[] getDocHash() {
		return null != group && group.length > 1 ? group[1] : null;
	}

	/** The time-stamp hash of a signature's group: its last hash when it has more than two, or null. */
	public byte[] getTspHash() {
		return null != group && group.length > 2 ? group[group.length - 1] : null;
	}

	/** The related hashes of a signature's group, between the document and the time-stamp hash. */
	public byte[][] getRelatedHashes() {
		return null != group && group.length > 3 ? Arrays.copyOfRange(group, 2, group.length - 1) : null;
	}

	/** The entry type of the group; an evidence record does not carry it. */
	public Integer getEntryType() {
		return null;
	}

	/** The leaf's own hash; the other hashes of its group stand beside it as leaves of their own. */
	@Override
	public byte[] getNodeHash() {
		return hash;
	}

	@Override
	public Enumeration<HashTreeNode> children() {
		return Collections.emptyEnumeration();
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public int getDepth() {
		return 1;
	}
}
