package welroren.secsignerext;

import java.util.Enumeration;

/**
 * A node of a hash tree (RFC 4998): a leaf holding hashes or a branch over child nodes.
 */
public abstract class HashTreeNode {

	protected final OidRegistry hashAlgorithm;

	protected HashTreeNode(OidRegistry hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/** The hash this node contributes to its parent. */
	public abstract byte[] getNodeHash();

	public abstract Enumeration<HashTreeNode> children();

	public abstract int getChildCount();

	/** The number of levels from this node down to its deepest leaf, 1 for a leaf. */
	public abstract int getDepth();
}
