package org.syrorio.doip.endpoint.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/** Stand-in for the maker's handler of the DOIP Search operation of a registry. */
public interface RegistryHandler {
    DoipMessage handleSearch(DoipMessage request);
}
