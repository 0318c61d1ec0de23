/*
 * Shows a TV wall controller channel as a fixed background picture, by overriding the preview
 * lifecycle of ChannelPreview. initView has no permission check, so the lock overlay is always
 * hidden and the snapshot always shown. startShow and resumeShow put up the TV wall background,
 * while pause and stop hide the snapshot behind the progress frame.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.TVWallController;

import android.view.View;

public class TVWallControllerChannelPreview extends ChannelPreview {

	public TVWallControllerChannelPreview(View parentView) {
		super(parentView);
	}

    @Override
    public void initView(Element e) {
    	// The cast throws ClassCastException if the element is not a TVWallController.
    	TVWallController tvwallController = (TVWallController) e;  	
        subLayout.setVisibility(View.VISIBLE);
        lockView.setVisibility(View.GONE);
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setVisibility(View.VISIBLE);
    }

    @Override
    public void startShow(int position) {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setBackgroundResource(R.drawable.bg_channel_tvwall_2x);
    }

    @Override
    public void resumeShow(int position) {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setBackgroundResource(R.drawable.bg_channel_tvwall_2x);
    }

    @Override
    public void pause() {
        snapshotView.setVisibility(View.INVISIBLE);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        snapshotView.setVisibility(View.INVISIBLE);
        // Only the foreground image is cleared; the background stays until the next show call.
        snapshotView.setImageDrawable(null);
        progressBarFrame.setVisibility(View.VISIBLE);
    }
}
