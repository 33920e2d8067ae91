/*
 * Wraps a native UPnP control point in a start/stop lifecycle; the static block loads and globally
 * initialises the native library. The static AtomicBoolean started is both the running flag and
 * the monitor that start, stop and isStarted lock, so one control point runs per process at a
 * time. Four start overloads run one sequence: header lines from a properties file, native_setup,
 * listener registration from m_list, optional unicast mode, interface choice, rating, vendor
 * profile names, then native_start. Two other overloads delegate using the multicast address. A
 * failure anywhere in the sequence runs stopInternal, which releases native state and clears
 * started so a later start can retry.
 */
package jp.co.prirolix.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.prirolix.net.NetworkInterfaceHolder;
import jp.co.prirolix.net.WifiNicSelector;
import jp.co.prirolix.util.Logger;

public class ControlPointCommon implements Parcelable {

	private static final String TAG_NAME = "CPCommon";

    /**
     * Key prefix for extra HTTP header lines in the config file, numbered from 0, e.g.
     * http.additional.header_0 then http.additional.header_1; reading stops at the first missing
     * number.
     */
    private static final String HEADER_PROPERTY = "http.additional.header_";

    /**
     * Appended after every header line, including the last, so two lines A and B become
     * "A\r\nB\r\n".
     */
    private static final String CRLF_STRING = "\r\n";

	/**
	 * 設定ファイルの、ネットワークインターフェイス名設定項目キーのプレフィックス.
	 * [ni_name_番号]（番号は0スタート）として設定項目が記載される。
	 */
	private static final String NI_NAME_PREFIX = "ni_name_";

	/** UPnPマルチキャストアドレス定数. */
	public static final String UPNP_MULTICAST_ADDR = "239.255.255.250";

	/**
	 * Static, so it is shared by all instances; this class only resets it to false at the end of a
	 * successful start.
	 */
	protected static boolean stopRequested;
	/**
	 * Replaced with a new lock at the end of each successful start, so it stays null until the
	 * first start succeeds.
	 */
	protected static ReentrantLock criticalSectionLock;

	/**
	 * Static running flag and the monitor for start, stop and isStarted; because it is static, a
	 * second instance's start returns early while any instance is running.
	 */
	@SuppressWarnings("all")
	static final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Listener managers shared by all instances. Start hands each one to native code after
     * native_setup, and stopInternal removes them; both iterate under this list's monitor.
     */
    private static final ArrayList<ListenerManagerBase> m_list = new ArrayList<ListenerManagerBase>();

    /**
     * Set only by the start overloads that take an address, and cleared by stopInternal;
     * start(String) leaves it null.
     */
    private static Inet4Address m_unicastAddress = null;

    /**
     * Key prefix for vendor profile names, read as the prefix plus 0, 1 and so on until the first
     * gap.
     */
    private final String VENDOR_PN_PREFIX = "protocolmatching.vendor_profileName_"; // For vendor profile name configuration

    /**
     * Replaced by a fresh empty list on every start before readConfigFile fills it, so names from
     * an earlier run do not accumulate.
     */
    protected List<String> vendorProfileNames = null;
    /**
     * Sent to native_setSprlRating during each start; it starts at -1.
     */
    private int m_rating = -1;

    static {
        // The library must be loaded before native_init or any other native method runs; this
        // happens once, when the class is initialised.
        DmcLoader.loadLibrary();
        native_init();
    }

    private static final native void native_init (); // Global Initialization

    private final native void native_setup (String filePath);

    private final native void native_finalize();

    private final native void native_start();

    private final native void native_setUnicastMode(String str);

    private final native void native_setNetworkInterface(String str);

    private final native void native_releaseUnicastMode();

    private final native void native_releaseNetworkInterface();

    private final native void native_stop();

    private final native int native_getControlPointTasksCount();

    private final native void native_cancelSoapAction();

    /**
     * SPRL レーティングを設定する.
     * 
     * @param rating レーティング値
     */
    private final native void native_setSprlRating(int rating);

    /**
     * Receives null when the config yields no header lines, and receives null again from
     * stopInternal.
     */
    final native void setAdditionalHeaderString (String str);

