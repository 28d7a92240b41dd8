package io.github.beltano.masthead.writer;

/**
 * A model declined to write: a refusal, distinct from a failure.
 *
 * <p>The category is a short word, never the provider's own prose.
 */
public final class RefusalException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only this short word reaches messages, never the provider's wording.
     */
    private final String category;

    public RefusalException(String category) {
        super("the model declined to write this (category: " + category + ")");
        this.category = category;
    }

    /** The refusal's category, safe to print. */
    public String category() { return category; }
}
