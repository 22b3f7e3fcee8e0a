/*
 * Body for saving a preference: a key, a plain value and the owning user's id, set only through
 * the builder.
 */
package cz.quadero.taxguru.desktop.dto.request;

import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class CorePreferencesRequest {

    private String prefKey;
    private String simpleValue;
    private UUID userId;
}
