package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;

/**
 * The views of activity_source.xml by id, as its generated binding class would hold them
 * (the build has no data-binding compiler).
 */
public final class ActivityBinding {

    /** The included activation-code panel. */
    public static final class ActivationCodeBinding {
        public final EditText txtCode1;
        public final EditText txtCode2;
        public final EditText txtCode3;
        public final EditText txtCode4;
        public final EditText txtCode5;
        public final EditText txtCode6;
        public final TextView lblCodeDirections;
        public final Button btnContinue;
        public final Button btnCancel;
        public final TextView lblConnectionStatus;

        ActivationCodeBinding(View root) {
            txtCode1 = root.findViewById(R.id.txtCode1);
            txtCode2 = root.findViewById(R.id.txtCode2);
            txtCode3 = root.findViewById(R.id.txtCode3);
            txtCode4 = root.findViewById(R.id.txtCode4);
            txtCode5 = root.findViewById(R.id.txtCode5);
            txtCode6 = root.findViewById(R.id.txtCode6);
            lblCodeDirections = root.findViewById(R.id.lblCodeDirections);
            btnContinue = root.findViewById(R.id.btnContinue);
            btnCancel = root.findViewById(R.id.btnCancel);
            lblConnectionStatus = root.findViewById(R.id.lblConnectionStatus);
        }
    }

    private final View root;
    public final View container;
    public final LinearLayout bannerContainer;
    public final View layoutWebDiscovery;
    public final View layoutScanner;
    public final View layoutActivationCode;
    public final TextView lblQrDirections;
    public final ActivationCodeBinding activationCode;

    private ActivityBinding(View root) {
        this.root = root;
        container = root.findViewById(R.id.container);
        bannerContainer = root.findViewById(R.id.bannerContainer);
        layoutWebDiscovery = root.findViewById(R.id.layoutWebDiscovery);
        layoutScanner = root.findViewById(R.id.layoutScanner);
        layoutActivationCode = root.findViewById(R.id.layoutActivationCode);
        lblQrDirections = root.findViewById(R.id.lblQrDirections);
        activationCode = new ActivationCodeBinding(root.findViewById(R.id.activationCode));
    }

    public static ActivityBinding inflate(LayoutInflater inflater) {
        return new ActivityBinding(inflater.inflate(R.layout.activity_source, null, false));
    }

    public View getRoot() {
        return root;
    }
}
