package es.brarivia.datalab.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatUtils {

    /**
     * The logger is registered under StringUtils, not this class.
     */
    private static final Logger log = LoggerFactory.getLogger(StringUtils.class);
    /**
     * A String, unlike the char COMMA in StringUtils.
     */
    public static final String COMMA = ",";

    /**
     * Get Avro Schema from raw data
     *
     * @param avroSchema
     * @return
     */
    public static Schema getSchema(String avroSchema) {
        return new Schema.Parser().parse(avroSchema);
    }

    /**
     * Read Avro file in JSON format and return as string
     *
     * @param avroFile
     * @return
     */
    public static String readAvroFile(String avroFile) {
        String res = null;
        try {
            // Files are looked up on the classpath, not the file system.
            ClassLoader classLoader = StringUtils.class.getClassLoader();
            // Read through the class loader, on disk or inside a jar; a missing resource is an
            // IOException.
            res = IOUtils.resourceToString(avroFile, StandardCharsets.UTF_8, classLoader);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when reading fails, which makes getSchema fail later.
        return res;
    }

    /**
     * Recupera el reader de un CSV
     *
     * @param csv
     * @return
     * @throws URISyntaxException
     * @throws IOException
     */
    public static CSVReader getReaderFromCSV(String csv) throws java.net.URISyntaxException, java.io.IOException {
        // As in readAvroFile, a missing resource is reported as an IOException.
        URL resource = StringUtils.class.getClassLoader().getResource(csv);
        if (resource == null) {
            throw new IOException(String.format("File: %s not found", csv));
        }
        // Read through the resource's URL, on disk or inside a jar.
        // The reader is owned by the returned CSVReader; the caller must close it.
        Reader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8);
        return new CSVReader(reader);
    }

    /**
     * Transforma un CSV a JSON
     *
     * @param resurcesFileName
     * @return
     * @throws IOException
     * @throws URISyntaxException
     */
    public static String csv2json(String resurcesFileName) throws java.io.IOException, java.net.URISyntaxException {
        Gson gson = new GsonBuilder().create();

        try (CSVReader csvReader = getReaderFromCSV(resurcesFileName)) {
            String[] nextRecord;

            // read header line from csv file
            List<String> fieldNames = null;
            // On an empty file fieldNames stays null, and the loop reads no rows, so an empty array is
            // returned.
            if ((nextRecord = csvReader.readNext()) != null) {
                fieldNames = new ArrayList<String>(Arrays.asList(nextRecord));
            }
            List<Map<String, String>> fields = new ArrayList<>();

            while ((nextRecord = csvReader.readNext()) != null) {
                // A blank line is no row, so it is skipped.
                if (nextRecord.length == 1 && nextRecord[0].isEmpty()) {
                    continue;
                }
                List<String> values = Arrays.asList(nextRecord);
                // A repeated header name keeps only the last column's value.
                Map<String, String> obj = new HashMap<>();
                // Rows shorter than the header give only their columns; longer rows lose their
                // extra columns.
                for (int i = 0; i < Math.min(fieldNames.size(), values.size()); i++) {
                    obj.put(fieldNames.get(i), values.get(i));
                }
                fields.add(obj);
            }
            return gson.toJson(fields);
        }
    }

    /**
     * Convierte un fichero CSV en un GenericRecord de Avro. IMPORTANTE: El esquema Avro resultante debe casar completamente con el
     * esquema del CSV o el mensaje será erróneo
     *
     * @param csvResurcesFileName, nombre del CSV
     * @param schemaFile, nombre del esquema avro
     * @return GenericRecord de avro
     * @throws IOException
     * @throws URISyntaxException
     */
    public static List<GenericRecord> csv2avro(String csvResurcesFileName, String schemaFile) throws java.io.IOException, java.net.URISyntaxException {
        // Every value is a string at this point, so the schema fields must accept strings, as the
        // method note warns.
        String jsonData = csv2json(csvResurcesFileName);
        List<GenericRecord> res = new ArrayList<>();
        // The whole file is held in memory twice, as text and as parsed JSON.
        JSONArray jsonArray = new JSONArray(jsonData);
        Schema schema = getSchema(readAvroFile(schemaFile));

        for (Object json : jsonArray) {
            GenericRecord avroRecord = new GenericData.Record(schema);

            Iterator<String> it = ((JSONObject) json).keys();
            while (it.hasNext()) {
                String key = it.next();
                // put fails for a key that is not a field of the schema; fields absent from the
                // JSON stay null.
                avroRecord.put(key, ((JSONObject) json).get(key));
            }
            res.add(avroRecord);
        }
        return res;
    }

    /**
     * Convierte un JSON en un GenericRecord de Avro
     *
     * @param jsonData
     * @param schemaFile
     * @return
     */
    public static List<GenericRecord> json2avro(String jsonData, String schemaFile) {
        List<GenericRecord> res = new ArrayList<>();
        // Input must be a JSON array of objects, or the cast below throws ClassCastException.
        JSONArray jsonArray = new JSONArray(jsonData);
        Schema schema = getSchema(readAvroFile(schemaFile));

        for (Object json : jsonArray) {
            GenericRecord avroRecord = new GenericData.Record(schema);

            Iterator<String> it = ((JSONObject) json).keys();
            while (it.hasNext()) {
                String key = it.next();
                avroRecord.put(key, ((JSONObject) json).get(key));
            }
            res.add(avroRecord);
        }
        return res;
    }

    public static void main(String[] args) {

        try {
            String json = csv2json("data/csv/eiffel_daily_rental_fares_report.csv");
            json2avro(json, "schema/CSVSchema.avsc");
            csv2avro("data/csv/eiffel_daily_rental_fares_report.csv", "schema/CSVSchema.avsc");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.net.URISyntaxException e) {
            e.printStackTrace();
        }

    }

}
