package josf.util;

import io.vertx.core.json.Json;

import java.util.Collection;

/** Masks secret values in text and in JSON text. */
public class StringUtils {

    public static final String MASK = "******";

    public static String obfuscateSecret(String text, Collection<String> secrets) {
        if (text == null) return null;
        for (String secret : secrets) {
            if (secret != null && !secret.isEmpty()) {
                text = text.replace(secret, MASK);
            }
        }
        return text;
    }

    /** Masks the secrets as they stand in JSON text, escaped, so the JSON stays valid. */
    public static String obfuscateJsonStringSecret(String json, Collection<String> secrets) {
        if (json == null) return null;
        for (String secret : secrets) {
            if (secret != null && !secret.isEmpty()) {
                String encoded = Json.encode(secret);
                json = json.replace(encoded.substring(1, encoded.length() - 1), MASK);
            }
        }
        return json;
    }
}
