/*
 * Builds an OpenAI-style request from a provider-neutral prompt and its tool list, posts it over
 * HTTP and maps the reply back. create turns the prompt into a map, adds the configured model,
 * encodes it as UTF-8 JSON and posts it with the headers from buildHeaders. The reply body is
 * decoded and parsed before the status code is checked. parseChatCompletionResponse is static and
 * does the JSON-to-result mapping on its own, so it can also be used on replies obtained
 * elsewhere. The only state is the config, which is read on each call and never changed here.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.LlmModelType;

/**
 * Sends one chat prompt to an OpenAI-style chat completions endpoint and turns the JSON reply into
 * a PromptResponseTO carrying the prompt id, raw body and round-trip time.
 */
public class OpenAiAdapter implements OperatorFactory {
    /**
     * Supplies the model, endpoint, timeout and API key; it is set once in the constructor.
     */
    private final LlmConfig config;

    public OpenAiAdapter(LlmConfig config) {
        this.config = config;
    }

    /**
     * generate chat answer based on chatCompletionPromptTO
     *
     * @param chatCompletionPrompt chatCompletionPromptTO to generate response for
     * @return Response object
     */
    @Override
    public PromptResponseTO create(@NotNull Long promptId, @NotNull ChatCompletionPrompt chatCompletionPrompt,
                              @NotNull List<ToolDefinition> availableTools) throws ServiceException {
      Objects.requireNonNull(promptId, "OpenAIAdapter.generateChat: promptId must not be null");
      Objects.requireNonNull(chatCompletionPrompt,
              "generateChat: chatCompletionPromptTO must not be null");
      Objects.requireNonNull(availableTools, "OpenAIAdapter.generateChat: availableTools must not be null");
      OpenAIChatCompletionPrompt openAIPrompt = new OpenAIChatCompletionPrompt(chatCompletionPrompt,
              availableTools);
      final byte[] requestData;
      Map<String, Object> promptMap = BaseTransferObject.toMap(openAIPrompt, true);
      // The entry is put after toMap, so it replaces any model value the converted prompt may
      // carry.
      promptMap.put("model", config.getModel());
      String jsonPrompt = JsonWriter.write(promptMap);
      requestData = jsonPrompt.getBytes(StandardCharsets.UTF_8);
       // The endpoint first goes through the provider's stripChatPath, then the fixed completions
       // path is appended.
       String apiUrl = UrlBuilder.join(LlmModelType.Provider.OPENAI.stripChatPath(config.getEndpoint()),
              "/v1/chat/completions");
      HttpRequest request;
      HttpContent response;
      long start;
      long end;
      try {
        Logger.logTrace("OpenAIAdapter: Sending prompt " + promptId + " to " + config.getModel() + ": " + jsonPrompt);
        request = new UrlConnectionHttpClient(apiUrl, "POST", config.getTimeout(), buildHeaders(), requestData,
                "application/json", null, null);
        // Timing starts just before execute and ends after disconnect, so it spans sending,
        // waiting and reading the response.
        start = System.nanoTime();
        request.execute();
      } catch (IOException e) {
        throw new ServiceException(
                "Error while trying to create HTTP request so send request to LLM " + config.getEndpoint(), e);
      }
      // The status is kept here but checked only after decoding, so the error at 640 can quote the
      // reply text.
      final int statusCode;
      try {
        statusCode = request.getStatusCode();
        Logger.logTrace("OpenAIAdapter: Got response for promptId " + promptId + " Response Code: " + statusCode);
        response = request.getResponse(false);
        request.disconnect();
      } catch (IOException e) {
        throw new ServiceException("Error while trying to get response from HTTP request to LLM " + config.getEndpoint(),
                e);
      }
      end = System.nanoTime();
      final String responseContent;
      final JsonObject jsonResponse;
      try {
        // The charset named by the response is used. Null falls back to UTF-8. A name the
        // JVM does not know ends in the ServiceException below.
        String encoding = response.getCharset();
        if (encoding == null) {
          encoding = "UTF-8";
        }
        responseContent = new String(response.getBody(), encoding);
        Logger.logTrace("OpenAIAdapter: Got response for promptId " + promptId + " " + responseContent);
        jsonResponse = JsonParser.parse(responseContent);
      } catch (JsonParseException | UnsupportedEncodingException e) {
        throw new ServiceException("Error while trying to parse response from LLM " + config.getEndpoint(), e);
      }
      // A non-200 reply whose body is not valid JSON fails earlier, at 635, with the parse error
      // instead of this status error.
      if (statusCode != HttpURLConnection.HTTP_OK) {
        throw new ServiceException(
                        "LLM returned with error code " + statusCode + ": " + responseContent);
      }
      PromptResponseTO result = parseChatCompletionResponse(jsonResponse);
      result.setPromptId(promptId);
      // The raw body is stored re-encoded as UTF-8, whatever charset it arrived in.
      result.setRawResponse(responseContent.getBytes(StandardCharsets.UTF_8));
      // Integer division turns nanoseconds into whole milliseconds, e.g. 1,234,567,890 ns gives
      // 1234 ms.
      result.setDurationMillis((end - start) / 1000000);
      Logger.logTrace("OpenAIAdapter: PromptId " + promptId + " took " + result.getDurationMillis() + " ms");
      return result;
    }


    @NotNull
    public static PromptResponseTO parseChatCompletionResponse(@NotNull JsonObject jsonResponse) {
        Objects.requireNonNull(jsonResponse, "parseChatCompletionResponse: jsonResponse must not be null");
        final ChatCompletionResponse response;
        // The parsed object goes back to a JSON string so it can be bound to the typed response
        // class.
        response = BaseTransferObject.convertValue(jsonResponse.toJsonString(),
                new ChatCompletionResponse(), ChatCompletionResponse.getResponseClass());
        // Each choice becomes one message, in the order the reply lists them.
        List<PromptResponseMessageTO> messages = response.getChoices().stream().map(ChatCompletionResponse.ChatChoice::toMessage)
                .collect(Collectors.toList());
        PromptResponseTO result = new PromptResponseTO();
        result.setMessages(messages);
        result.setPromptTokens(response.getUsage().getPromptTokens());
        result.setCompletionTokens(response.getUsage().getCompletionTokens());
        Long timestamp = (Long)jsonResponse.get("created");
        // The value is taken as seconds and scaled to the milliseconds Date expects, e.g. 60
        // becomes 60000.
        result.setCreatedDate(new Date(timestamp * 1000L));
        return result;
    }


    private final Map<String, String> buildHeaders() {
      final Map<String, String> headers = new HashMap<>();
      headers.put("Accept", "application/json");
      // The Authorization header is sent only when the key has text; otherwise the request carries
      // just the Accept header.
      if (StringUtil.hasText(config.getApiKey())) {
        headers.put("Authorization", "Bearer " + config.getApiKey());
      }
      return headers;
    }

}
