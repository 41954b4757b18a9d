package app.binding;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;

/** The views of activity_cross_promotion_ad, looked up once the layout is set on the activity. */
public final class CrossPromotionAdBinding {
    public final View rootLayout;
    public final View closeButton;
    public final TextView headlineText;
    public final View smartTransferLayout;
    public final ImageView fireworkLeftImage;
    public final ImageView phoneImage;
    public final ImageView fireworkRightImage;
    public final View contactCleanupLayout;
    public final View fullDuplicateBackground;
    public final ImageView fullDuplicateImage;
    public final View incompleteBackground;
    public final ImageView incompleteImage;
    public final View mergeBackground;
    public final ImageView mergeImage;
    public final View manualBackground;
    public final ImageView manualImage;
    public final ImageView appIconImage;
    public final TextView appNameText;
    public final TextView appDescriptionText;
    public final Button downloadButton;

    private CrossPromotionAdBinding(Activity activity) {
        rootLayout = activity.findViewById(R.id.root_layout);
        closeButton = activity.findViewById(R.id.close_button);
        headlineText = activity.findViewById(R.id.headline_text);
        smartTransferLayout = activity.findViewById(R.id.smart_transfer_layout);
        fireworkLeftImage = activity.findViewById(R.id.firework_left_image);
        phoneImage = activity.findViewById(R.id.phone_image);
        fireworkRightImage = activity.findViewById(R.id.firework_right_image);
        contactCleanupLayout = activity.findViewById(R.id.contact_cleanup_layout);
        fullDuplicateBackground = activity.findViewById(R.id.full_duplicate_background);
        fullDuplicateImage = activity.findViewById(R.id.full_duplicate_image);
        incompleteBackground = activity.findViewById(R.id.incomplete_background);
        incompleteImage = activity.findViewById(R.id.incomplete_image);
        mergeBackground = activity.findViewById(R.id.merge_background);
        mergeImage = activity.findViewById(R.id.merge_image);
        manualBackground = activity.findViewById(R.id.manual_background);
        manualImage = activity.findViewById(R.id.manual_image);
        appIconImage = activity.findViewById(R.id.app_icon_image);
        appNameText = activity.findViewById(R.id.app_name_text);
        appDescriptionText = activity.findViewById(R.id.app_description_text);
        downloadButton = activity.findViewById(R.id.download_button);
    }

    /** Sets the layout on the activity and binds its views. */
    public static CrossPromotionAdBinding setContentView(Activity activity) {
        activity.setContentView(R.layout.activity_cross_promotion_ad);
        return new CrossPromotionAdBinding(activity);
    }
}
