package es.brarivia.datalab.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String Utils Class for simple strings manipulations
 */
public class StringUtils {
    // Get Logger
    private static final Logger log = LoggerFactory.getLogger(StringUtils.class);

    public static final char COMMA = ',';
    public static final char DELIMITER_CSV = COMMA;

    /**
     * Convierte el conjunto de propiedades en un fichero .properties y lo devuelve en formato Properties
     *
     * @param configuration
     * @return
     */
    public static Properties convertFileToProperties(String configuration) {

        Properties prop = new Properties();
        // A failed load returns an empty Properties object instead of an error.
        try (FileInputStream in = new FileInputStream(configuration)) {
            prop.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return prop;
    }

    public static String readFile(String inputFile) throws IOException {
        // Decodes with the platform default charset, unlike the UTF-8 reads elsewhere.
        return new String(Files.readAllBytes(Paths.get(inputFile)));
    }
}
