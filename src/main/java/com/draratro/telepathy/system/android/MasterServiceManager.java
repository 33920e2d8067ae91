/*
 * Manages the files and processes behind a master service in the app's private files directory. A
 * version file records the app version code, so detectInstallState can tell a new install, an
 * unchanged one or a changed one. An exclusive lock on the tpstatus file marks the service as
 * running. stopMasterService asks Android to stop the service and then polls that lock through
 * isStatusLocked. Processes of the TpMasterAndroid executable are found through ProcessInfo and
 * are either interrupted or killed.
 */
package com.draratro.telepathy.system.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.draratro.telepathy.common.core.NativeBacked;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
class MasterServiceManager implements NativeBacked {
	
	private static final int SIGINT = 2;
	
	enum VersionState {
		newinstall,
		same,
		different
	}
	
	static int findFreePort(int min, int max) throws Exception {
	    // max is a count, not an upper bound: min 5000 and max 10 tests ports 5000 to 5009 and
	    // throws if none can be bound.
	    for (int i = min; i < min + max; i++) {
	        if (isPortFree(i)) {
	            return i;
	        }
	    }
	    throw new Exception("scanBlankPort:error");
	}
	
	private static int readVersionFile(File f) throws IOException {
		FileLineReader2 reader = null;
		String line;
		try {
			reader = new FileLineReader2(f);
			line = reader.readLine(1024);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		// Parsing happens after the reader is closed. An empty file gives a null line, which makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(line);
	}
	
	protected static VersionState detectInstallState(Context appContext) throws IOException {
		String verPath = filePath(appContext, "version.txt");
		File verFile = new File(verPath);
		
		int code = getAppVersionCode(appContext);
		// A missing version file counts as a new install, and deleteVersionFile causes the same
		// result. Otherwise the stored code is compared with the installed one: stored 3 against
		// installed 4 gives different.
		if (!verFile.exists()) {
			return VersionState.newinstall;
		} else {
			int storedVerCode = readVersionFile(verFile);
			if (code == storedVerCode) {
				return VersionState.same;
			} else {
				return VersionState.different;
			}
		}
	}
	
	private static String filePath(Context appContext, String filename) {
		return appContext.getFilesDir().toString() + File.separatorChar + filename;
	}

	protected static void waitOldProcessDead(Context appContext, int timeout) throws CodedException, InterruptedException {
		waitForProcessExit(appContext, timeout, filePath(appContext, "TpMasterAndroid"));
	}

	protected static void waitForProcessExit(Context appContext, int timeout, String executablePath) throws CodedException, InterruptedException {
		long finishTimeMillis = timeout + System.currentTimeMillis();
		
		int p = countProcesses(appContext, executablePath, true);
		int b = countProcesses(appContext, executablePath, false);

		// Waits until both counts, for isMaster true and false, reach zero. It rechecks every 100
		// ms and throws code 11005 once the millisecond deadline passes.
		while (0 < p || 0 < b) {
			Thread.sleep(100);

			p = countProcesses(appContext, executablePath, true);
			b = countProcesses(appContext, executablePath, false);
			if (finishTimeMillis < System.currentTimeMillis()) {
				throw new CodedException("waitOldProcessDead:finishTimeMillis < System.currentTimeMillis:error", null, 11005);
			}
		}
		return;
	}

	protected static void stopMasterService(Context appContext, long timeout) throws CodedException {
		Context app = appContext;
		Intent intent = new Intent(app, TpMasterAndroidService.class);
		app.stopService(intent);
		
		long finishTimeMillis = System.currentTimeMillis() + timeout;
		
		// The service counts as alive while another holder keeps the tpstatus lock. Interrupts are
		// swallowed, so waiting continues until the lock frees or the timeout in milliseconds
		// expires with code 11005.
		while (isStatusLocked(app)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (finishTimeMillis < System.currentTimeMillis()) {
				logError("waitMasterAndroidServiceDead:timeout");
				throw new CodedException("waitMasterAndroidServiceDead:error", null, 11005);
			}
		}
	}
	
	private static void copyAsset(Context appContext, String filename, boolean overwrite) throws IOException {
		try {

			AssetManager assetMgr = appContext.getResources().getAssets();

			byte[] buf = new byte[4096];

			InputStream is = assetMgr.open(filename);
			// Mode 0 is MODE_PRIVATE, which replaces any existing file of the same name.
			FileOutputStream fos = appContext.openFileOutput(filename, 0);
			while (true) {
				int readSize = is.read(buf);
				if (-1 == readSize) {
					break;
				}
				fos.write(buf, 0, readSize);
			}
			fos.flush();
			fos.close();
			is.close();
		} catch (Exception e) {
			logError("copy files error:" + filename);
			// The try block throws only IOException, so this catch-all rethrow still fits the
			// throws IOException clause.
			throw e;
		}
	}

	protected static void killMasterProcess(Context appContext, boolean isForce) {
		killProcesses(appContext, filePath(appContext, "TpMasterAndroid"), isForce);
	}

	private static void logError(String string) {
		Log.e("TpMasterAndroid", string);
	}

	private static boolean isPortFree(int port) {
		boolean ret = true;
		ServerSocket socket = null;
		try {
			socket = new ServerSocket();
			// Reuse is set before binding so that a port left in TIME_WAIT still counts as free.
			// The socket closes at once, so another process can take the port before the caller
			// binds it.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			ret = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;		
	}

	/**
	 * Succeeds only for exactly two processes where one is the other's parent, and then rewrites
	 * the list as parent followed by child. On any failure the list is left unchanged.
	 */
	private static boolean validateProcessPair(ArrayList<ProcessInfo> processes) {
		if (processes.size() != 2) {
			logError("killProcess invalid staus / all kill");
			return false;
		}
		
		ProcessInfo parent;
		ProcessInfo child;
		
		parent = processes.get(0);
		child = processes.get(1);
		if (parent.pid == child.parentPid) {
			// ok
		} else {
			// For a list holding child then parent, the first check fails and this swapped check
			// passes, so the list is rebuilt as parent then child.
			parent = processes.get(1);
			child = processes.get(0);
			
			if (parent.pid == child.parentPid) {
				// ok
			} else {
				logError("killProcess invalid staus / all kill2");
				return false;
			}
		}
		processes.clear();
		processes.add(parent);
		processes.add(child);
		return true;
	}
	
	private static int countProcesses(Context appContext, String name, boolean isMaster) {
		return ProcessInfo.findPid(name, isMaster);
	}
	
	protected static void writeVersionFile(Context appContext) throws IOException {
		String verPath = filePath(appContext, "version.txt");
		File verFile = new File(verPath);
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(verFile)));
			// The single line holds the current version code, which readVersionFile parses back
			// for detectInstallState.
			writer.println(getAppVersionCode(appContext));
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	protected static void createStatusFileIfMissing(Context appContext) throws IOException {
		String verPath = filePath(appContext, "tpstatus");
		File verFile = new File(verPath);
		
		// The file only has to exist for the lock methods, which never read its contents.
		if (!verFile.exists()) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new BufferedWriter(new FileWriter(verFile)));
				writer.println(getAppVersionCode(appContext));
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	private static void killProcesses(Context appContext, String executablePath, boolean isForce) {
		ArrayList<ProcessInfo> processes = listProcesses(appContext, executablePath, true);
		boolean validated = validateProcessPair(processes);
		
		// A valid pair without force lets the child receive SIGINT and handle it. Otherwise every
		// listed process is killed, whether the list held two entries, fewer or more.
		if (validated && !isForce) {
			
			// interrupt the child process of the validated pair
			
			int childPid = processes.get(1).pid;
			android.os.Process.sendSignal(childPid, SIGINT);
		} else {
			for (ProcessInfo proc : processes) {
				android.os.Process.killProcess(proc.pid);
			}
		}
	}

	private static ArrayList<ProcessInfo> listProcesses(Context appContext, String executablePath, boolean isMaster) {
		return ProcessInfo.findProcesses(executablePath, isMaster);
	}
	
	protected static boolean masterFileExists(Context appContext) {
		String masterPath = filePath(appContext, "TpMasterAndroid");
		File masterFile = new File(masterPath);
		
		return masterFile.exists();
	}
	
	protected static void deleteMasterFile(Context appContext) {
		String masterPath = filePath(appContext, "TpMasterAndroid");
		File masterFile = new File(masterPath);
		
		if (masterFile.exists()) {
			masterFile.delete();
		}
	}
	
	protected static void deleteVersionFile(Context appContext) {
		String versionPath = filePath(appContext, "version.txt");
		File versionFile = new File(versionPath);
		
		versionFile.delete();
	}

	protected static void copyDevConfig(Context appContext) throws CodedException {
		try {
			copyAsset(appContext, "TpDevConfig.dat", false);
		} catch (Exception e) {
			// Any copy failure becomes code 11001, with the original exception passed along.
			throw new CodedException("copy files error", e, 11001);
		}
	}

	/**
	 * Blocks until the exclusive lock on tpstatus is held, then returns the RandomAccessFile and
	 * the FileLock in that order. The caller must keep both, since releasing the lock or closing
	 * the file lets isStatusLocked report false again.
	 */
	public static ArrayList<Object> acquireStatusLock(Context appContext) throws IOException {
		FileChannel fc = null;
		FileLock fl = null;
		File lockFile = null;
		RandomAccessFile raf = null;
		
		lockFile = new File(filePath(appContext, "tpstatus"));
		
		try {
			raf = new RandomAccessFile(lockFile, "rw");
			fc = raf.getChannel();
			fl = fc.lock();
			
			if (fl == null) {
				throw new IOException();
			}
			
			ArrayList<Object> lockObjs = new ArrayList<Object>();
			lockObjs.add(raf);
			lockObjs.add(fl);
			return lockObjs;
		} catch (Exception e) {
			if (null != fl) {
				try {
					fl.release();
				} catch (IOException ex) {
				}
			}
			if (null != raf) {
				try {
					raf.close();
				} catch (IOException ex) {
				}
			}			
		}
		// Reached only after a failure has been cleaned up, so every failure surfaces as a bare
		// IOException without its cause.
		throw new IOException();
	}
	
	public static boolean isStatusLocked(Context appContext) {
		FileChannel fc = null;
		FileLock fl = null;
		RandomAccessFile raf = null;
		
		String verPath = filePath(appContext, "tpstatus");
		try {
			raf = new RandomAccessFile(verPath, "rw");
			fc = raf.getChannel();
			// tryLock returns null when another process holds the lock, and throws
			// OverlappingFileLockException when this process already holds it. Both cases, like
			// any other error, report locked; the probe lock is then released in finally.
			fl = fc.tryLock();
			if (fl == null) {
				return true;
			}
		} catch (Exception e) {
			return true;
		} finally{
			if (null != fl) {
				try {
					fl.release();
				} catch (IOException e) {
				}
			}
			if (null != raf) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
	
	protected static String getSystemMarkerPath(Context appContext) {
		return appContext.getFilesDir().toString() + File.separatorChar + "TPSYSTEMANDROID";
	}
	
	private static int getAppVersionCode(Context appContext) {
		PackageManager pm = null;
		pm = appContext.getPackageManager();
	
		int flags = PackageManager.GET_ACTIVITIES;
		try {
			PackageInfo packageInfo = pm.getPackageInfo( appContext.getPackageName(), flags );
			return packageInfo.versionCode;
		} catch( Exception e ) {
			// A missing package is rethrown unchecked, so callers need not declare it. The throw
			// keyword only tells the compiler the call never returns.
			throw MasterServiceManager.<RuntimeException>sneakyThrow(e);
		}
	}
	
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
