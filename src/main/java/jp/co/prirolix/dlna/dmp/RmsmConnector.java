/*
 * Binds to a service in the app's own package to look up forwarding settings for a content URI,
 * then writes them into a ResourceUriBuilder. applyForwardInfo calls queryForwardInfo, which
 * blocks in waitForService until the binder callback fires or timeoutMillis passes. The shared
 * lock guards the service reference between the binder callback thread and the calling thread.
 * unbindService releases the binding and wakes any thread still waiting.
 */
package jp.co.prirolix.dlna.dmp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.prirolix.security.rmsm.ipc.RmsManager;
import jp.co.prirolix.security.rmsm.ipc.ServerSettings;
import jp.co.prirolix.util.Logger;

class RmsmConnector {

  private Object lock = new Object();

  private Context context = null;
  private RmsManager service = null;
  private final int timeoutMillis;

  RmsmConnector(Context context, int timeoutMillis) {
    this.context = context;
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * Binder callbacks set or clear service under lock and call notifyAll; this is what ends the
   * timed wait in waitForService early.
   */
  private ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      synchronized (lock) {
        RmsmConnector.this.service = RmsManager.Stub.asInterface(service);
        lock.notifyAll();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      synchronized (lock) {
        service = null;
        lock.notifyAll();
      }
    }
  };

  /**
   * Binds only when no service is held. If binding is refused, the wait times out or the wait is
   * interrupted, service stays null and callers go on without forwarding settings.
   */
  private void waitForService(){
    synchronized(lock){
      if (service == null) {
        Intent intent = new Intent("jp.co.prirolix.dlna.rmsm.api.s0002.action.SPECIFY");
        intent.setPackage(context.getPackageName());
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE) == false) {
          Logger.debug("RMSM_W", "bindService() is failed.");
        } else {
          try {
            Logger.debug("RMSM_W", "WAIT for RMSM to be BINDED");
            // wait releases lock so onServiceConnected can take it; per Object.wait, a
            // timeoutMillis of 0 waits with no time limit.
            lock.wait(timeoutMillis);
            Logger.debug("RMSM_W", "WAITING RMSM AWAKENED");
          } catch (InterruptedException ie) {
            // 待機が中断された場合は、転送情報なしで続行する
          }
        }
      }
    }
  }
  
  /**
   * Returns null when the service could not be bound or the remote call throws; otherwise whatever
   * the service returns for this URI.
   */
  ServerSettings queryForwardInfo(String uriStr) {
    
    waitForService();
    
    ServerSettings forwardInfo = null;
    if (service == null) {
      Logger.debug("RMSM_W", "RmsManager bind failed.");
    } else {
      try {
        Logger.debug("RMSM_W", "rmsMgr.getForwardInfo(" + uriStr + ") start.");
        forwardInfo = service.getServerSettings(uriStr);
      } catch (Exception e) {
        Logger.debug("RMSM_W", "getForwardInfo() is failed.", e);
      }
      Logger.debug("RMSM_W", "no forwardInfo.");
    }
    return forwardInfo;
  }
  
  /**
   * Notifies even when nothing is bound, so a thread still blocked in waitForService is released.
   */
  void unbindService() {
    synchronized(lock){
      if (service != null) {
        context.unbindService(connection);
      }
      lock.notifyAll();
    }
  }
  
  void applyForwardInfo(String contentUri, ResourceUriBuilder builder){
    ServerSettings forwardInfo = queryForwardInfo(contentUri);
    if (forwardInfo != null) {
      
      String raHost = forwardInfo.getHost();
      int raPort = forwardInfo.getPort();
      int akePort = forwardInfo.getAkePort();
      int socketType = forwardInfo.getSocketType();
      int localHttpPort = forwardInfo.getLocalHttpPort();
      int localAkePort = forwardInfo.getLocalAkePort();
      
      Logger.debug("RMSM_W", "remote host = " + raHost);
      Logger.debug("RMSM_W", "remote port = " + raPort);
      Logger.debug("RMSM_W", "remote AKE port = " + akePort);
      Logger.debug("RMSM_W", "socket type = " + socketType);
      Logger.debug("RMSM_W", "remote Local HTTP port = " + localHttpPort);
      Logger.debug("RMSM_W", "remote Local AKE port = " + localAkePort);
      
      /* AKEポートが指定されていない(-1)場合は、何も設定しない */
      if (akePort != -1) {
        // A missing host or port falls back to the builder's own URI. For example, raPort -1 with
        // a URI on port 8080 sets the RA port to "8080", while akePort is always taken from the
        // settings.
        if (raHost == null) {
          raHost = builder.getUri().getHost();
          Logger.debug("RMSM_W", "remote host(sub) = " + raHost);
        }
        builder.setRaHost(raHost);
        
        if (raPort == -1) {
          raPort = builder.getUri().getPort();
          Logger.debug("RMSM_W", "remote port(sub) = " + raPort);
        }
        builder.setRaPort(String.valueOf(raPort));
        
        builder.setDtcp1RaPort(String.valueOf(akePort));
        
        if(socketType == -1) {
          socketType = 1; // 未指定時は「GENERAL」として扱う
          Logger.debug("RMSM_W", "socket type(sub) = " + socketType);
        }
        // Type 2 maps to UDT; 1, an unspecified -1 and any other value map to GENERAL.
        switch (socketType) {
        case 2:
          builder.setSocketType("UDT");
          break;
        case 1:
        default:
          builder.setSocketType("GENERAL");
        }
        
        // Local ports are set only when given; -1 leaves the builder as it was for that field.
        if(localHttpPort != -1) {
          builder.setSrcLocalPort(String.valueOf(localHttpPort));
        }
        
        if(localAkePort != -1) {
          builder.setSrcLocalDtcpPort(String.valueOf(localAkePort));
        }
      }
    }
  }
}
