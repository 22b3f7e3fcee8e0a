/*
 * Company of a client. SyncDocumentTask uses its idNumber as the ico shown in progress messages
 * and result rows.
 */
package cz.quadero.taxguru.desktop.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CoreCompanyDto extends AbstractDto {

    private String idNumber;
}
