/*
 * Hosts five tabbed screens under a custom tab bar and manages two Bluetooth links: a classic
 * speaker, tracked through ACL broadcasts and an A2DP profile check, and a BLE vibrator, found by
 * a timed LE scan and then reached through the bound RBLService. Startup runs onCreate, then
 * detectDeviceConnect, then setupTimer, then the handler, then processDeviceScan. That scan picks
 * a device and calls setupRBLService, after which GATT broadcasts reach mGattUpdateReceiver. That
 * receiver stores the TX characteristic that writeCmd needs. Connection state lives in
 * isVibeConnected and isSpeakerConnected, and every change is also pushed to
 * LogicCenter.connectActivity.
 */
package com.oblato.silentcallclock;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.oblato.ble.RBLService;
import com.oblato.entity.TabEntity;
import com.oblato.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import rx.functions.Action1;

/**
 * Registers itself as LogicCenter.rootActivity in onCreate. Its public getters, scan method and
 * write methods are the entry points that the rest of the program can reach through that
 * reference.
 */
public class RootActivity extends TabActivity {
    /**
     * Values stored in isVibeConnected and sent to vibratorConnected. DISABLED is set while a scan
     * runs, CONNECTED once GATT services are discovered, and ERROR after a disconnect or a scan
     * that found nothing.
     */
    public static final int CONNECT_STATE_ERROR = 0;
    public static final int CONNECT_STATE_DISABLED = 1;
    public static final int CONNECT_STATE_CONNECTED = 2;
    public static final int CONNECT_STATE_UNCONNECTED = 3;

    private TabHost tabHost;
    private Context mContext = this;

    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * The index order here must match both icon arrays and the tab order in initTabHost, because
     * the tab bar's position is passed straight to tabHost.setCurrentTab.
     */
    private String[] titles = {"Connect", "Alarm", "Timer", "Clock", "Setting"};

    private int[] mIconUnselectIds = {
        R.drawable.ic_tab_connect_normal, R.drawable.ic_tab_alarm_normal, R.drawable
        .ic_tab_timer_normal, R.drawable.ic_tab_clock_normal, R.drawable.ic_tab_setting_normal
    };
    /**
     * For Connect and Clock the selected id equals the unselected one, so the Connect tab's
     * selected icon is instead set by hand in the tab listener.
     */
    private int[] mIconSelectIds = {
        R.drawable.ic_tab_connect_normal, R.drawable.ic_tab_alarm_selected, R.drawable
        .ic_tab_timer_selected, R.drawable.ic_tab_clock_normal, R.drawable.ic_tab_setting_selected
    };
    private CommonTabLayout tabLayout;

    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, a case that
     * detectDeviceConnect checks before using it.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device = null;

    private RBLService mBluetoothLeService;
    /**
     * Keyed by characteristic UUID and filled only by getGattService with the TX characteristic.
     * Until GATT services are discovered, writeCmd finds nothing here and sends nothing.
     */
    private Map<UUID, BluetoothGattCharacteristic> map = new HashMap<UUID, BluetoothGattCharacteristic>();
    private ServiceConnection mServiceConnection;
    /**
     * Holds one of the CONNECT_STATE_* values, CONNECT_STATE_ERROR at first.
     */
    private int isVibeConnected = CONNECT_STATE_ERROR;

    /**
     * The LE scan runs this long on its own thread, and processDeviceScan checks results 500 ms
     * later, so the scan has already stopped when the first device is chosen.
     */
    private static final long SCAN_PERIOD = 6000;

    /**
     * Becomes true only when the startup handler fires. onResume rescans only after that, so the
     * resume that follows onCreate does not start a second scan alongside the one from setupTimer.
     */
    private boolean isDetected = false;

    private static final String TAG = ConnectActivity.class.getSimpleName();

    /**
     * Written on the UI thread by the scan callback and read on the scan Timer's thread, hence the
     * synchronized wrapper. It is cleared at the start of every scan.
     */
    public static List<BluetoothDevice> mDevices = Collections.synchronizedList(
        new ArrayList<BluetoothDevice>());
    private Timer scanTimer;

    /**
     * Set by the ACL receiver and by the A2DP proxy check in detectDeviceConnect.
     */
    private boolean isSpeakerConnected = false;

