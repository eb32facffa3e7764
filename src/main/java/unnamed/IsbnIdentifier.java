package unnamed;

/**
 * The ISBN text is kept exactly as passed, without checking or reformatting.
 */
public final class IsbnIdentifier extends Identifier {
    public final String isbn;

    public IsbnIdentifier(String isbn) {
        super(IdentifierType.ISBN);
        this.isbn = isbn;
    }

    @Override
    public String getValue() {
        return isbn;
    }
}
