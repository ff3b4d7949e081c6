package org.syrorio.doip.endpoint.client;

/** Stand-in for the maker's DOIP client config: the repository's tcp://host:port and its version. */
public class ClientConfig {
    public final String url;
    public final String version;

    private ClientConfig(String url, String version) {
        this.url = url;
        this.version = version;
    }

    public static ClientConfig fromUrl(String url, String version) {
        return new ClientConfig(url, version);
    }
}
