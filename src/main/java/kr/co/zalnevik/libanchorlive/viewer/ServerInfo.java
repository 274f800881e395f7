/*
 * Turns the server-configuration JSON into connection settings for the viewer. parse reads the VOD
 * FTP entries, the debug flag and an indirect server bundle, decrypts the protected values with
 * the given key and version, and stores everything in public fields of this same object. The
 * server bundle is found in two steps, because the SERVER entry holds the name of the entry that
 * holds the bundle. Fields are assigned as parsing goes, so a failure part way leaves the earlier
 * fields set.
 */
package kr.co.zalnevik.libanchorlive.viewer;

import app.live.crypto.DecryptTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo implements Serializable{

    /**
     * Constant names double as JSON keys through toString, and VOD_INFO_FORMAT_ is a prefix that
     * gets an index appended.
     */
    public enum KEY{

      SERVER,
      CAFE3,
      CAFE2,
      ALIVE,
      VODFTP_ADDRESS,
      VODFTP_PORT,
      VODFTP_ID,
      VODFTP_PASSWORD,
      VOD_INFO_FORMAT_COUNT,
      VOD_INFO_FORMAT_,
      DEBUG
    }

    public ServerInfo(){
        this.debugEnabled = false;
    }

    /**
     * Throws JSONException for any missing key. A bundle with fewer than three "::" parts throws
     * ArrayIndexOutOfBoundsException, and a port that is not decimal throws NumberFormatException.
     * Returns this so it can be chained after the constructor.
     */
    public ServerInfo parse(JSONObject jsonObject, String cryptKey, int version) throws JSONException{

        String vod_FTP_address = jsonObject.getString(KEY.VODFTP_ADDRESS.toString());
        String vod_FTP_port = jsonObject.getString(KEY.VODFTP_PORT.toString());
        String vod_FTP_id = jsonObject.getString(KEY.VODFTP_ID.toString());
        String vod_FTP_password = jsonObject.getString(KEY.VODFTP_PASSWORD.toString());

        // Boolean.valueOf gives true only for "true" in any letter case, so any other text leaves
        // the flag false.
        this.debugEnabled = Boolean.valueOf(jsonObject.getString(KEY.DEBUG.toString()));

        // For example, {"SERVER":"S1","S1":"a::8080::b"} yields the bundle "a::8080::b". Parts 0
        // and 2 are decrypted and part 1 is parsed as base 10.
        String bundle = jsonObject.getString(jsonObject.getString(KEY.SERVER.toString()));
        String[] bundleChunk = bundle.split("::");

        {
            this.serverAddress = DecryptTask.decrypt(bundleChunk[0], cryptKey, version);
            this.serverPort    = Integer.valueOf(bundleChunk[1], 10);
            this.chatHistoryFormat = DecryptTask.decrypt(bundleChunk[2], cryptKey, version);

            this.vodFtpAddress = DecryptTask.decrypt(vod_FTP_address, cryptKey, version);
            this.vodFtpPort = Integer.valueOf(vod_FTP_port, 10);
            // Unlike the address and password, the id is stored exactly as read, without
            // decryption.
            this.vodFtpId = vod_FTP_id;
            this.vodFtpPassword = DecryptTask.decrypt(vod_FTP_password, cryptKey, version);

            vodInfoFormats = new ArrayList<>();

            // A count of zero or less leaves the list empty. Otherwise the keys VOD_INFO_FORMAT_0
            // up to count minus one must all exist, or getString throws.
            vodInfoFormatCount = jsonObject.getLong(KEY.VOD_INFO_FORMAT_COUNT.toString());
            for(int idx = 0; idx < this.vodInfoFormatCount; idx++){

                String chunk = jsonObject.getString(String.format(Locale.KOREAN, "%s%d", KEY.VOD_INFO_FORMAT_.toString(), idx));
                vodInfoFormats.add(DecryptTask.decrypt(chunk, cryptKey, version));
            }

            // This block logs decrypted values, so it only runs when the JSON itself sets DEBUG to
            // true.
            if ( debugEnabled ) {

                SB_DLog.secretD(TAG, "-----LOG-----");
                SB_DLog.secretD(TAG, "serverAddress : " + this.serverAddress);
                SB_DLog.secretD(TAG, "serverPort : " + this.serverPort);
                SB_DLog.secretD(TAG, "chatHistoryFormat : " + this.chatHistoryFormat);
                SB_DLog.secretD(TAG, "vodFTP_adress : " + this.vodFtpAddress);
                SB_DLog.secretD(TAG, "vodFTP_port : " + this.vodFtpPort);
                SB_DLog.secretD(TAG, "vodFTP_id : " + this.vodFtpId);
                // the password itself is never written to the log
                SB_DLog.secretD(TAG, "vodFTP_password : " + "****");

                SB_DLog.secretD(TAG, "--vodInfoFormatCount : " + vodInfoFormatCount);
                for (int idx = 0; idx < this.vodInfoFormatCount; idx++) {
                    SB_DLog.secretD(TAG, "  " + String.format(Locale.KOREAN, "%s%d", KEY.VOD_INFO_FORMAT_.toString(), idx) + " : " + vodInfoFormats.get(idx));
                }
            }
        }

        return this;
    }

        public String serverAddress;
        public int serverPort;
        public String chatHistoryFormat;

        public String vodFtpAddress;
        public int vodFtpPort;
        public String vodFtpId;
        public String vodFtpPassword;

        public ArrayList<String> vodInfoFormats;

        public long vodInfoFormatCount;


    public boolean debugEnabled;

    private final static String TAG = "ServerInfo";


}
