/*
 * Builds a filter dialog of seven checkbox rows inside the content area inherited from
 * CustomFragmentDialog. Each row's state lives in isFilterEnable. setData and setPage must be
 * called before the view is built, because initView reads the flags and page once. initView then
 * shows the rows for that page. onClick toggles a box and writes its new state to the matching
 * index. getFilterEnable reads all boxes back into the array, and the back and apply buttons hand
 * control to the caller's listener.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MapFilterFragmentDialog extends CustomFragmentDialog implements View.OnClickListener {
    private CheckBox all, DIO, park, server, device, access, pos;
    /**
     * Index order is 0 all, 1 DIO, 2 park, 3 server, 4 device, 5 access, 6 pos; initView reads all
     * seven entries, so any array given to setData needs at least seven.
     */
    public boolean[] isFilterEnable = new boolean[7];
    public boolean isShow = false;
    private RelativeLayout all_frame, DIO_frame, park_frame, server_frame, device_frame, access_frame, pos_frame;
    public View.OnClickListener filterListener;
    private String mapPage;

    public void setfilterListener(View.OnClickListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    protected void initView() {
        super.initView();

        titleName.setText(R.string.filter);
        LinearLayout main = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.map_filter_dialog, null, false);
        contentLayout.addView(main);

        // all button
        all = (CheckBox) main.findViewById(R.id.all_check);
        all_frame = (RelativeLayout) main.findViewById(R.id.all_frame);
        // Flags are read only here when the view is built, so later setData calls do not change
        // boxes that are already on screen.
        all.setChecked(isFilterEnable[0]);
        // The boxes do not take taps themselves; the surrounding frame receives them and onClick
        // toggles the box.
        all.setClickable(false);
        all_frame.setOnClickListener(this);

        // DIO button
        DIO = (CheckBox) main.findViewById(R.id.dio_check);
        DIO_frame = (RelativeLayout) main.findViewById(R.id.dio_frame);
        DIO.setChecked(isFilterEnable[1]);
        DIO.setClickable(false);
        DIO_frame.setOnClickListener(this);

        // Park
        park = (CheckBox) main.findViewById(R.id.park_check);
        park_frame = (RelativeLayout) main.findViewById(R.id.park_frame);
        park.setChecked(isFilterEnable[2]);
        park.setClickable(false);
        park_frame.setOnClickListener(this);

        // Access
        access = (CheckBox) main.findViewById(R.id.access_check);
        access_frame = (RelativeLayout) main.findViewById(R.id.access_frame);
        access.setChecked(isFilterEnable[5]);
        access.setClickable(false);
        access_frame.setOnClickListener(this);

        // POS button
        pos = (CheckBox) main.findViewById(R.id.pos_check);
        pos_frame = (RelativeLayout) main.findViewById(R.id.pos_frame);
        pos.setChecked(isFilterEnable[6]);
        pos.setClickable(false);
        pos_frame.setOnClickListener(this);

        // server
        server = (CheckBox) main.findViewById(R.id.server_check);
        server_frame = (RelativeLayout) main.findViewById(R.id.server_frame);
        server.setChecked(isFilterEnable[3]);
        server.setClickable(false);
        server_frame.setOnClickListener(this);

        // device
        device = (CheckBox) main.findViewById(R.id.device_check);
        device_frame = (RelativeLayout) main.findViewById(R.id.device_frame);
        device.setChecked(isFilterEnable[4]);
        device.setClickable(false);
        device_frame.setOnClickListener(this);

        // Page "1" shows only the server and device rows; any other page, including null, hides
        // those two and shows the rest.
        if (mapPage != null && mapPage.equals("1")) {
            all_frame.setVisibility(View.GONE);
            DIO_frame.setVisibility(View.GONE);
            park_frame.setVisibility(View.GONE);
            access_frame.setVisibility(View.GONE);
            pos_frame.setVisibility(View.GONE);
        } else {
            server_frame.setVisibility(View.GONE);
            device_frame.setVisibility(View.GONE);
        }

        // Back and apply both call the caller's listener; this class does not dismiss itself for
        // either.
        back.setOnClickListener(filterListener);
        apply.setOnClickListener(filterListener);
    }

    public void setData(boolean[] enables) {
        isFilterEnable = new boolean[enables.length];
        // Keeps the caller's array itself, so toggles in onClick write straight into it.
        isFilterEnable = enables;
    }

    public void setPage(String page) {
        this.mapPage = page;
    }

    /**
     * Copies all seven boxes into the array, including rows hidden for the current page; initView
     * must have run, since the boxes are read without checks.
     */
    public boolean[] getFilterEnable() {
        isFilterEnable[0] = all.isChecked();
        isFilterEnable[1] = DIO.isChecked();
        isFilterEnable[2] = park.isChecked();
        isFilterEnable[3] = server.isChecked();
        isFilterEnable[4] = device.isChecked();
        isFilterEnable[5] = access.isChecked();
        isFilterEnable[6] = pos.isChecked();
        return isFilterEnable;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each frame flips its own box and copies the new state to the same index, so the array
        // stays in step without calling getFilterEnable. Toggling all changes only index 0 and
        // leaves the other boxes as they are.
        if (id == R.id.all_frame) {
            all.setChecked(!all.isChecked());
            isFilterEnable[0] = all.isChecked();
        } else if (id == R.id.dio_frame) {
            DIO.setChecked(!DIO.isChecked());
            isFilterEnable[1] = DIO.isChecked();
        } else if (id == R.id.park_frame) {
            park.setChecked(!park.isChecked());
            isFilterEnable[2] = park.isChecked();
        } else if (id == R.id.server_frame) {
            server.setChecked(!server.isChecked());
            isFilterEnable[3] = server.isChecked();
        } else if (id == R.id.device_frame) {
            device.setChecked(!device.isChecked());
            isFilterEnable[4] = device.isChecked();
        } else if (id == R.id.access_frame) {
            access.setChecked(!access.isChecked());
            isFilterEnable[5] = access.isChecked();
        } else if (id == R.id.pos_frame) {
            pos.setChecked(!pos.isChecked());
            isFilterEnable[6] = pos.isChecked();
        }
    }
}
