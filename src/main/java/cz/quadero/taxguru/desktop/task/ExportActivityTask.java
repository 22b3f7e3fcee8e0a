/*
 * Exports activities for every tax client returned by the client service on a JavaFX background
 * thread, and builds up to one result row per client. For each client it asks the integration
 * service to export, then checks the response. The checked outcomes are tallied into created,
 * updated, unchanged and failed counts, while a refused export or a CoreException yields an error
 * row instead. Progress and the current client's name are pushed through Task's update methods as
 * clients are processed. The accountant and integration service are plain Lombok properties the
 * caller must set before starting; only the client service is injected.
 */
package cz.quadero.taxguru.desktop.task;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.dto.request.AbstractTaxSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxActivitySynchronizeRequest;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.service.IntegrationService;
import cz.quadero.taxguru.desktop.service.TaxClientService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Task for exporting activities of all tax clients through the integration service.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Component(ExportActivityTask.NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExportActivityTask extends Task<List<TaxClientExportResultDto>> {

    private static final Logger log = LoggerFactory.getLogger(ExportActivityTask.class);

    /**
     * Bean name of this prototype-scoped component, so each lookup by it yields a new task, which
     * matters because a JavaFX Task can run only once.
     */
    static final String NAME = "export-activity-task";

    /**
     * Required: checked at the start of call() and passed to every integration call.
     */
    private TaxAccountantDto accountantDto;

    /**
     * Not injected by Spring, so it must be set through its setter before the task runs.
     */
    private IntegrationService integrationService;

    @Autowired
    private TaxClientService taxClientService;

    @Override
    @SuppressWarnings("java:S6201")
    protected List<TaxClientExportResultDto> call() throws Exception {

        // Spring's Assert throws IllegalArgumentException here, before any client is fetched.
        Assert.notNull(this.accountantDto, "Accountant cannot be null!");

        TaxSupportedSw softwareName = this.accountantDto.getSoftwareName();
        log.debug("Start export activities from [{}].", softwareName);

        List<TaxClientExportResultDto> exportResults = new ArrayList<>();

        List<TaxClientDto> taxClients = this.taxClientService.findTaxClients();
        int count = taxClients.size();

        // With no clients the bar jumps straight to complete and an empty list is returned, which
        // also keeps the 1.0 / count step below from becoming Infinity.
        if (count == 0) {
            log.debug("No clients for export.");
            updateProgress(1.0, 1.0);
            return exportResults;
        }

        // Each processed client adds this share, so with 4 clients progress goes 0.25, 0.5, 0.75,
        // 1.0.
        double diff = 1.0 / count;
        // Held in an AtomicReference because the forEach lambda can only capture effectively final
        // variables.
        AtomicReference<Double> progress = new AtomicReference<>(0.0);

        // Shows 10% while the first client runs. The update after that client replaces it with
        // 1/count.
        updateProgress(0.1, 1.0);

        taxClients.forEach(clientDto -> {
            updateMessage(MessageFormat.format("{0} ({1})", clientDto.getName(), clientDto.getCompany().getIdNumber()));

            // False means the accounting program did not finish the export, and the client gets
            // the generic row from failedExport.
            boolean exportResult = this.integrationService.exportActivityForClient(this.accountantDto, clientDto);

            if (exportResult) {
                // filter and create result
                try {
                    TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults resultForClient = this.integrationService.checkActivityExportResponse(this.accountantDto, clientDto);
                    // A null check result adds no row, so the returned list can be shorter than
                    // the client list.
                    if (null != resultForClient) {
                        createExportResultForClient(clientDto, resultForClient, exportResults);
                    }
                } catch (CoreException e) {
                    // A failed check still produces a row carrying the exception message, and the
                    // loop continues with the next client.
                    log.error("Error exporting activities for client {} and unit path {}", clientDto.getId(), clientDto.getUnitPath(), e);
                    exportResults.add(TaxClientExportResultDto
                            .builder()
                            .ico(clientDto.getCompany().getIdNumber())
                            .name(clientDto.getName())
                            .errorMessage(e.getMessage())
                            .build());
                }

                // short pause between clients
                try {
                    // Reached only after a successful export; clients whose export was refused get
                    // no pause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The lambda cannot throw the checked InterruptedException, so it is rethrown
                    // unchecked, which ends call() and makes the task fail without results.
                    throw new RuntimeException(e);
                }
            } else {
                exportResults.add(AbstractTaskExportService.failedExport(clientDto));
            }
            // Runs for every client whatever the outcome, so progress ends near 1.0 after the last
            // one, up to floating-point rounding.
            progress.set(progress.get() + diff);
            updateProgress(progress.get(), 1.0);
        });

        return exportResults;
    }

    private void createExportResultForClient(TaxClientDto clientDto, TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults resultForClient,
                                             List<TaxClientExportResultDto> exportResults) {

        // For outcomes CREATED, UPDATED_BY_CODE, UPDATED_BY_EXTERNAL_ID and UNCHANGED this gives
        // created 1, updated 2 and unchanged 1. Both update outcomes fold into one count, and
        // failedCount is copied from the results rather than counted.
        int createdCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.CREATED.equals(type.getType())).toList().size();
        int updatedCount = resultForClient.type().stream()
                .filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UPDATED_BY_CODE.equals(type.getType()) || AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UPDATED_BY_EXTERNAL_ID.equals(type.getType()))
                .toList()
                .size();

        int unchangedCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UNCHANGED.equals(type.getType())).toList().size();

        // The success row is appended in place to the caller's list, keeping rows in client order.
        exportResults.add(TaxClientExportResultDto
                .builder()
                .ico(clientDto.getCompany().getIdNumber())
                .name(clientDto.getName())
                .createdCount(createdCount)
                .updatedCount(updatedCount)
                .failedCount(resultForClient.failedCount())
                .unchangedCount(unchangedCount)
                .build());
    }

}
