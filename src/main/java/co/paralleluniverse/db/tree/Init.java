/*
 * Reads and validates the product license once, when the class is first initialized, and stops the
 * JVM with exit status 1 if the license cannot be loaded or fails a check. The static block loads
 * the license first, then runs checkLicense, checkExpiration and checkLimit in that order, because
 * each of them reads the stored license field. The element limit from checkLimit is kept for
 * getMaxElements. Performance and debug warnings are printed to standard error last. The license
 * comes either from a license server given as host:port, or from a license file with a bundled
 * lite file as the fallback.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class Init {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final License license;
    private static final int maxElements;
    private static final String LITE_LIC_FILENAME = "spacebase-lite.lic";
    private static final String productId = "spacebase";
    private static final String publicKey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0004228e6294fe23ec2267941bc01dcb99284b3b73c3733127a7722da8cbG02818100924e953dd4a66beef97462405b856ca9e06ab14a8968d6ecffb6b5472da46a98b0da38d61968906b7915e9c13e041475524401a6d3bf04dbed2eaf8b6d5cb55446fd0db15f77cdfef14467b228eb35328dba0d9f5d522b5b9dc55dcadd1d34c803RSA4102413SHA512withRSAe7a38759921001903f233f1fbd04e2d8af147fcf8dbd4cbf943de265e107c1990203010001";

    static {
        License license0 = null;
        try {
            license0 = loadLicense();
        } catch (Exception e) {
            initError(e);
        }
        license = license0;

        int maxElements0 = -1;
        try {
            checkLicense();
            checkExpiration();
            maxElements0 = checkLimit();
        } catch (Exception e) {
            initError(e);
        }
        // Stays -1 when the license has no max-elements feature.
        maxElements = maxElements0;

        warnAssertionsEnabled();
        warnClientCompiler();
        warnDebugMode();
    }

    /**
     * Calling any static method forces class initialization, so the first call runs the static
     * block and its license checks.
     */
    public static void init() {
        if (initialized.compareAndSet(false, true)) {
        }
    }

    /**
     * Returns the max-elements value parsed from the license, or -1 when the license has none;
     * checkLimit prints the limit only when it is positive.
     */
    static int getMaxElements() {
        return maxElements;
    }

    @SuppressWarnings("ThrowablePrintedToSystemOut")
    private static License loadLicense() throws Exception {
        final License license;
        final String licenseServer = System.getProperty("co.paralleluniverse.spacebase.license.host");
        if (licenseServer != null) {
            final String[] hostAndPort = licenseServer.split(":");
            // The value must split into exactly two parts: "db1:8080" gives host "db1" and port
            // 8080, while "db1" or an IPv6 literal such as "::1" is rejected.
            if (hostAndPort == null || hostAndPort.length != 2)
                throw new RuntimeException("Illegal property format co.paralleluniverse.spacebase.license.host: " + licenseServer + ", but must be host:port");


            final InetAddress host;
            try {
                host = InetAddress.getByName(hostAndPort[0]);
            } catch (UnknownHostException e) {
                throw new RuntimeException("Illegal host in co.paralleluniverse.spacebase.license.host: " + licenseServer + ". Host must be a hostname or an ip address.", e);
            }
            final int port;
            try {
                port = Integer.parseInt(hostAndPort[1]);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Illegal port in co.paralleluniverse.spacebase.license.host: " + licenseServer + ". Port must be an integer.", e);
            }

            license = LicenseValidator.validate(Init.publicKey, Init.productId, null, null, null, null, host, port, null, null, null);
        } else {
            String licenseFilename = System.getProperty("co.paralleluniverse.spacebase.license.file");
            InputStream is;
            if (licenseFilename == null) {
                // The bundled lite license is looked up on the classpath root first, then under
                // "resources/".
                System.err.println("LICENSE: License file not set. Using " + LITE_LIC_FILENAME + ". Set with -Dco.paralleluniverse.spacebase.license.file");
                is = Init.class.getClassLoader().getResourceAsStream(LITE_LIC_FILENAME);
                if (is == null)
                    is = Init.class.getClassLoader().getResourceAsStream("resources/" + LITE_LIC_FILENAME);
                if (is == null)
                    throw new Exception("LICENSE ERROR: Can't find " + LITE_LIC_FILENAME);
            } else {
                // Every "~" is replaced by the user.home value, so "~/x.lic" becomes
                // "/home/u/x.lic" when user.home is "/home/u".
                licenseFilename = licenseFilename.replace("~", System.getProperty("user.home"));
                is = new FileInputStream(licenseFilename);
            }
            try {
                // slurp closes the stream, including a FileInputStream opened above.
                final String licenseString = slurp(is);
                license = LicenseValidator.validate(licenseString, Init.publicKey, Init.productId, null, null, null, null);
            } catch (IOException e) {
                // A FileNotFoundException from opening the file is thrown before this try and
                // propagates unchanged.
                throw new IOException("Could not open license file. " + e.getMessage());
            }
        }

        return license;
    }

    /**
     * Returns normally only for LICENSE_VALID; every other status, including any not listed in the
     * switch, throws an Error.
     */
    private static void checkLicense() throws Exception {
        final ValidationStatus validationStatus = license.getValidationStatus();
        switch (validationStatus) {
            case LICENSE_VALID:
                final LicenseText lt = license.getLicenseText();
                final String cores = lt.getCustomSignedFeature("cores");
                if (cores != null) {
                    final int coresLicensed = Integer.parseInt(cores);
                    // A "cores" value of 0 or less means no limit; with cores=4 on an 8-processor
                    // machine, 4 < 8, so startup fails.
                    if (coresLicensed > 0 && coresLicensed < Runtime.getRuntime().availableProcessors())
                        throw new Error("LICENSE ERROR: Cores licensed: " + coresLicensed + " cores available: " + Runtime.getRuntime().availableProcessors());
                }

                final String edition = lt.getLicenseValidProductEdition();
                if (edition != null)
                    System.err.println("SpaceBase edition: " + edition);
                String licenseee = lt.getUserRegisteredTo();
                if (licenseee != null)
                    System.err.println("SpaceBase licensed to: " + licenseee);
                return;
            case LICENSE_INVALID:
                throw new Error("LICENSE ERROR: Invalid license (" + validationStatus + ")");
            case LICENSE_EXPIRED:
                throw new Error("LICENSE ERROR: License expired on " + license.getLicenseText().getLicenseExpireDate() + " (" + validationStatus + ")");
            case LICENSE_MAINTENANCE_EXPIRED:
                throw new Error("LICENSE ERROR: License maintenance expired on " + license.getLicenseText().getLicenseMaintenanceExpireDate() + " (" + validationStatus + ")");
            case INCORRECT_SYSTEM_TIME:
                throw new Error("LICENSE ERROR: License validation failed due to incorrect system time (" + validationStatus + ")");
            case MISMATCH_HARDWARE_ID:
                throw new Error("LICENSE ERROR: License hardware ID mismatch: (" + validationStatus + ")");
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_VERSION:
                throw new Error("LICENSE ERROR: License product mismatch (" + validationStatus + ")");
        }

        throw new Error("LICENSE ERROR: Unknown license status (" + validationStatus + ")");
    }

    /**
     * A license without an expiry date never expires; otherwise the current time is compared
     * against the date.
     */
    private static void checkExpiration() {
        final Date expiration = license.getLicenseText().getLicenseExpireDate();
        if (expiration != null) {
            System.err.println("SpaceBase license expiration date: " + expiration);
            final Date now = new Date();
            if (now.after(expiration))
                throw new RuntimeException("LICENSE ERROR: License has expired");
        }
    }

    private static int checkLimit() {
        final String me = license.getLicenseText().getCustomSignedFeature("max-elements");
        // A non-numeric feature value throws NumberFormatException, which the static block turns
        // into a JVM exit.
        final int num = (me != null) ? Integer.parseInt(me) : -1;
        if (num > 0)
            System.err.println("SpaceBase maximum elements allowed: " + num);

        return num;
    }

    /**
     * Never returns normally, because System.exit(1) halts the JVM.
     */
    private static void initError(Throwable t) {
        System.err.println("Error initializing SpaceBase (" + t.getClass().getName() + "): " + t.getMessage());
        System.err.println("Shutting JVM down");
        System.exit(1);
    }

    private static void warnAssertionsEnabled() {
        if (Debug.isAssertionsEnabled())
            System.err.println("SPACEBASE WARNING: SpaceBase assertions are enabled. This may harm performance.");
    }

    private static void warnClientCompiler() {
        final String vm = System.getProperty("java.vm.name");
        // Warns only when the VM name contains both "HotSpot" and "Client".
        if (vm != null && vm.contains("HotSpot") && vm.contains("Client"))
            System.err.println("SPACEBASE WARNING: You are using the HotSpot client VM to run SpaceBase. This is not recommended as it harms performance. Please use the server VM.");
    }

    private static void warnDebugMode() {
        if (Debug.isDebug()) {
            final String fileName = Debug.getDumpFile();
            // A dump file name made only of whitespace counts as unset.
            if (fileName == null || fileName.trim().equals(""))
                System.err.println("SPACEBASE WARNING: running in debug mode but no error log dump file is specified.");
            else
                System.err.println("SPACEBASE RUNNING IN DEBUG MODE");
        }
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks until read returns -1, and closes the stream
     * when done.
     */
    public static String slurp(final InputStream is) throws IOException {
        final char[] buffer = new char[1024];
        final StringBuilder out = new StringBuilder();
        try (Reader in = new InputStreamReader(is, "UTF-8")) {
            int rsz;
            while ((rsz = in.read(buffer, 0, buffer.length)) >= 0)
                out.append(buffer, 0, rsz);
        }
        return out.toString();
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private Init() {
    }
}
