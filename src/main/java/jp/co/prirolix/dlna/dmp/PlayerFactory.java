/*
 * Creates the DlnaPlayer2 implementation, refusing platforms older than API level 16 (Jelly Bean).
 */
package jp.co.prirolix.dlna.dmp;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import jp.co.prirolix.util.Logger;

/**
 * DLNA対応Android標準のMediaPlayerインタフェース準拠のプレイヤーを取得します。
 * 
 */
public class PlayerFactory {
  
  public static DlnaPlayer2 createPlayer(Context context, String url, String certDirPath) throws IOException {
    Logger.debug("DtcpIpMediaPlayerFactory", "sdk.version=" + Build.VERSION.SDK_INT);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      // Thrown unchecked rather than as IOException, so callers that catch only IOException will
      // not handle it.
      throw new RuntimeException("UNSUPPORTED_OS_VERSION_ERROR");
    }
    return new DlnaMediaPlayer(context, url, certDirPath);
  }
}
