/*
 * Gathers network and device-identity helpers: hex and UTF-8 byte conversion, reading a text file
 * that may start with a UTF-8 BOM, MAC and IP lookup over java.net.NetworkInterface, address
 * formatting, and a display name for the device. getLocalIpAddress chooses a lookup by the active
 * connection type, using getInterfaceAddress for Wi-Fi and Ethernet. getDeviceName falls back to
 * that address when no other source gives a name. The four name maps are filled once in the static
 * block and read only by findMappedName, whose result depends on their insertion order. Most
 * failures are swallowed or logged and come back as null or an empty string.
 */
package com.seltatro.rtvservice.syntrol.net;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

public final class IpAddressUtils {

    private static final String TAG = "IPUtils";

    /**
     * Each map holds lowercase substring keys mapped to display names; LinkedHashMap keeps
     * insertion order, which findMappedName uses as match priority.
     */
    private static final Map<String, String> MODEL_NAMES = new LinkedHashMap<>();
    private static final Map<String, String> PRODUCT_NAMES = new LinkedHashMap<>();
    private static final Map<String, String> BOARD_NAMES = new LinkedHashMap<>();
    private static final Map<String, String> MANUFACTURER_NAMES = new LinkedHashMap<>();

    /**
     * Writes each byte as two uppercase hex digits with no separator, so {0x0A, (byte) 0xFF} gives
     * "0AFF"; an empty array gives "".
     */
    public static String toHexString(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < data.length; index += 1) {
            // Masking with 0xFF turns a negative byte into 0..255; without it (byte) 0xFF would
            // print as FFFFFFFF.
            int b = data[index] & 0xFF;
            // Integer.toHexString drops leading zeros, so values below 16 get their padding zero
            // here.
            if (b < 16) {
                result.append("0");
            }
            result.append(Integer.toHexString(b).toUpperCase());
        }
        return result.toString();
    }

    /**
     * Returns null when encoding throws, and that includes a null text, because the
     * NullPointerException is caught as well.
     */
    public static byte[] toUtf8Bytes(String text) {
        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (Exception ce) {
        }
        return data;
    }

    // 读取文本文件，若以UTF-8 BOM开头则去掉BOM并按UTF-8解码
    public static String readTextFile(String path) throws IOException {
        // A missing file throws from this line, before the try, so there is no stream to close in
        // that case.
        BufferedInputStream stream = new BufferedInputStream(new FileInputStream(path), 1024);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            byte[] data = new byte[1024];
            // offset is the BOM length; total counts the bytes read so far, so only the first
            // chunk is tested for a BOM.
            int total = 0, len, offset = 3;
            boolean hasUtf8Bom = false;
            while ((len = stream.read(data)) != -1) {
                // Only the first read can begin with the BOM, e.g. a file starting EF BB BF 41
                // writes just 41.
                if (total == 0 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
                    output.write(data, offset, len - offset);
                    hasUtf8Bom = true;
                } else {
                    output.write(data, 0, len);
                }
                total += len;
            }
            // Without a BOM the bytes are decoded with the platform default charset, not with a
            // forced UTF-8.
            return hasUtf8Bom ? new String(output.toByteArray(), "UTF-8") : new String(output.toByteArray());
        } finally {
            // Close failures are ignored so they cannot replace the returned text or the read's
            // own exception.
            try {
                stream.close();
            } catch (Exception ce) {
            }
        }
    }

    /**
     * A null name takes the first interface in enumeration order; otherwise names match ignoring
     * case. Bytes 00 1A 2B become "00:1A:2B".
     */
    public static String getMacAddress(String name) {
        String address = "";
        try {
            for (NetworkInterface anInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (name != null && !anInterface.getName().equalsIgnoreCase(name))
                    continue;
                byte[] mac = anInterface.getHardwareAddress();
                // The first matching interface decides the result: if it has no hardware address
                // the method returns "" without trying the others.
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < mac.length; i++)
                    buf.append(String.format("%02X:", mac[i]));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                address = buf.toString();
                break;
            }
        } catch (Exception ex) {
        }
        return address;
    }

    /**
     * Matches by substring, so "wlan" also matches "wlan0" or "wlan1"; returns the first
     * non-loopback, non-link-local IPv4 address, or null if none. An interface may list its IPv6
     * addresses first; the "host:port" of the login and the published service need IPv4.
     */
    public static InetAddress getInterfaceAddress(String name) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.getName().contains(name)) {
                    for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                        if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && addr instanceof Inet4Address) {
                            return addr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("get address error ", e);
        }
        return null;
    }

    /**
     * Unlike getInterfaceAddress, this keeps IPv6 as well as IPv4 and scans every interface; it
     * returns an empty list when none qualify and null only when enumeration throws.
     */
    public static List<InetAddress> getAllNonLocalAddresses() {
        try {
            List<InetAddress> addrs = new ArrayList<InetAddress>();
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        addrs.add(addr);
                    }
                }
            }
            return addrs;
        } catch (Exception e) {
            Logger.e("get address error ", e);
        }
        return null;
    }

    /**
     * Uses the same filter as getInterfaceAddress but over all interfaces, returning the first
     * IPv4 address in enumeration order, or null.
     */
    public static InetAddress getIpv4Address() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.e("get ipv4 error", ex.toString());
        }
        return null;
    }

    /**
     * Picks the lookup by active network type: Wi-Fi tries a "wlan" interface and then
     * WifiManager, Ethernet tries only an "eth" interface and may return null, and any other type
     * or no active network reaches InetAddress.getLocalHost(). On an exception the value set so
     * far is returned, possibly null.
     */
    public static InetAddress getLocalIpAddress(Context context) {
        InetAddress inAddress = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            /*
             * android  wifi连接后的 ip地址
             * */
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        inAddress = getInterfaceAddress("wlan");
                        if (inAddress != null)
                            return inAddress;
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        int ipAddress = wifiInfo.getIpAddress();
                        if (inAddress == null)
                            inAddress = InetAddress.getByAddress(new byte[]{(byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff), (byte) (ipAddress >> 16 & 0xff), (byte) (ipAddress >> 24 & 0xff)});
                        return inAddress;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        inAddress = getInterfaceAddress("eth");

                        return inAddress;
                    }
                }
            }
            // fallback
            inAddress = InetAddress.getLocalHost();
        } catch (Exception e) {
            Logger.e("get local address error", e);
        }
        return inAddress;
    }

    /**
     * Returns the uppercase text form only when its family matches the request: an IPv4 address
     * when ipv4 is true, otherwise an IPv6 address without its zone. So "fe80::1%wlan0" with ipv4
     * false gives "FE80::1", and a mismatch gives "".
     */
    public static String formatAddress(InetAddress inAddress, boolean ipv4) {
        String addr = inAddress.getHostAddress().toUpperCase();
        boolean addrIsIpv4 = InetAddressUtils.isIPv4Address(addr);
        if (ipv4 && addrIsIpv4)
            return addr;
        else if (ipv4 == false && addrIsIpv4 == false) {
            int zone = addr.indexOf('%');
            if (zone >= 0) {
                addr = addr.substring(0, zone);
            }
            return addr;
        } else {
            return "";
        }
    }

    /**
     * Strips the zone like formatAddress but never rejects a family: IPv4 text comes back as is,
     * and IPv6 text is uppercased and cut at '%'.
     */
    public static String getStrippedHostAddress(InetAddress address) {
        String addr = address.getHostAddress().toUpperCase();
        if (InetAddressUtils.isIPv4Address(addr) == false) {
            int zone = addr.indexOf('%');
            if (zone >= 0) {
                addr = addr.substring(0, zone);
            }
        }
        return addr;
    }

    /**
     * Lowercases the input and returns the value of the first key, in insertion order, that occurs
     * anywhere in it; null input or no match gives null. Because matching is by substring, a key
     * that contains a shorter key must come before it, as the model keys in the static block do.
     */
    private static String findMappedName(String data, Map<String, String> mapping) {
        if (data == null)
            return null;
        data = data.toLowerCase();
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            if (data.contains(entry.getKey()))
                return entry.getValue();
        }
        return null;
    }

    public static String getDeviceName(Context context) {
        String deviceName = null;
        // 先用蓝牙名称，再根据指纹和品牌型号获得名称
        // 其次是主板信息
        // 然后是制造商
        // 如果以上全部失败，就用这台设备的主机名或ip地址当作设备名
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            deviceName = BluetoothAdapter.getDefaultAdapter().getName();
        }
        String fingerprint = Build.FINGERPRINT;
        // A fingerprint match returns at once, skipping the map lookups and the address step;
        // every later step runs only while deviceName is still null.
        if (deviceName == null && fingerprint != null) {
            fingerprint = fingerprint.toLowerCase();
            if (fingerprint.contains("hisense")) {
                if (fingerprint.contains("vidaa_tv")) {
                    return "海信 VIDAA电视";
                }
            } else if (fingerprint.contains("xiaomi")) {
                if (fingerprint.contains("hm")) {
                    return "红米手机";
                }
            }
        }
        if (deviceName == null) {
            deviceName = findMappedName(Build.MODEL, MODEL_NAMES);
        }
        if (deviceName == null) {
            deviceName = findMappedName(Build.PRODUCT, PRODUCT_NAMES);
        }
        if (deviceName == null) {
            deviceName = findMappedName(Build.BOARD, BOARD_NAMES);
        }
        if (deviceName == null) {
            deviceName = findMappedName(Build.MANUFACTURER, MANUFACTURER_NAMES);
        }

        InetAddress address;
        try {
            // The address is looked up with the running SyntrolService's application context; any
            // exception here is logged and leaves the name unchanged, so it may end as "Unknown".
            address = getLocalIpAddress(SyntrolService.getInstance().getApplicationContext());
            if (address != null && deviceName == null) {
                // getHostName can do a reverse DNS lookup and gives the address text when no name
                // is found.
                deviceName = address.getHostName();
                if (deviceName == null) {
                    deviceName = address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "can not get ip address", e);
        }
        if (deviceName == null)
            deviceName = "Unknown";

        return deviceName;
    }

    /**
     * Returns the SSID as WifiInfo reports it, or a fixed placeholder when there is no connection
     * info.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        } else {
            return "未知";
        }
    }

    static {
        // All keys are lowercase because findMappedName lowercases only the searched text, not the
        // keys.
        MODEL_NAMES.put("kbe", "开博尔");
        MODEL_NAMES.put("vidaa", "VIDAA");
        MODEL_NAMES.put("sm", "三星");
        MODEL_NAMES.put("mibox_mini", "小米小盒子");
        MODEL_NAMES.put("mibox", "小米盒子");
        MODEL_NAMES.put("mitv2", "小米电视2");
        MODEL_NAMES.put("mitv", "小米电视");
        MODEL_NAMES.put("magicbox", "天猫魔盒");
        MODEL_NAMES.put("yk", "优酷盒子");

        PRODUCT_NAMES.put("vidaa", "VIDAA");
        PRODUCT_NAMES.put("magicbox", "天猫魔盒");

        BOARD_NAMES.put("hisense", "海信");
        BOARD_NAMES.put("xiaomi", "小米");
        BOARD_NAMES.put("mbx", "天猫魔盒");

        MANUFACTURER_NAMES.put("hisense", "海信");
        MANUFACTURER_NAMES.put("xiaomi", "小米");
        MANUFACTURER_NAMES.put("samsung", "三星");
        MANUFACTURER_NAMES.put("tmall", "天猫");
    }
}
