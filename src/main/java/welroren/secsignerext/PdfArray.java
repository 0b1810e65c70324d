package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>
 * Array of pdf objects. The objects of this array are stored in an
 * {@link ArrayList}.
 * </p>
 */
public class PdfArray extends PdfObject implements Iterable<PdfObject> {

    /**
     * Element order is kept: writeTo writes items in this order and equals compares them in this
     * order.
     */
    private List<PdfObject> items;
    /**
     * Number of additional spaces written before the closing bracket.
     */
    private int extraSpaces;

    /**
     * Presizes the list. Used by fromList, which knows the final count.
     */
    private PdfArray(final int initialSize) {
        this.items = new ArrayList<>(initialSize);
    }

    public PdfArray() {
        this.items = new ArrayList<>();
    }

    /**
     * A null array leaves this array empty. Each int becomes a PdfInteger.
     */
    public PdfArray(final int... numbers) {
        this();

        if (numbers != null) {
            for (final int number : numbers) {
                this.items.add(PdfInteger.valueOf(number));
            }
        }
    }

    public PdfArray(final float... numbers) {
        this();

        if (numbers != null) {
            for (final float number : numbers) {
                this.items.add(new PdfNumber(number));
            }
        }
    }

    public PdfArray(final byte[]... data) {
        this();

        if (data != null) {
            for (final byte[] value : data) {
                this.items.add(new PdfHexString(value));
            }
        }
    }

    /**
     * Expects the opening '[' to be consumed already. The loop stops only when the next
     * non-whitespace character is ']'.
     */
    public PdfArray(
        /*@non_null*/final PdfLexer lexer,
        /*@nullable*/final PdfDocument parentDocument,
        final boolean strictMode) throws ParseException {

        this();
        while (true) {
            lexer.skipWhitespace();

            if (lexer.currentChar == ']') {
                break;
            }

            // Pushes back the first character of the next object so PdfObject.parse starts at its
            // beginning.
            lexer.unreadChar();

            final PdfObject parsedObject =
                PdfObject.parse(lexer, parentDocument,
                    false, false, false, strictMode);

            this.items.add(parsedObject);
        }
    }

    @Override
    public Iterator<PdfObject> iterator() {
        return this.items.iterator();
    }

    /**
     * Items are copied one by one. setReference runs last, so the copied items also take this
     * array's object and generation numbers.
     */
    @Override
    public PdfArray copy() {
        PdfArray result = new PdfArray();

        for (PdfObject item : items) {
            result.add(item.copy());
        }
        result.setReference(objectNumber, generation);
        return result;
    }

    /**
     * A null varargs array is ignored. Null elements are added as they are.
     */
    public void add(final PdfObject... objects) {
        if (objects != null) {
            for (final PdfObject object : objects) {
                this.items.add(object);

                // Obj- und Gen-Nr.-Rückverweis
                if (object instanceof LiteralString) {
                    // Literal strings take the array's object and generation numbers, which PDF
                    // string encryption depends on. A later setReference on the array updates
                    // them.
                    object.setReference(this.getObjectNumber(), this.getGeneration());
                }
            }
        }
    }

    /**
     * Replaces all items. A null argument throws NullPointerException.
     */
    public void setNumbers(final double... numbers) {
        this.items.clear();
        for (double value : numbers) {
            this.items.add(new PdfNumber(value));
        }
    }

    public void setInts(final int... numbers) {
        this.items.clear();
        for (int value : numbers) {
            this.items.add(PdfInteger.valueOf(value));
        }
    }

    /**
     * The index must lie in 0..size()-1, or the list throws IndexOutOfBoundsException.
     */
    public void setAt(final int index, final PdfObject o) {
        this.items.set(index, o);
    }

    /**
     * The index may lie in 0..size(). Later items shift up by one.
     */
    public void insertAt(final int index, final PdfObject o) {
        this.items.add(index, o);
    }

    public boolean contains(final PdfValue2 value) {
        return this.items.contains(value);
    }

