/*
 * Stands in for the viewer library's server-info host (https://config.example, routed here by
 * HostRoute): serves /mobile/android/libanchor/si_<signature>.txt as the JSON ServerInfo.parse
 * reads, built from live.json, its addresses, FTP password and VOD-info URLs encrypted afresh on
 * each request the way CipherHelper decrypts (Base64 of salt(16) + IV(16) + AES/CBC/PKCS5, key =
 * PBKDF2WithHmacSHA1 of the key text over the salt, 1000 rounds). Key text and length come from the
 * system properties kgloader.hm / kgloader.pi, the setting the libKGLoader stand-in returns.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerInfoRoute {
    public static final String KEY_SETTING = "kgloader.hm", KEY_BITS_SETTING = "kgloader.pi";
    static final String PATH = "/mobile/android/libanchor/";

    /** The signatures of the server-info files served, in order. */
    public static final List<String> served = new CopyOnWriteArrayList<>();
    static volatile JSONObject live;

    private ServerInfoRoute() {}

    static void register(StandInService s, Path dataDir) throws Exception {
        live = new JSONObject(Files.readString(dataDir.resolve("live.json")));
        served.clear();
        s.addHandler(PATH, ServerInfoRoute::serve);
    }

    private static void serve(HttpExchange ex) throws Exception {
        Matcher m = Pattern.compile("si_(.*)\\.txt").matcher(ex.getRequestURI().getPath().substring(PATH.length()));
        JSONArray known = live.getJSONArray("signatures");
        boolean found = false;
        for (int i = 0; m.matches() && i < known.length(); i++) found |= known.getString(i).equals(m.group(1));
        if (!found) {
            StandInService.send(ex, 404, "text/plain", "no server info here");
            return;
        }
        served.add(m.group(1));
        JSONObject ftp = live.getJSONObject("vodFtp");
        JSONArray formats = live.getJSONArray("vodInfoFormats");
        String server = live.getString("SERVER");
        JSONObject info = new JSONObject().put("SI_VERSION", live.getLong("SI_VERSION")).put("SERVER", server)
                .put(server, encrypt(live.getString("host")) + "::" + live.getInt("loginPort") + "::"
                        + encrypt(live.getString("chatHistoryFormat")))
                .put("VODFTP_ADDRESS", encrypt(ftp.getString("address"))).put("VODFTP_PORT", String.valueOf(ftp.getInt("port")))
                .put("VODFTP_ID", ftp.getString("id")).put("VODFTP_PASSWORD", encrypt(ftp.getString("password")))
                .put("VOD_INFO_FORMAT_COUNT", formats.length()).put("DEBUG", live.getString("DEBUG"));
        for (int i = 0; i < formats.length(); i++) info.put("VOD_INFO_FORMAT_" + i, encrypt(formats.getString(i)));
        StandInService.send(ex, 200, "text/plain; charset=utf-8", info.toString());
    }

    /** Encrypts under the shared setting, as CipherHelper decrypts. */
    public static String encrypt(String text) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16], iv = new byte[16];
        random.nextBytes(salt);
        random.nextBytes(iv);
        PBEKeySpec spec = new PBEKeySpec(System.getProperty(KEY_SETTING).toCharArray(), salt, 1000,
                Integer.parseInt(System.getProperty(KEY_BITS_SETTING)));
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(salt);
        out.write(iv);
        out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
