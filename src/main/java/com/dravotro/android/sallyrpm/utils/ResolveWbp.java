package com.dravotro.android.sallyrpm.utils;

import android.content.Context;
import android.util.Log;

import com.example.bluetoothlibrary.BluetoothLeClass;
import com.example.bluetoothlibrary.Config;
import com.example.bluetoothlibrary.entity.SycnBp;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads what the blood pressure cuffs send and reports it to the listeners.
 * <p>
 * BLT_WBP cuff, frames on characteristic fbb1 of service fbb0. The maker's layout is not known
 * here; this is the layout this class reads (and the tests' cuff sends):
 * <pre>
 *   0xAA, type, n, payload (n bytes), check      check = low byte of type + n + payload bytes
 *   type 0x01 cuff pressure while inflating: pressure mmHg (uint16 LE)      -> onMeasurementBp
 *   type 0x02 result: systolic, diastolic (uint16 LE each), pulse (uint8),
 *             flags (bit 0: guest mode)                                      -> onMeasurementfin
 *   type 0x03 error: code (uint8, 0 = no error)                             -> onErroer("code")
 *   type 0x04 state: battery % (uint8), device state (uint8),
 *             version major, minor (uint8 each)                              -> onState
 * </pre>
 * Several frames may come in one notification. A frame with another start byte, a length past
 * the end or a wrong check ends the reading; unknown types are skipped. Each result and error
 * frame asks for an answer: the app writes 0xAA, 0x80 | type, 0, check to fbb2 through
 * BluetoothLeClass (e.g. AA 82 00 82 after a result).
 * <p>
 * AL_WBP cuff, standard Blood Pressure (0x1810) and Battery (0x180F) services; what a value is
 * is told by its bytes:
 * <pre>
 *   1 byte: battery level % (0x2A19)                                         -> onState
 *   0xA0, user id, confirm, code: the cuff's connect request, on its command characteristic
 *         (a measurement's flags never have bits 5-7 set). Config.code becomes the code as two
 *         hex digits, Config.isGuestMode is user id 0xFF; then onConnectStatus(user id,
 *         confirm), whose answer ViewTest writes.
 *   Blood Pressure Measurement (0x2A35): flags (bit 0 kPa, bit 1 time stamp, bit 2 pulse rate,
 *         bit 3 user id, bit 4 measurement status), systolic, diastolic, mean arterial
 *         pressure (IEEE-11073 SFLOAT each), [time stamp: year uint16 LE, month, day, hours,
 *         minutes, seconds], [pulse rate SFLOAT], [user id uint8], [status uint16]
 *         -> onTime, onUser, onDataFormat (the frame as hex, the reading as text, each value as
 *         sent and in whole mmHg or beats), onMeasurementfin (kPa turned into mmHg and rounded;
 *         no pulse rate gives 0; user id 0xFF is a guest)
 *   Intermediate Cuff Pressure (0x2A36): the same with diastolic and mean NaN -> onRealTime
 * </pre>
 */
public class ResolveWbp {
    private static final String TAG = "ResolveWbp";

    static final int FRAME_START = 0xAA;
    static final int TYPE_PRESSURE = 0x01;
    static final int TYPE_RESULT = 0x02;
    static final int TYPE_ERROR = 0x03;
    static final int TYPE_STATE = 0x04;
    static final int ALI_CONNECT_REQUEST = 0xA0;
    static final float MMHG_PER_KPA = 7.500617f;

    private com.example.bluetoothlibrary.Impl.ResolveWbp.OnWBPDataListener onWBPDataListener;
    private final ArrayList<OnWBPBAliDataListener> aliDataListeners = new ArrayList<>();

    /**
     * Every event reaches the app's listeners; each method does nothing unless implemented.
     */
    public interface OnWBPBAliDataListener {
        default void onConnectStatus(int useId, int confirm) {
        }

        default void onDataFormat(String oldData, String newData, String sys_aliValue, String sys_value,
                                  String dia_aliValue, String dia_int_value, String heart_rateValue, String hr) {
        }

        default void onSycnBp(ArrayList<SycnBp> sycnBps) {
        }

        default void onMeasurementBp(int pressure) {
        }

        default void onMeasurementfin(int sys, int dia, int pulse, Boolean isGuest) {
        }

        default void onState(int battery, String bleState, String version, String devState) {
        }

        default void onErroer(Object error) {
        }

        default void onRealTime(int pressure) {
        }

        default void onTime(String time) {
        }

        default void onUser(int userId) {
        }
    }

    /**
     * The BLT_WBP cuff's events also go to this listener of the maker's interface.
     */
    public void setOnWBPDataListener(com.example.bluetoothlibrary.Impl.ResolveWbp.OnWBPDataListener listener) {
        onWBPDataListener = listener;
    }

    /**
     * Adds a listener: every listener given gets each event (ViewTest gives its handshake
     * listener and a ViewTestBpListener).
     */
    public void setOnWBPBAliDataListener(OnWBPBAliDataListener listener) {
        aliDataListeners.add(listener);
    }

    /**
     * Reads the BLT_WBP cuff's frames and answers through ble where a frame asks for it.
     */
    public void resolveBPData2(byte[] data, BluetoothLeClass ble, Context context) {
        if (data == null) {
            return;
        }
        int start = 0;
        while (start + 4 <= data.length) {
            if ((data[start] & 0xFF) != FRAME_START) {
                Log.e(TAG, "not a frame: " + hex(data));
                return;
            }
            int type = data[start + 1] & 0xFF;
            int n = data[start + 2] & 0xFF;
            int checkAt = start + 3 + n;
            if (checkAt >= data.length || (data[checkAt] & 0xFF) != checksum(data, start + 1, checkAt)) {
                Log.e(TAG, "broken frame: " + hex(data));
                return;
            }
            int p = start + 3;
            if (type == TYPE_PRESSURE && n >= 2) {
                int pressure = uint16(data, p);
                if (onWBPDataListener != null) {
                    onWBPDataListener.onMeasurementBp(pressure);
                }
                for (OnWBPBAliDataListener listener : aliDataListeners) {
                    listener.onMeasurementBp(pressure);
                }
            } else if (type == TYPE_RESULT && n >= 6) {
                int sys = uint16(data, p);
                int dia = uint16(data, p + 2);
                int pulse = data[p + 4] & 0xFF;
                boolean guest = (data[p + 5] & 0x01) != 0;
                Config config = configOf(context);
                if (config != null) {
                    config.isGuestMode = guest;
                }
                if (ble != null) {
                    ble.writeCharacteristic(frame(0x80 | type));
                }
                if (onWBPDataListener != null) {
                    onWBPDataListener.onMeasurementfin(sys, dia, pulse, guest);
                }
                for (OnWBPBAliDataListener listener : aliDataListeners) {
                    listener.onMeasurementfin(sys, dia, pulse, guest);
                }
            } else if (type == TYPE_ERROR && n >= 1) {
                String error = String.valueOf(data[p] & 0xFF);
                if (ble != null) {
                    ble.writeCharacteristic(frame(0x80 | type));
                }
                if (onWBPDataListener != null) {
                    onWBPDataListener.onErroer(error);
                }
                for (OnWBPBAliDataListener listener : aliDataListeners) {
                    listener.onErroer(error);
                }
            } else if (type == TYPE_STATE && n >= 4) {
                int battery = data[p] & 0xFF;
                String devState = String.valueOf(data[p + 1] & 0xFF);
                String version = (data[p + 2] & 0xFF) + "." + (data[p + 3] & 0xFF);
                if (onWBPDataListener != null) {
                    onWBPDataListener.onState(battery, "connected", version, devState);
                }
                for (OnWBPBAliDataListener listener : aliDataListeners) {
                    listener.onState(battery, "connected", version, devState);
                }
            }
            start = checkAt + 1;
        }
    }

    /**
     * Reads a value of the AL_WBP cuff's Blood Pressure and Battery services.
     */
    public void resolveALiBPData(byte[] data, Context context) {
        if (data == null || data.length == 0) {
            return;
        }
        if (data.length == 1) {
            int battery = data[0] & 0xFF;
            for (OnWBPBAliDataListener listener : aliDataListeners) {
                listener.onState(battery, "connected", "", "");
            }
            return;
        }
        int flags = data[0] & 0xFF;
        if (flags == ALI_CONNECT_REQUEST) {
            if (data.length < 4) {
                return;
            }
            int userId = data[1] & 0xFF;
            int confirm = data[2] & 0xFF;
            Config config = configOf(context);
            if (config != null) {
                config.code = String.format(Locale.US, "%02X", data[3] & 0xFF);
                config.isGuestMode = userId == 0xFF;
            }
            for (OnWBPBAliDataListener listener : aliDataListeners) {
                listener.onConnectStatus(userId, confirm);
            }
            return;
        }
        if ((flags & 0xE0) != 0 || data.length < measurementLength(flags)) {
            Log.e(TAG, "not a measurement: " + hex(data));
            return;
        }
        boolean kPa = (flags & 0x01) != 0;
        float sysSent = sfloat(data, 1);
        float diaSent = sfloat(data, 3);
        int sys = toMmHg(sysSent, kPa);
        if (Float.isNaN(diaSent)) {
            for (OnWBPBAliDataListener listener : aliDataListeners) {
                listener.onRealTime(sys);
            }
            return;
        }
        int dia = toMmHg(diaSent, kPa);
        int mean = toMmHg(sfloat(data, 5), kPa);
        int at = 7;
        String time = null;
        if ((flags & 0x02) != 0) {
            time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", uint16(data, at),
                    data[at + 2] & 0xFF, data[at + 3] & 0xFF, data[at + 4] & 0xFF, data[at + 5] & 0xFF,
                    data[at + 6] & 0xFF);
            at += 7;
        }
        String pulseSent = "";
        int pulse = 0;
        if ((flags & 0x04) != 0) {
            float pulseValue = sfloat(data, at);
            pulseSent = String.valueOf(pulseValue);
            pulse = Float.isNaN(pulseValue) ? 0 : Math.round(pulseValue);
            at += 2;
        }
        int userId = -1;
        if ((flags & 0x08) != 0) {
            userId = data[at] & 0xFF;
        }
        boolean guest = userId == 0xFF;
        String reading = String.format(Locale.US, "%d/%d mmHg, mean %d mmHg, pulse %d", sys, dia, mean, pulse);
        for (OnWBPBAliDataListener listener : aliDataListeners) {
            if (time != null) {
                listener.onTime(time);
            }
            if (userId != -1) {
                listener.onUser(userId);
            }
            listener.onDataFormat(hex(data), reading, String.valueOf(sysSent), String.valueOf(sys),
                    String.valueOf(diaSent), String.valueOf(dia), pulseSent, String.valueOf(pulse));
            listener.onMeasurementfin(sys, dia, pulse, guest);
        }
    }

    /**
     * A BLT_WBP frame of this type and payload: 0xAA, type, n, payload, check.
     */
    public static byte[] frame(int type, int... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) FRAME_START;
        frame[1] = (byte) type;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) checksum(frame, 1, frame.length - 1);
        return frame;
    }

    /**
     * Low byte of the sum of data[from] up to, not including, data[to].
     */
    static int checksum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    /**
     * Unsigned 16-bit little-endian value at offset.
     */
    static int uint16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * IEEE-11073 16-bit SFLOAT at offset (little-endian): a signed 4-bit exponent of ten over a
     * signed 12-bit mantissa. NaN, NRes and the reserved value give NaN; +INF and -INF give
     * infinities.
     */
    public static float sfloat(byte[] data, int offset) {
        int raw = uint16(data, offset);
        switch (raw) {
            case 0x07FF:
            case 0x0800:
            case 0x0801:
                return Float.NaN;
            case 0x07FE:
                return Float.POSITIVE_INFINITY;
            case 0x0802:
                return Float.NEGATIVE_INFINITY;
        }
        int mantissa = raw & 0x0FFF;
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        int exponent = raw >> 12;
        if (exponent >= 0x8) {
            exponent -= 0x10;
        }
        return (float) (mantissa * Math.pow(10, exponent));
    }

    /**
     * The pressure in whole mmHg; kPa values are converted first. NaN gives 0.
     */
    public static int toMmHg(float value, boolean kPa) {
        if (Float.isNaN(value)) {
            return 0;
        }
        return Math.round(kPa ? value * MMHG_PER_KPA : value);
    }

    /**
     * Bytes a Blood Pressure Measurement with these flags needs.
     */
    static int measurementLength(int flags) {
        int length = 7;
        if ((flags & 0x02) != 0) {
            length += 7;
        }
        if ((flags & 0x04) != 0) {
            length += 2;
        }
        if ((flags & 0x08) != 0) {
            length += 1;
        }
        if ((flags & 0x10) != 0) {
            length += 2;
        }
        return length;
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(String.format(Locale.US, "%02X", b));
        }
        return text.toString();
    }

    private static Config configOf(Context context) {
        Context app = context.getApplicationContext();
        return app instanceof Config ? (Config) app : null;
    }
}
