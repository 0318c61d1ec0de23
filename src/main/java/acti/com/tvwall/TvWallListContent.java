/*
 * Turns the TV wall map held by DataManager into list rows. Each wall with a non-null name becomes
 * a TVWallItemInList; the rows are sorted with TvWallListComparator and numbered by sorted
 * position in indexInTotal. One prepareListData overload splits the rows into pages keyed by page
 * number, and the other appends them to a caller's list. getContentView builds a ListView for one
 * page, drawn by the shared GenTvWallListItem whose height setListHeight sets.
 */
package acti.com.tvwall;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.genview.GeneralAdapter;
import acti.com.util.JUtil;
import acti.com.util.TvWallListComparator;
import acti.data.struct.DataManager;
import acti.data.struct.TvWall;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TvWallListContent {
    private Context ctx;
    private AdapterView.OnItemClickListener itemClickListener;
    private GenTvWallListItem genTvWallListItem = new GenTvWallListItem();

    public TvWallListContent(Context ctx, AdapterView.OnItemClickListener itemClickListener) {
        this.ctx = ctx;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Page i gets element i of the list that JUtil.sortDataByCountMutiple fills from the sorted
     * rows and oneMapCount, so each of those elements must itself be a List.
     */
    public void prepareListData(SparseArray<TvWallListData> map, int oneMapCount) {
        List tmpList = new ArrayList<TVWallItemInList>();
        List tmpTotalList = new ArrayList<TVWallItemInList>();
        List tmpResultList = new ArrayList<TVWallItemInList>();

        Map<String, TvWall> list = null;

        list = DataManager.getInstance().getTvWallList();
        for (Map.Entry<String, TvWall> entry : list.entrySet()) {
            TvWall tvWall = entry.getValue();
            if (tvWall.Name != null) {
                TVWallItemInList wallItem = new TVWallItemInList();
                // A wall with a non-numeric id makes parseInt throw NumberFormatException, which
                // aborts the whole build.
                wallItem.id = Integer.parseInt(tvWall.id);

                wallItem.name = "" + tvWall.Name;
                tmpList.add(wallItem);
            }
        }


        /** sort the list */
        Collections.sort(tmpList,new TvWallListComparator());

        /** set the index */
        for (int i=0; i<tmpList.size(); i++) {
            ((TVWallItemInList) tmpList.get(i)).indexInTotal = i;
            tmpTotalList.add(tmpList.get(i));
        }

        JUtil.sortDataByCountMutiple(tmpResultList, tmpTotalList, oneMapCount);

        for (int i=0; i<tmpResultList.size(); i++) {
            TvWallListData oneMapData = new TvWallListData();
            oneMapData.pageNumber = i;
            oneMapData.leftList = (List) tmpResultList.get(oneMapData.pageNumber);
            map.put(oneMapData.pageNumber, oneMapData);
        }
    }

    /**
     * Appends to outList without clearing it, so a caller that refills the same list must clear it
     * first, as the dialog fragment does.
     */
    public void prepareListData(ArrayList<TVWallItemInList> outList) {
        List tmpList = new ArrayList<TVWallItemInList>();
        List tmpTotalList = new ArrayList<TVWallItemInList>();
        List tmpResultList = new ArrayList<TVWallItemInList>();

        Map<String, TvWall> list = null;

        list = DataManager.getInstance().getTvWallList();
        for (Map.Entry<String, TvWall> entry : list.entrySet()) {
            TvWall tvWall = entry.getValue();
            if (tvWall.Name != null) {
                TVWallItemInList wallItem = new TVWallItemInList();
                wallItem.id = Integer.parseInt(tvWall.id);

                wallItem.name = "" + tvWall.Name;
                tmpList.add(wallItem);
            }
        }

        /** sort the list */
        Collections.sort(tmpList,new TvWallListComparator());

        /** set the index */
        for (int i=0; i<tmpList.size(); i++) {
            ((TVWallItemInList) tmpList.get(i)).indexInTotal = i;
            outList.add((TVWallItemInList) tmpList.get(i));
        }
    }

    /**
     * Inflates a new view on each call and binds its ListView to the leftList of page
     * selectedMapNumber. A missing page makes map.get return null, and the call throws
     * NullPointerException.
     */
    public View getContentView(final SparseArray<TvWallListData> map, int selectedMapNumber) {
        View two = LayoutInflater.from(ctx).inflate(R.layout.one_list_view, null);

        GeneralAdapter adapter = new GeneralAdapter(ctx, genTvWallListItem);
        ListView one = (ListView)two.findViewById(R.id.list_one);

        if (one.getAdapter() == null) {
            adapter.setData(map.get(selectedMapNumber).leftList);
            one.setAdapter(adapter);
        } else {
            ((GeneralAdapter)one.getAdapter()).setData(map.get(selectedMapNumber).leftList);
            ((GeneralAdapter)one.getAdapter()).notifyDataSetChanged();
        }

        one.setOnItemClickListener(itemClickListener);

        return two;
    }

    /**
     * Only rows inflated after this call get the new minimum height, because GenTvWallListItem
     * applies it at inflation.
     */
    public void setListHeight(int height) {
        genTvWallListItem.setViewHeight(height);
    }
}