	/**
	 * start(String filePath,...)からのみ呼ばれる.
	 * 
	 * @return additional header string
	 */
	final String readAdditionalHeaders(final String filePath) {
		// Every start overload has already rejected a null path, so this guard only fires for
		// other callers within the package.
		if (filePath == null) {
			throw new IllegalStateException("filePath is null");
		}
		Properties prop = new Properties();
		try {
			// Any load failure, including a missing file, is logged and treated as no extra
			// headers instead of aborting start.
			prop.load(new FileInputStream(filePath));
		} catch (Exception e) {
			Logger.info(TAG_NAME, "read config file failed", e);
			return null;
		}
		StringBuilder builder = null;
		// Header 0 must exist for any header to be read; if only header_1 is present, the result
		// is still null.
		String firstValue = prop
				.getProperty(HEADER_PROPERTY + 0);
		if (firstValue != null) {
			builder = new StringBuilder(firstValue);
			builder.append(CRLF_STRING);
			Logger.debug(TAG_NAME, "first additional header found");
		} else {
			Logger.debug(TAG_NAME, "no additional header");
			return null;
		}

		// Appends consecutive numbers until the first gap; with header_0, header_1 and header_3
		// set, only the first two are sent.
		for (int i = 1; true; i++) {
			String value = prop
					.getProperty(HEADER_PROPERTY + i);
			if (value != null) {
				builder.append(value);
				builder.append(CRLF_STRING);
			} else {
				break;
			}
		}

		return builder.toString();
	}

	/**
	 * 自動選択されたネットワークインターフェイスの名前を返す.
	 * ネットワークインターフェースが存在しない場合は、例外をスローする。
	 * 
	 * @return ネットワークインターフェイスの名前
	 * 
	 * @throws RuntimeException SocketException の場合、DM-Cの状態も停止状態に移行する
	 */
	private String selectNetworkInterface() {
		NetworkInterfaceHolder niHolder;
        String niName = null;
		try {
        	// A null holder leaves niName null, which is reported below as no available interface.
        	niHolder = WifiNicSelector.selectNetworkInterface();
        	if(niHolder != null){
        		niName = niHolder.getNetworkInterface().getName();
        	}
		} catch (SocketException e) {
			// Native resources are released before rethrowing, because the calling start has
			// already claimed the started flag.
			stopInternal();
			throw new RuntimeException(e);
		}

		if (niName == null) {
			throw new RuntimeException("no network interface is available.");
		} else {
			Logger.info(TAG_NAME, "NiName:" + niName
					+ " is auto selected.");
			return niName;
		}
	}

	/**
	 * コントロールポイントを開始する。
	 * 
	 * @param filePath デバイスタイプテーブルのあるファイル
	 * 
	 * @throws IllegalArgumentException filePath が null の場合
	 */
	public final void start(String filePath) {
		Logger.debug(TAG_NAME, "willing to go critical section: "
				+ "Java CP start");
		// Holding the started monitor makes concurrent start, stop and isStarted calls wait until
		// this whole sequence finishes.
		synchronized (started) {
			Logger.debug(TAG_NAME, "critical section start: Java CP start");
			// Arguments are checked before started is claimed, so a bad argument leaves the state
			// unchanged.
			if (filePath == null) {
				throw new IllegalArgumentException("filePath is null");
			}
			// If the control point is already running, the call returns silently and the new path
			// is ignored; restarting with other settings needs stop first.
			if (!started.compareAndSet(false, true)) {
				Logger.debug(TAG_NAME, "critical section end: Java CP start");
				return;
			}

			// Follows are all critical section codes
			try {
				// Headers go to native code before native_setup; null is passed when the file has
				// none or cannot be read.
				String additionalHeaders = readAdditionalHeaders(filePath);
				setAdditionalHeaderString(additionalHeaders);
				Logger.debug(TAG_NAME, "additional header is:\n"
						+ additionalHeaders);
				native_setup(filePath);

				// Listeners are registered after native_setup and before native_start, so they are
				// in place when the control point begins running.
				setListenerToNative();

				// Throws RuntimeException when no interface is found, and the catch below answers
				// that with stopInternal.
				String ns = selectNetworkInterface();
				native_setNetworkInterface(ns);

				native_setSprlRating(m_rating);

				vendorProfileNames = new ArrayList<String>();
				// The same file is loaded once more here, to collect vendor profile names into the
				// list just created.
				readConfigFile(filePath); // read again

				native_start();
				Logger.debug(TAG_NAME, "critical section end: " + "Java CP start");
			} catch (IllegalStateException e) {
				// After cleanup, IllegalStateException is wrapped in RuntimeException; other
				// runtime exceptions and OutOfMemoryError are rethrown unchanged.
				stopInternal();
				throw new RuntimeException(e);
			} catch (RuntimeException e) {
				stopInternal();
				throw e;
			} catch (OutOfMemoryError e) {
				stopInternal();
				throw e;
			}
			// Reached only when every step succeeded; after a failure, the previous stopRequested
			// value and lock stay in place.
			stopRequested = false; // 停止要求をリセット
			criticalSectionLock = new ReentrantLock();
		}
	}

