/*
 * Parses HTML with jsoup and shrinks the body down to form controls, text and structure. Tags such
 * as scripts, media, metadata and line breaks are dropped with their whole subtree. Form and text
 * tags keep only whitelisted or data- attributes. Other elements with direct text keep their tag
 * but lose all attributes, and the remaining elements are unwrapped so their children take their
 * place. strip starts a post-order walk through processNode and returns the body's inner HTML.
 */
package josf.ai.gpt;

import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlStripper {

	private HtmlStripper() {
	}

	// -----------------------------------------------------------------------
	// Per-tag rules
	// -----------------------------------------------------------------------

	private static final Set<String> INTERACTIVE_TAGS = Set.of("form", "fieldset", "input", "select", "option",
			"optgroup", "textarea", "button", "datalist", "output", "legend");

	private static final Set<String> TEXT_TAGS = Set.of("label", "span", "p", "li", "ul", "ol", "h1", "h2", "h3", "h4",
			"h5", "h6", "th", "td", "caption", "a", "strong", "em", "b", "i", "small", "abbr", "time", "code", "pre");

	private static final Set<String> REMOVE_ENTIRELY = Set.of("script", "style", "noscript", "svg", "img", "picture",
			"video", "audio", "source", "track", "canvas", "map", "meta", "link", "head", "br", "hr", "wbr", "iframe",
			"object", "embed", "template", "slot");

	private static final Set<String> ATTR_WHITELIST = Set.of("id", "name", "type", "class", "placeholder", "for",
			"value", "required", "disabled", "checked", "selected", "readonly", "min", "max", "minlength", "maxlength",
			"pattern", "multiple", "accept", "autocomplete", "href");

	// -----------------------------------------------------------------------
	// Public entry point
	// -----------------------------------------------------------------------

	public static String strip(String html) {
		Document doc = Jsoup.parse(html);
		Element body = doc.body();
		// The children are copied into a new list because processNode removes or unwraps each one,
		// which changes body's child list while it is being walked.
		for (Element child : new Elements(body.children())) {
			processNode(child);
		}
		return body.html();
	}

	// -----------------------------------------------------------------------
	// Core algorithm (post-order: children processed before the current node)
	// -----------------------------------------------------------------------

	private static void processNode(Element element) {
		// The tag name is lowercased because every rule set holds lowercase names.
		String tag = element.tagName().toLowerCase();

		// The element is removed before recursing, so its subtree is never visited.
		if (REMOVE_ENTIRELY.contains(tag)) {
			element.remove();
			return;
		}

		// Recurse into children first so decisions on this node see already-cleaned
		// subtrees.
		for (Element child : new Elements(element.children())) {
			processNode(child);
		}

		// Form tags and text tags get the same attribute filtering and are listed apart only as
		// separate rule sets.
		if (INTERACTIVE_TAGS.contains(tag)) {
			applyWhitelist(element);
		} else if (TEXT_TAGS.contains(tag)) {
			applyWhitelist(element);
		} else if (hasOwnText(element)) {
			element.clearAttributes();
		} else {
			element.unwrap();
		}
	}

	// -----------------------------------------------------------------------
	// Helpers
	// -----------------------------------------------------------------------

	private static void applyWhitelist(Element element) {
		// Keys are collected into a list before removal so the attributes are not changed while
		// being streamed. Matching ignores case, and any key starting with data- is kept.
		element.attributes().asList().stream().map(Attribute::getKey)
				.filter(key -> !ATTR_WHITELIST.contains(key.toLowerCase()) && !key.toLowerCase().startsWith("data-"))
				.toList().forEach(element::removeAttr);
	}

	/**
	 * Returns true if this element has at least one non-blank direct text node
	 * child.
	 */
	private static boolean hasOwnText(Element element) {
		// Only direct children count, so text inside nested elements does not make this true.
		for (Node child : element.childNodes()) {
			if (child instanceof TextNode textNode && !textNode.text().isBlank()) {
				return true;
			}
		}
		return false;
	}
}
