/*
 * Holds one MMS message's fields as strings plus a list of its parts, and turns both into JSON
 * text and back. jsonString writes every field, mapping null to "", and stores each part as its
 * own JSON-encoded string inside arr_parts. The two-argument jsonString adds hasMedia and
 * uploadedUrl, which setValuesWithJson reads into hasmedia and mediaurl. MMSPart is an inner class
 * that reads and writes ct_t on the enclosing message rather than on itself.
 */
package com.zenvira.smartio.models;

import com.zenvira.smartio.util.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMS {
    public String _id;
    public String address;
    public String body;
    public String read;
    public String date;
    public String sub;
    public String msgBox;
    public String sub_cs;
    public String ct_t;
    public String exp;
    public String m_cls;
    public String m_type;
    public String v;
    public String pri;
    public String tr_id;
    public String resp_st;
    public String attachmentType;
    public String attachmentId;

    /**
     * Written only by the two-argument jsonString and updated by setValuesWithJson only when their
     * keys are present, so otherwise they keep their prior values.
     */
    public boolean hasmedia;
    public String mediaurl;
    /**
     * Set through setBase64DataString or parsing, and written by both jsonString forms.
     */
    public String mmsdataString;

    /**
     * Both constructors create an empty list; setValuesWithJson clears and refills it.
     */
    public ArrayList<MMSPart> arr_parts;

    public MMS() {
        arr_parts = new ArrayList<>();
    }

    public MMS(String _id, String address, String body, String read, String date, String sub, String msgBox, String sub_cs, String ct_t, String exp, String m_cls, String m_type, String v, String pri, String tr_id, String resp_st, String attachmentType, String attachmentId) {
        arr_parts = new ArrayList<>();
        this._id = _id;
        this.address = address;
        this.body = body;
        this.read = read;
        this.date = date;
        this.sub = sub;
        this.msgBox = msgBox;
        this.sub_cs = sub_cs;
        this.ct_t = ct_t;
        this.exp = exp;
        this.m_cls = m_cls;
        this.m_type = m_type;
        this.v = v;
        this.pri = pri;
        this.tr_id = tr_id;
        this.resp_st = resp_st;
        this.attachmentType = attachmentType;
        this.attachmentId = attachmentId;
    }

    public String getReferenceId() {
        return _id;
    }

    public String jsonString() {
        // 5 is only an initial capacity; the map grows to hold all entries.
        HashMap<String, Object> hsDetails = new HashMap<>(5);

        // Every null field becomes "", so each key setValuesWithJson requires is always present in
        // the output.
        hsDetails.put("_id", (this._id == null ? "" : this._id));
        hsDetails.put("address", (this.address == null ? "" : this.address));
        hsDetails.put("body", (this.body == null ? "" : this.body));
        hsDetails.put("read", (this.read == null ? "" : this.read));
        hsDetails.put("date", (this.date == null ? "" : this.date));
        hsDetails.put("sub", (this.sub == null ? "" : this.sub));
        hsDetails.put("msgBox", (this.msgBox == null ? "" : this.msgBox));
        hsDetails.put("sub_cs", (this.sub_cs == null ? "" : this.sub_cs));
        hsDetails.put("ct_t", (this.ct_t == null ? "" : this.ct_t));
        hsDetails.put("exp", (this.exp == null ? "" : this.exp));
        hsDetails.put("m_cls", (this.m_cls == null ? "" : this.m_cls));
        hsDetails.put("m_type", (this.m_type == null ? "" : this.m_type));
        hsDetails.put("v", (this.v == null ? "" : this.v));
        hsDetails.put("pri", (this.pri == null ? "" : this.pri));
        hsDetails.put("tr_id", (this.tr_id == null ? "" : this.tr_id));
        hsDetails.put("resp_st", (this.resp_st == null ? "" : this.resp_st));
        hsDetails.put("attachmentType", (this.attachmentType == null ? "" : this.attachmentType));

        JSONArray array = new JSONArray();

        // Each part is added as a string, not a nested object, so a part with seq "1" appears in
        // the array as a quoted string holding {"seq":"1",...}.
        for (int i = 0; i < arr_parts.size(); i++) {
            MMSPart mmsPart=arr_parts.get(i);
            String str_part=mmsPart.jsonString();
            array.put(str_part);
        }

        hsDetails.put("arr_parts", array);
        hsDetails.put("mmsdataString", (this.mmsdataString == null ? "" : this.mmsdataString));

        return new JSONObject(hsDetails).toString();
    }

    public void setBase64DataString(String base64DataString) {
        this.mmsdataString = base64DataString;
    }

    /**
     * Returns false on malformed text or any missing required key; fields assigned before the
     * failure keep their new values.
     */
    public boolean setValuesWithJson(String messageJson) {

        JSONObject json;
        try {
            json = new JSONObject(messageJson);

            // get throws for an absent key, so _id through attachmentType are all required; a JSON
            // null becomes the text "null" through String.valueOf.
            this._id = String.valueOf(json.get("_id"));
            this.address = String.valueOf(json.get("address"));
            this.body = String.valueOf(json.get("body"));
            this.read = String.valueOf(json.get("read"));
            this.date = String.valueOf(json.get("date"));
            this.sub = String.valueOf(json.get("sub"));
            this.msgBox = String.valueOf(json.get("msgBox"));
            this.sub_cs = String.valueOf(json.get("sub_cs"));
            this.ct_t = String.valueOf(json.get("ct_t"));
            this.exp = String.valueOf(json.get("exp"));
            this.m_cls = String.valueOf(json.get("m_cls"));
            this.m_type = String.valueOf(json.get("m_type"));
            this.v = String.valueOf(json.get("v"));
            this.pri = String.valueOf(json.get("pri"));
            this.tr_id = String.valueOf(json.get("tr_id"));
            this.resp_st = String.valueOf(json.get("resp_st"));
            this.attachmentType = String.valueOf(json.get("attachmentType"));

            // Optional keys: an absent one leaves its field unchanged.
            if (JsonHelper.hasKey(json, "hasMedia")) {
                hasmedia = JsonHelper.getBoolean(json, "hasMedia");
            }

            if (JsonHelper.hasKey(json, "uploadedUrl"))
                this.mediaurl = JsonHelper.getStringOrEmpty(json, "uploadedUrl");

            if (JsonHelper.hasKey(json, "mmsdataString"))
                this.mmsdataString = JsonHelper.getStringOrEmpty(json, "mmsdataString");

            // Clears rather than replacing, so a list reference taken earlier from arr_parts sees
            // the new parts.
            if (arr_parts == null)
                arr_parts = new ArrayList<>();
            else
                arr_parts.clear();

            // arr_parts is required; without it the method returns false after the scalar fields
            // were already set.
            JSONArray parts = json.getJSONArray("arr_parts");
            for (int i = 0; i < parts.length(); i++) {
                // Expects each element to be a string of part JSON, matching how jsonString writes
                // it. The part's own result is ignored, so a part that fails to parse is still
                // added with whatever fields it read.
                String strPart = parts.getString(i);
                MMSPart part = new MMSPart();
                part.setValuesWithJson(strPart);
                arr_parts.add(part);
            }


            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same output as jsonString() plus hasMedia and uploadedUrl, both taken from the arguments
     * rather than from hasmedia and mediaurl; a null uploadedUrlString is written as "".
     */
    public String jsonString(boolean hasMedia, String uploadedUrlString) {
        HashMap<String, Object> hsDetails = new HashMap<>(5);
        hsDetails.put("_id", (this._id == null ? "" : this._id));
        hsDetails.put("address", (this.address == null ? "" : this.address));
        hsDetails.put("body", (this.body == null ? "" : this.body));
        hsDetails.put("read", (this.read == null ? "" : this.read));
        hsDetails.put("date", (this.date == null ? "" : this.date));
        hsDetails.put("sub", (this.sub == null ? "" : this.sub));
        hsDetails.put("msgBox", (this.msgBox == null ? "" : this.msgBox));
        hsDetails.put("sub_cs", (this.sub_cs == null ? "" : this.sub_cs));
        hsDetails.put("ct_t", (this.ct_t == null ? "" : this.ct_t));
        hsDetails.put("exp", (this.exp == null ? "" : this.exp));
        hsDetails.put("m_cls", (this.m_cls == null ? "" : this.m_cls));
        hsDetails.put("m_type", (this.m_type == null ? "" : this.m_type));
        hsDetails.put("v", (this.v == null ? "" : this.v));
        hsDetails.put("pri", (this.pri == null ? "" : this.pri));
        hsDetails.put("tr_id", (this.tr_id == null ? "" : this.tr_id));
        hsDetails.put("resp_st", (this.resp_st == null ? "" : this.resp_st));
        hsDetails.put("attachmentType", (this.attachmentType == null ? "" : this.attachmentType));
        hsDetails.put("hasMedia", hasMedia);
        hsDetails.put("uploadedUrl", (uploadedUrlString == null ? "" : uploadedUrlString));
        JSONArray array = new JSONArray();

        for (int i = 0; i < arr_parts.size(); i++) {
            MMSPart mmsPart=arr_parts.get(i);
            String str_part=mmsPart.jsonString();
            array.put(str_part);
        }

        hsDetails.put("arr_parts", array);
        hsDetails.put("mmsdataString", (this.mmsdataString == null ? "" : this.mmsdataString));

        return new JSONObject(hsDetails).toString();
    }

    /**
     * Non-static, so each part is tied to the MMS that created it, and MMS.this reaches that
     * message's ct_t.
     */
    public class MMSPart {
        public String seq;
        public String ct;
        public String name;
        public String chset;
        public String cd;
        public String fn;
        public String cid;
        public String cl;
        public String ctt_s;
        public String ctt_t;
        public String _data;
        public String text;

        public MMSPart() {
        }

        public MMSPart(String seq, String ct, String name, String chset, String cd, String fn, String cid, String cl, String ctt_s, String ctt_t, String _data, String text) {
            this.seq = seq;
            this.ct = ct;
            this.name = name;
            this.chset = chset;
            this.cd = cd;
            this.fn = fn;
            this.cid = cid;
            this.cl = cl;
            this.ctt_s = ctt_s;
            this.ctt_t = ctt_t;
            this._data = _data;
            this.text = text;
        }

        public String jsonString() {
            HashMap<String, Object> hsDetails = new HashMap<>(5);

            hsDetails.put("seq", (this.seq == null ? "" : this.seq));
            hsDetails.put("ct", (this.ct == null ? "" : this.ct));
            hsDetails.put("name", (this.name == null ? "" : this.name));
            hsDetails.put("chset", (this.chset == null ? "" : this.chset));
            hsDetails.put("fn", (this.fn == null ? "" : this.fn));
            hsDetails.put("cid", (this.cid == null ? "" : this.cid));
            hsDetails.put("cl", (this.cl == null ? "" : this.cl));
            // Read from the enclosing message, so every part of one message writes the same ct_t.
            hsDetails.put("ct_t", (MMS.this.ct_t == null ? "" : MMS.this.ct_t));
            hsDetails.put("ctt_s", (this.ctt_s == null ? "" : this.ctt_s));
            hsDetails.put("ctt_t", (this.ctt_t == null ? "" : this.ctt_t));
            hsDetails.put("_data", (this._data == null ? "" : this._data));
            hsDetails.put("text", (this.text == null ? "" : this.text));
            return new JSONObject(hsDetails).toString();
        }

        /**
         * Every key read here is required; on a JSONException the method returns false with
         * earlier fields already set.
         */
        public boolean setValuesWithJson(String partStr) {
            JSONObject part=null;
                    try {
                         part = new JSONObject(partStr);
                    this.seq = String.valueOf(part.get("seq"));
                    this.ct = String.valueOf(part.get("ct"));
                    this.name = String.valueOf(part.get("name"));
                    this.chset = String.valueOf(part.get("chset"));
                    this.fn = String.valueOf(part.get("fn"));
                    this.cid = String.valueOf(part.get("cid"));
                    this.cl = String.valueOf(part.get("cl"));
                    // Writes the enclosing message's ct_t, so when several parts are parsed the
                    // last one's value is kept.
                    MMS.this.ct_t = String.valueOf(part.get("ct_t"));
                    this.ctt_s = String.valueOf(part.get("ctt_s"));
                    this.ctt_t = String.valueOf(part.get("ctt_t"));
                    this._data = String.valueOf(part.get("_data"));
                    this.text = String.valueOf(part.get("text"));

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

        }
    }
}
