/*
 * Pairs an integer operator kind with one or more byte arrays; PdfContentParser.operatorName gives
 * the name of the kind, which is also the string form.
 */
package welroren.secsignerext;

import java.util.List;

public class PdfEncodedData {

    public int kind;
    public List<byte[]> data;

    public PdfEncodedData(final int kind, final List<byte[]> data) {
        this.kind = kind;
        this.data = data;
    }

    public PdfEncodedData(final int kind, final byte[] data) {
        this.kind = kind;
        this.data = CollectionUtils.asList(new byte[][] { data });
    }

    public String getKindName() {
        return PdfContentParser.operatorName(kind);
    }

    @Override
    public String toString() {
        return getKindName();
    }
}