	/**
	 * コントロールポイントを開始する。
	 * 
	 * @param filePath	デバイスタイプテーブルのあるファイル
	 * @param unicastAddress ユニキャストを行うリモートデバイスのアドレス（マルチキャストアドレスの場合はユニキャストモードにしない）
	 * 
	 * @throws IllegalArgumentException filePathがnullの場合
	 * @throws IllegalArgumentException unicastAddressがnullの場合
	 */
	public final void start(String filePath, Inet4Address unicastAddress) {
		Logger.debug(TAG_NAME, "willing to go critical section: "
				+ "Java CP start");
		synchronized (started) {
			Logger.debug(TAG_NAME, "critical section start: Java CP start");
			if (filePath == null) {
				throw new IllegalArgumentException("filePath is null");
			}
			if (unicastAddress == null) {
				throw new IllegalArgumentException("ipAddress is null");
			}

			if (!started.compareAndSet(false, true)) {
				Logger.debug(TAG_NAME, "critical section end: Java CP start");
				return;
			}

			// Follows are all critical section codes
			/* stopInternal()によるリソース開放を必要とする箇所 */
			try {
				String additionalHeaders = readAdditionalHeaders(filePath);
				setAdditionalHeaderString(additionalHeaders);
				Logger.debug(TAG_NAME, "additional header is:\n"
						+ additionalHeaders);
				native_setup(filePath);

				setListenerToNative();

				String uniAddrStr = unicastAddress.getHostAddress();
				if ((uniAddrStr != null)
						&& (UPNP_MULTICAST_ADDR.compareTo(uniAddrStr) != 0)) {
					native_setUnicastMode(unicastAddress.getHostAddress());
				}

				String ns = selectNetworkInterface();
				native_setNetworkInterface(ns);

				native_setSprlRating(m_rating);

				vendorProfileNames = new ArrayList<String>();
				readConfigFile(filePath); // read again

				native_start();
				Logger.debug(TAG_NAME, "critical section end: " + "Java CP start");
				// Recorded only after native_start returns. It is recorded even when it is the
				// multicast address and unicast mode was skipped.
				m_unicastAddress = unicastAddress;
			} catch (IllegalStateException e) {
				stopInternal();
				throw new RuntimeException(e);
			} catch (RuntimeException e) {
				stopInternal();
				throw e;
			} catch (OutOfMemoryError e) {
				stopInternal();
				throw e;
			}
			stopRequested = false; // 停止要求をリセット
			criticalSectionLock = new ReentrantLock();
		}
	}

	/**
	 * 非推奨.
	 * 
	 * @deprecated use {@link ControlPointCommon#start(String)}
	 * @param filePath 設定ファイルのパス
	 * @param niIfnum 設定ファイルで読み込むネットワークインターフェイス番号（負の場合は自動選択）
	 * 
	 * @throws IllegalArgumentException filePathがnullの場合
	 */
	@Deprecated
	public final void start(String filePath, int niIfnum) {
		Inet4Address address = null;
		try {
			// Parsing a dotted IPv4 literal needs no name lookup, so the catch is not expected to
			// run. If it did, the null address would make the delegated start throw
			// IllegalArgumentException.
			address = (Inet4Address) Inet4Address.getByName(UPNP_MULTICAST_ADDR);
		} catch (UnknownHostException e) {
			// won't come here forever
		}

		start(filePath, address, niIfnum);
	}

