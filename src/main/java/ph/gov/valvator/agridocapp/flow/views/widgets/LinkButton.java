/*
 * A card, labeled from XML attributes, that opens a web address or launches an installed app when
 * tapped. The inflating constructor loads the card layout, reads the name, address and package
 * attributes and makes the card the click target. A tap takes the app path only when a package
 * name is set. The setters change these values after inflation.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ph.gov.valvator.agridocapp.R;

public class LinkButton extends FrameLayout implements View.OnClickListener {
    private TextView linkNameText;
    private String linkAddress;
    private String linkName;
    private CardView mCard;
    private String packageName;

    public LinkButton(Context context) {
        // Built this way the layout is not inflated and no click target is set, so linkNameText
        // stays null, which setLinkName checks for.
        super(context);
    }
    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.container_link, this);
        linkNameText = (TextView)findViewById(R.id.text_name);
        mCard = (CardView) findViewById(R.id.card_link);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LinkButton, 0, 0);

        try {
            linkName = a.getString(R.styleable.LinkButton_linkName);
            linkAddress = a.getString(R.styleable.LinkButton_linkAddress);
            packageName = a.getString(R.styleable.LinkButton_linkPackage);
            linkNameText.setText(linkName);
            mCard.setOnClickListener(this);
        } finally {
            a.recycle();
        }
    }

    private void callBrowser(String link) {
        // ACTION_VIEW with the parsed address lets the system choose an app that can view it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        getContext().startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // A null package, for example from a missing linkPackage attribute, means the card opens
        // only the address.
        if(packageName == null) {
            openLink();
        }
        else {
            openAppOrLink();
        }
    }

    // Launches the app if installed; falls back to the link otherwise
    public void openAppOrLink() {
        // Any exception thrown while looking up or starting the app sends the user to the address
        // instead.
        try {
            Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
            getContext().startActivity(launchIntent);
        } catch (Exception e) {
            callBrowser(linkAddress);
        }
    }

    public void openLink() {
        callBrowser(linkAddress);
    }

    /**
     * The address and package setters take effect on the next click; the name setter relabels
     * the card.
     */
    public void setLinkAddress(String linkAddress) {
        this.linkAddress = linkAddress;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
        if (linkNameText != null) linkNameText.setText(linkName);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
