/*
 * Keeps a per-project Markdown notes file that a GPT model can read, overwrite, insert into,
 * delete from, replace in and keyword-search through a single tool. execute checks the action,
 * resolves the file under the project's documentation/memory folder, then hands off to one private
 * method per action. Each of those methods returns a JsonObject with either a result key or an
 * error key; an IOException is caught, logged and reported rather than thrown. The insert, delete
 * and replace paths load the whole file with Files.readAllLines, edit the list and write it back
 * joined by \n. Line numbers going in and coming out are 1-based and inclusive, so the output of a
 * search can drive a later read.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import josf.util.Logger;

import webApp.Starter;

/**
 * Tool that allows the GPT model to read, write, append to and search the 
 * project-level flow documentation file (agent-documentation.md).
 * This file stores learned lessons about page flows, page structures and
 * specific object interactions so they can be reused in future sessions.
 * Path is resolved at execution time from the given project.
 */
public class AgentDocumentationTool implements GPTTool {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	public static final String TOOL_NAME = "agent_documentation";
	/**
	 * Holds the file name only. The directory comes from resolveDocumentationPath, so each project
	 * has its own copy.
	 */
	private static final String FILE_NAME = "agent-documentation.md";

	// -------------------------------------------------------------------------
	// Parameter names
	// -------------------------------------------------------------------------

	private static final String PARAM_ACTION      = "action";
	/**
	 * These names are also reused as keys in responses, since read echoes content, fromLine and
	 * toLine. getDescription also embeds them in its text, so renaming one changes the input
	 * contract, the output and the model's instructions together.
	 */
	private static final String PARAM_CONTENT     = "content";
	private static final String PARAM_LINE_NUMBER = "lineNumber";
	private static final String PARAM_FROM_LINE   = "fromLine";
	private static final String PARAM_TO_LINE     = "toLine";
	private static final String PARAM_KEYWORDS    = "keywords";

	// -------------------------------------------------------------------------
	// JSON keys used in tool results
	// -------------------------------------------------------------------------

	private static final String KEY_RESULT = "result";

	// -------------------------------------------------------------------------
	// Informational messages
	// -------------------------------------------------------------------------

	private static final String NO_DOC_YET = "No flow documentation found yet.";

	// -------------------------------------------------------------------------
	// Instance state
	// -------------------------------------------------------------------------

	private final Logger LOG = Logger.getLogger(AgentDocumentationTool.class.getName());

	// -------------------------------------------------------------------------
	// GPTTool contract
	// -------------------------------------------------------------------------

	@Override
	public String getName() {
		return TOOL_NAME;
	}

	/**
	 * The description is the model's only source for rules the schema cannot express, such as
	 * inclusive ranges and insert-before behaviour. Keep it in step with the action methods below.
	 */
	@Override
	public String getDescription() {
		return "Read, write or search the project-level flow documentation file (Markdown). "
				+ "Use this tool to persist learned lessons about page flows, page structures and "
				+ "specific object interactions so they can be reused in future sessions without "
				+ "trial-and-error. "
				+ "Actions: "
				+ "'read' – retrieve the documentation; supply " + PARAM_FROM_LINE + "/" + PARAM_TO_LINE + " "
				+ "(1-based, inclusive) to limit the result and save tokens; "
				+ "'write' – replace the entire documentation with the full updated content; "
				+ "'append' – insert content at the given " + PARAM_LINE_NUMBER + " (1-based); "
				+ "omit " + PARAM_LINE_NUMBER + " to append at the end; "
				+ "'delete' – remove lines " + PARAM_FROM_LINE + " through " + PARAM_TO_LINE + " (1-based, inclusive); "
				+ "'replace' – replace lines " + PARAM_FROM_LINE + " through " + PARAM_TO_LINE + " with the provided " + PARAM_CONTENT + "; "
				+ "'search' – find keywords and get back the matching line numbers so you can do a "
				+ "targeted 'read'.";
	}

