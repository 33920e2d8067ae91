/*
 * Keeps one shared, ordered list of integer ids, reached through getInstance, plus a ready flag
 * that markReady sets and reset clears along with the list. Ids are added either directly or from
 * each FileRecord's getRecordId, and lookups return -1 when an id or index is not there.
 */
package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.content.FileRecord;
import java.util.ArrayList;
import java.util.List;

public class ServiceIdList {
    private static ServiceIdList instance = null;
    private boolean ready = false;

    private List<Integer> ids = new ArrayList<Integer>();

    public void addIds(ArrayList<Integer> idList){
        ids.addAll(idList);
    }

    public void addServices(ArrayList<FileRecord> records){
        if( records != null && !records.isEmpty()){
            List<Integer> idList = new ArrayList<Integer>();

            for(FileRecord fr : records){
                idList.add(fr.getRecordId());
            }

            ids.addAll(idList);
        }
    }

    public void reset(){
        ready = false;
        ids.clear();
    }

    /**
     * Linear scan that stops at the first match. The add methods keep duplicates, so for ids
     * [5,7,5] indexOf(5) gives 0; a missing id leaves idx equal to size, which becomes -1.
     */
    public int indexOf(int id){
        int idx = 0;

        for( idx = 0; idx < ids.size(); idx++)
            if(ids.get(idx).compareTo(Integer.valueOf(id)) == 0)
                break;

        if(idx == ids.size())       // not found
            idx = -1;

        return idx;
    }

    public int size(){
        return ids.size();
    }

    public int getId(int idx){
        return ids.size() > idx ? ids.get(idx) : -1;
    }

    public boolean isReady(){
        return ready;
    }

    public void markReady(){
        ready = true;
    }

    public static ServiceIdList getInstance(){
        if(instance == null)
            instance = new ServiceIdList();

        return instance;
    }

    private ServiceIdList(){
        reset();
    }
}
