/*
 * Reads system properties through native code and works out the device ABI. detectAbi checks the
 * Build fields first and consults the ro.product.cpu.abi properties only when Build yields no
 * recognized name. abiFromName maps the four known ABI names case-insensitively and maps
 * everything else to UNKNOWN.
 */
package jp.co.prirolix.util;

import android.os.Build;

/**
 * プロパティ
 * 
 */
public class SystemProperty {

	static {
		CommonNativeLoader.load();
	}
	
	private static final String tag = SystemProperty.class.getSimpleName();
	
	/**
	 * ABI
	 */
	public enum Abi {
		ARM_V7A,
		ARM_64,
		X86,
		X86_64,
		UNKNOWN
	}
	
	/**
	 * コンストラクタ
	 */
	private SystemProperty() {
		
	}
	
	/**
	 * プロパティを取得する
	 * 
	 * @param key キー
	 * @return バリュー
	 */
	public static String getProperty(String key) {
		if (key==null) {
			throw new IllegalArgumentException();
		}
		String result = native_getSystemProperty(key);
		Logger.debug(tag, "key: "+key+", value: "+result);
		return result;
	}
	
	/**
	 * ABIを取得する。Buildから判定できない場合はシステムプロパティから判定する。
	 * 
	 * @return ABI
	 */
	public static Abi detectAbi() {
		Abi abi = detectAbiFromBuild();
		if (abi==Abi.UNKNOWN) {
			abi = detectAbiFromSystemProperty();
		}
		return abi;
	}
	
	private static Abi detectAbiFromBuild() {
		Abi abi = Abi.UNKNOWN;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// SUPPORTED_ABIS is listed in preference order and the first recognized name wins. For
			// example, arm64-v8a, armeabi-v7a, armeabi gives ARM_64.
			for ( String name : Build.SUPPORTED_ABIS ) {
				Logger.debug("build", "CPU_ABI:" + name);
				abi = abiFromName(name);
				if (abi != Abi.UNKNOWN) {
					break;
				}
			}
		} else {
			Logger.debug(tag, "CPU_ABI="+ Build.CPU_ABI + ", CPU_ABI2="+ Build.CPU_ABI2 + ", MODEL="+ Build.MODEL);
			abi = abiFromName(Build.CPU_ABI);
			if (abi==Abi.UNKNOWN) {
				abi = abiFromName(Build.CPU_ABI2);
			}
		}
		return abi;
	}
	
	private static Abi abiFromName(String name) {
		if (name == null) {
			return Abi.UNKNOWN;
		}
		else if (name.equalsIgnoreCase("armeabi-v7a")) {
			return Abi.ARM_V7A;
		}
		else if (name.equalsIgnoreCase("arm64-v8a")) {
			return Abi.ARM_64;
		}
		else if (name.equalsIgnoreCase("x86")) {
			return Abi.X86;
		}
		else if (name.equalsIgnoreCase("x86_64")) {
			return Abi.X86_64;
		}
		else {
			return Abi.UNKNOWN;
		}
	}
	
	private static Abi detectAbiFromSystemProperty() {
		Abi abi = Abi.UNKNOWN;
		String property1 = null;
		String property2 = null;
		// A failing lookup is caught and ignored, leaving the property null. abiFromName turns
		// null into UNKNOWN, so the second property is then tried.
		try {
			property1 = getProperty("ro.product.cpu.abi");
			Logger.debug(tag, "SystemProperty1: "+property1);
		} catch(Exception e) {
		}
		abi = abiFromName(property1);
		if (abi==Abi.UNKNOWN) {
			try {
				property2 = getProperty("ro.product.cpu.abi2");
				Logger.debug(tag, "SystemProperty2: "+property2);
			} catch(Exception e) {
			}
			abi = abiFromName(property2);
		}
		return abi;
	}
	
	private static final native String native_getSystemProperty(String key);
}
