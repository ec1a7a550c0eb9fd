/*
 * Selects which instruction template PrePromptBuilder.buildPrePrompt loads for a conversation.
 */
package josf.ai.gpt.models;

public enum ChatTask {
    CHAT,
    DESCRIBE_TESTCASE,
    DESCRIBE_API_REQUEST,
    DESCRIBE_TEST_ERROR,
    HELP_DOCUMENTATION;
}
