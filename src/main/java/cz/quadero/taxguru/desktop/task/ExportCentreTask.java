/*
 * Exports centres for every tax client found by the client service, running as a JavaFX background
 * task that returns per-client result rows. Each client is first exported through the integration
 * service, then its response is checked and turned into a row of created, updated, unchanged and
 * failed counts. A refused export or a CoreException during checking produces an error row
 * instead. Progress and a message naming the current client are updated as it goes. The accountant
 * and integration service are plain properties set by the caller before the task starts; the
 * client service comes from Spring.
 */
package cz.quadero.taxguru.desktop.task;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.dto.request.AbstractTaxSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxCentreSynchronizeRequest;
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
 * Task for exporting centres of all tax clients through the integration service.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Component(ExportCentreTask.NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExportCentreTask extends Task<List<TaxClientExportResultDto>> {

    private static final Logger log = LoggerFactory.getLogger(ExportCentreTask.class);

    /**
     * Component name of this prototype bean. A fresh task per lookup is needed since a JavaFX Task
     * instance runs only once.
     */
    static final String NAME = "export-centre-task";

    /**
     * Must be set before running; call() asserts it and hands it to each integration call.
     */
    private TaxAccountantDto accountantDto;

    private IntegrationService integrationService;

    @Autowired
    private TaxClientService taxClientService;

    @Override
    @SuppressWarnings("java:S6201")
    protected List<TaxClientExportResultDto> call() throws Exception {

        // Throws IllegalArgumentException before any client is loaded.
        Assert.notNull(this.accountantDto, "Accountant cannot be null!");

        TaxSupportedSw softwareName = this.accountantDto.getSoftwareName();
        log.debug("Start export activities from [{}].", softwareName);

        List<TaxClientExportResultDto> exportResults = new ArrayList<>();

        List<TaxClientDto> taxClients = this.taxClientService.findTaxClients();
        int count = taxClients.size();

        // An empty client list completes the bar at once and returns an empty list, avoiding an
        // infinite 1.0 / 0 step below.
        if (count == 0) {
            log.debug("No clients for export.");
            updateProgress(1.0, 1.0);
            return exportResults;
        }

        // Share of the bar per client: with 5 clients each one adds 0.2.
        double diff = 1.0 / count;
        // The lambda below may only capture effectively final locals, hence the mutable holder.
        AtomicReference<Double> progress = new AtomicReference<>(0.0);

        // Initial 10% shown while the first client is processed. The first per-client update
        // overwrites it with 1/count.
        updateProgress(0.1, 1.0);

        taxClients.forEach(clientDto -> {
            updateMessage(MessageFormat.format("{0} ({1})", clientDto.getName(), clientDto.getCompany().getIdNumber()));

            // False means the accounting program did not complete the export, and the generic
            // failure row is added instead.
            boolean exportResult = this.integrationService.exportCentreForClient(this.accountantDto, clientDto);

            if (exportResult) {
                // filter and create result
                try {
                    TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults resultForClient = this.integrationService.checkCentreExportResponse(this.accountantDto, clientDto);
                    // When the check returns null, the client gets no row at all.
                    if (null != resultForClient) {
                        createExportResultForClient(clientDto, resultForClient, exportResults);
                    }
                } catch (CoreException e) {
                    // The CoreException message becomes the row's error text, and the remaining
                    // clients are still processed.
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
                    // Only successful exports are followed by this pause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // InterruptedException is checked and cannot leave the forEach lambda, so
                    // wrapping it aborts call() and the task ends as failed.
                    throw new RuntimeException(e);
                }
            } else {
                exportResults.add(AbstractTaskExportService.failedExport(clientDto));
            }
            // Progress advances for every client, including failed ones, so it nears 1.0 after the
            // last client.
            progress.set(progress.get() + diff);
            updateProgress(progress.get(), 1.0);
        });

        return exportResults;
    }

    private void createExportResultForClient(TaxClientDto clientDto, TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults resultForClient,
                                             List<TaxClientExportResultDto> exportResults) {

        // Tallies outcomes: for CREATED, CREATED, UPDATED_BY_EXTERNAL_ID this yields created 2,
        // updated 1 and unchanged 0. UPDATED_BY_CODE and UPDATED_BY_EXTERNAL_ID share one count,
        // and failedCount is taken as reported.
        int createdCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.CREATED.equals(type.getType())).toList().size();
        int updatedCount = resultForClient.type().stream()
                .filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UPDATED_BY_CODE.equals(type.getType()) || AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UPDATED_BY_EXTERNAL_ID.equals(type.getType()))
                .toList()
                .size();

        int unchangedCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UNCHANGED.equals(type.getType())).toList().size();

        // Appended in place to the list passed in by call(), so rows follow client order.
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
