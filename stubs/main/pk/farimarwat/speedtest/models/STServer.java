// Stand-in for the speed test library's STServer (not served here): one test server; its url is
// the server's upload.php, and its download data lies beside it.
package pk.farimarwat.speedtest.models;

public class STServer {
    private final String name, sponsor, url;
    private final double distance;

    public STServer(String name, String sponsor, String url, double distance) {
        this.name = name;
        this.sponsor = sponsor;
        this.url = url;
        this.distance = distance;
    }

    public String getName() { return name; }
    public String getSponsor() { return sponsor; }
    public String getUrl() { return url; }
    public double getDistance() { return distance; }
}
