package welroren.secsignerext;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The DATEV formats of the Stripe accounting export: the EXTF booking batch (CSV, header line,
 * column line and one line per booking, all bookings debit the first account) and the XML of the
 * document image upload (document.xml listing every invoice, and one accounts receivable ledger
 * XML per invoice).
 */
public final class DatevCsv {

    private static final String LINE_END = "\r\n";

    private static final String CURRENCY = "EUR";

    /** Format version 700, category 21 (booking batch), format version 12 of that category. */
    private static final String EXTF_FORMAT = "\"EXTF\";700;21;\"Buchungsstapel\";12;";

    private static final String[] EXTF_COLUMNS = {"Umsatz (ohne Soll/Haben-Kz)", "Soll/Haben-Kennzeichen",
            "WKZ Umsatz", "Kurs", "Basis-Umsatz", "WKZ Basis-Umsatz", "Konto", "Gegenkonto (ohne BU-Schl\u00fcssel)",
            "BU-Schl\u00fcssel", "Belegdatum", "Belegfeld 1", "Belegfeld 2", "Skonto", "Buchungstext", "Postensperre",
            "Diverse Adressnummer", "Gesch\u00e4ftspartnerbank", "Sachverhalt", "Zinssperre", "Beleglink",
            "Beleginfo - Art 1", "Beleginfo - Inhalt 1", "Beleginfo - Art 2", "Beleginfo - Inhalt 2",
            "Beleginfo - Art 3", "Beleginfo - Inhalt 3", "Beleginfo - Art 4", "Beleginfo - Inhalt 4",
            "Beleginfo - Art 5", "Beleginfo - Inhalt 5", "Beleginfo - Art 6", "Beleginfo - Inhalt 6",
            "Beleginfo - Art 7", "Beleginfo - Inhalt 7", "Beleginfo - Art 8", "Beleginfo - Inhalt 8",
            "KOST1 - Kostenstelle"};

    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /** The document date of a booking line; the year comes from the header's period. */
    private static final DateTimeFormatter DDMM = DateTimeFormatter.ofPattern("ddMM");

    private DatevCsv() {
    }

    /**
     * Appends the EXTF header line and the column line of a booking batch for the period. The
     * fiscal year is taken to start on January 1 of the period's year.
     */
    public static void appendExtfHeader(@NotNull StringBuilder csv, int consultant, int client, int accountLength,
            @NotNull LocalDate begin, @NotNull LocalDate end, @NotNull String title) {
        Objects.requireNonNull(csv, "Cannot append EXTF header. csv is null.");
        Objects.requireNonNull(begin, "Cannot append EXTF header. begin is null.");
        Objects.requireNonNull(end, "Cannot append EXTF header. end is null.");

        csv.append(EXTF_FORMAT);
        csv.append(LocalDateTime.now().format(CREATED)).append(";;");
        csv.append(quote("RE")).append(';');
        csv.append(quote("")).append(';');
        csv.append(quote("")).append(';');
        csv.append(consultant).append(';');
        csv.append(client).append(';');
        csv.append(begin.withDayOfYear(1).format(YMD)).append(';');
        csv.append(accountLength).append(';');
        csv.append(begin.format(YMD)).append(';');
        csv.append(end.format(YMD)).append(';');
        csv.append(quote(title)).append(';');
        csv.append(quote("")).append(';');
        // booking type 1 (financial accounting), accounting purpose 0, not fixed
        csv.append("1;0;0;");
        csv.append(quote(CURRENCY));
        csv.append(LINE_END);

        for (int i = 0; i < EXTF_COLUMNS.length; i++) {
            if (i > 0) {
                csv.append(';');
            }
            csv.append(quote(EXTF_COLUMNS[i]));
        }
        csv.append(LINE_END);
    }

    /**
     * A revenue booking: the amount debits the account and credits the contra account, with the
     * BU key when one is given.
     */
    public static void appendBookingLine(@NotNull StringBuilder csv, @NotNull String amount, @NotNull LocalDate date,
            @NotNull String document, int account, int contraAccount, @Nullable String buKey, @NotNull String text) {
        appendLine(csv, amount, date, document, account, contraAccount, buKey, text);
    }

    /**
     * A fee booking: the fee debits the fee account and credits the contra account.
     */
    public static void appendFeeLine(@NotNull StringBuilder csv, @NotNull String amount, @NotNull LocalDate date,
            @NotNull String document, int feeAccount, int contraAccount, @NotNull String text) {
        appendLine(csv, amount, date, document, feeAccount, contraAccount, null, text);
    }

    /**
     * A payout booking: the payout debits the bank account and credits the contra account.
     */
    public static void appendPayoutLine(@NotNull StringBuilder csv, @NotNull String amount, @NotNull LocalDate date,
            @NotNull String document, int bankAccount, int contraAccount, @NotNull String text) {
        appendLine(csv, amount, date, document, bankAccount, contraAccount, null, text);
    }

