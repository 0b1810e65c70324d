package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;

/**
 * Service for managing <strong>document classification templates</strong>.
 */
public interface DocClassTemplateService {
	/**
	 * Lists all <strong>values</strong> of doc class templates for the following calling organization.
	 *
	 * @param organization Id of the organization for which the doclass templates should be listed
	 * @return list of document classification templates for the given organization
	 */
	@NotNull List<DocClassTemplate> listTemplates(@NotNull Long organization) throws RestException;

	/**
	 * Lists all <strong>values</strong> of the default doc class templates for the following calling organization.
	 *
	 * @param organization Id of the organization for which the doclass templates should be listed
	 * @return list of default document classification templates
	 */
	@NotNull List<DocClassTemplate> listDefaultTemplates(@NotNull Long organization) throws RestException;

	/**
	 * Get searched document classification template.
	 *
	 * @param id Id of the doc class template
	 * @return searched document classification template
	 */
	DocClassTemplate getTemplate(@NotNull Long id) throws RestException;

	/**
	 * Save a document classification template.
	 *
	 * @param template document classification template
	 * @return saved document classification template
	 */
	DocClassTemplate saveTemplate(@NotNull DocClassTemplate template) throws RestException;

	/**
	 * Update a document classification template.
	 *
	 * @param templateId Id of the doc class template
	 * @param template document classification template
	 * @return updated template
	 */
	DocClassTemplate updateTemplate(@NotNull Long templateId, @NotNull DocClassTemplate template) throws RestException;

	/**
	 * Deletes a list of document classifications templates.
	 *
	 * @param templateIds list of IDs that should get deleted
	 */
	void deleteTemplates(@NotNull Set<Long> templateIds) throws RestException;
}
