package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.util.Arrays;

/**
 * An inner node of a hash tree; its hash is that of its children's hashes, sorted in binary
 * ascending order and concatenated (RFC 4998, 4.2).
 */
public class HashTreeBranch extends HashTreeNode {

	private final List<HashTreeNode> children;
	private Long overHashId;

	/** @param parent the branch above, or null for a root. Not kept: the tree is walked from its root. */
	public HashTreeBranch(List<HashTreeNode> children, HashTreeBranch parent, OidRegistry hashAlgorithm) {
		super(hashAlgorithm);
		this.children = new ArrayList<>(children);
	}

	static byte[] hashSorted(List<byte[]> hashes, OidRegistry hashAlgorithm) {
		List<byte[]> sorted = new ArrayList<>(hashes);
		sorted.sort(Arrays::compareUnsigned);
		HashAlgorithm md;
		try {
			md = HashAlgorithm.forOid(hashAlgorithm);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		for (byte[] h : sorted) md.update(h);
		return md.digest();
	}

	/** The root hash of the tree below this branch. */
	public byte[] getRootHash() {
		return getNodeHash();
	}

	@Override
	public byte[] getNodeHash() {
		List<byte[]> hashes = new ArrayList<>();
		for (HashTreeNode c : children) hashes.add(c.getNodeHash());
		return hashSorted(hashes, hashAlgorithm);
	}

	public List<HashTreeNode> getChildren() {
		return children;
	}

	@Override
	public Enumeration<HashTreeNode> children() {
		return Collections.enumeration(children);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public int getDepth() {
		int depth = 0;
		for (HashTreeNode c : children) depth = Math.max(depth, c.getDepth());
		return depth + 1;
	}

	/** The over-hash row the branch was built from, set for a root. */
	public Long getOverHashId() {
		return overHashId;
	}

	public void setOverHashId(Long overHashId) {
		this.overHashId = overHashId;
	}
}
