/*
 * Desktop client that signs an accountant in to the TaxGuru server and then runs export and sync
 * jobs against their accounting software. JavaFX builds one instance of this class, and Spring
 * builds another as its bean. init() starts the Spring context before start() shows the window.
 * Only the Spring bean has its fields injected, so the login button calls login() on the bean
 * taken from the context. After a successful login the window switches to the job view. Each job
 * button fetches a new service from the context, binds the shared progress bar and message label
 * to it, and lists its result rows. stop() closes the context.
 */
package cz.quadero.taxguru.desktop;

import cz.quadero.taxguru.desktop.context.SecurityContext;
import cz.quadero.taxguru.desktop.dto.AuthResponse;
import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.filter.Filter;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;
import cz.quadero.taxguru.desktop.service.AppDataService;
import cz.quadero.taxguru.desktop.task.AbstractTaskExportService;
import cz.quadero.taxguru.desktop.task.TaskExportActivityService;
import cz.quadero.taxguru.desktop.task.TaskExportCentreService;
import cz.quadero.taxguru.desktop.task.TaskExportContractService;
import cz.quadero.taxguru.desktop.task.TaskExportPreAccountingService;
import cz.quadero.taxguru.desktop.task.TaskSyncDocumentService;
import cz.quadero.taxguru.desktop.utils.CipherUtils;

import java.security.GeneralSecurityException;
import java.text.MessageFormat;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The program: a JavaFX application that starts the Spring context in init() and shows a login
 * form, then one button per job. Spring also makes a bean of this class, whose login() the window
 * calls.
 */
@SpringBootApplication(proxyBeanMethods = false)
public class TaxGuruDesktop extends Application {

    /**
     * Set in init() and used by every handler in the window. It is null until init() has run.
     */
    private ConfigurableApplicationContext context;

    @Autowired
    private TaxGuruRestClientService restClientService;

    @Autowired
    private SecurityContext securityContext;

    @Autowired
    private AppDataService appDataService;

    /**
     * Key that CipherUtils uses to encrypt the password before it is written to the properties
     * file.
     */
    @Value("${taxguru.cipher.key}")
    private String cipherKey;

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * The method is static, so the context can call it without first building this class's bean.
     * Every WebClient call then resolves its paths against taxguru.server.url.
     */
    @Bean
    static WebClient webClient(WebClient.Builder builder, @Value("${taxguru.server.url}") String serverUrl) {
        return builder.baseUrl(serverUrl).build();
    }

    /**
     * Logs the user in and keeps the username and the encrypted password for the re-login on a
     * 401.
     * @return the accountant of the user
     */
    public TaxAccountantDto login(String username, String password) throws GeneralSecurityException {
        // The auth response is stored before findAccountants because the token goes with every
        // server call, and that query needs it. If no accountant comes back, the token and both
        // stored properties are already saved when the CoreException is thrown.
        final AuthResponse authResponse = restClientService.authentication(username, password);
        securityContext.setAuthResponse(authResponse);
        appDataService.setProperty("taxguru.security.username", username);
        appDataService.setProperty("taxguru.security.password", CipherUtils.encrypt(cipherKey, password));
        // Takes the first accountant of an unfiltered query. An empty list throws a CoreException,
        // and the form shows its message.
        return restClientService.findAccountants(Filter.builder().build()).getContent().stream().findFirst()
                .orElseThrow(() -> new CoreException("Uživatel nemá účetního."));
    }

    @Override
    public void init() {
        // The raw command-line arguments go to Spring. Because init() finishes before start(), the
        // context exists by the time the window appears.
        context = new SpringApplicationBuilder(TaxGuruDesktop.class).run(getParameters().getRaw().toArray(String[]::new));
    }

    @Override
    public void stop() {
        context.close();
    }

    @Override
    public void start(Stage stage) {
        final TextField username = new TextField();
        final PasswordField password = new PasswordField();
        final Label error = new Label();
        final Button loginButton = new Button("Přihlásit");
        // Pressing Enter in either field triggers the login.
        loginButton.setDefaultButton(true);
        loginButton.setOnAction(event -> {
            try {
                // This runs on the JavaFX thread, so the form stays unresponsive until both server
                // calls return.
                final TaxAccountantDto accountant = context.getBean(TaxGuruDesktop.class).login(username.getText(), password.getText());
                stage.setScene(new Scene(jobs(accountant), 640, 480));
            } catch (Exception e) {
                // A CoreException shows its own message. Any other exception shows its toString,
                // which includes the class name.
                error.setText(e instanceof CoreException ? e.getMessage() : e.toString());
            }
        });
        final VBox form = new VBox(8, new Label("Uživatelské jméno"), username, new Label("Heslo"), password, loginButton, error);
        form.setPadding(new Insets(16));
        stage.setTitle("TaxGuru Desktop");
        stage.setScene(new Scene(form, 360, 260));
        stage.show();
    }