	/**
	 * {@link ControlPointCommon#start(String, Inet4Address)}に準じた形で、<br>
	 * 指定された名前のネットワークインターフェイスを使用する。
	 * 
	 * @param filePath 設定ファイルのパス
	 * @param niName 接続に使用するネットワークインターフェイスの名前
	 * 
	 * @throws IllegalArgumentException filePathがnullの場合
	 * @throws IllegalArgumentException niNameがnullの場合
	 * 
	 * @see ControlPointCommon#start(String, Inet4Address)
	 */
	public final void start(String filePath, String niName) {
		Inet4Address address = null;
		try {
			address = (Inet4Address) Inet4Address.getByName(UPNP_MULTICAST_ADDR);
		} catch (UnknownHostException e) {
			// won't come here forever
		}

		start(filePath, address, niName);
	}

	/**
	 * {@link ControlPointCommon#start(String, Inet4Address)}に準じた形で、<br>
	 * 設定ファイルの &quot;ni_name_[番号]&quot; に該当する名前の
	 * ネットワークインターフェイスを使用する。<br>
	 * 
	 * @deprecated use
	 *             {@link ControlPointCommon#start(String, Inet4Address, String)}
	 * @param filePath 設定ファイルのパス
	 * @param unicastAddress ユニキャストを行うリモートデバイスのアドレス
	 * @param niIfnum
	 *            設定ファイルで読み込むネットワークインターフェイス番号（負の場合は自動選択）
	 * 
	 * @throws IllegalArgumentException filePathがnullの場合
	 * @throws IllegalArgumentException unicastAddressがnullの場合
	 * 
	 * @see ControlPointCommon#start(String, Inet4Address, String)
	 * @see ControlPointCommon#start(String, Inet4Address)
	 */
	@Deprecated
	public final void start(String filePath, Inet4Address unicastAddress,
			int niIfnum) {
		Logger.debug(TAG_NAME, "willing to go critical section: "
				+ "Java CP start");
		synchronized (started) {
			Logger.debug(TAG_NAME, "critical section start: Java CP start");
			if (filePath == null) {
				throw new IllegalArgumentException("filePath is null");
			}
			if (unicastAddress == null) {
				throw new IllegalArgumentException("ipAddress is null");
			}

			if (!started.compareAndSet(false, true)) {
				Logger.debug(TAG_NAME, "critical section end: Java CP start");
				return;
			}

			// Follows are all critical section codes
			/* stopInternal()によるリソース開放を必要とする箇所 */
			try {
				String additionalHeaders = readAdditionalHeaders(filePath);
				setAdditionalHeaderString(additionalHeaders);
				Logger.debug(TAG_NAME, "additional header is:\n"
						+ additionalHeaders);
				native_setup(filePath);

				setListenerToNative();

				String uniAddrStr = unicastAddress.getHostAddress();
				if ((uniAddrStr != null)
						&& (UPNP_MULTICAST_ADDR.compareTo(uniAddrStr) != 0)) {
					native_setUnicastMode(unicastAddress.getHostAddress());
				}

				String ns;
				// A negative number selects automatically. Otherwise the name comes from the
				// numbered key, e.g. niIfnum 1 reads ni_name_1, and a missing key throws
				// IllegalArgumentException.
				if (niIfnum < 0) {
					ns = selectNetworkInterface();
				} else {
					ns = getNiNameByFile(filePath, niIfnum);
					Logger.info(TAG_NAME, "NiName:" + ns
							+ " from config file.");
				}
				native_setNetworkInterface(ns);

				native_setSprlRating(m_rating);

				vendorProfileNames = new ArrayList<String>();
				readConfigFile(filePath); // read again

				native_start();
				Logger.debug(TAG_NAME, "critical section end: " + "Java CP start");
				m_unicastAddress = unicastAddress;
			} catch (IllegalStateException e) {
				stopInternal();
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				// Raised by getNiNameByFile when the numbered key is missing; started is released
				// before the exception leaves.
				stopInternal();
				throw e;
			} catch (RuntimeException e) {
				stopInternal();
				throw e;
			} catch (OutOfMemoryError e) {
				stopInternal();
				throw e;
			}
			stopRequested = false; // 停止要求をリセット
			criticalSectionLock = new ReentrantLock();
		}
	}

