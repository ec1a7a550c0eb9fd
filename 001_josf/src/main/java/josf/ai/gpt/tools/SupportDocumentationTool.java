/*
 * Gives a GPT caller two actions over a support knowledge base. execute dispatches on the input's
 * action field. search queries the content search API and reduces each hit to title, category,
 * snippet and url. read fetches one article page with Jsoup and returns its main text, trimmed and
 * capped in length. The url that read accepts is meant to come from a search result, and both
 * actions report failures as a JsonObject with an error key instead of throwing.
 */
package josf.ai.gpt.tools;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * GPT tool that searches and reads JOSF support articles from the HubSpot
 * Knowledge Base of the support site.
 *
 * Two-step workflow:
 *   1. {@code search} — find articles by keyword, returns titles + snippets + URLs
 *   2. {@code read}   — fetch the full text of a specific article by URL
 */
public class SupportDocumentationTool implements GPTTool {

    public static final String TOOL_NAME = "support_documentation";

    /**
     * Read from system properties once, when the class is loaded, so setting either property
     * afterwards does not change the endpoints this class uses.
     */
    private static final String SEARCH_API = System.getProperty("josf.support.searchApi", "https://api.hubapi.com/contentsearch/v2/search");
    private static final String ARTICLE_BASE = System.getProperty("josf.support.articleBase", "https://help.docs.example/");
    private static final String PORTAL_ID = "YOUR_HUBSPOT_PORTAL_ID";
    private static final String GROUP_ID = "YOUR_HUBSPOT_GROUP_ID";
    /**
     * Upper bound on article text returned by read; longer text is cut to exactly this many
     * characters and a truncation marker is added after it.
     */
    private static final int MAX_ARTICLE_CHARS = 8000;
    private static final int TIMEOUT_MS = 10_000;

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        return "Search and read JOSF support documentation at help.docs.example. "
             + "Use action 'search' to find relevant articles by keyword — returns titles, categories, snippets and URLs. "
             + "Use action 'read' with an article URL to retrieve the full article text. "
             + "Always search first to find the right article, then read it for details.";
    }

    @Override
    public JsonObject getInputSchema() {
        // Only action is required by the schema; search and read check their own field themselves,
        // and the maxLength limits are not checked by execute.
        return new JsonObject("""
        {
          "type": "object",
          "additionalProperties": false,
          "required": ["action"],
          "properties": {
            "action": {
              "type": "string",
              "enum": ["search", "read"],
              "description": "search: find articles by keyword. read: retrieve full text of a specific article."
            },
            "query": {
              "type": "string",
              "description": "Keywords to search for. Required when action is 'search'.",
              "maxLength": 200
            },
            "url": {
              "type": "string",
              "description": "The full URL of the article to read (as returned by 'search'). Required when action is 'read'.",
              "maxLength": 500
            }
          }
        }
        """);
    }

    @Override
    public JsonObject execute(JsonObject input, String projectId) {
        String action = input.getString("action", "");
        return switch (action) {
            case "search" -> search(input.getString("query", ""));
            case "read" -> read(input.getString("url", ""));
            default -> new JsonObject().put("error", "Unknown action: " + action);
        };
    }

    private JsonObject search(String query) {
        if (query == null || query.isBlank()) {
            return new JsonObject().put("error", "query is required for action 'search'");
        }

        try {
            // URLEncoder uses form encoding, so the query 'login error' is sent as
            // term=login+error.
            String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
            String url = SEARCH_API + "?term=" + encodedQuery
                + "&portalId=" + PORTAL_ID
                + "&groupId=" + GROUP_ID
                + "&type=KNOWLEDGE_ARTICLE"
                + "&limit=10";

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/json")
                .GET()
                .build();

            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

            // Any status other than 200, including other 2xx codes, is returned as an error object
            // rather than parsed.
            if (response.statusCode() != 200) {
                return new JsonObject().put("error", "Search API returned status " + response.statusCode());
            }

            // A body that is not JSON throws here and ends in the generic 'Search failed' branch;
            // a body without a results array is treated as zero hits.
            JsonObject body = new JsonObject(response.body());
            JsonArray hits = body.getJsonArray("results", new JsonArray());

            JsonArray results = new JsonArray();
            for (int i = 0; i < hits.size(); i++) {
                JsonObject hit = hits.getJsonObject(i);
                // Title and description pass through stripHtml; category and url are copied
                // unchanged, and any missing field becomes an empty string.
                results.add(new JsonObject()
                    .put("title", stripHtml(hit.getString("title", "")))
                    .put("category", hit.getString("category", ""))
                    .put("snippet", stripHtml(hit.getString("description", "")))
                    .put("url", hit.getString("url", ""))
                );
            }

            if (results.isEmpty()) {
                return new JsonObject().put("message", "No articles found for query: " + query);
            }

            return new JsonObject()
                .put("results", results)
                .put("count", results.size());

        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption; this catch must stay before the general Exception one.
            Thread.currentThread().interrupt();
            return new JsonObject().put("error", "Search interrupted");
        } catch (Exception e) {
            return new JsonObject().put("error", "Search failed: " + e.getMessage());
        }
    }

    private JsonObject read(String url) {
        if (url == null || url.isBlank()) {
            return new JsonObject().put("error", "url is required for action 'read'");
        }
        // Only URLs beginning with ARTICLE_BASE are fetched, and the check runs before any network
        // call; the error text names the default host even when the property sets another base.
        if (!url.startsWith(ARTICLE_BASE)) {
            return new JsonObject().put("error", "Only help.docs.example URLs are supported");
        }

        try {
            // Jsoup throws on a non-2xx response or a timeout, and both end up in the 'Read
            // failed' branch below.
            Document doc = Jsoup.connect(url)
                .timeout(TIMEOUT_MS)
                .get();

            // Remove navigation, headers, footers, scripts and styles
            doc.select("nav, header, footer, script, style, .hs-nav, .navbar").remove();

            // Try to find the main content area
            Element content = doc.selectFirst("main, article, .blog-post-body, .hs-blog-post, [role=main]");
            // selectFirst takes the first element in document order that matches any selector; if
            // none does, the whole body is used, with the removed elements already gone.
            if (content == null) {
                content = doc.body();
            }

            // wholeText keeps source line breaks, then whitespace is squeezed. For example a,
            // space, tab, space, b, four newlines, space, c becomes 'a b', two newlines, 'c':
            // space and tab runs collapse to one space, spaces beside newlines drop, and three or
            // more newlines shrink to two.
            String text = content.wholeText()
                .replaceAll("[ \\t]+", " ")
                .replaceAll(" *\\n *", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();

            if (text.length() > MAX_ARTICLE_CHARS) {
                text = text.substring(0, MAX_ARTICLE_CHARS) + "\n\n[... article truncated]";
            }

            return new JsonObject()
                .put("title", doc.title())
                .put("url", url)
                .put("content", text);

        } catch (Exception e) {
            return new JsonObject().put("error", "Read failed: " + e.getMessage());
        }
    }

    /**
     * For example '<b>Reset</b> password' becomes 'Reset password'; null input gives an empty
     * string.
     */
    private static String stripHtml(String html) {
        if (html == null) return "";
        // Removes anything between angle brackets. Entities such as &amp; are left as they are.
        return html.replaceAll("<[^>]+>", "");
    }
}
