package com.zenvira.smartio.models;

import android.net.Uri;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries id, title and url only. All three are strings, so the id keeps whatever text it was
 * given.
 */
public class BookmarkModel {


    /**
     * Content URI of the browser bookmarks provider. Queries against it use the names in
     * BookmarkColumns.
     */
    public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    private String id;
    private String title;
    private String url;


    /**
     * Column names of that provider. Only ID, TITLE and URL correspond to fields of this model.
     */
    public interface BookmarkColumns {
        /**
         * constant string for selecting the Id of a bookmark
         */
        String ID = "_id";
        /**
         * constant string for selecting the Title of a bookmark
         */
        String TITLE = "title";
        /**
         * constant string for selecting the URL of a bookmark
         */
        String URL = "url";
        /**
         * constant string for selecting the date column
         */
        String DATE = "date";
        /**
         * constant string for selecting the bookmark flag
         */
        String BOOKMARK = "bookmark";
        /**
         * constant string for selecting the number of visits
         */
        String VISITS = "visits";
        /**
         * constant string for selecting whether the URL was entered by the user
         */
        String USER = "user_entered";
        /**
         * constant string for selecting a thumbnail bitmap
         */
        String THUMBNAIL = "thumbnail";
        /**
         * constant string for selecting a touch icon bitmap
         */
        String TOUCH_ICON = "touch_icon";
        /**
         * constant string for selecting a favicon bitmap
         */
        String FAV_ICON = "favicon";
    }




        /**
         * Empty strings rather than null, so jsonString always writes all three keys.
         */
        public BookmarkModel()
        {
            id="";
            title="";
            url="";
        }

        public BookmarkModel(String id, String title, String url) {
            this.id=id;
            this.title=title;
            this.url=url;
        }

    /**
     * Needs "id", "title" and "url". Any missing key returns false, with earlier fields possibly
     * already set. A numeric id such as 42 is stored as "42".
     */
    public boolean setValuesWithJson(String jsonVal)
        {
            try {
                JSONObject jsonObject=new JSONObject(jsonVal);
                setID(String.valueOf(jsonObject.get("id")));
                setTitle(String.valueOf(jsonObject.get("title")));
                setUrl(String.valueOf(jsonObject.get("url")));
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Keys match setValuesWithJson, so the output parses back into an equal model.
         */
        public String jsonString()
        {
            HashMap<String, Object> jsonMap=new HashMap<String, Object>(5);
            jsonMap.put("id", id);
            jsonMap.put("title", title);
            jsonMap.put("url", url);

            JSONObject jsonObject=new JSONObject(jsonMap);
            return jsonObject.toString();
        }

        public String getID() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public void setID(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

}
