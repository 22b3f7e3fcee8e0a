/*
 * Write-side form of an accountant. It refers to the licence and the user by UUID instead of
 * nested objects, and its values are set only through the builder.
 */
package cz.quadero.taxguru.desktop.dto.request;

import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;

import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class TaxAccountantRequest {

    private String softwarePath;
    private UUID licenceId;
    private TaxSupportedSw softwareName;
    private String unitsPath;
    private boolean valid;
    private UUID userId;
}
