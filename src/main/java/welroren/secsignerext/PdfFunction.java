/*
 * Evaluates a one-input PDF function once the caller has set its parameters through the setters.
 * evaluate clamps the first input to the domain, then switches on the type. Type 2 blends C0 and
 * C1 by the input raised to the exponent. Type 0 maps the input through encode to the nearest
 * sample index, reads that sample's packed bits and scales them by decode, or by range when decode
 * is absent.
 */
package welroren.secsignerext;

/**
 * A PDF function that maps colour inputs to outputs: type 0 (sampled, nearest sample) and type 2
 * (exponential interpolation between C0 and C1). Other types give null from evaluate.
 */
public class PdfFunction {

    private int type;
    private float[] domain = {0f, 1f};
    private float[] range;
    private float[] encode;
    private float[] decode;
    private float[] c0 = {0f};
    private float[] c1 = {1f};
    private float[] bounds;
    private int[] size;
    private double exponent = 1d;
    private int bitsPerSample = 8;
    private byte[] samples;

    public PdfFunction(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Sets the function type (FunctionType). */
    public void setOrder(int type) {
        this.type = type;
    }

    public void setDomain(float[] domain) {
        // Shorter arrays are ignored, so domain[0] and domain[1] always exist for evaluate.
        if (domain != null && domain.length >= 2) {
            this.domain = domain;
        }
    }

    public void setRange(float[] range) {
        this.range = range;
    }

    public void setEncode(float[] encode) {
        this.encode = encode;
    }

    public void setDecode(float[] decode) {
        this.decode = decode;
    }

    public void setC0(float[] c0) {
        this.c0 = c0;
    }

    public void setC1(float[] c1) {
        this.c1 = c1;
    }

    public void setBounds(float[] bounds) {
        this.bounds = bounds;
    }

    public void setSize(int[] size) {
        this.size = size;
    }

    public void setExponent(double exponent) {
        this.exponent = exponent;
    }

    public void setBitsPerSample(int bits) {
        this.bitsPerSample = bits;
    }

    public void setSamples(byte[] samples) {
        this.samples = samples;
    }

    /** Sets the sample table with the number of bits of each sample. */
    public void setSamples(byte[] samples, int bitsPerSample) {
        this.samples = samples;
        // Counts outside 1..32 keep the previous bit depth.
        if (bitsPerSample > 0 && bitsPerSample <= 32) {
            this.bitsPerSample = bitsPerSample;
        }
    }

    public float[] evaluate(float[] input) {
        // Only the first input is used; a null or empty input counts as 0.
        float x = input == null || input.length == 0 ? 0f : input[0];
        x = Math.max(domain[0], Math.min(domain[1], x));
        switch (type) {
            case 2: {
                int n = Math.min(c0.length, c1.length);
                float[] out = new float[n];
                // With c0={0}, c1={1} and x=0.5, exponent 1 gives 0.5 and exponent 2 gives 0.25.
                double t = Math.pow(x, exponent);
                for (int i = 0; i < n; i++) {
                    out[i] = (float) (c0[i] + t * (c1[i] - c0[i]));
                }
                return out;
            }
            case 0:
                return sampled(x);
            default:
                return null;
        }
    }

    private float[] sampled(float x) {
        if (samples == null || size == null || size.length == 0 || range == null) {
            return null;
        }
        // range holds a min,max pair per output, so half its length is the output count.
        int outputs = range.length / 2;
        float e0 = encode != null && encode.length >= 2 ? encode[0] : 0;
        // Without encode, the domain maps onto sample indexes 0 through size[0]-1.
        float e1 = encode != null && encode.length >= 2 ? encode[1] : size[0] - 1;
        // A zero-width domain sends every input to e0 and avoids dividing by zero; otherwise, with
        // domain 0..1, size[0]=5 and x=0.6, e is 2.4 and rounds to index 2.
        float e = domain[1] == domain[0] ? e0 : e0 + (x - domain[0]) * (e1 - e0) / (domain[1] - domain[0]);
        int index = Math.round(Math.max(0, Math.min(size[0] - 1, e)));
        float[] out = new float[outputs];
        // The largest value a sample can hold, such as 255 for 8 bits, so value/max lies between 0
        // and 1.
        long max = (1L << bitsPerSample) - 1;
        for (int j = 0; j < outputs; j++) {
            // Samples are stored one index after another, with each index holding one sample per
            // output.
            long value = readSample(index * outputs + j);
            // A decode pair is used only when the array is long enough for this output; otherwise
            // the range pair applies.
            float d0 = decode != null && decode.length > 2 * j + 1 ? decode[2 * j] : range[2 * j];
            float d1 = decode != null && decode.length > 2 * j + 1 ? decode[2 * j + 1] : range[2 * j + 1];
            out[j] = d0 + value * (d1 - d0) / max;
        }
        return out;
    }

    private long readSample(int n) {
        // Bits are read most significant first from offset n*bitsPerSample, so with 4-bit samples
        // sample 1 is the low half of byte 0.
        long bitPos = (long) n * bitsPerSample;
        long value = 0;
        for (int b = 0; b < bitsPerSample; b++, bitPos++) {
            int byteIndex = (int) (bitPos / 8);
            // When the data runs out, the bits gathered so far are returned.
            if (byteIndex >= samples.length) {
                return value;
            }
            int bit = (samples[byteIndex] >> (7 - (int) (bitPos % 8))) & 1;
            value = (value << 1) | bit;
        }
        return value;
    }
}
