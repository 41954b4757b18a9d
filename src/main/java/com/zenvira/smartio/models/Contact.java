package com.zenvira.smartio.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phone contact as it travels between the phones (jsonString / setValuesWithJson). Multi-value
 * fields (phones, emails, IMs, relations, URLs, dates) are lists of {kContactPropertyType: label,
 * kContactPropertyValue: value} maps.
 */
public class Contact {
    public static final String kContactPropertyType = "type";
    public static final String kContactPropertyValue = "value";

    private long referenceId;
    private String rId = "";
    private String firstName = "", lastName = "", middleName = "", prefix = "", sufix = "";
    private String phoneticFirstName = "", phoneticMiddleName = "", phoneticLastName = "";
    private String nickName = "", company = "", jobTitle = "", department = "", note = "";
    private String birthday = "", birthdaySeconds = "";
    private String stringPicture64 = "";
    private ArrayList<HashMap<String, String>> arrPhones = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrEmails = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrIMs = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrRelations = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrURLs = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrDates = new ArrayList<>();
    private ArrayList<Address> arrAddresses = new ArrayList<>();

    public long getReferenceId() { return referenceId; }
    public void setReferenceId(long referenceId) { this.referenceId = referenceId; }
    public String getrId() { return rId; }
    public void setrId(String rId) { this.rId = rId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String v) { firstName = v; }
    public String getLastName() { return lastName; }
    public void setLastName(String v) { lastName = v; }
    public String getMiddleName() { return middleName; }
    public void setMiddleName(String v) { middleName = v; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String v) { prefix = v; }
    public String getSufix() { return sufix; }
    public void setSufix(String v) { sufix = v; }
    public String getPhoneticFirstName() { return phoneticFirstName; }
    public void setPhoneticFirstName(String v) { phoneticFirstName = v; }
    public String getPhoneticMiddleName() { return phoneticMiddleName; }
    public void setPhoneticMiddleName(String v) { phoneticMiddleName = v; }
    public String getPhoneticLastName() { return phoneticLastName; }
    public void setPhoneticLastName(String v) { phoneticLastName = v; }
    public String getNickName() { return nickName; }
    public void setNickName(String v) { nickName = v; }
    public String getCompany() { return company; }
    public void setCompany(String v) { company = v; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String v) { jobTitle = v; }
    public String getDepartment() { return department; }
    public void setDepartment(String v) { department = v; }
    public String getNote() { return note; }
    public void setNote(String v) { note = v; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String v) { birthday = v; }
    public String getBirthdaySeconds() { return birthdaySeconds; }
    public void setBirthdaySeconds(String v) { birthdaySeconds = v; }
    public String getStringPicture64() { return stringPicture64; }
    public void setStringPicture64(String v) { stringPicture64 = v; }
    public ArrayList<HashMap<String, String>> getArrPhones() { return arrPhones; }
    public void setArrPhones(ArrayList<HashMap<String, String>> v) { arrPhones = v; }
    public ArrayList<HashMap<String, String>> getArrEmails() { return arrEmails; }
    public void setArrEmails(ArrayList<HashMap<String, String>> v) { arrEmails = v; }
    public ArrayList<HashMap<String, String>> getArrIMs() { return arrIMs; }
    public ArrayList<HashMap<String, String>> getArrRelations() { return arrRelations; }
    public ArrayList<HashMap<String, String>> getArrURLs() { return arrURLs; }
    public void setArrURLs(ArrayList<HashMap<String, String>> v) { arrURLs = v; }
    public ArrayList<HashMap<String, String>> getArrDates() { return arrDates; }
    public ArrayList<Address> getArrAddresses() { return arrAddresses; }
    public void setArrAddresses(ArrayList<Address> v) { arrAddresses = v; }

