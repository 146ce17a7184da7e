// Stand-in for the speed test library's ServersResponse (not served here): the fetched server list.
package pk.farimarwat.speedtest.models;

import java.util.List;

public class ServersResponse {
    private final List<STServer> servers;

    public ServersResponse(List<STServer> servers) {
        this.servers = servers;
    }

    public List<STServer> getServers() {
        return servers;
    }
}
