/*
 * Sends one chat prompt with its available tools to a chat completions endpoint as a JSON POST and
 * turns the JSON reply into a ChatResponse. generateChat builds the body from a
 * ChatCompletionRequest plus the configured model, sends it to the provider's base address, reads
 * the status and body, and disconnects afterwards; I/O and parse failures surface as LlmException.
 * parseChatCompletionResponse maps choices, token usage and creation time, and generateChat adds
 * the prompt id, raw body and elapsed time.
 */
package welroren.secsignersigg;

import welroren.secsignerext.JsonParseException;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.JsonObject;
import welroren.secsignerext.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.LlmModelType;
import welroren.secsignerext.Logger;

public class OpenAiAdapter implements ChatAdapter {

    /**
     * Supplies model, provider, timeout and API key, which are read afresh on every request.
     */
    private final LlmSettings settings;

    public OpenAiAdapter(LlmSettings settings) {
        this.settings = settings;
    }

    @Override
    public ChatResponse generateChat(@NotNull Long promptId,
                                       @NotNull ChatPrompt chatPrompt,
                                       @NotNull List<ToolDefinition> availableTools) throws LlmException {
        // Null arguments fail fast with NullPointerException, since the annotations alone are not
        // checked at run time.
        Objects.requireNonNull(promptId, "OpenAIAdapter.generateChat: promptId must not be null");
        Objects.requireNonNull(chatPrompt, "generateChat: chatCompletionPromptTO must not be null");
        Objects.requireNonNull(availableTools, "OpenAIAdapter.generateChat: availableTools must not be null");

        // Map the chatCompletionPrompt Object to the Parameters Map
        Map<String, Object> parameters = ObjectConverter.toMap(new ChatCompletionRequest(chatPrompt, availableTools), true);
        // And add the rest of the parameters
        parameters.put("model", settings.getModel());
        // Serialized once so the same text is logged and sent as UTF-8 bytes.
        String requestBody = JsonSerializer.serialize(parameters);
        byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);

        // URL
        String url = UrlBuilder.join(
                LlmModelType.Provider.OPENAI.resolve(settings.getProvider()),
                "/v1/chat/completions");

        HttpRequest httpRequest;
        long start;
        try {
            Logger.info("OpenAIAdapter: Sending prompt " + promptId + " to " + settings.getModel() + ": " + requestBody);

            // Execute the HTTP-Request
            httpRequest = new HttpPostRequest(url, "POST", settings.getTimeout(), buildHeaders(), bytes, "application/json", null, null);

            // Timing starts just before sending, so the duration covers the round trip and reading
            // the reply but not building the request.
            start = System.nanoTime();
            try {
                httpRequest.send();
            } catch (IOException e) {
                // A failed send still releases the connection; the outer catch wraps the error.
                httpRequest.disconnect();
                throw e;
            }
        } catch (IOException e) {
            throw new LlmException(
                    "Error while trying to create HTTP request so send request to LLM "
                            + settings.getProvider(), e);
        }

        int responseCode;
        HttpResponse response;
        try {
            // The finally block disconnects whether or not reading succeeds, so the status and
            // body must both be read inside it.
            try {
                // 1. read the response code
                responseCode = httpRequest.getResponseCode();

                Logger.info("OpenAIAdapter: Got response for promptId " + promptId + " Response Code: " + responseCode);
                // 2. getResponse
                response = httpRequest.getResponse(false);
            } finally {
                // 3. disconnect
                httpRequest.disconnect();
            }

        } catch (IOException e) {
            throw new LlmException(
                    "Error while trying to get response from HTTP request to LLM "
                            + settings.getProvider(), e);
        }

        // now process response:
        long end = System.nanoTime();
        String responseBody;
        JsonObject jsonResponse;
        try {
            String encoding = response.getCharset();
            // Decodes with the reply's charset, or UTF-8 when none is given; an unknown charset
            // name becomes an LlmException.
            responseBody = new String(response.getBody(), encoding != null ? encoding : "UTF-8");
            Logger.info("OpenAIAdapter: Got response for promptId " + promptId + " " + responseBody);
            jsonResponse = JsonParser.parse(responseBody);
        } catch (JsonParseException | UnsupportedEncodingException e) {
            throw new LlmException("Error while trying to parse response from LLM "
                    + settings.getProvider(), e);
        }
        // The body is parsed before the status is checked, so an error reply that is not JSON is
        // reported as a parse failure rather than with its code.
        if (200 != responseCode) {
            throw new LlmException("LLM returned with error code " + responseCode + ": " + responseBody);
        }

        ChatResponse answer = parseChatCompletionResponse(jsonResponse);

        answer.setPromptId(promptId);
        // The raw body is stored re-encoded as UTF-8, whatever charset the reply used.
        answer.setRawBody(responseBody.getBytes(StandardCharsets.UTF_8));
        // Nanoseconds to milliseconds: 1,500,000,000 ns / 1000 / 1000 = 1500 ms.
        answer.setDurationMs((end - start) / 1000 / 1000);
        Logger.info("OpenAIAdapter: PromptId " + promptId + " took " + answer.getDurationMs() + " ms");
        return answer;
    }

    /**
     * Turns a ChatCompletionResponse to a ChatResponse
     *
     * @param jsonResponse Raw response in JSON
     * @return ChatResponse
     */
    @NotNull
    public static ChatResponse parseChatCompletionResponse(@NotNull JsonObject jsonResponse) {
        Objects.requireNonNull(jsonResponse, "parseChatCompletionResponse: jsonResponse must not be null");

        ChatCompletionResponse openAiResponse = ObjectConverter.fromMap(jsonResponse.getObject(),
                new ChatCompletionResponse(), ChatCompletionResponse.descriptor());

        // Each choice becomes one ChatResult, in the order received.
        List<ChatResult> results = openAiResponse.getChoices().stream()
                .map(ChatCompletionResponse.Choice::toResult)
                .collect(Collectors.toList());
        ChatResponse chatResponse = new ChatResponse();
        chatResponse.setChoices(results);
        chatResponse.setPromptTokens(openAiResponse.getUsage().getPromptTokens());
        chatResponse.setCompletionTokens(openAiResponse.getUsage().getCompletionTokens());
        /* Created in JSON is a timestamp */
        Long created = (Long) jsonResponse.getField("created");
        // The created field holds seconds since the epoch and must arrive as a Long; multiplying
        // by 1000 gives the milliseconds Date expects.
        chatResponse.setCreated(new Date(created.longValue() * 1000));
        return chatResponse;
    }

    /**
     * Convenience method to set the Headers with Authorization Bearer (if apiKey is provided) and JSON standard
     *
     * @return the Header Map
     */
    private final Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The Authorization header is added only when the key has text, so keyless providers get
        // just the Accept header; the content type is passed to the request separately.
        if (StringUtil.hasText(settings.getApiKey())) {
            headers.put("Authorization", "Bearer " + settings.getApiKey());
        }
        return headers;
    }
}
