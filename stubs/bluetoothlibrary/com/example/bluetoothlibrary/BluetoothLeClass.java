// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): the Bluetooth LE driver.
package com.example.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.example.bluetoothlibrary.entity.ConnectBleServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Scans, connects and talks GATT through Android's Bluetooth LE API, and hands what happens to
 * the listeners the app sets.
 * <p>
 * Advertisement the scan reads (the maker's layout is not known here; this is the stand-in's):
 * a Manufacturer Specific Data structure (AD type 0xFF) in the scan record,
 * <pre>
 *   length, 0xFF, company id (2 bytes, little-endian, 0xFFFF), model code (1 byte),
 *   protocol version (1 byte, in tenths: 0x0A = 1.0), serial number (the rest, ASCII)
 * </pre>
 * Model codes: 1 WT1, 2 WT2, 3 WT3, 48 M70C, 51 WBP202, 57 WBP204, 70 WF100, 71 WF200.
 * A device without such a structure is not reported.
 * <p>
 * GATT operations run one at a time, as Android allows: the next starts when the previous one's
 * callback has come (or it could not start). Notifications and reads both reach
 * OnDataAvailableListener.onCharacteristicRead. writeCharacteristic(byte[]) writes to the cuff's
 * command characteristic: the ConnectBleServiceInfo's charateUUID when updates were switched on
 * with one, otherwise the last writable characteristic whose updates were switched on.
 * <p>
 * How a test plays a cuff with Robolectric's shadows: switch the adapter on
 * (shadowOf(adapter).setEnabled(true)); after scanLeDevice(true) take
 * shadowOf(adapter).getSingleLeScanCallback() and call onLeScan(device, rssi, record) with
 * device = adapter.getRemoteDevice(mac) named by shadowOf(device).setName("BLT_WBP") and the
 * record above, e.g. 02 01 06 0E FF FF FF 33 0A "WBP000001". setBLEService(mac) then calls
 * device.connectGatt (for the same device again only gatt.connect(), which the shadow answers at
 * once with a connection): take the last of shadowOf(device).getBluetoothGatts(), give it the cuff's
 * services (shadowOf(gatt).addDiscoverableService; characteristics that notify carry a 0x2902
 * descriptor) and call shadowOf(gatt).notifyConnection(mac): onConnect follows, then
 * discoverServices and onServiceDiscover. A characteristic with PROPERTY_READ must hold a value:
 * the shadow answers no read of a null value, and the operations after it would wait. The cuff
 * sends by calling shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic,
 * bytes) (or setValue and the two-argument form); what the app wrote last is
 * shadowOf(gatt).getLatestWrittenBytes(). The cuffs' frames are written down in the app's
 * utils.ResolveWbp.
 */
public class BluetoothLeClass {
    private static final String TAG = "BluetoothLeClass";

    /**
     * The data characteristic of the maker's thermometers and oximeter.
     */
    public static UUID GetCharacteristicID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAKER_COMPANY_ID = 0xFFFF;

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCallback mGattCallback;
    private boolean mScanning = false;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    private final LinkedList<GattOp> mGattOps = new LinkedList<>();
    private boolean mOpRunning = false;

    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;
    private OnsetDevicePreipheral mOnsetDevicePreipheral;

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface OnsetDevicePreipheral {
        void setDevicePreipheral(BluetoothDevice device, int model, String sn, float protocolVer);
    }

    private interface GattOp {
        boolean start();
    }

    public BluetoothLeClass(Context context) {
        mContext = context;
    }

    public void setOnConnectListener(OnConnectListener listener) {
        mOnConnectListener = listener;
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        mOnDisconnectListener = listener;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener listener) {
        mOnServiceDiscoverListener = listener;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener listener) {
        mOnDataAvailableListener = listener;
    }

    public void setOnsetDevicePreipheral(OnsetDevicePreipheral listener) {
        mOnsetDevicePreipheral = listener;
    }

