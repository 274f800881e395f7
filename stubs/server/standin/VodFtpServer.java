/*
 * Stands in for the service's VOD host: the FTP server (Apache FtpServer on 127.0.0.1) over the VOD
 * folder, read-only, for the user and password the server info hands the viewer (live.json vodFtp),
 * and the VOD-info answer at the paths of live.json's vodInfoFormats. Recordings lie in
 * <folder>/vod/YYYY/MMDD/<room code>_YYYYMMDDhhmmss.vod (VodViewer cds vod, YYYY, MMDD; the list
 * dialog reads the name's last 14 characters); the folder (vodFtp.folder, under the service root)
 * outlives service restarts. VOD info for a room code (the last path part, without ".txt") names
 * the room's recordings of its latest day: room_code=C<br>date=YYYY-MM-DD<br>vodfile=vod::a.vod|b.vod|
 * (date before the list and every name ended by "|", as the list dialog's parser reads it); 404
 * when the room has none. setDownloadRate slows the user's downloads (a slow line).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.json.JSONArray;
import org.json.JSONObject;

public final class VodFtpServer {
    /** The VOD-info paths asked for, in order. */
    public static final List<String> infoRequests = new CopyOnWriteArrayList<>();
    private static volatile Path folder;
    private static volatile UserManager users;
    private static volatile BaseUser user;
    private final FtpServer ftp;

    private VodFtpServer(FtpServer ftp) {
        this.ftp = ftp;
    }

    /** Serves the VOD folder over FTP and registers the VOD-info paths. */
    static VodFtpServer start(StandInService s, JSONObject live) throws Exception {
        JSONObject conf = live.getJSONObject("vodFtp");
        folder = s.root().resolve(conf.optString("folder", "target-standin/vod")).toAbsolutePath();
        Files.createDirectories(folder.resolve("vod"));
        users = new PropertiesUserManagerFactory().createUserManager();
        user = new BaseUser();
        user.setName(conf.getString("id"));
        user.setPassword(conf.getString("password"));
        user.setHomeDirectory(folder.toString());
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(conf.getString("address"));
        listener.setPort(conf.getInt("port"));
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        FtpServer ftp = factory.createServer();
        ftp.start();
        JSONArray formats = live.getJSONArray("vodInfoFormats");
        Set<String> paths = new TreeSet<>();
        for (int i = 0; i < formats.length(); i++) {
            String url = formats.getString(i).replace("[default]", "");
            paths.add(StandInService.pathOf(url.substring(0, url.indexOf('%'))));
        }
        for (String p : paths) s.addHandler(p, VodFtpServer::info);
        return new VodFtpServer(ftp);
    }

    void stop() {
        ftp.stop();
    }

    /** Caps the viewer user's download speed for the sessions logging in after (0: none, as at start). */
    public static void setDownloadRate(int bytesPerSecond) throws Exception {
        user.setAuthorities(List.of(new TransferRatePermission(bytesPerSecond, 0)));
        users.save(user);
    }

    /** Where a recording of the room started at start goes (its folders made). */
    public static Path recordingFile(String roomCode, Date start) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(start);
        Path dir = folder.resolve("vod").resolve(stamp.substring(0, 4)).resolve(stamp.substring(4, 8));
        Files.createDirectories(dir);
        return dir.resolve(roomCode + "_" + stamp + ".vod");
    }

    /** A chat line as the VOD viewer replays it (format 6 payload, EUC-KR). */
    public static byte[] chatRecord(String nick, String text, boolean bold, Date at) {
        String time = new SimpleDateFormat("HH:mm").format(at);
        return ("message=<FONT STYLE='COLOR:#888888;'>[" + time + "] </FONT><FONT STYLE='COLOR:#000000;'>" + nick
                + "</FONT> : <FONT STYLE='COLOR:#000000;" + (bold ? "FONT-WEIGHT:BOLD" : "") + "'>" + text + "</FONT>\r\n")
                .getBytes(Charset.forName("EUC-KR"));
    }

    /** The room's recordings of its latest day, oldest first. */
    static List<Path> recordings(String roomCode) throws IOException {
        try (Stream<Path> all = Files.walk(folder.resolve("vod"), 3)) {
            List<Path> mine = all.filter(p -> p.getFileName().toString().matches(java.util.regex.Pattern.quote(roomCode) + "_\\d{14}\\.vod"))
                    .sorted().collect(Collectors.toList());
            if (mine.isEmpty()) return mine;
            Path day = mine.get(mine.size() - 1).getParent();
            return mine.stream().filter(p -> p.getParent().equals(day)).collect(Collectors.toList());
        }
    }

    private static void info(HttpExchange ex) throws IOException {
        infoRequests.add(ex.getRequestURI().getPath());
        String name = Path.of(ex.getRequestURI().getPath()).getFileName().toString();
        List<Path> files = recordings(name.replaceFirst("\\.txt$", ""));
        if (files.isEmpty()) {
            StandInService.send(ex, 404, "text/plain", "no recordings");
            return;
        }
        String stamp = files.get(0).getFileName().toString().replaceAll(".*_(\\d{8})\\d{6}\\.vod", "$1");
        StringBuilder body = new StringBuilder("room_code=").append(name.replaceFirst("\\.txt$", ""))
                .append("<br>date=").append(stamp, 0, 4).append('-').append(stamp, 4, 6).append('-').append(stamp, 6, 8)
                .append("<br>vodfile=vod::");
        for (Path f : files) body.append(f.getFileName()).append('|');
        StandInService.send(ex, 200, "text/plain; charset=utf-8", body.toString());
    }
}
