/*
 * Base of the server DTOs: a UUID id, with Lombok accessors, builders, toString and equality over
 * it.
 */
package cz.quadero.taxguru.desktop.dto;

import java.util.UUID;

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
@ToString
@EqualsAndHashCode
public abstract class AbstractDto {

    private UUID id;
}
