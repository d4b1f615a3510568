/*
 * Builds a device identifier from the IMEI, the MAC of eth1 or wlan0, a random UUID when neither
 * of those was read, and a UUID derived from Build fields, and caches it in a .DEVICES file.
 * initDevicesId runs on a background thread: it reconciles that file with the "sp_devices_id"
 * preference, creates an ID if neither holds one, and publishes the result through the
 * synchronized setUserId. getUserId returns that value, or null with an error log before
 * publication. The MD5 and hex helpers do not take part in this flow.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.UUID;

public class ULGetDeviceId {

    private static final String TAG = "ULGetDeviceId";
    private static final String DEVICES_DIR = "/ULDownload/devices/";
    private final static String DEVICES_FILE_NAME = ".DEVICES";
    /**
     * Both are written only by setUserId and read only by getUserId, each synchronized on the
     * class, so the background thread's write is visible to callers.
     */
    private static boolean isInit = false;
    private static String userId = null;

    /**
     *  deviceId  由 imei、mac 地址及伪唯一 ID 生成，并缓存到文件
     */
    public static String getDeviceId(Context context){
        // null comes back when the file cannot be opened, and an empty file gives ""; either one
        // regenerates the ID.
        String did =  readDeviceID(context);
        // The finished layout is <imei>_<mac without colons>_[<random uuid>_]<pseudo uuid>.
        StringBuffer deviceId = new StringBuffer();
        if(did == null || "".equals(did)){
            /**
             * 获取设备ID
             */
            try {
                // getIMEIStatus returns "" on failure, so this still appends "_"; that keeps the
                // ID's position-based layout.
                String devIMEI = getIMEIStatus(context);
                deviceId.append(devIMEI+"_");
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                String macAddress = getLocalMac(context);
                // A null hardware address throws inside getLocalMac's loop and is caught below, so
                // no MAC segment is appended.
                macAddress = macAddress.replace(":","");
                deviceId.append(macAddress+"_");
            }catch (Exception e){
                e.printStackTrace();
            }
            // The random UUID is used only when neither earlier step read anything: just the "_"
            // separators are there, after "null" for a device without an IMEI.
            if(deviceId.toString().replace("null", "").replace("_", "").length() <= 0){
                String uuId = UUID.randomUUID().toString().replace("-","");
                deviceId.append(uuId+"_");
            }
            try{
                String psuedoID = getUniquePsuedoID();
                deviceId.append(psuedoID);
            }catch (Exception e){
                e.printStackTrace();
            }

            // The pseudo ID is appended here unless it throws, so this check only keeps an empty
            // string from being written to the file.
            if(deviceId.length()>0){
                saveDeviceID(deviceId.toString(),context);
            }
            did = deviceId.toString();

        }

        return did;
    }

    public static String readDeviceID(Context context) {
        StringBuffer deviceId = new StringBuffer();
        File setDir = getDevicesDir(context);
        try {
            // A missing file throws FileNotFoundException, an IOException, so the method returns
            // null. Otherwise the whole content is read character by character without trimming.
            FileInputStream fIn = new FileInputStream(setDir);
            InputStreamReader isr = new InputStreamReader(fIn, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            int character = -1;
            while ((character = br.read()) > -1) {
                deviceId.append((char) character);
            }
            br.close();
            return deviceId.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getIMEIStatus(Context context){
        try {
            // Without phone-state permission, or with no telephony service, this throws and the
            // method returns "".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        }catch (Exception e){
            return "";
        }
    }

    private static String getLocalMac(Context context)
    {
        StringBuffer sbMacAddress = new StringBuffer();
        try
        {
            // eth1 is tried before wlan0. If neither interface exists, the MAC is "".
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null)
            {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null)
            {
                return "";
            }
            byte[] macAddress = networkInterface.getHardwareAddress();
            for (byte b : macAddress)
            {
                // %02X formats a negative byte as unsigned, so -1 becomes "FF:". The trailing
                // colon is removed below.
                sbMacAddress.append(String.format("%02X:", b));
            }
            if (sbMacAddress.length() > 0)
            {
                sbMacAddress.deleteCharAt(sbMacAddress.length() - 1);
            }
            return sbMacAddress.toString();
        }
        catch (SocketException sckException)
        {
            sckException.printStackTrace();
        }
        return "";
    }

    public static String getUniquePsuedoID()
    {
        // "35" is followed by seven digits, each a Build field's length mod 10. For example, a
        // MANUFACTURER of "samsung" (7 chars) adds a 7. The int hashCode is sign-extended into the
        // UUID's high 64 bits.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        try
        {
            // SERIAL is static, so get(null) reads it. A null value makes toString throw, which
            // takes the fallback.
            String serial = Build.class.getField("SERIAL").get(null).toString();

            // The hyphens stay in this UUID, unlike the random one stripped in getDeviceId.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
        catch (Exception e)
        {
            // fixed low bits when the serial cannot be read
            return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
        }
    }

    public static void saveDeviceID(String data,Context context) {
        File setDir = getDevicesDir(context);
        try {

            // Without append mode, any earlier content is replaced.
            FileOutputStream fOut = new FileOutputStream(setDir);
            OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
            osw.write(data);
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getBytes uses the platform default charset. The 16-byte digest becomes 32 hex characters,
     * and any failure returns "".
     */
    public static String getMD5(String content, boolean isUpperCase) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] inBytes = md.digest(content.getBytes());
            result = bytesToHex(inBytes, isUpperCase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String bytesToHex(byte[] b, boolean isUpperCase) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Widens the signed byte to 0..255, for example -1 becomes 255, which gives "ff".
            int bi = b[i];
            if (bi < 0) {
                bi += 256;
            }
            // Pads single-digit values, so 10 gives "0a" and every byte keeps two characters.
            if (bi < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(bi));
        }
        if (isUpperCase) {
            return hex.toString().toUpperCase();
        } else {
            return hex.toString().toLowerCase();
        }
    }

    private static File getDevicesDir(Context context) {
        File setDir;
        // The file goes under external storage when it is mounted, otherwise under the app's files
        // directory. The result of mkdirs is not checked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), DEVICES_DIR);

            if (!directory.exists()) {
                directory.mkdirs();
            }
            setDir = new File(directory, DEVICES_FILE_NAME);
        } else {
            File directory = new File(context.getFilesDir(), DEVICES_DIR);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            setDir = new File(directory, DEVICES_FILE_NAME);
        }
        return setDir;
    }

    public static void initDevicesId(final Context context){
        // The work is asynchronous, so getUserId called right after this may still see isInit
        // false and return null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileDid = readDeviceID(context);
                    SharedPreferences sharedPreferences = context.getSharedPreferences("ul_sp", Context.MODE_PRIVATE);
                    String sharedPreferencesDid = sharedPreferences.getString("sp_devices_id", null);
                    // When the preference exists and the file is missing or differs, the
                    // SharedPreferences value wins and the file is rewritten to match.
                    if (sharedPreferencesDid != null && !sharedPreferencesDid.equals(fileDid)) {
                        saveDeviceID(sharedPreferencesDid, context);
                        fileDid = sharedPreferencesDid;
                    }

                    // Only a missing file and preference trigger generating a new ID.
                    if (fileDid == null) {
                        fileDid = getDeviceId(context);
                    }
                    // Publishes the ID before the preference is written. apply persists it
                    // asynchronously.
                    setUserId(fileDid);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("sp_devices_id", fileDid);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
    private static synchronized void setUserId(String did){
        isInit = true;
        userId = did;
    }

    public static synchronized String getUserId(){
        if(!isInit){
            // Still returns userId, which is null until initialization succeeds.
            Log.e(TAG, "devices init failed!");
        }
        return userId;
    }
}
