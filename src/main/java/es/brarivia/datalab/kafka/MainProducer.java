/*
 * Reads the broker address, topic and file from the command line and passes them to
 * KProducer.processMessages, which sends each data row of the CSV file to the topic as a JSON
 * record.
 */
package es.brarivia.datalab.kafka;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

public class MainProducer {

    /**
     * Acepta argumentos: -b broker:port -t topic -f file
     *
     * @param args
     */
    public static void main(String[] args) {

        try {
            // The second argument turns on the -h and --help option.
            ArgumentParser argumentParser = ArgumentParsers.newArgumentParser("Main", true);
            argumentParser.addArgument("-b", "--broker")
                    .dest("broker")
                    .required(true)
                    .help("ip:port of broker ");
            argumentParser.addArgument("-t", "--topic")
                    .dest("topic")
                    .required(true)
                    .help("kafka topic");
            argumentParser.addArgument("-f", "--file")
                    .dest("file")
                    .required(true)
                    .help("file source");
            // A missing required option makes this throw, so no producer is created and nothing is
            // sent.
            Namespace response = argumentParser.parseArgs(args);
            String broker = response.getString("broker");
            String topic = response.getString("topic");
            String file = response.getString("file");

            KProducer p = new KProducer();
            p.processMessages(broker, topic, file);

        } catch (ArgumentParserException e) {
            // Only argument errors reach here; errors while sending are caught and printed inside
            // processMessages.
            e.printStackTrace();
        }
    }
}
