/*
 * Builds a background task that exports contracts for the accountant held by this instance.
 * Prototype scope gives each caller its own instance and accountant. Spring creates the task so
 * its own dependencies are injected, then it receives the accountant and the Money S3 integration
 * service. Any other accounting program ends in an exception, and no task is returned.
 */
package cz.quadero.taxguru.desktop.task;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.service.MoneyS3IntegrationService;

import java.util.List;

import javafx.concurrent.Task;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Builds contract export tasks, and only Money S3 is accepted.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
@EqualsAndHashCode(callSuper = true)
@Data
public class TaskExportContractService extends AbstractTaskExportService {

    @Autowired
    private MoneyS3IntegrationService moneyS3IntegrationService;

    @Override
    protected Task<List<TaxClientExportResultDto>> createTask() {
        // The inherited accountantDto must be set before the task is built. If it is null, this
        // fails at once with IllegalArgumentException.
        Assert.notNull(accountantDto, "Accountant cannot be null!");
        // createBean lets Spring autowire the new task, which a plain constructor call would leave
        // uninjected.
        ExportContractTask task = applicationContext.getAutowireCapableBeanFactory().createBean(ExportContractTask.class);
        task.setAccountantDto(accountantDto);
        TaxSupportedSw softwareName = accountantDto.getSoftwareName();
        if (TaxSupportedSw.MONEYS3.equals(softwareName)) {
            task.setIntegrationService(moneyS3IntegrationService);
        } else {
            // For example, POHODA or ISDOC reaches this line.
            throw new UnsupportedOperationException("Unsupported software for export contracts: " + softwareName);
        }
        return task;
    }
}