	/**
	 * The schema is sent to the model, but execute does not re-validate input against it. The
	 * action methods therefore clamp or reject out-of-range values themselves.
	 */
	@Override
	public JsonObject getInputSchema() {
		return new JsonObject("""
				{
				  "type": "object",
				  "additionalProperties": false,
				  "required": ["action"],
				  "properties": {
				    "action": {
				      "type": "string",
				      "enum": ["read", "write", "append", "delete", "replace", "search"],
				      "description": "The operation to perform on the flow documentation file."
				    },
				    "content": {
				      "type": "string",
				      "description": "Markdown content. Required for 'write', 'append' and 'replace'.",
				      "maxLength": 100000
				    },
				    "lineNumber": {
				      "type": "integer",
				      "minimum": 1,
				      "description": "Line number (1-based) at which to insert content. Used for action 'append'. Omit to append at the end."
				    },
				    "fromLine": {
				      "type": "integer",
				      "minimum": 1,
				      "description": "First line (1-based, inclusive). Used for 'read', 'delete' and 'replace'."
				    },
				    "toLine": {
				      "type": "integer",
				      "minimum": 1,
				      "description": "Last line (1-based, inclusive). Used for 'read', 'delete' and 'replace'."
				    },
				    "keywords": {
				      "type": "array",
				      "items": { "type": "string", "minLength": 1 },
				      "minItems": 1,
				      "description": "One or more search terms. Required when action is 'search'. Case-insensitive substring match."
				    }
				  }
				}
				""");
	}

	@Override
	public JsonObject execute(JsonObject input, String projectId) {
		// The action is checked before the path is resolved, so a call with no action never
		// touches the workspace.
		String action = input.getString(PARAM_ACTION);
		if (action == null || action.isBlank()) {
			return error("Missing required parameter: " + PARAM_ACTION + ".");
		}

		Path docFile;
		try {
			// Any exception from the project lookup is caught, not only IOException. It becomes an
			// error response instead of propagating out of the tool call.
			docFile = resolveDocumentationPath(projectId);
		} catch (Exception e) {
			LOG.error("Could not resolve agent-documentation path for project " + projectId, e);
			return error("Could not resolve project path: " + e.getMessage());
		}

		// An absent integer arrives as null from getInteger. Each action decides whether null
		// means the whole range, the end of the file, or an error.
		return switch (action) {
			case "read"    -> executeRead(docFile, input.getInteger(PARAM_FROM_LINE), input.getInteger(PARAM_TO_LINE));
			case "write"   -> executeWrite(docFile, input.getString(PARAM_CONTENT));
			case "append"  -> executeAppend(docFile, input.getString(PARAM_CONTENT), input.getInteger(PARAM_LINE_NUMBER));
			case "delete"  -> executeDelete(docFile, input.getInteger(PARAM_FROM_LINE), input.getInteger(PARAM_TO_LINE));
			case "replace" -> executeReplace(docFile, input.getInteger(PARAM_FROM_LINE), input.getInteger(PARAM_TO_LINE), input.getString(PARAM_CONTENT));
			case "search"  -> executeSearch(docFile, input.getJsonArray(PARAM_KEYWORDS));
			default        -> error("Unknown action '" + action + "'. Use 'read', 'write', 'append', 'delete', 'replace' or 'search'.");
		};
	}

	// -------------------------------------------------------------------------
	// Private helpers
	// -------------------------------------------------------------------------

	/**
	 * Reads the documentation file and returns its content.
	 * If fromLine and/or toLine are provided, only that line range is returned,
	 * which is useful when the caller knows the line numbers via a prior 'search'
	 * or to save tokens when only a portion of the documentation is needed.
	 */
	private JsonObject executeRead(Path docFile, Integer fromLine, Integer toLine) {
		// A missing file is not an error for read. The caller gets an empty content string
		// instead.
		if (!Files.exists(docFile)) {
			return new JsonObject()
					.put(KEY_RESULT, NO_DOC_YET)
					.put(PARAM_CONTENT, "");
		}
		try {
			List<String> lines = Files.readAllLines(docFile);
			int totalLines = lines.size();
			// Bounds are clamped, not rejected. With 20 lines, fromLine 15 and toLine 100 give
			// from 15 and to 20, and a fromLine below 1 becomes 1.
			int from = fromLine != null ? Math.max(1, fromLine) : 1;
			int to   = toLine   != null ? Math.min(totalLines, toLine) : totalLines;

			// These checks are required because subList would otherwise throw. An empty file (0
			// lines) always lands here, even when no range is given.
			if (from > totalLines) {
				return error("fromLine (" + from + ") exceeds total line count (" + totalLines + ").");
			}
			if (from > to + 1) {
				return error("fromLine (" + from + ") is after toLine (" + to + ").");
			}

			String content = String.join("\n", lines.subList(from - 1, to));
			// The clamped from and to are echoed along with totalLines, so the caller learns the
			// real range and the file length for a follow-up read.
			return new JsonObject()
					.put(KEY_RESULT, "Flow documentation read successfully (lines " + from + "-" + to + " of " + totalLines + ").")
					.put(PARAM_FROM_LINE, from)
					.put(PARAM_TO_LINE, to)
					.put("totalLines", totalLines)
					.put(PARAM_CONTENT, content);
		} catch (IOException e) {
			LOG.error("Failed to read flow documentation", e);
			return error("Failed to read file: " + e.getMessage());
		}
	}