    public void clear() {
        this.items.clear();
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Equality is element-wise and order-sensitive, so [1 2] and [2 1] differ. extraSpaces and
     * object numbers are not compared.
     */
    @Override
    public boolean equals(final Object o) {

        // 1. Fall: Kein PdfArray übergeben
        if (!(o instanceof PdfArray)) {
            return false;
        }

        final PdfArray paObj = (PdfArray) o;

        // 2. Fall: PdfArray ungleicher items-Listen-Größen sind ungleich
        if (paObj.items.size() != this.items.size()) {
            return false;
        }

        // 3. Fall: Alle einzelnen Elemente werden verglichen
        for (int i = 0; i < this.items.size(); i++) {
            if (!paObj.items.get(i).equals(this.items.get(i))) {
                return false;
            }
        }

        // Alle Elemente gleich ...
        return true;
    }

    /**
     * Propagates to direct items, and through nested arrays recursively. Indirect references keep
     * their own numbers, since they name another object.
     */
    @Override
    public void setReference(final int objNr, final int genNr) {
        super.setReference(objNr, genNr);
        for (PdfObject obj : this.items) {
            if (!(obj instanceof PdfIndirectReference)) {
                obj.setReference(objNr, genNr);
            }
        }
    }

    /**
     * Joins items with single spaces. extraSpaces is not applied here, unlike in writeTo.
     */
    @Override
    public String toString() {
        return this.items.stream()
            .map(Object::toString)
            .collect(Collectors.joining(" ", "[", "]"));
    }

    public PdfObject get(final int index) {
        return this.items.get(index);
    }

    /**
     * Returns the first item belonging to this pdf array. If this array is empty
     * a PdfNull object will be returned.
     *
     * @return pdf array's first object, if array is empty {@link PdfNull}
     */
    public PdfValue2 first() {
        return CollectionUtils.isEmpty(items) ? PdfNull.INSTANCE : items.get(0);
    }

    public PdfValue2 last() {
        return CollectionUtils.isEmpty(items) ? PdfNull.INSTANCE : items.get(items.size() - 1);
    }

    /**
     * Writes the items with separators only where needed, then extraSpaces spaces, then ']'.
     */
    @Override
    public void writeTo(final OutputStream out, final PdfCipher cipher) throws IOException {
        out.write(PdfTokens.OPEN_BRACKET);

        Iterator<PdfObject> itemsIterator = this.items.iterator();
        while (itemsIterator.hasNext()) {
            final PdfObject object = itemsIterator.next();
            object.writeTo(out, cipher);

            // Wenn das Objekt ein Name, ein Null, eine Nummer, ein Boolean oder
            // eine Referenz eines Indirekt-Objektes ist, muss es von seinem
            // Folgeobjekt durch mindestens ein Leerzeichen getrennt sein :
            if (
                itemsIterator.hasNext() &&
                    (object instanceof PdfName
                        ||
                        (
                            object instanceof PdfNull
                                ||
                                object instanceof AbstractPdfNumber
                                ||
                                object instanceof PdfIndirectReference
                                ||
                                object instanceof PdfBoolean
                        )
                    )
            ) {
                // Strings, arrays and dictionaries end with their own delimiter, so only bare
                // tokens need a space. Without it, the numbers 1 and 2 would be written as "[12]".
                // No space follows the last item.
                out.write(PdfTokens.SPACE);
            }

        }
        // Zero or a negative value writes nothing.
        if (extraSpaces > 0) {
            for (int i = 0; i < this.extraSpaces; i++) {
                out.write(PdfTokens.SPACE);
            }
        }

        out.write(PdfTokens.CLOSE_BRACKET);
    }

    /**
     * Every item must be a AbstractPdfNumber, or a ClassCastException is thrown.
     */
    public final int[] toIntArray() {
        int[] result = new int[size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = ((AbstractPdfNumber) get(i)).intValue();
        }

        return result;
    }

    /**
     * Every item must be a AbstractPdfNumber. Values are narrowed from double to float.
     */
    public final float[] toFloatArray() {
        float[] result = new float[size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = (float) ((AbstractPdfNumber) get(i)).doubleValue();
        }

        return result;
    }

    /**
     * Returns a list containing all the values of this array.
     * <p>
     * If any value is of type {@link PdfValue} the corresponding string value
     * will be added.
     * </p>
     * <p>
     * If any entry is a nested array, the single entries will be added to this
     * list directly.
     * </p>
     * <p>
     * Instances of other classes will be added using their {@code toString}
     * representation.
     *
     * @return list of entries of this pdf array
     */
    public final List<String> toStringList() {
        // Nested arrays are flattened recursively, so a string followed by a nested array of two
        // strings yields three entries.
        final List<String> valuesList = new ArrayList<>(size());

        for (PdfValue2 value : this.items) {
            if (value instanceof PdfValue) {
                valuesList.add(((PdfValue) value).asString());
            } else if (value instanceof PdfArray) {
                valuesList.addAll(((PdfArray) value).toStringList());
            } else {
                valuesList.add(value.toString());
            }
        }
        return valuesList;
    }

    /**
     * Returns a new list, so changing it leaves this array unchanged. The items themselves are
     * shared.
     */
    public List<PdfValue2> asList() {
        return new ArrayList<>(this.items);
    }

    /**
     * @return index == -1 konstanter Wert für "Objekt nicht enthalten"
     */
    public int indexOf(final PdfValue2 value) {
        // Calls each item's equals with value. The first match wins.
        for (int i = 0, len = this.size(); i < len; i++) {
            if (this.get(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public void setExtraSpaces(int extraSpaces) {
        this.extraSpaces = extraSpaces;
    }

    /**
     * Compares both PdfArrays and determines their difference in a list.
     *
     * @param firstArray  the first array
     * @param secondArray the second array
     *
     * @return list of {@link PdfValue2} contained in the larger array but not in
     * the smaller array.
     */
    public static List<PdfValue2> difference(final PdfArray firstArray, final PdfArray secondArray) {
        // Reports only elements of the larger array that are missing from the smaller one, so the
        // result is not symmetric. On equal sizes the second array counts as the larger. Example:
        // [1 2 3] and [2] give [1 3]; [2] and [2 9] give [9]. If one side is null, the other
        // side's items are returned.
        if (firstArray == null && secondArray == null) {
            return Collections.emptyList();
        }
        if (firstArray != null && secondArray == null) {
            return firstArray.asList();
        }
        if (firstArray == null && secondArray != null) {
            return secondArray.asList();
        }

        final List<PdfValue2> diffResult = new LinkedList<>();

        final PdfArray largerArray;
        final PdfArray smallerArray;
        if (firstArray.size() > secondArray.size()) {
            largerArray = firstArray;
            smallerArray = secondArray;
        } else {
            largerArray = secondArray;
            smallerArray = firstArray;
        }

        for (PdfValue2 value : largerArray) {
            if (!smallerArray.contains(value)) {
                diffResult.add(value);
            }
        }
        return diffResult;
    }

    /**
     * String maps to LiteralString, Integer and Long to PdfInteger, and null to PdfNull. Anything
     * else, e.g. Double 2.5, becomes the literal string "2.5". A null list gives an empty array.
     */
    public static PdfArray fromList(final List<?> list) {

        if (list == null) {
            return new PdfArray();
        }

        final PdfArray resultArray = new PdfArray(list.size());

        for (Object entry : list) {
            if (entry instanceof String) {
                resultArray.add(new LiteralString((String) entry));
            } else if (entry instanceof Integer || entry instanceof Long) {
                resultArray.add(PdfInteger.valueOf(((Number) entry).longValue()));
            } else if (entry == null) {
                resultArray.add(PdfNull.INSTANCE);
            } else {
                resultArray.add(new LiteralString(String.valueOf(entry)));
            }
        }
        return resultArray;
    }
}
