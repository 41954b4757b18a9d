/*
 * Wraps a mutable list of strings with add, insert, remove and indexed lookup, and logs adds and
 * string removals under the tag held in fileError.
 */
package com.zenvira.smartio.models;

import android.util.Log;

import java.util.ArrayList;

public class FilesModel {

    public String fileError = "FileError";

    private ArrayList<String> list = new ArrayList<>();

    public void addItem(String str) {
            Log.v(fileError,"add = "+str);
            list.add(str);
    }

    /**
     * index may run from 0 to getSize(); outside that range ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void addItemAt(String str, int index)
    {
        list.add(index, str);
    }

    public void clear() {
        if (list != null)
            list.clear();
    }

    public ArrayList<String> getFilesList() {
        return list;
    }

    public String getItem(int index) {
        return list.get(index);
    }

    public int getSize() {
        return list.size();
    }

    public void removeItem(int index) {
        list.remove(index);
    }

    public void setFileModelList(ArrayList<String> value) {
        list = value;
    }

    /**
     * Removes only the first equal element; an absent value changes nothing.
     */
    public void removeItem(String value) {
        Log.v(fileError,"removeItem = "+value);
        if(list.contains(value))
            list.remove(value);
    }

}
