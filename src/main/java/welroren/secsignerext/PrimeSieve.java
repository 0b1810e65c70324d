/*
 * Runs a sieve of Eratosthenes at construction over the odd numbers below 64000, packed into 500
 * longs. The constructor drives the marking, and the private helpers set, read and scan single
 * bits.
 */
package welroren.secsignerext;

/**
 * Sieve over odd numbers: bit i stands for 2 * i + 1 and a set bit marks a non-prime.
 */
public class PrimeSieve {
    /**
     * Bit i sits in word i >>> 6 at position i & 63, so bit 70 is bit 6 of word 1.
     */
    private long[] bits;
    private int limit;
    
    private static PrimeSieve INSTANCE = new PrimeSieve();

    
    public PrimeSieve() {
        int longBuckets = 500;
        // 500 words give 32000 bits, one per odd number, covering 1 to 63999.
        limit = longBuckets * 64;
        bits = new long[longBuckets];
        // Bit 0 stands for 1, which is not prime.
        markBit(0);
        // Trace: bit 1 (value 3) with step 3 marks bits 4, 7, 10, that is 9, 15, 21. The next
        // unmarked bit 2 (value 5) then marks from bit 7 with step 5. Starting at prime + step
        // lands on 3p. A -1 from findNextUnmarked ends the loop through prime > 0.
        for (int prime = 1, step = 3; prime > 0 && 2 * prime < limit; prime = findNextUnmarked(prime + 1, limit),
                step = prime * 2 + 1 ) {
            markMultiples(prime + step, limit, step);
        }
    }
    
    
    private final void markBit(int bitIndex) {
        int long_index = bitIndex >>> 6;
        int index_in_long = bitIndex & 63;
        bits[long_index] |= (1L << index_in_long);
    }
    
    
    private final boolean isBitSet(int bitIndex) {
        return ((bits[bitIndex >>> 6] >>> (bitIndex & 63)) & 1) > 0;
    }
    
    
    private final void markMultiples(int start, int stop, int step) {
        for (int i = start; i < stop; i += step) {
            markBit(i);
        }
    }
    
    
    private final int findNextUnmarked(int start, int stop) {
        for (int i = start; i < stop; i++) {
            if (!isBitSet(i)) {
                return i;
            }
        }
        return -1;
    }

}
