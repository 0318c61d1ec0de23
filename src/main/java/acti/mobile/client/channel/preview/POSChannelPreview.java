/*
 * Shows a point-of-sale channel tile as a fixed background picture instead of a live image, by
 * overriding the preview lifecycle of ChannelPreview. initView chooses between the lock overlay
 * and the snapshot view using the element's permissions. startShow and resumeShow put up the POS
 * background, while pause and stop hide the snapshot behind the progress frame.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Element;
import acti.data.struct.POS;

import android.view.View;

public class POSChannelPreview extends ChannelPreview {

    public POSChannelPreview(View parentView) {
        super(parentView);
    }

    @Override
    public void initView(Element e) {
        // The cast throws ClassCastException if the element is not a POS.
        POS pos = (POS) e;
        subLayout.setVisibility(View.VISIBLE);

        // The lock appears only when both Live and Playback are false; either permission alone is
        // enough to show the snapshot.
        if (!pos.getPOSPermission().Live && !pos.getPOSPermission().Playback) {
            lockView.setVisibility(View.VISIBLE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.GONE);
        } else {
            lockView.setVisibility(View.GONE);
            progressBarFrame.setVisibility(View.GONE);
            snapshotView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void startShow(int position) {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setBackgroundResource(R.drawable.pos_bg);
    }

    @Override
    public void resumeShow(int position) {
        snapshotView.setVisibility(View.VISIBLE);
        progressBarFrame.setVisibility(View.GONE);
        snapshotView.setBackgroundResource(R.drawable.pos_bg);
    }

    @Override
    public void pause() {
        snapshotView.setVisibility(View.INVISIBLE);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        snapshotView.setVisibility(View.INVISIBLE);
        // Only the foreground image is cleared; the background stays until startShow or resumeShow
        // sets it again.
        snapshotView.setImageDrawable(null);
        progressBarFrame.setVisibility(View.VISIBLE);
    }

}
