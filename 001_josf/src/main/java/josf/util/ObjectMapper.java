/*
 * Holds one Jackson mapper for the whole server, and reads folders of JSON models with it.
 */
package josf.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The server's shared JSON mapper. */
public class ObjectMapper {

    private static final Logger LOG = Logger.getLogger(ObjectMapper.class);

    /**
     * Unknown JSON properties are ignored on reading, and objects with no properties are written
     * as {} instead of failing.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = new com.fasterxml.jackson.databind.ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static com.fasterxml.jackson.databind.ObjectMapper getMapper() {
        return MAPPER;
    }

    /** Reads every JSON file of a folder; a missing folder gives none, an unreadable file is skipped. */
    public static <T> List<T> readAll(Path folder, Class<T> type) {
        List<T> models = new ArrayList<>();
        // Only names ending in ".json" are read, matched case-sensitively; listFiles gives null
        // when the folder is missing, and its order is not fixed.
        File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                try {
                    models.add(MAPPER.readValue(file, type));
                } catch (IOException e) {
                    LOG.error("Unable to read " + file, e);
                }
            }
        }
        return models;
    }
}
