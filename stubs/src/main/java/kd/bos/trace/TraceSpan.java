/* Stand-in for the host platform: a tracing span; it records its name and duration in the log. */
package kd.bos.trace;

import java.util.logging.Logger;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.nanoTime();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        Logger.getLogger(TraceSpan.class.getName()).fine(name + " " + (System.nanoTime() - start) / 1000 + "us");
    }
}
