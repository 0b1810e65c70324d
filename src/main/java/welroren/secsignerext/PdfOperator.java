package welroren.secsignerext;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum PdfOperator {

    // MARK: Compatibility Operators
    BX("BX"),
    EX("EX"),

    // MARK: Graphics State Operators [GS]
    q("q"),
    Q("Q"),
    cm("cm"),
    w("w"),
    J("J"),
    j("j"),
    M("M"),
    d("d"),
    ri("ri"),
    i("i"),
    gs("gs"),

    // MARK: Path Construction Operators [PC]
    m("m"),
    l("l"),
    c("c"),
    v("v"),
    y("y"),
    h("h"),
    re("re"),

    // MARK: Paint Operators [PAINT]
    S("S"),
    s("s"),
    f("f"),
    F("F"),
    f_STAR("f*"),
    B("B"),
    B_STAR("B*"),
    b("b"),
    b_STAR("b*"),
    n("n"),

    // MARK: Clip Operators [CLIP]
    W("W"),
    W_STAR("W*"),

    // MARK: Color Operators [COLOR]
    CS("CS"), // stroke
    cs("cs"), // non stroke
    SC("SC"), // stroke
    SCN("SCN"), // stroke
    sc("sc"), // non stroke
    scn("scn"), // non stroke
    G("G"), // stroke - gray
    g("g"), // non stroke - gray
    RG("RG"), // stroke - rgb
    rg("rg"), // non stroke - rgb
    K("K"), // stroke - cmyk
    k("k"), // non stroke - cmyk

    // MARK: Shading Operator [sh]
    sh("sh"),

    // MARK: XObject Operators [DO]
    Do("Do"),

    // MARK: Inline Image Operators [EI]
    BI("BI"),
    ID("ID"),
    EI("EI"),

    // MARK: Text State Operators [TS]
    Tc("Tc"),
    Tw("Tw"),
    Tz("Tz"),
    TL("TL"),
    Tf("Tf"),
    Tr("Tr"),
    Ts("Ts"),

    // MARK: Text Object Operators
    BT("BT"),
    ET("ET"),

    // MARK: Text Position Operators [TP]
    Td("Td"),
    TD("TD"),
    Tm("Tm"),
    T_STAR("T*"),

    // MARK: Text Show Operators
    Tj("Tj"),
    SINGLE_QOUTE("'"),
    DOUBLE_QOUTE("\""),
    TJ("TJ"),

    // MARK: Type3 Operator [Type3]
    d0("d0"),
    d1("d1"),

    // MARK: Marked Content Operators[MC]
    MP("MP"),
    DP("DP"),
    BMC("BMC"),
    BDC("BDC"),
    EMC("EMC");

    private final String token;

    /**
     * Filled in the static block, not in the constructor. Enum constants are built before static
     * fields are initialised, so this map would still be null there.
     */
    private static final Map<String, PdfOperator> BY_TOKEN = new HashMap<>();

    /**
     * sets of ops grouped by operator category
     */
    private static final Set<PdfOperator> GRAPHICS_STATE_OPS =
            EnumSet.of(w, J, j, M, d, ri, i, gs, q, Q);
    private static final Set<PdfOperator> MATRIX_OPS =
            EnumSet.of(cm);
    private static final Set<PdfOperator> PATH_CONSTRUCTION_OPS =
            EnumSet.of(m, l, c, v, y, h, re);

    private static final Set<PdfOperator> TEXT_STATE_OPS =
            EnumSet.of(Tc, Tw, Tz, TL, Tf, Tr, Ts);
    private static final Set<PdfOperator> TEXT_POSITION_OPS =
            EnumSet.of(Td, TD, Tm, T_STAR);
    private static final Set<PdfOperator> TEXT_SHOW_OPS =
            EnumSet.of(Tj, TJ, SINGLE_QOUTE, DOUBLE_QOUTE);

    private static final Set<PdfOperator> COLOR_OPS =
            EnumSet.of(CS, cs, SC, SCN, sc, scn, G, g, RG, rg, K, k);
    private static final Set<PdfOperator> MARKED_CONTENT_OPS =
            EnumSet.of(MP, DP, BMC, BDC, EMC);
    private static final Set<PdfOperator> COMPATIBILITY_OPS = EnumSet.of(BX, EX);

    static final Set<PdfOperator> PAINT_OPS =
            EnumSet.of(S, s, f, F, f_STAR, B, B_STAR, b, b_STAR, n);
    static final Set<PdfOperator> CLIP_OPS =
            EnumSet.of(W, W_STAR);
    static final Set<PdfOperator> TYPE3_OPS =
            EnumSet.of(d0, d1);
    /**
     * Opening operators: q, BX, and both BDC and BMC.
     */
    static final Set<PdfOperator> STATE_SAVE_OPS = EnumSet.of(q, BX, BDC, BMC);
    /**
     * Closing partners of the opening set: Q, EX and EMC. EMC closes both BDC and BMC, so this set
     * has one member fewer.
     */
    static final Set<PdfOperator> DOCUMENT_OPS = EnumSet.of(Q, EX, EMC);

    /**
     * graphics state, matrix, color, text state, marked content and compatibility ops
     */
    static final Set<PdfOperator> NON_TEXT_OPS;
    /**
     * graphics state, color, text state, text show, text position, marked content and compatibility ops
     */
    static final Set<PdfOperator> TEXT_CONTEXT_OPS;
    /**
     * copy of the path construction ops
     */
    static final Set<PdfOperator> PATH_CONSTRUCTION_OPS_ALL;

    static {
        // build reverse index by token
        for (PdfOperator op : values()) {
            BY_TOKEN.put(op.token, op);
        }
        // copyOf returns a new mutable EnumSet, so the additions below leave the source sets
        // unchanged.
        NON_TEXT_OPS = EnumSet.copyOf(GRAPHICS_STATE_OPS);
        // Includes cm but no text show or text position operators.
        NON_TEXT_OPS.addAll(MATRIX_OPS);
        NON_TEXT_OPS.addAll(COLOR_OPS);
        NON_TEXT_OPS.addAll(TEXT_STATE_OPS);
        NON_TEXT_OPS.addAll(MARKED_CONTENT_OPS);
        NON_TEXT_OPS.addAll(COMPATIBILITY_OPS);

        // Unlike NON_TEXT_OPS, this set leaves out cm and includes text show and position.
        TEXT_CONTEXT_OPS = EnumSet.copyOf(GRAPHICS_STATE_OPS);
        TEXT_CONTEXT_OPS.addAll(COLOR_OPS);
        TEXT_CONTEXT_OPS.addAll(TEXT_STATE_OPS);
        TEXT_CONTEXT_OPS.addAll(TEXT_SHOW_OPS);
        TEXT_CONTEXT_OPS.addAll(TEXT_POSITION_OPS);
        TEXT_CONTEXT_OPS.addAll(MARKED_CONTENT_OPS);
        TEXT_CONTEXT_OPS.addAll(COMPATIBILITY_OPS);

        // A separate copy, so changes to it cannot affect PATH_CONSTRUCTION_OPS.
        PATH_CONSTRUCTION_OPS_ALL = EnumSet.copyOf(PATH_CONSTRUCTION_OPS);
    }

    PdfOperator(@NotNull String token) {
        this.token = token;
    }

    @Override
    public @NotNull String toString() {
        return token;
    }

    /**
     * Exact, case-sensitive lookup: "f" and "F" are different operators. An unknown token returns
     * null.
     */
    static PdfOperator fromToken(String token) {
        return BY_TOKEN.get(token);
    }
}
