package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.util.Debug;

/**
 * Debug-only background scan that asks each active transaction to look for a deadlock, once every
 * 3 seconds.
 */
class DeadlockDetector implements Runnable {
    final LockerStore store;

    DeadlockDetector(LockerStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        // Interruption ends the loop quietly. Any other exception, or a deadlock found (an
        // AssertionError), dumps the flight recorder and exits the JVM with status 1.
        try {
            for (;;) {
                if (Thread.interrupted())
                    break;

                for (DebugTransaction txn : store.getActiveTransactions()) {
                    txn.findDeadlock();
                }

                Thread.sleep(3000);
            }
        } catch (InterruptedException e) {
        } catch (Exception | AssertionError e) {
            e.printStackTrace();
            Debug.getGlobalFlightRecorder().dump(Debug.getDumpFile());
            System.exit(1);
        }
    }
}
