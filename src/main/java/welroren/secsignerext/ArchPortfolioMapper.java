/*
 * Builds the read-only archive entry for one archived portfolio from the portfolio row and its
 * metadata rows. The three dates are formatted, the portfolio's version number is turned into a
 * state code and a translated state name, and two metadata types are pulled out of the list: the
 * workflow step count and all document names. All four arguments are checked for null before any
 * work is done.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchMetadata;
import welroren.archive.bo.ArchPortfolio;

/**
 * Maps archived portfolios and their metadata into an archive entry view object.
 */
public class ArchPortfolioMapper {

    public static ArchiveEntry buildArchPortfolioView(@NotNull final ArchPortfolio archPortfolio,
            @NotNull final List<ArchMetadata> archMetadataList,
            @NotNull final OrgTheme orgTheme,
            @NotNull final Locale locale) {
        // Null checks come first, so a missing argument fails at once with a named message rather
        // than deep inside the mapping.
        Objects.requireNonNull(archPortfolio, "archPortfolio must not be null");
        Objects.requireNonNull(archMetadataList, "archMetadataList must not be null");
        Objects.requireNonNull(orgTheme, "orgTheme must not be null");
        Objects.requireNonNull(locale, "locale must not be null");

        // The download link is a relative REST path ending in the portfolio ID, for example ID 42
        // gives ".../SPArchivePortfolio/Download/42".
        String downloadURL =
                String.format("/rest/signatureportal/v2/SPArchivePortfolio/Download/%s", archPortfolio.getId());

        String dateArchived = DateUtils.formatDate(archPortfolio.getDateCreated());
        String dateExpires = DateUtils.formatDate(archPortfolio.getDateExpires());
        String dateStarted = DateUtils.formatDate(archPortfolio.getStartedDate());

        // The state comes from the portfolio's version value; a null version would throw here.
        PortfolioState portfolioState = PortfolioState.fromValue(archPortfolio.getVersion().intValue());
        String statusType = portfolioState.getStateCode().name();
        String i18nKey = portfolioState.getNameKey();
        String nameTranslated = orgTheme.translate(i18nKey, locale);

        // Stays null when no step-count metadata exists or when its value is not an integer, so
        // "3" gives 3 and "abc" gives null.
        Integer currentStep = null;
        Optional<ArchMetadata> workflowStepCnt = archMetadataList.stream()
                .filter(md -> DocumentAttribute.WORKFLOW_STEP_COUNT.getAttributeId().equals(md.getMetadataTypeId()))
                .findFirst();
        if (workflowStepCnt.isPresent()) {
            try {
                currentStep = Integer.valueOf(workflowStepCnt.get().getMetadataValue());
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        // Keeps every DOCUMENT_NAME value in list order, duplicates included; an empty list if
        // there are none.
        List<String> documentNameList = archMetadataList.stream()
                .filter(md -> DocumentAttribute.DOCUMENT_NAME.getAttributeId().equals(md.getMetadataTypeId()))
                .map(md -> md.getMetadataValue())
                .collect(Collectors.toList());

        return new ArchiveEntry(archPortfolio.getId(), archPortfolio.getPortfolioName(), downloadURL, dateArchived, dateExpires,
                dateStarted, statusType, nameTranslated, currentStep, documentNameList);
    }
}
