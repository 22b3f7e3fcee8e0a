/*
 * Runs a contract export as a JavaFX background task for every client that TaxClientService lists.
 * Each client goes through the integration service's export call and then its response check, and
 * the per-client rows gather into the list the task returns. updateMessage names the current
 * client and updateProgress moves toward 1.0. The accountant and integration service are
 * Lombok-set properties the creator must fill before call runs. The client service is autowired,
 * so the task has to be built as a Spring bean, and prototype scope gives a fresh instance per
 * export.
 */
package cz.quadero.taxguru.desktop.task;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.dto.request.AbstractTaxSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxContractSynchronizeRequest;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Task for export contracts to tax accountant software
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Component(ExportContractTask.NAME)
@Scope(SCOPE_PROTOTYPE)
public class ExportContractTask extends Task<List<TaxClientExportResultDto>> {

    private static final Logger log = LoggerFactory.getLogger(ExportContractTask.class);

    static final String NAME = "export-contract-task";

    /**
     * Required: call fails its assertion while this is still null. Its software name is read only
     * for the debug log.
     */
    private TaxAccountantDto accountantDto;

    /**
     * Not autowired, so whoever creates the task must set it before the task runs.
     */
    private IntegrationService integrationService;

    @Autowired
    private TaxClientService taxClientService;

    /**
     * Exports contracts one client at a time. A client gets a result row when its export fails, or
     * when the check returns results or throws CoreException.
     */
    @Override
    protected List<TaxClientExportResultDto> call() throws Exception {
        Assert.notNull(accountantDto, "Accountant cannot be null!");
        TaxSupportedSw softwareName = accountantDto.getSoftwareName();
        log.debug("Start export activities from [{}].", softwareName);

        List<TaxClientExportResultDto> exportResults = new ArrayList<>();
        List<TaxClientDto> taxClients = taxClientService.findTaxClients();
        int count = taxClients.size();
        // With no clients the bar jumps straight to full and an empty list comes back, which also
        // keeps the division below away from zero.
        if (count == 0) {
            log.debug("No clients for export.");
            updateProgress(1.0, 1.0);
            return exportResults;
        }
        // Each client adds an equal share. With 4 clients diff is 0.25, so after the initial 0.1
        // the bar reads 0.25, 0.5, 0.75, 1.0.
        double diff = 1.0 / count;
        // Held in an AtomicReference because the forEach lambda can only capture effectively final
        // locals.
        AtomicReference<Double> progress = new AtomicReference<>(0.0);
        updateProgress(0.1, 1);
        taxClients.forEach((clientDto) -> {
            updateMessage(MessageFormat.format("{0} ({1})", clientDto.getName(), clientDto.getCompany().getIdNumber()));
            // A false return gives an error row.
            boolean successRequest = integrationService.exportContractForClient(accountantDto, clientDto);
            if (successRequest) {
                try {
                    // Reached only after the export request succeeded.
                    TaxContractSynchronizeRequest.TaxContractSynchronizeResults resultForClient = integrationService.checkContractExportResponse(accountantDto, clientDto);
                    // Create export summary for client
                    if (resultForClient != null) {
                        createExportResultForClient(clientDto, resultForClient, exportResults);
                    }
                } catch (CoreException e) {
                    log.error("Error exporting activities for client {} and unit path {}", clientDto.getId(), clientDto.getUnitPath(), e);
                    exportResults.add(TaxClientExportResultDto.builder()
                            .ico(clientDto.getCompany().getIdNumber())
                            .name(clientDto.getName())
                            .errorMessage(e.getMessage())
                            .build());
                }
                // A 100 ms pause follows each successful export request, whatever the check gave.
                // Failed requests go straight on to the next client.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // The forEach lambda cannot throw the checked InterruptedException, so it is
                    // rethrown unchecked and ends call with that failure.
                    throw new RuntimeException(e);
                }
            } else {
                exportResults.add(AbstractTaskExportService.failedExport(clientDto));
            }
            // Progress advances for every client, failed or not.
            progress.set(progress.get() + diff);
            updateProgress(progress.get(), 1);
        });
        return exportResults;
    }

    /**
     * Turns one client's synchronize results into a summary row by counting entries per outcome,
     * while the failed count is copied from the results as given. Entries CREATED,
     * UPDATED_BY_CODE, UPDATED_BY_EXTERNAL_ID, UNCHANGED give created 1, updated 2, unchanged 1.
     * Outcomes outside these four enter none of the three counts.
     */
    private void createExportResultForClient(TaxClientDto clientDto, TaxContractSynchronizeRequest.TaxContractSynchronizeResults resultForClient, List<TaxClientExportResultDto> exportResults) {
        int createdCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.CREATED.equals(type.getType())).toList().size();
        // Both update outcomes merge into one updated count.
        int updatedCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UPDATED_BY_CODE.equals(type.getType()) || AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UPDATED_BY_EXTERNAL_ID.equals(type.getType())).toList().size();
        int unchangedCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.UNCHANGED.equals(type.getType())).toList().size();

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
