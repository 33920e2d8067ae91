/*
 * Turns a JSON object holding a "number" count and a "client" array into a list of ClientInfo
 * entries. Each entry holds an id, MAC and IP address strings, a name, a purpose code, and
 * optional LiveInfo and ContentInfo objects built from nested JSON. Every JSONException is logged
 * and swallowed rather than thrown. A bad entry can therefore give a partly filled ClientInfo, or
 * end the loop early with only the earlier entries kept.
 */
package com.ralverio.nasneaccess.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// クライアント一覧をJSONから読み出す。
public class ClientList {

    /**
     * Inner (non-static) class, so it can only be created through an enclosing ClientList, as the
     * constructor below does.
     */
    public class ClientInfo {
        private long id;
        private String macAddr;
        private String ipAddr;
        private String name;
        private int purpose;
        private LiveInfo liveInfo = null;
        private ContentInfo content = null;

        public ClientInfo(JSONObject obj) {
            // The five top-level keys are read in order and share one catch. If one is missing or
            // mistyped, later fields keep their defaults and both optional blocks are skipped. For
            // example, a missing "name" leaves name null, purpose 0, and liveInfo and content
            // null.
            try {
                id = obj.getLong("id");
                macAddr = obj.getString("macAddr");
                ipAddr = obj.getString("ipAddr");
                name = obj.getString("name");
                purpose = obj.getInt("purpose");
                // liveInfo is optional. If the key or either inner field is absent, the error is
                // logged, liveInfo stays null and parsing goes on to "content".
                try {
                    JSONObject obj2 = obj.getJSONObject("liveInfo");
                    if (obj2 != null) {
                        int bt = obj2.getInt("broadcastingType");
                        int si = obj2.getInt("serviceId");
                        liveInfo = new LiveInfo(bt, si);
                    }
                } catch (JSONException ex) {
                    Logger.logException(ex);
                }
                // content is handled the same way: a missing object or "id" leaves content null
                // without affecting the fields already read.
                try {
                    JSONObject obj2 = obj.getJSONObject("content");
                    if (obj2 != null) {
                        int cid = obj2.getInt("id");
                        content = new ContentInfo(cid);
                    }
                } catch (JSONException ex) {
                    Logger.logException(ex);
                }
            } catch (JSONException ex) {
                Logger.logException(ex);
            }
        }
    }

    public class LiveInfo {
        private int broadcastingType;
        private int serviceId;

        public LiveInfo(int bt, int si) {
            broadcastingType = bt;
            serviceId = si;
        }
    }

    public class ContentInfo {
        private int contentId;

        public ContentInfo(int id) {
            contentId = id;
        }
    }

    private final List<ClientInfo> clients = new ArrayList<>();

    private int number;

    public ClientList(JSONObject obj) {
        try {
            number = obj.getInt("number");
            // With a count of zero or less the "client" array is not read, so the list stays empty
            // even if entries are present.
            if (number > 0) {
                JSONArray array = obj.getJSONArray("client");
                // The declared count is only logged next to the real array length. The loop below
                // is bounded by the array length alone.
                Logger.logInts(array.length(), number);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject childobj = array.getJSONObject(i);
                    if (childobj != null) {
                        // A ClientInfo is added even if its own parsing failed partway, because
                        // its constructor catches its errors instead of throwing.
                        ClientInfo info = new ClientInfo(childobj);
                        if (info != null) {
                            clients.add(info);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Returns the same list object the constructor filled, not a copy.
     */
    public List<ClientInfo> getClients() {
        return clients;
    }
}
