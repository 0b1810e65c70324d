/*
 * Picks the adapter for an LLM configuration from the provider of its model type id. OPENAI is the
 * only mapped provider and gets a new OpenAiAdapter. Every other provider throws a
 * ServiceException that names the config id, the provider and the model type id.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.LlmModelType;

public final class LlmAdapterFactory {

    @NotNull
    public static OperatorFactory create(LlmConfig config) throws ServiceException {
        LlmModelType.Provider provider;
        provider = LlmModelType.Provider.fromId(config.getModelTypeId());
        switch (provider) {
            case OPENAI:
                return new OpenAiAdapter(config);
            default:
                throw new ServiceException("Could not map LLM provider to adapter: Config with id "+ config.getId() + " specified model type " + provider + " with id " + config.getModelTypeId() + " but no adapter available");
        }
    }

}
