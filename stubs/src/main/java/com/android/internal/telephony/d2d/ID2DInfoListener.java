/*
 * The Stub here adds nothing to Binder, so incoming transactions never reach these methods, while
 * an AIDL-generated Stub dispatches them in onTransact.
 */
package com.android.internal.telephony.d2d;

import android.os.Binder;
import android.os.RemoteException;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

/** Stand-in for a binder interface of the device's system image, which is not served (see README). */
public interface ID2DInfoListener {
    void onD2DServiceStatusChanged(ServiceState ss) throws RemoteException;

    void onD2DSignalStrengthChanged(SignalStrength ss) throws RemoteException;

    void onD2DSnrGcsChanged(int snrMaster, int snrSlave) throws RemoteException;

    void onD2DSnrUavChanged(int snrMaster, int snrSlave) throws RemoteException;

    void onD2DAgcGcsChanged(int agcMaster, int agcSlave) throws RemoteException;

    void onD2DAgcUavChanged(int agcMaster, int agcSlave) throws RemoteException;

    void onD2DULSpeedChanged(int ulBw, int ulBitRate) throws RemoteException;

    void onD2DRadioPowerChanged(boolean radioPowerState) throws RemoteException;

    void onD2DFrequencyListReceived() throws RemoteException;

    void onD2DInterferenceListReceived() throws RemoteException;

    void onRequestFreqNegotiationDone(int errorCode) throws RemoteException;

    void onRequestFreqResetDone(int errorCode) throws RemoteException;

    void onRequestFreqHopCtrlDone(int errorCode) throws RemoteException;

    void onRequestGetFreqHopStateDone(int dlHopState, int ulHopState, int errorCode) throws RemoteException;

    void onRequestGetDlFrequencyPointDone(int dlPoint, int errorCode) throws RemoteException;

    void onRequestSendCtrlCmdDone(int errorCode) throws RemoteException;

    void onRequestConfigBandwidthDone(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements ID2DInfoListener {
    }
}
