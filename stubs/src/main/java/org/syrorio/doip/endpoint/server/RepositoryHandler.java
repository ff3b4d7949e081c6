package org.syrorio.doip.endpoint.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/** Stand-in for the maker's handler of the basic DOIP operations of a repository. */
public interface RepositoryHandler {
    DoipMessage handleHello(DoipMessage request);

    DoipMessage handleListOps(DoipMessage request);

    DoipMessage handleCreate(DoipMessage request);

    DoipMessage handleUpdate(DoipMessage request);

    DoipMessage handleDelete(DoipMessage request);

    DoipMessage handleRetrieve(DoipMessage request);
}
