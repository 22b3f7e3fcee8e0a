/*
 * Accountant record from the server. The program reads softwareName to choose the integration
 * service and shows it in the job view. The paths, licence and user are carried as the server
 * sends them.
 */
package cz.quadero.taxguru.desktop.dto;

import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;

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
public class TaxAccountantDto extends AbstractDto {

    private TaxSupportedSw softwareName;
    private String softwarePath;
    private String unitsPath;
    private boolean valid;
    private CoreLicenceDto licence;
    private CoreUserDto user;
}
