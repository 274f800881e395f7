/*
 * Stands in for the service's member/push/broadcast HTTP API: login (AUTH_USER_URL + id, signed
 * headers and AES password checked against users.json), push registration (REG_PUSH_URL, kept in
 * memory) and the live schedule (LIVE_SCHEDULE_URL, from rooms.json with on-air state).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    /** The fields each push registration carries, in the app's order. */
    static final String[] PUSH_FIELDS = {"uid", "userid", "product_code", "device", "os", "reg_id", "ad"};
    public static final String ON_AIR = "방송중";

    /** Every accepted push registration, in order (field name -> value). */
    public static final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    static final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** The rooms the broadcast server holds; the live schedule lists them in this order. */
    public static final List<JSONObject> rooms = new CopyOnWriteArrayList<>();

    private Api() {}

    static synchronized void load(Path dataDir) throws Exception {
        users.clear();
        rooms.clear();
        registrations.clear();
        JSONArray u = new JSONArray(Files.readString(dataDir.resolve("users.json")));
        for (int i = 0; i < u.length(); i++) users.put(u.getJSONObject(i).getString("id"), u.getJSONObject(i));
        JSONArray r = new JSONArray(Files.readString(dataDir.resolve("rooms.json")));
        for (int i = 0; i < r.length(); i++) rooms.add(r.getJSONObject(i));
    }

    /** Puts a room (by clubid) on or off the air. */
    public static void setOnAir(String clubid, boolean onAir) {
        try {
            for (JSONObject room : rooms) if (room.getString("clubid").equals(clubid)) room.put("onair", onAir);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void login(HttpExchange ex) throws Exception {
        String prefix = ex.getHttpContext().getPath();
        String id = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(prefix.length()), StandardCharsets.UTF_8);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String ts = ex.getRequestHeaders().getFirst("x-wow-timestamp");
        String access = ex.getRequestHeaders().getFirst("x-wow-access-key");
        String signature = ex.getRequestHeaders().getFirst("x-wow-signature");
        String secret = StandInService.setting("AUTH_USER_SECRETKEY");
        if (ts == null || signature == null || !StandInService.setting("AUTH_USER_ACCESSKEY").equals(access)
                || !signature.equals(hmac(ts + access, secret))) {
            StandInService.send(ex, 401, "application/json", "{\"message\":\"signature mismatch\"}");
            return;
        }
        String password;
        try {
            password = decrypt(new JSONObject(body).getString("password"), ts + "000", secret);
        } catch (Exception e) {
            StandInService.send(ex, 400, "application/json", JSONObject.quote(String.valueOf(e)));
            return;
        }
        JSONObject answer = new JSONObject();
        synchronized (Api.class) {
            JSONObject user = users.get(id);
            if (user == null || !user.getString("password").equals(password)) answer.put("resultCode", "010");
            else if (user.getBoolean("dormant")) answer.put("resultCode", "020");
            else answer.put("resultCode", "000").put("itemList", new JSONArray(user.getJSONArray("products").toString()))
                    .put("userInfo", new JSONObject().put("userNumber", user.getString("userNumber"))
                            .put("nickname", user.getString("nickname")).put("userType", user.getString("userType")));
        }
        StandInService.send(ex, 200, "application/json; charset=utf-8", answer.toString());
    }

    static void registerPush(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String problem = null;
        Map<String, String> reg = new LinkedHashMap<>();
        try {
            String json = StandInService.form(body).get("json");
            if (!"POST".equals(ex.getRequestMethod())) problem = "POST expected";
            else if (json == null) problem = "json parameter missing";
            else {
                JSONObject o = new JSONObject(json);
                for (String f : PUSH_FIELDS) {
                    if (!o.has(f)) problem = "missing " + f;
                    else reg.put(f, o.get(f).toString());
                }
            }
        } catch (Exception e) {
            problem = "malformed: " + e.getMessage();
        }
        if (problem == null) registrations.add(reg);
        JSONObject answer = problem == null ? new JSONObject().put("result", "success")
                : new JSONObject().put("result", "fail").put("msg", problem);
        StandInService.send(ex, 200, "application/json; charset=utf-8", answer.toString());
    }

    static void schedule(HttpExchange ex) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject room : rooms) {
            JSONObject row = new JSONObject(room.toString());
            row.remove("onair");
            if (room.optBoolean("onair")) row.put("airdesc", ON_AIR);
            list.put(row);
        }
        StandInService.send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("schedule", list).toString());
    }

    static String hmac(String contents, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(contents.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's AES: CBC/PKCS#5(=7), IV = first 16 chars of iv, key = key bytes zero-padded/cut to 32. */
    static String decrypt(String base64, String iv, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32), "AES"),
                new IvParameterSpec(iv.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
