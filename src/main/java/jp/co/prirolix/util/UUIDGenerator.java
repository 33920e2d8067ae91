/*
 * Ensures the UUID and common native libraries are loaded when the class initializes, before its
 * native UUID method is used.
 */
package jp.co.prirolix.util;

/**
 * UUID生成
 * 
 */
public class UUIDGenerator {

	static {
		UuidNativeLoader.ensureLoaded();
		CommonNativeLoader.load();
	}

	/**
	 * UUID生成
	 */
	private static final native String native_uuid_generate_time();
}
