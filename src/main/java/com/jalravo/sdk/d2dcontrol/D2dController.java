/*
 * Binds to a remote D2D service, registers a binder listener with it, and passes selected service
 * callbacks to a D2dControlListener on the main thread. start() binds, and once the connection
 * arrives the listener is registered and current info is requested; stop() unregisters and
 * unbinds. Signal reports are sorted into an air side and a controller side by whether RSRQ is
 * present. Each side keeps its last RSRP and last negated strength, and derives a reported value
 * from them. Link state from service-state callbacks decides whether signal values are forwarded,
 * and requestPairAir starts pairing, whose result arrives through onPairAirDone.
 */
package com.jalravo.sdk.d2dcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.util.Log;

import com.android.internal.telephony.d2d.ID2DInfoListener;
import com.android.internal.telephony.d2d.ID2DService;

import java.lang.reflect.Method;

/**
 * Instances keep cached signal values across stop() and start(), since neither method resets them.
 */
public class D2dController {

    private static final String TAG = "D2dController";
    private Context mContext;
    private Handler mHandler;
    private D2dControlListener mListener;
    /**
     * Integer.MAX_VALUE marks an unset value and is also the value the reflected getters' results
     * are compared against for an absent reading.
     */
    private static final int INVALID = Integer.MAX_VALUE;
    /**
     * Master fields hold the last valid RSRP, slave fields the last negated strength, per side.
     */
    private int mControllerMasterRsrp = INVALID;
    private int mControllerSlaveRsrp = INVALID;
    /**
     * Report fields hold the value derived from master and slave that is passed to the listener.
     */
    private int mReportAirRsrp = INVALID;
    private int mReportControllerRsrp = INVALID;
    private int mAirMasterRsrp = INVALID;
    private int mAirSlaveRsrp = INVALID;
    /**
     * Written on binder threads and read both in later signal callbacks and in runnables posted to
     * the main thread.
     */
    private boolean mD2DLinkConnected = false;

