package cz.quadero.taxguru.desktop.filter;

import lombok.Builder;
import lombok.Getter;

/**
 * One condition of a filter: a dotted path of the filtered object, an operator and a value.
 */
@Builder
@Getter
public class FilterField {

    private String field;
    private Operator operator;
    private String value;
}
