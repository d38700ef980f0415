package com.pinecone.telephony;

import android.os.RemoteException;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.android.internal.telephony.d2d.ID2DInfoListener;
import com.android.internal.telephony.d2d.ID2DService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the D2D radio's service on the device (a device, not served; see README). It holds
 * the link state and the radio's LTE readings, tells every registered listener the ServiceState
 * and SignalStrength made from them, and answers a frequency negotiation with pairResult.
 */
public class D2DService extends ID2DService.Stub {
    private final List<ID2DInfoListener> listeners = new CopyOnWriteArrayList<>();
    private boolean linkUp;
    private SignalStrength signalStrength = new Reading(99, Integer.MAX_VALUE, Integer.MAX_VALUE);
    public int pairResult = 0;

    public void setLinkUp(boolean up) throws RemoteException {
        linkUp = up;
        for (ID2DInfoListener l : listeners) l.onD2DServiceStatusChanged(serviceState());
    }

    /** An LTE reading; see Reading for the values that stand for none. */
    public void setReading(int strength, int rsrp, int rsrq) throws RemoteException {
        signalStrength = new Reading(strength, rsrp, rsrq);
        for (ID2DInfoListener l : listeners) l.onD2DSignalStrengthChanged(signalStrength);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    private ServiceState serviceState() {
        ServiceState ss = new ServiceState();
        ss.setState(linkUp ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE);
        return ss;
    }

    @Override
    public void registerForD2dInfoChanged(ID2DInfoListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterCallback(ID2DInfoListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void requestGetD2dInfo() throws RemoteException {
        for (ID2DInfoListener l : listeners) {
            l.onD2DServiceStatusChanged(serviceState());
            l.onD2DSignalStrengthChanged(signalStrength);
        }
    }

    @Override
    public void requestD2dFreqNegotiation() throws RemoteException {
        for (ID2DInfoListener l : listeners) l.onRequestFreqNegotiationDone(pairResult);
    }

    /**
     * The radio's readings as the device's image reports them: the LTE signal strength as a
     * positive number (99 for none), RSRP in dBm and RSRQ in dB (Integer.MAX_VALUE for none).
     */
    public static class Reading extends SignalStrength {
        private final int strength;
        private final int rsrp;
        private final int rsrq;

        Reading(int strength, int rsrp, int rsrq) {
            this.strength = strength;
            this.rsrp = rsrp;
            this.rsrq = rsrq;
        }

        @Override
        public int getLteSignalStrength() {
            return strength;
        }

        @Override
        public int getLteRsrp() {
            return rsrp;
        }

        @Override
        public int getLteRsrq() {
            return rsrq;
        }
    }
}
