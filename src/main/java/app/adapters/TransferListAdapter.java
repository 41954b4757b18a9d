/*
 * Shows a RecyclerView list of transfer rows. Each row is a HashMap<String, Object> read and
 * written through the public static key strings. Static helpers scale a byte count to TB, GB, MB,
 * KB or Bytes by dividing by 1024 and keeping the largest unit whose value is above 1. formatSize
 * also stores the chosen unit in the row under unitValKey, so later formatting of the current
 * value can reuse it. addItem and removeAll change the items list and post their notifications to
 * App's workerHandler, while updateItems replaces the list through a DiffUtil result.
 * TransferItemViewHolder.bind resets the row in bindName, renders it as done/skipped, queued or in
 * progress, then sets the skip button, progress bar and install button.
 */
package app.adapters;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.transfer2.CategoryList;
import app.transfer2.SenderSession;
import diff.ItemDiffCallback;

/**
 * Adapter whose rows are untyped maps; every value is read back through AppUtils converters, so a
 * key that is missing or holds the wrong type usually yields null, false or an empty string rather
 * than a compile error.
 */
public class TransferListAdapter extends RecyclerView.Adapter<TransferListAdapter.TransferItemViewHolder> {

    /**
     * Map keys shared with whatever code fills the rows; renaming a value here changes which map
     * entry is read, so producers and this adapter must use the same constants.
     */
    public static String duplicateCountKey="duplicateCount";

    public static String  sizeInBytesKey = "size_in_byte";
    public static String  countKey= "count";
    /**
     * Unit labels are both shown to the user and stored in a row under unitValKey;
     * formatDisplayValue matches a stored unit with contains, so these strings must stay distinct
     * from one another.
     */
    public static String  unitBytes= "Bytes";
    public static String  unitKb= "KB";
    public static String  unitMb= "MB";
    public static String  unitGb= "GB";
    public static String  unitTb= "TB";

    public static String  lastTimeLeftKey= "lastTimeLeftSentInMiliSec";
    public static String  lastIntervalCountKey= "lastIntervalCount";
    public static String  estimationStartKey= "start_time_for_estimation";
    public static String  timeLeftKey= "time_left";
    public static String  nameKey= "name";
    public static String  selectedKey= "selected";
    public static String  doneKey= "done";
    public static String  skippedKey= "skipped";
    public static String  waitingKey= "waiting";
    public static String  canInstallKey= "canInstall";
    public static String  arrSentKey= "arrSent";
    public static String  scountKey= "scount";
    public static String  fcountKey= "fcount";
    public static String  farrayKey= "farray";
    public static String  currentValKey= "currentVal";

    public static String  totalValKey= "totalVal";

    /**
     * Static bridge to the instance method unitOfSize, used by the view holder with
     * TransferListAdapter.this.
     */
    public static String unitOf(TransferListAdapter t, String value ){
        return t.unitOfSize( value);
    }

    /**
     * Returns the live items list, not a copy, so callers that change it change the adapter's data
     * without any notification.
     */
    public static ArrayList itemsOf(TransferListAdapter t){
        return t.items;
    }

