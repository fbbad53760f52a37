package com.cydetia.ibfs;

/**
 * The types of the repository's objects, each with its number.
 */
public enum IBFSObjectTypes {
    /**
     * The numbers are what getNr and fromNr exchange. fromNr returns the first match, so the
     * numbers must stay unique.
     */
    Folder(1),
    Item(2),
    FexItem(3),
    HtmlItem(4),
    LinkItem(5),
    PGXBundle(6),
    Manifest(7),
    CasterLibrary(8),
    User(9),
    Group(10),
    ;

    private final int nr;

    IBFSObjectTypes(int nr) {
        this.nr = nr;
    }

    public int getNr() {
        return nr;
    }

    /**
     * @param nr a type number
     * @return its type, or null if no type has that number
     */
    public static IBFSObjectTypes fromNr(int nr) {
        // Returns null for an unknown number, which callers must handle.
        for (IBFSObjectTypes t : values()) {
            if (t.nr == nr) {
                return t;
            }
        }
        return null;
    }
}
