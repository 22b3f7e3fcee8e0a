/*
 * Write-side form of a client. It points to the accountant, company and user by UUID, and it has
 * only getters, so every value comes through the builder.
 */
package cz.quadero.taxguru.desktop.dto.request;

import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class TaxClientRequest {

    private String unitPath;
    private UUID accountantId;
    private String period;
    private String name;
    private String note;
    private String color;
    private String avatar;
    private UUID companyId;
    private boolean valid;
    private UUID userId;
}