    /** The same person with the same details; the phone-local ids and the photo are not compared. */
    public boolean isEqual(Contact other) {
        if (other == null) {
            return false;
        }
        String[] mine = {firstName, lastName, middleName, prefix, sufix, phoneticFirstName, phoneticMiddleName,
                phoneticLastName, nickName, company, jobTitle, department, note, birthday, birthdaySeconds};
        String[] theirs = {other.firstName, other.lastName, other.middleName, other.prefix, other.sufix,
                other.phoneticFirstName, other.phoneticMiddleName, other.phoneticLastName, other.nickName,
                other.company, other.jobTitle, other.department, other.note, other.birthday, other.birthdaySeconds};
        return Arrays.equals(mine, theirs) && arrPhones.equals(other.arrPhones) && arrEmails.equals(other.arrEmails)
                && arrIMs.equals(other.arrIMs) && arrRelations.equals(other.arrRelations) && arrURLs.equals(other.arrURLs)
                && arrDates.equals(other.arrDates) && arrAddresses.equals(other.arrAddresses);
    }

    public String jsonString() {
        return jsonObject().toString();
    }

    private JSONObject jsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("referenceId", referenceId).put("rId", rId).put("picture", stringPicture64);
            o.put("firstName", firstName).put("lastName", lastName).put("middleName", middleName)
                    .put("prefix", prefix).put("sufix", sufix).put("phoneticFirstName", phoneticFirstName)
                    .put("phoneticMiddleName", phoneticMiddleName).put("phoneticLastName", phoneticLastName)
                    .put("nickName", nickName).put("company", company).put("jobTitle", jobTitle)
                    .put("department", department).put("note", note).put("birthday", birthday)
                    .put("birthdaySeconds", birthdaySeconds);
            o.put("phones", toJson(arrPhones)).put("emails", toJson(arrEmails)).put("ims", toJson(arrIMs))
                    .put("relations", toJson(arrRelations)).put("urls", toJson(arrURLs)).put("dates", toJson(arrDates));
            JSONArray addresses = new JSONArray();
            for (Address a : arrAddresses) {
                addresses.put(new JSONObject().put("type", a.type).put("street", a.street).put("city", a.city)
                        .put("state", a.state).put("zip", a.zip).put("country", a.country).put("countryCode", a.countryCode));
            }
            o.put("addresses", addresses);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** Returns false when jsonString is no contact object; missing keys stay empty. */
    public boolean setValuesWithJson(String jsonString) {
        try {
            JSONObject o = new JSONObject(jsonString);
            referenceId = o.optLong("referenceId");
            rId = o.optString("rId");
            stringPicture64 = o.optString("picture");
            firstName = o.optString("firstName");
            lastName = o.optString("lastName");
            middleName = o.optString("middleName");
            prefix = o.optString("prefix");
            sufix = o.optString("sufix");
            phoneticFirstName = o.optString("phoneticFirstName");
            phoneticMiddleName = o.optString("phoneticMiddleName");
            phoneticLastName = o.optString("phoneticLastName");
            nickName = o.optString("nickName");
            company = o.optString("company");
            jobTitle = o.optString("jobTitle");
            department = o.optString("department");
            note = o.optString("note");
            birthday = o.optString("birthday");
            birthdaySeconds = o.optString("birthdaySeconds");
            arrPhones = fromJson(o.optJSONArray("phones"));
            arrEmails = fromJson(o.optJSONArray("emails"));
            arrIMs = fromJson(o.optJSONArray("ims"));
            arrRelations = fromJson(o.optJSONArray("relations"));
            arrURLs = fromJson(o.optJSONArray("urls"));
            arrDates = fromJson(o.optJSONArray("dates"));
            arrAddresses = new ArrayList<>();
            JSONArray addresses = o.optJSONArray("addresses");
            for (int i = 0; addresses != null && i < addresses.length(); i++) {
                JSONObject a = addresses.getJSONObject(i);
                arrAddresses.add(new Address(a.optString("type"), a.optString("street"), a.optString("city"),
                        a.optString("state"), a.optString("zip"), a.optString("country"), a.optString("countryCode")));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static JSONArray toJson(ArrayList<HashMap<String, String>> list) {
        JSONArray array = new JSONArray();
        for (HashMap<String, String> map : list) {
            array.put(new JSONObject(map));
        }
        return array;
    }

    private static ArrayList<HashMap<String, String>> fromJson(JSONArray array) throws JSONException {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, item.optString(key));
            }
            list.add(map);
        }
        return list;
    }
}
