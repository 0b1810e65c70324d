package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.tsp.ArchiveTimeStampChain;
import org.bouncycastle.asn1.tsp.PartialHashtree;

/**
 * An evidence record (RFC 4998) to import into the hash archive: its archive time-stamps with
 * their reduced hash trees, and the checks each must pass first.
 */
public class EvidenceRecordImport {

	private final ArchiveTimeStampEntry[] entries;
	private final Integer batchNo;

	/** @param batchNo the number of the import, stored with the imported over hashes. */
	public EvidenceRecordImport(byte[] encoded, Integer batchNo) throws ParseException {
		this.batchNo = batchNo;
		List<ArchiveTimeStampEntry> result = new ArrayList<>();
		try {
			org.bouncycastle.asn1.tsp.EvidenceRecord record = org.bouncycastle.asn1.tsp.EvidenceRecord.getInstance(encoded);
			for (ArchiveTimeStampChain chain : record.getArchiveTimeStampSequence().getArchiveTimeStampChains()) {
				for (org.bouncycastle.asn1.tsp.ArchiveTimeStamp ats : chain.getArchiveTimestamps()) {
					ArchiveTimeStamp stamp = new ArchiveTimeStamp(new ByteArrayInputStream(ats.getTimeStamp().getEncoded()));
					Asn1AlgorithmIdentifier alg = null == ats.getDigestAlgorithmIdentifier() ? null
							: Asn1AlgorithmIdentifier.fromAsn1(ats.getDigestAlgorithmIdentifier());
					OidRegistry treeAlg = null == alg ? stamp.getDigestAlgorithm().getAlgorithm() : alg.getAlgorithm();
					result.add(new ArchiveTimeStampEntry(tree(ats.getReducedHashTree(), treeAlg), stamp, alg));
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new ParseException("Invalid evidence record: " + e.getMessage(), 0);
		}
		entries = result.toArray(new ArchiveTimeStampEntry[0]);
	}

	/** The tree of a reduced hash tree: its first group as the lowest branch, each later group beside the path. */
	private static HashTreeNode tree(PartialHashtree[] reduced, OidRegistry alg) {
		if (null == reduced || reduced.length == 0) return null;
		HashTreeBranch node = null;
		for (PartialHashtree level : reduced) {
			List<HashTreeNode> children = new ArrayList<>();
			if (null == node) {
				byte[][] group = level.getValues();
				children.add(new HashTreeLeaf(group[0], group, alg));
				for (int i = 1; i < group.length; i++) children.add(new HashTreeLeaf(group[i], null, alg));
			} else {
				children.add(node);
				for (byte[] h : level.getValues()) children.add(new HashTreeLeaf(h, null, alg));
			}
			node = new HashTreeBranch(children, null, alg);
		}
		return node;
	}

	public ArchiveTimeStampEntry[] getArchiveTimeStamps() {
		return entries;
	}

	public Integer getBatchNo() {
		return batchNo;
	}

	/**
	 * Checks the archive time-stamp at the index: not issued in the future beyond the tolerance,
	 * over the root of its hash tree or (a renewal) over its predecessor, signed by an authority
	 * whose chain the validator accepts.
	 */
	public void verify(int index, ChainValidator validator, int tolerateFutureMinutes) throws ServiceException {
		ArchiveTimeStamp stamp = entries[index].getTimeStamp();
		try {
			if (stamp.getGenerationTime().getTime() > System.currentTimeMillis() + tolerateFutureMinutes * 60000L)
				throw new ServiceException("Archive time stamp " + index + " was issued in the future, at " + stamp.getGenerationTime() + ".");
			HashTreeNode tree = entries[index].getHashTree();
			byte[] expected;
			if (null != tree)
				expected = tree.getNodeHash();
			else if (index > 0)
				expected = SignedData.computeHash(stamp.getHashAlgorithm(), entries[index - 1].getTimeStamp().getEncoded(), null);
			else
				throw new ServiceException("The first archive time stamp of the evidence record has no hash tree.");
			if (!Arrays.equals(expected, stamp.getMessageImprint()))
				throw new ServiceException("Archive time stamp " + index + " does not cover its hash tree or its predecessor.");
			X509Cert tsaCert = stamp.getToken().getSignerCertificate();
			if (null == tsaCert || !stamp.getToken().verifySignature(tsaCert))
				throw new ServiceException("The signature of archive time stamp " + index + " is invalid.");
			List<String> errors = new ArrayList<>();
			if (ChainValidator.VALID != validator.validate(tsaCert, new Date(Math.min(stamp.getGenerationTime().getTime(),
					System.currentTimeMillis())), errors, new ArrayList<>(), false, true, false, false))
				throw new ServiceException("The certificate of archive time stamp " + index + " is not trusted: " + String.join(" ", errors));
		} catch (ParseException e) {
			throw new ServiceException("Archive time stamp " + index + " cannot be checked: " + e.getMessage(), e);
		}
	}
}
