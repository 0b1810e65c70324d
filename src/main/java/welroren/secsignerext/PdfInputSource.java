package welroren.secsignerext;

/**
 * The bytes an object is parsed from: the document data, or the decoded data of an object stream,
 * positioned where the object starts.
 */
public class PdfInputSource extends PdfStream {

    public PdfInputSource(byte[] data, int offset) {
        super(data, offset, data.length);
    }

    public PdfInputSource(byte[] data) {
        super(data);
    }
}
