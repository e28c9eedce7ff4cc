// Stand-in for the maker's library class (not available here): strands are plain threads here.
package co.paralleluniverse.strands;

import co.paralleluniverse.fibers.SuspendExecution;

public final class Strand {
    private final Thread thread;

    public static Strand currentStrand() {
        return new Strand(Thread.currentThread());
    }

    public static void sleep(long millis) throws SuspendExecution, InterruptedException {
        Thread.sleep(millis);
    }

    private Strand(Thread thread) {
        this.thread = thread;
    }

    public boolean isInterrupted() {
        return thread.isInterrupted();
    }

    public void interrupt() {
        thread.interrupt();
    }
}
