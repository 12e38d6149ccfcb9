/*
 * Classifies a beacon's distance as Immediate, Near, Far or Unknown from its RSSI and tx power.
 * Without a stored reference RSSI for the device address, fixed 10 dB bands around rssi minus
 * txpower decide the level. With a reference from storeRssi, the drop from that reference to the
 * current RSSI is compared with per-model path-loss thresholds, each shifted by an offset from
 * getPathLossOffset. The thresholds come from an embedded JSON table keyed by Build.MODEL.
 * deviceRssi is a static concurrent map, so references stored by storeRssi on one thread are used
 * by estimate calls on others.
 */
package jp.melvilia.sdk.core.proximity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.melvilia.sdk.core.scan.BeaconProximity;

public class ProximityEstimator {

	/**
	 * Built once at class load. Each entry maps "a:" plus a model name to I, N and F thresholds,
	 * which getDeviceProfile matches against Build.MODEL.
	 */
	private static final String pathLossTableJson = "{"
			+ "\"Table\":["
			+tableEntry("302HW", 48, 68, 94)
			+tableEntry("304SH", 47, 67, 93)
			+tableEntry("305SH", 57, 77, 103)
			+tableEntry("401SO", 59, 74, 100)
			+tableEntry("402SH", 50, 77, 103)
			+tableEntry("6050F", 64, 83, 109)
			+tableEntry("AST21", 54, 74, 100)
			+tableEntry("CP-F50ak", 70, 90, 116)
			+tableEntry("F-02G", 60, 77, 103)
			+tableEntry("F-03G", 60, 75, 101)
			+tableEntry("F-05F", 52, 72, 98)
			+tableEntry("F-06F", 54, 74, 100)
			+tableEntry("FT142D", 53, 73, 99)
			+tableEntry("GT-I9505G", 50, 70, 96)
			+tableEntry("HTL23", 51, 71, 97)
			+tableEntry("HUAWEI G6-L22", 63, 83, 109)
			+tableEntry("HUAWEI P7-L10", 54, 74, 100)
			+tableEntry("K00Y", 57, 78, 104)
			+tableEntry("K010", 49, 69, 95)
			+tableEntry("K011", 45, 65, 91)
			+tableEntry("K014", 50, 70, 96)
			+tableEntry("KYY23", 52, 72, 98)
			+tableEntry("KYY24", 53, 73, 99)
			+tableEntry("Lenovo B8080-F", 56, 76, 101)
			+tableEntry("LG-D620", 54, 74, 100)
			+tableEntry("LGL24", 53, 73, 99)
			+tableEntry("Nexus 9", 48, 69, 95)
			+tableEntry("SC-01F", 58, 78, 104)
			+tableEntry("SC-01G", 58, 76, 102)
			+tableEntry("SC-02F", 45, 65, 91)
			+tableEntry("SC-02G", 63, 84, 110)
			+tableEntry("SC-03G", 50, 73, 99)
			+tableEntry("SC-04E", 51, 71, 97)
			+tableEntry("SC-04F", 61, 81, 107)
			+tableEntry("SCL22", 54, 74, 100)
			+tableEntry("SCL23", 60, 80, 106)
			+tableEntry("SCL24", 54, 74, 100)
			+tableEntry("SCT21", 60, 84, 110)
			+tableEntry("SH-01G", 65, 77, 103)
			+tableEntry("SH-02G", 66, 76, 102)
			+tableEntry("SH-04F", 48, 68, 94)
			+tableEntry("SH-06F", 55, 75, 101)
			+tableEntry("SHIELD Tablet", 47, 72, 98)
			+tableEntry("SHL25", 53, 73, 99)
			+tableEntry("SM-T700", 63, 83, 109)
			+tableEntry("SM-T800", 51, 71, 97)
			+tableEntry("SO-01G", 51, 67, 93)
			+tableEntry("SO-03F", 58, 78, 104)
			+tableEntry("SO-04F", 58, 78, 104)
			+tableEntry("SO-05F", 54, 74, 100)
			+tableEntry("SOL25", 57, 77, 103)
			+tableEntry("SOL26", 58, 72, 98)
			+tableEntry("SOT21", 52, 72, 98)
			+tableEntry("Venue 8 3840", 49, 69, 95)
			+tableEntry("ZTE Blade Vec 4G", 59, 77, 103)
			+"]}";

    /**
     * Rows are checked in ascending order of bound; the first bound at or above the reference RSSI
     * gives that row's value minus txPower. For example, a reference of -60 with txPower -59 gives
     * -77 + 59 = -18. A reference above 2 gives 0.
     */
    private static int getPathLossOffset(byte rssiOnFrontImp, int txPower) {
        final int rssiOnFrontImp_TABLE[][] = {
        { -18, -77 },
                { -14, -75 },
                { -10, -74 },
                { -6, -69 },
                { -2, -65 },
                { 2, -63 }
        };

        for (int i = 0; i < rssiOnFrontImp_TABLE.length; i++) {
            if (rssiOnFrontImp <= rssiOnFrontImp_TABLE[i][0]) {
                return rssiOnFrontImp_TABLE[i][1] - txPower;
            }
        }
        return 0;
    }