    private VBox jobs(TaxAccountantDto accountant) {
        final ChoiceBox<TaxAccountingType> accountingType = new ChoiceBox<>();
        // Only these two types are offered. Preselecting single-entry means getValue() never
        // returns null here.
        accountingType.getItems().addAll(TaxAccountingType.SINGLE_ENTRY_ACCOUNTING, TaxAccountingType.DOUBLE_ENTRY_ACCOUNTING);
        accountingType.setValue(TaxAccountingType.SINGLE_ENTRY_ACCOUNTING);
        final ProgressBar progress = new ProgressBar(0);
        // Lets the bar stretch across the full width of the VBox.
        progress.setMaxWidth(Double.MAX_VALUE);
        final Label message = new Label();
        final ListView<String> results = new ListView<>();
        // All five buttons share one progress bar, label and list. Starting another job rebinds
        // them to the new service and clears the earlier rows.
        final HBox buttons = new HBox(8,
                button("Předkontace", TaskExportPreAccountingService.class, accountant, accountingType, progress, message, results),
                button("Činnosti", TaskExportActivityService.class, accountant, accountingType, progress, message, results),
                button("Střediska", TaskExportCentreService.class, accountant, accountingType, progress, message, results),
                button("Zakázky", TaskExportContractService.class, accountant, accountingType, progress, message, results),
                button("Synchronizace dokladů", TaskSyncDocumentService.class, accountant, accountingType, progress, message, results));
        final VBox box = new VBox(8, new Label(MessageFormat.format("Účetní program: {0}", accountant.getSoftwareName())),
                new HBox(8, new Label("Typ účetnictví pro předkontace"), accountingType), buttons, progress, message, results);
        box.setPadding(new Insets(16));
        results.setPrefHeight(240);
        VBox.setVgrow(results, Priority.ALWAYS);
        return box;
    }

    /**
     * A button that starts a new prototype of the given service for the accountant and lists its
     * result rows.
     */
    private Button button(String text, Class<? extends AbstractTaskExportService> serviceClass, TaxAccountantDto accountant,
                          ChoiceBox<TaxAccountingType> accountingType, ProgressBar progress, Label message, ListView<String> results) {
        final Button button = new Button(text);
        button.setOnAction(event -> {
            // Each click gets a new prototype, so the accountant and accounting type of one run
            // never carry over into the next.
            final AbstractTaskExportService service = context.getBean(serviceClass);
            service.setAccountantDto(accountant);
            service.setAccountingType(accountingType.getValue());
            // The controls are bound before start() so that the first progress update from the
            // task is already shown.
            progress.progressProperty().bind(service.progressProperty());
            message.textProperty().bind(service.messageProperty());
            results.getItems().clear();
            service.setOnSucceeded(done -> {
                // The label must be unbound first, because setting a bound property throws.
                message.textProperty().unbind();
                message.setText(MessageFormat.format("{0}: hotovo", text));
                // getValue() is the list that the task's call() returned. A client without a row
                // produces no line here.
                service.getValue().forEach(row -> results.getItems().add(format(row)));
            });
            service.setOnFailed(failed -> {
                message.textProperty().unbind();
                message.setText(service.getException().getMessage());
            });
            try {
                // start() calls createTask, so an unsupported software throws here, before any
                // task runs.
                service.start();
            } catch (UnsupportedOperationException e) {
                // Undoes the bindings made above so the bar resets to 0 and the label shows the
                // reason. For example, clicking the contracts button for a Pohoda accountant ends
                // here.
                progress.progressProperty().unbind();
                progress.setProgress(0);
                message.textProperty().unbind();
                message.setText(e.getMessage());
            }
        });
        return button;
    }

    private static String format(TaxClientExportResultDto row) {
        // A row with an error shows only its message, and its counts are ignored.
        if (row.getErrorMessage() != null) {
            return MessageFormat.format("{0} ({1}): chyba: {2}", row.getName(), row.getIco(), row.getErrorMessage());
        }
        // For example, created 3, updated 0, unchanged 5 and failed 1 gives "nové 3, aktualizované
        // 0, beze změny 5, chybné 1". MessageFormat groups large counts according to the locale.
        return MessageFormat.format("{0} ({1}): nové {2}, aktualizované {3}, beze změny {4}, chybné {5}", row.getName(), row.getIco(),
                row.getCreatedCount(), row.getUpdatedCount(), row.getUnchangedCount(), row.getFailedCount());
    }
}
