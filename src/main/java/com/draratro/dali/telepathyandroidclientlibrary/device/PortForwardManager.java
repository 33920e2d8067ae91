/*
 * Manages local port forwards to remote devices through the Telepathy port-forward client and
 * records the local port bound for each. A forward is identified by a key of the form
 * "address:port/deviceId", and boundPorts maps that key to its bound port. The same map controls
 * the client service's lifetime: the first start runs startService, and removing the last entry
 * runs stopService. Every request goes through sendRequest to NodeId.createMax(), and successful
 * starts and stops are reported to PortForwardListener objects. A forward ends through an explicit
 * stop call, an OnClosed event naming its key, or the state listener's onPreNotify, which stops
 * all of them.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionSettings;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PortForwardManager
{
    /**
     * Maps each buildKey string to the local port the service bound. It is guarded by its own
     * monitor, and whether it is empty decides when the client service is started or stopped.
     */
    private Map<String, Integer> boundPorts =new HashMap();
    private final List<PortForwardListener> listeners = new ArrayList();
    private static PortForwardManager instance;

    private PortForwardManager() {}

    /**
     * For example, buildKey("dev1", "nas", "8081") gives "nas:8081/dev1". The stop, state and
     * 8081-filter code all rely on this layout.
     */
    private static String buildKey(String deviceId, String destinationAddress, String destinationPort)
    {
        return new StringBuilder(destinationAddress).append(":").append(destinationPort).append("/").append(deviceId).toString();
    }

    /**
     * Asks the service to end the forward named by key and then, whatever the outcome, drops key
     * from boundPorts. If that leaves the map empty, the service is stopped as well, even when key
     * was never in it.
     */
    private void stopPortForwardByKey(String key) throws TelepathyException2
    {
        // The flag is set inside the boundPorts lock below but acted on after it, so the RPC in
        // stopService runs without holding that lock.
        boolean stopTelepathySystem = false;
        // Starting the system here lets the stop request go out even after the system has become
        // inactive.
        if (!TelepathySystem.getInstance().isActive()) {
            TelepathySystem.getInstance().startSystem(false);
        }
        TpKeyValueContainer request = new TpKeyValueContainer();
        try
        {
            request.setString("Description", key);
            sendRequest("telepathy.device.portforward.client.StopPortForward", request, null, NodeId.createMax());
            synchronized (this.eventHandler)
            {
                // Listeners hear of the stop only after a successful StopPortForward, not when
                // error 3 is swallowed.
                for (PortForwardListener listener : this.listeners) {
                    listener.onPortForwardStopped(key);
                }
            }
        } catch (TelepathyException2 ex) {
            // Error code 3 is tolerated and ends the stop quietly; any other code propagates once
            // finally has run.
            if (ex.getErrorCode() != 3) {
                throw ex;
            }
        }
        finally
        {
            request.close();
            synchronized (this.boundPorts)
            {
                this.boundPorts.remove(key);
                if (this.boundPorts.size() == 0) {
                    stopTelepathySystem = true;
                }
            }
            // the client service is only kept running while a forward exists
            if (stopTelepathySystem)
            {
                stopService();
            }
            Logger.debug("TelepathyPortforward", "PortForward stop " + key);
        }
    }

    private void sendRequest(String procedure, TpKeyValueContainer request, TpKeyValueContainer response, NodeId dest) throws TelepathyException2
    {
        RpcCall call = new RpcCall();
        try
        {
            call.call(procedure, request, response, dest, null);
        }
        finally
        {
            call.detach();
        }
    }

    /**
     * Reads only the first entry of the reply and returns null when Count is 0. Direction is read
     * only when ResolvedType is 1 and Direction[0] has value type 32; in every other case it stays
     * 0.
     */
    private ConnectionSettings getPortForwardState(String key) throws TelepathyException2
    {
        TelepathySystem.getInstance().startSystem(false);

        TpKeyValueContainer request = new TpKeyValueContainer();
        TpKeyValueContainer response = new TpKeyValueContainer();
        try
        {
            request.setString("Description", key);
            sendRequest("telepathy.device.portforward.client.GetPortForwardState", request, response, NodeId.createMax());

            int count;
            if (response.getValueType("Count") != 32) {
                throw new TelepathyException2(1);
            }
            count = (int) response.getUInt32("Count");
            if (count == 0) {
                return null;
            }
            if (response.getValueType("ResolvedType[0]") != 32) {
                throw new TelepathyException2(1);
            }

            int type = (int) response.getUInt32("ResolvedType[0]");
            int direction = 0;
            if ((type == 1) && (response.getValueType("Direction[0]") == 32)) {
                direction = (int) response.getUInt32("Direction[0]");
            }
            return new ConnectionSettings(type, direction);
        }
        finally
        {
            request.close();
            response.close();
        }
    }

  /**
   * The wake-up reserver is added before Start and removed again if Start fails, so a failed start
   * leaves nothing registered. Event and state listeners are attached only after Start succeeds.
   */
  private void startService()
    throws TelepathyException2
  {
    TelepathySystem telepathy = TelepathySystem.getInstance();
    
    telepathy.addWakeUpReserver(this);
    try
    {
      sendRequest("telepathy.device.portforward.client.Start", null, null, NodeId.createMax());
    }
    catch (TelepathyException2 e)
    {
      telepathy.removeWakeUpReserver(this);
      throw e;
    }
    telepathy.addEventListener("telepathy.device.portforward.client.event", this.eventHandler);
    telepathy.addStateListener(this.connectionListener);
  }
  
  /**
   * Undoes startService in reverse order: listeners are detached first, a failing Stop is only
   * logged, and the wake-up reserver is removed in every case.
   */
  private void stopService()
  {
    TelepathySystem telepathy = TelepathySystem.getInstance();
    
    telepathy.removeEventListener("telepathy.device.portforward.client.event", this.eventHandler);
    telepathy.removeStateListener(this.connectionListener);
    try
    {
      sendRequest("telepathy.device.portforward.client.Stop", null, null, NodeId.createMax());
    }
    catch (TelepathyException2 e)
    {
      Logger.warn("TelepathyPortforward", "PortForard stop error", e);
    }
    telepathy.removeWakeUpReserver(this);
  }

    /**
     * Used after a failed first start to stop the service only when no forward was recorded in the
     * meantime.
     */
    private void stopServiceIfUnused()
    {
        boolean unused;
        synchronized (this.boundPorts)
        {
            unused = this.boundPorts.size() == 0;
        }
        if (unused) {
            stopService();
        }
    }

    /**
     * Returns the local port for the forward. If the key is already bound, the cached port is
     * returned with no RPC. Otherwise a new forward is requested with BindPort 0, and the actual
     * port is taken from the reply.
     */
    public int startPortForward(String uuid, String address, int port)
            throws TelepathyException2
    {
        String key = buildKey(uuid, address, String.valueOf(port));
        boolean telepathyStarted = false;
        synchronized (this.boundPorts)
        {
            // An empty map means the service has not been started for forwards, so the cache
            // lookup is skipped because it could not find anything.
            if (this.boundPorts.size() == 0)
            {
                telepathyStarted = true;
            }
            else
            {
                Integer value = this.boundPorts.get(key);
                if (value != null) {
                    return value.intValue();
                }
            }
        }
        if (telepathyStarted) {
            startService();
        }
        TelepathySystem.getInstance().startSystem(false);

        TpKeyValueContainer reply = new TpKeyValueContainer();
        TpKeyValueContainer request = new TpKeyValueContainer();
        try
        {
            request.setString("Description", key);
            request.setString("BindAddr", "127.0.0.1");
            request.setUInt32("BindPort", 0L);
            // The device id in the request is converted from the text uuid, while the key keeps
            // the text form.
            request.setId("DeviceID", DeviceIdUtil.toDeviceId(uuid));

            request.setString("RemoteAddr", address);
            request.setUInt32("RemotePort", port);
            request.setUInt32("CryptoType", 2L);
            request.setInt32("ExpireTime", 900000);
            sendRequest("telepathy.device.portforward.client.StartPortForward", request, reply, NodeId.createMax());

            // A reply whose BindPort does not have value type 32 is raised as error 1 and handled
            // by the catch below like any other failure.
            if (reply.getValueType("BindPort") != 32) {
                throw new TelepathyException2(1);
            }
            int bindPort = (int) reply.getUInt32("BindPort");
            synchronized (this.boundPorts)
            {
                this.boundPorts.put(key, bindPort);
            }
            synchronized (this.eventHandler)
            {
                for (PortForwardListener listener : this.listeners) {
                    listener.onPortForwardStarted(uuid,address,port, bindPort);
                }
            }
            Logger.debug("TelepathyPortforward", "PortForward start " + key);
            return bindPort;
        }
        catch (TelepathyException2 ex)
        {
            // Error 800 runs the full stop for this key, which also stops the service if no
            // forward remains. Other errors only undo a service start made by this call.
            if (ex.getErrorCode() == 800) {
                try
                {
                    stopPortForwardByKey(key);
                }
                catch (TelepathyException2 ex2)
                {
                    Logger.warn("TelepathyPortforward", "", ex2);
                }
            } else if (telepathyStarted) {
                stopServiceIfUnused();
            }
            throw ex;
        }
        finally
        {
            request.close();
            reply.close();
        }
    }

    /**
     * Same as the other overload but asks for a specific local port. The port actually bound comes
     * from the reply, and the forward is not torn down on error 800.
     */
    public int startPortForward(String uuid, String address, int port, int bindPort) throws TelepathyException2 {
        String key = buildKey(uuid, address, String.valueOf(port));
        boolean telepathyStarted = false;
        synchronized (this.boundPorts)
        {
            if (this.boundPorts.size() == 0)
            {
                telepathyStarted = true;
            }
            else
            {
                Integer value = this.boundPorts.get(key);
                if (value != null) {
                    return value.intValue();
                }
            }
        }
        if (telepathyStarted) {
            startService();
        }
        TelepathySystem.getInstance().startSystem(false);

        TpKeyValueContainer reply = new TpKeyValueContainer();
        TpKeyValueContainer request = new TpKeyValueContainer();
        try {
            request.setString("Description", key);
            request.setString("BindAddr", "127.0.0.1");
            // The requested port is sent as given; the returned value is the one from the reply,
            // which overwrites the parameter below.
            request.setUInt32("BindPort", bindPort);
            request.setId("DeviceID", DeviceIdUtil.toDeviceId(uuid));

            request.setString("RemoteAddr", address);
            request.setUInt32("RemotePort", port);
            request.setUInt32("CryptoType", 2L);
            request.setInt32("ExpireTime", 900000);
            sendRequest("telepathy.device.portforward.client.StartPortForward", request, reply, NodeId.createMax());

            if (reply.getValueType("BindPort") != 32) {
                throw new TelepathyException2(1);
            }
            bindPort = (int)reply.getUInt32("BindPort");
            synchronized (this.boundPorts) {
                this.boundPorts.put(key, bindPort);
            }
            synchronized (this.eventHandler) {
                for (PortForwardListener listener : this.listeners) {
                    listener.onPortForwardStarted(uuid, address, port, bindPort);
                }
            }
            Logger.debug("TelepathyPortforward", "PortForward start " + key);
            return bindPort;
        } catch (TelepathyException2 ex) {
            if (telepathyStarted) {
                stopServiceIfUnused();
            }
            throw ex;
        } finally {
            request.close();
            reply.close();
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addListener(PortForwardListener listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.add(listener);
        }
    }

    /**
     * When isAll is false, keys whose port part is 8081 are kept. For "nas:8081/dev1", indexOf
     * returns 3, so the key is skipped; "nas:80/dev1" gives -1 and is stopped.
     */
    public void stopAllPortForwards(boolean isAll) throws TelepathyException2
    {
        Set<String> keys = new HashSet();
        synchronized (this.boundPorts) {
            Iterator localIterator1 = this.boundPorts.keySet().iterator();
            while (localIterator1.hasNext())
            {
                String key = (String)localIterator1.next();
                // forwards to port 8081 are kept unless all are to be stopped
                if ((isAll) || (key.indexOf(":8081/") <= 0)) {
                    keys.add(key);
                }
            }
        }
        // Stopping happens after the lock is released because stopPortForwardByKey removes entries
        // from boundPorts. If one stop throws, the remaining keys are left running.
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            stopPortForwardByKey((String)it.next());
        }
    }

    /**
     * Forgets all forwards locally without sending stop requests or stopping the service, so the
     * next startPortForward sees an empty map and runs startService again.
     */
    public void clearBoundPorts()
    {
        synchronized (this.boundPorts)
        {
            this.boundPorts.clear();
        }
    }

    public void stopPortForward(String uuid, String address, int port) throws TelepathyException2
    {
        String key = buildKey(uuid, address, String.valueOf(port));
        stopPortForwardByKey(key);
    }

    /**
     * Does not consult boundPorts; the state comes from the service for the key that buildKey
     * forms.
     */
    public ConnectionSettings getPortForwardStateByAddress(String uuid, String destinationAddress, int destinationPort) throws TelepathyException2
    {
        String key = buildKey(uuid, destinationAddress, String.valueOf(destinationPort));
        return getPortForwardState(key);
    }

    /**
     * Handles OnClosed events from the client service by running the normal stop path for the
     * forward named in Description.
     */
    private AppEventListener eventHandler = new AppEventListener()
    {
        @Override
        public void onMessage(String event, String type, TpMsg msg)
        {
            if (!event.equals("OnClosed")) {
                return;
            }
            TpKeyValueContainer container = new TpKeyValueContainer();
            try
            {
                if (msg.getContainer(container) != 0)
                {
                    Logger.warn("TelepathyPortforward", "", new IllegalArgumentException());
                    return;
                }
                // According to the log message below, value type 80 means a string; a Description
                // of any other type is logged and the event is ignored.
                if (container.getValueType("Description") != 80)
                {
                    Logger.error("TelepathyPortforward", "response Description is not String", new IllegalArgumentException());
                    return;
                }

                final String description = container.getString("Description");

                // The stop runs on a new thread, so the blocking StopPortForward RPC, and the
                // removal of this handler if stopService runs, happen outside onMessage.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            PortForwardManager.this.stopPortForwardByKey(description);
                        }
                        catch (TelepathyException2 ex)
                        {
                            Logger.warn("TelepathyPortforward", "", ex);
                        }
                    }
                }.start();
            }
            finally
            {
                container.close();
            }
        }
    };

    public static synchronized PortForwardManager getInstance()
    {
        if (instance == null)
        {
            instance = new PortForwardManager();
        }
        return instance;
    }
    
    /**
     * Only onPreNotify does anything. It stops every bound forward, working from a copy of the
     * keys because each stop removes its own key from boundPorts. A failed stop is logged and the
     * loop moves on.
     */
    private final TelepathySystem.SystemState connectionListener = new TelepathySystem.SystemState() {
        @Override
        public void onStart() {}
        
        @Override
        public void onStop() {}
        
        @Override
        public void onPreNotify() {
            Set<String> keys = null;
            synchronized (PortForwardManager.this.boundPorts) {
                keys = new HashSet(PortForwardManager.this.boundPorts.keySet());
            }
            Iterator localIterator = keys.iterator();
            while (localIterator.hasNext()) {
                String key = (String)localIterator.next();
                try {
                    PortForwardManager.this.stopPortForwardByKey(key);
                } catch (TelepathyException2 e) {
                    Logger.warn("TelepathyPortforward", "", e);
                }
            }
        }
        
        @Override
        public void onPostNotify() {}
      };

    /**
     * onPortForwardStopped receives the whole buildKey string, while onPortForwardStarted receives
     * its parts together with the bound local port.
     */
    public static abstract interface PortForwardListener
    {
        public abstract void onPortForwardStopped(String key);

        public abstract void onPortForwardStarted(String uuid, String address, int port, int bindPort);
    }
}