    /**
     * Keys are upper-case MAC address strings; values are reference RSSIs saved by storeRssi.
     */
    private static Map<String, Byte> deviceRssi = new ConcurrentHashMap<String, Byte>();

    private static String tableEntry(String device, int immediate, int near, int far) {
        return String.format(
                "{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},",
                device, immediate, near, far);
    }

    public static BeaconProximity.ProximityLevel estimate (BluetoothDevice device, int rssi, int txpower) {
        Byte rssiOnFrontOfImp = deviceRssi.get(device.getAddress().toUpperCase());
        if (rssiOnFrontOfImp == null) {
            // Uncalibrated case. With rssi -50 and txpower -59 the difference is 9, which is below
            // 10 but at least -10, so the result is Near.
            if (10 <= rssi - txpower) {
                return BeaconProximity.ProximityLevel.Immediate;
            }
            else if (-10 <= rssi - txpower) {
                return BeaconProximity.ProximityLevel.Near;
            }
            else {
                return BeaconProximity.ProximityLevel.Far;
            }
        }

        // Example: reference -60, rssi -70 and txpower -59 give heat 10 and pathLoss -18. With the
        // default thresholds 53, 73 and 99, 10 <= 35, so the result is Immediate. A heat above
        // th[2] + pathLoss, or missing thresholds, gives Unknown.
        int heat = rssiOnFrontOfImp - rssi;
        int pathLoss = getPathLossOffset(rssiOnFrontOfImp, txpower);

        // The table JSON is parsed again on every estimate call.
        JSONObject obj = getDeviceProfile();
        int[] th = parseThresholds(obj);
        if (th != null) {
            if (heat <= th[0] + pathLoss) {
                return BeaconProximity.ProximityLevel.Immediate;
            }
            else if (heat <= th[1] + pathLoss) {
                return BeaconProximity.ProximityLevel.Near;
            }
            else if (heat <= th[2] + pathLoss) {
                return BeaconProximity.ProximityLevel.Far;
            }
        }
        return BeaconProximity.ProximityLevel.Unknown;
    }

	/**
	 * Returns the pathloss object of the first entry whose central value equals "a:" plus
	 * Build.MODEL, ignoring case. If no entry matches or parsing fails, it falls back to I=53,
	 * N=73, F=99. It returns null only if that fallback also fails to parse.
	 */
	private static JSONObject getDeviceProfile() {
		JSONObject table=null;
		final String deviceModel=String.format("a:%s", Build.MODEL);
		try {
			final JSONArray entries=(new JSONObject(pathLossTableJson)).getJSONArray("Table");
			final int n=entries.length();
			for(int i=0;i<n;++i) {
				final JSONObject t=entries.getJSONObject(i);
				if(deviceModel.equalsIgnoreCase(t.getString("central")))
					return t.getJSONObject("pathloss");
			}
		} catch (JSONException e) {
		}

		// default thresholds used when no model matches
		try {
			table=(new JSONObject("{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}")).getJSONObject("pathloss");
		} catch (JSONException e1) {
		}
		return table;
	}
    /**
     * Puts I, N and F into indexes 0 to 2. A missing or non-integer key returns null, which leads
     * estimate to return Unknown.
     */
    private static int[] parseThresholds(JSONObject json) {
        if (json == null) {
        	return null;
        }
        int[] ret = { Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE,
                Byte.MIN_VALUE };

        try {
            ret[0] = json.getInt("I");
            ret[1] = json.getInt("N");
            ret[2] = json.getInt("F");
        } catch (JSONException e) {
            return null;
        }

        return ret;
    }

    public static void storeRssi(BluetoothDevice device, byte rssi) {
        String baseMacAddr = device.getAddress().toUpperCase();
        // The alternate key is the address with its first octet ORed with 0xC0. For example,
        // 12:34:... becomes D2:34:... Because the result is always at least 0xC0, toHexString
        // always yields two digits. replaceFirst swaps only the first octet.
        String secondaryMac = baseMacAddr.replaceFirst("[0-9A-F]{2}",
                Integer.toHexString(
                        (((byte) Integer.parseInt(baseMacAddr.split(":")[0], 16) | 0xC0)) & 0xff)
                        .toUpperCase()).toUpperCase();
        // The same reference is stored under both addresses, so estimate finds it for either form
        // of the device address.
        deviceRssi.put(baseMacAddr, rssi);
        deviceRssi.put(secondaryMac, rssi);
    }

}
