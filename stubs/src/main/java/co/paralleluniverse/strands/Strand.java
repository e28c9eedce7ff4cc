// Stand-in for the maker's library class (not available here): strands are plain threads here.
package co.paralleluniverse.strands;

import co.paralleluniverse.fibers.SuspendExecution;

public final class Strand {
    public static boolean interrupted() {
        return Thread.interrupted();
    }

    public static void sleep(long millis) throws SuspendExecution, InterruptedException {
        Thread.sleep(millis);
    }

    private Strand() {
    }
}
