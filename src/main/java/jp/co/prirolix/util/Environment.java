/*
 * Singleton, built in the static block, that copies an ABI-specific native library from the app's
 * assets into its private files directory. Asset and file names are stored as masked byte arrays
 * and unmasked by decodeAssetName just before use. installLibrary remembers the first context and
 * passes the files directory to native code once. Each call then overwrites the target file with
 * the asset chosen for the detected ABI.
 */
package jp.co.prirolix.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 実行環境
 * 
 */
public class Environment {
	
	static {
		// Static initializers run in source order, so this block runs before the byte arrays below
		// are assigned and must not use them.
		CommonNativeLoader.load();
		native_init();
		instance = new Environment();
	}
	
	/** ライブラリファイル名 */
	private static final byte[] libraryFileName = { 0x5F, 0x57, 0x47 };
	/** Armeabi-v7aアセット名 */
	private static final byte[] armV7aAsset = { 0x5F, 0x57, 0x47 };
	/** Arm64assetアセット名 */
	private static final byte[] arm64Asset = { 0x44, 0x5B, 0x54 };
	/** x86アセット名 */
	private static final byte[] x86Asset = { 0x44, 0x5D, 0x58, 0x42 };
	/** x86_64アセット名 */
	private static final byte[] x86_64Asset = { 0x5B, 0x5D, 0x44 };

	/**
	 * バイト配列(アセット名)をStringに変換する
	 * 
	 * @param arry バイト配列(アセット名)
	 * @return String
	 */
	private String decodeAssetName(byte[] arry){
		
		byte[] decodedAssetName = new byte[arry.length];
		
		for (int i = 0; i < arry.length; i++) {
			// Each byte is XORed with 0x30, and the result is turned into a String using the
			// platform default charset.
			decodedAssetName[i] = (byte)(arry[i] ^ 0x30);
		}
		
		return new String(decodedAssetName);
	}

	/** インスタンス */
	private static Environment instance;
	
	/** コンテキスト */
	private Context context = null;
	
	/** ファイルディレクトリ */
	private File filesDir = null;
	
	/**
	 * コンストラクタ
	 */
	private Environment() {
		
	}
	
	/**
	 * インスタンスを取得する。
	 * 
	 * @return 実行環境
	 */
	public static Environment getInstance() {
		return instance;
	}
	
	/**
	 * ファイルディレクトリ設定
	 * 
	 * @param context コンテキスト
	 */
	private void setupFilesDir(Context context) {
		this.filesDir = context.getFilesDir();
		if (filesDir!=null) {
			native_initialize(filesDir.getAbsolutePath());
		}
	}
	
	/**
	 * ライブラリインストール
	 * 
	 * @param context コンテキスト
	 */
	public void installLibrary(Context context) {
		if (context==null) {
			throw new IllegalArgumentException();
		}
		// Only the first non-null context is stored, and setupFilesDir runs only then, so
		// native_initialize receives the files path at most once.
		if (this.context==null) {
			this.context = context;
			setupFilesDir(context);
		}
		try {
			File target = new File(this.context.getFilesDir(), decodeAssetName(libraryFileName));
			SystemProperty.Abi abi = SystemProperty.detectAbi();
			InputStream in=null;
			// Any ABI not matched here, including UNKNOWN, falls back to the armeabi-v7a asset.
			if (abi==SystemProperty.Abi.ARM_V7A) {
				in = this.context.getAssets().open(decodeAssetName(armV7aAsset));
			} else
			if (abi==SystemProperty.Abi.ARM_64) {
				in = this.context.getAssets().open(decodeAssetName(arm64Asset));
			} else
			if (abi==SystemProperty.Abi.X86) {
				in = this.context.getAssets().open(decodeAssetName(x86Asset));
			} else
			if (abi==SystemProperty.Abi.X86_64) {
				in = this.context.getAssets().open(decodeAssetName(x86_64Asset));
			} else {
				in = this.context.getAssets().open(decodeAssetName(armV7aAsset));
			}
			// FileOutputStream truncates an existing file, so each call replaces the previous
			// copy.
			OutputStream out = new FileOutputStream(target);
			final byte[] buffer = new byte[1024];
			try {
				for (;;) {
					int len = in.read(buffer, 0, buffer.length);
					if (len==-1) {
						break;
					}
					out.write(buffer, 0, len);
				}
				out.flush();
			} finally {
				if (in!=null) {
					try { in.close(); } catch(IOException e) { }
				}
				if (out!=null) {
					try { out.close(); } catch(IOException e) { }
				}
			}
		} catch(Exception e) {
			
		}
	}
	
	private static final native void native_init();
	private static final native void native_initialize(String path);
}
