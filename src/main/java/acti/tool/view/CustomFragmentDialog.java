/*
 * A dialog fragment base that inflates one shared layout with back and apply images, a title and a
 * content container, and keeps those views in fields for subclasses. onCreate picks the window
 * style before the dialog is built, then onCreateView removes the title bar, keeps the soft
 * keyboard hidden, inflates the layout and calls initView to find the child views. show removes
 * this fragment from the manager before adding it again.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomFragmentDialog extends DialogFragment {

    protected View layoutView;
    protected View contentView;
    protected TextView titleName;
    protected ImageView apply;
    protected ImageView back;
    protected RelativeLayout contentLayout;

    protected boolean mIsLargeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, and onCreateView comes
        // before that point.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        layoutView = inflater.inflate(R.layout.fragment_dialog, container, false);
        initView();
        return layoutView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsLargeLayout = getActivity().getResources()
                .getBoolean(R.bool.large_layout);

        // On large layouts no style is set, so the default dialog style applies; smaller screens
        // get a full-screen style in landscape and a frameless Holo Light theme in portrait.
        if (!mIsLargeLayout) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setStyle(DialogFragment.STYLE_NORMAL,
                        R.style.FullScreenDialogStyle);
            } else {
                setStyle(DialogFragment.STYLE_NO_FRAME,
                        android.R.style.Theme_Holo_Light);
            }
        }
    }

    /**
     * Needs layoutView, so it only works after the inflation in onCreateView.
     */
    protected void initView() {
        back = (ImageView) layoutView.findViewById(R.id.back);
        apply =  (ImageView) layoutView.findViewById(R.id.apply);
        titleName = (TextView) layoutView.findViewById(R.id.dialog_title);
        contentLayout = (RelativeLayout) layoutView.findViewById(R.id.content_view);
    }

    public View getContentLayout(){
        return contentLayout;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Any exception from the remove or the show, such as one thrown after state is saved,
            // is only printed and never passed on.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
