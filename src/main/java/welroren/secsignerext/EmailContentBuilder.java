/*
 * Builds an email's subject and HTML body for one language from the organisation theme's
 * translatable patterns, an optional post-processor and appended content suppliers. EmailBuilder
 * uses it in place of a pattern type and reads its content type as the email group type.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class EmailContentBuilder {

	private final String subjectPattern;
	private final String bodyPattern;
	private final int contentType;
	/**
	 * Called in insertion order on every build, so their content is computed at build time.
	 */
	private final List<Supplier<String>> contentSuppliers;

	private Function<String, String> postProcessor;

	public EmailContentBuilder(@NotNull String subjectPattern, @NotNull String bodyPattern, int contentType) {
		this.contentSuppliers = new LinkedList<>();
		this.subjectPattern = subjectPattern;
		this.bodyPattern = bodyPattern;
		this.contentType = contentType;
	}
	
	public int getPatternType() {
		return this.contentType;
	}
	
	/**
	 * The post-processor sees only the translated subject and body; supplier output is appended
	 * afterwards without it. For example, body 'Hi' with suppliers giving 'A' and 'B' yields
	 * 'Hi<br><br>A<br><br>B'. The subject becomes the name and the content the UTF-8 signature
	 * bytes.
	 */
	public SignerTO build(String language, @NotNull Long orgId) throws RestException {

		OrgTheme theme = ServiceLocator.getInstance().getService(OrgThemeService.class).getThemeOf(orgId);
		String subject = theme.translate(this.subjectPattern, language);
		String body = theme.translate(this.bodyPattern, language);
		
		StringBuilder content = new StringBuilder();
		if (this.postProcessor != null) {
			content.append(this.postProcessor.apply(body));
			
			// Subject also should be postprocessed
			subject = this.postProcessor.apply(subject);
		} else {
			content.append(body);
		}
		
		for (Supplier<String> contentSupplier : this.contentSuppliers) {
			content.append("<br>").append("<br>").append(contentSupplier.get());
		}
		
		SignerTO result = new SignerTO();
		result.setSortOrder(-1);
		result.setName(subject);
		result.setSignature(content.toString().getBytes(StandardCharsets.UTF_8));
		return result;
	}

	public void addContentSupplier(@NotNull Supplier<String> contentSupplier) {
		Objects.requireNonNull(contentSupplier, "Cannot add content supplier. Content supplier is null.");
		this.contentSuppliers.add(contentSupplier);
	}

	public void setPostProcessor(Function<String, String> postProcessor) {
		this.postProcessor = postProcessor;
	}
}
