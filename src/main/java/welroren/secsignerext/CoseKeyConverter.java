package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the COSE public keys (RFC 8152) of FIDO2 credentials, and other CBOR data (RFC 8949) of the WebAuthn
 * ceremonies, and shows them as JSON (byte strings in Base64).
 */
public final class CoseKeyConverter {

    private CoseKeyConverter() {
    }

    /**
     * The COSE key as a map from its labels (e.g. 1 = kty, 3 = alg, -1 = crv, -2 = x, -3 = y) to its values.
     *
     * @throws IOException if the bytes are no CBOR-encoded map
     */
    public static Map<Object, Object> fromBytes(byte[] cose) throws IOException {
        Object key = decode(cose);
        if (!(key instanceof Map)) {
            throw new IOException("The COSE key is no CBOR map.");
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = (Map<Object, Object>) key;
        return map;
    }

    public static String toJson(Map<Object, Object> coseKey) {
        return JsonWriter.toJson(coseKey);
    }

    /**
     * The first CBOR data item of the bytes: Long or BigInteger-free integers, byte[], String, List, Map, Boolean,
     * Double or null; tags are skipped.
     */
    static Object decode(byte[] cbor) throws IOException {
        return read(new DataInputStream(new ByteArrayInputStream(cbor)));
    }

    private static Object read(DataInputStream in) throws IOException {
        int initial = in.readUnsignedByte();
        int major = initial >> 5;
        int info = initial & 0x1f;
        if (major == 7) {
            switch (info) {
                case 20: return Boolean.FALSE;
                case 21: return Boolean.TRUE;
                case 22: case 23: return null;
                case 25: return Double.valueOf(halfToDouble(in.readUnsignedShort()));
                case 26: return Double.valueOf(in.readFloat());
                case 27: return Double.valueOf(in.readDouble());
                default: throw new IOException("Unsupported CBOR simple value " + info);
            }
        }
        long arg = readArgument(in, info);
        switch (major) {
            case 0: return Long.valueOf(arg);
            case 1: return Long.valueOf(-1 - arg);
            case 2: case 3:
                byte[] bytes = new byte[Math.toIntExact(arg)];
                in.readFully(bytes);
                return major == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
            case 4:
                List<Object> list = new ArrayList<>();
                for (long i = 0; i < arg; i++) {
                    list.add(read(in));
                }
                return list;
            case 5:
                Map<Object, Object> map = new LinkedHashMap<>();
                for (long i = 0; i < arg; i++) {
                    map.put(read(in), read(in));
                }
                return map;
            default:
                return read(in);
        }
    }

    private static long readArgument(DataInputStream in, int info) throws IOException {
        if (info < 24) {
            return info;
        }
        switch (info) {
            case 24: return in.readUnsignedByte();
            case 25: return in.readUnsignedShort();
            case 26: return in.readInt() & 0xffffffffL;
            case 27: return in.readLong();
            default: throw new IOException("Unsupported CBOR length " + info + " (indefinite lengths are not used by WebAuthn)");
        }
    }

    private static double halfToDouble(int half) {
        int exponent = (half >> 10) & 0x1f;
        int mantissa = half & 0x3ff;
        double value = exponent == 0 ? mantissa * Math.pow(2, -24)
                : exponent == 31 ? (mantissa == 0 ? Double.POSITIVE_INFINITY : Double.NaN)
                : (mantissa + 1024) * Math.pow(2, exponent - 25);
        return (half & 0x8000) != 0 ? -value : value;
    }
}
