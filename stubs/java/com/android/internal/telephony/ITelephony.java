// Stand-in for the platform's hidden telephony interface, for compiling only: on a phone the
// platform's own class is loaded in its place. It holds just the two calls the call receivers make.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    void silenceRinger() throws RemoteException;

    boolean endCall() throws RemoteException;
}
