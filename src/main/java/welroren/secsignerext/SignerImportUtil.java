package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;

/**
 * Helpers of the bulk signature signer import. Imported signers are held as a map of columns
 * ("SecSignId", "E-Mail", "Vorname", "Nachname", optionally "External"), where index i of every
 * column describes the same signer. The session keeps the imports under the keys
 * "importedFromCSV", "importedFromText", "importedFromSecSignID" and "importedFromGroup", each a
 * list of records whose "signers" entry is such a column map.
 */
final class SignerImportUtil {

    static final String SECSIGNID = "SecSignId";
    static final String EMAIL = "E-Mail";
    static final String FIRSTNAME = "Vorname";
    static final String LASTNAME = "Nachname";
    static final String EXTERNAL = "External";

    /** The columns every signer map has. */
    static final String[] COLUMNS = { SECSIGNID, EMAIL, FIRSTNAME, LASTNAME };

    /** The session keys holding the imports of the different sources. */
    static final String[] IMPORT_KEYS = { "importedFromCSV", "importedFromText", "importedFromSecSignID", "importedFromGroup" };

    /** Name prefix of the uploaded files that carry a signer map to be refreshed. */
    static final String SIGNER_MAP_PREFIX = "@SIGNERMAP";

    private SignerImportUtil() {
    }

    // -------------------- parsing -------------------- //

    /**
     * Reads a CSV file whose first line names the columns. Fields are separated by ';' when the
     * header line contains one, else by ','. Fields may be quoted with '"' ("" inside a quoted
     * field stands for one quote). Empty lines are skipped.
     *
     * @throws ParseException when the file has no header or a line has more fields than the header.
     */
    static Map<String, List<String>> parseCsv(HttpContent file) throws ParseException, IOException {
        if (file == null || file.getBytes() == null) {
            throw new IOException("No CSV file content.");
        }
        Charset charset = StandardCharsets.UTF_8;
        if (file.getCharset() != null && Charset.isSupported(file.getCharset())) {
            charset = Charset.forName(file.getCharset());
        }
        String text = new String(file.getBytes(), charset);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        String[] lines = text.split("\r\n|\r|\n");
        int lineNo = 0;
        while (lineNo < lines.length && lines[lineNo].trim().isEmpty()) {
            lineNo++;
        }
        if (lineNo >= lines.length) {
            throw new ParseException("The CSV file " + file.getFileName() + " has no header line.", 0);
        }
        char separator = lines[lineNo].indexOf(';') >= 0 ? ';' : ',';
        List<String> header = splitCsvLine(lines[lineNo], separator, lineNo);
        Map<String, List<String>> signers = new LinkedHashMap<>();
        for (String column : header) {
            signers.put(column.trim(), new ArrayList<>());
        }
        for (lineNo++; lineNo < lines.length; lineNo++) {
            if (lines[lineNo].trim().isEmpty()) {
                continue;
            }
            List<String> fields = splitCsvLine(lines[lineNo], separator, lineNo);
            if (fields.size() > header.size()) {
                throw new ParseException("Line " + (lineNo + 1) + " of the CSV file " + file.getFileName() + " has "
                        + fields.size() + " fields, but the header names " + header.size() + " columns.", lineNo);
            }
            for (int i = 0; i < header.size(); i++) {
                signers.get(header.get(i).trim()).add(i < fields.size() ? fields.get(i).trim() : "");
            }
        }
        normalizeSigners(signers);
        return signers;
    }

    /**
     * Reads the signers of an uploaded signer file (CSV).
     */
    static Map<String, List<String>> parseSigners(HttpContent file) throws ParseException, IOException {
        return parseCsv(file);
    }

