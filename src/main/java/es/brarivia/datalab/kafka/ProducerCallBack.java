package es.brarivia.datalab.kafka;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback for each record sent by KProducer
 */
public class ProducerCallBack implements Callback {

    // Get Logger
    private static final Logger log = LoggerFactory.getLogger(ProducerCallBack.class);

    /**
     * Logs a failed send with its exception
     *
     * @param metadata
     * @param exception
     */
    @Override
    public void onCompletion(RecordMetadata metadata, Exception exception) {
        if (exception != null) {
            log.error("Send failed", exception);
        }
    }
}
