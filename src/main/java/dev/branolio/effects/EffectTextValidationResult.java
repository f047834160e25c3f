package dev.branolio.effects;

import java.util.List;

/**
 * The errors found while validating effect text; an empty list means the text passed.
 */
public record EffectTextValidationResult(List<String> errors) {
    public EffectTextValidationResult {
        // Null becomes an empty list. A null entry makes List.copyOf throw.
        errors = errors == null ? List.of() : List.copyOf(errors);
    }
}
