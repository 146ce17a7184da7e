// Stand-in for the speed test library's TestUploader (not served here): posts 4 MB to the test
// server's upload.php on each thread; see SpeedTransfer for what it reports.
package pk.farimarwat.speedtest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestUploader extends SpeedTransfer {
    private static final int UPLOAD_BYTES = 4 << 20;

    public interface TestUploadListener extends Listener {
    }

    public static class Builder extends SpeedTransfer.Builder<TestUploadListener, TestUploader> {
        public Builder(String url) { super(url); }
        @Override public TestUploader build() { return new TestUploader(this); }
    }

    TestUploader(Builder builder) {
        super(builder);
    }

    @Override
    void transfer() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(16384);
        byte[] buffer = new byte[16384];
        try (OutputStream out = connection.getOutputStream()) {
            for (int sent = 0; !stop && sent < UPLOAD_BYTES; sent += buffer.length) {
                out.write(buffer);
                bytes.addAndGet(buffer.length);
            }
        }
        connection.getResponseCode();
    }
}
