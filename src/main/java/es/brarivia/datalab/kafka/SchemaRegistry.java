package es.brarivia.datalab.kafka;

import es.brarivia.datalab.utils.StringUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.avro.Schema;
import org.json.JSONObject;

public class SchemaRegistry {
    /**
     * Content type the Schema Registry REST API expects for schema requests.
     */
    private static final MediaType SCHEMA_CONTENT = MediaType.parse("application/vnd.schemaregistry.v1+json");
    /**
     * Registry address, read from the system property schema.registry.url when an instance is
     * made; the fixed address is the default.
     */
    private final String schema_registry = System.getProperty("schema.registry.url", "http://203.0.113.40:8081");

    /**
     * One client is shared by all requests from this instance so connections can be reused.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Get avro name schema
     * @param avroSchema
     * @return
     */
    public static String getAvroName(String avroSchema) {
        // Throws if the text is not a valid Avro schema; only the short name is returned, without
        // namespace.
        Schema schema = new Schema.Parser().parse(avroSchema);
        return schema.getName();
    }

    /**
     * Extract raw JSON from Avro Schema only tested for primitive data types like String and Map
     *
     * @param schemaString
     * @return
     */
    public static String prepareAvroSchema(String schemaString) {
        // The schema text is quoted as a JSON string, so quotes, backslashes and line breaks are
        // escaped. Example: {"type":"string"} becomes { "schema": "{\"type\":\"string\"}"}.
        return "{ \"schema\": " + JSONObject.quote(schemaString) + "}";
    }

    /**
     * Add a new version of a schema under the subject named after the schema
     *
     * @return
     * @throws IOException
     */
    public String postNewSchema(String schema) throws IOException {
        // The argument is a path to a schema file, not the schema text.
        String schemaString = StringUtils.readFile(schema);
        // The subject is the schema's record name, not the topic-based name Kafka serializers use
        // by default.
        String name = getAvroName(schemaString);
        String newSchema = prepareAvroSchema(schemaString);

        final Request request = new Request.Builder()
                .post(RequestBody.create(SCHEMA_CONTENT, newSchema))
                .url(schema_registry + "/subjects/" + name + "/versions")
                .build();
        // The response body is returned as-is even when the registry answers with an error status,
        // and the response is closed by reading the body.
        return client.newCall(request).execute().body().string();
    }

    /**
     * Get a list of registered subjects
     *
     * @return
     * @throws IOException
     */
    public String listAllSchemas() throws IOException {
        final Request request = new Request.Builder().url(schema_registry + "/subjects")
                .build();
        return client.newCall(request).execute().body().string();
    }

    /**
     * Get a list of versions registered under the specified subject
     *
     * @param schema
     * @return
     * @throws IOException
     */
    public String showAllVersionsOfSchema(String schema) throws IOException {
        String name = getAvroName(StringUtils.readFile(schema));
        // The trailing slash differs from the path used in postNewSchema.
        final Request request = new Request.Builder().url(schema_registry + "/subjects/" + name + "/versions/")
                .build();
        return client.newCall(request).execute().body().string();
    }

    /**
     * Get a specific version of the schema registered under this subject
     *
     * @param schema
     * @param version
     * @return
     * @throws IOException
     */
    public String showSchemaVersion(String schema, int version) throws IOException {
        String name = getAvroName(StringUtils.readFile(schema));
        // The version is placed in the path unchecked; the registry decides whether it exists.
        final Request request = new Request.Builder().url(schema_registry + "/subjects/" + name + "/versions/" + version)
                .build();
        return client.newCall(request).execute().body().string();
    }

    /**
     * Get the schema string identified by the input id
     *
     * @param id
     * @return
     * @throws IOException
     */
    public String showSchemaId(int id) throws IOException {
        final Request request = new Request.Builder().url(schema_registry + "/schemas/ids/" + id)
                .build();
        return client.newCall(request).execute().body().string();
    }

    /**
     * Check if a schema has already been registered under the specified subject
     *
     * Example: curl -X POST -H "Content-Type: application/vnd.schemaregistry.v1+json"
     * --data '{"schema": "{\"type\": \"string\"}"}'
     * http://localhost:8081/subjects/Kafka-value
     *
     * @param schema
     * @return
     * @throws IOException
     */
    public String checkSchemaRegistered(String schema) throws IOException {
        String schemaString = StringUtils.readFile(schema);
        String name = getAvroName(schemaString);
        final Request request = new Request.Builder()
                .post(RequestBody.create(SCHEMA_CONTENT, prepareAvroSchema(schemaString)))
                .url(schema_registry + "/subjects/" + name)
                .build();
        return client.newCall(request).execute().body().string();
    }

    /**
     * Main test
     *
     * @param args
     */
    public static void main(String... args) throws IOException {
        SchemaRegistry s = new SchemaRegistry();

        System.out.println(s.postNewSchema("schema/TestSchema.avsc"));
        System.out.println(s.listAllSchemas());
        System.out.println(s.showSchemaVersion("schema/ValueSchema.avsc", 1));
        System.out.println(s.showSchemaVersion("schema/ValueSchema.avsc", 2));
        System.out.println(s.showAllVersionsOfSchema("schema/TestSchema.avsc"));
        System.out.println(s.showSchemaId(2));
        System.out.println(s.checkSchemaRegistered("schema/ValueSchema.avsc"));
    }
}
