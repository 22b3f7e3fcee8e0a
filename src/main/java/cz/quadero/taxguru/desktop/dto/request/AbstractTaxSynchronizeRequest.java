/*
 * Defines the shared fields of a request that synchronises a client-owned record, which can be
 * matched by code or by external id. It also defines the outcome enum and a result that pairs that
 * outcome with the affected entity's id. Concrete request types subclass both the request and the
 * result.
 */
package cz.quadero.taxguru.desktop.dto.request;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import lombok.experimental.SuperBuilder;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@SuperBuilder
@ToString
@FieldNameConstants
public abstract class  AbstractTaxSynchronizeRequest {
    private String code;
    private String description;
    private UUID clientId;
    private String externalId;

    public enum TaxSynchronizeOutcome {
        UPDATED_BY_CODE,
        UPDATED_BY_EXTERNAL_ID,
        CREATED,
        UNCHANGED
    }
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AbstractTaxSynchronizeResult {
        private TaxSynchronizeOutcome type;
        private UUID entityId;
    }
}
