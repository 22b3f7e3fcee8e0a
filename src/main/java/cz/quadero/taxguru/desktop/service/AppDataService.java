/*
 * Resolves per-client work folders under taxguru.data.dir, creating them on demand, and keeps
 * key/value settings in a properties file there. No property is cached: every get and set reloads
 * the file from disk, and a set rewrites the whole file. Both methods are synchronized, so two
 * setters on this instance cannot drop each other's key.
 */
package cz.quadero.taxguru.desktop.service;

import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.exception.CoreException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The user's data folder (taxguru.data.dir): the properties file, and for each client
 * clients/&lt;client id&gt;/import and clients/&lt;client id&gt;/export, each holding an input and
 * an output folder and nothing else, since the integration services clear them before every run.
 */
@Service
public class AppDataService {

    private static final String PROPERTIES_FILE = "taxguru.properties";

    @Value("${taxguru.data.dir}")
    private String dataDir;

    /**
     * For example, with dataDir /data and client id X, this returns /data/clients/X/import/input,
     * created if it was missing. The other three init methods differ only in the last two path
     * parts.
     */
    public Path initImportInputDirectory(TaxClientDto client) {
        return createDir(clientDir(client, "import").resolve("input"));
    }

    public Path initImportOutputDirectory(TaxClientDto client) {
        return createDir(clientDir(client, "import").resolve("output"));
    }

    public Path initExportInputDirectory(TaxClientDto client) {
        return createDir(clientDir(client, "export").resolve("input"));
    }

    public Path initExportOutputDirectory(TaxClientDto client) {
        return createDir(clientDir(client, "export").resolve("output"));
    }

    /**
     * createDirectories also succeeds when the folder already exists and returns the same path. An
     * IOException is wrapped in an unchecked CoreException.
     */
    public Path createDir(Path path) {
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new CoreException(e);
        }
    }

    public synchronized String getProperty(String key) {
        return loadProperties().getProperty(key);
    }

    /**
     * A read-modify-write cycle. Without the lock, two concurrent calls could each load the old
     * file, and the later write would lose the other's key.
     */
    public synchronized void setProperty(String key, String value) {
        final Properties properties = loadProperties();
        properties.setProperty(key, value);
        // The data folder is created here because it may not exist yet at the first login, and
        // loadProperties never creates it.
        try (Writer writer = Files.newBufferedWriter(createDir(Path.of(dataDir)).resolve(PROPERTIES_FILE), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new CoreException(e);
        }
    }

    private Path clientDir(TaxClientDto client, String work) {
        // The client must have a non-null id, since its string form names the folder.
        return Path.of(dataDir, "clients", client.getId().toString(), work);
    }

    private Properties loadProperties() {
        final Properties properties = new Properties();
        final Path file = Path.of(dataDir, PROPERTIES_FILE);
        // A missing file yields empty Properties, so getProperty returns null until the first
        // setProperty.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new CoreException(e);
            }
        }
        return properties;
    }
}
