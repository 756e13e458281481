package es.brarivia.datalab.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import es.brarivia.datalab.stubs.SchemaRegistryStub;
import es.brarivia.datalab.utils.StringUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaRegistryTest {

    private static final String TEST_SCHEMA = "schema/TestSchema.avsc";
    private SchemaRegistryStub registry;
    private SchemaRegistry client;

    @BeforeEach
    void startRegistry() throws Exception {
        registry = new SchemaRegistryStub(0);
        System.setProperty("schema.registry.url", "http://localhost:" + registry.getPort());
        client = new SchemaRegistry();
    }

    @AfterEach
    void stopRegistry() {
        System.clearProperty("schema.registry.url");
        registry.stop();
    }

    @Test
    void registersAndLooksUpASchema() throws Exception {
        String schema = StringUtils.readFile(TEST_SCHEMA);

        int id = new JSONObject(client.postNewSchema(TEST_SCHEMA)).getInt("id");

        assertEquals(new JSONArray().put("TestSchema").toString(), client.listAllSchemas());
        assertEquals("[1]", client.showAllVersionsOfSchema(TEST_SCHEMA));
        JSONObject version = new JSONObject(client.showSchemaVersion(TEST_SCHEMA, 1));
        assertEquals(schema, version.getString("schema"));
        assertEquals(id, version.getInt("id"));
        assertEquals(schema, new JSONObject(client.showSchemaId(id)).getString("schema"));
        JSONObject registered = new JSONObject(client.checkSchemaRegistered(TEST_SCHEMA));
        assertEquals("TestSchema", registered.getString("subject"));
        assertEquals(id, registered.getInt("id"));
    }

    @Test
    void registersASchemaWrittenOverSeveralLines(@TempDir Path dir) throws Exception {
        String schema = "{\n  \"type\": \"record\", \"name\": \"Fare\", \"doc\": \"C:\\\\fares\",\n  \"fields\": []\n}\n";
        Path file = Files.writeString(dir.resolve("Fare.avsc"), schema);

        int id = new JSONObject(client.postNewSchema(file.toString())).getInt("id");

        assertEquals(schema, new JSONObject(client.showSchemaId(id)).getString("schema"));
    }

    @Test
    void returnsTheRegistryErrorAsItIs() throws Exception {
        client.postNewSchema(TEST_SCHEMA);

        assertEquals(40402, new JSONObject(client.showSchemaVersion(TEST_SCHEMA, 2)).getInt("error_code"));
        assertEquals(40403, new JSONObject(client.showSchemaId(99)).getInt("error_code"));
    }

    @Test
    void namesAndWrapsTheSchema() {
        String schema = "{\"type\":\"record\",\"name\":\"Ride\",\"namespace\":\"nyc.taxi\",\"fields\":[]}";

        assertEquals("Ride", SchemaRegistry.getAvroName(schema));
        assertEquals("{ \"schema\": \"{\\\"type\\\":\\\"string\\\"}\"}", SchemaRegistry.prepareAvroSchema("{\"type\":\"string\"}"));
    }
}
