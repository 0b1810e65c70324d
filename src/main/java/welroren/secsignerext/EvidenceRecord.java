package welroren.secsignerext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.ArchiveTimeStamp;
import org.bouncycastle.asn1.tsp.ArchiveTimeStampChain;
import org.bouncycastle.asn1.tsp.ArchiveTimeStampSequence;
import org.bouncycastle.asn1.tsp.PartialHashtree;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An evidence record (RFC 4998) over archived hashes: one chain of archive time-stamps, the first
 * over the reduced hash tree of the hashes, each later one renewing its predecessor.
 */
public class EvidenceRecord {

	/** The names of the hash algorithms of archived hashes (SignedDocHash.hashAlgorithm). */
	public static final String HASH_ALG_SHA1 = "SHA-1";
	public static final String HASH_ALG_SHA256 = "SHA-256";
	/** The numbers of the hash algorithms of archive time-stamps (SigDocOverSig.algorithm). */
	public static final int TS_ALG_SHA1 = 1;
	public static final int TS_ALG_SHA256 = 2;

	private final ArchiveTimeStampEntry[] entries;

	public EvidenceRecord(ArchiveTimeStampEntry[] entries) {
		this.entries = entries;
	}

	/** The DER encoding. */
	public byte[] getEncoded() throws IOException {
		AlgorithmIdentifier sha256 = new AlgorithmIdentifier(OidRegistry.fromBytes(OidRegistry.SHA256).toAsn1(), DERNull.INSTANCE);
		ArchiveTimeStamp[] stamps = new ArchiveTimeStamp[entries.length];
		for (int i = 0; i < entries.length; i++) {
			ContentInfo token = ContentInfo.getInstance(entries[i].getTimeStamp().getEncoded());
			HashTreeNode tree = entries[i].getHashTree();
			stamps[i] = null == tree ? new ArchiveTimeStamp(token) : new ArchiveTimeStamp(sha256, reduce(tree), token);
		}
		return new org.bouncycastle.asn1.tsp.EvidenceRecord(new AlgorithmIdentifier[] { sha256 }, null, null,
				new ArchiveTimeStampSequence(new ArchiveTimeStampChain(stamps))).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * The reduced hash tree of a tree whose branches each hold at most one branch: the hashes of
	 * the lowest branch first, then, level by level upwards, the hashes beside the path.
	 */
	private static PartialHashtree[] reduce(HashTreeNode root) {
		List<PartialHashtree> levels = new ArrayList<>();
		HashTreeNode node = root;
		while (node instanceof HashTreeBranch) {
			HashTreeNode next = null;
			List<byte[]> hashes = new ArrayList<>();
			for (HashTreeNode child : ((HashTreeBranch) node).getChildren()) {
				if (child instanceof HashTreeBranch) next = child;
				else hashes.add(child.getNodeHash());
			}
			levels.add(new PartialHashtree(hashes.toArray(new byte[0][])));
			node = next;
		}
		Collections.reverse(levels);
		return levels.toArray(new PartialHashtree[0]);
	}
}
