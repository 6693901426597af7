// Stand-in for the Facebook SDK's ShareButton (facebook-share 4.42.0): the real button needs the SDK
// initialised with the maker's Facebook app id and facebook-common's resources (which need cardview).
// This one is a plain button labelled as the real one ("Teilen") that holds the share content. When
// pressed it runs the app's click listener and then, standing in for the share dialog, hands the
// content's link to the system's share (ACTION_SEND, text/plain).
package com.facebook.share.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareContent;

public class ShareButton extends Button {
    private ShareContent shareContent;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Teilen");
    }

    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (shareContent != null) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, String.valueOf(shareContent.getContentUrl()));
            getContext().startActivity(Intent.createChooser(send, getText()));
        }
        return true;
    }
}
