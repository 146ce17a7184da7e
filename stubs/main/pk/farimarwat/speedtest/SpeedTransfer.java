// Part of the stand-in for the speed test library (not served here): what TestDownloader and
// TestUploader share. It moves data over n connections at once until each connection's data ends
// or the timeout passes, reporting about every 100 ms: onProgress(rate in Mbit/s, megabytes so far),
// then onFinished(rate in Mbit/s, milliseconds taken, bytes moved), or onError when nothing moved.
package pk.farimarwat.speedtest;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SpeedTransfer {

    public interface Listener {
        void onStart();
        void onProgress(double percent, double speed);
        void onFinished(double finalPercent, int timeTaken, double totalSize);
        void onError(String errorMessage);
    }

    public abstract static class Builder<L extends Listener, T extends SpeedTransfer> {
        final String url;
        L listener;
        int timeoutSeconds = 10;
        int threads = 1;

        protected Builder(String url) { this.url = url; }
        public Builder<L, T> addListener(L listener) { this.listener = listener; return this; }
        public Builder<L, T> setTimeOUt(int seconds) { timeoutSeconds = seconds; return this; }
        public Builder<L, T> setThreadsCount(int count) { threads = count; return this; }
        public abstract T build();
    }

    final String url;
    final int timeoutSeconds;
    private final Listener listener;
    private final int threads;
    final AtomicLong bytes = new AtomicLong();
    volatile boolean stop;

    SpeedTransfer(Builder<?, ?> builder) {
        url = builder.url;
        listener = builder.listener;
        timeoutSeconds = builder.timeoutSeconds;
        threads = builder.threads;
    }

    /** Moves one connection's data, adding to bytes, until it ends or stop is set. */
    abstract void transfer() throws IOException;

    public void start() {
        new Thread(this::run).start();
    }

    private void run() {
        listener.onStart();
        long begin = System.nanoTime();
        long deadline = begin + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        CountDownLatch done = new CountDownLatch(threads);
        AtomicReference<String> error = new AtomicReference<>();
        for (int i = 0; i < threads; i++) {
            Thread worker = new Thread(() -> {
                try {
                    transfer();
                } catch (IOException e) {
                    error.compareAndSet(null, String.valueOf(e));
                } finally {
                    done.countDown();
                }
            });
            worker.setDaemon(true);
            worker.start();
        }
        boolean finished;
        do {
            try {
                finished = done.await(100, TimeUnit.MILLISECONDS) || System.nanoTime() >= deadline;
            } catch (InterruptedException e) {
                finished = true;
            }
            listener.onProgress(rate(begin), bytes.get() / 1e6);
        } while (!finished);
        stop = true;
        if (bytes.get() == 0 && error.get() != null) {
            listener.onError(error.get());
            return;
        }
        listener.onFinished(rate(begin), (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin), bytes.get());
    }

    private double rate(long begin) {
        return bytes.get() * 8 / 1e6 / ((System.nanoTime() - begin) / 1e9);
    }
}
