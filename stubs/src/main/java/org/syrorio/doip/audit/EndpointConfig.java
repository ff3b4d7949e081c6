package org.syrorio.doip.audit;

/** Stand-in for the maker's endpoint config, read with Gson from the registry's config. */
public class EndpointConfig {
    public String prefix;
    public String repoName;
    public String routerURI;

    public String getDoId() {
        return prefix + "/" + repoName;
    }
}
