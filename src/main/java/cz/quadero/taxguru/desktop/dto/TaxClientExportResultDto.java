package cz.quadero.taxguru.desktop.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of an export or sync result: the counts for one client, or its error message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaxClientExportResultDto {

    private String ico;
    private String name;
    private int createdCount;
    private int updatedCount;
    private int unchangedCount;
    private int failedCount;
    private String errorMessage;
}