    private static void appendLine(@NotNull StringBuilder csv, @NotNull String amount, @NotNull LocalDate date,
            @NotNull String document, int account, int contraAccount, @Nullable String buKey, @NotNull String text) {
        Objects.requireNonNull(csv, "Cannot append DATEV line. csv is null.");
        Objects.requireNonNull(amount, "Cannot append DATEV line. amount is null.");
        Objects.requireNonNull(date, "Cannot append DATEV line. date is null.");

        final String[] fields = new String[EXTF_COLUMNS.length];
        fields[0] = amount;
        fields[1] = quote("S");
        fields[2] = quote(CURRENCY);
        fields[6] = String.valueOf(account);
        fields[7] = String.valueOf(contraAccount);
        fields[8] = quote(buKey == null ? "" : buKey);
        fields[9] = date.format(DDMM);
        fields[10] = quote(document);
        fields[13] = quote(text);
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                csv.append(';');
            }
            if (fields[i] != null) {
                csv.append(fields[i]);
            }
        }
        csv.append(LINE_END);
    }

    /**
     * The document.xml of a document image upload: for each invoice number its PDF
     * ("number.pdf") and its ledger XML ("number.xml"), filed under its accounting month
     * (yyyy-MM).
     */
    @NotNull
    public static String buildDocumentXml(@NotNull Map<String, String> invoiceNumberToMonth) {
        Objects.requireNonNull(invoiceNumberToMonth, "Cannot build DATEV document xml. invoice map is null.");

        final StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(LINE_END);
        xml.append("<archive xmlns=\"http://xml.datev.de/bedi/tps/document/v05.0\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xsi:schemaLocation=\"http://xml.datev.de/bedi/tps/document/v05.0 Document_v050.xsd\"")
                .append(" version=\"5.0\" generatingSystem=\"SecSign\">").append(LINE_END);
        xml.append("  <header>").append(LINE_END);
        xml.append("    <date>").append(LocalDateTime.now().withNano(0)).append("</date>").append(LINE_END);
        xml.append("  </header>").append(LINE_END);
        xml.append("  <content>").append(LINE_END);
        for (Map.Entry<String, String> entry : new TreeMap<>(invoiceNumberToMonth).entrySet()) {
            final String number = escape(entry.getKey());
            xml.append("    <document>").append(LINE_END);
            xml.append("      <extension xsi:type=\"File\" name=\"").append(number).append(".pdf\"/>").append(LINE_END);
            xml.append("      <extension xsi:type=\"accountsReceivableLedger\" datafile=\"").append(number)
                    .append(".xml\">").append(LINE_END);
            xml.append("        <property key=\"1\" value=\"").append(escape(entry.getValue())).append("\"/>")
                    .append(LINE_END);
            xml.append("        <property key=\"3\" value=\"Rechnungsausgang\"/>").append(LINE_END);
            xml.append("      </extension>").append(LINE_END);
            xml.append("    </document>").append(LINE_END);
        }
        xml.append("  </content>").append(LINE_END);
        xml.append("</archive>").append(LINE_END);
        return xml.toString();
    }

    /**
     * The accounts receivable ledger XML of one invoice.
     *
     * @param amount the gross sum with a dot, e.g. "119.00"
     * @param date the invoice date, yyyy-MM-dd
     * @param ownVatId the seller's VAT id, or null
     * @param vatId the customer's VAT id, or null
     */
    @NotNull
    public static String buildLedgerXml(@NotNull String amount, @NotNull String date, @NotNull String invoiceNumber,
            @Nullable String description, @Nullable String ownVatId, @Nullable String vatId,
            @Nullable String customerName, @Nullable String city) {
        Objects.requireNonNull(amount, "Cannot build DATEV ledger xml. amount is null.");
        Objects.requireNonNull(date, "Cannot build DATEV ledger xml. date is null.");
        Objects.requireNonNull(invoiceNumber, "Cannot build DATEV ledger xml. invoice number is null.");

        final StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(LINE_END);
        xml.append("<LedgerImport xmlns=\"http://xml.datev.de/bedi/tps/ledger/v050\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xsi:schemaLocation=\"http://xml.datev.de/bedi/tps/ledger/v050 Belegverwaltung_online_ledger_import_v050.xsd\"")
                .append(" version=\"5.0\" generator_info=\"SecSign\" generating_system=\"SecSign\"")
                .append(" xml_data=\"Kopie nur zur Verbuchung berechtigt nicht zum Vorsteuerabzug\">").append(LINE_END);
        xml.append("  <consolidate consolidatedAmount=\"").append(escape(amount))
                .append("\" consolidatedDate=\"").append(escape(date))
                .append("\" consolidatedInvoiceId=\"").append(escape(invoiceNumber))
                .append("\" consolidatedCurrencyCode=\"").append(CURRENCY).append("\">").append(LINE_END);
        xml.append("    <accountsReceivableLedger>").append(LINE_END);
        element(xml, "date", date);
        element(xml, "amount", amount);
        element(xml, "currencyCode", CURRENCY);
        element(xml, "invoiceId", invoiceNumber);
        element(xml, "bookingText", description);
        element(xml, "ownVatId", ownVatId);
        element(xml, "vatId", vatId);
        element(xml, "customerName", customerName);
        element(xml, "customerCity", city);
        xml.append("    </accountsReceivableLedger>").append(LINE_END);
        xml.append("  </consolidate>").append(LINE_END);
        xml.append("</LedgerImport>").append(LINE_END);
        return xml.toString();
    }

    /** An element is left out when its value is null or empty. */
    private static void element(@NotNull StringBuilder xml, @NotNull String name, @Nullable String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        xml.append("      <").append(name).append('>').append(escape(value)).append("</").append(name).append('>')
                .append(LINE_END);
    }

    /** A CSV text field: in double quotes, quotes inside doubled. */
    @NotNull
    private static String quote(@NotNull String value) {
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    @NotNull
    private static String escape(@NotNull String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
