/*
 * Builds OpDescriptors through three constructors and checks that the root, data, locked and
 * bifurcated flags each read back as set only where the arguments put them.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.db.tree.ConcurrentScheduler.OpDescriptor;

import org.junit.Test;

import static org.junit.Assert.*;

public class OpDescriptorTest {
    @Test
    public void flagsReadBack() {
        final OpDescriptor<String> root = new OpDescriptor<String>(null, null, (String) null, LockMode.S, false, (byte) 0);
        assertTrue(root.isRoot());
        assertFalse(root.isLocked() || root.isData() || root.isBifurcated());

        final OpDescriptor<String> data = new OpDescriptor<String>(null, "parent", LockMode.X, null, 1, null, "ref", LockMode.S, false, true, -1, true, true, (byte) 0, null);
        // One descriptor can be root, data and locked at once, with only bifurcated left clear.
        assertTrue(data.isRoot() && data.isData() && data.isLocked());
        assertFalse(data.isBifurcated());

        final OpDescriptor<String> child = new OpDescriptor<String>(null, "parent", LockMode.X, null, 1, null, "ref", LockMode.S, true, false, 2, false, (byte) 0, null);
        // The shorter constructor here yields a bifurcated descriptor with the other three flags
        // clear.
        assertTrue(child.isBifurcated());
        assertFalse(child.isRoot() || child.isData() || child.isLocked());
    }
}
