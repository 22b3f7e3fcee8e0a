/*
 * Builds the task for a pre-accounting export. start() calls createTask, which creates a new
 * autowired ExportPreAccountingTask and passes it the accountant and the accounting type. It then
 * chooses the integration from the accountant's software: any edition counted as Pohoda by
 * SupportedSoftwareUtils gets the Pohoda service, MONEYS3 gets the Money S3 service, and any other
 * software throws UnsupportedOperationException. The job view catches that exception and shows its
 * message.
 */
package cz.quadero.taxguru.desktop.task;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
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
 * Builds pre-accounting export tasks for Pohoda editions and Money S3.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@EqualsAndHashCode(callSuper = true)
@Data
public class TaskExportPreAccountingService extends AbstractTaskExportService {

    @Autowired
    private PohodaIntegrationService pohodaIntegrationService;

    @Autowired
    private MoneyS3IntegrationService moneyS3IntegrationService;

    @Override
    protected Task<List<TaxClientExportResultDto>> createTask() {
        // The window sets accountantDto before start(). A null value throws
        // IllegalArgumentException before any task exists.
        Assert.notNull(accountantDto, "Accountant cannot be null!");
        ExportPreAccountingTask task = applicationContext.getAutowireCapableBeanFactory().createBean(ExportPreAccountingTask.class);
        task.setAccountantDto(accountantDto);
        // The choice from the job view, single-entry unless the user changed it.
        task.setAccountingType(accountingType);
        TaxSupportedSw softwareName = accountantDto.getSoftwareName();
        if (SupportedSoftwareUtils.isPohodaSoftware(softwareName)) {
            task.setIntegrationService(pohodaIntegrationService);
        } else if (TaxSupportedSw.MONEYS3.equals(softwareName)) {
            task.setIntegrationService(moneyS3IntegrationService);
        } else {
            // For example, an ISDOC accountant ends here. The task bean just built is never
            // returned or run.
            throw new UnsupportedOperationException("Unsupported software for export pre-accountings: " + softwareName);
        }
        return task;
    }
}
