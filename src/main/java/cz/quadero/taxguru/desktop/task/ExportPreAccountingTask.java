/*
 * Exports pre-accounting data of a chosen accounting type as a JavaFX background task, one
 * eligible client at a time. Each client goes through the integration service's export call and
 * then its response check, and the task returns one list of summary or error rows. For software
 * that SupportedSoftwareUtils.isPohodaSoftware accepts, clients are filtered by unit path first.
 * The accountant, accounting type and integration service are Lombok-set properties the creator
 * supplies before call. The other services are autowired, so the task must be built as a Spring
 * bean, and prototype scope gives a new one each time.
 */
package cz.quadero.taxguru.desktop.task;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.quadero.taxguru.desktop.context.SecurityContext;
import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.dto.request.AbstractTaxSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxPreAccountingSynchronizeRequest;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.service.IntegrationService;
import cz.quadero.taxguru.desktop.service.TaxClientService;
import cz.quadero.taxguru.desktop.service.TaxDocumentService;
import cz.quadero.taxguru.desktop.utils.SupportedSoftwareUtils;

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

@Data
@EqualsAndHashCode(callSuper = true)
@Component(ExportPreAccountingTask.NAME)
@Scope(SCOPE_PROTOTYPE)
public class ExportPreAccountingTask extends Task<List<TaxClientExportResultDto>> {

    private static final Logger log = LoggerFactory.getLogger(ExportPreAccountingTask.class);

    static final String NAME = "export-pre-accounting-task";

    /**
     * Not autowired, so it must be set before the task runs.
     */
    private IntegrationService integrationService;

    @Autowired
    private TaxClientService taxClientService;

    @Autowired
    private TaxDocumentService taxDocumentService;

    @Autowired
    private SecurityContext securityContext;

    /**
     * Required: call fails its assertion while this is null.
     */
    private TaxAccountantDto accountantDto;

    /**
     * Passed unchanged to both the export call and the check call for every client.
     */
    private TaxAccountingType accountingType;

    @Override
    protected List<TaxClientExportResultDto> call() throws InterruptedException {
        Assert.notNull(accountantDto, "Accountant cannot be null!");
        TaxSupportedSw softwareName = accountantDto.getSoftwareName();
        log.debug(MessageFormat.format("Start export pre-accountings from [{0}].", softwareName));

        List<TaxClientExportResultDto> exportResults = new ArrayList<>();
        // Clients without a unit path are dropped only when isPohodaSoftware accepts the software;
        // for any other software every client stays. Progress is shared among the kept clients
        // only.
        List<TaxClientDto> taxClients = taxClientService
                .findTaxClients()
                .stream()
                .filter(clientDto -> clientDto.getUnitPath() != null || !SupportedSoftwareUtils.isPohodaSoftware(softwareName))
                .toList();
        int count = taxClients.size();
        // When no clients are left after filtering, the task reports full progress and returns an
        // empty list, which also keeps the division below away from zero.
        if (count == 0) {
            log.debug("No clients for export.");
            updateProgress(1.0, 1.0);
            return exportResults;
        }
        // Equal share per client. With 5 clients diff is 0.2, so after the initial 0.1 the bar
        // reads 0.2, 0.4, 0.6, 0.8, 1.0.
        double diff = 1.0 / count;
        // An AtomicReference because the forEach lambda may only capture effectively final locals.
        AtomicReference<Double> progress = new AtomicReference<>(0.0);
        updateProgress(0.1, 1);
        taxClients.forEach((clientDto) -> {
            updateMessage(MessageFormat.format("{0} ({1})", clientDto.getName(), clientDto.getCompany().getIdNumber()));
            // A false return gives an error row.
            boolean successRequest = integrationService.exportPreAccountingForClient(accountantDto, clientDto, accountingType);
            if (successRequest) {
                try {
                    TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults resultForClient = integrationService.checkPreAccountingExportResponse(accountantDto, clientDto, accountingType);
                    if (resultForClient != null) {
                        createExportResultForClient(clientDto, resultForClient, exportResults);
                    }
                } catch (CoreException e) {
                    // The error row carries only the client's identity and the exception message,
                    // with no counts.
                    log.error("Error exporting pre-accountings for client {} and unit path {}", clientDto.getId(), clientDto.getUnitPath(), e);
                    exportResults.add(TaxClientExportResultDto.builder()
                            .ico(clientDto.getCompany().getIdNumber())
                            .name(clientDto.getName())
                            .errorMessage(e.getMessage())
                            .build());
                }
                // A 100 ms pause follows every successful export request, whatever the check
                // returned. Failed requests move on at once.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // The checked InterruptedException cannot leave the lambda, so it is wrapped
                    // unchecked and fails the whole call.
                    throw new RuntimeException(e);
                }
            } else {
                exportResults.add(AbstractTaskExportService.failedExport(clientDto));
            }
            progress.set(progress.get() + diff);
            updateProgress(progress.get(), 1);
        });
        return exportResults;
    }

    /**
     * Builds the summary row by counting result entries per outcome. The updated count merges the
     * by-code and by-external-id outcomes, and failedCount is copied from the results. Entries
     * CREATED, CREATED, UNCHANGED give created 2, updated 0, unchanged 1.
     */
    private void createExportResultForClient(TaxClientDto clientDto, TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults resultForClient, List<TaxClientExportResultDto> exportResults) {
        int createdCount = resultForClient.type().stream().filter(type -> AbstractTaxSynchronizeRequest.TaxSynchronizeOutcome.CREATED.equals(type.getType())).toList().size();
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
