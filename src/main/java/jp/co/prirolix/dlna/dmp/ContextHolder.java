/*
 * Process-wide singleton holding one Android Context; setContext must supply it before getLogger
 * builds a DebugLogger from it.
 */
package jp.co.prirolix.dlna.dmp;

import android.content.Context;

class ContextHolder {

  private static ContextHolder INSTANCE = new ContextHolder();
  
  private Context context = null;
  
  public static ContextHolder getInstance(){
    return INSTANCE;
  }
  
  /**
   * Rejects null, so the stored context can only be replaced by a real one.
   */
  public void setContext(Context ctx){
    if(ctx == null){
      throw new IllegalArgumentException();
    }
    this.context = ctx;
  }
  
  public jp.co.prirolix.util.DebugLogger getLogger(){
    return jp.co.prirolix.util.DebugLoggerFactory.getLogger(context);
  }
}
