package josf.ai.gpt.models;

/**
 * Classifies each part of a streamed model response.
 */
public enum ResponseChunkType {
    CHUNK,        // assistant text token or paragraph
    REASONING,    // reasoning text
    USAGE,        // token usage update
    ERROR,        // something went wrong
    DONE,         // LLM has finished, stream closing
    TOOL_CALL,    // LLM wants to use a tool
    TOOL_RESULT;  // result of an executed tool
}
