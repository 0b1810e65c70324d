/*
 * Wraps a PDF object together with its object number and generation. parseIndirectObject reads the
 * "number generation obj ... endobj" form from an input source through a PdfLexer, and writeTo
 * produces that same form. Both constructors keep the wrapper's number and generation in step with
 * the content's reference.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class PdfIndirectObject extends PdfValue2 {
    private PdfObject content;

    /**
     * Reads tokens strictly in order: object number, generation, the word obj, the content, then
     * endobj. Number and generation must parse as non-negative PdfIntegers, so "12 0 obj" yields
     * 12 and 0, while "-1", or any value that does not parse as a PdfInteger, leaves -1 and throws
     * ParseException. A missing endobj only logs warnings, and the object is still returned.
     */
    public static PdfIndirectObject parseIndirectObject(PdfInputSource inputStream, PdfDocument doc, boolean parseStreamData) throws ParseException {
        PdfLexer tokenizer = new PdfLexer(inputStream);
        tokenizer.nextToken();
        int objectNumber = -1;
        if (tokenizer.tokenType == -3) {
            AbstractPdfNumber value = AbstractPdfNumber.parse(tokenizer.tokenText);
            if (value instanceof PdfInteger) {
                objectNumber = value.intValue();
            }
        }

        if (objectNumber < 0) {
            // Only this message reports the lexer offset; the error offset given to each
            // ParseException here is 0.
            throw new ParseException("PDF object tokenizer found type '" + tokenizer.tokenType + "'='" + tokenizer.tokenText + "' where an object number was expected at offset " + tokenizer.offset, 0);
        } else {
            tokenizer.nextToken();
            int generation = -1;
            if (tokenizer.tokenType == -3) {
                AbstractPdfNumber value = AbstractPdfNumber.parse(tokenizer.tokenText);
                if (value instanceof PdfInteger) {
                    generation = value.intValue();
                }
            }

            if (generation < 0) {
                throw new ParseException("PDF object tokenizer found type '" + tokenizer.tokenType + "'='" + tokenizer.tokenText + "' where an object generation was expected", 0);
            } else {
                tokenizer.nextToken();
                if (tokenizer.tokenType != -3) {
                    throw new ParseException("PDF object tokenizer found type '" + tokenizer.tokenType + "'='" + tokenizer.tokenText + "' where an object start tag was expected", 0);
                } else {
                    String obj = tokenizer.tokenText;
                    if (!"obj".equals(obj)) {
                        throw new ParseException("Found '" + obj + "' where 'obj' was expected", 0);
                    } else {
                        // The same lexer is passed on, so parsing continues right after obj, and
                        // the next token read below is the one following the content.
                        PdfObject content = PdfObject.parse(tokenizer, doc, true, false, false, parseStreamData);
                        PdfIndirectObject indirect = new PdfIndirectObject(content, objectNumber, generation);
                        tokenizer.nextToken();
                        // When the token after the content is of an unexpected type, tokens are
                        // skipped until "endobj" or the end of input is reached.
                        if (tokenizer.tokenType != -3) {
                            Logger.logWarning("PDF object tokenizer found type " + tokenizer.tokenType + " where an endobj was expected (obj=" + objectNumber + ")");

                            while (!"endobj".equals(tokenizer.tokenText)
                                    && tokenizer.tokenType != PdfLexer.TT_EOF) {
                                tokenizer.nextToken();
                            }
                        }

                        // After any skipping, the current token is checked once more; reaching the
                        // end of input without endobj ends in this warning.
                        obj = tokenizer.tokenText;
                        if (!"endobj".equals(obj)) {
                            Logger.logWarning("Found '" + obj + "' where 'endobj' was expected for object " + objectNumber);
                        }

                        tokenizer.close();
                        return indirect;
                    }
                }
            }
        }
    }

    /**
     * Takes the number and generation from the content; with null content they keep their
     * inherited defaults.
     */
    public PdfIndirectObject(PdfObject original) {
        this.content = original;
        if (original != null) {
            this.objectNumber = original.getObjectNumber();
            this.generation = original.getGeneration();
        }

    }

    /**
     * Pushes the number and generation onto the content through setReference, so the content
     * reports the same reference as the wrapper.
     */
    public PdfIndirectObject(PdfObject content, int num, int generation) {
        this.content = content;
        if (this.content != null) {
            this.content.setReference(num, generation);
        }

        this.objectNumber = num;
        this.generation = generation;
    }

    public PdfObject getContent() {
        return this.content;
    }

    /**
     * For object 12 generation 0, this writes "12 0 obj\n", the content, then "\nendobj\n"; null
     * content is written as an empty dictionary "<<>>".
     */
    public void writeTo(OutputStream stream, PdfCipher cipher) throws IOException {
        stream.write((this.objectNumber + " " + this.generation + " obj\n").getBytes(StandardCharsets.UTF_8));
        if (this.content != null) {
            this.content.writeTo(stream, cipher);
        } else {
            stream.write("<<>>\n".getBytes(StandardCharsets.UTF_8));
        }

        stream.write("\nendobj\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs writeTo into an in-memory buffer and returns the bytes exactly as writeTo emits them.
     */
    final byte[] toBytes(PdfCipher cipher) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.writeTo(bos, cipher);
        return bos.toByteArray();
    }

    @Override
    public String toString() {
        return this.objectNumber + " " + this.generation + " obj";
    }

    /**
     * The content goes through its own copy method while the number and generation carry over; the
     * constructor then sets that reference on the copied content.
     */
    @Override
    public PdfIndirectObject copy() {
        return new PdfIndirectObject(this.content.copy(), this.objectNumber, this.generation);
    }

    /**
     * Equal only when number, generation and content all match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PdfIndirectObject)) {
            return false;
        } else {
            PdfIndirectObject other = (PdfIndirectObject)obj;
            return this.objectNumber == other.objectNumber && this.generation == other.generation && this.content.equals(other.content);
        }
    }

    /**
     * Always false, so matching by string never selects an indirect object.
     */
    @Override
    public boolean matches(String value) {
        return false;
    }
}
