/*
 * Chooses, for the accountant set on this service, which integration service a new
 * SyncDocumentTask uses to hand documents over. createTask builds the task through the application
 * context, gives it the accountant and routes on TaxSupportedSw. Any of the three Pohoda values,
 * MONEYS3 and ISDOC each get their own autowired service. Any other value, null included, fails
 * before a task exists. The class is prototype-scoped, so each getBean call returns a separate
 * service with its own accountant.
 */
package cz.quadero.taxguru.desktop.task;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.service.IsdocIntegrationService;
import cz.quadero.taxguru.desktop.service.MoneyS3IntegrationService;
import cz.quadero.taxguru.desktop.service.PohodaIntegrationService;
import cz.quadero.taxguru.desktop.utils.SupportedSoftwareUtils;

import java.util.List;

import javafx.concurrent.Task;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Builds document sync tasks for Pohoda editions, Money S3 and ISDOC.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@EqualsAndHashCode(callSuper = true)
@Data
public class TaskSyncDocumentService extends AbstractTaskExportService {

    /**
     * Used for every value that SupportedSoftwareUtils.isPohodaSoftware accepts.
     */
    @Autowired
    private PohodaIntegrationService pohodaIntegrationService;

    @Autowired
    private MoneyS3IntegrationService moneyS3IntegrationService;

    @Autowired
    private IsdocIntegrationService isdocIntegrationService;

    @Override
    protected Task<List<TaxClientExportResultDto>> createTask() {
        // accountantDto is inherited and must be set before the service starts. A null fails here
        // with IllegalArgumentException from Spring's Assert.
        Assert.notNull(accountantDto, "Accountant cannot be null!");
        // createBean is used instead of new so that Spring fills the task's own injected fields.
        // Each call builds a separate instance.
        SyncDocumentTask task = applicationContext.getAutowireCapableBeanFactory().createBean(SyncDocumentTask.class);
        task.setAccountantDto(accountantDto);
        TaxSupportedSw softwareName = accountantDto.getSoftwareName();
        // isPohodaSoftware and the equals checks below all return false for null, so a missing
        // software name reaches the exception.
        if (SupportedSoftwareUtils.isPohodaSoftware(softwareName)) {
            task.setIntegrationService(pohodaIntegrationService);
        } else if (TaxSupportedSw.MONEYS3.equals(softwareName)) {
            task.setIntegrationService(moneyS3IntegrationService);
        } else if (TaxSupportedSw.ISDOC.equals(softwareName)) {
            task.setIntegrationService(isdocIntegrationService);
        } else {
            // The exception is thrown while the task is being created, so nothing is sent or
            // imported for any client.
            throw new UnsupportedOperationException("Unsupported software for document sync: " + softwareName);
        }
        return task;
    }
}
