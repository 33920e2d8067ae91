/*
 * Lists running processes by scanning the numeric directories under /proc, taking each process
 * name from its cmdline file and its pid, parent pid and uid from its status file. listProcesses
 * builds one ProcessInfo per readable process through readProcess, which calls readCmdline and
 * then readStatus. findPid and findProcesses filter that list by exact name and by the caller's
 * own uid: with exactMatch true they keep processes running under the caller's uid, and with false
 * they keep processes under any other uid. Any process whose files cannot be read or parsed is
 * left out of the list.
 */
package com.draratro.telepathy.system.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ProcessInfo {
    /**
     * The ids start at -1 and the name starts empty; readProcess replaces all four, and readStatus
     * writes the ids only once it has found all three.
     */
    public int pid = -1;
    public int parentPid = -1;
    public int uid = -1;
    public String name = "";

    public ProcessInfo() {
        // nop.
    }

    /**
     * uid is copied along with the other fields.
     */
    public ProcessInfo(ProcessInfo obj) {
        pid = obj.pid;
        parentPid = obj.parentPid;
        uid = obj.uid;
        name = new String(obj.name);
    }

    /**
     * Returns the pid of the first listed process whose name equals processName and whose uid
     * equals the caller's uid (exactMatch true) or differs from it (exactMatch false), or -1 when
     * none matches.
     */
    public static int findPid(String processName, boolean exactMatch) {
        int myUid = android.os.Process.myUid();
        ArrayList<ProcessInfo>  list = listProcesses();
        for (int i = 0; i < list.size(); ++i) {
            ProcessInfo info = list.get(i);
            if (exactMatch) {
                if (info.name.equals(processName) && info.uid == myUid) {
                    return info.pid;
                }
            } else {
                if (info.name.equals(processName) && info.uid != myUid) {
                    return info.pid;
                }
            }
        }
        return -1;
    }

    static private void traceLog(String message) {
        // do nothing.
    }

    public static ArrayList<ProcessInfo> listProcesses() {
        traceLog("ps /proc");
        ArrayList<ProcessInfo> foundPids = new ArrayList<ProcessInfo>();
        File procDir = new File("/proc");
        // Every entry of /proc is tried; an entry that throws at any step inside the try is
        // skipped without being reported.
        File[] files = procDir.listFiles();

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            try {
                if (file != null) {
                    if (!file.isDirectory()) {
                        continue;
                    }
                    // Non-numeric entries such as "self" make parseInt throw
                    // NumberFormatException, which the catch below swallows, so only process
                    // directories reach readProcess.
                    int pid = Integer.parseInt(file.getName(), 10);
                    ProcessInfo info = readProcess(file.getAbsolutePath());
                    foundPids.add(info);
                }
            } catch (Exception e) {
                // do nothing.
            }
        }

        return foundPids;
    }

    /**
     * FileLineReader counts a NUL byte as a terminator, so the name read here ends at the first
     * NUL in cmdline, at most 2048 characters long. A null line is turned into an IOException
     * after the reader is closed, which makes listProcesses drop that process.
     */
    static private void readCmdline(String procPath, ProcessInfo outInfo) throws IOException {

        String cmdlinePath = procPath + File.separator + "cmdline";
        FileLineReader lineReader = null;
        try {
            lineReader = new FileLineReader(cmdlinePath);
            int maxLineLength = 2048;
            outInfo.name = lineReader.readLine(maxLineLength);
            if (outInfo.name != null) {

                return;
            }
        }
        finally {
            if (lineReader != null) {
                lineReader.close();
            }
        }
        throw new IOException("not read cmdline info");
    }

    static private int parseStatusValue(String line) throws IOException {

        // Splits on tabs and parses the first value after the key, e.g. "PPid:\t1" gives 1 and
        // "Uid:\t10123\t10123\t10123\t10123" gives 10123. A line with no tab throws IOException.
        String[] elements = line.split("\t");
        if (elements.length <= 1) {
            throw new IOException();
        }
        return Integer.parseInt(elements[1], 10);
    }

    static private void readStatus(String procPath, ProcessInfo outInfo) throws IOException {

        String statusPath = procPath + File.separator + "status";

        FileLineReader2 lineReader = null;
        try {
            int pid = -1;
            int parentPid = -1;
            int uid = -1;

            lineReader = new FileLineReader2(statusPath);

            String line = null;
            int maxLineLength = 1024;
            // Reads lines until Pid, PPid and Uid have all been seen; reaching the end of the file
            // first throws, so a partial status never reaches outInfo.
            do
            {
                line = lineReader.readLine(maxLineLength);
                if (line == null) {
                    throw new IOException("not read status info");
                }

                // startsWith keeps "PPid:" and "TracerPid:" lines from matching "Pid:", since
                // neither begins with that prefix.
                if (line.startsWith("Pid:")) {
                    pid = parseStatusValue(line);
                }
                if (line.startsWith("PPid:")) {
                    parentPid = parseStatusValue(line);
                }
                if (line.startsWith("Uid:")) {
                    uid = parseStatusValue(line);
                }

            } while (pid == -1 || parentPid == -1 || uid == -1);

            outInfo.pid = pid;
            outInfo.parentPid = parentPid;
            outInfo.uid = uid;

            // done

            return;
        }
        finally {
            if (lineReader != null) {
                lineReader.close();
            }
        }
    }

    /**
     * cmdline is read before status, so a process whose name cannot be read fails before its
     * status file is opened.
     */
    static private ProcessInfo readProcess(String procPath) throws IOException {

        ProcessInfo info = new ProcessInfo();
        readCmdline(procPath, info);
        readStatus(procPath, info);
        return info;
    }

    /**
     * Same filter as findPid, but it collects every match as a copy made with the copy constructor
     * instead of stopping at the first one. The result is an empty list when nothing matches.
     */
    public static ArrayList<ProcessInfo> findProcesses(String processName, boolean exactMatch) {
        int myUid = android.os.Process.myUid();
        ArrayList<ProcessInfo> foundPids = new ArrayList<ProcessInfo>();
        ArrayList<ProcessInfo> list= listProcesses();
        for (int i = 0; i < list.size(); ++i) {
            ProcessInfo info = list.get(i);
            if (processName.equals(info.name)) {
                if (exactMatch) {
                    if (myUid == info.uid) {
                        traceLog(info.toString());
                        foundPids.add(new ProcessInfo(info));
                    }
                } else {
                    if (myUid != info.uid) {
                        traceLog(info.toString());
                        foundPids.add(new ProcessInfo(info));
                    }
                }
            }
        }

        return foundPids;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "pid[%d] ppid[%d] uid[%d] name[%s]", pid, parentPid, uid, name);
    }

}
