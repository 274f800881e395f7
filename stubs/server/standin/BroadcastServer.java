/*
 * Stands in for the live broadcast server the viewer library (LiveChatViewer) speaks to over TCP on
 * 127.0.0.1: each packet a 216-byte little-endian header (int total size at 4, int method code at
 * 12), a body and the 4-byte trailer. Ports and periods come from live.json, rooms (number =
 * position + 1, name, password, chat allowed, on air) from rooms.json.
 * - login port: 90020 -> 90030 (chat server address, the 176-byte session block = the login body
 *   with a session number at 12, the 316-byte room info) or 20054 with a message;
 * - chat port: 20001 -> 90001, room entry 10001 -> 10001 (room info) or 20054, 20201 -> 20202 (the
 *   room's media address), 20008 relayed to everyone in the room and appended to its chat log
 *   (808-byte records served at chatHistoryFormat + code + ".log"), 91001 heartbeats sent every
 *   heartbeatSeconds and their replies checked (a wrong or missing reply drops the viewer), 20002
 *   logout; a user id entering again sends 90101 to its earlier connection;
 * - media port of room n = mediaPort + n: accepts and holds each connection; sendMedia writes
 *   [int length][20-byte frame header][payload] frames to them (an empty frame each
 *   mediaKeepAliveMillis while nothing else is sent);
 * - broadcast(clubid, picture, mp3): puts the room on the air with a MediaStream of them (its
 *   frames to the room's media connections, a keyframe to each one joining, relayed chat lines
 *   into its record), recorded as a .vod in the VOD folder (VodFtpServer); stopBroadcast ends it.
 * Notices on call: setOnAir (20021/20022), forceOut (20014), end (20030), setChat (21011/21012),
 * heartbeat (91001 now), say (the host chats).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class BroadcastServer {
    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static final byte[] TRAILER = {0x00, 0x0F, 0x0D, 0x0A};
    private static volatile BroadcastServer current;

    /** A viewer's chat connection in a room. */
    static final class Viewer {
        final Socket socket;
        final JSONObject room;
        final String userId;
        final byte[] nick;
        final int session;
        volatile byte[] heartbeatKey;

        Viewer(Socket socket, JSONObject room, byte[] session) {
            this.socket = socket;
            this.room = room;
            this.userId = text(session, 16, 64);
            this.nick = Arrays.copyOfRange(session, 80, 144);
            this.session = le(session).getInt(12);
        }
    }

    /** Replies the viewers gave to heartbeats with the right key. */
    public final AtomicInteger heartbeatsAnswered = new AtomicInteger();
    final List<Viewer> viewers = new CopyOnWriteArrayList<>();
    private final JSONObject live;
    private final ThreadFactory daemons = r -> {
        Thread t = new Thread(r, "standin-broadcast");
        t.setDaemon(true);
        return t;
    };
    private final ExecutorService pool = Executors.newCachedThreadPool(daemons);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemons);
    private final List<Closeable> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<Socket>> media = new ConcurrentHashMap<>();
    private final Map<String, MediaStream> streams = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> logs = new ConcurrentHashMap<>();
    private final Set<String> forcedOut = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastSession = new AtomicInteger();

    private BroadcastServer(JSONObject live) {
        this.live = live;
    }

    /** The running server (null while the stand-in service is stopped). */
    public static BroadcastServer get() { return current; }

    static BroadcastServer start(StandInService service, JSONObject live) throws Exception {
        BroadcastServer b = new BroadcastServer(live);
        b.listen(live.getInt("loginPort"), b::login);
        b.listen(live.getInt("chatPort"), b::chat);
        for (JSONObject room : Api.rooms) b.listen(live.getInt("mediaPort") + number(room), s -> b.media(room, s));
        int beat = live.getInt("heartbeatSeconds"), idle = live.getInt("mediaKeepAliveMillis");
        b.timer.scheduleAtFixedRate(b::heartbeat, beat, beat, TimeUnit.SECONDS);
        b.timer.scheduleAtFixedRate(() -> {
            for (String clubid : b.media.keySet()) b.sendMedia(clubid, 0, 0, 0, 0, new byte[0]);
        }, idle, idle, TimeUnit.MILLISECONDS);
        service.addHandler(StandInService.pathOf(live.getString("chatHistoryFormat")), b::history);
        return current = b;
    }

    void stop() {
        current = null;
        timer.shutdownNow();
        for (Closeable c : listeners) close(c);
        for (Viewer v : viewers) close(v.socket);
        for (List<Socket> sockets : media.values()) for (Socket s : sockets) close(s);
        for (MediaStream m : streams.values()) close(m::stop);
        pool.shutdownNow();
    }

    private interface Connection {
        void serve(Socket s) throws Exception;
    }

    private void listen(int port, Connection connection) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        listeners.add(server);
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> {
                        try {
                            connection.serve(s);
                        } catch (Exception e) {
                            // a connection that breaks off ends here
                        } finally {
                            close(s);
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private void login(Socket s) throws Exception {
        s.setSoTimeout(10000);
        byte[][] p = read(new DataInputStream(s.getInputStream()));
        if (code(p[0]) != 90020) return;
        byte[] session = Arrays.copyOf(p[1], 176);
        JSONObject room = room(text(session, 144, 32));
        String password = room == null ? null : room.optString("password", null);
        if (room == null || password != null && !password.equals(String.valueOf(le(session).getInt(8)))) {
            s.getOutputStream().write(packet(20054, message(room == null ? "방송 정보가 없습니다." : "방 비밀번호가 맞지 않습니다.")));
            return;
        }
        int number = lastSession.incrementAndGet();
        le(session).putInt(8, 0).putInt(12, number);
        sessions.put(number, session);
        ByteBuffer body = le(new byte[512]).put(field(live.getString("host"), 16)).putInt(live.getInt("chatPort"));
        s.getOutputStream().write(packet(90030, body.put(session).put(roomInfo(room)).array()));
    }

    private void chat(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[][] p = read(in);
        byte[] session = Arrays.copyOf(p[1], 176);
        if (code(p[0]) != 20001 || !Arrays.equals(sessions.get(le(session).getInt(12)), session)) {
            s.getOutputStream().write(packet(20054, message("로그인 정보가 없습니다.")));
            return;
        }
        s.getOutputStream().write(packet(90001, le(new byte[4]).putInt(90001).array()));
        p = read(in);
        JSONObject room = code(p[0]) == 10001 && p[1].length >= 180 ? room(le(p[1]).getInt(176)) : null;
        Viewer v = new Viewer(s, room, session);
        if (room == null || forcedOut.contains(room.getString("clubid") + "/" + v.userId)) {
            s.getOutputStream().write(packet(20054, message(room == null ? "방송 정보가 없습니다."
                    : "강제퇴장 당한 방송입니다. 방이 새로 만들어질 때까지 입장하실 수 없습니다.")));
            return;
        }
        for (Viewer other : viewers) {
            if (other.userId.equals(v.userId)) {
                send(other, packet(90101, new byte[0]));
                leave(other);
            }
        }
        viewers.add(v);
        try {
            send(v, packet(10001, roomInfo(room)));
            while (true) {
                p = read(in);
                int code = code(p[0]);
                if (code == 20201) send(v, packet(20202, mediaAddress(room)));
                else if (code == 20008 && room.optBoolean("chat")) relay(room, Arrays.copyOf(p[1], 808));
                else if (code == 91001 && v.heartbeatKey != null && Arrays.equals(v.heartbeatKey, Arrays.copyOf(p[1], 12))) {
                    v.heartbeatKey = null;
                    heartbeatsAnswered.incrementAndGet();
                } else if (code == 91001 || code == 20002) return;
            }
        } finally {
            leave(v);
        }
    }

    private void media(JSONObject room, Socket s) throws IOException {
        List<Socket> sockets = media.computeIfAbsent(room.optString("clubid"), k -> new CopyOnWriteArrayList<>());
        sockets.add(s);
        MediaStream stream = streams.get(room.optString("clubid"));
        if (stream != null) stream.resend((f, t, w, h, p) -> write(s, frame(f, t, w, h, p)));
        try {
            InputStream in = s.getInputStream();
            while (in.read() >= 0) {
                // the viewer's media heartbeat bytes
            }
        } finally {
            sockets.remove(s);
        }
    }

    /** Writes one media frame to every media connection of the room. */
    public void sendMedia(String clubid, int format, int tick, int width, int height, byte[] payload) {
        byte[] frame = frame(format, tick, width, height, payload);
        for (Socket s : media.getOrDefault(clubid, List.of())) write(s, frame);
    }

    static byte[] frame(int format, int tick, int width, int height, byte[] payload) {
        return ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(20 + payload.length).putInt(format)
                .putInt(payload.length).putInt(payload.length).putShort((short) width).putShort((short) height).putInt(tick).put(payload).array();
    }

    private void write(Socket s, byte[] frame) {
        synchronized (s) {
            try {
                s.getOutputStream().write(frame);
            } catch (IOException e) {
                close(s);
            }
        }
    }

    /** The room's chat log, 808-byte chat records; 404 for no such room. */
    private void history(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        JSONObject room = name.endsWith(".log") ? room(name.substring(0, name.length() - 4)) : null;
        if (room == null) {
            StandInService.send(ex, 404, "text/plain", "no such chat log");
            return;
        }
        byte[] bytes = log(room).toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void relay(JSONObject room, byte[] chat) {
        ByteArrayOutputStream log = log(room);
        synchronized (log) {
            log.write(chat, 0, chat.length);
        }
        for (Viewer v : viewers) if (v.room == room) send(v, packet(20008, chat));
        MediaStream stream = streams.get(room.optString("clubid"));
        if (stream != null) stream.chat(VodFtpServer.chatRecord(text(chat, 0x60, 64), text(chat, 0x120, 512), chat[0x324] != 0, new Date()));
    }

    /** The room's host chats (staff flag set), as a viewer's chat is relayed and logged. */
    public void say(String clubid, String text) throws Exception {
        JSONObject room = room(clubid);
        byte[] chat = new byte[808];
        le(chat).putInt(0, number(room)).putInt(4, text.getBytes(EUC_KR).length)
                .putInt(0x320, Integer.parseInt(new SimpleDateFormat("HHmmss").format(new Date())));
        System.arraycopy(field(room.getString("hostid"), 64), 0, chat, 0x20, 64);
        System.arraycopy(field(room.getString("hostname"), 64), 0, chat, 0x60, 64);
        System.arraycopy(field(text, 512), 0, chat, 0x120, 512);
        chat[0x324] = 1;
        relay(room, chat);
    }

    /** Puts the room on or off the air and tells its viewers (20021 / 20022). */
    public void setOnAir(String clubid, boolean onAir) {
        Api.setOnAir(clubid, onAir);
        notice(clubid, onAir ? 20021 : 20022, new byte[0]);
    }

    /** Puts the room on the air streaming the picture and the MP3 (24 kHz), recorded; show() changes the picture. */
    public MediaStream broadcast(String clubid, BufferedImage picture, byte[] mp3) throws IOException {
        MediaStream stream = new MediaStream(mp3, (f, t, w, h, p) -> sendMedia(clubid, f, t, w, h, p),
                VodFtpServer.recordingFile(clubid, new Date()));
        stream.show(picture);
        streams.put(clubid, stream);
        stream.start();
        setOnAir(clubid, true);
        return stream;
    }

    /** Ends the room's stream, closing its record, and takes the room off the air. */
    public void stopBroadcast(String clubid) throws IOException {
        MediaStream stream = streams.remove(clubid);
        if (stream != null) stream.stop();
        setOnAir(clubid, false);
    }

    /** Ends the broadcast (20030). */
    public void end(String clubid) {
        Api.setOnAir(clubid, false);
        notice(clubid, 20030, new byte[0]);
    }

    /** Forces the user out of the room (20014); the user can't enter it again. */
    public void forceOut(String clubid, String userId) {
        forcedOut.add(clubid + "/" + userId);
        for (Viewer v : viewers) if (v.room == room(clubid) && v.userId.equals(userId)) send(v, packet(20014, new byte[0]));
    }

    /** Allows (21011) or disallows (21012) chat for one user, or for the whole room when userId is "". */
    public void setChat(String clubid, String userId, boolean allowed) throws Exception {
        JSONObject room = room(clubid);
        if (userId.isEmpty()) room.put("chat", allowed);
        ByteBuffer body = le(new byte[132]).putInt(0).put(field(userId, 64)).put(new byte[64]);
        for (Viewer v : viewers) if (v.room == room && v.userId.equals(userId)) body.putInt(0, v.session).position(68).put(v.nick);
        notice(clubid, allowed ? 21011 : 21012, body.array());
    }

    /** Sends every viewer a heartbeat with a fresh key; one that left the last unanswered is dropped. */
    public void heartbeat() {
        for (Viewer v : viewers) {
            if (v.heartbeatKey != null) {
                leave(v);
                continue;
            }
            byte[] key = new byte[12];
            new SecureRandom().nextBytes(key);
            v.heartbeatKey = key;
            send(v, packet(91001, key));
        }
    }

    private void notice(String clubid, int code, byte[] body) {
        for (Viewer v : viewers) if (v.room == room(clubid)) send(v, packet(code, body));
    }

    private void send(Viewer v, byte[] packet) {
        synchronized (v) {
            try {
                v.socket.getOutputStream().write(packet);
            } catch (IOException e) {
                leave(v);
            }
        }
    }

    private void leave(Viewer v) {
        viewers.remove(v);
        close(v.socket);
    }

    private ByteArrayOutputStream log(JSONObject room) {
        return logs.computeIfAbsent(room.optString("clubid"), k -> new ByteArrayOutputStream());
    }

    private byte[] mediaAddress(JSONObject room) throws Exception {
        byte[] body = new byte[180];
        System.arraycopy(field(live.getString("host"), 16), 0, body, 0xA0, 16);
        le(body).putInt(0xB0, live.getInt("mediaPort") + number(room));
        return body;
    }

    static byte[] roomInfo(JSONObject room) {
        byte[] info = new byte[316];
        le(info).putInt(0, number(room));
        System.arraycopy(field(room.optString("roomname"), 64), 0, info, 4, 64);
        info[309] = (byte) (room.optBoolean("onair") ? 1 : 0);
        info[310] = (byte) (room.optBoolean("chat") ? 1 : 0);
        return info;
    }

    static JSONObject room(String clubid) {
        for (JSONObject r : Api.rooms) if (r.optString("clubid").equals(clubid)) return r;
        return null;
    }

    static JSONObject room(int number) {
        return number > 0 && number <= Api.rooms.size() ? Api.rooms.get(number - 1) : null;
    }

    static int number(JSONObject room) { return Api.rooms.indexOf(room) + 1; }

    /** A packet as the code's writers lay it out: header, body, trailer. */
    static byte[] packet(int code, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(216 + body.length + TRAILER.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1000).putShort((short) body.length).putInt(b.capacity()).putInt(0).putInt(code);
        return b.position(216).put(body).put(TRAILER).array();
    }

    /** One packet: [0] its header, [1] the rest (body and trailer). */
    static byte[][] read(DataInputStream in) throws IOException {
        byte[] header = new byte[216];
        in.readFully(header);
        byte[] rest = new byte[le(header).getInt(4) - header.length];
        in.readFully(rest);
        return new byte[][] {header, rest};
    }

    static int code(byte[] header) { return le(header).getInt(12); }

    /** A refusal's body: an int, then the message in 128 bytes of EUC-KR. */
    static byte[] message(String text) {
        return le(new byte[132]).position(4).put(field(text, 128)).array();
    }

    static ByteBuffer le(byte[] bytes) { return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); }

    static byte[] field(String text, int length) { return Arrays.copyOf(text.getBytes(EUC_KR), length); }

    static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0) end++;
        return new String(bytes, offset, end - offset, EUC_KR).trim();
    }

    static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
