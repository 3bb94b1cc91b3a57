/*
 * Runs a local FTP server for the firmware tests and lays out the release files it serves. start()
 * writes the files, binds a listener, registers the client's own user with target/ftp as home, and
 * installs an Ftplet. The Ftplet stamps the time of every command, counts open sessions and
 * refuses RETR for names listed in refusals. Tests read sessions() and quietMillis() from their
 * own thread while the server's threads update them. Between steps they can change refusals or
 * call writeFiles() to restore the release.
 */
package www.promobile.stabilizer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import www.promobile.stabilizer.services.FtpFileClient;

/**
 * The firmware server on this machine: Apache FtpServer at the app's FTP setting (the system
 * properties stabilizer.ftp.host/port of the test run; port 0 takes a free port, which start()
 * then writes back to the setting), logging in the user FtpFileClient names,
 * serving target/ftp with a release for the gimbal stand-in (product STAB, version code 0001):
 * ./firmware/STAB/0001/releaseversion.cfg, then in its folder firmware.cfg and the five firmware
 * files, each a 64-byte header and an image whose first 4 bytes (little-endian) are its version.
 */
public class FirmwareServer {
    public static final String RELEASE = "release_0101";
    /** firmware.cfg's entries: controller, motors 1-3, Bluetooth; the files' unit ids. */
    public static final String[] NAMES = {"controller", "motor1", "motor2", "motor3", "bluetooth"};
    public static final int[] UNITS = {1, 2, 3, 4, 6};
    /**
     * Each value goes both into the entry's currentversion in firmware.cfg and into the first four
     * image bytes of the matching unit's file, index by index with NAMES and UNITS.
     */
    public static final int[] NEW_VERSIONS = {0x01010001, 0x01010002, 0x01010003, 0x01010004, 0x01010006};
    /** Bytes sent to a unit: three chunks of the stand-in's 128. */
    public static final int IMAGE_SIZE = 300;

    public final File root = new File("target/ftp");
    public final File release = new File(root, "firmware/STAB/0001/" + RELEASE);
    private FtpServer server;
    /**
     * Written on the server's threads in beforeCommand and read by the test in quietMillis; 0
     * until the first command.
     */
    private volatile long lastCommandMillis;
    /** File names whose next retrievals are refused, as a file the server may not read, and how many. */
    public final Map<String, Integer> refusals = new ConcurrentHashMap<String, Integer>();
    /**
     * Raised in onConnect and lowered in onDisconnect.
     */
    private final AtomicInteger sessions = new AtomicInteger();

    public FirmwareServer start() throws Exception {
        writeFiles();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(System.getProperty("stabilizer.ftp.host"));
        // The port property must be set: setPort takes an int, so an absent property fails here.
        listener.setPort(Integer.getInteger("stabilizer.ftp.port"));
        factory.addListener("default", listener.createListener());
        FtpFileClient client = new FtpFileClient();
        BaseUser user = new BaseUser();
        // Name and password come from FtpFileClient's private fields, so the server accepts
        // exactly what the app sends.
        user.setName(ReflectionHelpers.<String>getField(client, "user"));
        user.setPassword(ReflectionHelpers.<String>getField(client, "password"));
        user.setHomeDirectory(root.getAbsolutePath());
        factory.getUserManager().save(user);
        // The server clears this map when it stops.
        Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
        ftplets.put("clock", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                lastCommandMillis = System.currentTimeMillis();
                // Only the last path segment is compared, so a refusal hits the file wherever the
                // client's path puts it.
                String name = request.hasArgument() ? new File(request.getArgument()).getName() : "";
                if (request.getCommand().equals("RETR") && refusals.getOrDefault(name, 0) > 0) {
                    // Each refusal counts once. With refusals holding 2 for a file, the first two
                    // RETR of it get 550 and the third is served. SKIP keeps the server from
                    // running the command itself.
                    refusals.merge(name, -1, Integer::sum);
                    session.write(new DefaultFtpReply(FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, "Permission denied."));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }

            @Override
            public FtpletResult onConnect(FtpSession session) {
                sessions.incrementAndGet();
                return FtpletResult.DEFAULT;
            }

            @Override
            public FtpletResult onDisconnect(FtpSession session) {
                sessions.decrementAndGet();
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);
        server = factory.createServer();
        server.start();
        // Runs side by side on one machine each get their own port.
        System.setProperty("stabilizer.ftp.port", String.valueOf(factory.getListener("default").getPort()));
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** (Re)writes the release and serves all of it again, e.g. after a test removed or refused a file. */
    public void writeFiles() throws IOException {
        // Cleared first, so every file is served again after a rewrite.
        refusals.clear();
        release.mkdirs();
        write(new File(release.getParentFile(), "releaseversion.cfg"),
                ("{\"releaseversion\":\"" + RELEASE + "\"}").getBytes(StandardCharsets.UTF_8));
        StringBuilder cfg = new StringBuilder("{\"devices_release_01\":[");
        for (int i = 0; i < NAMES.length; i++) {
            // currentversion is 0x followed by eight lowercase hex digits, e.g. 0x01010002 for
            // motor1.
            cfg.append(i == 0 ? "" : ",").append(String.format("{\"name\":\"%s\",\"currentversion\":\"0x%08x\","
                    + "\"limitappversion\":\"0x01000000\",\"limitbootloaderversion\":\"0x01000000\","
                    + "\"productcode\":\"STAB\",\"productcodeenable\":1,\"versioncode\":\"0001\",\"versioncodeenable\":1}",
                    NAMES[i], NEW_VERSIONS[i]));
        }
        write(new File(release, "firmware.cfg"), cfg.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < UNITS.length; i++) {
            byte[] file = new byte[64 + IMAGE_SIZE];
            for (int b = 64; b < file.length; b++) {
                // The filler depends on i, so the five images differ.
                file[b] = (byte) (b * 7 + i);
            }
            for (int b = 0; b < 4; b++) {
                // Little-endian: byte 64 holds the lowest byte, so 0x01010002 is stored as 02 00
                // 01 01 over the first four filler bytes. The 64 header bytes stay zero.
                file[64 + b] = (byte) (NEW_VERSIONS[i] >> (8 * b));
            }
            write(file(UNITS[i]), file);
        }
    }

    public File file(int unit) {
        // The unit is written as two lowercase hex digits, e.g. unit 6 gives firmware_06.enc.
        return new File(release, String.format("firmware_%02x.enc", unit));
    }

    /** Sessions open now. */
    public int sessions() {
        return sessions.get();
    }

    /** Milliseconds since the last FTP command arrived. */
    public long quietMillis() {
        // Before any command this is the whole current time in milliseconds, so a check for quiet
        // passes at once.
        return System.currentTimeMillis() - lastCommandMillis;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }
}