    /**
     * Formats the current value of a row in the unit that the current value itself reaches,
     * ignoring any stored unit; rows not in bytes return the raw current value, or an empty string
     * when it is absent.
     */
    public static String formatTransferredValue(HashMap<String, Object> item){
        String cv = AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey));

        // A missing current value is treated as 0 bytes so the parse below has text to work on.
        boolean isInBytes = AppUtils.toBoolean(item.get(TransferListAdapter.isInBytesKey));
        if (isInBytes){
            if (null == cv){
                cv = "0";
            }

            // Byte count from which each unit candidate below is computed from scratch.
            long num = AppUtils.parseLong(cv.toString()).longValue();

            //hold on to the bytes value
            double bytesValueForConverting = 0.0;



            //in bytes
            bytesValueForConverting = num;
            //kb
            bytesValueForConverting = bytesValueForConverting/1024;
            //mb
            bytesValueForConverting = bytesValueForConverting/1024;
            //gb
            bytesValueForConverting = bytesValueForConverting/1024;
            //tb
            bytesValueForConverting = bytesValueForConverting/1024;
            // Strictly greater than 1, so exactly 1 TB (1024^4 bytes) falls through to the GB
            // branch and shows as 1024.
            if (bytesValueForConverting > 1){
                //its in TB
                cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
            }
            else{

                //check for Gb
                bytesValueForConverting = num/1024.0;
                bytesValueForConverting = bytesValueForConverting/1024;
                bytesValueForConverting = bytesValueForConverting/1024;
                if (bytesValueForConverting > 1){
                    cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
                }
                else{
                    //check for MB

                    bytesValueForConverting = num/1024.0;
                    bytesValueForConverting = bytesValueForConverting/1024;
                    if (bytesValueForConverting > 1){
                        cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
                    }
                    else{
                        // check for KB

                        bytesValueForConverting = num/1024.0;
                        if (bytesValueForConverting > 1){
                            cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
                        }
                        else{
                            // Below 1 KB, and also at exactly 1024 bytes since 1024/1024.0 is 1.0,
                            // the raw byte count is formatted unchanged.
                            cv = AppUtils.formatDecimal(num, 2);
                        }
                    }
                }
            }

            // A result starting with a decimal separator gets a leading zero, so ".5" becomes
            // "0.5"; both the dot and comma forms are handled so either locale separator is
            // covered.
            if (null != cv && cv.startsWith(".")){
                cv = "0"+cv;
            }
            else  if (null != cv && cv.startsWith(",")){
                cv = "0"+cv;
            }

        }
        if (cv == null){
            cv = "";
        }
        return cv;
    }

    /**
     * Key under which formatSize stores the unit chosen for a row's total; formatDisplayValue and
     * bindDone read it back.
     */
    public static String  unitValKey="unitVal";
    public static String  isInBytesKey="isInBytes";

    public static String  startTimeKey="startTime";

    /**
     * Overwrites any unit already stored for the row.
     */
    public static void setUnit(HashMap<String, Object> item, String unit){
        item.put(unitValKey, unit);
    }
    public static String  endTimeKey="endTime";
    public static String  lastUiTimeKey= "lastUITime";
    /**
     * Scales length to the largest unit whose value exceeds 1, records that unit in item and
     * returns only the number; callers join the two. For 3,221,225,472 bytes the TB value is about
     * 0.003, the GB value is 3.0, so GB is stored and 3.0 is formatted.
     */
    public static String formatSize(long length, HashMap<String, Object> item){

        //in bytes
        double bytesValueForConverting = length;
        //kb
        bytesValueForConverting = bytesValueForConverting/1024;

        //mb
        bytesValueForConverting = bytesValueForConverting/1024;


        //gb
        bytesValueForConverting = bytesValueForConverting/1024;


        //tb
        bytesValueForConverting = bytesValueForConverting/1024;


        // TB branch; the unit is written to the row before returning so the number and the stored
        // unit always come from the same branch.
        if (bytesValueForConverting > 1){
            setUnit(item, unitTb);

            String tofrom = "";
            tofrom = AppUtils.formatDecimal(bytesValueForConverting, 2);
            return tofrom ;
        }

        else{

            //check for Gb

            bytesValueForConverting = length/1024.0;
            bytesValueForConverting = bytesValueForConverting/1024;

            bytesValueForConverting = bytesValueForConverting/1024;

            if (bytesValueForConverting > 1){

                setUnit(item, unitGb);
                return AppUtils.formatDecimal(bytesValueForConverting, 2);
            }
            else{
                //check for MB

                bytesValueForConverting = length/1024.0;

                bytesValueForConverting = bytesValueForConverting/1024;


                if (bytesValueForConverting > 1){
                    setUnit(item, unitMb);
                    return AppUtils.formatDecimal(bytesValueForConverting, 2);
                }
                else{
                    // check for KB

                    bytesValueForConverting = length/1024.0;

                    if (bytesValueForConverting > 1){
                        setUnit(item, unitKb);
                        return AppUtils.formatDecimal(bytesValueForConverting, 2);

                    }
                    else{
                        // Values of 1024 bytes or less land here, and the raw length is formatted
                        // with unit Bytes.
                        setUnit(item, unitBytes);
                        return AppUtils.formatDecimal(length, 2);
                    }
                }
            }
        }
    }

    /**
     * Rows shown by the adapter; getItemCount and the bind methods read it on the calling thread
     * while addItem and removeAll post notifications to workerHandler.
     */
    public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Read by bindName to enable or disable the skip button on each bind; changing it shows only
     * after rows are rebound.
     */
    public boolean buttonsEnabled;

    /**
     * When true, in-progress rows may show the skip button; bind also checks the remote side's
     * skip support.
     */
    public boolean selectionMode = false;

    /**
     * Shared listener attached to every visible install button; it receives the row position as
     * the button's String tag.
     */
    public View.OnClickListener onInstallClickListener;

    /**
     * Shared listener attached to every skip button; it receives the row position as the button's
     * Integer tag.
     */
    public View.OnClickListener onSkipClickListener;

    //Add a new item to the list
    public void addItem(HashMap<String, Object> item, String statusKey) {
        // The row is added at once, but the adapter is told only when the posted notification
        // runs, so the list is briefly ahead of what the view knows.
        items.add(item);
        //update adapter
        App app = App.getInstance();
        // notifyDataSetChanged is run through App's workerHandler rather than directly here.
        app.workerHandler.post(() -> {
            notifyDataChanged();
        });
    }

    private void notifyDataChanged(){
        notifyDataSetChanged();
    }
    public void onItemChanged(HashMap<String, Object> item){

    }
    /**
     * Announces that the first c rows were removed; a count of zero sends nothing.
     */
    private void notifyRangeRemoved(int c){
        if (c > 0){
            notifyItemRangeRemoved(0, c);
        }
    }

    /**
     * Ids equal positions, so a row's id changes whenever rows before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        //Unique ID for the items
        return position;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    public int getCount() {
        return this.getItemCount();
    }

    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }


    /**
     * Linear search returning the first row whose name equals name, or -1; String.valueOf turns a
     * missing name into the text "null", which a search for "null" would match.
     */
    public int indexOfName(String name) {
        int index = -1;
        if(items == null) {
            return index;
        }
        for (int i = 0; i < this.items.size(); i++) {
            String nameItem = String.valueOf(items.get(i).get(TransferListAdapter.nameKey));
            if (nameItem.equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public ArrayList<HashMap<String, Object>> getItems() {
        return items;
    }

    /**
     * Returns the list stored in parent under key, creating and storing a synchronized list on
     * first use; the method is synchronized on the adapter so two threads cannot both create a
     * list for the same parent, and a non-List value under key causes a ClassCastException at the
     * cast.
     */
    public synchronized List<String> getOrCreateList(String key, HashMap<String, Object> parent){
        List<String> arrayList = (List<String>)parent.get(key);
        if (arrayList == null){
            arrayList = Collections.synchronizedList(new ArrayList<String>());
            parent.put( key, arrayList);
        }
        return arrayList;

    }

    /**
     * Returns only the unit name that a byte count string reaches, with the same thresholds as
     * formatSize; null or empty input gives an empty string, which bindInProgress uses to drop the
     * unit from the label.
     */
    public final String unitOfSize(String totalValueString){
        if (null == totalValueString || totalValueString.isEmpty()){
            return "";
        }
        String tof = "";
        double bytesValueForConverting = 0.0;
        long num = AppUtils.parseLong(totalValueString).longValue();

        //bytes
        bytesValueForConverting = num;
        //kb
        bytesValueForConverting = bytesValueForConverting/1024;
        //mb
        bytesValueForConverting = bytesValueForConverting/1024;
        //gb
        bytesValueForConverting = bytesValueForConverting/1024;
        //tb
        bytesValueForConverting = bytesValueForConverting/1024;

        // Double.compare with > 0 gives the same strict test as the other helpers, so exactly 1 TB
        // is reported as GB.
        if (Double.compare(bytesValueForConverting, 1) > 0){
            tof = unitTb;
        }
        else{

            //check for Gb
            bytesValueForConverting = num/1024.0;
            bytesValueForConverting = bytesValueForConverting/1024;
            bytesValueForConverting = bytesValueForConverting/1024;
            if (Double.compare(bytesValueForConverting, 1) > 0){
                tof = unitGb;
            }
            else{
                //check for MB

                bytesValueForConverting = num/1024.0;
                bytesValueForConverting = bytesValueForConverting/1024;
                if (Double.compare(bytesValueForConverting, 1) > 0){
                    tof = unitMb;
                }
                else{
                    // check for KB
                    bytesValueForConverting = num/1024.0;
                    if (Double.compare(bytesValueForConverting, 1) > 0){
                        tof = unitKb;
                    }
                    else{
                        // 1024 bytes or less are reported in Bytes.
                        tof = unitBytes;
                    }
                }
            }
        }
        return tof;
    }

    @Override
    public void onBindViewHolder(final TransferItemViewHolder view, final int position) {
        // The list can shrink through removeAll or updateItems before a pending bind runs, so an
        // out-of-range position is ignored rather than throwing.
        if (position >= items.size()){
            //the position may no longer exist in the list
            return;
        }
        HashMap<String, Object> item = items.get(position);
        view.bind(item, position);
    }

    @Override
    public TransferItemViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        //This is the main layout of each row.
        LayoutInflater layoutInflater = LayoutInflater.from(parentView.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's params are resolved against it.
        View view = layoutInflater.inflate(R.layout.transfer_recycle_view_item, parentView, false);
        int hight = parentView.getMeasuredHeight();
        return new TransferItemViewHolder(view);
    }

    /**
     * Clears, on workerHandler, the rows present when this is called and tells the view those
     * positions were removed.
     */
    public void removeAll(String doneKey) {
        int count = 0;

        if (null != items){
            count = items.size();
        }

        // The count is taken now so the posted removal clears only the rows present at this call,
        // together with its notification. The local copy is needed because the lambda captures
        // only effectively final values.
        int finalCount = count;
        App app = App.getInstance();
        app.workerHandler.post(() -> {
            if (null != items){
                // Relies on the list still holding at least finalCount rows when the task runs; a
                // subList end beyond the size throws IndexOutOfBoundsException.
                items.subList(0, finalCount).clear();
            }
            notifyRangeRemoved(finalCount);
        });
    }

    /**
     * Swaps in newItems and lets RecyclerView animate only the changes.
     */
    public void updateItems(List<HashMap<String, Object>> newItems) {
        // The diff is computed at once, while items still holds the old rows, so it must come
        // before the clear below.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(items, newItems));
        items.clear();
        items.addAll(newItems);
        // Dispatch runs after items holds the new rows, so bindings triggered by the updates read
        // the new data.
        diffResult.dispatchUpdatesTo(this);
    }

    //VIEW HOLDER
    /**
     * The view inside the recycle view.
     * This view can have fields that can be used to set data for the
     * recycle view.
     */
    public class TransferItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once in bindViews and reused on every bind, since RecyclerView
         * recycles holders across rows.
         */
        public AppCompatTextView nameLabel;
        public AppCompatTextView statusLabel;
        public AppCompatTextView duplicateLabel;
        public AppCompatTextView skippedLabel;
        public AppCompatTextView failedLabel;
        public AppCompatTextView estimatedTimeLabel;
        public AppCompatTextView timeLeftLabel;
        public AppCompatTextView transferredLabel;
        public AppCompatImageView iconImage;
        public AppCompatImageView statusImage;
        public Button skipButton;
        public Button installButton;
        public ProgressBar progressBar;

        public TransferItemViewHolder(View transferUIView) {
            super(transferUIView);
            bindViews(transferUIView);
        }

        /**
         * Formats the current value in the unit already stored for the row under unitValKey, so
         * current and total share a unit; for currentVal 524288 with stored unit MB the value is
         * 0.5. When no stored unit matches, the raw current value is returned.
         */
        public final String formatDisplayValue(HashMap<String, Object> item){
            String cv = AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey));
            String tv = AppUtils.toNullableString(item.get(TransferListAdapter.totalValKey));

            boolean isInBytes = AppUtils.toBoolean(item.get(TransferListAdapter.isInBytesKey));
            if (isInBytes){
                if (null == cv){
                    cv = "0";
                }

                // A missing current value was set to "0" above, so parsing starts from 0 bytes.
                long num = AppUtils.parseLong(cv.toString()).longValue();
                long numTotal = AppUtils.parseLong(tv).longValue();

                //hold on to the bytes value
                double bytesValueForConverting = 0.0;

                //in bytes
                bytesValueForConverting = num;
                //kb
                bytesValueForConverting = bytesValueForConverting/1024;
                //mb
                bytesValueForConverting = bytesValueForConverting/1024;
                //gb
                bytesValueForConverting = bytesValueForConverting/1024;
                //tb
                bytesValueForConverting = bytesValueForConverting/1024;

                // Unit chosen earlier by formatSize; a missing unit becomes empty and matches none
                // of the branches below.
                String u = AppUtils.toNullableString(item.get(TransferListAdapter.unitValKey));
                if (null == u){
                    u = "";
                }
                // Checked from the largest unit down, using contains on the stored text.
                if (u.contains(unitTb)){
                    cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
                }
                else{
                    if (u.contains(unitGb)){
                        bytesValueForConverting = num/1024.0;
                        bytesValueForConverting = bytesValueForConverting/1024;
                        bytesValueForConverting = bytesValueForConverting/1024;
                        cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
                    }
                    else{
                        if (u.contains(unitMb)){

                            //check for MB

                            bytesValueForConverting = num/1024.0;
                            bytesValueForConverting = bytesValueForConverting/1024;

                            cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
                        }
                        else{
                            if (u.contains(unitKb)){
                                // check for KB

                                bytesValueForConverting = num/1024.0;
                                cv = AppUtils.formatDecimal(bytesValueForConverting, 2);
                            }
                            else{
                                // If the stored unit is none of the five labels, cv stays the raw
                                // byte string set above.
                                if (u.contains(unitBytes)){
                                    cv = AppUtils.formatDecimal(num, 2);
                                }
                            }
                        }
                    }
                }


                // Adds a leading zero to a result starting with "." or ",".
                if (null != cv && cv.startsWith(".")){
                    cv = "0"+cv;
                }
                else  if (null != cv && cv.startsWith(",")){
                    cv = "0"+cv;
                }

            }
            if (cv == null){
                cv = "";
            }
            return cv;
        }
        //Set holders 
        public void bind(HashMap<String, Object> item, final int position) {
            String name = String.valueOf(item.get(TransferListAdapter.nameKey));
            bindName(name);

            // Total as the raw stored string; used for the skip check and the progress bar below.
            String totalValueString = AppUtils.toNullableString(item.get(TransferListAdapter.totalValKey));
            if (totalValueString==null){
                totalValueString = "";
            }


            // Current value in the stored unit for byte rows, or the raw count for other rows.
            String cv = formatDisplayValue(item);

            bindEstimatedTime(item);

            // <editor-fold defaultstate="collapsed" desc="Show status">
            boolean done = AppUtils.toBoolean(item.get(TransferListAdapter.doneKey));
            boolean skipped = AppUtils.toBoolean(item.get(TransferListAdapter.skippedKey));


            // Done and skipped rows share one rendering; bindDone then tells them apart with the
            // skipped flag.
            if (done || skipped) {
                bindDone(item);


            } else if (AppUtils.toBoolean(item.get(TransferListAdapter.waitingKey))) {

                bindQueued(position);

            } else {
                bindInProgress(item);


            }


            // Skip is offered only in selection mode for rows still running, and not, outside host
            // mode, once the current value equals the total text.
            if (selectionMode && !done && !skipped && !AppUtils.toBoolean(item.get(TransferListAdapter.waitingKey))) {
                if (cv.equals(totalValueString) && !App.getInstance().isHostMode){
                    this.skipButton.setVisibility(View.INVISIBLE);
                }
                else{
                    // The position is stored as an Integer so onSkipClickListener can tell which
                    // row was tapped.
                    this.skipButton.setTag(new Integer(position));
                    this.skipButton.setVisibility(View.VISIBLE);
                }
            }
            else{
                this.skipButton.setVisibility(View.INVISIBLE);
            }


            // Applied after the block above so a remote side without skip support hides the button
            // even when the row would allow it.
            if (selectionMode && !SenderSession.getInstance().isRemoteSupportsSkip()){
                this.skipButton.setVisibility(View.INVISIBLE);
            }


            // Finished, skipped and waiting rows drop the progress bar; only running rows compute
            // a percentage.
            if (done || skipped || AppUtils.toBoolean(item.get(TransferListAdapter.waitingKey))) {
                //remove progress bar if transfer is completed
                progressBar.setVisibility(View.GONE);
            } else {
                updateProgress(cv, totalValueString);
            }
            // </editor-fold>
            bindInstallButton(item, position);
        }

        /**
         * Formats the current value of byte rows in the unit the current value reaches by itself,
         * ignoring the stored unit; it pairs with unitOf on the same current value in
         * bindInProgress. Rows not in bytes return the raw string, and a missing value becomes an
         * empty string before parsing.
         */
        public final String formatCurrentValue(HashMap<String, Object> item){
            String cur = AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey));
            if (cur == null){
                cur = "";
            }
            long currentLong = AppUtils.parseLong(cur);
            if (AppUtils.toBoolean(item.get(TransferListAdapter.isInBytesKey))){
                double bytesValueForConverting = currentLong;
                bytesValueForConverting = bytesValueForConverting/1024;
                bytesValueForConverting = bytesValueForConverting/1024;
                bytesValueForConverting = bytesValueForConverting/1024;
                bytesValueForConverting = bytesValueForConverting/1024;
                // Same strict greater-than-1 thresholds as unitOfSize, so the number and the unit
                // from unitOf always come from the same branch.
                if (Double.compare(bytesValueForConverting, 1) > 0){
                    cur = AppUtils.formatDecimal(bytesValueForConverting, 2);
                }
                else{
                    bytesValueForConverting = currentLong/1024.0;
                    bytesValueForConverting = bytesValueForConverting/1024;
                    bytesValueForConverting = bytesValueForConverting/1024;
                    if (Double.compare(bytesValueForConverting, 1) > 0){
                        cur = AppUtils.formatDecimal(bytesValueForConverting, 2);
                    }
                    else{
                        bytesValueForConverting = currentLong/1024.0;
                        bytesValueForConverting = bytesValueForConverting/1024;
                        if (Double.compare(bytesValueForConverting, 1) > 0){
                            cur = AppUtils.formatDecimal(bytesValueForConverting, 2);
                        }
                        else{
                            bytesValueForConverting = currentLong/1024.0;
                            if (Double.compare(bytesValueForConverting, 1) > 0){
                                cur = AppUtils.formatDecimal(bytesValueForConverting, 2);
                            }
                            else{
                                // At or below 1024 bytes the raw count is formatted.
                                cur = AppUtils.formatDecimal(currentLong, 2);
                            }
                        }
                    }
                }
            }
            return cur;
        }

        /**
         * Looks up every child view used by the bind methods; all of them must exist in
         * transfer_recycle_view_item or later calls on them throw NullPointerException.
         */
        public final void bindViews(View transferUIView) {
            this.iconImage = transferUIView.findViewById(R.id.list_item_imgIcon);
            this.nameLabel = transferUIView.findViewById(R.id.list_item_lblName);
            this.statusLabel = transferUIView.findViewById(R.id.list_item_lblStatus);
            this.progressBar = transferUIView.findViewById(R.id.progressViewTransfer);
            this.skipButton = transferUIView.findViewById(R.id.btnSkip);
            this.statusImage = transferUIView.findViewById(R.id.list_item_imgStatus);
            this.timeLeftLabel = transferUIView.findViewById(R.id.timeLeftText);
            this.estimatedTimeLabel = transferUIView.findViewById(R.id.estimatedTime);
            this.duplicateLabel = transferUIView.findViewById(R.id.lblDup1);
            this.failedLabel = transferUIView.findViewById(R.id.list_item_lblFailed1);
            this.skippedLabel = transferUIView.findViewById(R.id.list_item_lblSkipped);
            this.transferredLabel = transferUIView.findViewById(R.id.transferredData);
            this.installButton = transferUIView.findViewById(R.id.btnInstall);
            RelativeLayout rl = transferUIView.findViewById(com.google.android.material.R.id.layout);
        }

        /**
         * Unit that a total string in bytes reaches, used by bindDone when no sender unit was
         * stored; it is parsed as a double, so fractional totals are also accepted.
         */
        public final String unitForValue(String total){
            String unitForValue = unitBytes;
            double  bytesValueForConverting = AppUtils.parseDouble(total);
            bytesValueForConverting = bytesValueForConverting/1024;
            bytesValueForConverting = bytesValueForConverting/1024;
            bytesValueForConverting = bytesValueForConverting/1024;
            bytesValueForConverting = bytesValueForConverting/1024;

            if (bytesValueForConverting > 1){

                unitForValue = unitTb;
            }
            else{
                //check for Gb

                bytesValueForConverting = AppUtils.parseDouble(total)/1024.0;
                bytesValueForConverting = bytesValueForConverting/1024;
                bytesValueForConverting = bytesValueForConverting/1024;
                if (bytesValueForConverting > 1){
                    unitForValue = unitGb;
                }
                else{
                    //check for MB

                    bytesValueForConverting = AppUtils.parseDouble(total)/1024.0;
                    bytesValueForConverting = bytesValueForConverting/1024;
                    if (bytesValueForConverting > 1){
                        unitForValue = unitMb;
                    }
                    else{
                        // check for KB
                        bytesValueForConverting = AppUtils.parseDouble(total)/1024.0;
                        if (bytesValueForConverting > 1){
                            unitForValue = unitKb;
                        }
                        else{
                            // 1024 or less, or a total that parses below that, gives Bytes, the
                            // same as the starting value.
                            unitForValue = unitBytes;
                        }
                    }
                }
            }
            return unitForValue;
        }

        /**
         * Shows a running row as "current unit / total unit" for byte rows, or as formatted counts
         * for other rows, and swaps the status icon for the progress bar.
         */
        public final void bindInProgress(HashMap<String, Object> item){
            String total = AppUtils.toNullableString(item.get(TransferListAdapter.totalValKey));
            if (total==null){
                total = "";
            }
            // Sender's stored unit for the total; it is shown as is, even when null.
            String su = (String)item.get(TransferListAdapter.unitValKey);
            String cur = formatCurrentValue(item);
            this.statusImage.setVisibility(View.INVISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);
            if (AppUtils.toBoolean(item.get(TransferListAdapter.isInBytesKey))) {
                // Unit derived from the raw current value so it matches the number returned by
                // formatCurrentValue.
                String ju = TransferListAdapter.unitOf( TransferListAdapter.this,  AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey)));

                // An empty unit means the current value was absent, so the label falls back to the
                // bare "current / total" form.
                if(!TextUtils.isEmpty(ju)) {
                    this.statusLabel.setText(cur + " "+ ju + " / " + total + " " + su);
                } else {
                    this.statusLabel.setText(cur + " / " + total);
                }

            } else {
                // For count rows cur is the raw string, so it is parsed back to a number for
                // AppUtils.formatCount.
                String cur2 = AppUtils.formatCount(AppUtils.parseLong(cur));
                String k2 = AppUtils.formatCount(AppUtils.parseLong(total));
                this.statusLabel.setText(cur2 + " / " + k2);
            }
        }

        /**
         * Renders a finished or skipped row: hides timing labels, shows duplicate or failed counts
         * in host mode, writes the final amount and shows either the complete icon or the skipped
         * label.
         */
        public final void bindDone(HashMap<String, Object> item){
            String total = AppUtils.toNullableString(item.get(TransferListAdapter.totalValKey));
            if (total==null){
                total = "";
            }
            String cur = formatCurrentValue(item);
            // Failed count defaults to "0"; Integer.parseInt throws NumberFormatException for any
            // other non-numeric text.
            String fc = AppUtils.toNullableString(item.get(TransferListAdapter.fcountKey));
            if (null == fc){
                fc = "0";
            }
            int fa =  Integer.parseInt(fc);

            // <editor-fold defaultstate="collapsed" desc="estimated time">

            if (this.estimatedTimeLabel.getVisibility() == View.VISIBLE) {
                // Timing labels only matter while running, so they are hidden once the row ends.
                this.estimatedTimeLabel.setVisibility(View.GONE);
                this.timeLeftLabel.setVisibility(View.GONE);
            }
            // </editor-fold>

            if (App.getInstance().isHostMode ){
                // In host mode duplicates take priority: the failed count is shown only when no
                // duplicates were reported.
                int dup = 0;
                if (item.containsKey(TransferListAdapter.duplicateCountKey)){
                    dup = AppUtils.parseInt(AppUtils.toNullableString(item.get(TransferListAdapter.duplicateCountKey)));
                }

                if (dup > 0) {
                    this.duplicateLabel.setVisibility(View.VISIBLE);
                    this.duplicateLabel.setText(dup + " " + App.getInstance().getString(R.string.duplicates_found));
                }
                else{
                    if(fa > 0) {
                        this.failedLabel.setVisibility(View.VISIBLE);
                        this.failedLabel.setText(""+fa);
                    }
                }

                this.statusImage.setImageResource(R.drawable.ic_complete);

            } else {

                this.statusImage.setImageResource(R.drawable.ic_complete);
            }

            if (AppUtils.toBoolean(item.get(TransferListAdapter.isInBytesKey))) {
                // Unit sent with the row; when absent it is derived from the total, so "5000000"
                // gives MB.
                String su = (String)item.get(TransferListAdapter.unitValKey);
                String unitForValue;
                //use sender unit
                if (TextUtils.isEmpty(su)){
                    unitForValue = unitForValue(total);
                }
                else{
                    unitForValue = su;
                }


                // In host mode a done row shows only the transferred amount, while a skipped row
                // shows how far it got against the total.
                if (App.getInstance().isHostMode ){
                    if (AppUtils.toBoolean(item.get(TransferListAdapter.doneKey))){

                        this.transferredLabel.setVisibility(View.VISIBLE);
                        // Both labels use cur with the total's unit, even though
                        // formatCurrentValue picked its scale from the current value.
                        this.transferredLabel.setText(App.getInstance().getString(R.string.transfered_colon) + " "+cur+" "+unitForValue);
                        this.statusLabel.setText(cur + " " + unitForValue);

                    }
                    else{

                        String unitFor2ndValue = TransferListAdapter.unitOf( TransferListAdapter.this,  AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey)));
                        String count  = cur;
                        this.statusLabel.setText(count+" "+unitFor2ndValue + " / " + total + " " + unitForValue);
                    }

                }
                else {

                    // Outside host mode every finished byte row shows "current unit / total unit".
                    String unitFor2ndValue = TransferListAdapter.unitOf( TransferListAdapter.this,  AppUtils.toNullableString(item.get(TransferListAdapter.currentValKey)));
                    String count  = cur;
                    this.statusLabel.setText(count+" "+unitFor2ndValue + " / " + total + " " + unitForValue);
                }
            } else {

                // A finished count row in host mode shows only the count reached, repeated in the
                // transferred label.
                if (App.getInstance().isHostMode && AppUtils.toBoolean(item.get(TransferListAdapter.doneKey))){
                    this.statusLabel.setText(cur);
                    this.transferredLabel.setText(App.getInstance().getString(R.string.transfered_colon) +" "+cur );
                    this.transferredLabel.setVisibility(View.VISIBLE);
                }
                else{
                    this.statusLabel.setText(cur + " / " + total);
                }
            }

            this.progressBar.setVisibility(View.GONE);
            //check if skipped then display skipped
            if (AppUtils.toBoolean(item.get(TransferListAdapter.skippedKey))){
                this.statusImage.setVisibility(View.INVISIBLE);
                this.skippedLabel.setVisibility(View.VISIBLE);
            }
            else{
                this.statusImage.setVisibility(View.VISIBLE);
            }

        }
        /**
         * Renders a waiting row with the hourglass icon and labels it processing when it is next
         * in line, otherwise queued.
         */
        public final void bindQueued(int position){
            this.statusImage.setVisibility(View.VISIBLE);
            this.statusImage.setImageResource(R.drawable.ic_hourglass);

            this.progressBar.setVisibility(View.GONE);


            // <editor-fold defaultstate="collapsed" desc="estimated time">

            if (this.estimatedTimeLabel.getVisibility() == View.VISIBLE || this.timeLeftLabel.getVisibility() == View.VISIBLE) {
                this.estimatedTimeLabel.setVisibility(View.GONE);
                this.timeLeftLabel.setVisibility(View.GONE);
            }
            // </editor-fold>

            boolean nextInQue = false;
            // The first row has no predecessor, so it is always next.
            if (position == 0){
                //first item, nothing before it to check
                nextInQue = true;
            }
            else{
                if (position > 0){
                    // The bound check guards a list that changed since the bind was scheduled.
                    if ((position - 1) < itemsOf(TransferListAdapter.this).size()){
                        // A waiting row is next in line once the row just before it is done or
                        // skipped; for position 3 only row 2 is checked.
                        HashMap<String, Object> previous = (HashMap<String, Object>) itemsOf(TransferListAdapter.this).get(position - 1);
                        //check if the previous item is done or skipped then update status
                        if (AppUtils.toBoolean(previous.get(TransferListAdapter.skippedKey)) || AppUtils.toBoolean(previous.get(TransferListAdapter.doneKey))){
                            nextInQue = true;
                        }
                    }
                }


            }
            if (nextInQue){
                this.statusLabel.setText(""+App.getInstance().getString(R.string.processing));
            }
            else{
                this.statusLabel.setText(""+App.getInstance().getString(R.string.queued));
            }

        }

        /**
         * Shows the remaining time when the row carries a non-empty timeLeft value; otherwise the
         * labels stay hidden from bindName.
         */
        public final void bindEstimatedTime(HashMap<String, Object> item){
            // <editor-fold defaultstate="collapsed" desc="Show time left">
            if (AppUtils.toNullableString(item.get(TransferListAdapter.timeLeftKey)) != null && !TextUtils.isEmpty(AppUtils.toNullableString(item.get(TransferListAdapter.timeLeftKey)))) {
                this.estimatedTimeLabel.setVisibility(View.VISIBLE);
                this.timeLeftLabel.setVisibility(View.VISIBLE);
                // The stored value is in milliseconds; toSeconds truncates, so 90500 ms becomes 90
                // seconds before formatting.
                long msecs = AppUtils.parseLong(String.valueOf(item.get(TransferListAdapter.timeLeftKey)));
                String timeLeftText = AppUtils.formatDurationDefault(TimeUnit.MILLISECONDS.toSeconds(msecs));
                this.estimatedTimeLabel.setText("" + timeLeftText);
            }
            // </editor-fold>
        }

        public final void bindInstallButton( HashMap<String, Object> item, int position){
            // The install button appears only in host mode for rows marked installable; all other
            // rows hide it.
            if (AppUtils.toBoolean(item.get(TransferListAdapter.canInstallKey)) && App.getInstance().isHostMode) {
                String name = String.valueOf(item.get(TransferListAdapter.nameKey));
                if (null != onInstallClickListener){
                    this.installButton.setOnClickListener(onInstallClickListener);
                }

                // Position is stored as a String here, unlike the Integer tag on the skip button,
                // so onInstallClickListener must parse it.
                this.installButton.setTag("" + position);
                this.installButton.setVisibility(View.VISIBLE);
                // The status icon is hidden so the button takes its place.
                this.statusImage.setVisibility(View.INVISIBLE);

                // Names equal to either backup type, ignoring case, are labelled restore instead
                // of install.
                if (name.equalsIgnoreCase(CategoryList.whatsappBackupType) || name.equalsIgnoreCase(CategoryList.lineBackupType)) {
                    this.installButton.setText(R.string.restore);

                } else {
                    this.installButton.setText(R.string.install);
                }
            }
            else{
                this.installButton.setVisibility(View.GONE);
            }
        }


        /**
         * Prepares shared row state on every bind: underlines and wires the skip button, sets the
         * localized name and icon, and resets the optional labels to GONE so nothing shown for a
         * previous row carries over into a recycled holder.
         */
        public final void bindName(final String name) {
            this.skipButton.setPaintFlags(this.skipButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            if (null != onSkipClickListener){
                this.skipButton.setOnClickListener(onSkipClickListener);
            }

            this.nameLabel.setText(CategoryList.getLocalizedName(name));
            AppUtils.loadImage(name, iconImage);
            // Enabled state follows the adapter flag on each bind, so it takes effect only for
            // rows bound after the flag changes.
            if (TransferListAdapter.this.buttonsEnabled) {
                this.skipButton.setEnabled(true);
            } else {
                this.skipButton.setEnabled(false);
            }

            this.skippedLabel.setVisibility(View.GONE);
            this.estimatedTimeLabel.setVisibility(View.GONE);
            this.timeLeftLabel.setVisibility(View.GONE);
            this.duplicateLabel.setVisibility(View.GONE);
            this.failedLabel.setVisibility(View.GONE);
            this.transferredLabel.setVisibility(View.GONE);
        }

        /**
         * Sets the bar to count as a percentage of k, both parsed with the default locale's
         * NumberFormat; "50" of "200" gives 25.
         */
        public final void updateProgress(String count, String k) {
            // Both conditions hold for any non-null strings, so every call updates the bar.
            if (count.length() >= 0 && k.length() >= 0) {
                float total = 0.0f;
                float frag = 0.0f;

                try {
                    NumberFormat f = NumberFormat.getInstance();
                    Number number1 = f.parse(count);
                    Number number2 = f.parse(k);
                    frag = number1.floatValue();
                    total = number2.floatValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Float division by a zero total gives NaN for 0/0, which casts to 0, or Infinity
                // for a positive count, which casts to Integer.MAX_VALUE.
                int progress = (int) (frag / total * 100.0f);

                this.progressBar.setVisibility(View.VISIBLE);
                this.progressBar.setProgress(progress);
            }
        }

    }
}
