/*
 * Base for JavaFX services that produce a list of per-client export result rows. It holds the
 * accountant and accounting type that a subclass works with, and a shared builder for the row of a
 * client whose export failed.
 */
package cz.quadero.taxguru.desktop.task;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;

import java.util.List;

import javafx.concurrent.Service;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Data
@EqualsAndHashCode(callSuper = true)
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public abstract class AbstractTaskExportService extends Service<List<TaxClientExportResultDto>> {

    /**
     * Spring injects this. The class is prototype-scoped, so each bean obtained from the context
     * is a new instance with its own accountant and accounting type.
     */
    @Autowired
    protected ApplicationContext applicationContext;

    protected TaxAccountantDto accountantDto;

    protected TaxAccountingType accountingType;

    /**
     * The error row of a client whose export the accounting program did not finish.
     */
    static TaxClientExportResultDto failedExport(TaxClientDto clientDto) {
        // The row carries only the company ID number, the client name and a fixed Czech error
        // text, leaving every count field at its builder default.
        return TaxClientExportResultDto.builder()
                .ico(clientDto.getCompany().getIdNumber())
                .name(clientDto.getName())
                .errorMessage("Export z účetního programu se nezdařil.")
                .build();
    }

}
