package es.brarivia.datalab.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class FormatUtilsTest {

    private static final String CSV = "data/csv/eiffel_daily_rental_fares_report.csv";
    private static final String SCHEMA = "schema/CSVSchema.avsc";
    private static final List<Map<String, Object>> ROWS = List.of(
            Map.of("date", "2026-03-01", "vehicle", "compact", "rentals", "12", "fare", "39.90", "office", "Paris"),
            Map.of("date", "2026-03-02", "vehicle", "van", "rentals", "4", "fare", "89.00", "office", "Lyon, Part-Dieu"),
            Map.of("date", "2026-03-03", "vehicle", "compact", "rentals", "9", "fare", "39.90", "office", "Paris"));

    @Test
    void csv2jsonGivesOneObjectPerRow() throws Exception {
        assertEquals(ROWS, new JSONArray(FormatUtils.csv2json(CSV)).toList());
    }

    @Test
    void aRowShorterThanTheHeaderKeepsItsColumns() throws Exception {
        assertEquals(List.of(Map.of("a", "1", "b", "2"), Map.of("a", "3"), Map.of("a", "5", "b", "6")),
                new JSONArray(FormatUtils.csv2json("data/csv/short_rows.csv")).toList());
    }

    @Test
    void csvAndJsonBecomeAvroRecordsOfTheSchema() throws Exception {
        assertRows(FormatUtils.csv2avro(CSV, SCHEMA));
        assertRows(FormatUtils.json2avro(FormatUtils.csv2json(CSV), SCHEMA));
    }

    @Test
    void aMissingCsvOrSchemaIsReported() {
        IOException e = assertThrows(IOException.class, () -> FormatUtils.getReaderFromCSV("data/csv/none.csv"));
        assertEquals("File: data/csv/none.csv not found", e.getMessage());
        assertNull(FormatUtils.readAvroFile("schema/none.avsc"));
    }

    private static void assertRows(List<GenericRecord> records) {
        assertEquals(ROWS.size(), records.size());
        for (int i = 0; i < ROWS.size(); i++) {
            GenericRecord record = records.get(i);
            assertEquals("CSVSchema", record.getSchema().getName());
            ROWS.get(i).forEach((field, value) -> assertEquals(value, record.get(field)));
        }
    }
}