	/**
	 * {@link ControlPointCommon#start(String, Inet4Address)}に準じた形で、<br>
	 * 指定された名前のネットワークインターフェイスを使用する。
	 * 
	 * @param filePath 設定ファイルのパス
	 * @param unicastAddress ユニキャストを行うリモートデバイスのアドレス
	 * @param niName 接続に使用するネットワークインターフェイスの名前
	 * 
	 * @throws IllegalArgumentException filePathがnullの場合
	 * @throws IllegalArgumentException unicastAddressがnullの場合
	 * @throws IllegalArgumentException niNameがnullの場合
	 * 
	 * @see ControlPointCommon#start(String, Inet4Address)
	 */
	public final void start(String filePath, Inet4Address unicastAddress,
			String niName) {
		Logger.debug(TAG_NAME, "willing to go critical section: "
				+ "Java CP start");
		synchronized (started) {
			Logger.debug(TAG_NAME, "critical section start: Java CP start");
			if (filePath == null) {
				throw new IllegalArgumentException("filePath is null");
			}
			if (unicastAddress == null) {
				throw new IllegalArgumentException("ipAddress is null");
			}
			if (niName == null) {
				throw new IllegalArgumentException("niName is null");
			}

			if (!started.compareAndSet(false, true)) {
				Logger.debug(TAG_NAME, "critical section end: Java CP start");
				return;
			}

			// Follows are all critical section codes
			/* stopInternal()によるリソース開放を必要とする箇所 */
			try {
				String additionalHeaders = readAdditionalHeaders(filePath);
				setAdditionalHeaderString(additionalHeaders);
				Logger.debug(TAG_NAME, "additional header is:\n"
						+ additionalHeaders);
				native_setup(filePath);

				setListenerToNative();

				String uniAddrStr = unicastAddress.getHostAddress();
				if ((uniAddrStr != null)
						&& (UPNP_MULTICAST_ADDR.compareTo(uniAddrStr) != 0)) {
					native_setUnicastMode(unicastAddress.getHostAddress());
				}

				// The given name is passed on as is, with no automatic selection and no check that
				// the interface exists.
				native_setNetworkInterface(niName);

				native_setSprlRating(m_rating);

				vendorProfileNames = new ArrayList<String>();
				readConfigFile(filePath); // read again

				native_start();
				Logger.debug(TAG_NAME, "critical section end: " + "Java CP start");
				m_unicastAddress = unicastAddress;
			} catch (IllegalStateException e) {
				stopInternal();
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				stopInternal();
				throw e;
			} catch (RuntimeException e) {
				stopInternal();
				throw e;
			} catch (OutOfMemoryError e) {
				stopInternal();
				throw e;
			}
			stopRequested = false; // 停止要求をリセット
			criticalSectionLock = new ReentrantLock();
		}
	}

