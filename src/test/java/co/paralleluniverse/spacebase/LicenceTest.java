package co.paralleluniverse.spacebase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs the README example in a child JVM: this JVM never loads the tree framework, whose licence
 * check ends the JVM that loads it.
 */
public class LicenceTest {
    @Test
    public void exampleEndsWithTheLicenceRefusal() throws Exception {
        final String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        final Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "co.paralleluniverse.spacebase.Example")
                .redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("LICENSE ERROR"));
    }
}
