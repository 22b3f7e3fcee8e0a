package cz.quadero.taxguru.desktop.filter;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Conditions that the items of a filter call must all meet.
 */
@Builder
@Getter
public class Filter {

    @Builder.Default
    private List<FilterField> filters = List.of();
}
