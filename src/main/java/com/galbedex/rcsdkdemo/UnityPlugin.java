/*
 * Connects Unity to a remote-controller SDK: Unity calls public methods on one shared instance,
 * and results go back through UnityPlayer.UnitySendMessage to a named receiver object.
 * startListening clears old connections and calls initializeSDK, which registers connection
 * callbacks and calls connectToRC 500 ms later. On connect, the UART0 pipeline is set up and
 * channels and signal quality are read after further delays. Disconnects, channel timeouts and
 * failed status checks lead to reconnectRC, which throttles itself, backs off, and checks the
 * result after a delay. Delayed work is posted to the main looper, and "connected" means
 * getDeviceType returns non-null.
 */
package com.galbedex.rcsdkdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galbedex.rcsdk.KeyManager;
import com.galbedex.rcsdk.PipelineManager;
import com.galbedex.rcsdk.RCSDKManager;
import com.galbedex.rcsdk.SDKManagerCallBack;
import com.galbedex.rcsdk.comm.CommListener;
import com.galbedex.rcsdk.common.DeviceType;
import com.galbedex.rcsdk.common.Uart;
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith;
import com.galbedex.rcsdk.common.callback.KeyListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.common.error.TimeoutException;
import com.galbedex.rcsdk.common.pipeline.Pipeline;
import com.galbedex.rcsdk.common.remotecontroller.ControlMode;
import com.galbedex.rcsdk.key.AirLinkKey;
import com.galbedex.rcsdk.key.RemoteControllerKey;
import com.galbedex.rcsdkdemo.other.EnumInfoKey;
import com.galbedex.rcsdkdemo.other.ReceiveInfo;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/**
 * Unity插件实现类
 * 将SDK的功能以简单的接口方式提供给Unity使用
 */
public class UnityPlugin {
    /**
     * Shared by log and GetJoystickValues; every message from this class is written at error
     * level.
     */
    private static final String TAG = "UnityPlugin";
    private final ReceiveInfo mReceiveInfo = new ReceiveInfo();
    /**
     * The UART0 pipeline built by setupPipelineIfNeeded; null means none exists.
     * cleanupConnections and stopListening disconnect it and reset it to null, so the next setup
     * creates a fresh one.
     */
    private Pipeline pipeline;
    
    // 单例模式，方便Unity调用
    private static UnityPlugin instance;
    
    // 保存当前摇杆值的字符串，便于Unity直接获取
    private String joystickValues;

    // 连接状态跟踪
    private boolean rcConnected = false;
    /**
     * Time of the last channel timeout that was acted on. A timeout within TIMEOUT_DEBOUNCE_MS of
     * it is ignored: with timeouts at t=0 and t=3000 the second is dropped, while one at t=6000 is
     * handled.
     */
    private long lastTimeoutTime = 0;
    private final long TIMEOUT_DEBOUNCE_MS = 5000; // 防抖时间5秒
    
    // Unity GameObject名称，用于回调通知
    private String callbackReceiverName = "Canvas";
    
    // SDK初始化尝试次数限制
    private int sdkInitAttempts = 0;
    /**
     * initializeSDK stops after this many tries without a connect; startListening and
     * onRcConnected reset the counter to 0.
     */
    private final int MAX_SDK_INIT_ATTEMPTS = 2;
    
    // 当前Context引用，用于重连
    private Context currentContext = null;
    
