package ru.org.dalbemex.mnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.org.dalbemex.mnp.data.Increments;
import ru.org.dalbemex.mnp.data.NumberingPlan;
import ru.org.dalbemex.mnp.data.Operators;
import ru.org.dalbemex.mnp.data.Ports;
import sftp.SftpStandIn;

/**
 * Runs the service from its web.xml in Jetty, loading from the SFTP stand-in over zips written
 * here. The tests share that state and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MNPTest {
    /**
     * Header row shared by the operator archives written in start() and in test 4.
     */
    static final String OPERATORS = "OrgCode,MNC,TIN,OrgName";
    /**
     * Test 5 points this property at an empty file and restores it in a finally block.
     */
    static final String KNOWN_HOSTS = "ru.org.dalbemex.mnp.source.SFTP.knownHosts";
    /**
     * Expected answer for 9161234567, which Port_All moves to mB; portDate 1700000000000 ms is the
     * row's 2023-11-14T22:13:20Z.
     */
    static final String BETA      = "{\"Number\":\"9161234567\",\"RegionCode\":\"50\",\"MNC\":\"02\",\"OrgCode\":\"mB\",\"OrgName\":\"Beta\",\"TIN\":\"7700000002\",\"portDate\":1700000000000}";

    static Path      root;
    static Path      knownHosts;
    static SshServer sftp;
    static Server    jetty;
    static WebTarget mnp;

    @BeforeAll
    static void start() throws Exception {
        // This folder becomes the SFTP root, and zip() writes every archive under numlex/ inside
        // it.
        root = Files.createTempDirectory("sftp");
        zip("Operators/Operators_20261201.zip", OPERATORS, "mA,01,7700000001,Alpha", "mB,02,7700000002,Beta", "mC,03,7700000003,Gamma");
        zip("Numbering_Plan/Numbering_plan_20261201.zip", "NumberFrom,NumberTo,OwnerId,RegionCode,MNC", "9160000000,9169999999,mA,77,01");
        zip("Port_All/Port_All_20261201.zip", "Number,OwnerId,MNC,Route,RegionCode,PortDate", "9161234567,mB,02,D02,50,2023-11-14T22:13:20Z", "9162222222,mB,02,D02,77,2023-11-14T22:13:20Z");
        // Named with today's date in the default time zone. It moves 9162222222 from mB to mC,
        // which lookup() checks.
        zip("Port_Increment/Port_Increment_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_1.zip", "Number,RecipientId,DonorId,NewMNC,NewRoute,RegionCode,PortDate", "9162222222,mC,mB,03,D03,77,2026-12-01T10:00:00+03:00");
        sftp = SftpStandIn.start(0, "mnp", "secret", root);
        System.setProperty("ru.org.dalbemex.mnp.source.SFTP.host", "localhost:" + sftp.getPort());
        System.setProperty("ru.org.dalbemex.mnp.source.SFTP.username", "mnp");
        System.setProperty("ru.org.dalbemex.mnp.source.SFTP.password", "secret");
        // The host key generated when the server started; known_hosts must hold it or the
        // connection is refused.
        KeyPair key = sftp.getKeyPairProvider().loadKeys(null).iterator().next();
        // Uses the OpenSSH "[host]:port key" form, which is needed because the port is not 22.
        knownHosts = Files.write(Files.createTempFile("known_hosts", ""), ("[localhost]:" + sftp.getPort() + " " + PublicKeyEntry.toString(key.getPublic())).getBytes(StandardCharsets.UTF_8));
        System.setProperty(KNOWN_HOSTS, knownHosts.toString());
        jetty = new Server(0);
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading lets the webapp resolve MNP from the test classpath, so the tests
        // read and reset the same static fields the service uses.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        jetty.start();
        // Server(0) bound a free port, which only the first connector can report once the server
        // has started.
        mnp = ClientBuilder.newClient().target("http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort());
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        sftp.stop();
    }

    /**
     * Writes one entry named like the archive but ending in .csv, with lines joined by \n and no
     * trailing newline.
     */
    static void zip(String name, String... lines) throws Exception {
        Path file = root.resolve("numlex").resolve(name);
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(file.getFileName().toString().replace(".zip", ".csv")));
            zip.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Splits on bare commas with no quoting; the first array is the header.
     */
    static List<String[]> rows(String... lines) {
        List<String[]> res = new ArrayList<>();
        for (String line : lines)
            res.add(line.split(","));
        return res;
    }

    /**
     * get(String.class) throws on a non-2xx status, so the error cases read getStatus() instead.
     */
    static String get(String path) {
        return mnp.path(path).request().get(String.class);
    }

    @Test
    @Order(1)
    void startLoadsAllThreeWithoutAnUpdateCall() throws Exception {
        // Waits up to 150 × 200 ms = 30 s for the load that began without any update call.
        for (int ct = 0; ct < 150 && !MNP.done; ct++)
            Thread.sleep(200);
        assertTrue(MNP.done);
        // A list that has not been loaded comes back as the text "null".
        for (String path : new String[] { "operators", "plan", "ports" })
            assertFalse("null".equals(get(path)), path);
    }

    @Test
    @Order(2)
    void listsServeTheLoadedRows() {
        assertTrue(get("operators").contains("{\"i\":\"mB\",\"m\":\"02\",\"t\":\"7700000002\",\"n\":\"Beta\"}"));
        // Compared whole, because the plan archive has a single row.
        assertEquals("{\"plans\":[{\"f\":\"9160000000\",\"t\":\"9169999999\",\"o\":\"mA\",\"r\":\"77\",\"m\":\"01\"}]}", get("plan"));
        assertTrue(get("ports").contains("{\"n\":9161234567,\"o\":\"mB\",\"m\":\"02\",\"t\":\"D02\",\"r\":\"50\",\"p\":1700000000000}"));
    }

    @Test
    @Order(3)
    void lookup() {
        // The 7, +7 and 8 prefixes all reduce to the same ten-digit number.
        assertEquals(BETA, get("79161234567"));
        assertEquals(BETA, get("+79161234567"));
        assertEquals(BETA, get("89161234567"));
        // Not in Port_All, so it falls in the plan range 9160000000–9169999999 owned by mA in
        // region 77; the answer has no portDate.
        assertEquals("{\"Number\":\"9165555555\",\"RegionCode\":\"77\",\"MNC\":\"01\",\"OrgCode\":\"mA\",\"OrgName\":\"Alpha\",\"TIN\":\"7700000001\"}", get("79165555555"));
        // Port_All gives mB, but the increment applied afterwards moves it to mC with MNC 03.
        assertTrue(get("79162222222").contains("\"MNC\":\"03\",\"OrgCode\":\"mC\",\"OrgName\":\"Gamma\""));
        // A non-numeric prefix produces a 500 response, not a null answer.
        assertEquals(500, mnp.path("x79161234567").request().get().getStatus());
    }

    @Test
    @Order(4)
    void updateSFTPTakesTheNewestArchive() throws Exception {
        // Omega sits in an older archive and Delta in the newest (20261202), so the assertions
        // show which date was read.
        zip("Operators/Operators_20261130.zip", OPERATORS, "mA,01,7700000001,Omega");
        zip("Operators/Operators_20261202.zip", OPERATORS, "mA,01,7700000001,Alpha", "mB,02,7700000002,Beta", "mC,03,7700000003,Gamma", "mD,04,7700000004,Delta");
        assertEquals("OK", get("updateSFTP"));
        String operators = get("operators");
        assertTrue(operators.contains("Delta"));
        assertFalse(operators.contains("Omega"));
    }

    @Test
    @Order(5)
    void updateSFTPFailsOnAnUnknownHostOrACutArchive() throws Exception {
        String ports = get("ports");
        // An empty known-hosts file leaves the host key unknown; the finally block restores the
        // real file so later tests can connect.
        System.setProperty(KNOWN_HOSTS, Files.createTempFile("known_hosts", "").toString());
        try {
            assertEquals(500, mnp.path("updateSFTP").request().get().getStatus());
        } finally {
            System.setProperty(KNOWN_HOSTS, knownHosts.toString());
        }
        // Holds 2000 data rows, so that keeping only the first half of the archive still cuts
        // through the entry.
        String[] lines = new String[2001];
        lines[0] = "Number,OwnerId";
        for (int ct = 1; ct < lines.length; ct++)
            lines[ct] = (9170000000L + ct * 7919) + ",mB";
        zip("Port_All/Port_All_20261203.zip", lines);
        Path cut = root.resolve("numlex/Port_All/Port_All_20261203.zip");
        // Keeping only the first half of the bytes drops the zip's central directory at the end.
        Files.write(cut, Arrays.copyOf(Files.readAllBytes(cut), (int) Files.size(cut) / 2));
        try {
            assertEquals(500, mnp.path("updateSFTP").request().get().getStatus());
            // The failed update must leave the previously loaded ports unchanged.
            assertEquals(ports, get("ports"));
        } finally {
            // Deleted because, as the newest Port_All, it would otherwise be picked by later
            // updates.
            Files.delete(cut);
        }
    }

    @Test
    @Order(6)
    void updateHTTPSLoadsFromAnotherInstance() throws Exception {
        // Answers recorded before the reload become the expected values after it.
        String[] numbers = { "79161234567", "79165555555", "79162222222" };
        List<String> answers = new ArrayList<>();
        for (String number : numbers)
            answers.add(get(number));
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        for (String path : new String[] { "operators", "plan", "ports" }) {
            byte[] body = get(path).getBytes(StandardCharsets.UTF_8);
            // Serves each list captured from this instance at /mnp/<path>, matching the base URL
            // set below.
            other.createContext("/mnp/" + path, exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        other.start();
        try {
            // The property keyed by MNP's class name gives the base URL that updateHTTPS reads
            // from.
            System.setProperty(MNP.class.getName(), "http://localhost:" + other.getAddress().getPort() + "/mnp");
            // Clearing the lists and the lookup cache makes the answers below depend only on the
            // HTTPS load.
            MNP.ops = null;
            MNP.nmp = null;
            MNP.ports = null;
            MNP.msisdn2info.invalidateAll();
            assertEquals("OK", get("updateHTTPS"));
            for (int ct = 0; ct < numbers.length; ct++)
                assertEquals(answers.get(ct), get(numbers[ct]));
        } finally {
            other.stop(0);
        }
    }

    @Test
    void csvRules() {
        // The header differs in case and has an extra column, yet OrgName is still found.
        Operators ops = new Operators(rows("ORGCODE,RowCount,orgname", "mA,1,Alpha"));
        assertEquals("Alpha", ops.get("mA").OrgName);

        // The ranges overlap, and the narrower 150–159 wins inside its bounds, as the checks at
        // 149, 150, 159 and 160 show.
        NumberingPlan plan = new NumberingPlan(rows("NumberFrom,NumberTo,OwnerId", "100,199,mA", "150,159,mB"));
        assertEquals("mA", plan.get("149").OwnerId);
        assertEquals("mB", plan.get("150").OwnerId);
        assertEquals("mB", plan.get("159").OwnerId);
        assertEquals("mA", plan.get("160").OwnerId);
        // A non-numeric key yields null.
        assertNull(plan.get("abc"));

        Ports ports = new Ports(rows("Number,OwnerId", "100,mA"));
        // Rows apply in order, so 100 goes mA→mB→mC.
        new Increments(ports, rows("Number,RecipientId,DonorId", "100,mB,mA", "100,mC,mB"));
        assertEquals("mC", ports.get("100").OwnerId);
    }
}