	/**
	 * Within given config file, search the name of network interface corresponding
	 * to nic id, and then return the name found. Or throw
	 * IllegalArgumentException if not exists. (only used by start(,,int))
	 * 
	 * @param filePath Configuration file path.
	 * @param niIfnum target nic id.
	 * @return The name corresponding to target nic id.
	 * @throws IllegalArgumentException When maps a given nic id
	 *         is not found in the configuration file.
	 */
	private String getNiNameByFile(final String filePath, int niIfnum) {
		Properties prop = new Properties();
		try {
			// IOException, including a missing file, is wrapped in RuntimeException, and the
			// calling start answers that with stopInternal.
			prop.load(new FileInputStream(filePath));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		String ns = prop.getProperty(NI_NAME_PREFIX + String.valueOf(niIfnum));
		if (ns == null) {
			// Thrown without a message when the file has no entry for that number.
			throw new IllegalArgumentException();
		}
		return ns;

	}

	/**
	 * コントロールポイントを停止し、リソースを解放する。
	 * 
	 * @see ControlPointCommon#start(String)
	 */
	public final void stop() {
		Logger.debug(TAG_NAME, "willing to go critical section: " 
				+ "Java CP stop");
		synchronized (started) {
			Logger.debug(TAG_NAME, "critical section start: Java CP stop");
			// Runs stopInternal unconditionally, even when nothing was started, and leaves started
			// false.
			stopInternal();
			Logger.debug(TAG_NAME, "critical section end: Java CP stop");
		}
	}
	
	/**
	 * Each teardown step except native_finalize sits in its own try, so a failing step is logged
	 * and later steps still run; started is cleared near the end, allowing a new start.
	 */
	private void stopInternal() {
		// Make sure all resources are cleared, exception tolerated.
		try {
			native_stop(); 
		} catch (Exception e) {
			Logger.info(TAG_NAME, "Exception occured: native_stop");
		}
		try { removeListenerFromNative(); } catch (Exception e) {
			Logger.info(TAG_NAME, "Exception occured: removeListenerFromNative");
		}
		try { native_releaseUnicastMode(); } catch (Exception e) {
			Logger.info(TAG_NAME, "Exception occured: native_releaseUnicastMode");
		}
		try { native_releaseNetworkInterface(); } catch (Exception e) {
			Logger.info(TAG_NAME,
					"Exception occured: native_releaseNetworkInterface");
		}

		native_finalize();
		try { setAdditionalHeaderString(null); } catch (Exception e) {
			Logger.info(TAG_NAME, "Exception occured: setAdditionalHeaderString");
		}
		started.set(false);
		m_unicastAddress = null;
	}

	public final boolean isStarted() {
		Logger.debug(TAG_NAME, "willing to go critical section: "
				+ "Java CP isStarted");
		// Synchronising means a caller waits out an in-progress start or stop, so it never sees
		// the flag set while setup is still running.
		synchronized (started) {
			Logger.debug(TAG_NAME, "critical section start: Java CP isStarted");
			Logger.debug(TAG_NAME, "critical section end: Java CP isStarted");
			return started.get();
		}
	}
	
	/**
	 * Cancels ongoing SOAP actions.
	 */
	public final void cancelSoapAction() {
		// Goes straight to native code without taking the started monitor, so it can run while
		// start or stop holds it.
		native_cancelSoapAction();
	}
	
	/**
	 * Return the number of ControlPoint tasks currently running.
	 * @return Number of ControlPoint tasks currently running.
	 */
	public final int getControlPointTasksCount() {
		return native_getControlPointTasksCount();
	}

    /**
     * ユニキャストのターゲットアドレスを返す。
     * 
     * @return ユニキャストのターゲットアドレス（未設定の場合は null）
     */
    public final Inet4Address getUnicastTargetAddress() {
        // Read without locking; it is null before any start that takes an address, after
        // start(String), and after stop.
        return m_unicastAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable support writes nothing, so no field of this object travels through a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private void removeListenerFromNative() {
        synchronized (m_list) {
            Iterator<ListenerManagerBase> it = m_list.iterator();
            while (it.hasNext()) {
                ListenerManagerBase i = it.next();
                i.removeListenerFromNative();
            }
        }
    }

    private void setListenerToNative() {
        // Both registration and removal iterate under m_list's own monitor, separate from the
        // started monitor that their callers already hold.
        synchronized (m_list) {
            Iterator<ListenerManagerBase> it = m_list.iterator();
            while (it.hasNext()) {
                ListenerManagerBase i = it.next();
                i.setListenerToNative();
            }
        }
    }

    /**
     * Read config file to get the configured names of vendor profiles.
     * 
     * @param filePath Config file path.
     */
    @SuppressWarnings("boxing")
    private void readConfigFile(String filePath) {
        // Reads the file again. Unlike the other readers, a failure here is only printed, which
        // leaves vendorProfileNames empty while start goes on to native_start.
        Properties prop = new Properties();
        try {
            prop.load(new FileInputStream(filePath));

            // Setup vendor profile names
            String tmpString;
            // Collects names for keys ending 0, 1 and so on until the first missing one; e.g. with
            // 0 and 2 set, only one name is collected.
            for (int i = 0; ; i++) {
                tmpString = prop.getProperty(VENDOR_PN_PREFIX + String.valueOf(i));
                if (tmpString != null) {
                    vendorProfileNames.add(tmpString);
                } else {
                    break;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
