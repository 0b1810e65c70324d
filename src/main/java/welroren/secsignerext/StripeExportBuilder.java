/*
 * Builds two zip downloads of payment data for one organization and date range: an invoicing
 * export and a payments export. Each public factory checks its arguments and returns a
 * StreamedFile whose callback does the real work later. That work pages through StripeApi results
 * into one JsonArray. The append methods turn each array into CSV rows and also feed the DatevCsv
 * builders or a per-invoice map. The rows are then encoded and written as zip entries. The
 * invoicing export also nests a second zip holding one downloaded PDF and one ledger XML per
 * invoice number, plus a document.xml index.
 */
package welroren.secsignerext;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has only static methods and no fields, so nothing is shared between calls; all state travels
 * through parameters, StringBuilders and the invoice map.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class StripeExportBuilder {
    /**
     * Checks the arguments now, so a null fails when the export is requested and not later while
     * streaming. The returned StreamedFile carries a callback and the name
     * stripe-invoicing-export.zip.
     */
    public static StreamedFile createInvoicingExport(@NotNull Date beginDate, @NotNull Date endDate, boolean availableOutsideOfInvoicing, @NotNull Long orgId) {

        Objects.requireNonNull(beginDate, "Cannot create gzip from invoicing data. begin date is null.");
        Objects.requireNonNull(endDate, "Cannot create gzip from invoicing data. end date is null.");
        Objects.requireNonNull(orgId, "Cannot create gzip from invoicing data. orgId date is null.");

        // The lambda is only created here; nothing is fetched or written until StreamedFile
        // invokes it with its output stream.
        return new StreamedFile((os, signingUtils) -> {
            try {
                writeInvoicingZip(beginDate, endDate, availableOutsideOfInvoicing, orgId, os);
            } catch (IOException | SQLException | RestException | ServiceException | JsonException | ParseException e) {
                // The callback cannot throw checked exceptions, so every listed failure is
                // rethrown unchecked with the cause kept.
                throw new RuntimeException("Could not write invoicing content into the outputstream: " + e.getMessage(), e);
            }
        }, "stripe-invoicing-export.zip");
    }

    /**
     * The seven extf integers and the optional cost center are not checked here; they are only
     * forwarded to the DatevCsv header and line builders.
     */
    public static StreamedFile createPaymentsExport(@NotNull Date beginDate, @NotNull Date endDate, int extfConsultant, int extfClient, int extfBookingAccount, int extfContraAccount, int extfPayinAccount, int extfFeeAccount, int extfTaxCode, @Nullable String extfCostCenter, @NotNull Long orgId) {

        Objects.requireNonNull(beginDate, "Cannot create gzip from payments data. begin date is null.");
        Objects.requireNonNull(endDate, "Cannot create gzip from payments data. end date is null.");
        Objects.requireNonNull(orgId, "Cannot create gzip from payments data. orgId date is null.");

        return new StreamedFile((os, signingUtils) -> {
            try {
                // writePaymentsZip declares no ParseException, which is why this catch list is one
                // type shorter than the invoicing one.
                writePaymentsZip(beginDate, endDate, extfConsultant, extfClient, extfBookingAccount, extfContraAccount, extfPayinAccount, extfFeeAccount, extfTaxCode, extfCostCenter, orgId, os);
            } catch (IOException | SQLException | RestException | ServiceException | JsonException e) {
                throw new RuntimeException("Could not write payments content into the outputstream: " + e.getMessage(), e);
            }
        }, "stripe-payments-export.zip");
    }

    /**
     * Fetches every invoice page, builds invoices.csv and the per-invoice map in one pass, and
     * then writes both zip levels into os.
     */
    private static void writeInvoicingZip(@NotNull Date beginDate, @NotNull Date endDate, boolean availableOutsideOfInvoicing, @NotNull Long orgId, @NotNull OutputStream os) throws IOException, SQLException, RestException, ServiceException, JsonException, ParseException {
        Objects.requireNonNull(beginDate, "Cannot write gzip data to stream. begin date is null.");
        Objects.requireNonNull(endDate, "Cannot write gzip data to stream. end date is null.");
        Objects.requireNonNull(orgId, "Cannot write gzip data to stream. orgId is null.");
        Objects.requireNonNull(os, "Cannot write gzip data to stream. os is null.");

        Logger.logInfo("Getting Stripe Invoicing data from " + beginDate + " to " + endDate);

        // Fetch all invoice pages from Stripe
        String startingAfter = null;
        boolean hasMore = true;
        JsonArray invoiceArray = null;
        // Paging loop: each call passes the id of the last invoice fetched so far as
        // startingAfter, and it stops once a response reports has_more as false.
        while (hasMore) {
            JsonObject result = StripeApi.getInvoices(beginDate, endDate, startingAfter, availableOutsideOfInvoicing, null, orgId);
            JsonArray data = result.getArray("data");
            if (invoiceArray == null) {
                invoiceArray = data;
            } else {
                // The first page's array becomes the accumulator, so later pages are appended to
                // it in request order.
                invoiceArray.addAll(data);
            }

            if ((boolean) result.get("has_more")) {
                // Because addAll appends, the last element of the accumulated array is also the
                // last element of the page just read, which is the cursor the next request needs.
                startingAfter = invoiceArray.getObject(invoiceArray.length() - 1).getString("id");
            } else {
                hasMore = false;
            }

            Logger.logSevere(result.toString());
        }

        // The loop body runs at least once, so invoiceArray has been assigned by the time it is
        // counted here.
        Logger.logSevere("Received " + invoiceArray.length() + " invoice objects");

        StringBuilder csvOutput = new StringBuilder();
        // Keyed by invoice number; appendInvoiceCsv fills it as a side effect while writing CSV
        // rows.
        Map<String, DatevInvoiceData> invoiceDatevData = new HashMap<>();
        appendInvoiceCsv(invoiceArray, csvOutput, invoiceDatevData);

        byte[] invoiceBytes = csvOutput.toString().getBytes(StandardCharsets.UTF_8);

        // Closing the ZipOutputStream at the end of the try also closes os, so the caller's stream
        // is finished when this method returns.
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            // Add Stripe tables into the top lvl zip
            zos.putNextEntry(new ZipEntry("invoices.csv"));
            zos.write(invoiceBytes);
            zos.closeEntry();

            // The nested zip becomes the second entry of the outer zip, right after invoices.csv.
            addDatevXmlToZip(zos, invoiceDatevData);

            zos.flush();
        }
    }

    // The subzip contains the actual pdf documents and the datev xml files
    private static void addDatevXmlToZip(@NotNull ZipOutputStream zos, @NotNull Map<String, DatevInvoiceData> invoiceDatevData) throws IOException, ServiceException, ParseException {
        Objects.requireNonNull(zos, "Cannot add DATEV XML to Zip because outerZip is null");
        Objects.requireNonNull(invoiceDatevData, "Cannot add DATEV XML to Zip because invoiceNumberToDatevData is null");

        zos.putNextEntry(new ZipEntry("datev-xml-belege.zip"));
        // datevZip is closed below to write its trailer; routing it through this wrapper stops
        // that close from also closing zos.
        NonClosingZipStream nonClosingZip = new NonClosingZipStream(zos);

        ZipOutputStream datevZip = new ZipOutputStream(nonClosingZip);
        // First pass: one name.pdf per invoice number, each downloaded at this point, so the
        // export waits on one HTTP request per invoice.
        for (Map.Entry<String, DatevInvoiceData> entry : invoiceDatevData.entrySet()) {
            addPdfToZip(entry.getKey(), entry.getValue().getPdfUrl(), datevZip);
        }

        // Second pass over the same map writes name.xml with the ledger XML built earlier, encoded
        // as UTF-8.
        for (Map.Entry<String, DatevInvoiceData> entry : invoiceDatevData.entrySet()) {
            datevZip.putNextEntry(new ZipEntry(entry.getKey() + ".xml"));
            datevZip.write(entry.getValue().getLedgerXml().getBytes(StandardCharsets.UTF_8));
            datevZip.closeEntry();
        }

        // Maps each invoice number to its yyyy-MM month string for the index. Keys are unique
        // because they come from a map, so toMap cannot hit a duplicate key.
        Map<String, String> invoiceMonthMap = invoiceDatevData.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().getInvoiceMonth()));

        datevZip.putNextEntry(new ZipEntry("document.xml"));
        datevZip.write(DatevCsv.buildDocumentXml(invoiceMonthMap).getBytes(StandardCharsets.UTF_8));
        datevZip.closeEntry();

        // Closing datevZip finishes the nested archive before the outer entry is closed. The outer
        // closeEntry must come after this, or the nested zip would be cut short.
        datevZip.close();

        zos.closeEntry();
    }

    /**
     * Same paging pattern as the invoicing export, but run twice, once for charges and once for
     * balance transactions. The results feed three plain CSVs and three EXTF CSVs, all written as
     * six entries of one flat zip.
     */
    private static void writePaymentsZip(@NotNull Date beginDate, @NotNull Date endDate, int extfConsultant, int extfClient, int extfBookingAccount, int extfContraAccount, int extfPayinAccount, int extfFeeAccount, int extfTaxCode, @Nullable String extfCostCenter, @NotNull Long orgId, @NotNull OutputStream os) throws IOException, SQLException, RestException, ServiceException, JsonException {
        Objects.requireNonNull(beginDate, "Cannot write gzip data to stream. begin date is null.");
        Objects.requireNonNull(endDate, "Cannot write gzip data to stream. end date is null.");
        Objects.requireNonNull(orgId, "Cannot write gzip data to stream. orgId is null.");
        Objects.requireNonNull(os, "Cannot write gzip data to stream. os is null.");


        Logger.logInfo("Getting Stripe Charges from " + beginDate + " to " + endDate);

        String startingAfter = null;
        boolean hasMore = true;
        JsonArray chargeArray = null;
        while (hasMore) {
            JsonObject result = StripeApi.getCharges(beginDate, endDate, startingAfter, true, orgId);
            JsonArray data = result.getArray("data");
            if (chargeArray == null) {
                chargeArray = data;
            } else {
                chargeArray.addAll(data);
            }

            if ((boolean) result.get("has_more")) {
                startingAfter = chargeArray.getObject(chargeArray.length() - 1).getString("id");
            } else {
                hasMore = false;
            }

            Logger.logSevere(result.toString());
        }

        Logger.logSevere("Received " + chargeArray.length() + " charges objects");

        StringBuilder csvOutput = new StringBuilder();
        StringBuilder datevExtfBookingsCsv = new StringBuilder();
        StringBuilder datevExtfPayoutsCsv = new StringBuilder();
        StringBuilder datevExtfFeesCsv = new StringBuilder();
        // Begin and end become calendar dates in the server's default zone, so the header dates
        // follow the server's time zone setting.
        LocalDate beginLocalDate = beginDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Headers go in before any line so each EXTF file starts with its header. All three
        // headers use extfBookingAccount and differ only in the label.
        DatevCsv.appendExtfHeader(datevExtfBookingsCsv, extfConsultant, extfClient, extfBookingAccount, beginLocalDate, endLocalDate, "Buchungen");
        DatevCsv.appendExtfHeader(datevExtfPayoutsCsv, extfConsultant, extfClient, extfBookingAccount, beginLocalDate, endLocalDate, "Auszahlungen");
        DatevCsv.appendExtfHeader(datevExtfFeesCsv, extfConsultant, extfClient, extfBookingAccount, beginLocalDate, endLocalDate, "Gebuehren");
        // Charges add lines to the booking and fee EXTF builders; payout lines come later from the
        // balance transactions.
        appendChargeCsv(chargeArray, csvOutput, datevExtfBookingsCsv, datevExtfFeesCsv, extfContraAccount, extfFeeAccount, extfTaxCode, extfCostCenter, orgId);
        byte[] chargeBytes = csvOutput.toString().getBytes(StandardCharsets.UTF_8);

        Logger.logInfo("Getting Stripe Balance Transactions from " + beginDate + " to " + endDate);

        // The cursor and flag are reset so the second paging loop starts from the first page.
        startingAfter = null;
        hasMore = true;
        JsonArray balanceTransactionArray = null;
        while (hasMore) {
            JsonObject result = StripeApi.getBalanceTransactions(beginDate, endDate, startingAfter, null, orgId);
            JsonArray data = result.getArray("data");
            if (balanceTransactionArray == null) {
                balanceTransactionArray = data;
            } else {
                balanceTransactionArray.addAll(data);
            }

            if ((boolean) result.get("has_more")) {
                startingAfter = balanceTransactionArray.getObject(balanceTransactionArray.length() - 1).getString("id");
            } else {
                hasMore = false;
            }

            Logger.logSevere(result.toString());
        }

        Logger.logSevere("Received " + balanceTransactionArray.length() + " balance transaction objects");

        StringBuilder balanceTransactionCsv = new StringBuilder();
        StringBuilder payoutCsv = new StringBuilder();
        // Every balance transaction goes to balance_transactions.csv; only payouts also go to
        // payouts.csv and the payouts EXTF builder.
        appendBalanceTransactionCsv(balanceTransactionArray, balanceTransactionCsv, payoutCsv, datevExtfPayoutsCsv, extfPayinAccount, extfContraAccount);
        byte[] balanceTransactionBytes = balanceTransactionCsv.toString().getBytes(StandardCharsets.UTF_8);
        byte[] payoutBytes = payoutCsv.toString().getBytes(StandardCharsets.UTF_8);

        // CP1252 encoding for datev's extf csv
        Charset cp1252;
        // Charset.forName throws UnsupportedCharsetException when the JVM lacks the charset, so
        // this catch gives the single-byte ISO-8859-1 as fallback.
        try {
            cp1252 = Charset.forName("Windows-1252");
        } catch (UnsupportedCharsetException e) {
            Logger.logError("Can't find Windows-1252, using ISO-8859-1 instead");
            cp1252 = StandardCharsets.ISO_8859_1;
        }
        // getBytes with a Charset replaces characters the charset cannot map with its default
        // replacement byte instead of throwing.
        byte[] datevExtfBookingsBytes = datevExtfBookingsCsv.toString().getBytes(cp1252);
        byte[] datevExtfPayoutsBytes = datevExtfPayoutsCsv.toString().getBytes(cp1252);
        byte[] datevExtfFeesBytes = datevExtfFeesCsv.toString().getBytes(cp1252);


        // Entry order is fixed: the three plain CSVs in UTF-8, then the three EXTF CSVs in the
        // chosen single-byte charset.
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            zos.putNextEntry(new ZipEntry("charges.csv"));
            zos.write(chargeBytes);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("balance_transactions.csv"));
            zos.write(balanceTransactionBytes);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("payouts.csv"));
            zos.write(payoutBytes);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("EXTF_Datev_Buchungen.csv"));
            zos.write(datevExtfBookingsBytes);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("EXTF_Datev_Auszahlungen.csv"));
            zos.write(datevExtfPayoutsBytes);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("EXTF_Datev_Gebuehren.csv"));
            zos.write(datevExtfFeesBytes);
            zos.closeEntry();
        }
    }

    /**
     * Opens name.pdf and then downloads the whole PDF body into memory before writing it, so each
     * entry holds exactly one response body.
     */
    private static void addPdfToZip(@NotNull String name, @NotNull String url, @NotNull ZipOutputStream zos) throws IOException, ServiceException {
        Objects.requireNonNull(name, "Can't download pdf file and add to zip. name is null.");
        Objects.requireNonNull(url, "Can't download pdf file and add to zip. url is null.");
        Objects.requireNonNull(zos, "Can't download pdf file and add to zip. zos is null.");

        zos.putNextEntry(new ZipEntry(name + ".pdf"));
        byte[] response = HttpRequest.get(url, true, RequestContext.current().getHttpClientConfig(), RequestContext.current().getServerConfig().getConnectTimeout(), RequestContext.current().getServerConfig().getReadTimeout(), false).getBody();

        zos.write(response);
        zos.closeEntry();
    }

    /**
     * Writes one CRLF-terminated CSV row per invoice after a header row and records one
     * DatevInvoiceData per invoice number. Date output uses three patterns: dd.MM.yyyy for the
     * CSV, yyyy-MM-dd for the ledger XML, and yyyy-MM for the month index.
     */
    private static void appendInvoiceCsv(@NotNull JsonArray data, @NotNull StringBuilder csv, @NotNull Map<String, DatevInvoiceData> invoiceNumberToDatevData) throws JsonException, ParseException {
        Objects.requireNonNull(data, "Can't extract invoice data from json. data is null.");
        Objects.requireNonNull(csv, "Can't extract invoice data from json. csv is null.");
        Objects.requireNonNull(invoiceNumberToDatevData, "Can't extract invoice data from json. invoiceNumberToDatevData is null.");

        // Convert timestamp into dd.mm.yyyy
        DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        DateTimeFormatter dfiso = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        DateTimeFormatter dfym = DateTimeFormatter.ofPattern("yyyy-MM");

        // Write headers
        csv.append("date,status,invoice_id,number,currency,total,total_excluding_tax,customer_id,customer_name,customer_email,vatid,pdf").append("\r\n");
        // Write fields
        for (int i = 0; i < data.length(); i++) {
            JsonObject item = data.getObject(i);

            // The invoice date is the time the invoice was finalized
            LocalDate date = parseTimestampDate(item.getObject("status_transitions").getString("finalized_at"));

            String customerVatId = null;
            JsonArray customerTaxIds = item.getArray("customer_tax_ids");
            // Only the first customer tax id is used; with none, the VAT field stays null and the
            // CSV gets an empty quoted value.
            if(customerTaxIds != null && customerTaxIds.length() > 0) {
                customerVatId = customerTaxIds.getObject(0).getString("value");
            }

            // The DatevInvoiceData constructor rejects nulls, so every invoice needs an
            // invoice_pdf URL to get through this loop.
            DatevInvoiceData data1 = new DatevInvoiceData(item.getString("invoice_pdf"), buildDatevLedgerXml(item, date.format(dfiso), customerVatId), date.format(dfym));
            // A repeated invoice number overwrites the earlier entry, so the nested zip keeps one
            // PDF and XML per number while the CSV keeps every row.
            invoiceNumberToDatevData.put(item.getString("number"), data1);

            // Get fields
            csv.append(date.format(df)).append(',');
            csv.append(item.getString("status")).append(',');
            csv.append(item.getString("id")).append(',');
            csv.append(item.getString("number")).append(',');
            csv.append(item.getString("currency")).append(',');
            // Amounts are wrapped in quotes because the comma decimal separator would otherwise
            // split the CSV field; for example, 1999 becomes "19,99".
            csv.append(formatQuotedAmount(item.getString("total"))).append(',');
            csv.append(formatQuotedAmount(item.getString("total_excluding_tax"))).append(',');
            csv.append(item.getString("customer")).append(',');
            // Free-text fields are quoted with inner quotes doubled, so commas or quotes in names
            // and emails stay inside one field.
            csv.append('"').append(escapeQuotes(item.getString("customer_name"))).append('"').append(',');
            csv.append('"').append(escapeQuotes(item.getString("customer_email"))).append('"').append(',');
            csv.append('"').append(customerVatId != null ? customerVatId : "").append('"').append(',');
            csv.append('"').append(item.getString("invoice_pdf")).append('"');
            csv.append("\r\n");
        }
    }

    /**
     * Gathers the ledger fields from one invoice: total with a dot decimal, number, first
     * line-item description, first account tax id (or null), customer VAT id, customer name and
     * address city. It passes them to DatevCsv.buildLedgerXml.
     */
    @NotNull
    private static String buildDatevLedgerXml(@NotNull JsonObject item,@NotNull String date, @Nullable String customerVatId) throws ParseException, JsonException {
        Objects.requireNonNull(item, "Can't get datev ledger xml from json. item is null.");
        Objects.requireNonNull(date, "Can't get datev ledger xml from json. date is null.");

        String rechnungssumme = formatAmountWithDot(item.getString("total"));
        String rechnungsnummer = item.getString("number");

        // Takes the first line item only, so the invoice needs at least one line.
        String datevDescription = item.getObject("lines").getArray("data").getObject(0).getString("description");

        String kontierungskey = null;

        // With no account tax ids, kontierungskey stays null when passed on.
        JsonArray accountTaxIds = item.getArray("account_tax_ids");
        if(accountTaxIds != null && accountTaxIds.length() > 0) {
            kontierungskey = accountTaxIds.getObject(0).getString("value");
        }

        String ustId = customerVatId;
        String empfaenger = item.getString("customer_name");
        String city = item.getObject("customer_address").getString("city");

        return DatevCsv.buildLedgerXml(rechnungssumme, date, rechnungsnummer, datevDescription, kontierungskey, ustId, empfaenger, city);
    }

    /**
     * For each charge, searches that customer's invoices for the one it paid, then writes one CSV
     * row plus one booking line and one fee line. Reading balance_transaction as an object means
     * each charge must carry the expanded transaction.
     */
    private static void appendChargeCsv(@NotNull JsonArray data, @NotNull StringBuilder csv, @NotNull StringBuilder datevExtfBookings, @NotNull StringBuilder datevExtfFees, int extfContraAccount, int extfFeeAccount, int extfTaxCode, @Nullable String extfCostCenter, @NotNull Long orgId) throws JsonException, RestException {
        Objects.requireNonNull(data, "Can't extract payment data from json. data is null.");
        Objects.requireNonNull(csv, "Can't extract payment data from json. csv is null.");
        Objects.requireNonNull(datevExtfBookings, "Can't extract payment data from json. datevExtfBookings is null.");
        Objects.requireNonNull(datevExtfFees, "Can't extract payment data from json. datevExtfFees is null.");
        Objects.requireNonNull(orgId, "Can't extract payment data from json. orgId is null.");

        // Convert timestamp into dd.mm.yyyy
        DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        // Write headers
        csv.append("date,charge_id,payment_intent_id,balance_transaction_id,currency,total,total_excluding_tax,tax,fee,description,customer_id,customer_name,customer_email,invoice_id,invoice_number,invoice_date").append("\r\n");
        for (int i = 0; i < data.length(); i++) {
            JsonObject item = data.getObject(i);

            // created holds epoch seconds as text; the same value is used below for the matching
            // window and the 5 second comparison.
            Instant instant = Instant.ofEpochSecond(Long.valueOf(item.getString("created")));
            // The search window runs from 365 days before the charge to one day after it. An
            // invoice paid for a charge outside that range is not found.
            Date begin = Date.from(instant.minus(365L, ChronoUnit.DAYS));
            Date end = Date.from(instant.plus(1L, ChronoUnit.DAYS));

            // Find stripe invoices that are associated to the charge, max 1yr backwards search
            String startingAfter = null;
            boolean hasMore = true;
            String invoiceId = null;
            String invoiceNumber = null;
            String invoiceTaxTotal = "";
            String invoiceNetTotal = "";
            String invoiceDateString = null;
            LocalDate invoiceDate = null;
            // Pages through the customer's invoices until a match is found or has_more is false,
            // so a charge with no match costs every page in the window.
            while (hasMore) {
                JsonObject result = StripeApi.getInvoices(begin, end, startingAfter, true, item.getString("customer"), orgId);
                JsonArray dataArray = result.getArray("data");
                // Example: a charge of amount 5000 created at second 1000 matches an invoice with
                // total 5000 paid at second 1004, since the gap is 4. A gap of 6 does not match.
                // The first match ends the scan.
                for (int j = 0; j < dataArray.length(); j++) {
                    JsonObject invoiceObject = dataArray.getObject(j);
                    // Same total and paid within 5 seconds of the charge
                    if (invoiceObject.getString("total").equals(item.getString("amount")) &&
                            invoiceObject.getObject("status_transitions") != null && invoiceObject.getObject("status_transitions").getString("paid_at") != null &&
                            Math.abs(Long.valueOf(invoiceObject.getObject("status_transitions").getString("paid_at")) - Long.valueOf(item.getString("created"))) <= 5) {
                        invoiceId = invoiceObject.getString("id");
                        invoiceNumber = invoiceObject.getString("number");
                        // Tax is derived as total minus total_excluding_tax; for 11900 and 10000
                        // that is 1900, written as "19,00".
                        invoiceTaxTotal = formatQuotedAmount(String.valueOf(Long.valueOf(invoiceObject.getString("total")) - Long.valueOf(invoiceObject.getString("total_excluding_tax"))));
                        invoiceNetTotal = formatQuotedAmount(invoiceObject.getString("total_excluding_tax"));
                        invoiceDateString = parseTimestampDate(invoiceObject.getString("created")).format(df);
                        invoiceDate = parseTimestampDate(invoiceObject.getString("created"));
                        break;
                    }
                }

                // The cursor here is the last id of the current page only, since invoice pages are
                // not accumulated.
                if (invoiceId == null) {
                    if ((boolean) result.get("has_more")) {
                        startingAfter = dataArray.getObject(dataArray.length() - 1).getString("id");
                    } else {
                        hasMore = false;
                    }
                } else {
                    hasMore = false;
                }
            }

            // Get fields
            csv.append(parseTimestampDate(item.getString("created")).format(df)).append(',');
            csv.append(item.getString("id")).append(',');
            csv.append(item.getString("payment_intent")).append(',');
            csv.append(item.getObject("balance_transaction").getString("id")).append(',');
            csv.append(item.getString("currency")).append(',');
            csv.append(formatQuotedAmount(item.getString("amount"))).append(',');
            // Without a matched invoice, the net and tax columns get empty strings, as do the
            // invoice id, number and date columns.
            csv.append(invoiceNetTotal).append(',');
            csv.append(invoiceTaxTotal).append(',');
            csv.append(formatQuotedAmount(item.getObject("balance_transaction").getString("fee"))).append(',');
            csv.append('"').append(escapeQuotes(item.getObject("balance_transaction").getString("description"))).append('"').append(',');
            csv.append(item.getString("customer")).append(',');
            csv.append('"').append(escapeQuotes(item.getObject("billing_details").getString("name"))).append('"').append(',');
            csv.append('"').append(escapeQuotes(item.getObject("billing_details").getString("email"))).append('"').append(',');
            csv.append(invoiceId != null ? invoiceId : "").append(',');
            csv.append(invoiceNumber != null ? invoiceNumber : "").append(',');
            csv.append(invoiceDateString != null ? invoiceDateString : "");
            csv.append("\r\n");

            // The booking and fee lines need a date, so an unmatched charge falls back to its own
            // creation date and is logged.
            if(invoiceDate == null) {
                invoiceDate = parseTimestampDate(item.getString("created"));
                Logger.logInfo("Can't get invoice date, using charge date instead for " + item.getString("id"));
            }
            // The document reference is the invoice number when one was matched, otherwise the
            // charge id.
            DatevCsv.appendBookingLine(datevExtfBookings, formatAmountWithComma(item.getString("amount")), invoiceDate, invoiceNumber != null ? invoiceNumber : item.getString("id"), extfContraAccount, extfTaxCode, extfCostCenter, "Stripe Umsatz");
            // The fee comes from the expanded balance transaction and is formatted the same way as
            // the amount.
            DatevCsv.appendFeeLine(datevExtfFees, formatAmountWithComma(item.getObject("balance_transaction").getString("fee")), invoiceDate, invoiceNumber != null ? invoiceNumber : item.getString("id"), extfFeeAccount, extfContraAccount,"Stripe Fee");
        }
    }

    /**
     * Writes every transaction to csv under a shared header. Rows whose type is payout, in any
     * letter case, are also copied into payoutCsv and turned into a payout EXTF line.
     */
    private static void appendBalanceTransactionCsv(@NotNull JsonArray data, @NotNull StringBuilder csv, @NotNull StringBuilder payoutCsv, StringBuilder datevExtfPayouts, int extfPayinAccount, int extfContraAccount) throws JsonException {
        Objects.requireNonNull(data, "Can't get balance transaction CSV from json. data is null.");
        Objects.requireNonNull(csv, "Can't get balance transaction CSV from json. balanceTransactionCsv is null.");
        Objects.requireNonNull(payoutCsv, "Can't get balance transaction CSV from json. payoutCsv is null.");
        Objects.requireNonNull(datevExtfPayouts, "Can't get balance transaction CSV from json. datevExtfPayouts is null.");

        // Convert timestamp into dd.mm.yyyy
        DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        // Add headers
        String header = "date,balance_transaction_id,type,currency,amount,description,fee,source";
        csv.append(header).append("\r\n");
        payoutCsv.append(header).append("\r\n");
        // Add fields
        for (int i = 0; i < data.length(); i++) {
            JsonObject item = data.getObject(i);

            // Each row is built once and appended to one or two builders, so both CSVs hold
            // identical text for a payout.
            StringBuilder line = new StringBuilder();

            // Convert timestamp
            line.append(parseTimestampDate(item.getString("created")).format(df)).append(',');
            line.append(item.getString("id")).append(',');
            line.append(item.getString("type")).append(',');
            line.append(item.getString("currency")).append(',');
            line.append(formatQuotedAmount(item.getString("amount"))).append(',');
            line.append('"').append(escapeQuotes(item.getString("description"))).append('"').append(',');
            line.append(formatQuotedAmount(item.getString("fee"))).append(',');
            line.append(item.getString("source"));
            line.append("\r\n");

            csv.append(line);

            // Special block for "payouts"
            if ("payout".equalsIgnoreCase(item.getString("type"))) {
                // payoutCsv received the same header above, so it is a filtered copy of csv.
                payoutCsv.append(line);
                // A leading minus is stripped before formatting; for example, -50000 becomes 50000
                // and then 500,00.
                DatevCsv.appendPayoutLine(datevExtfPayouts, formatAmountWithComma(StringUtil.stripLeading(item.getString("amount"), "-")), parseTimestampDate(item.getString("created")), item.getString("id"), extfPayinAccount, extfContraAccount,"Auszahlung von Stripe");
            }
        }

    }

    /**
     * Returns the comma-decimal amount in double quotes; for example, -5 becomes "-0,05".
     */
    @NotNull
    private static String formatQuotedAmount(@NotNull String amount) {
        Objects.requireNonNull(amount, "Can't get amount. data is input.");

        return '"' + formatAmountWithComma(amount) + '"';
    }

    // Doubles embedded quotes so the value stays inside its quoted CSV field
    @Nullable
    private static String escapeQuotes(@Nullable String value) {
        // null passes through unchanged, and StringBuilder.append then writes it as the text null
        // between the quotes.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Turns an integer amount in minor units, given as text, into a comma-decimal string by
     * splitting off the last two digits. Example: 12345 gives euro 123 and cent 45, so 123,45.
     */
    @NotNull
    private static String formatAmountWithComma(@NotNull String amount) {
        Objects.requireNonNull(amount, "Can't get amount. data is input.");

        // Keep the sign apart so small negative amounts are padded correctly
        String sign = "";
        if (amount.startsWith("-")) {
            sign = "-";
            amount = amount.substring(1);
        }

        // Pads to at least three digits so the two-digit cent split always leaves a euro part; 7
        // becomes 007 and then 0,07, and 42 becomes 042 and then 0,42.
        if (amount.length() == 1) {
            amount = "00" + amount;
        } else if (amount.length() == 2) {
            amount = '0' + amount;
        }

        int len = amount.length();
        String euro = amount.substring(0, len - 2);
        String cent = amount.substring(len - 2);
        return sign + euro + ',' + cent;
    }

    /**
     * Same steps as formatAmountWithComma but with a dot separator, used for the ledger XML total;
     * 12345 becomes 123.45.
     */
    @NotNull
    private static String formatAmountWithDot(@NotNull String amount) {
        Objects.requireNonNull(amount, "Can't get amount. data is input.");

        // Keep the sign apart so small negative amounts are padded correctly
        String sign = "";
        if (amount.startsWith("-")) {
            sign = "-";
            amount = amount.substring(1);
        }

        if (amount.length() == 1) {
            amount = "00" + amount;
        } else if (amount.length() == 2) {
            amount = '0' + amount;
        }

        int len = amount.length();
        String euro = amount.substring(0, len - 2);
        String cent = amount.substring(len - 2);
        return sign + euro + '.' + cent;
    }

    /**
     * Reads epoch seconds and returns the calendar date in the server's default zone. Text that is
     * not a whole number throws NumberFormatException.
     */
    @NotNull
    private static LocalDate parseTimestampDate(@NotNull String timeStamp) {
        Objects.requireNonNull(timeStamp, "Can't get local date. data is timeStamp.");

        return Instant.ofEpochSecond(Long.parseLong(timeStamp)).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    // Keeps the outer zip open when the nested zip is closed
    private static class NonClosingZipStream extends FilterOutputStream {
        /**
         * Wraps the outer ZipOutputStream; the FilterOutputStream write methods forward bytes into
         * the outer zip's current entry.
         */
        NonClosingZipStream(@NotNull ZipOutputStream out) {
            super(out);
        }

        /**
         * Closing does nothing, so the nested ZipOutputStream can finish its archive without
         * closing or flushing out the outer zip.
         */
        @Override
        public void close() {
        }
    }

    /**
     * Per-invoice values kept between appendInvoiceCsv and addDatevXmlToZip: the PDF URL to
     * download, the prebuilt ledger XML and the yyyy-MM month for document.xml.
     */
    private static class DatevInvoiceData {
        private String pdfUrl;
        private String ledgerXml;
        private String invoiceMonth;

        /**
         * All three values are required; a null makes the invoice loop fail with
         * NullPointerException before the zip is written.
         */
        DatevInvoiceData(@NotNull String pdfUrl, @NotNull String ledgerXml, @NotNull String invoiceMonth) {
            Objects.requireNonNull(pdfUrl, "Can't create datev invoice data because pdfUrl is null");
            Objects.requireNonNull(ledgerXml, "Can't create datev invoice data because ledgerXml is null");
            Objects.requireNonNull(invoiceMonth, "Can't create datev invoice data because invoiceMonth is null");

            this.pdfUrl = pdfUrl;
            this.ledgerXml = ledgerXml;
            this.invoiceMonth = invoiceMonth;
        }

        final @NotNull String getPdfUrl() {
            return pdfUrl;
        }

        final @NotNull String getLedgerXml() {
            return ledgerXml;
        }

        final @NotNull String getInvoiceMonth() {
            return invoiceMonth;
        }
    }
}
