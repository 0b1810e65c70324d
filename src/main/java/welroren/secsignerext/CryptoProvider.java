package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * The digests of an XML signature container. Every hash computed here (the reference digests of its
 * signatures) is kept in computing order.
 */
public class CryptoProvider {
    private final List<byte[]> hashes = new ArrayList<>();

    /** The SHA-256 hash of the data. */
    public byte[] digest(byte[] data) {
        return digest(data, new HashUtils());
    }

    public byte[] digest(byte[] data, HashAlgorithm alg) {
        alg.reset();
        alg.update(data);
        byte[] hash = alg.digest();
        hashes.add(hash);
        return hash;
    }

    public byte[][] getHashes() {
        return hashes.toArray(new byte[0][]);
    }
}
