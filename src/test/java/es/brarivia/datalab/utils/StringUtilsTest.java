package es.brarivia.datalab.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringUtilsTest {

    @Test
    void readsPropertiesAndText(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("app.properties"), "broker=localhost:9092\ntopic=rides\n");

        assertEquals("rides", StringUtils.convertFileToProperties(file.toString()).getProperty("topic"));
        assertEquals("broker=localhost:9092\ntopic=rides\n", StringUtils.readFile(file.toString()));
    }

    @Test
    void aMissingPropertiesFileGivesEmptyProperties(@TempDir Path dir) {
        assertTrue(StringUtils.convertFileToProperties(dir.resolve("none.properties").toString()).isEmpty());
    }
}