    /**
     * Request codes that onRequestPermissionsResult matches to tell the location reply from the
     * camera reply.
     */
    private final int REQUEST_FINE_LOCATION = 1;
    private final int REQUEST_FINE_CAMERA = 2;

    /**
     * On API 23 and above, asks for coarse location and for camera separately, each only if not
     * yet granted. A rationale is only logged, never shown. A granted location reply starts a scan
     * through onRequestPermissionsResult.
     */
    private void mayRequestLocation() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, android
                .Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest
                    .permission.ACCESS_COARSE_LOCATION)) {
                    Log.e(TAG, "ble need");
                }
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                    .ACCESS_COARSE_LOCATION}, REQUEST_FINE_LOCATION);
            }
            permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest
                .permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest
                    .permission.CAMERA)) {
                    Log.e(TAG, "ble need");
                }
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                    .CAMERA}, REQUEST_FINE_CAMERA);
            }
        }
    }

    /**
     * The two switches are independent. Only a granted location request leads to action, which is
     * starting a BLE scan. The camera reply is accepted without any effect.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[]
        permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "can start scan");
                    processDeviceScan();
                }
                break;
            default:
                break;
        }

        switch (requestCode) {
            case REQUEST_FINE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                break;
            default:
                break;
        }
    }

    public boolean getSpeakerConn() {
        return isSpeakerConnected;
    }

    public int getVibratorConn() {
        return isVibeConnected;
    }


    /**
     * True if either link is up: the speaker over classic Bluetooth, or the vibrator in the
     * CONNECTED state.
     */
    public boolean isDeviceConn() {
        return isSpeakerConnected || (isVibeConnected == CONNECT_STATE_CONNECTED);
    }

    /**
     * Stores the TX characteristic for later writes, then turns on notifications for the RX
     * characteristic and reads it once. A null service returns before map is touched, so writes
     * stay no-ops.
     */
    private void getGattService(BluetoothGattService gattService) {
        if (gattService == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(RBLService
            .UUID_BLE_SHIELD_TX);
        map.put(characteristic.getUuid(), characteristic);

        BluetoothGattCharacteristic characteristicRx = gattService.getCharacteristic(RBLService
            .UUID_BLE_SHIELD_RX);
        mBluetoothLeService.setCharacteristicNotification(characteristicRx, true);
        mBluetoothLeService.readCharacteristic(characteristicRx);
    }

    /**
     * The action strings must match those that RBLService broadcasts. The receiver is registered
     * in onResume and unregistered in onStop. GATT_CONNECTED alone does not mark the vibrator
     * connected, because the TX characteristic only exists after service discovery.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                isVibeConnected = CONNECT_STATE_ERROR;
                Log.e(TAG, "ACTION_GATT_DISCONNECTED");
                LogicCenter.connectActivity.vibratorConnected(CONNECT_STATE_ERROR);
            } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.e(TAG, "ACTION_GATT_CONNECTED");

            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                // Characteristics are stored before the state turns CONNECTED, so any write made
                // once the state reads CONNECTED finds TX in map.
                getGattService(mBluetoothLeService.getSupportedGattService());
                isVibeConnected = CONNECT_STATE_CONNECTED;
                LogicCenter.connectActivity.vibratorConnected(isVibeConnected);
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e(TAG, "ACTION_DATA_AVAILABLE");

            }
        }
    };

    /**
     * Runs on a Bluetooth binder thread, so the filtering is posted to the UI thread. A device is
     * accepted only by one of four exact, case-sensitive names. indexOf relies on
     * BluetoothDevice.equals, which compares addresses, so repeated advertisements from one device
     * add it only once.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter
        .LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (device != null && device.getName() != null && (device
                        .getName().equals("Realte") || device.getName().equals("Realtek") || device
                        .getName().equals("RealTek") || device.getName().equals("AlarmDock " +
                        "Vibe"))) {
                        Log.e(TAG, "found one");
                        int index = mDevices.indexOf(device);
                        if (index == -1) {
                            mDevices.add(device);
                        }
                    }
                }
            });
        }
    };

    /**
     * Handles the classic Bluetooth actions registered in startListener, and only for devices
     * whose name matches one of two names ignoring case. Any matched action other than
     * ACL_CONNECTED sets isSpeakerConnected to false. For example, an ACTION_FOUND or a bond-state
     * change for the dock reports it as not connected. The raw action is then forwarded to
     * connectActivity on the UI thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice remoteDevice = intent.getParcelableExtra
                (BluetoothDevice.EXTRA_DEVICE);

            if (remoteDevice != null && remoteDevice.getName() != null && (remoteDevice.getName()
                .equalsIgnoreCase("AcTek") || remoteDevice.getName().equalsIgnoreCase
                ("AlarmDock Sound"))) {
                isSpeakerConnected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogicCenter.connectActivity.updateSpeakerConnectState(action);
                    }
                });
            }
        }
    };

    /**
     * The four actions must match the strings compared in mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Rescans only when the vibrator is in ERROR and the startup detection has finished. A
     * vibrator that is connected, or a scan that is running (DISABLED), is left alone.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isVibeConnected == CONNECT_STATE_ERROR && isDetected) {
            processDeviceScan();
        }

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Disconnects and then closes the GATT link before System.exit ends the whole process, so the
     * background timers and the scan thread end with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        System.exit(0);
    }

    /**
     * Called from the scan Timer's thread with the first device found. Binding with
     * BIND_AUTO_CREATE starts RBLService if needed. When the binder arrives, the service is
     * initialized and asked to connect to the device's address. From then on, progress arrives
     * only as broadcasts to mGattUpdateReceiver.
     */
    public void setupRBLService(final BluetoothDevice device) {
        this.device = device;
        // A rescan binds anew, so the previous binding is let go first.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((RBLService.LocalBinder) service).getService();
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }

                // Automatically connects to the device upon successful start-up initialization.
                Log.w(TAG, "mBluetoothLeService.connect(device.getAddress())");
                mBluetoothLeService.connect(device.getAddress());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Dropping the reference marks the service as gone. A later setupRBLService binds
                // again and sets it anew.
                mBluetoothLeService = null;
            }
        };

        Intent gattServiceIntent = new Intent(this, RBLService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the device list, reports DISABLED, and starts a 6000 ms scan. After 6500 ms the timer
     * task connects to mDevices.get(0), the first device to advertise. For example, if two docks
     * are found, only the earlier one is used. An empty list reports ERROR instead.
     */
    public void processDeviceScan() {
        mDevices.clear();
        isVibeConnected = CONNECT_STATE_DISABLED;
        LogicCenter.connectActivity.vibratorConnected(CONNECT_STATE_DISABLED);
        scanLeDevice();

        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mDevices.size() > 0) {
                    setupRBLService(mDevices.get(0));
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isVibeConnected = CONNECT_STATE_ERROR;
                            LogicCenter.connectActivity.vibratorConnected
                                (CONNECT_STATE_ERROR);

                            // The Timer holds one task, which has already run, so cancelling it
                            // only ends the Timer's thread. It is needed because the Timer is not
                            // a daemon.
                            scanTimer.cancel();
                        }
                    });

                }

            }
        }, SCAN_PERIOD + 500);
    }

    Dialog dialog;

    /**
     * Keeps the dialog in the field. The key listener consumes HOME and SEARCH. Every other key,
     * BACK included, gets default handling, so BACK can still dismiss the dialog.
     */
    public void showRoundProcessDialog(Context mContext, int layout) {
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        dialog = new AlertDialog.Builder(mContext).create();
        dialog.setOnKeyListener(keyListener);
        dialog.show();
        // Calling setContentView after show() replaces the layout of the whole dialog window
        dialog.setContentView(layout);
    }

    /**
     * The scan stops on a fresh thread after sleeping SCAN_PERIOD, so the UI thread is not
     * blocked. If the thread is interrupted, the stack trace is printed and the scan stops at
     * once.
     */
    private void scanLeDevice() {
        new Thread() {

            @Override
            public void run() {

                bluetoothAdapter.startLeScan(mLeScanCallback);

                try {
                    Thread.sleep(SCAN_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }.start();
    }

    /**
     * Builds a five-byte frame. The int casts keep only the low 8 bits, so txt = 300 is sent as 44
     * (300 − 256). It differs from writeCmdEnd only in the final byte, 0x01 here and 0x00 there.
     */
    public void writeCmdBegin(int txt, int vibration) {
        byte[] buf = new byte[]{(byte) 0xFE, (byte) 0x3, (byte) txt, (byte) vibration, (byte)
            0x01};
        writeCmd(buf);
    }

    public void writeCmdEnd(int txt, int vibration) {

        byte[] buf = new byte[]{(byte) 0xFE, (byte) 0x3, (byte) txt, (byte) vibration, (byte)
            0x0};
        writeCmd(buf);
    }

    /**
     * Does nothing until getGattService has put the TX characteristic in map. Once it is there,
     * the frame becomes the characteristic's value and RBLService writes it.
     */
    private void writeCmd(byte[] buf) {
        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
        if (characteristic != null) {

            characteristic.setValue(buf);
            mBluetoothLeService.writeCharacteristic(characteristic);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_root);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LogicCenter.rootActivity = this;
        LogicCenter.getInstance().setActiveActivity(this);
        LogicCenter.getInstance().init(this, (AlarmManager) getSystemService(Context.ALARM_SERVICE));

        for (int i = 0; i < titles.length; i++) {

            tabEntities.add(new TabEntity(titles[i], mIconSelectIds[i], mIconUnselectIds[i]));
        }

        int index = (Integer) SharedPreferencesUtils.getParam(this, "setting_selected", 5);

        // The request is asynchronous. The permission result is only logged, and scanning is not
        // held back for it.
        checkPermision();

        // The tab host must exist before initTabLayout, because the tab listener calls
        // tabHost.setCurrentTab.
        initTabHost();
        initTabLayout();

        startListener();
        // Every branch with a non-null adapter ends in setupTimer, which leads to the first BLE
        // scan.
        detectDeviceConnect();


        // Listens for the custom clock-screen action and returns the UI to the Connect tab.
        MyBroadcastReceiver r = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("oblato.action.clockscreen");

        registerReceiver(r, filter);
    }

    /**
     * RxPermissions emits one Boolean for the combined request, true only if all three permissions
     * were granted. Both branches only log the result.
     */
    private void checkPermision() {
        RxPermissions rxPermissions = RxPermissions.getInstance(this);
        rxPermissions
            .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (aBoolean) {
                        Log.i("permissions", "btn_more_sametime：" + aBoolean);
                    } else {
                        Log.i("permissions", "btn_more_sametime：" + aBoolean);
                    }
                }
            });
    }

    /**
     * If the adapter is on and any of the A2DP, headset or health profiles is connected, an A2DP
     * proxy lists the connected devices, and the speaker is marked connected if one of them
     * matches the dock names. For example, with a plain headset connected, no device matches, so
     * DISCONNECTED is reported. All outcomes then call setupTimer. A null adapter does nothing, so
     * no scan follows.
     */
    public void detectDeviceConnect() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                int a2dp = bluetoothAdapter.getProfileConnectionState(android.bluetooth
                    .BluetoothProfile
                    .A2DP);
                int headset = bluetoothAdapter.getProfileConnectionState(android.bluetooth
                    .BluetoothProfile
                    .HEADSET);
                int health = bluetoothAdapter.getProfileConnectionState(android.bluetooth
                    .BluetoothProfile
                    .HEALTH);
                if (a2dp == android.bluetooth.BluetoothProfile.STATE_CONNECTED || headset ==
                    android
                    .bluetooth.BluetoothProfile.STATE_CONNECTED || health == android.bluetooth
                    .BluetoothProfile
                    .STATE_CONNECTED) {

                    bluetoothAdapter.getProfileProxy(this, new android.bluetooth.BluetoothProfile
                        .ServiceListener
                        () {
                        @Override
                        public void onServiceConnected(int profile, android.bluetooth
                            .BluetoothProfile
                            proxy) {
                            // This local list shadows the static mDevices field and only holds the
                            // proxy's connected devices.
                            List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                            boolean isConn = false;
                            if (mDevices != null && mDevices.size() > 0) {
                                for (BluetoothDevice device : mDevices) {
                                    Log.i("W", "device name:" + device.getName());
                                    if (device.getName() != null && (device.getName()
                                        .equalsIgnoreCase("AcTek") || device
                                        .getName()
                                        .equalsIgnoreCase("AlarmDock Sound"))) {
                                        isConn = true;
                                        isSpeakerConnected = true;
                                        LogicCenter.connectActivity.updateSpeakerConnectState
                                            (BluetoothDevice.ACTION_ACL_CONNECTED);
                                    }
                                }
                            } else {
                                Log.i("W", "devices is null");
                            }

                            // Reports DISCONNECTED when no device matched, so the connect screen
                            // gets a definite speaker state either way.
                            if (!isConn) {
                                LogicCenter.connectActivity.updateSpeakerConnectState
                                    (BluetoothDevice.ACTION_ACL_DISCONNECTED);
                            }

                            setupTimer();
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            setupTimer();
                        }
                    }, android.bluetooth.BluetoothProfile.A2DP);
                } else {
                    setupTimer();
                }
            } else {
                setupTimer();
            }
        }
    }

    /**
     * Registers the ACL receiver for six actions and starts classic discovery. Its ACTION_FOUND
     * results pass through the same name check in receiver.
     */
    private void startListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        this.registerReceiver(receiver, intentFilter);
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Created in a field initializer on the main thread, so it binds to the main looper and
     * handleMessage runs there. Only what == 1 is handled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                isDetected = true;
                processDeviceScan();
            }
        }
    };

    /**
     * Posts message 1 after 500 ms through the handler, which sets isDetected and runs
     * processDeviceScan on the main thread. The timer is a daemon and does not keep the process alive.
     */
    private void setupTimer() {
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;

                handler.sendMessage(msg);
            }
        }, 500);
    }

    /**
     * Each tab hosts a full activity through an intent. They are added in the order of titles, so
     * position n in the tab bar maps to tab n here.
     */
    private void initTabHost() {
        tabHost = this.getTabHost();

        // Tab Connect
        Intent intent = new Intent().setClass(this, ConnectActivity.class);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(titles[0]).setIndicator(titles[0])
            .setContent(intent);

        tabHost.addTab(tabSpec);

        // Tab Alarm
        intent = new Intent().setClass(this, AlarmActivity.class);
        tabSpec = tabHost.newTabSpec(titles[1]).setIndicator(titles[1]).setContent(intent);

        tabHost.addTab(tabSpec);

        // Tab Timer
        intent = new Intent().setClass(this, TimerActivity.class);
        tabSpec = tabHost.newTabSpec(titles[2]).setIndicator(titles[2]).setContent(intent);

        tabHost.addTab(tabSpec);

        // Tab Clock
        intent = new Intent().setClass(this, ClockActivity.class);
        tabSpec = tabHost.newTabSpec(titles[3]).setIndicator(titles[3]).setContent(intent);
        tabHost.addTab(tabSpec);

        // Tab Setting
        intent = new Intent().setClass(this, SettingsActivity.class);
        tabSpec = tabHost.newTabSpec(titles[4]).setIndicator(titles[4]).setContent(intent);
        tabHost.addTab(tabSpec);

    }

    /**
     * The first title starts dimmed with translucent black. Selecting or reselecting Connect turns
     * off the connect screen flag and sets its selected icon. Reselecting it also colors its title
     * blue. The Clock title is always kept dimmed.
     */
    private void initTabLayout() {
        tabLayout = (CommonTabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabData(tabEntities);
        tabLayout.getTitleView(0).setTextColor(0x66000000);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {

            @Override
            public void onTabSelect(int position) {
                tabHost.setCurrentTab(position);

                if (position == 0) {
                    LogicCenter.connectActivity.setConnScreen(false);
                    ImageView iv = tabLayout.getIconView(position);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_tab_connect_selected));
                } else if (position == 3) {
                    tabLayout.getTitleView(position).setTextColor(0x66000000);
                }

            }

            @Override
            public void onTabReselect(int position) {
                tabHost.setCurrentTab(position);

                if (position == 0) {
                    LogicCenter.connectActivity.setConnScreen(false);
                    tabLayout.getTitleView(position).setTextColor(0xff007aff);
                    ImageView iv = tabLayout.getIconView(position);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_tab_connect_selected));
                } else if (position == 3) {
                    tabLayout.getTitleView(position).setTextColor(0x66000000);
                }
            }
        });
    }

    /**
     * Converts dp to px.
     *
     * @param dp value in density-independent pixels
     */
    protected int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5 px.
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Turns on the connect screen flag, makes this activity the active one in LogicCenter again,
     * and shows the Connect tab. Only the tabHost is switched, not the custom tab bar's selection.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "receive action");
            LogicCenter.connectActivity.setConnScreen(true);
            LogicCenter.getInstance().setActiveActivity(LogicCenter.rootActivity);
            tabHost.setCurrentTab(0);
        }
    }
}
