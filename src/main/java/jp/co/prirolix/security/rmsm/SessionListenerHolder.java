/*
 * Holds at most one SessionListener; RemoteMediaServerManager hands the holder to
 * native_getInstance, setting rejects null, and clearing stores null.
 */
package jp.co.prirolix.security.rmsm;

public class SessionListenerHolder {
    
    private SessionListener listener = null;
    
    public void clearListener() {
        this.listener = null;
    }
    
    public void setListener(SessionListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("sdeListener is null");
        }
        
        this.listener = listener;
    }
}