	/**
	 * Overwrites the documentation file with the provided content.
	 */
	private JsonObject executeWrite(Path docFile, String content) {
		// Blank content is refused, so write can never empty the file; removing lines goes through
		// delete.
		if (content == null || content.isBlank()) {
			return error("Parameter '" + PARAM_CONTENT + "' is required for action 'write'.");
		}
		try {
			ensureParentExists(docFile);
			// CREATE together with TRUNCATE_EXISTING creates the file or replaces all of it. The
			// content is written exactly as given, trailing newline included.
			Files.writeString(docFile, content,
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
			return new JsonObject().put(KEY_RESULT, "Flow documentation written successfully.");
		} catch (IOException e) {
			LOG.error("Failed to write flow documentation", e);
			return error("Failed to write file: " + e.getMessage());
		}
	}

	/**
	 * Inserts the provided content into the documentation file.
	 * If {@code lineNumber} is omitted the content is appended at the end of the file.
	 * If {@code lineNumber} is given the content is inserted before that line (1-based).
	 */
	private JsonObject executeAppend(Path docFile, String content, Integer lineNumber) {
		if (content == null || content.isBlank()) {
			return error("Parameter '" + PARAM_CONTENT + "' is required for action 'append'.");
		}
		try {
			ensureParentExists(docFile);

			// A missing file falls back to appending at the end even when lineNumber is given,
			// since there are no existing lines to insert between.
			if (!Files.exists(docFile) || lineNumber == null) {
				// Simple append at end
				String existing = Files.exists(docFile) ? Files.readString(docFile) : "";
				// A newline is added only after non-empty text that lacks one. Existing "a" plus
				// "b" gives "a\nb", and existing "a\n" plus "b" also gives "a\nb". The whole file
				// is read and rewritten rather than opened with APPEND.
				String separator = existing.isEmpty() || existing.endsWith("\n") ? "" : "\n";
				Files.writeString(docFile, existing + separator + content,
						StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING);
				return new JsonObject().put(KEY_RESULT, "Content appended at end of documentation.");
			}

			// Insert at the specified line (1-based)
			List<String> lines = new ArrayList<>(Files.readAllLines(docFile));
			int insertAt = Math.min(lineNumber - 1, lines.size());
			// The -1 limit keeps trailing empty strings. Content ending in \n therefore adds one
			// extra blank line, as "x\n" becomes ["x", ""].
			List<String> newLines = List.of(content.split("\n", -1));
			lines.addAll(insertAt, newLines);
			// readAllLines drops the final line terminator and join adds none. After this rewrite
			// the file therefore has no trailing newline, and the same holds after delete and
			// replace.
			Files.writeString(docFile, String.join("\n", lines),
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
			return new JsonObject().put(KEY_RESULT, "Content inserted at line " + lineNumber + " of documentation.");
		} catch (IOException e) {
			LOG.error("Failed to append to flow documentation", e);
			return error("Failed to append to file: " + e.getMessage());
		}
	}

	/**
	 * Removes lines {@code fromLine} through {@code toLine} (1-based, inclusive).
	 */
	private JsonObject executeDelete(Path docFile, Integer fromLine, Integer toLine) {
		if (fromLine == null || toLine == null) {
			return error("Parameters '" + PARAM_FROM_LINE + "' and '" + PARAM_TO_LINE + "' are required for action 'delete'.");
		}
		if (!Files.exists(docFile)) {
			return error("No documentation file found to delete from.");
		}
		try {
			List<String> lines = new ArrayList<>(Files.readAllLines(docFile));
			int from = Math.max(1, fromLine);
			int to   = Math.min(lines.size(), toLine);
			if (from > lines.size()) {
				return error("fromLine (" + from + ") exceeds total line count (" + lines.size() + ").");
			}
			// from equal to to + 1 passes this check and deletes nothing.
			if (from > to + 1) {
				return error("fromLine (" + from + ") is after toLine (" + to + ").");
			}
			// Clearing the subList view removes those elements from the backing list in place. The
			// copy into an ArrayList above guarantees that the list is modifiable.
			lines.subList(from - 1, to).clear();
			Files.writeString(docFile, String.join("\n", lines),
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
			return new JsonObject().put(KEY_RESULT, "Lines " + from + " through " + to + " deleted from documentation.");
		} catch (IOException e) {
			LOG.error("Failed to delete from flow documentation", e);
			return error("Failed to delete from file: " + e.getMessage());
		}
	}

	/**
	 * Replaces lines {@code fromLine} through {@code toLine} (1-based, inclusive) with the provided content.
	 */
	private JsonObject executeReplace(Path docFile, Integer fromLine, Integer toLine, String content) {
		if (fromLine == null || toLine == null) {
			return error("Parameters '" + PARAM_FROM_LINE + "' and '" + PARAM_TO_LINE + "' are required for action 'replace'.");
		}
		if (content == null || content.isBlank()) {
			return error("Parameter '" + PARAM_CONTENT + "' is required for action 'replace'.");
		}
		if (!Files.exists(docFile)) {
			return error("No documentation file found to replace in.");
		}
		try {
			List<String> lines = new ArrayList<>(Files.readAllLines(docFile));
			int from = Math.max(1, fromLine);
			int to   = Math.min(lines.size(), toLine);
			if (from > lines.size()) {
				return error("fromLine (" + from + ") exceeds total line count (" + lines.size() + ").");
			}
			if (from > to + 1) {
				return error("fromLine (" + from + ") is after toLine (" + to + ").");
			}
			lines.subList(from - 1, to).clear();

			// The content is split with -1 as in insert, so a trailing \n adds a blank line. The
			// number of inserted lines need not match the number removed.
			List<String> newLines = new ArrayList<>(List.of(content.split("\n", -1)));
			lines.addAll(from - 1, newLines);

			Files.writeString(docFile, String.join("\n", lines),
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
			return new JsonObject().put(KEY_RESULT, "Lines " + from + " through " + to + " replaced in documentation.");
		} catch (IOException e) {
			LOG.error("Failed to replace in flow documentation", e);
			return error("Failed to replace in file: " + e.getMessage());
		}
	}

	/**
	 * Searches the documentation for the given keywords (case-insensitive substring match).
	 * Returns a map of each keyword to the list of matching 1-based line numbers.
	 */
	private JsonObject executeSearch(Path docFile, JsonArray keywords) {
		// Keywords are checked before the file, so a missing file with no keywords still reports
		// the parameter error.
		if (keywords == null || keywords.isEmpty()) {
			return error("Parameter '" + PARAM_KEYWORDS + "' is required for action 'search'.");
		}
		if (!Files.exists(docFile)) {
			return new JsonObject()
					.put(KEY_RESULT, NO_DOC_YET)
					.put("matches", new JsonObject());
		}
		try {
			List<String> lines = Files.readAllLines(docFile);
			JsonObject matches = new JsonObject();
			// Each keyword scans every line on its own, and both sides are lowercased, so "Login"
			// finds "LOGIN" and "login". A non-string array item is matched by its toString, so
			// the number 5 searches for "5".
			for (Object kw : keywords) {
				String keyword = kw.toString().toLowerCase();
				List<Integer> lineNumbers = new ArrayList<>();
				for (int i = 0; i < lines.size(); i++) {
					if (lines.get(i).toLowerCase().contains(keyword)) {
						lineNumbers.add(i + 1);
					}
				}
				JsonArray lineArray = new JsonArray();
				lineNumbers.forEach(lineArray::add);
				// Results are keyed by the original keyword text. Duplicate keywords therefore
				// share one entry, and a keyword with no hits maps to an empty array.
				matches.put(kw.toString(), lineArray);
			}
			// totalLines lets the caller choose a valid toLine for the follow-up read.
			return new JsonObject()
					.put(KEY_RESULT, "Search completed. Use 'read' with fromLine/toLine to retrieve relevant sections.")
					.put("totalLines", lines.size())
					.put("matches", matches);
		} catch (IOException e) {
			LOG.error("Failed to search flow documentation", e);
			return error("Failed to search file: " + e.getMessage());
		}
	}

	/**
	 * Resolves the full path to the flow documentation file from the given project.
	 */
	private Path resolveDocumentationPath(String projectId) {
		// The path is resolved on every call rather than cached, so the project's current location
		// is used. The resulting path is <location>/documentation/memory/agent-documentation.md.
		String projectLocation = Starter.getWorkspace().getProject(projectId).getLocation();
		return Paths.get(projectLocation, "documentation", "memory", FILE_NAME);
	}

	/**
	 * Ensures the parent directory of the given path exists, creating it if necessary.
	 */
	private void ensureParentExists(Path file) throws IOException {
		Path parent = file.getParent();
		// createDirectories builds the whole missing chain, for example both documentation and
		// memory on the first write.
		if (parent != null && !Files.exists(parent)) {
			Files.createDirectories(parent);
		}
	}

	/**
	 * Creates a simple error response.
	 */
	private JsonObject error(String message) {
		// Failures use an "error" key instead of "result", so callers can tell failure from
		// success by which key is present.
		return new JsonObject().put("error", message);
	}
}