    private ID2DService mD2DService = null;
    /**
     * Binder calls arrive off the main thread, so each forwarded event is posted through mHandler.
     */
    private ID2DInfoListener mD2DInfoListener =
            new ID2DInfoListener.Stub() {
                @Override
                public void onD2DServiceStatusChanged(final ServiceState ss) throws RemoteException {
                    Log.v(TAG, "onD2DServiceStatusChanged: service state = " + ss);
                    int status = ss.getState();
                    // Only STATE_IN_SERVICE counts as connected; every other state clears the
                    // flag.
                    if (status == ServiceState.STATE_IN_SERVICE) {
                        mD2DLinkConnected = true;
                    } else {
                        mD2DLinkConnected = false;
                    }
                    // The runnable reads the field when it runs, so a change made before it runs
                    // is what the listener receives.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onLinkConnectionChanged(mD2DLinkConnected);
                        }
                    });
                }

                @Override
                public void onD2DSignalStrengthChanged(final SignalStrength ss)
                        throws RemoteException {
                    // The three getters are looked up by name and called before any field changes,
                    // so a failure here leaves all cached values untouched.
                    try {
                        Method m = ss.getClass().getMethod("getLteRsrq");
                        // The Object result is unboxed; a result that is not an Integer throws and
                        // is caught below.
                        int rsrq = (int) m.invoke(ss);
                        m = ss.getClass().getMethod("getLteRsrp");
                        int rsrp = (int) m.invoke(ss);
                        m = ss.getClass().getMethod("getLteSignalStrength");
                        int signalstrength = ((int) m.invoke(ss));

                        // no RSRQ: the report is the air side signal
                        if (rsrq == INVALID) {
                            // A missing RSRP keeps the previous master value, and the report then
                            // depends only on the strength branch.
                            if (rsrp != INVALID) {
                                mAirMasterRsrp = rsrp;
                                mReportAirRsrp = mAirMasterRsrp;
                            }
                            // A value of 99 means "no value". Otherwise it is negated, and the
                            // stronger of it and the last RSRP is reported. For example, RSRP -100
                            // and strength 95 give max(-100, -95) = -95. While no RSRP has ever
                            // arrived, the negated strength alone is reported.
                            if (signalstrength != 99) {
                                mAirSlaveRsrp = signalstrength * -1;
                                mReportAirRsrp = mAirMasterRsrp == INVALID ? mAirSlaveRsrp : Math.max(mAirMasterRsrp, mAirSlaveRsrp);
                            }
                            Log.d(TAG, "onD2DSignalStrengthChanged: air:" + mAirMasterRsrp
                                    + " " + mAirSlaveRsrp);
                            // While the link is down the cache still updates but nothing is
                            // posted, so the listener sees these values only with the next report
                            // after connection.
                            if (mD2DLinkConnected) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // mReportAirRsrp is read at run time, so the newest value
                                        // at that moment is delivered.
                                        mListener.onAirSignalChanged(mReportAirRsrp);
                                    }
                                });
                            }
                        // otherwise the controller side signal
                        } else {
                            // Mirrors the air branch for the controller side: with no RSRP ever
                            // received and strength 80, the report is -80.
                            if (rsrp != INVALID) {
                                mControllerMasterRsrp = rsrp;
                                mReportControllerRsrp = mControllerMasterRsrp;
                            }
                            if (signalstrength != 99) {
                                mControllerSlaveRsrp = signalstrength * -1;
                                mReportControllerRsrp = mControllerMasterRsrp == INVALID ? mControllerSlaveRsrp : Math.max(mControllerMasterRsrp, mControllerSlaveRsrp);
                            }
                            Log.d(TAG, "onD2DSignalStrengthChanged: controller:" + mControllerMasterRsrp
                                    + " " + mControllerSlaveRsrp);
                            if (mD2DLinkConnected) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onControllerSignalChanged(mReportControllerRsrp);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Catches reflection failures as well as any exception thrown by the
                        // getters.
                        e.printStackTrace();
                    }
                }

                // The remaining callbacks are empty; only service state, signal strength and
                // frequency negotiation results reach the listener.
                @Override
                public void onD2DSnrGcsChanged(int SnrMaster, int SnrSlave) throws RemoteException {}

                @Override
                public void onD2DSnrUavChanged(int SnrMaster, int SnrSlave) throws RemoteException {}

                @Override
                public void onD2DAgcGcsChanged(int AgcMaster, int AgcSlave) throws RemoteException {}

                @Override
                public void onD2DAgcUavChanged(int AgcMaster, int AgcSlave) throws RemoteException {}

                @Override
                public void onD2DULSpeedChanged(int ulBw, int ulBitRate)
                        throws RemoteException {}

                @Override
                public void onD2DRadioPowerChanged(boolean radio_power_state)
                        throws RemoteException {}

                @Override
                public void onD2DFrequencyListReceived() {}

                @Override
                public void onD2DInterferenceListReceived() {}

                @Override
                public void onRequestFreqNegotiationDone(final int errorCode) {
                    Log.d(TAG, "Pair is done " + errorCode);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An error code of 0 means success; any other code is reported as
                            // failure.
                            mListener.onPairAirDone(errorCode == 0);
                        }
                    });
                }

                @Override
                public void onRequestFreqResetDone(int errorCode) {}

                @Override
                public void onRequestFreqHopCtrlDone(int errorCode) {}

                @Override
                public void onRequestGetFreqHopStateDone(int dl_hop_state, int ul_hop_state, int errorCode) {}

                @Override
                public void onRequestGetDlFrequencyPointDone(int dl_point, int errorCode) {}

                @Override
                public void onRequestSendCtrlCmdDone(int errorCode) {}

                @Override
                public void onRequestConfigBandwidthDone(int errorCode) {}

            };

    private ServiceConnection mConnection =
            new ServiceConnection() {
                public void onServiceConnected(
                        android.content.ComponentName componentName, android.os.IBinder binder) {
                    Log.v(TAG, "D2DService connected");
                    // Must be set before either call below, which both go through it.
                    mD2DService = ID2DService.Stub.asInterface(binder);

                    try {
                        // Registration and the info request sit in separate try blocks, so a
                        // failed registration does not stop the request.
                        mD2DService.registerForD2dInfoChanged(mD2DInfoListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    try {
                        mD2DService.requestGetD2dInfo();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Only the reference is cleared; the binding stays active, so onServiceConnected
                // can run again and re-register the listener.
                public void onServiceDisconnected(android.content.ComponentName componentName) {
                    Log.v(TAG, "D2DService disconnected");
                    mD2DService = null;
                }
            };

    /**
     * The handler uses the main looper, so every listener method runs on the main thread.
     */
    public D2dController(Context context, D2dControlListener listener) {
        mListener = listener;
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    public void start() {
        bindToD2DService();
    }

    public void stop() {
        unbindToD2DService();
    }

    /**
     * Needs a completed connection, because mD2DService is set only in onServiceConnected; the
     * outcome arrives later through onRequestFreqNegotiationDone.
     */
    public void requestPairAir() {
        try {
            mD2DService.requestD2dFreqNegotiation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    protected void bindToD2DService() {
        Log.v(TAG, "bindToD2DService");
        // This check sees only a completed connection, since mD2DService stays null between
        // bindService and onServiceConnected.
        if (mD2DService != null) {
            Log.v(TAG, "Already bindToD2DService");
        } else {
            Intent it = new Intent();
            // An explicit component is targeted by package and class name.
            it.setClassName("com.pinecone.telephony", "com.pinecone.telephony.D2DService");
            // BIND_AUTO_CREATE starts the service if it is not already running.
            mContext.bindService(it, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    protected void unbindToD2DService() {
        Log.v(TAG, "unbindToD2DService");
        if (mD2DService != null) {
            try {
                // Any exception is caught so that unbinding below still runs.
                mD2DService.unregisterCallback(mD2DInfoListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not a connection had been established.
        mContext.unbindService(mConnection);
        // Clearing the reference lets a later start() bind again.
        mD2DService = null;
    }
}
