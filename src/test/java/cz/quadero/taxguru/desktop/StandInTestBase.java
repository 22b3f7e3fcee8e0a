/*
 * Gives the integration tests one Spring context whose server URL and data directory point at a
 * Python server script run from the stubs folder. The static block fixes the port and the temp
 * directory once per JVM, before Spring reads them through the dynamic properties, so every
 * context and every server start agree. Before each test, the import files under stubs are
 * deleted, the script is started and the test waits until its port accepts connections. After each
 * test, the process is killed and reaped. Subclasses get login, a runner that starts export
 * services the way the window does, and helpers that key results by ICO or by document number.
 */
package cz.quadero.taxguru.desktop;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;
import cz.quadero.taxguru.desktop.filter.Filter;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;
import cz.quadero.taxguru.desktop.task.AbstractTaskExportService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the program's Spring context against the server stand-in, started afresh (with its data
 * as shipped) for every test on a free loopback port; the accounting stand-ins lose what they
 * imported before every test too.
 */
@SpringBootTest(classes = TaxGuruDesktop.class)
public abstract class StandInTestBase {

    /**
     * Resolved against the working directory, so tests must run from the directory that contains
     * stubs.
     */
    protected static final Path STUBS = Path.of("stubs").toAbsolutePath();
    protected static final Path DATA_DIR;
    /**
     * The port is picked by binding port 0 and releasing it, so the server script can bind it
     * next.
     */
    private static final int PORT;
    /**
     * Holds the process started for the current test. startServer replaces it and stopServer ends
     * it.
     */
    private static Process server;

    static {
        try (ServerSocket socket = new ServerSocket(0)) {
            PORT = socket.getLocalPort();
            // One directory for the whole JVM holds the server log and the files the tests write,
            // and all test classes share it.
            DATA_DIR = Files.createTempDirectory("taxguru-test");
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so the IOException is wrapped
            // and the class then fails to load.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TaxGuruDesktop desktop;

    @Autowired
    protected TaxGuruRestClientService restClientService;

    @Autowired
    protected ApplicationContext applicationContext;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Both values are supplied lazily, and both are already fixed by the static block when
        // Spring asks for them.
        registry.add("taxguru.server.url", () -> "http://127.0.0.1:" + PORT);
        registry.add("taxguru.data.dir", DATA_DIR::toString);
    }

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit runs, which happens
            // from the second test class on in the same JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit serves every test class
        }
    }

    @BeforeEach
    void startServer() throws Exception {
        try (Stream<Path> files = Files.walk(STUBS)) {
            // Deletes every file under stubs whose name ends in ".imported.json", so no test sees
            // what an earlier one imported.
            files.filter(file -> file.toString().endsWith(".imported.json")).forEach(file -> file.toFile().delete());
        }
        // Output and errors go to one file in DATA_DIR, and each start truncates it, so it holds
        // only the current test's log.
        server = new ProcessBuilder("python3", STUBS.resolve("taxguru_server.py").toString(), "--port", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(DATA_DIR.resolve("server.log").toFile()).start();
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, and returns on the first
        // successful connect.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("The server stand-in did not start.");
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        server.destroy();
        // Waiting for the exit frees the port before the next test starts a server on it.
        server.waitFor();
    }

    protected TaxAccountantDto login(String username) throws Exception {
        // Every test user's password is its username followed by "-heslo".
        return desktop.login(username, username + "-heslo");
    }

    /**
     * Starts a new prototype of the service on the JavaFX thread, as the window's buttons do, and
     * waits for its result.
     */
    protected List<TaxClientExportResultDto> run(Class<? extends AbstractTaskExportService> serviceClass, TaxAccountantDto accountant,
                                                 TaxAccountingType accountingType) throws Exception {
        // For a prototype-scoped service such as TaskSyncDocumentService, getBean returns a fresh
        // instance, so no run reuses an already started service.
        final AbstractTaskExportService service = applicationContext.getBean(serviceClass);
        service.setAccountantDto(accountant);
        service.setAccountingType(accountingType);
        final CompletableFuture<List<TaxClientExportResultDto>> result = new CompletableFuture<>();
        // start and the handlers must be called on the JavaFX application thread, and the outcome
        // travels back to the test thread through the future.
        Platform.runLater(() -> {
            // The handlers are set before start, so even a task that ends at once completes the
            // future.
            service.setOnSucceeded(event -> result.complete(service.getValue()));
            service.setOnFailed(event -> result.completeExceptionally(service.getException()));
            try {
                // An exception thrown by start itself, for instance while the task is being
                // created, completes the future instead of being lost on the FX thread.
                service.start();
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        // A timeout throws TimeoutException. A failed run throws ExecutionException whose cause is
        // the service's exception.
        return result.get(2, TimeUnit.MINUTES);
    }

    protected static Map<String, TaxClientExportResultDto> byIco(List<TaxClientExportResultDto> rows) {
        // Collectors.toMap throws IllegalStateException on a repeated ICO, so duplicate rows fail
        // the test.
        return rows.stream().collect(Collectors.toMap(TaxClientExportResultDto::getIco, Function.identity()));
    }

    /**
     * The logged-in user's documents as the server now holds them, by document number.
     */
    protected Map<String, TaxDocumentDto> documents() {
        // String.valueOf turns a missing document number into the key "null". Two documents with
        // the same number make toMap throw.
        return restClientService.findDocuments(Filter.builder().build()).getContent().stream()
                .collect(Collectors.toMap(document -> String.valueOf(document.getRegNumber()), Function.identity()));
    }
}
