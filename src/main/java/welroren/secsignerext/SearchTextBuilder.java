package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WflPfStepSigner;

/**
 * Builds a list of searchable text segments for a portfolio.
 *
 * @see ArchPortfolio
 * @see #build(Integer)
 * @see #build()
 */
public class SearchTextBuilder {

  /**
   * The parts are kept apart so build() can order them: signer names, then document names, then
   * the portfolio name, then document text. build() does not clear them, so add calls accumulate
   * and repeated builds return the same segments.
   */
  private final List<String> stepSignerNames = new ArrayList<>();
  private final List<String> documentNames = new ArrayList<>();
  private final List<String> documentTexts = new ArrayList<>();
  private String portfolioName;

  /**
   * Adds step-signers to the builder
   *
   * @param stepSigners a list of {@link WflPfStepSigner}
   */
  public SearchTextBuilder addStepSigners(@NotNull List<WflPfStepSigner> stepSigners) {
    Objects.requireNonNull(stepSigners, "stepSigners cannot be null");

    stepSigners.stream().map(this::formatStepSigner).forEach(stepSignerNames::add);
    return this;
  }

  /**
   * Adds documents to the builder
   *
   * @param archDocuments a list of {@link ArchDocument}
   */
  public SearchTextBuilder addDocuments(@NotNull List<ArchDocument> archDocuments) {
    Objects.requireNonNull(archDocuments, "archDocuments cannot be null");

    archDocuments.stream()
        .filter(Objects::nonNull)
        .forEach(document -> {
          String documentName = document.getDocumentName();
          if (documentName != null) {
            documentNames.add(TextNormalizer.normalize(documentName));
          }

          byte[] contentBytes = document.getDocument();
          if (contentBytes != null) {
            // A failure to extract one document is logged and skipped, so the other documents are
            // still indexed. That document's name has already been added.
            try {
              Iterable<Paragraph>
                  paragraphs = TextExtractor.extract(contentBytes);
              String normalizedText = collectText(paragraphs);
              if (normalizedText != null) {
                documentTexts.add(normalizedText);
              }
            } catch (Exception e) {
              Logger.logErrorWithCause("Failed to process document: " + e.getMessage(), e);
            }
          }
        });
    return this;
  }

  /**
   * Sets the portfolio of the documents and stepSigners
   *
   * @param archPortfolio the {@link ArchPortfolio}
   */
  public SearchTextBuilder setPortfolio(@NotNull ArchPortfolio archPortfolio) {
    Objects.requireNonNull(archPortfolio, "archPortfolio cannot be null");

    // The template name and status are joined, skipping empty parts, and then normalized. A second
    // call replaces the earlier name.
    portfolioName = TextNormalizer.normalize(
        StringHelper.joinNonEmpty(archPortfolio.getTemplateName(),
            new String[] {archPortfolio.getStatus()})
    );
    return this;
  }

  /**
   * Returns a list of segments with a maximum length of 250
   *
   * @return a list of formated segments of type {@link String}
   */
  public List<String> build() {
    return build(250);
  }

  /**
   * Returns a list of segments with a maximum length restriction
   *
   * @param maxLength the maximum length of the segment, e.g 250
   * @return a list of formated segments of type {@link String}
   */
  public List<String> build(@NotNull Integer maxLength) {
    Objects.requireNonNull(maxLength, "maxLength cannot be null");

    var metaParts = new ArrayList<String>();

    if (!stepSignerNames.isEmpty()) {
      metaParts.add(String.join(" | ", stepSignerNames));
    }

    if (!documentNames.isEmpty()) {
      metaParts.add(String.join(" | ", documentNames));
    }

    if (StringHelper.hasText(portfolioName)) {
      metaParts.add(portfolioName);
    }

    // Example: signers "ann", "bob", document "a.pdf" and portfolio "t" give "ann | bob | a.pdf |
    // t".
    var metaString = String.join(" | ", metaParts);

    var metaSegments = StringHelper.splitByMaxBytes(metaString, maxLength, '|');

    var contentSegments = documentTexts.stream()
        .flatMap(text ->
            StringHelper.splitByMaxBytes(text, maxLength, ' ').stream())
        .collect(Collectors.toList());

    // Metadata segments always come first, followed by each document's text segments in the order
    // the documents were added.
    var fullTextSegments = Stream.concat(metaSegments.stream(), contentSegments.stream())
        .collect(Collectors.toList());

    return fullTextSegments;
  }

  private final String formatStepSigner(@NotNull WflPfStepSigner stepSigner) {
    String signerInfo = "";
    signerInfo = appendPart(signerInfo, stepSigner.getSecSignIdName());
    signerInfo = appendPart(signerInfo, stepSigner.getEmailAddress());
    signerInfo = appendPart(signerInfo, stepSigner.getFullName());

    // appendPart puts a space before every part, so trim removes the leading one. User "jd" with
    // full name "j d" gives "jd j d".
    return signerInfo.trim();
  }

  private final String appendPart(@NotNull String signerInfo, String part) {
    if (StringHelper.hasText(part)) {
      signerInfo = signerInfo + ' ' + TextNormalizer.normalize(part);
    }
    return signerInfo;
  }

  private final String collectText(@NotNull Iterable<Paragraph> paragraphs) {
    StringBuilder sb = new StringBuilder();
    // The tokens of all paragraphs are joined into one string, so paragraph boundaries are not
    // kept. Blank tokens are dropped.
    for (Paragraph paragraph : paragraphs) {
      for (TextToken token : paragraph) {
        String tokenText = token.getText();
        if (tokenText != null && !tokenText.trim().isEmpty()) {
          sb.append(tokenText).append(' ');
        }
      }
    }
    return TextNormalizer.normalize(sb.toString());
  }

}
