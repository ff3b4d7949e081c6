package org.syrorio.doip.codec.operations;

/** Stand-in for the maker's DOIP operations; an operation travels under its name. */
public enum BasicOperations {
    Hello, ListOps, Create, Update, Delete, Retrieve, Search, Publish, Subscribe;

    public String getName() {
        return name();
    }
}
