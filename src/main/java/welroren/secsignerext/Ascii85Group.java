package welroren.secsignerext;

/**
 * The bytes of one ASCII85 group; last is set for the final, shortened group or the end marker.
 */
public record Ascii85Group(byte[] data, boolean isLast) {
}
