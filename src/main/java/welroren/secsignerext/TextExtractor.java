package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Plain text of a PDF: every page is rendered into its text index, and the words of each page
 * are taken line by line, left to right. A document that cannot be read gives no paragraphs.
 */
public final class TextExtractor {

    private TextExtractor() {
    }

    public static Iterable<Paragraph> extract(byte[] pdf) {
        return extractParagraphs(pdf);
    }

    public static ParagraphList extractParagraphs(byte[] pdf) {
        ParagraphList result = new ParagraphList();
        PdfTextDocument document;
        try {
            document = new PdfTextDocument(pdf);
        } catch (Exception e) {
            Logger.logWarning("Cannot extract text, the document cannot be read: " + e.getMessage());
            return result;
        }
        try {
            for (int i = 0; i < document.getPageCount(); i++) {
                Paragraph paragraph = new Paragraph(i);
                PageTextIndex page = document.getPage(i);
                if (page != null) {
                    List<TextMatch> words = new ArrayList<>(page.getMatches());
                    words.sort(Comparator.comparingInt((TextMatch m) -> m.depth)
                            .thenComparingDouble(m -> m.getBounds() == null ? 0 : m.getBounds().getMinX()));
                    for (TextMatch word : words) {
                        if (word.getText() != null && !word.getText().isBlank()) {
                            paragraph.add(new TextToken(word.getText(), word.getBounds()));
                        }
                    }
                }
                result.add(paragraph);
            }
        } finally {
            document.release();
        }
        return result;
    }
}
