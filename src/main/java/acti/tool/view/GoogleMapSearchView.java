/*
 * Provides a search box with a drop-down list of map-on-view entries. setData gives the keys; each
 * row looks its key up in DataManager.getMapOnViewConfig() to get the Element that sets its text
 * and icon. Typing runs a Filter that narrows defaultData to keys whose element name contains the
 * text, ignoring case. The result replaces data, the list actually shown. Picking a row reports
 * its key to SearchViewListener and hides the view. The back key, or the clear icon tapped on
 * empty text, also hides it.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GoogleMap;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.SearchViewListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.data.MapIcon;

import java.util.ArrayList;

public class GoogleMapSearchView extends LinearLayout implements
  TextWatcher, AdapterView.OnItemClickListener, View.OnKeyListener, View.OnTouchListener {

  private EditText searchText;
  private Context context;

  // drop down list
  private ListView searchList;
  private RelativeLayout listLayout;
  /**
   * The full key list exactly as passed in; it is kept, not copied.
   */
  private ArrayList<String> defaultData;
  /**
   * The keys currently shown. List positions index into this list, not into defaultData.
   */
  private ArrayList<String> data;
  private MyAdapter adapter;

  private TextView title;
  private RelativeLayout titleFrame;

  private SearchViewListener listener;

  public GoogleMapSearchView(Context context, AttributeSet attrs) {

    super(context, attrs);

    this.context = context;

    // Inflated without a parent and attached through addView at the end of the constructor.
    View view = LayoutInflater.from(context).inflate(R.layout.google_map_search_view, null);

    searchText = (EditText) view.findViewById(R.id.autoCompleteTextView);
    searchList = (ListView) view.findViewById(R.id.dropdownlistView);
    listLayout = (RelativeLayout) view.findViewById(R.id.dropdownlaout);
    title = (TextView) view.findViewById(R.id.camera_title);
    titleFrame = (RelativeLayout) view.findViewById(R.id.camera_title_frame);

    searchText.addTextChangedListener(this);
    searchText.setOnKeyListener(this);
    searchText.setOnTouchListener(this);

    searchText.setFocusable(true);
    searchText.setHint(R.string.search);
    searchText.setHintTextColor(Color.parseColor("#b4b4b4"));

    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // With text present, closes the keyboard and returns false so default action handling
        // continues. With empty text, returns true, which consumes the action and does nothing.
        if (searchText.getText().length() > 0) {
          close_KeyBoard();
          return false;
        } else {
          return true;
        }
      }
    });

    // A clickable view consumes touches on empty parts of the panel, so they do not pass to views
    // underneath.
    view.setClickable(true);

    addView(view);
  }

  public void setTitle(String title) {
    this.title.setText(title);

    titleFrame.setVisibility(View.VISIBLE);
  }

  public void close_KeyBoard() {
    UIAdjuster.closeKeyBoard((Activity) context, searchText);
  }

  public void setListener(SearchViewListener listener) {
    this.listener = listener;
  }

  public void setData(ArrayList<String> data) {
    this.defaultData = data;

    // data starts as a fresh list with every key, so filtering can later swap it out without
    // touching defaultData.
    this.data = new ArrayList<String>();
    this.data.addAll(this.defaultData);

    if (data.size() > 0) {
      listLayout.setVisibility(View.VISIBLE);
    } else {
      listLayout.setVisibility(View.GONE);
    }

    // Typing does nothing until this adapter exists, and changeData uses it without a null check,
    // so setData must come first.
    adapter = new MyAdapter();
    searchList.setAdapter(adapter);
    searchList.setOnItemClickListener(this);
  }

  public void show() {
    this.requestFocus();
    searchText.requestFocus();
    // Puts the clear icon on the right, where onTouch's hit test expects it.
    searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_2x, 0, R.drawable.clear2x,
      0);
    // Clearing the text fires onTextChanged, which filters with an empty string and restores the
    // full list once an adapter exists.
    searchText.setText("");
    setVisibility(View.VISIBLE);
  }

  public void dismiss() {
    this.clearFocus();
    searchText.clearFocus();
    setVisibility(View.GONE);
    UIAdjuster.closeKeyBoard((Activity) context, searchText);
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (s != null && adapter != null) {
      adapter.getFilter().filter(s.toString());
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

    if (listener != null) {
      // position indexes the filtered list in data, which publishResults replaced.
      listener.OnSearchViewItemClick(data.get(position));
    }
    dismiss();
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) {
    // Checking the repeat count means a held back key dismisses only once.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      dismiss();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      Drawable drawableRight = getResources().getDrawable(R.drawable.clear2x);

      drawableRight.setBounds(0, 0, drawableRight.getIntrinsicWidth(),
        drawableRight.getIntrinsicHeight());

      // touch on the clear icon: clear the text, or close when already empty
      if (event.getX() > searchText.getWidth() - searchText.getPaddingRight()
        - drawableRight.getIntrinsicWidth()) {

        if (searchText.getText().length() <= 0) {
          dismiss();
          return true;
        } else {
          searchText.setText("");
        }
      }
    }

    // Returning false lets the EditText handle the touch as usual, for example to place the
    // cursor.
    return false;
  }

  public void changeData(ArrayList<String> data) {

    this.defaultData = data;

    this.data = new ArrayList<String>();
    this.data.addAll(this.defaultData);

    if (data.size() > 0) {
      listLayout.setVisibility(View.VISIBLE);
    } else {
      listLayout.setVisibility(View.GONE);
    }

    // Reapplies the current query to the new keys, so the list still matches the typed text.
    adapter.getFilter().filter(searchText.getText().toString());
  }

  private class ViewHolder {
    TextView mainName;
    TextView subName;
    ImageView icon;
  }

  public class MyAdapter extends BaseAdapter implements Filterable {

    @Override
    public int getCount() {
      return data.size();
    }

    @Override
    public Object getItem(int arg0) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

      ViewHolder holder;

      // Recycled rows reuse their ViewHolder, which avoids repeated findViewById calls.
      if (view == null) {
        view = View.inflate(context, R.layout.google_map_search_view_item, null);
        holder = new ViewHolder();
        holder.mainName = (TextView) view.findViewById(R.id.main_name);
        holder.subName = (TextView) view.findViewById(R.id.sub_name);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }
      
      // Each key is expected to be in the map-on-view config; a missing key throws
      // NullPointerException here.
      Element element = DataManager.getInstance().getMapOnViewConfig()
          .get(data.get(position)).getElement();

      // On CMS: View shows its name, and Source shows id and name. Item shows its name, with the
      // id first for stations, under a source and parent-device subtitle. Other types show device
      // id and name under a source subtitle.
      if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
        if (element.getStructType() == Element.StructType.View) {
          holder.mainName.setText(element.getName());
          // Subtitle visibility is set on every bind because rows are recycled; a row that showed
          // a subtitle would otherwise keep it.
          holder.subName.setVisibility(View.GONE);
        } else if(element.getStructType() == Element.StructType.Source){
          holder.mainName.setText(element.getId() + " "+ element.getName());
          holder.subName.setVisibility(View.GONE);
        }else{
          String subName = "";
          Source source = null;
          if (element.getStructType() == Element.StructType.Item) {
            Item item = (Item) element;
            source = DataManager.getInstance().getSource(item.getParent().getSourceId());
            if (item.getItemType() == Item.ItemType.Station) {
              holder.mainName.setText(element.getId() + " "+ element.getName());
            }else{
              holder.mainName.setText(element.getName());
            }
            ExtendedDevice parentDevice = item.getParent();
            subName = source.getId() + " "+ source.getName() + " "+ parentDevice.getDeviceId() + " "+ parentDevice.getName();
          }else{
            source = DataManager.getInstance().getSource(element.getSourceId());
            holder.mainName.setText(element.getDeviceId() + " "+ element.getName());
            subName = source.getId() + " "+ source.getName();
          }
          holder.subName.setText(subName);
          holder.subName.setVisibility(View.VISIBLE);
        }
      } else {
        ExtendedDevice parentDevice;
        // On other products only Item rows get a subtitle, showing the parent device's id and
        // name.
        holder.subName.setVisibility(View.GONE);
        if (element.getStructType() == Element.StructType.View) {
          holder.mainName.setText(element.getName());
        } else if (element.getStructType() == Element.StructType.Item) {
          Item item = (Item) element;
          if (item.getItemType() == Item.ItemType.Station) {
            holder.mainName.setText(element.getId() + " "+ element.getName());
          }else{
            holder.mainName.setText(element.getName());
          }
          parentDevice = item.getParent();
          holder.subName.setText(parentDevice.getId() + " "+ parentDevice.getName());
          holder.subName.setVisibility(View.VISIBLE);
        } else {
          holder.mainName.setText(element.getId() + " " + element.getName());
        }
      }
      
      holder.icon.setImageResource(MapIcon.getInstance().googleMapSearchListIcon(element));
      
      view.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            UIAdjuster.closeKeyBoard((Activity) context);
          }
          // Returning false lets the press still reach the list, so the item click fires after the
          // keyboard closes.
          return false;
        }
      });

      return view;
    }

    private MyFilter filter;

    @Override
    public Filter getFilter() {
      // One Filter per adapter, so each keystroke replaces any pending request.
      if (filter == null) {
        filter = new MyFilter();
      }
      return filter;
    }

    private class MyFilter extends Filter {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();

        // An empty query publishes defaultData itself, so data then refers to the same list
        // object.
        if (constraint == null || constraint.length() == 0) {
          filterResults.values = defaultData;
          filterResults.count = defaultData.size();
        } else {
          ArrayList<String> tempList = new ArrayList<String>();
          // Both sides are lowercased and matched as substrings, so the query "ab" matches the
          // name "Cab 1".
          String filterString = constraint.toString().toLowerCase();
          // Runs on the Filter's worker thread. Only publishResults, on the UI thread, changes
          // data and the views.
          for (int i = 0; i < defaultData.size(); i++) {
            Element element = DataManager.getInstance().getMapOnViewConfig()
                .get(defaultData.get(i)).getElement();
            if (element.getName().toLowerCase().indexOf(filterString) != -1) {
              tempList.add(defaultData.get(i));
            }
          }
          filterResults.values = tempList;
          filterResults.count = tempList.size();
        }
        return filterResults;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence arg0, FilterResults results) {

        data = (ArrayList<String>) results.values;

        // With no matches the drop-down is hidden and the adapter is invalidated instead of
        // refreshed.
        if (results.count > 0) {
          listLayout.setVisibility(View.VISIBLE);
          notifyDataSetChanged();
        } else {
          listLayout.setVisibility(View.GONE);
          notifyDataSetInvalidated();
        }
      }
    }
  }
}