    /**
     * Public, so objects can be built besides the one getInstance returns, and each has its own
     * connection state.
     */
    public UnityPlugin() {
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized UnityPlugin getInstance() {
        // Created lazily; the synchronized method makes concurrent first calls share one object.
        // Once stopListening clears it, the next call builds a new instance with default state.
        if (instance == null) {
            instance = new UnityPlugin();
        }
        return instance;
    }
    
    /**
     * 获取当前摇杆值的字符串表示（供Unity直接调用）
     */
    public String GetJoystickValues() {
        // Holds the last channel array formatted by Arrays.toString, as "[a, b, ...]". It is null
        // until a channel read or H16 listener update has succeeded.
        Log.e(TAG, "joystickValues: " + joystickValues);
        return joystickValues;
    }
    
    /**
     * 设置Unity回调接收者名称
     */
    public void setCallbackHandler(String handlerName) {
        // Redirects most Unity messages; OnGetJoyStickValue is still sent to "Canvas" whatever
        // name is set here.
        this.callbackReceiverName = handlerName;
        log("Set callback handler to: " + handlerName);
    }
    
    /**
     * 通知Unity连接状态变化
     */
    private void notifyConnectionStatusChange(boolean connected) {
        // A failed send is only logged, so it never propagates into the SDK callback or Handler
        // task that called this.
        try {
            String status = connected ? "Connected" : "Disconnected";
            log("Sending connection status to Unity: " + status);
            UnityPlayer.UnitySendMessage(callbackReceiverName, "OnConnectionStatusChanged", status);
        } catch (Exception e) {
            log("Failed to notify Unity about connection status: " + e);
        }
    }

    /**
     * 带Context参数的开始监听方法，适用于Unity环境
     * @param context Android上下文
     */
    public void startListening(Context context) {
        // Order matters: the context is saved and both attempt counters are reset so a new session
        // gets its full retry budget. Old listeners, pipeline and RC link are dropped before the
        // SDK is initialised again.
        log("Starting to listen for RC events with context");
        currentContext = context; // 保存Context引用
        reconnectAttempts = 0; // 重置重连计数
        sdkInitAttempts = 0; // 重置SDK初始化计数
        
        // 首先清理可能存在的旧连接
        cleanupConnections();
        
        // 初始化SDK
        try {
            // cleanupConnections has already slept 500 ms on the calling thread by this point.
            // Errors inside initializeSDK are mostly caught there, and this catch also reports
            // Disconnected.
            initializeSDK(context);
        } catch (Exception e) {
            log("Error in startListening: " + e);
            notifyConnectionStatusChange(false);
        }
    }
    
    /**
     * 初始化SDK（分离出来便于重试）
     */
    private void initializeSDK(Context context) {
        // Ends the retry chain: after two attempts without a connect, reports Disconnected and
        // does nothing more.
        if (sdkInitAttempts >= MAX_SDK_INIT_ATTEMPTS) {
            log("Maximum SDK initialization attempts reached, giving up");
            notifyConnectionStatusChange(false);
            return;
        }
        
        // Counted before initSDK so onRcConnectFail sees this attempt. Attempt 1 fails, 1 < 2, so
        // a retry runs after 3000 ms; attempt 2 fails, 2 < 2 is false, so no further retry.
        sdkInitAttempts++;
        log("Initializing SDK (attempt " + sdkInitAttempts + "/" + MAX_SDK_INIT_ATTEMPTS + ")");
        
        try {
            // 初始化SDK
            RCSDKManager.INSTANCE.initSDK(context, new SDKManagerCallBack() {
                @Override
                public void onRcConnected() {
                    // Connected: both counters reset. After 500 ms the pipeline is set up, and
                    // 1500 ms after that (2000 ms from connect) channels and signal are read.
                    log("RC connected successfully");
                    rcConnected = true;
                    notifyConnectionStatusChange(true);
                    // 重置计数
                    sdkInitAttempts = 0;
                    reconnectAttempts = 0;
                    // RC连接成功后设置管道
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        setupPipelineIfNeeded();
                        // 延迟获取通道数据，给连接时间稳定
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            getChannels();
                            getSignalQuality();
                        }, 1500);
                    }, 500);
                }

                @Override
                public void onRcConnectFail(SkyException skyException) {
                    // Reports Disconnected. If budget remains, then after 3000 ms it clears
                    // connections and calls initializeSDK again, which registers a new callback.
                    log("RC connect failed: " + skyException);
                    notifyConnectionStatusChange(false);
                    // 如果还没达到最大尝试次数，延迟后重试SDK初始化
                    if (sdkInitAttempts < MAX_SDK_INIT_ATTEMPTS) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            log("Retrying SDK initialization...");
                            // 清理可能存在的连接和资源
                            cleanupConnections();
                            // 重新初始化SDK
                            initializeSDK(context);
                        }, 3000);
                    }
                }

                @Override
                public void onRcDisconnect() {
                    // The flag is set here, but connection checks use isRCConnected. A reconnect
                    // starts only if the device type is still null 2000 ms later.
                    log("RC disconnected");
                    rcConnected = false;
                    notifyConnectionStatusChange(false);
                    // 触发重连机制
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isRCConnected()) {
                            log("RC disconnection confirmed after delay, will try to reconnect");
                            reconnectRC();
                        }
                    }, 2000);
                }
            });
            
            // 建立连接
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    log("Connecting to RC after SDK initialization...");
                    RCSDKManager.INSTANCE.connectToRC();
                } catch (Exception e) {
                    log("Error connecting to RC: " + e);
                    notifyConnectionStatusChange(false);
                }
            }, 500);
            
        } catch (Exception e) {
            log("Error initializing SDK: " + e);
            notifyConnectionStatusChange(false);
        }
    }

    /**
     * 停止监听RC事件
     * Unity可以调用此方法来断开连接并清理资源
     */
    public void stopListening() {
        // Same teardown as cleanupConnections without the 500 ms sleep. It also clears the
        // singleton, so getInstance then returns a new object.
        RCSDKManager.INSTANCE.disconnectRC();
        KeyManager.INSTANCE.cancelListen(keySignalQualityListener);
        KeyManager.INSTANCE.cancelListen(keyH16ChannelsListener);
        if (pipeline != null) {
            PipelineManager.INSTANCE.disconnectPipeline(pipeline);
            pipeline = null;
        }
        instance = null; // 清理单例
    }

    /**
     * Builds a listener that logs under the given label. The String parameter pipeline shadows the
     * field, so inside it refers to the label. Only index 0 logs received payloads, decoded with
     * the platform default charset.
     */
    private CommListener getCommListener(int index, String pipeline) {
        return new CommListener() {
            @Override
            public void onConnectSuccess() {
                log(pipeline+" connected successfully");
            }

            @Override
            public void onConnectFail(SkyException skyException) {
                log(pipeline+" connection failed: "+skyException);
            }

            @Override
            public void onDisconnect() {
                log(pipeline+" disconnected");
            }

            @Override
            public void onReadData(byte[] data) {
                if (index == 0) {
                    log(pipeline+" received data of length " + data.length+", data: " + new String(data));
                }
            }
        };
    }
    
    /**
     * 配对遥控器
     * Unity可以调用此方法来配对遥控器
     */
    public void pairRC() {
        // The pairing result is only logged, as the exception message or "Success"; nothing is
        // sent to Unity.
        KeyManager.INSTANCE.action(RemoteControllerKey.INSTANCE.getKeyRequestPairing(), skyException -> {
            printInfo(EnumInfoKey.Other, "Pairing: " + (skyException != null ? skyException.getMessage() : "Success"));
        });
    }
    
    /**
     * 设置控制模式
     * Unity可以调用此方法来设置控制模式
     * 
     * @param modeValue 控制模式值，可以是ControlMode.valueOf(name)
     */
    public void setControlMode(String modeValue) {
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null, before any SDK call is made.
        ControlMode mode = ControlMode.valueOf(modeValue);
        KeyManager.INSTANCE.set(
                RemoteControllerKey.INSTANCE.getKeyControlMode(),
                mode,
                skyException -> {
                    printInfo(EnumInfoKey.SetControlMode, "Set control mode: " + (skyException != null ? skyException.getMessage() : "Success"));
                }
        );
    }
    
    /**
     * 获取当前控制模式
     * Unity可以调用此方法来获取当前控制模式
     */
    public void getControlMode() {
        // The result is only logged; Unity receives no message.
        KeyManager.INSTANCE.get(
                RemoteControllerKey.INSTANCE.getKeyControlMode(),
                new CompletionCallbackWith<ControlMode>() {
                    @Override
                    public void onSuccess(ControlMode controlMode) {
                        printInfo(EnumInfoKey.GetControlMode, "Control mode: " + controlMode.name());
                    }

                    @Override
                    public void onFailure(SkyException e) {
                        printInfo(EnumInfoKey.GetControlMode, "Failed to get control mode: " + e);
                    }
                }
        );
    }
    
    /**
     * 获取当前遥控器值
     * Unity可以调用此方法来获取当前遥控器值
     */
    public void getChannels() {
        // 检查RC连接状态
        if (!isRCConnected()) {
            // While disconnected, it asks for a reconnect (which throttling may skip), reports
            // Disconnected, and calls itself again after 2000 ms. This repeats every 2 s with no
            // limit until a device type appears.
            log("RC not connected, attempting to reconnect");
            // 触发重连
            reconnectRC();
            // 通知Unity连接断开
            notifyConnectionStatusChange(false);
            // 延迟重试获取通道信息
            new Handler(Looper.getMainLooper()).postDelayed(() -> getChannels(), 2000);
            return;
        }
        
        // H16 devices use a continuous subscription; other devices use a one-shot read, so their
        // values refresh only when this method is called again. Cancelling before listening makes
        // a repeat call re-subscribe the same listener object rather than add it again.
        DeviceType deviceType = RCSDKManager.INSTANCE.getDeviceType();
        if (deviceType == DeviceType.H16) {
            KeyManager.INSTANCE.cancelListen(keyH16ChannelsListener);
            KeyManager.INSTANCE.listen(
                    RemoteControllerKey.INSTANCE.getKeyH16Channels(),
                    keyH16ChannelsListener
            );
        } else {
            KeyManager.INSTANCE.get(
                    RemoteControllerKey.INSTANCE.getKeyChannels(),
                    new CompletionCallbackWith<int[]>() {
                        @Override
                        public void onSuccess(int[] ints) {
                            // The stored string and both messages use the same Arrays.toString
                            // text.
                            printInfo(EnumInfoKey.Channels, "Channels: " + Arrays.toString(ints));
                            // 更新摇杆值供Unity调用
                            joystickValues = Arrays.toString(ints);
                            
                            // 尝试发送消息到Unity，使用try-catch以避免崩溃
                            try {
                                // Two messages share one try: if the first throws,
                                // OnGetJoyStickValue to "Canvas" is skipped.
                                UnityPlayer.UnitySendMessage(
                                    callbackReceiverName,
                                    "OnChannelsUpdated", 
                                    Arrays.toString(ints));
                                    
                                UnityPlayer.UnitySendMessage(
                                    "Canvas",
                                    "OnGetJoyStickValue", 
                                    Arrays.toString(ints));
                            } catch (Exception e) {
                                log("Failed to send channel data to Unity: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(SkyException e) {
                            printInfo(EnumInfoKey.Channels, "Failed to get channels: " + e);
                            
                            // 添加防抖动逻辑，避免频繁重连
                            if (e instanceof TimeoutException) {
                                // Locks the plugin object, the same lock reconnectRC uses, so the
                                // debounce check and update of lastTimeoutTime happen as one step.
                                synchronized (UnityPlugin.this) {
                                    long currentTime = System.currentTimeMillis();
                                    // 如果距离上次超时不足5秒，则忽略此次超时
                                    if (currentTime - lastTimeoutTime < TIMEOUT_DEBOUNCE_MS) {
                                        log("Ignoring timeout, too soon after previous timeout");
                                        return; // 直接返回，不进行重连
                                    }
                                    lastTimeoutTime = currentTime;
                                    
                                    log("Timeout detected, attempting to reconnect RC");
                                    
                                    // 尝试发送错误消息到Unity
                                    try {
                                        // Runs only for a timeout that passed the debounce.
                                        UnityPlayer.UnitySendMessage(
                                            callbackReceiverName,
                                            "OnError",
                                            "通道数据请求超时: " + e.getMessage());
                                    } catch (Exception ex) {
                                        log("Failed to send error to Unity: " + ex.getMessage());
                                    }
                                }
                                
                                // 在锁外执行重连操作
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    handleChannelTimeout();
                                }, 1000);
                            } else {
                                // 其他类型错误
                                try {
                                    // Non-timeout failures are only reported to Unity; no retry is
                                    // scheduled.
                                    UnityPlayer.UnitySendMessage(
                                        callbackReceiverName,
                                        "OnError",
                                        "获取通道数据失败: " + e.getMessage());
                                } catch (Exception ex) {
                                    log("Failed to send error to Unity: " + ex.getMessage());
                                }
                            }
                        }
                    }
            );
        }
    }
    
    /**
     * 处理通道获取超时情况
     * 高效处理，避免不必要的重连尝试
     */
    private void handleChannelTimeout() {
        // 验证连接状态
        if (!isRCConnected()) {
            // Device type gone: start the reconnect sequence.
            log("Connection lost confirmed, initiating reconnect sequence");
            reconnectRC();
        } else {
            // Device still present: the timeout is treated as a one-off and the read retries after
            // 3000 ms.
            log("Connection still active despite timeout, just retrying channel request");
            // 如果连接实际上没有断开，只是请求超时，简单重试请求即可
            new Handler(Looper.getMainLooper()).postDelayed(() -> getChannels(), 3000);
        }
    }
    
    /**
     * 获取当前信号强度
     * Unity可以调用此方法来获取当前信号强度
     */
    public void getSignalQuality(){
        // Unlike getChannels, there is no connection check. H12 devices get a one-shot read; all
        // others get a continuous listener, cancelled first as in getChannels.
        DeviceType deviceType = RCSDKManager.INSTANCE.getDeviceType();
        if (deviceType == DeviceType.H12) {
            KeyManager.INSTANCE.get(
                    AirLinkKey.INSTANCE.getKeyH12SignalQuality(),
                    new CompletionCallbackWith<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            printInfo(EnumInfoKey.Signal, "Signal quality: " + integer);
                            
                            // 尝试发送消息到Unity，使用try-catch以避免崩溃
                            try {
                                // Signal quality goes to Unity as the integer's decimal text.
                                UnityPlayer.UnitySendMessage(
                                    callbackReceiverName,
                                    "OnSignalQualityChanged", 
                                    integer.toString());
                            } catch (Exception e) {
                                log("Failed to send signal quality to Unity: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(SkyException e) {
                            printInfo(EnumInfoKey.Signal, "Failed to get signal quality: " + e);
                            
                            // 尝试发送错误消息到Unity
                            try {
                                UnityPlayer.UnitySendMessage(
                                    callbackReceiverName,
                                    "OnError",
                                    "获取信号质量失败: " + e.getMessage());
                            } catch (Exception ex) {
                                log("Failed to send error to Unity: " + ex.getMessage());
                            }
                        }
                    }
            );
        } else {
            KeyManager.INSTANCE.cancelListen(keySignalQualityListener);
            KeyManager.INSTANCE.listen(
                    AirLinkKey.INSTANCE.getKeySignalQuality(),
                    keySignalQualityListener
            );
        }
    }
    
    /**
     * Held in final fields so cancelListen receives the same object that listen registered. Field
     * initializers run at construction, before any method can use them.
     */
    private final KeyListener<Integer> keySignalQualityListener = (oldValue, newValue) -> {
        printInfo(EnumInfoKey.Signal, "Signal strength: " + newValue);
        
        // 尝试发送信号强度到Unity，使用try-catch以避免崩溃
        try {
            UnityPlayer.UnitySendMessage(
                callbackReceiverName,
                "OnSignalQualityChanged", 
                newValue.toString());
        } catch (Exception e) {
            log("Failed to send signal quality to Unity: " + e.getMessage());
        }
    };
    /**
     * Mirrors the channel success path: stores the string, then sends both messages in one try.
     */
    private final KeyListener<int[]> keyH16ChannelsListener = (oldValue, newValue) -> {
        printInfo(EnumInfoKey.H16Channels, Arrays.toString(newValue));
        
        // 更新摇杆值供Unity调用
        joystickValues = Arrays.toString(newValue);
        
        // 尝试发送通道数据到Unity，使用try-catch以避免崩溃
        try {
            UnityPlayer.UnitySendMessage(
                callbackReceiverName,
                "OnChannelsUpdated", 
                Arrays.toString(newValue));
                
            UnityPlayer.UnitySendMessage(
                "Canvas",
                "OnGetJoyStickValue", 
                Arrays.toString(newValue));
        } catch (Exception e) {
            log("Failed to send channel data to Unity: " + e.getMessage());
        }
    };


    
    /**
     * 打印信息到Log
     */
    private void printInfo(EnumInfoKey key, Object obj) {
        // Null values are dropped; otherwise key and value go into one log line.
        if (obj == null) return;
        log("printInfo - key: " + key + ", obj: " + obj);
    }
    
    /**
     * 打印日志
     */
    private void log(Object obj) {
        if (obj == null) return;
        // Null is skipped so toString is never called on it.
        Log.e(TAG, obj.toString());
    }
    
    /**
     * 检查RC连接状态
     */
    private boolean isRCConnected() {
        // Connection is judged only by getDeviceType being non-null; any exception counts as
        // disconnected.
        try {
            DeviceType deviceType = RCSDKManager.INSTANCE.getDeviceType();
            return deviceType != null;
        } catch (Exception e) {
            log("Error checking RC connection: " + e);
            return false;
        }
    }
    
    // 重连计数和最大重试次数
    private int reconnectAttempts = 0;
    private final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * First backoff step; each later attempt doubles it.
     */
    private final int BASE_RECONNECT_DELAY = 3000; // 3秒
    /**
     * True from the start of a sequence until its check task, an error, or the long wait clears
     * it.
     */
    private boolean isReconnecting = false; // 防止并发重连
    private long lastReconnectTime = 0; // 上次重连时间
    
    /**
     * 尝试重新连接RC
     * 确保在连接断开时能够自动重连
     */
    private void reconnectRC() {
        // Makes the check and update of isReconnecting and lastReconnectTime one step, so two
        // callers cannot both start a sequence.
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            
            // 检查是否已经在重连中或最近刚刚尝试过
            if (isReconnecting || currentTime - lastReconnectTime < 15000) {
                log("Reconnection already in progress or too frequent, skipping reconnect request");
                return;
            }
            
            // 标记为正在重连
            isReconnecting = true;
            
            // 最后一次重连尝试时间
            lastReconnectTime = currentTime;
            
            // 增加重连尝试次数
            reconnectAttempts++;
            
            // 若超过最大尝试次数，重置计数并等待较长时间
            if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
                // Reached only when a call arrives after three failed attempts. The count resets,
                // and the task 15 s later passes the window check because Handler delays are never
                // shorter than requested.
                log("Maximum reconnect attempts reached, waiting for longer period");
                reconnectAttempts = 0;
                
                // 等待较长时间后再尝试
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    isReconnecting = false;
                    reconnectRC(); // 重新开始重连序列
                }, 15000); // 等待15秒
                
                return;
            }
        }
        
        // 指数退避策略
        int delay = BASE_RECONNECT_DELAY * (1 << (reconnectAttempts - 1)); // 3s, 6s, 12s...
        
        log("Attempting to reconnect to RC (attempt " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + ") with delay " + delay + "ms");
        
        try {
            // 首先尝试完全清理现有连接
            cleanupConnections();
            
            // 延迟后尝试重连
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    // connectToRC is called, and the result is checked with isRCConnected 4000 ms
                    // later rather than through a callback.
                    log("Executing delayed reconnect attempt " + reconnectAttempts + "...");
                    // 使用SDK重新连接
                    RCSDKManager.INSTANCE.connectToRC();
                    
                    // 延迟验证连接状态
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        final boolean reconnected = isRCConnected();
                        log("Post-reconnect status check: " + (reconnected ? "Connected" : "Still disconnected"));
                        
                        // 通知Unity当前连接状态
                        notifyConnectionStatusChange(reconnected);
                        // Success: counters reset, the pipeline is rebuilt if missing, and data is
                        // read again 2000 ms later.
                        if (reconnected) {
                            reconnectAttempts = 0; // 重置重连计数
                            isReconnecting = false; // 标记重连结束
                            
                            // 重新设置管道
                            setupPipelineIfNeeded();
                            
                            // 重新获取数据
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                getChannels();
                                getSignalQuality();
                            }, 2000);
                        } else {
                            // 重连失败，标记为完成，但允许再次尝试
                            isReconnecting = false;
                            
                            // Automatic retry happens only below the limit: attempt 1 fails, retry
                            // after 5000 ms; attempt 2 fails, retry; attempt 3 fails, 3 < 3 is
                            // false, so the sequence stops until another trigger calls
                            // reconnectRC.
                            if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                                // 如果尚未达到最大尝试次数，尝试再次重连
                                log("Connection still failed, will retry automatically");
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    // This follow-up is not a too-frequent request, so the 15 s window is lifted for it.
                                    lastReconnectTime = 0;
                                    reconnectRC(); // 尝试下一次重连
                                }, 5000); // 5秒后再尝试
                            }
                        }
                    }, 4000); // 连接后4秒检查状态
                    
                } catch (Exception e) {
                    // A connect error clears the flag and reports Disconnected; no further attempt
                    // is scheduled from here.
                    log("Error during reconnect: " + e);
                    isReconnecting = false; // 重连失败，允许再次尝试
                    
                    // 通知Unity连接失败
                    notifyConnectionStatusChange(false);
                }
            }, delay);
        } catch (Exception e) {
            // Reached if setup before the delayed connect throws; the flag is cleared so a later
            // trigger can start over.
            log("Failed to initiate reconnect: " + e);
            isReconnecting = false; // 允许再次尝试
        }
    }
    
    /**
     * 清理现有连接和资源
     */
    private void cleanupConnections() {
        // Order: cancel listeners, drop the pipeline, disconnect the RC, then sleep. The sleep
        // blocks the calling thread; an interrupt lands in the generic catch and is only logged.
        try {
            log("Cleaning up all connection resources");
            // 取消所有监听器
            KeyManager.INSTANCE.cancelListen(keySignalQualityListener);
            KeyManager.INSTANCE.cancelListen(keyH16ChannelsListener);
            
            // 断开现有管道
            if (pipeline != null) {
                PipelineManager.INSTANCE.disconnectPipeline(pipeline);
                pipeline = null;
            }
            
            // 断开RC连接
            RCSDKManager.INSTANCE.disconnectRC();
            
            // 等待一些资源释放的时间
            Thread.sleep(500);
        } catch (Exception e) {
            log("Error during connection cleanup: " + e);
        }
    }
    
    /**
     * 设置管道（如果需要）
     */
    private void setupPipelineIfNeeded() {
        // Does nothing if a pipeline exists. The listener is attached before connecting so connect
        // results reach it. The field is set only after connectPipeline returns, so an exception
        // leaves it null and a later call tries again.
        try {
            // 创建新管道
            if (pipeline == null) {
                log("Setting up new pipeline connection");
                Pipeline newPipeline = PipelineManager.INSTANCE.createPipeline(Uart.UART0);
                newPipeline.setOnCommListener(getCommListener(0, "Data Transmission"));
                // 连接管道
                PipelineManager.INSTANCE.connectPipeline(newPipeline);
                pipeline = newPipeline;
            }
        } catch (Exception e) {
            log("Error setting up pipeline: " + e);
        }
    }
    
    /**
     * 公开方法，供Unity直接调用以检查和恢复连接
     */
    public void getConnectionStatus() {
        // Reports the current state to Unity on every call; when disconnected, it also asks
        // reconnectRC, which its throttling may skip.
        try {
            boolean connected = isRCConnected();
            notifyConnectionStatusChange(connected);
            
            if (!connected) {
                log("RC not connected when checking status, attempting to reconnect");
                reconnectRC();
            }
        } catch (Exception e) {
            log("Error getting connection status: " + e);
            notifyConnectionStatusChange(false);
        }
    }
}
