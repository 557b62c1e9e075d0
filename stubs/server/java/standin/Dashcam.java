// Stand-in for the dashcam device on its own Wi-Fi: a UDP responder answering the app's discovery
// (socket/UDPClient: "DISCOVER" -> "ip=..;port=..;rtsp_port=..;fir_port=.."), an FTP server (Apache
// FtpServer; admin/admin browses and deletes, admin2/admin2 downloads) over a temporary tree holding
// /mnt/sdcard and /mnt/sdcard2 with the PHOTO/GENERAL/VIDEO folders the app looks in, and, once
// opened, a firmware port taking uploads as FirmwareUpgradeActivity frames them. All on loopback.
// The RTSP port is only announced (when set): the app's player is itself a stand-in.
// Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Dashcam
// (discovery on UDP port 10010, or the port given as -Dexec.args=PORT)
package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Dashcam {

    /** The device's file system: the device path /mnt/sdcard is root/mnt/sdcard. */
    public final File root;
    /** Announced as rtsp_port when above 0. */
    public int rtspPort;
    /** Discovery requests answered so far. */
    public final AtomicInteger discoveries = new AtomicInteger();

    private final InetAddress address = InetAddress.getLoopbackAddress();
    private FtpServer ftp;
    private Listener ftpListener;
    private UserManager users;
    private DatagramSocket udp;

    /** The firmware version the device runs; an upload of another version is taken. */
    public volatile String firmwareVersion = "V1.0";
    /** Drops the next upload after this many chunks, as a lost link would (-1: never). */
    public volatile int firmwareCutAfter = -1;
    /** The offset the device answered the last upload request with. */
    public volatile int firmwareOffset = -1;
    private ServerSocket firmwarePort;
    private byte[] firmware;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private String uploadVersion;
    private int uploadSize;

    public Dashcam() throws IOException {
        root = Files.createTempDirectory("dashcam").toFile();
    }

    public Dashcam start() throws Exception {
        return start(0);
    }

    /**
     * Fills the card with a few photos and videos in the folders the app looks in, then starts,
     * answering discovery on the given UDP port (0: any free one).
     */
    public Dashcam start(int discoveryPort) throws Exception {
        long now = System.currentTimeMillis();
        put("/mnt/sdcard/DVRMEDIA/CarRecorder/PHOTO/20260301/IMG_0001.jpg", content("IMG_0001", 1500), now - 3600000);
        put("/mnt/sdcard/DVRMEDIA/CarRecorder/PHOTO/20260301/IMG_0002.jpg", content("IMG_0002", 2100), now - 3000000);
        put("/mnt/sdcard/DVRMEDIA/CarRecorder/GENERAL/20260301/VID_0001.mp4", content("VID_0001", 300000), now - 7200000);
        put("/mnt/sdcard2/HDIT/Remote/VIDEO/20260302/VID_0101.mp4", content("VID_0101", 40000), now - 600000);
        new File(root, "mnt/sdcard2/HDIT/Remote/PHOTO/20260302").mkdirs();
        startFtp();
        startDiscovery(discoveryPort);
        return this;
    }

    public void stop() throws IOException {
        if (udp != null) {
            udp.close();
        }
        if (firmwarePort != null) {
            firmwarePort.close();
        }
        if (ftp != null) {
            ftp.stop();
        }
        deleteTree(root);
    }

    /** The file at a device path. */
    public File file(String devicePath) {
        return new File(root, devicePath);
    }

    /** Writes a file at a device path with a modification time. */
    public File put(String devicePath, byte[] bytes, long modified) throws IOException {
        File f = file(devicePath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        f.setLastModified(modified);
        return f;
    }

    /** Limits the download account's speed (bytes per second, 0 = no limit) from its next login on. */
    public void setDownloadRate(int bytesPerSecond) throws FtpException {
        users.save(user("admin2", bytesPerSecond));
    }

    public int discoveryPort() {
        return udp.getLocalPort();
    }

    public int ftpPort() {
        return ftpListener.getPort();
    }

    /** Sessions of the download account open now (a download ends, or is cut off, with its session). */
    public int downloadSessions() {
        int n = 0;
        for (FtpIoSession s : ftpListener.getActiveSessions()) {
            n += s.getUser() != null && "admin2".equals(s.getUser().getName()) ? 1 : 0;
        }
        return n;
    }

    /** Sessions of the browsing account open now (each listing or delete should end its own). */
    public int browseSessions() {
        int n = 0;
        for (FtpIoSession s : ftpListener.getActiveSessions()) {
            n += s.getUser() != null && "admin".equals(s.getUser().getName()) ? 1 : 0;
        }
        return n;
    }

    /** Bytes of a given size that start with a name, so each file's content is its own. */
    public static byte[] content(String name, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i < name.length() ? name.charAt(i) : (i * 31 + name.hashCode()) & 0xff);
        }
        return b;
    }

    // ---- FTP ----

    private void startFtp() throws Exception {
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address.getHostAddress());
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(address.getHostAddress());
        data.setPassiveExternalAddress(address.getHostAddress());
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        server.addListener("default", listener.createListener());
        NativeFileSystemFactory fs = new NativeFileSystemFactory();
        fs.setCreateHome(true);
        server.setFileSystem(fs);
        users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user("admin", 0));
        users.save(user("admin2", 0));
        server.setUserManager(users);
        // The device's RMD removes a folder with what it holds.
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("RMD", new AbstractCommand() {
            @Override
            public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
                    throws IOException, FtpException {
                session.resetState();
                FtpFile dir = session.getFileSystemView().getFile(request.getArgument());
                boolean ok = dir != null && dir.isDirectory() && dir.isRemovable()
                        && deleteTree((File) dir.getPhysicalFile());
                session.write(ok ? new DefaultFtpReply(250, "Directory removed.")
                        : new DefaultFtpReply(550, "Cannot remove " + request.getArgument()));
            }
        });
        server.setCommandFactory(commands.createCommandFactory());
        ftp = server.createServer();
        ftp.start();
        ftpListener = server.getListener("default");
    }

    private BaseUser user(String name, int downloadRate) {
        BaseUser u = new BaseUser();
        u.setName(name);
        u.setPassword(name);
        u.setHomeDirectory(root.getAbsolutePath());
        List<Authority> auth = new ArrayList<>();
        auth.add(new WritePermission());
        auth.add(new ConcurrentLoginPermission(0, 0));
        auth.add(new TransferRatePermission(downloadRate, 0));
        u.setAuthorities(auth);
        return u;
    }

    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        return f.delete();
    }

    // ---- discovery ----

    private void startDiscovery(int port) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(address, port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    if (!"DISCOVER".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim())) {
                        continue;
                    }
                    discoveries.incrementAndGet();
                    byte[] reply = announce().getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (IOException e) {
                    // closed by stop(), or a reply that could not go out
                }
            }
        }, "dashcam-discovery");
        t.setDaemon(true);
        t.start();
    }

    /** What the device says about itself; ports it does not serve are left out. */
    String announce() {
        StringBuilder sb = new StringBuilder("ip=" + address.getHostAddress() + ";port=" + ftpPort());
        if (rtspPort > 0) {
            sb.append(";rtsp_port=").append(rtspPort);
        }
        if (firmwarePort != null) {
            sb.append(";fir_port=").append(firmwarePort.getLocalPort());
        }
        return sb.toString();
    }

    // ---- firmware port ----
    // Frames: 0x24, short type, short length, payload. 1 = int size + UTF-8 version, answered with
    // a frame holding a flag byte (1: send it) and the int offset to go on from; 2 = a chunk of the
    // image; 3 = done. A finished image of the announced size is installed; a cut-off one is kept
    // so that the same upload asked for again goes on where it stopped.

    /** Opens the firmware port; discovery announces it from then on. */
    public synchronized Dashcam openFirmwarePort() throws IOException {
        // A small, fixed receive buffer: with the app's send buffer it holds less than a test's image,
        // so an upload cut off after firmwareCutAfter chunks fails at one of the app's next writes.
        firmwarePort = new ServerSocket();
        firmwarePort.setReceiveBufferSize(4096);
        firmwarePort.bind(new InetSocketAddress(address, 0), 5);
        Thread t = new Thread(() -> {
            while (!firmwarePort.isClosed()) {
                try (Socket s = firmwarePort.accept()) {
                    receive(s);
                } catch (IOException e) {
                    // closed by stop(), or the app went away mid-upload
                }
            }
        }, "dashcam-firmware");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** The image last installed over the firmware port, or null. */
    public synchronized byte[] firmware() {
        return firmware;
    }

    /** Bytes of the upload under way (or cut off) so far. */
    public synchronized int uploaded() {
        return upload.size();
    }

    private void receive(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        int chunks = 0;
        while (true) {
            if (in.readByte() != 0x24) {
                return;
            }
            int type = in.readShort();
            byte[] data = new byte[in.readShort() & 0xffff];
            in.readFully(data);
            synchronized (this) {
                if (type == 1) {
                    int size = ByteBuffer.wrap(data).getInt();
                    String version = new String(data, 4, data.length - 4, StandardCharsets.UTF_8);
                    if (!version.equals(uploadVersion) || size != uploadSize) {
                        upload.reset();
                        uploadVersion = version;
                        uploadSize = size;
                    }
                    boolean wanted = !version.equals(firmwareVersion);
                    firmwareOffset = upload.size();
                    s.getOutputStream().write(ByteBuffer.allocate(10).put((byte) 0x24).putShort((short) 1)
                            .putShort((short) 5).put((byte) (wanted ? 1 : 0)).putInt(upload.size()).array());
                    if (!wanted) {
                        return;
                    }
                } else if (type == 2) {
                    if (chunks++ == firmwareCutAfter) {
                        firmwareCutAfter = -1;
                        return;
                    }
                    upload.write(data);
                } else if (type == 3) {
                    if (upload.size() == uploadSize) {
                        firmware = upload.toByteArray();
                        firmwareVersion = uploadVersion;
                        upload.reset();
                        uploadVersion = null;
                    }
                    return;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The app asks on UDPClient.DISCOVERY_PORT (10010) unless told otherwise.
        Dashcam d = new Dashcam().start(args.length > 0 ? Integer.parseInt(args[0]) : 10010).openFirmwarePort();
        System.out.println("Dashcam stand-in: discovery udp://" + d.address.getHostAddress() + ":" + d.discoveryPort()
                + ", FTP port " + d.ftpPort() + " (admin/admin, admin2/admin2), firmware port "
                + d.firmwarePort.getLocalPort() + ", card at " + d.root);
    }
}
