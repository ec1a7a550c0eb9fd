/*
 * Assembles the system instruction text for an AI chat by loading text templates from the
 * classpath under chat-prompts/ and filling in placeholders. buildPrePrompt picks a template from
 * the context's task and, depending on the task, substitutes a JTOON encoding of the base test
 * actions and a bullet list of annotated functions. buildConstraintPrompt returns an extra
 * template chosen by a type key. Both go through readFileOrEmpty, so a missing resource yields
 * empty text instead of an exception.
 */
package josf.ai.gpt.prompt;

import dev.toonformat.jtoon.JToon;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import josf.ai.gpt.models.ChatContext;
import josf.ai.gpt.tools.GPTTool;
import josf.util.Logger;

import nl.sellavik.receivePorts.JosfFunctionsRoutes;
import nl.sellavik.test.action.TestActionTranslator;
import nl.sellavik.test.data.functions.JosfFunction;

public class PrePromptBuilder {

    /**
     * Placeholders are matched as literal text, not as a regex, and every occurrence in a template
     * is replaced.
     */
    private static final String PLACEHOLDER_JOSF_ACTIONS = "{{JOSF_BASE_ACTIONS}}";
    private static final String PLACEHOLDER_JOSF_FUNCTIONS = "{{JOSF_FUNCTIONS}}";
    private ChatContext context;
    private List<GPTTool> tools;
    private Logger logger = Logger.getLogger(PrePromptBuilder.class.getName());

    public PrePromptBuilder(ChatContext context) {
        // Delegates with an empty immutable tool list.
        this(context, List.of());
    }

    public PrePromptBuilder(ChatContext context, List<GPTTool> tools) {
        this.context = context;
        this.tools = tools;
    }


    /**
     * Reads a classpath resource as UTF-8 text. A missing resource or a read failure is logged and
     * rethrown as IOException, so the caller chooses the fallback.
     */
    private String readFile(String path) throws IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream(path);
        if (is == null) {
            logger.error("Failed to read file: " + path + " - resource not found");
            throw new IOException("Resource not found: " + path);
        }
        // Try-with-resources on the existing stream closes it on both success and failure.
        try (is) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to read file: " + path + " - " + e.getMessage());
            throw new IOException("Failed to read file: " + path, e);
        }
    }

    /**
     * Returns the primary resource and falls back to the backup only when the primary throws. An
     * empty but readable primary is returned as "" without trying the backup, and any empty result
     * is logged.
     */
    private String readEitherFile(String path, String backupPath) {
        String content = "";
        try {
            content = readFile(path);
        } catch (IOException e) {
            try {
                content = readFile(backupPath);
            } catch (IOException ex) {
                logger.error("Failed to read backup file: " + backupPath + " - " + ex.getMessage());
            }

        }

        if (!content.isEmpty()) {
            return content;
        } else {
            logger.error("Failed to read both files: " + path + " and backup file: " + backupPath);
            return "";
        }
    }

    /**
     * Returns "" on failure; readFile has already logged the cause, so a missing template just
     * shortens the prompt.
     */
    private String readFileOrEmpty(String path) {
        try {
            return readFile(path);
        } catch (IOException e) {
            return "";
        }
    }

    public String buildPrePrompt() {
        StringBuilder prompt = new StringBuilder();

        // A null task makes this enum switch throw NullPointerException; each ChatTask constant
        // has its own branch.
        switch (context.getTask()) {
            case CHAT :
                // Tool-enabled chat gets the entry template with both the function list and the
                // action list filled in. Otherwise the generate template is used as it is, with no
                // placeholders applied.
                if (context.isCanUseTools()) {
                    String entryPrompt = new PromptTemplate(readFileOrEmpty("chat-prompts/entry-prompt.txt"))
                            .apply(PLACEHOLDER_JOSF_FUNCTIONS, getJosfFunctions())
                            .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                            .build();

                    prompt.append(entryPrompt).append("\n");
                } else {
                    String chatInstructions = new PromptTemplate(readFileOrEmpty("chat-prompts/test-case-generate.txt"))
                            .build();
                    prompt.append(chatInstructions).append("\n");
                }
                break;
            case DESCRIBE_TESTCASE:
                prompt.append(new PromptTemplate(readFileOrEmpty("chat-prompts/test-case-describe.txt"))
                        .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                        .build()).append("\n");
                break;
            case DESCRIBE_API_REQUEST:
                prompt.append(new PromptTemplate(readFileOrEmpty("chat-prompts/api-request-describe.txt"))
                        .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                        .build()).append("\n");
                break;
            case DESCRIBE_TEST_ERROR:
                prompt.append(new PromptTemplate(readFileOrEmpty("chat-prompts/error-describe.txt"))
                        .apply(PLACEHOLDER_JOSF_ACTIONS, getJosfActions())
                        .build()).append("\n");
                break;
            case HELP_DOCUMENTATION:
                // Help documentation is appended raw, so any placeholder in it stays unreplaced.
                prompt.append(readFileOrEmpty("chat-prompts/help-documentation.txt")).append("\n");
                break;
        }

        return prompt.toString();
    }

    /**
     * Keys match exactly and are case-sensitive; any other value yields "", and a null type throws
     * NullPointerException from the string switch.
     */
    public String buildConstraintPrompt(String type) {
        return switch (type) {
            case "ui" -> readFileOrEmpty("chat-prompts/web-form-automation.txt");
            case "api_clt" -> readFileOrEmpty("chat-prompts/api-automation.txt");
            default -> "";
        };
    }

    /**
     * Mutable fluent wrapper: apply rewrites the content in place and returns the same instance so
     * calls chain. For example, "A {{JOSF_FUNCTIONS}}" with "- f\n" becomes "A - f\n", and a
     * placeholder that is absent leaves the content unchanged.
     */
    private static class PromptTemplate {
        private String content;

        PromptTemplate(String content) {
            this.content = content;
        }

        PromptTemplate apply(String placeholder, String value) {
            this.content = this.content.replace(placeholder, value);
            return this;
        }


        String build() {
            return this.content;
        }
    }


    /**
     * Retrieves the available JOSF base test actions encoded by JTOON.
     */
    private String getJosfActions() {
        // Re-encodes the whole action collection on every call, once per template that needs it.
        return JToon.encode(TestActionTranslator.getActionCollection());
    }

    /**
     * Retrieves the JOSF functions and their descriptions. Lists the available functions from JosfFunctionsRoutes, using the
     * JosfFunction annotation name and description fields to format the output.
     */
    private String getJosfFunctions() {
        // Each method becomes one line: name f with description d gives "- f - d\n", and an empty
        // description gives "- f\n". Every method is expected to carry @JosfFunction, since
        // getAnnotation returns null otherwise.
        List<Method> functions = JosfFunctionsRoutes.getJosfFunctions();
        StringBuilder sb = new StringBuilder();
        for (Method method : functions) {
            JosfFunction annotation = method.getAnnotation(JosfFunction.class);
            sb.append("- ").append(annotation.name());
            if (!annotation.description().isEmpty()) {
                sb.append(" - ").append(annotation.description());
            }
            sb.append("\n");
        }
        return sb.toString();
    }



}
