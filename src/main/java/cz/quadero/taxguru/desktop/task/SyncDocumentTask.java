/*
 * Background JavaFX task, built as a prototype bean for each run, that moves each eligible
 * client's waiting documents into the accountant's software. The creating service must set
 * accountantDto and integrationService before call() runs on the worker thread. For each client it
 * fetches the INSERTED documents and passes them to syncClient. When that returns true,
 * checkResponse splits the documents into accepted and rejected ids, and these become one result
 * row of counts. A CoreException during that check becomes an error row for that client, and the
 * run goes on. Progress and message updates reach the window through the properties it binds.
 */
package cz.quadero.taxguru.desktop.task;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.service.IntegrationService;
import cz.quadero.taxguru.desktop.service.TaxClientService;
import cz.quadero.taxguru.desktop.service.TaxDocumentService;
import cz.quadero.taxguru.desktop.utils.SupportedSoftwareUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Task that hands the documents waiting for accounting of every eligible client to the
 * accountant's software and reports, per client, how many were accepted (created) and rejected
 * (failed).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Component(SyncDocumentTask.NAME)
@Scope(SCOPE_PROTOTYPE)
public class SyncDocumentTask extends Task<List<TaxClientExportResultDto>> {

    private static final Logger log = LoggerFactory.getLogger(SyncDocumentTask.class);

    /**
     * Bean name under which this prototype component is registered.
     */
    static final String NAME = "sync-document-task";

    /**
     * Set by the creating service. A null value fails the task at the assertion in call().
     */
    private TaxAccountantDto accountantDto;

    /**
     * Set by the creating service and not checked here. A null value only fails at the first
     * client's syncClient.
     */
    private IntegrationService integrationService;

    @Autowired
    private TaxClientService taxClientService;

    @Autowired
    private TaxDocumentService taxDocumentService;

    @Override
    protected List<TaxClientExportResultDto> call() {
        // Assert throws IllegalArgumentException, which fails the task before any server call is
        // made.
        Assert.notNull(accountantDto, "Accountant cannot be null!");
        TaxSupportedSw softwareName = accountantDto.getSoftwareName();
        log.debug("Start document sync to [{}].", softwareName);

        List<TaxClientExportResultDto> syncResults = new ArrayList<>();
        // As in the pre-accounting export, Pohoda clients without a unit path are left out.
        List<TaxClientDto> taxClients = taxClientService
                .findTaxClients()
                .stream()
                .filter(clientDto -> clientDto.getUnitPath() != null || !SupportedSoftwareUtils.isPohodaSoftware(softwareName))
                .toList();
        // With no eligible clients, the bar is filled and an empty list is returned, so the window
        // lists nothing.
        if (taxClients.isEmpty()) {
            log.debug("No clients for sync.");
            updateProgress(1.0, 1.0);
            return syncResults;
        }
        // For example, with 4 clients each step is 0.25. The bar shows 0.1 first and then 0.25,
        // 0.5, 0.75 and 1.0, because the running total starts at 0.0, not at 0.1.
        double diff = 1.0 / taxClients.size();
        // The lambda cannot reassign a local variable, so the total lives in a holder. Only the
        // task thread touches it.
        AtomicReference<Double> progress = new AtomicReference<>(0.0);
        updateProgress(0.1, 1);
        taxClients.forEach(clientDto -> {
            // A client without a company throws NullPointerException here. That is outside the try
            // and not a CoreException, so it ends the whole task.
            updateMessage(MessageFormat.format("{0} ({1})", clientDto.getName(), clientDto.getCompany().getIdNumber()));
            List<TaxDocumentDto> documentsToSync = taxDocumentService.findDocumentsToSync(clientDto);
            // False means nothing to check: no document waits, the accounting program (Money S3)
            // finished no import, or the integration (ISDOC) has already confirmed each document
            // itself.
            if (integrationService.syncClient(accountantDto, clientDto, documentsToSync)) {
                // Only checkResponse is inside the try. A failure while fetching documents or in
                // syncClient ends the task for all remaining clients.
                try {
                    // Left holds the accepted ids and becomes createdCount; right holds the
                    // rejected ids and becomes failedCount. For example, 5 documents with 4
                    // accepted give created 4 and failed 1, while updated and unchanged stay 0.
                    Pair<List<UUID>, List<UUID>> result = integrationService.checkResponse(accountantDto, clientDto, documentsToSync);
                    syncResults.add(TaxClientExportResultDto.builder()
                            .ico(clientDto.getCompany().getIdNumber())
                            .name(clientDto.getName())
                            .createdCount(result.getLeft().size())
                            .failedCount(result.getRight().size())
                            .build());
                } catch (CoreException e) {
                    log.error("Error syncing documents for client {} and unit path {}", clientDto.getId(), clientDto.getUnitPath(), e);
                    // Error rows keep zero counts, and the window shows only their message.
                    syncResults.add(TaxClientExportResultDto.builder()
                            .ico(clientDto.getCompany().getIdNumber())
                            .name(clientDto.getName())
                            .errorMessage(e.getMessage())
                            .build());
                }
            }
            // The bar advances for every client, including those that produced no row or ended in
            // an error row.
            progress.set(progress.get() + diff);
            updateProgress(progress.get(), 1);
        });
        // A client whose syncClient returned false gets no row.
        return syncResults;
    }
}
