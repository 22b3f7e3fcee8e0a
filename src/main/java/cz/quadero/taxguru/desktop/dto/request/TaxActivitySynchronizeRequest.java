/*
 * Describes a request to synchronise one activity for a client and a typed result for it. A record
 * gathers the per-activity results of a batch together with the client id and the number of items
 * that failed.
 */
package cz.quadero.taxguru.desktop.dto.request;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
@FieldNameConstants
public class TaxActivitySynchronizeRequest extends  AbstractTaxSynchronizeRequest{
    private String code;
    private String description;
    private UUID clientId;
    private String externalId;


    /**
     * Passes the activity id to the parent as its entity id, and the no-arg constructor leaves the
     * outcome and the id null until they are set.
     */
    public static class TaxActivitySynchronizeResult extends AbstractTaxSynchronizeResult {
        public TaxActivitySynchronizeResult(TaxSynchronizeOutcome type, UUID activityId) {
            super(type, activityId);
        }
        public TaxActivitySynchronizeResult(){super();}
    }

    public record TaxActivitySynchronizeResults(List<TaxActivitySynchronizeResult> type, UUID clientId,
                                                int failedCount) {

    }
}