    /**
     * Builds the GATT callback that turns Android's events into the listeners' calls.
     */
    public void setBluetoothGattCallback() {
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "connected to " + gatt.getDevice().getAddress());
                    if (mOnConnectListener != null) {
                        mOnConnectListener.onConnect(gatt);
                    }
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "disconnected from " + gatt.getDevice().getAddress());
                    clearOps();
                    if (mOnDisconnectListener != null) {
                        mOnDisconnectListener.onDisconnect(gatt);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                    mOnServiceDiscoverListener.onServiceDiscover(gatt);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic);
                }
                opDone();
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                characteristic.setValue(value);
                onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                characteristic.setValue(value);
                onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
                }
                opDone();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                opDone();
            }
        };
    }

    /**
     * Finds the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanRecord == null || mOnsetDevicePreipheral == null) {
                return;
            }
            int i = 0;
            while (i < scanRecord.length) {
                int length = scanRecord[i] & 0xFF;
                if (length == 0 || i + length >= scanRecord.length) {
                    return;
                }
                int type = scanRecord[i + 1] & 0xFF;
                if (type == 0xFF && length >= 6
                        && ((scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8)) == MAKER_COMPANY_ID) {
                    int model = scanRecord[i + 4] & 0xFF;
                    float protocolVer = (scanRecord[i + 5] & 0xFF) / 10f;
                    String sn = new String(scanRecord, i + 6, length - 5, StandardCharsets.US_ASCII);
                    mOnsetDevicePreipheral.setDevicePreipheral(device, model, sn, protocolVer);
                    return;
                }
                i += length + 1;
            }
        }
    };

    /**
     * Starts (true) or stops (false) the LE scan; a found device goes to OnsetDevicePreipheral.
     */
    public void scanLeDevice(boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (enable) {
            if (!mScanning) {
                mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Stops the scan and connects to the device with this MAC address: the same device's link is
     * connected again, another device's replaces it.
     */
    public boolean setBLEService(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        scanLeDevice(false);
        if (mBluetoothGatt != null) {
            if (address.equals(mBluetoothGatt.getDevice().getAddress())) {
                return mBluetoothGatt.connect();
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        clearOps();
        mWriteCharacteristic = null;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        clearOps();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        queueOp(new GattOp() {
            @Override
            public boolean start() {
                return mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(characteristic);
            }
        });
    }

    /**
     * Writes the characteristic's value as it is now.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        queueWrite(characteristic, characteristic.getValue());
    }

    /**
     * Writes these bytes to the cuff's command characteristic; false when there is none.
     */
    public boolean writeCharacteristic(byte[] value) {
        if (mWriteCharacteristic == null) {
            Log.e(TAG, "no command characteristic to write to");
            return false;
        }
        queueWrite(mWriteCharacteristic, value);
        return true;
    }

    /**
     * Switches the characteristic's updates on or off: indications when it only indicates,
     * notifications otherwise. A writable characteristic becomes the command characteristic.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        int properties = characteristic.getProperties();
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
            mWriteCharacteristic = characteristic;
        }
        enableUpdates(characteristic, enabled, value);
    }

    /**
     * Switches the characteristic's updates on or off with the cuff's descriptor value, and takes
     * the cuff's command characteristic from the same service.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled,
                                              ConnectBleServiceInfo info) {
        BluetoothGattService service = characteristic.getService();
        if (service != null && info.getCharateUUID() != null) {
            BluetoothGattCharacteristic command = service.getCharacteristic(UUID.fromString(info.getCharateUUID()));
            if (command != null) {
                mWriteCharacteristic = command;
            }
        }
        byte[] value = info.getConectModel() != null
                ? info.getConectModel() : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        enableUpdates(characteristic, enabled, value);
    }

    private void enableUpdates(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value) {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return;
        }
        final byte[] descriptorValue = enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        queueOp(new GattOp() {
            @Override
            public boolean start() {
                if (mBluetoothGatt == null) {
                    return false;
                }
                descriptor.setValue(descriptorValue);
                return mBluetoothGatt.writeDescriptor(descriptor);
            }
        });
    }

    private void queueWrite(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        queueOp(new GattOp() {
            @Override
            public boolean start() {
                if (mBluetoothGatt == null) {
                    return false;
                }
                characteristic.setValue(value);
                return mBluetoothGatt.writeCharacteristic(characteristic);
            }
        });
    }

    private void queueOp(GattOp op) {
        synchronized (mGattOps) {
            mGattOps.add(op);
        }
        runNextOp();
    }

    private void runNextOp() {
        GattOp op;
        synchronized (mGattOps) {
            if (mOpRunning || mGattOps.isEmpty()) {
                return;
            }
            op = mGattOps.poll();
            mOpRunning = true;
        }
        if (!op.start()) {
            opDone();
        }
    }

    private void opDone() {
        synchronized (mGattOps) {
            mOpRunning = false;
        }
        runNextOp();
    }

    private void clearOps() {
        synchronized (mGattOps) {
            mGattOps.clear();
            mOpRunning = false;
        }
    }
}