    private static List<String> splitCsvLine(String line, char separator, int lineNo) throws ParseException {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        if (quoted) {
            throw new ParseException("Unterminated quoted field in line " + (lineNo + 1) + " of the CSV data.", lineNo);
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * Reads signers typed as text: entries separated by commas, semicolons or white space. An
     * entry with '@' may be an e-mail address or a SecSign ID and is put into both lists (the
     * service decides); any other entry is a SecSign ID. The two lists are not aligned by row.
     */
    static Map<String, List<String>> parseTextSigners(String text) {
        List<String> emails = new ArrayList<>();
        List<String> secSignIds = new ArrayList<>();
        if (text != null) {
            for (String entry : text.split("[,;\\s]+")) {
                if (entry.isEmpty()) {
                    continue;
                }
                if (entry.indexOf('@') >= 0) {
                    emails.add(entry);
                }
                secSignIds.add(entry);
            }
        }
        Map<String, List<String>> signers = new HashMap<>();
        signers.put(EMAIL, emails);
        signers.put(SECSIGNID, secSignIds);
        return signers;
    }

    /**
     * Whether the request uploads signer maps (files named with the prefix "@SIGNERMAP") whose
     * profile data is to be refreshed.
     */
    static boolean isSignerMapRequest(IncomingHttpRequest request) {
        return !request.getFiles(SIGNER_MAP_PREFIX, true).isEmpty();
    }

    /**
     * Checks that a signer file names every signer by SecSign ID or e-mail address and that the
     * e-mail addresses look like ones.
     *
     * @throws RestException (422) naming the file and the first bad row.
     */
    static void validateSigners(HttpContent file, Map<String, List<String>> signers) throws RestException {
        String fileName = file == null ? null : file.getFileName();
        if (signers == null || (!signers.containsKey(SECSIGNID) && !signers.containsKey(EMAIL))) {
            throw new RestException("The signer file " + fileName + " has neither a column " + SECSIGNID + " nor a column " + EMAIL + ".", 422);
        }
        List<String> secSignIds = signers.get(SECSIGNID);
        List<String> emails = signers.get(EMAIL);
        int rows = rowCount(signers);
        for (int i = 0; i < rows; i++) {
            String secSignId = valueAt(secSignIds, i);
            String email = valueAt(emails, i);
            if (secSignId.isEmpty() && email.isEmpty()) {
                throw new RestException("Signer " + (i + 1) + " of the signer file " + fileName + " has neither a SecSign ID nor an e-mail address.", 422);
            }
            if (!email.isEmpty() && email.indexOf('@') < 1) {
                throw new RestException("Signer " + (i + 1) + " of the signer file " + fileName + " has an invalid e-mail address: " + email, 422);
            }
        }
    }

    // -------------------- signer maps -------------------- //

    /**
     * Trims every value (null becomes "") and brings the map into the normal form of
     * {@link #normalizeSigners(Map)}.
     */
    static void cleanSigners(Map<String, List<String>> signers) {
        for (Map.Entry<String, List<String>> column : signers.entrySet()) {
            List<String> cleaned = new ArrayList<>();
            if (column.getValue() != null) {
                for (String value : column.getValue()) {
                    cleaned.add(value == null ? "" : value.trim());
                }
            }
            column.setValue(cleaned);
        }
        normalizeSigners(signers);
    }

    /**
     * Makes every column a modifiable list, adds the missing standard columns and pads all columns
     * with "" to the same number of rows.
     */
    static void normalizeSigners(Map<String, List<String>> signers) {
        for (String column : COLUMNS) {
            signers.putIfAbsent(column, new ArrayList<>());
        }
        int rows = rowCount(signers);
        for (Map.Entry<String, List<String>> column : signers.entrySet()) {
            List<String> values = column.getValue() == null ? new ArrayList<>() : new ArrayList<>(column.getValue());
            values.addAll(Collections.nCopies(rows - values.size(), ""));
            column.setValue(values);
        }
    }

    /**
     * Appends the rows of source to target. Columns only one side has are padded with "" so that
     * the rows stay aligned.
     */
    static void mergeSignerMaps(Map<String, List<String>> source, Map<String, List<String>> target) {
        int targetRows = rowCount(target);
        int sourceRows = rowCount(source);
        for (String column : source.keySet()) {
            if (!target.containsKey(column)) {
                target.put(column, new ArrayList<>(Collections.nCopies(targetRows, "")));
            }
        }
        for (Map.Entry<String, List<String>> column : target.entrySet()) {
            List<String> values = column.getValue() == null ? new ArrayList<>() : new ArrayList<>(column.getValue());
            values.addAll(Collections.nCopies(targetRows - values.size(), ""));
            List<String> added = source.get(column.getKey());
            for (int i = 0; i < sourceRows; i++) {
                values.add(valueAt(added, i));
            }
            column.setValue(values);
        }
    }

    /**
     * Collects the signers of all imports held in a session map into one new signer map. The
     * lists are copies, so changing the result leaves the session untouched. Empty when the
     * session holds no import.
     */
    @SuppressWarnings("unchecked")
    static Map<String, List<String>> copySignerMap(Map<String, Object> sessionMap) {
        Map<String, List<String>> signers = new LinkedHashMap<>();
        if (sessionMap == null) {
            return signers;
        }
        for (String key : IMPORT_KEYS) {
            List<Map<String, Object>> imports = MapUtils.getList(sessionMap, key);
            if (imports == null) {
                continue;
            }
            for (Map<String, Object> signerImport : imports) {
                Map<String, List<String>> imported = (Map<String, List<String>>) signerImport.get("signers");
                if (imported != null) {
                    mergeSignerMaps(imported, signers);
                }
            }
        }
        return signers;
    }

    /**
     * The signers of all imports of the session, in normal form, ready to be turned into steps.
     */
    static Map<String, List<String>> prepareSigners(Map<String, Object> sessionMap) {
        Map<String, List<String>> signers = copySignerMap(sessionMap);
        if (!signers.isEmpty()) {
            normalizeSigners(signers);
        }
        return signers;
    }

    /**
     * Builds one workflow step for each signer: the settings of bulkSignAction and a "signers"
     * list holding that signer. A signer is a user when the "External" column says so or, without
     * that column, when it has a SecSign ID; all others are external signers.
     */
    static List<Map<String, Object>> buildSteps(Map<String, List<String>> signers, Map<String, Object> bulkSignAction) {
        List<Map<String, Object>> steps = new ArrayList<>();
        int rows = rowCount(signers);
        String userType = SignerType2.typeName(SignerType.USER.getTypeCode());
        String externalType = SignerType2.typeName(SignerType.EXTERNAL_SIGNER.getTypeCode());
        for (int i = 0; i < rows; i++) {
            String secSignId = valueAt(signers.get(SECSIGNID), i);
            String type = valueAt(signers.get(EXTERNAL), i);
            if (type.isEmpty()) {
                type = secSignId.isEmpty() ? externalType : userType;
            }
            Map<String, Object> signer = new HashMap<>();
            if (userType.equals(type)) {
                signer.put("name", secSignId);
            }
            signer.put("emailaddress", valueAt(signers.get(EMAIL), i));
            signer.put("firstname", valueAt(signers.get(FIRSTNAME), i));
            signer.put("lastname", valueAt(signers.get(LASTNAME), i));
            signer.put("signer_type", type);

            Map<String, Object> step = bulkSignAction == null ? new HashMap<>() : new HashMap<>(bulkSignAction);
            List<Map<String, Object>> stepSigners = new ArrayList<>();
            stepSigners.add(signer);
            step.put("signers", stepSigners);
            steps.add(step);
        }
        return steps;
    }

    // -------------------- bulk sign process records -------------------- //

    /**
     * A new, not yet stored copy of the document (content shared), to be signed by one signer.
     */
    static WorkflDocument copyDocument(WorkflDocument document) {
        WorkflDocument copy = (WorkflDocument) document.copy();
        copy.setId(null);
        return copy;
    }

    /**
     * Links the copy of a document to the portfolio step of the signer that signs it.
     */
    static WflPfBSSgnDocSgn createDocSigner(WorkflPfStep step, WorkflDocument document) {
        WflPfBSSgnDocSgn docSigner = new WflPfBSSgnDocSgn();
        docSigner.setWflPfStepSignerId(step.getId());
        docSigner.setWorkflDocumentId(document.getId());
        return docSigner;
    }

    /**
     * Links a step signer to the bulk sign process.
     */
    static BulkSignatureProcessStepSigner toBulkStepSigner(BulkSignProcess process, WflPfStepSigner stepSigner) {
        BulkSignatureProcessStepSigner processStepSigner = new BulkSignatureProcessStepSigner();
        processStepSigner.setBulkSignProcessId(process.getId());
        processStepSigner.setWflPfStepSignerId(stepSigner.getId());
        return processStepSigner;
    }

    // -------------------- helpers -------------------- //

    private static int rowCount(Map<String, List<String>> signers) {
        int rows = 0;
        for (List<String> values : signers.values()) {
            if (values != null) {
                rows = Math.max(rows, values.size());
            }
        }
        return rows;
    }

    private static String valueAt(List<String> values, int index) {
        if (values == null || index >= values.size() || values.get(index) == null) {
            return "";
        }
        return values.get(index);
    }
}
