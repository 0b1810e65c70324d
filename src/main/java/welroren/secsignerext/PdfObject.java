/*
 * Base class for parsed PDF values, with the parser that builds them. parse reads the first token
 * from the lexer and picks the kind of value; PdfDictionary's lexer constructor calls back into
 * parse for each key and value, so one call can read a whole nested structure. Every value carries
 * an object and generation number set through setReference, and subclasses provide writeTo and
 * copy, which toPdfBytes uses for serialization.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public abstract class PdfObject extends PdfValue2 implements Cloneable {

    /**
     * Reads one value starting at the lexer's next token. readStream is passed on to dictionaries,
     * noReferences turns off the "num gen R" look-ahead, and noStrings reads literal strings
     * without a cipher.
     */
    public static PdfObject parse(PdfLexer lexer, PdfDocument document,
                                  boolean readStream, boolean noReferences, boolean noStrings,
                                  boolean needsDecryption)
            throws ParseException {
        PdfObject result;
        try {
            lexer.next();
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.logStackTrace(e);
            throw new ParseException(
                    "PDF object tokenizer failed at first token: ArrayIndexOutOfBoundsException: "
                            + e.getMessage(), 0);
        }
        switch (lexer.type) {
            // After '<', a second '<' opens a dictionary, '>' gives an empty hex string, and type
            // -3 tokens are joined into one hex string until '>'.
            case '<':
                lexer.next();
                switch (lexer.type) {
                    case '<':
                        result = new PdfDictionary(lexer, document, readStream, needsDecryption);
                        break;
                    case '>':
                        result = new PdfHexString("");
                        break;
                    case -3:
                        StringBuilder hexBuilder = new StringBuilder(lexer.value);
                        for (lexer.next(); lexer.type != '>'; lexer
                                .next()) {
                            if (lexer.type != -3) {
                                throw new ParseException(
                                        "PDF tokenizer found type " + lexer.type + "='" + (char) lexer.type
                                                + "' after hex string."
                                        , 0);
                            }
                            hexBuilder.append(lexer.value);
                        }
                        result = new PdfHexString(hexBuilder.toString());
                        break;
                    default:
                        throw new ParseException(
                                "PDF tokenizer found type " + lexer.type + "='" + (char) lexer.type
                                        + "' after first '<'"
                                , 0);
                }
                break;

            case '(':
                // The security handler is looked up only when decryption is needed; with
                // noStrings, the string is built with no cipher and the true flag.
                PdfCipher enc = needsDecryption ? document.getSecurityHandler() : null;
                if (noStrings) {
                    result = new LiteralString(lexer.getStream(), null, true);
                } else {
                    result = new LiteralString(lexer.getStream(), enc, false);
                }
                break;

            case -3:
                // The text of a type -3 token is tried as a number first, then as one of the
                // keywords true, false and null.
                AbstractPdfNumber pn = AbstractPdfNumber.parse(lexer.value);
                if (null != pn) {
                    // Looks up to two tokens ahead for "gen R". Example: "12 0 R" gives a
                    // reference to object 12, generation 0; in "[1 2 3]" the third token is a
                    // number, so two back() calls undo the look-ahead and 1 is returned as a
                    // number.
                    if (!noReferences) {
                        lexer.next();
                        if (lexer.type == -3) {
                            AbstractPdfNumber gen = AbstractPdfNumber.parse(lexer.value);
                            if (null != gen) {
                                lexer.next();
                                if (lexer.type == -3) {
                                    String lxr = lexer.value;
                                    if (null == AbstractPdfNumber.parse(lxr)) {
                                        if ("R".equals(lxr)) {
                                            // Both numbers of a reference must be integers, so
                                            // "1.5 0 R" fails here.
                                            if (!(pn instanceof PdfInteger)) {
                                                throw new ParseException(
                                                        "first num of object ref has comma: " + pn
                                                        , 0);
                                            }
                                            if (!(gen instanceof PdfInteger)) {
                                                throw new ParseException(
                                                        "second num of object ref has comma: " + gen
                                                        , 0);
                                            }
                                            result = new PdfIndirectReference(pn.intValue(),
                                                    gen.intValue());
                                            break;
                                        }
                                    }
                                }
                                // Undoes the read of the third token; the back() below undoes the
                                // second, leaving the lexer just after the first number.
                                lexer.back();
                            }
                            lexer.back();
                            result = pn;
                        } else {
                            // The token after the number was not of type -3, so only that one read
                            // is undone.
                            lexer.back();
                            result = pn;
                        }
                    } else {
                        // No look-ahead was made, so there is nothing to undo.
                        result = pn;
                    }
                } else {
                    switch (lexer.value) {
                        case "true":
                            result = PdfBoolean.TRUE;
                            break;
                        case "false":
                            result = PdfBoolean.FALSE;
                            break;
                        case "null":
                            result = PdfNull.INSTANCE;
                            break;
                        default:
                            String word = lexer.value;
                            // The message includes the word and an encoded form of its UTF-8
                            // bytes.
                            throw new ParseException(
                                    "Do not know the type of string " + word + " (" + DeviceHashCodec
                                            .encode(word.getBytes(StandardCharsets.UTF_8)) + ")"
                                    , 0);
                    }
                }
                break;

            case '[':
                result = new PdfArray(lexer, document, needsDecryption);
                break;

            case '/':
                lexer.next();
                String name;
                // An escaped token or a token of another type does not become the name: it is
                // pushed back, and the name is empty.
                if (lexer.type == -3 && !lexer.escaped) {
                    name = lexer.value;
                } else {
                    lexer.back();
                    name = "";
                }
                result = new PdfName(name.getBytes(StandardCharsets.UTF_8));
                break;

            default:
                throw new ParseException(
                        "PDF tokenizer found type " + lexer.type + "='" + (char) lexer.type
                                + "' at start of object"
                        , 0);
        }
        return result;
    }

    /**
     * Set the object and generation numbers for a PDF object.
     *
     * @param nr  Object Number
     * @param gen Generation Number
     */
    public void setReference(int nr, int gen) {
        this.objectNumber = nr;
        this.generation = gen;
    }

    // Create a byte array containing a serialized PDF representation of this object.
    public byte[] toPdfBytes() throws IOException {
        // Serializes without encryption by passing a null cipher to writeTo.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out, null);
        return out.toByteArray();

    }

    /**
     * Write the serialized representation of this object to a stream.
     *
     * @param out The stream to write to
     * @param enc Encryption handler, or null
     */
    public abstract void writeTo(OutputStream out, PdfCipher enc) throws IOException;

    @Override
    public abstract PdfObject copy();

    /**
     * Returns false unless a subclass overrides it; PdfDictionary calls it to compare Type and
     * Subtype values with name text such as "Image".
     */
    @Override
    public boolean matches(String what) {
        return false;
    }

    /**
     * The base length is 0; PdfDictionary overrides it to report its loaded stream size.
     */
    public int getLength() {
        return 0;
    }
}
