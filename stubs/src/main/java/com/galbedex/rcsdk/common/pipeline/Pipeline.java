package com.galbedex.rcsdk.common.pipeline;

import com.galbedex.rcsdk.comm.CommListener;
import com.galbedex.rcsdk.common.Uart;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public class Pipeline {
    private CommListener listener;

    public Pipeline(Uart uart) {
    }

    public void setOnCommListener(CommListener listener) {
        this.listener = listener;
    }

    public CommListener getListener() {
        return listener;
    }
}
