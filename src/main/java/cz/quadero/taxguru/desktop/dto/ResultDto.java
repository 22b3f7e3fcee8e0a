package cz.quadero.taxguru.desktop.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The page of items a filter call returns.
 */
@Data
@NoArgsConstructor
public class ResultDto<T> {

    private List<T> content = new ArrayList<>();
}
