// Stand-in for the speed test library's TestDownloader (not served here): downloads the test
// server's "download" data on each thread; see SpeedTransfer for what it reports.
package pk.farimarwat.speedtest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TestDownloader extends SpeedTransfer {

    public interface TestDownloadListener extends Listener {
    }

    public static class Builder extends SpeedTransfer.Builder<TestDownloadListener, TestDownloader> {
        public Builder(String url) { super(url); }
        @Override public TestDownloader build() { return new TestDownloader(this); }
    }

    TestDownloader(Builder builder) {
        super(builder);
    }

    @Override
    void transfer() throws IOException {
        URLConnection connection = new URL(url + "download").openConnection();
        connection.setReadTimeout(timeoutSeconds * 1000);
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16384];
            for (int n; !stop && (n = in.read(buffer)) > 0; ) {
                bytes.addAndGet(n);
            }
        }
    }
}
