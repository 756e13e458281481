package es.brarivia.datalab.kafka;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import es.brarivia.datalab.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka Producer Class
 *
 * @param <K>
 * @param <V>
 */
public class KProducer<K, V> {

    // Get Logger
    private static final Logger log = LoggerFactory.getLogger(KProducer.class);

    /**
     * Procesa el CVS generando records para enviar al broker de Kafka
     *
     * @param broker
     * @param topic
     * @param file
     */
    public void processMessages(String broker, String topic, String file) {

        // The producer is closed when this method returns, after each send was awaited in sendCSV.
        Producer producer = null;
        try {
            // Configure the Producer
            Properties props = new Properties();
            // Only the broker is configured; acks, retries and batching keep the client defaults.
            props.put("bootstrap.servers", broker);
            props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            // Values are serialized as JSON trees, which is why sendCSV converts each row to a
            // JsonNode before sending.
            props.put("value.serializer", "org.apache.kafka.connect.json.JsonSerializer");
            producer = new KafkaProducer<>(props);
            sendRecords(file, topic, producer);
        } catch (IOException e) {
            // Failures are printed and swallowed, so callers cannot tell whether any record was
            // sent.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (producer != null) {
                producer.close();
            }
        }
    }

    /**
     * Send Records
     *
     * @param file
     * @param topic
     * @param producer
     */
    private void sendRecords(String file, String topic, Producer producer) throws IOException, ExecutionException, InterruptedException {
        // Only CSV input is supported; every file is treated as CSV with a header row.
        sendCSV(file, topic, producer);
    }

    /**
     * Display record metadata
     *
     * @param record
     * @param future
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private void displayRecordMetaData(JsonNode record, Future<RecordMetadata> future) throws InterruptedException, ExecutionException {
        // Blocks until the broker acknowledges this record, so sending is effectively one record
        // at a time.
        RecordMetadata recordMetadata = future.get();

        // The timestamp is passed but the format has only four placeholders, so it never appears
        // in the log.
        log.info(String.format("\n\t\t\tvalue=%s \n\t\t\tsent to topic=%s part=%d off=%d ",
                record,
                recordMetadata.topic(),
                recordMetadata.partition(),
                recordMetadata.offset(),
                recordMetadata.timestamp()));
    }

    /**
     * Send CSV Data
     *
     * @param fileName
     * @param topic
     * @param producer
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void sendCSV(String fileName,
                         String topic,
                         Producer producer) throws IOException, ExecutionException, InterruptedException {

        // Only the separator is set; quote and escape characters keep the opencsv defaults.
        CSVParser parser = new CSVParserBuilder().withSeparator(StringUtils.COMMA).build();

        // Read CSV line by line and build Object Node
        try (BufferedReader br = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8)) {
            try (CSVReader reader = new CSVReaderBuilder(br).withCSVParser(parser).build()) {
                String[] line;
                // Stays null when the file is empty; the loop then reads no rows, so no record is
                // sent.
                List<String> fieldNames = null;
                // read header row
                line = reader.readNext();
                // The first row is always taken as the header, even if it holds data.
                if (line != null) {
                    fieldNames = new ArrayList<>(Arrays.asList(line));
                }

                ObjectMapper mapper = new ObjectMapper();

                // read the rest
                while ((line = reader.readNext()) != null) {
                    // A blank line is no row, so it is skipped.
                    if (line.length == 1 && line[0].isEmpty()) {
                        continue;
                    }
                    // A row shorter than the header gives only the columns it has; extra columns
                    // are dropped.
                    List<String> values = Arrays.asList(line);
                    // A HashMap keeps no column order, and a repeated header name keeps only the
                    // last column's value.
                    Map<String, String> obj = new HashMap<>();
                    for (int i = 0; i < Math.min(fieldNames.size(), values.size()); i++) {
                        obj.put(fieldNames.get(i), values.get(i));
                    }

                    JsonNode jsonNode = mapper.valueToTree(obj);

                    // No key is set, so the producer chooses the partition for each record.
                    ProducerRecord<Object, Object> producerRecord = new ProducerRecord<Object, Object>(topic, jsonNode);

                    // The callback and displayRecordMetaData both handle the result of the same
                    // send.
                    Future<RecordMetadata> metadata = producer.send(producerRecord, new ProducerCallBack());
                    log.info("Sent:" + jsonNode);
                    displayRecordMetaData(jsonNode, metadata);
                }
            }
        }
    }

    /**
     * Main test
     *
     * @param args
     */
    public static void main(String[] args) {
        // Raw type: the K and V parameters are never used by this class.
        KProducer p = new KProducer();
        // The file path is resolved against the working directory, not the classpath.
        p.processMessages("localhost:9092", "test", "nycTaxiRides");
    }

}
