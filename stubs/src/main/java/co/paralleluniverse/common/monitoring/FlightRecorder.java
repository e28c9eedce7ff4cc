// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.monitoring;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the last records of each thread in memory until stop(); dump writes them to a file in
 * time order.
 */
public class FlightRecorder {
    private static final int RECORDS_PER_THREAD = 10000;
    private final String name;
    private final Queue<ThreadRecorder> recorders = new ConcurrentLinkedQueue<>();
    private final ThreadLocal<ThreadRecorder> recorder = ThreadLocal.withInitial(() -> {
        final ThreadRecorder r = new ThreadRecorder();
        recorders.add(r);
        return r;
    });
    private volatile boolean stopped;

    public FlightRecorder(String name) {
        this.name = name;
    }

    /**
     * The current thread's recorder.
     */
    public ThreadRecorder get() {
        return recorder.get();
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Registers no MBean here, so there is nothing to unregister.
     */
    public void unregisterMBean() {
    }

    public void dump(String fileName) {
        final List<Record> all = new ArrayList<>();
        for (ThreadRecorder r : recorders) {
            synchronized (r.records) {
                all.addAll(r.records);
            }
        }
        all.sort(Comparator.comparingLong(r -> r.nanos));
        try (PrintWriter out = new PrintWriter(fileName, "UTF-8")) {
            out.println("Flight recorder " + name + ": " + all.size() + " records");
            for (Record r : all)
                out.println(r.nanos + " [" + r.thread + "] " + r.level + " " + r.message);
        } catch (IOException e) {
            System.err.println("Flight recorder " + name + " could not be dumped to " + fileName + ": " + e);
        }
    }

    private static final class Record {
        final long nanos = System.nanoTime();
        final String thread = Thread.currentThread().getName();
        final int level;
        final FlightRecorderMessage message;

        Record(int level, FlightRecorderMessage message) {
            this.level = level;
            this.message = message;
        }
    }

    public class ThreadRecorder {
        private final Thread thread = Thread.currentThread();
        private final ArrayDeque<Record> records = new ArrayDeque<>();
        private Object aux;

        public Thread getThread() {
            return thread;
        }

        public Object getAux() {
            return aux;
        }

        public void setAux(Object aux) {
            this.aux = aux;
        }

        /**
         * Keeps the newest RECORDS_PER_THREAD records; records nothing once stopped.
         */
        public void record(int level, FlightRecorderMessage message) {
            if (stopped)
                return;
            synchronized (records) {
                if (records.size() == RECORDS_PER_THREAD)
                    records.removeFirst();
                records.addLast(new Record(level, message));
            }
        }
    }
}
