/*
 * Builds the option lists for the app's pop-up menus. Each create method fills GlobalItem entries
 * with an icon, an item id from the static constants below and a localized label. The login,
 * view-selection, overview, map and search-result builders store their entries in the
 * GlobalMenuList they return. The live-view, linked-device, Google-map view and e-map builders
 * append to lists the caller passes in and return a menu with no data set. Which items appear, and
 * whether they are shown disabled, depends on the server type, DataManager state, JUtil's TV-wall
 * checks and, in camera display mode, the linked camera's permissions.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GlobalItem;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.data.struct.View;
import acti.tool.listener.GlobalMenuListListener;

import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps no state apart from its singleton instance. Every method rebuilds its items on each call,
 * so a menu reflects DataManager's state at the moment it is created.
 */
public class GlobalMenuFactory
{
    /**
     * Item ids written into GlobalItem.itemId. They run from Map = 0 to TimeTrack_Filter = 17, and
     * no two are equal, so one id names one kind of action across every menu built here. The
     * fields are not final, so assigning to one changes the id used by every menu built
     * afterwards.
     */
    public static int List = 1;
    public static int Push_Video = 2;
    public static int Navigation_Menu = 3;
    public static int Bookmark = 4;
    public static int Filter = 5;
    public static int Search = 6;
    public static int Search_Result = 7;

    public static int Send_To_TV_Wall = 16;
    public static int TimeTrack_Filter = 17;

    public static int Site_Filter = 11;
    public static int Site_Refresh = 12;

    public static int ManageSite = 8;
    public static int Sorting = 9;
    public static int Version = 10;
    public static int Notification_Server = 13;

    /**
     * These two ids share one label and differ only in icon. The one chosen shows the opposite of
     * the current alert state, as set in createGoogleMapOnViewMenu.
     */
    public static int Event_Alert_On = 14;
    public static int Event_Alert_Off = 15;
    public static int Map = 0;

    /**
     * Created lazily by getInstance. The factory holds nothing else, so this object only serves as
     * a shared access point.
     */
    private static GlobalMenuFactory instance = null;

    /**
     * Returns the single factory, creating it on the first call. Every later call returns that
     * same object.
     */
    public static GlobalMenuFactory getInstance()
    {
        if(instance == null)
        {
            instance = new GlobalMenuFactory();
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a factory.
     */
    private GlobalMenuFactory()
    {

    }


    /**
     * Builds the menu shown outside a site: Map, then Manage Site and Sorting only when
     * hasManageOption is true, then Notification Server and Version. With hasManageOption false
     * the list holds three entries; with true it holds five, in that order.
     */
    public GlobalMenuList createLoginMenu(Context context,  GlobalMenuListListener listener, boolean hasManageOption)
    {
        GlobalMenuList globalMenuList = new GlobalMenuList(context);
        ArrayList<GlobalItem> data = new ArrayList<GlobalItem>();

        // Map is the first entry whatever hasManageOption is.
        GlobalItem siteMap = new GlobalItem();
        siteMap.icon = R.drawable.switch_map_view2x;
        siteMap.itemId = Map;
        siteMap.itemName = context.getString(R.string.map);
        data.add(siteMap);

        if(hasManageOption)
        {
            // The variable is reused for Sorting, but a new GlobalItem is created before the
            // second add, so the two entries are separate objects.
            GlobalItem imageMenuItem = new GlobalItem();
            imageMenuItem.icon = R.drawable.global_menu_manage_site_2x;
            imageMenuItem.itemId = ManageSite;
            imageMenuItem.itemName = context.getString(R.string.ManageSite);
            data.add(imageMenuItem);

            imageMenuItem = new GlobalItem();
            imageMenuItem.icon = R.drawable.global_menu_sorting_2x;
            imageMenuItem.itemId = Sorting;
            imageMenuItem.itemName = context.getString(R.string.sorting_title);
            data.add(imageMenuItem);
        }

        GlobalItem notificationServerManage = new GlobalItem();
        notificationServerManage.icon = R.drawable.global_menu_noti_server_2x;
        notificationServerManage.itemId = Notification_Server;
        notificationServerManage.itemName = context.getString(R.string.notification_server);
        data.add(notificationServerManage);

        GlobalItem version = new GlobalItem();
        version.icon = R.drawable.global_menu_info_2x;
        version.itemId = Version;
        version.itemName = context.getString(R.string.version_title);
        data.add(version);


        // The list is handed to the menu only after every entry has been added, and the listener
        // goes onto the same menu that is returned.
        globalMenuList.setData(data);
        globalMenuList.setGlobalMenuListListener(listener);
        return globalMenuList;
    }



    /**
     * Builds the view-selection menu. Map is always present. Push Video is added only when all
     * three conditions hold: the server is an NVR, the phone has a front or back camera, and the
     * site list's push-video registration value is above 2.
     */
    public GlobalMenuList createViewSelectionMenu(Context context,  GlobalMenuListListener listener)
    {
        ProductInfo productInfo = DataManager.getInstance().getProductInfo();
        boolean addPushVideo =false;
        // The null test uses a fresh getProductInfo call, while the product test uses the local
        // copy; both read DataManager's current product info. Because && short-circuits, a null
        // product info skips the push-video path without calling getProduct.
        if(DataManager.getInstance().getProductInfo() != null && productInfo.getProduct() == ProductInfo.ServerType.NVR && (DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera()))
        {
            addPushVideo = true;
        }

        // Map is added before the push-video check, so it stays first.
        GlobalMenuList globalMenuList = new GlobalMenuList(context);
        ArrayList<GlobalItem> data = new ArrayList<GlobalItem>();
        GlobalItem siteMap = new GlobalItem();

        siteMap.icon = R.drawable.switch_map_view2x;
        siteMap.itemId = Map;
        siteMap.itemName = context.getString(R.string.map);
        data.add(siteMap);

        if(addPushVideo)
        {
            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NVR)
            {
                // Only values above 2 add the item. For example, a registration value of 3 adds
                // Push Video, while a value of 2 leaves the menu with Map alone.
                if(DataManager.getInstance().getSitesListData().isPushVideoRegistration > 2)
                {
                    GlobalItem pushVideo = new GlobalItem();
                    pushVideo.icon = R.drawable.global_menu_pushvideo;
                    pushVideo.itemId = Push_Video;
                    pushVideo.itemName = context.getString(R.string.push_video);
                    data.add(pushVideo);
                }
            }
        }

        globalMenuList.setData(data);
        globalMenuList.setGlobalMenuListListener(listener);
        return globalMenuList;
    }


    /**
     * Builds the overview menu for a source or a view: Map, an optional Push Video item and, on
     * CMS servers, a Send to TV Wall entry. Either id may be null. The TV-wall entry is considered
     * only when at least one id is set, and viewId takes priority when both are.
     */
    public GlobalMenuList createOverViewMenu(Context context,  GlobalMenuListListener listener,String sourceId, String viewId)
    {
        GlobalMenuList globalMenuList = new GlobalMenuList(context);
        ArrayList<GlobalItem> data = new ArrayList<GlobalItem>();
        GlobalItem siteMap = new GlobalItem();

        siteMap.icon = R.drawable.switch_map_view2x;
        siteMap.itemId = Map;
        siteMap.itemName = context.getString(R.string.map);
        data.add(siteMap);

        // Push Video needs a phone camera. On NVR servers the registration value comes from the
        // site list; on other servers it comes from the given source. With a null sourceId on a
        // non-NVR server the item is left out.
        if(DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera())
        {
            // The item is built before its registration check and is simply dropped when no branch
            // adds it.
            GlobalItem pushVideo = new GlobalItem();
            pushVideo.icon = R.drawable.global_menu_pushvideo;
            pushVideo.itemId = Push_Video;
            pushVideo.itemName = context.getString(R.string.push_video);

            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.NVR)
            {
                if(DataManager.getInstance().getSitesListData().isPushVideoRegistration > 2)
                {
                    data.add(pushVideo);
                }
            }
            else if(sourceId!=null)
            {
                if(DataManager.getInstance().getSource(sourceId).isPushVideoRegistration > 2)
                {
                    data.add(pushVideo);
                }
            }
        }

        // The product is read from DataManager here, so product info has to be loaded before this
        // menu is built.
        if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
        {
            if(JUtil.hasTvWallList() && (sourceId!=null || viewId!=null))
            {
                // Without TV-wall permission a disabled entry is still added, so the option stays
                // visible but cannot be used.
                if(JUtil.hasTvWallPermission()) {
                    if (viewId != null) {
                        View view = DataManager.getInstance().getView(viewId);
                        // A view that already has a TV wall gets no entry at all, not a disabled
                        // one.
                        if (!view.getHasTVWall()) {
                            GlobalItem sendToTVWall = new GlobalItem();
                            sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;

                            // A disabled entry needs both the disabled icon and isEnable false.
                            // Setting only one would show an enabled-looking icon on a dead entry,
                            // or the reverse.
                            if (!view.getCanSendToTVWall()) {
                                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                                sendToTVWall.isEnable = false;
                            }

                            sendToTVWall.itemId = GlobalMenuFactory.Send_To_TV_Wall;
                            sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                            data.add(sendToTVWall);
                        }
                    } else {
                        // With no viewId, sourceId is non-null because of the outer test, and the
                        // source's own flag decides whether the entry is enabled.
                        Source source = DataManager.getInstance().getSource(sourceId);
                        GlobalItem sendToTVWall = new GlobalItem();
                        sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;

                        if (!source.getCanSendToTVWall()) {
                            sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                            sendToTVWall.isEnable = false;
                        }

                        sendToTVWall.itemId = GlobalMenuFactory.Send_To_TV_Wall;
                        sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                        data.add(sendToTVWall);
                    }
                }
                else
                {
                    // Lacking permission gives the same disabled entry whether a view or a source
                    // was given.
                    GlobalItem sendToTVWall = new GlobalItem();
                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                    sendToTVWall.isEnable = false;
                    sendToTVWall.itemId = GlobalMenuFactory.Send_To_TV_Wall;
                    sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                    data.add(sendToTVWall);
                }
            }
        }



        globalMenuList.setData(data);
        globalMenuList.setGlobalMenuListListener(listener);

        return globalMenuList;
    }



    /**
     * Appends one element's live-view options to the caller's primaryData and secondaryData, and
     * returns the given GlobalMenuList, or a new one when it is null. Items are only appended and
     * setData is not called, so passing non-empty lists adds further copies. The product argument
     * selects one of three branches: Cam and VideoServer, ERCServer and Cloud, or every other
     * type.
     */
    public GlobalMenuList createLiveViewMenu(Context context,
                                             GlobalMenuListListener listener,
                                             Element element,
                                             ProductInfo.ServerType product,
                                             ArrayList<GlobalItem> primaryData,
                                             ArrayList<GlobalItem> secondaryData,
                                             DisplayMode displayMode,
                                             String sourceId,
                                             GlobalMenuList globalMenuList
    )
    {

        // A reused menu keeps its existing listener; the listener argument is attached only to a
        // newly created menu.
        if(globalMenuList == null)
        {
            globalMenuList = new GlobalMenuList(context);
            globalMenuList.setGlobalMenuListListener(listener);
        }

        // Stays null outside camera mode and whenever the device lookup returns null. Later checks
        // treat a null device as having neither live nor playback rights.
        Device device = null;

        // In camera mode the permissions of the linked camera device also apply
        if(displayMode == DisplayMode.Camera)
        {
            // A Device element is its own camera. Any other struct type leaves device null.
            if(element.getStructType() == Element.StructType.Device)
            {
                device = ( Device )element;

            }
            else if(element.getStructType() == Element.StructType.ExtendedDevice)
            {
                // Only index 0 of the linked devices is read, so in camera mode an extended
                // device, item or POS needs at least one linked device. Its id is looked up in
                // DataManager's device config.
                LinkedDevice linkedDevice = ((ExtendedDevice) element).getLinkedDevices().get(0);
                device = DataManager.getInstance().getDeviceConfig().get(linkedDevice.id);

            }
            else if(element.getStructType() == Element.StructType.Item)
            {
                LinkedDevice linkedDevice = ((Item) element).getLinkedDevices().get(0);
                device = DataManager.getInstance().getDeviceConfig().get(linkedDevice.id);
            }
            else if (element.getStructType() == Element.StructType.POS)
            {
                LinkedDevice linkedDevice = ((POS) element).getLinkedDevices().get(0);
                device = DataManager.getInstance().getDeviceConfig().get(linkedDevice.id);
            }
        }

        // Cam and VideoServer servers add only secondary items and cast element to Device, so the
        // element has to be a Device here. Playback permission decides whether Time Track Filter
        // and Search are enabled.
        if(product == ProductInfo.ServerType.Cam || product == ProductInfo.ServerType.VideoServer)
        {
            if(((Device)element).getDevicePermission().getPlayback()) {
                GlobalItem globalItem = new GlobalItem();
                globalItem.icon = R.drawable.filter_enable_2x;
                globalItem.itemId = TimeTrack_Filter;
                globalItem.itemName = context.getString(R.string.filter_time_track);
                secondaryData.add(globalItem);

                GlobalItem searchIcon = new GlobalItem();
                searchIcon.icon = R.drawable.search_enable_2x;
                searchIcon.itemId = Search;
                searchIcon.itemName = context.getString(R.string.search);
                secondaryData.add(searchIcon);

                // Search Result needs a non-null preferences object with hasResult set. In this
                // branch it is added only when playback is allowed.
                if(DataManager.getInstance().getSearchResultPerferences()!=null && DataManager.getInstance().getSearchResultPerferences().hasResult) {
                    GlobalItem resultIcon = new GlobalItem();
                    resultIcon.icon = R.drawable.search_result_enable_2x;
                    resultIcon.itemId = Search_Result;
                    resultIcon.itemName = context.getString(R.string.search_result_title);
                    secondaryData.add(resultIcon);
                }
            }
            else
            {
                // Without playback both items are still listed with disabled icons and isEnable
                // false, and Search Result is omitted.
                GlobalItem globalItem = new GlobalItem();
                globalItem.icon = R.drawable.global_menu_filter_disable_2x;
                globalItem.itemId = TimeTrack_Filter;
                globalItem.itemName = context.getString(R.string.filter_time_track);
                globalItem.isEnable = false;
                secondaryData.add(globalItem);

                GlobalItem searchIcon = new GlobalItem();
                searchIcon.icon = R.drawable.global_menu_search_disable_2x;
                searchIcon.itemId = Search;
                searchIcon.itemName = context.getString(R.string.search);
                searchIcon.isEnable = false;
                secondaryData.add(searchIcon);
            }
        }
        else if(product == ProductInfo.ServerType.ERCServer || product == ProductInfo.ServerType.Cloud)
        {
            // ERCServer and Cloud start each list with a Navigation Menu entry.
            GlobalItem naviMenu = new GlobalItem();
            naviMenu.icon = R.drawable.navigation_menu_icon;
            naviMenu.itemId = Navigation_Menu;
            naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
            primaryData.add(naviMenu);

            // A second GlobalItem is created, so the primary and secondary navigation entries are
            // separate objects.
            naviMenu = new GlobalItem();
            naviMenu.icon = R.drawable.navigation_menu_icon;
            naviMenu.itemId = Navigation_Menu;
            naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
            secondaryData.add(naviMenu);

            // Playback is read from the element cast to Device, so a Device element is expected
            // here too. The flag drives Time Track Filter and Search below.
            boolean isPlayback = false;

            if( ((Device)element).getDevicePermission().getPlayback()) {
                isPlayback = true;
            }

            if(isPlayback) {
                GlobalItem viewIcon = new GlobalItem();
                viewIcon.icon = R.drawable.filter_enable_2x;
                viewIcon.itemId = TimeTrack_Filter;
                viewIcon.itemName = context.getString(R.string.filter_time_track);
                secondaryData.add(viewIcon);
            }

            if(isPlayback)
            {
                GlobalItem searchIcon = new GlobalItem();
                searchIcon.icon = R.drawable.search_enable_2x;
                searchIcon.itemId = Search;
                searchIcon.itemName = context.getString(R.string.search);
                secondaryData.add(searchIcon);
            }
            else
            {
                // Without playback, disabled Time Track Filter and Search entries take the place
                // of the enabled ones.
                GlobalItem globalItem = new GlobalItem();
                globalItem.icon = R.drawable.global_menu_filter_disable_2x;
                globalItem.itemId = TimeTrack_Filter;
                globalItem.itemName = context.getString(R.string.filter_time_track);
                globalItem.isEnable = false;
                secondaryData.add(globalItem);

                GlobalItem searchIcon = new GlobalItem();
                searchIcon.icon = R.drawable.global_menu_search_disable_2x;
                searchIcon.itemId = Search;
                searchIcon.itemName = context.getString(R.string.search);
                searchIcon.isEnable = false;
                secondaryData.add(searchIcon);
            }

            // Unlike the Cam branch, Search Result is added whenever saved results exist, even
            // when playback is denied.
            if(DataManager.getInstance().getSearchResultPerferences()!=null)
            {
                if(DataManager.getInstance().getSearchResultPerferences().hasResult)
                {
                    GlobalItem resultIcon = new GlobalItem();
                    resultIcon.icon = R.drawable.search_result_enable_2x;
                    resultIcon.itemId = Search_Result;
                    resultIcon.itemName = context.getString(R.string.search_result_title);
                    secondaryData.add(resultIcon);
                }
            }
        }
        else
        {
            // Every other server type gets items in a fixed order. Primary: navigation, push
            // video, TV wall, door filter, bookmark. Secondary: navigation, TV wall, Filter, Time
            // Track Filter, Search, Search Result, bookmark. Each is subject to the checks below.
            GlobalItem naviMenu = new GlobalItem();
            naviMenu.icon = R.drawable.navigation_menu_icon;
            naviMenu.itemId = Navigation_Menu;
            naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
            primaryData.add(naviMenu);

            naviMenu = new GlobalItem();
            naviMenu.icon = R.drawable.navigation_menu_icon;
            naviMenu.itemId = Navigation_Menu;
            naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
            secondaryData.add(naviMenu);

            // Same push-video rule as the overview menu, except that the NVR test uses the product
            // argument and the item goes to the primary list.
            if(DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera())
            {
                GlobalItem pushVideo = new GlobalItem();
                pushVideo.icon = R.drawable.global_menu_pushvideo;
                pushVideo.itemId = Push_Video;
                pushVideo.itemName = context.getString(R.string.push_video);

                if(product == ProductInfo.ServerType.NVR)
                {
                    if(DataManager.getInstance().getSitesListData().isPushVideoRegistration > 2)
                    {
                        primaryData.add(pushVideo);
                    }
                }
                else if(sourceId!=null)
                {
                    if(DataManager.getInstance().getSource(sourceId).isPushVideoRegistration > 2)
                    {
                        primaryData.add(pushVideo);
                    }
                }
            }

            // The TV-wall entries test the server type held by DataManager, not the product
            // argument.
            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList())
            {
                if(JUtil.hasTvWallPermission()) {
                    // The live right is read by struct type. A device uses its own permission; an
                    // extended device and a POS use theirs; an item uses its parent extended
                    // device's permission. Any other struct type counts as having no live right
                    // and gets a disabled entry.
                    if ((element.getStructType() == Element.StructType.Device &&((Device) element).getDevicePermission().getLive()) || (element.getStructType() == Element.StructType.ExtendedDevice && ((ExtendedDevice) element).getExtendedDevicePermission().Live) || (element.getStructType() == Element.StructType.Item && ((Item) element).getParent().getExtendedDevicePermission().Live)|| (element.getStructType() == Element.StructType.POS && ((POS) element).getPOSPermission().Live)) {
                        GlobalItem sendToTVWall = new GlobalItem();
                        sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
                        sendToTVWall.itemId = Send_To_TV_Wall;
                        sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);

                        // In camera mode the linked camera must also allow live view. For example,
                        // an item whose parent allows live but whose linked camera denies it, or
                        // was not found, gets a disabled entry.
                        if (displayMode == DisplayMode.Camera && (device == null || !device.getDevicePermission().getLive()))
                        {
                            sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                            sendToTVWall.isEnable = false;
                        }

                        primaryData.add(sendToTVWall);
                    } else {
                        GlobalItem sendToTVWall = new GlobalItem();
                        sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                        sendToTVWall.itemId = Send_To_TV_Wall;
                        sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                        sendToTVWall.isEnable = false;
                        primaryData.add(sendToTVWall);
                    }

                    // Only camera mode adds a second TV-wall entry, to the secondary list. It is
                    // gated on playback rather than live rights.
                    if(displayMode == DisplayMode.Camera)
                    {
                        if ((element.getStructType() == Element.StructType.Device &&((Device) element).getDevicePermission().getPlayback()) || (element.getStructType() == Element.StructType.ExtendedDevice && ((ExtendedDevice) element).getExtendedDevicePermission().Playback) || (element.getStructType() == Element.StructType.Item && ((Item) element).getParent().getExtendedDevicePermission().Playback) || (element.getStructType() == Element.StructType.POS && ((POS) element).getPOSPermission().Playback))
                        {
                            GlobalItem sendToTVWall = new GlobalItem();
                            sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
                            sendToTVWall.itemId = Send_To_TV_Wall;
                            sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);

                            // The linked camera is checked after the element, so the entry is
                            // enabled only when both allow playback.
                            if (device == null || !device.getDevicePermission().getPlayback())
                            {
                                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                                sendToTVWall.isEnable = false;
                            }

                            secondaryData.add(sendToTVWall);
                        }
                        else
                        {
                            GlobalItem sendToTVWall = new GlobalItem();
                            sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                            sendToTVWall.itemId = Send_To_TV_Wall;
                            sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                            sendToTVWall.isEnable = false;
                            secondaryData.add(sendToTVWall);
                        }
                    }
                }
                else
                {
                    // Without TV-wall permission the entries are still added, disabled, in the
                    // same places: one in primary and, in camera mode, one in secondary.
                    GlobalItem sendToTVWall = new GlobalItem();
                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                    sendToTVWall.itemId = Send_To_TV_Wall;
                    sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                    sendToTVWall.isEnable = false;
                    primaryData.add(sendToTVWall);

                    if(displayMode == DisplayMode.Camera)
                    {
                        sendToTVWall = new GlobalItem();
                        sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                        sendToTVWall.itemId = Send_To_TV_Wall;
                        sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                        sendToTVWall.isEnable = false;
                        secondaryData.add(sendToTVWall);
                    }
                }
            }


            // isPlayback gates the Filter, Time Track Filter and Search entries that follow.
            boolean isPlayback = false;

            if ((element.getStructType() == Element.StructType.Device &&((Device) element).getDevicePermission().getPlayback()) || (element.getStructType() == Element.StructType.ExtendedDevice && ((ExtendedDevice) element).getExtendedDevicePermission().Playback) || (element.getStructType() == Element.StructType.Item && ((Item) element).getParent().getExtendedDevicePermission().Playback) || (element.getStructType() == Element.StructType.POS && ((POS) element).getPOSPermission().Playback))
            {
                isPlayback = true;
            }


            // In camera mode the element's right alone is not enough. The flag is recomputed, then
            // cleared unless the linked camera also allows playback. For example, an extended
            // device with Playback true whose linked camera denies playback ends with isPlayback
            // false.
            if(displayMode == DisplayMode.Camera) {

                isPlayback = false;
                if ((element.getStructType() == Element.StructType.Device &&((Device) element).getDevicePermission().getPlayback()) || (element.getStructType() == Element.StructType.ExtendedDevice && ((ExtendedDevice) element).getExtendedDevicePermission().Playback) || (element.getStructType() == Element.StructType.Item && ((Item) element).getParent().getExtendedDevicePermission().Playback) || (element.getStructType() == Element.StructType.POS && ((POS) element).getPOSPermission().Playback))
                {
                    isPlayback = true;
                }

                if(device == null || !device.getDevicePermission().getPlayback()) {
                    isPlayback = false;
                }
            }



            // Device and POS elements get no Filter entry. Every other struct type gets one,
            // disabled when isPlayback is false.
            if(element.getStructType() != Element.StructType.Device && element.getStructType() != Element.StructType.POS)
            {
                GlobalItem filter = new GlobalItem();
                filter.icon = R.drawable.filter_enable_2x;

                if (!isPlayback) {
                    filter.icon = R.drawable.global_menu_filter_disable_2x;
                    filter.isEnable = false;
                }

                filter.itemId = Filter;
                filter.itemName = context.getString(R.string.filter);
                secondaryData.add(filter);
            }


            // Time Track Filter appears only in camera mode.
            if(displayMode == DisplayMode.Camera)
            {
                GlobalItem viewIcon = new GlobalItem();
                viewIcon.icon = R.drawable.filter_enable_2x;

                if (!isPlayback) {
                    viewIcon.icon = R.drawable.global_menu_filter_disable_2x;
                    viewIcon.isEnable = false;
                }

                viewIcon.itemId = TimeTrack_Filter;
                viewIcon.itemName = context.getString(R.string.filter_time_track);
                secondaryData.add(viewIcon);
            }

            // ZNR servers get neither Search nor Search Result, whatever the playback right.
            if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR)
            {

                // The entry starts with the enabled icon and switches to the disabled icon with
                // isEnable false when isPlayback is false.
                GlobalItem searchIcon = new GlobalItem();
                searchIcon.icon = R.drawable.search_enable_2x;

                if (!isPlayback) {
                    searchIcon.icon = R.drawable.global_menu_search_disable_2x;
                    searchIcon.isEnable = false;
                }

                searchIcon.itemId = Search;
                searchIcon.itemName = context.getString(R.string.search);
                secondaryData.add(searchIcon);

                // Search Result is added only when saved results exist. Unlike Search, it is never
                // added in a disabled form.
                if(DataManager.getInstance().getSearchResultPerferences()!=null && DataManager.getInstance().getSearchResultPerferences().hasResult == true)
                {
                    GlobalItem resultIcon = new GlobalItem();
                    resultIcon.icon = R.drawable.search_result_enable_2x;
                    resultIcon.itemId = Search_Result;
                    resultIcon.itemName = context.getString(R.string.search_result_title);
                    secondaryData.add(resultIcon);
                }
            }



            // Door extended devices and reader items also get a Filter entry in the primary list,
            // gated on live rather than playback rights.
            if( ( (element.getStructType() == Element.StructType.ExtendedDevice) && (((ExtendedDevice)element).getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.Door))) || element.getStructType() == Element.StructType.Item && ((Item)element).getItemType().equals(Item.ItemType.Reader)) {

                boolean doorPermission = false;

                // The live flag comes from the extended device itself or, for a reader item, from
                // its parent.
                if( (element.getStructType() == Element.StructType.ExtendedDevice && ((ExtendedDevice)element).getExtendedDevicePermission().Live) || (element.getStructType() == Element.StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Live) )
                {
                    doorPermission = true;
                }

                if(doorPermission) {
                    GlobalItem filter = new GlobalItem();
                    filter.icon = R.drawable.filter_enable_2x;

                    // In camera mode the linked camera must also grant live rights, and a missing
                    // camera counts as denial.
                    if (displayMode == DisplayMode.Camera && ( device==null || !device.getDevicePermission().getLive()) ) {
                        filter.icon = R.drawable.global_menu_filter_disable_2x;
                        filter.isEnable = false;
                    }

                    filter.itemId = Filter;
                    filter.itemName = context.getString(R.string.filter);
                    primaryData.add(filter);
                }
                else {
                    GlobalItem filter = new GlobalItem();
                    filter.icon = R.drawable.global_menu_filter_disable_2x;
                    filter.isEnable = false;
                    filter.itemId = Filter;
                    filter.itemName = context.getString(R.string.filter);
                    primaryData.add(filter);
                }
            }





            // Bookmarks need a resolved camera, which is set only in camera mode. The server must
            // be NVR, BKS, or CMS where the camera's source product id does not start with "ENR".
            if(device != null && (product == ProductInfo.ServerType.NVR || (product == ProductInfo.ServerType.CMS && !DataManager.getInstance().getSource(device.getSourceId()).getProductId().startsWith("ENR")) ||  product == ProductInfo.ServerType.BKS))
            {
                // PermitBookmark must equal exactly 1; any other value leads to two disabled
                // bookmark entries. Since device is non-null only in camera mode, reaching this
                // line already implies camera mode.
                if(DataManager.getInstance().getServerPermission().PermitBookmark == 1 && displayMode == DisplayMode.Camera)
                {
                    boolean live = false;
                    boolean playback = false;

                    // A Device element takes its own live and playback rights.
                    if(element.getStructType() == Element.StructType.Device)
                    {
                        Device dv = ( Device )element;
                        if(dv.getDevicePermission().getLive() || dv.getDevicePermission().getPlayback()) {
                            live = dv.getDevicePermission().getLive();
                            playback = dv.getDevicePermission().getPlayback();
                        }
                    }

                    // Other types combine both sides: a right counts only when both the linked
                    // camera and the element, or the item's parent, grant it. For example, camera
                    // live true with element Live false gives live false, so the primary bookmark
                    // is disabled.
                    if(element.getStructType() == Element.StructType.ExtendedDevice)
                    {
                        live = device.getDevicePermission().getLive() && ((ExtendedDevice)element).getExtendedDevicePermission().Live;
                        playback = device.getDevicePermission().getPlayback() && ((ExtendedDevice)element).getExtendedDevicePermission().Playback;
                    }
                    else if(element.getStructType() == Element.StructType.Item)
                    {
                        live = device.getDevicePermission().getLive() && ((Item)element).getParent().getExtendedDevicePermission().Live;
                        playback = device.getDevicePermission().getPlayback() && ( (Item)element).getParent().getExtendedDevicePermission().Playback;
                    }
                    else if(element.getStructType() == Element.StructType.POS)
                    {
                        live = device.getDevicePermission().getLive() && ((POS)element).getPOSPermission().Live;
                        playback = device.getDevicePermission().getPlayback() && ( (POS)element).getPOSPermission().Playback;
                    }

                    // Live rights decide the primary bookmark and playback rights the secondary
                    // one. Each list gets exactly one bookmark entry, enabled or disabled.
                    if(live)
                    {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.bookmark_enable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        primaryData.add(bookmark);
                    }
                    else
                    {
                        if(displayMode == DisplayMode.Camera)
                        {
                            GlobalItem bookmark = new GlobalItem();
                            bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                            bookmark.itemId = Bookmark;
                            bookmark.itemName = context.getString(R.string.Bookmark);
                            bookmark.isEnable = false;
                            primaryData.add(bookmark);
                        }
                    }

                    if(playback)
                    {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.bookmark_enable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        secondaryData.add(bookmark);
                    }
                    else
                    {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        bookmark.isEnable = false;
                        secondaryData.add(bookmark);
                    }
                }
                else
                {

                    // Without bookmark permission, both lists still get a disabled bookmark in
                    // camera mode.
                    if(displayMode == DisplayMode.Camera) {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        bookmark.isEnable = false;
                        primaryData.add(bookmark);

                        bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        bookmark.isEnable = false;
                        secondaryData.add(bookmark);
                    }
                }
            }
        }

        // Only the menu is returned; the entries the caller wants shown are in the lists it passed
        // in.
        return globalMenuList;
    }




    /**
     * Builds the live-view options for an item reached through a linked device, appends them to
     * the caller's lists, and returns a new menu with the listener attached. element is cast to
     * Item in camera mode, in the TV-wall checks and in the bookmark checks, so an Item is
     * expected. Order and gating follow createLiveViewMenu's default branch, with the differences
     * noted below.
     */
    public GlobalMenuList createLinkDeviceMenu(Context context,
                                               GlobalMenuListListener listener,
                                               ProductInfo.ServerType product,
                                               Element element,
                                               ArrayList<GlobalItem> primaryData,
                                               ArrayList<GlobalItem> secondaryData,
                                               DisplayMode displayMode,
                                               String sourceId
    )
    {
        GlobalMenuList globalMenuList = new GlobalMenuList(context);
        globalMenuList.setGlobalMenuListListener(listener);

        Device device = null;

        // In camera mode the item's first linked device is looked up. A null result makes later
        // checks treat live and playback as denied.
        if(displayMode == DisplayMode.Camera)
        {
                LinkedDevice linkedDevice = ((Item) element).getLinkedDevices().get(0);
                device = DataManager.getInstance().getDeviceConfig().get(linkedDevice.id);
        }


        {
            // Navigation Menu heads each list, as two separate objects.
            GlobalItem naviMenu = new GlobalItem();
            naviMenu.icon = R.drawable.navigation_menu_icon;
            naviMenu.itemId = Navigation_Menu;
            naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
            primaryData.add(naviMenu);

            naviMenu = new GlobalItem();
            naviMenu.icon = R.drawable.navigation_menu_icon;
            naviMenu.itemId = Navigation_Menu;
            naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
            secondaryData.add(naviMenu);

            // Push Video follows the same rule as the live-view menu: a phone camera, then
            // registration above 2 from the site list on NVR or from the given source otherwise.
            if(DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera())
            {
                GlobalItem pushVideo = new GlobalItem();
                pushVideo.icon = R.drawable.global_menu_pushvideo;
                pushVideo.itemId = Push_Video;
                pushVideo.itemName = context.getString(R.string.push_video);

                if(product == ProductInfo.ServerType.NVR)
                {
                    if(DataManager.getInstance().getSitesListData().isPushVideoRegistration > 2)
                    {
                        primaryData.add(pushVideo);
                    }
                }
                else if(sourceId!=null)
                {
                    if(DataManager.getInstance().getSource(sourceId).isPushVideoRegistration > 2)
                    {
                        primaryData.add(pushVideo);
                    }
                }
            }


        // TV-wall entries depend only on the item's parent extended device permission, checked
        // against the linked camera in camera mode.
        if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
        {
            if(JUtil.hasTvWallList() )
            {
            if(JUtil.hasTvWallPermission()) {
            if ((((Item) element).getParent().getExtendedDevicePermission().Live)) {
                GlobalItem sendToTVWall = new GlobalItem();
                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;

                // In camera mode, a linked camera that is missing or lacks live rights turns the
                // primary entry into a disabled one.
                if (displayMode == DisplayMode.Camera && (device == null || !device.getDevicePermission().getLive())) {
                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                    sendToTVWall.isEnable = false;
                }

                sendToTVWall.itemId = Send_To_TV_Wall;
                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                primaryData.add(sendToTVWall);
            } else {
                GlobalItem sendToTVWall = new GlobalItem();
                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                sendToTVWall.itemId = Send_To_TV_Wall;
                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                sendToTVWall.isEnable = false;
                primaryData.add(sendToTVWall);
            }

            // Outside camera mode no secondary TV-wall entry is added, whether or not playback is
            // allowed.
            if (((Item) element).getParent().getExtendedDevicePermission().Playback) {
                if (displayMode == DisplayMode.Camera) {
                    GlobalItem sendToTVWall = new GlobalItem();
                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;

                    if (device == null || !device.getDevicePermission().getPlayback()) {
                        sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                        sendToTVWall.isEnable = false;
                    }

                    sendToTVWall.itemId = Send_To_TV_Wall;
                    sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                    secondaryData.add(sendToTVWall);
                }
            } else {
                if (displayMode == DisplayMode.Camera) {
                    GlobalItem sendToTVWall = new GlobalItem();
                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                    sendToTVWall.itemId = Send_To_TV_Wall;
                    sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                    sendToTVWall.isEnable = false;
                    secondaryData.add(sendToTVWall);
                }
            }
            }
            else
            {
                // Without TV-wall permission, disabled entries are added in the same places as the
                // permitted path would use.
                GlobalItem sendToTVWall = new GlobalItem();
                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                sendToTVWall.itemId = Send_To_TV_Wall;
                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                sendToTVWall.isEnable = false;
                primaryData.add(sendToTVWall);

                if (displayMode == DisplayMode.Camera) {

                    sendToTVWall = new GlobalItem();
                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                    sendToTVWall.itemId = Send_To_TV_Wall;
                    sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                    sendToTVWall.isEnable = false;
                    secondaryData.add(sendToTVWall);
                }

            }
            }
        }

            // Playback comes only from the item's parent, so any non-Item element leaves it false
            // and the filter and search entries disabled. In camera mode the linked camera must
            // also allow playback.
            boolean isPlayback = false;
            if (element.getStructType() == Element.StructType.Item && ((Item) element).getParent().getExtendedDevicePermission().Playback) {
                isPlayback = true;

                if (displayMode == DisplayMode.Camera) {
                    if (device == null || !device.getDevicePermission().getPlayback()) {
                        isPlayback = false;
                    }
                }
            }

            // For an Item element this test passes, so Filter is added, disabled when isPlayback
            // is false.
            if(element.getStructType() != Element.StructType.Device && element.getStructType() != Element.StructType.POS)
            {
                GlobalItem filter = new GlobalItem();
                filter.icon = R.drawable.filter_enable_2x;

                if (!isPlayback) {
                    filter.icon = R.drawable.global_menu_filter_disable_2x;
                    filter.isEnable = false;
                }

                filter.itemId = Filter;
                filter.itemName = context.getString(R.string.filter);
                secondaryData.add(filter);
            }

            // Time Track Filter is added only in camera mode, gated on the same isPlayback value.
            if(displayMode == DisplayMode.Camera)
            {
                GlobalItem viewIcon = new GlobalItem();
                viewIcon.icon = R.drawable.filter_enable_2x;
                if (!isPlayback) {
                    viewIcon.icon = R.drawable.global_menu_filter_disable_2x;
                    viewIcon.isEnable = false;
                }

                viewIcon.itemId = TimeTrack_Filter;
                viewIcon.itemName = context.getString(R.string.filter_time_track);
                secondaryData.add(viewIcon);
            }

            // Unlike createLiveViewMenu, Search is added for every server type, ZNR included.
            GlobalItem searchIcon = new GlobalItem();
            searchIcon.icon = R.drawable.search_enable_2x;
            if (!isPlayback) {
                searchIcon.icon = R.drawable.global_menu_search_disable_2x;
                searchIcon.isEnable = false;
            }
            searchIcon.itemId = Search;
            searchIcon.itemName = context.getString(R.string.search);
            secondaryData.add(searchIcon);

            // Search Result reads the linked-device search preferences, not the ones used by
            // createLiveViewMenu.
            if(DataManager.getInstance().getLinkedDeviceSearchResultPerferences()!=null) {
                if (DataManager.getInstance().getLinkedDeviceSearchResultPerferences().hasResult) {
                    GlobalItem resultIcon = new GlobalItem();
                    resultIcon.icon = R.drawable.search_result_enable_2x;
                    resultIcon.itemId = Search_Result;
                    resultIcon.itemName = context.getString(R.string.search_result_title);
                    secondaryData.add(resultIcon);
                }
            }


            // Reader items get a live-gated Filter entry in the primary list, matching the door
            // handling in the live-view menu.
            if(element.getStructType() == Element.StructType.Item && ((Item)element).getItemType().equals(Item.ItemType.Reader)) {

                boolean doorPermission = false;

                if(element.getStructType() == Element.StructType.Item && ((Item)element).getParent().getExtendedDevicePermission().Live )
                {
                    doorPermission = true;
                }

                if(doorPermission) {
                    GlobalItem filter = new GlobalItem();
                    filter.icon = R.drawable.filter_enable_2x;

                    // In camera mode, a linked camera without live rights, or one that was not
                    // found, disables the entry.
                    if (displayMode == DisplayMode.Camera && ( device==null || !device.getDevicePermission().getLive()) ) {
                        filter.icon = R.drawable.global_menu_filter_disable_2x;
                        filter.isEnable = false;
                    }

                    filter.itemId = Filter;
                    filter.itemName = context.getString(R.string.filter);
                    primaryData.add(filter);
                }
                else {
                    GlobalItem filter = new GlobalItem();
                    filter.icon = R.drawable.global_menu_filter_disable_2x;
                    filter.isEnable = false;
                    filter.itemId = Filter;
                    filter.itemName = context.getString(R.string.filter);
                    primaryData.add(filter);
                }
            }

            // Same bookmark gating as the live-view menu, except that BKS servers are not
            // included.
            if(device != null && (product == ProductInfo.ServerType.NVR || (product == ProductInfo.ServerType.CMS &&  !DataManager.getInstance().getSource(device.getSourceId()).getProductId().startsWith("ENR"))))
            {
                if(DataManager.getInstance().getServerPermission().PermitBookmark == 1 && displayMode == DisplayMode.Camera)
                {
                    boolean live = false;
                    boolean playback = false;

                    // A Device element that holds at least one right uses its own rights.
                    // Otherwise the element is treated as an Item, and each right needs both its
                    // parent and the linked camera.
                    if(element.getStructType() == Element.StructType.Device && (((Device) element).getDevicePermission().getLive() || ((Device) element).getDevicePermission().getPlayback()))
                    {
                        Device dv = ( Device )element;
                        live = dv.getDevicePermission().getLive();
                        playback = dv.getDevicePermission().getPlayback();
                    }
                    else
                    {
                        // For example, camera playback true with parent Playback false leaves
                        // playback false, which disables the secondary bookmark.
                        if(device.getDevicePermission().getLive() && ((Item)element).getParent().getExtendedDevicePermission().Live)
                        {
                            live = true;
                        }

                        if(device.getDevicePermission().getPlayback() && ((Item)element).getParent().getExtendedDevicePermission().Playback)
                        {
                            playback = true;
                        }
                    }


                    // Each list gets one bookmark entry: enabled when the matching right holds,
                    // disabled otherwise.
                    if(live)
                    {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.bookmark_enable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        primaryData.add(bookmark);
                    }
                    else
                    {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        bookmark.isEnable = false;
                        primaryData.add(bookmark);
                    }

                    if(playback)
                    {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.bookmark_enable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        secondaryData.add(bookmark);
                    }
                    else
                    {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        bookmark.isEnable = false;
                        secondaryData.add(bookmark);
                    }
                }
                else {
                    // Without bookmark permission, both lists get a disabled bookmark.
                    if(displayMode == DisplayMode.Camera) {
                        GlobalItem bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        bookmark.isEnable = false;
                        primaryData.add(bookmark);

                        bookmark = new GlobalItem();
                        bookmark.icon = R.drawable.global_menu_bookmark_disable_2x;
                        bookmark.itemId = Bookmark;
                        bookmark.itemName = context.getString(R.string.Bookmark);
                        bookmark.isEnable = false;
                        secondaryData.add(bookmark);
                    }
                }
            }
        }






        return globalMenuList;
    }


    /**
     * Builds the map-screen menu by viewMode. Mode 1 gives List, Filter, Site Refresh and Version.
     * Any other mode gives List and an optional Push Video entry, and only mode 3 adds the CMS
     * TV-wall entry and a trailing Filter. For example, mode 2 on a phone without cameras yields
     * just List. Unlike the live-view builders, this method fills its own list and calls setData.
     */
    public GlobalMenuList createGMapMenu(Context context,  GlobalMenuListListener listener, int viewMode, ProductInfo.ServerType type, String sourceId, String viewId)
    {
        GlobalMenuList globalMenuList = new GlobalMenuList(context);
        globalMenuList.setGlobalMenuListListener(listener);
        ArrayList<GlobalItem> data = new ArrayList<GlobalItem>();

        if(viewMode == 1)
        {
            GlobalItem globalMenuItem = new GlobalItem();
            globalMenuItem.icon = R.drawable.switch_list2x;
            globalMenuItem.itemId = List;
            globalMenuItem.itemName = context.getString(R.string.list_mode);
            data.add(globalMenuItem);

            GlobalItem filter = new GlobalItem();
            filter.icon = R.drawable.filter_enable_2x;
            filter.itemId = Filter;
            filter.itemName = context.getString(R.string.filter);
            data.add(filter);



            GlobalItem siteRefreshItem = new GlobalItem();
            siteRefreshItem.icon = R.drawable.refresh_enable2x;
            siteRefreshItem.itemId = Site_Refresh;
            // This label is a literal string rather than a string resource, so it is not localized
            // like the other labels.
            siteRefreshItem.itemName = "Site Refresh";
            data.add(siteRefreshItem);


            GlobalItem imageMenuItem = new GlobalItem();
            imageMenuItem.icon = R.drawable.global_menu_info_2x;
            imageMenuItem.itemId = Version;
            imageMenuItem.itemName = context.getString(R.string.version_title);
            data.add(imageMenuItem);
        }
        else
        {
            // List comes first in every mode.
            GlobalItem globalMenuItem = new GlobalItem();
            globalMenuItem.icon = R.drawable.switch_list2x;
            globalMenuItem.itemId = List;
            globalMenuItem.itemName = context.getString(R.string.list_mode);
            data.add(globalMenuItem);

            if(DataManager.getInstance().hasBackFacingCamera() || DataManager.getInstance().hasFrontFacingCamera())
            {
                GlobalItem pushVideo = new GlobalItem();
                pushVideo.icon = R.drawable.global_menu_pushvideo;
                pushVideo.itemId = Push_Video;
                pushVideo.itemName = context.getString(R.string.push_video);

                // type is the server type supplied by the caller. NVR reads the site list's
                // registration value; any other type reads the given source's, and a null sourceId
                // on a non-NVR type leaves the entry out.
                if(type == ProductInfo.ServerType.NVR)
                {
                    if(DataManager.getInstance().getSitesListData().isPushVideoRegistration > 2)
                    {
                        data.add(pushVideo);
                    }
                }
                else if(sourceId!=null) {
                    if (DataManager.getInstance().getSource(sourceId).isPushVideoRegistration > 2)
                    {
                        data.add(pushVideo);
                    }
                }
            }


            if(viewMode == 3)
            {
                // Uses the same TV-wall rules as the overview menu: a sourceId or viewId is
                // required, viewId is preferred, views that already have a TV wall are skipped,
                // and a disabled entry is shown without permission.
                if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList()) {

                    if (sourceId != null || viewId != null) {
                        if(JUtil.hasTvWallPermission()) {

                            if (viewId!=null) {
                                View view = DataManager.getInstance().getView(viewId);
                                if(!view.getHasTVWall()) {
                                    GlobalItem sendToTVWall = new GlobalItem();
                                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;

                                    if (!view.getCanSendToTVWall()) {
                                        sendToTVWall.isEnable = false;
                                        sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                                    }

                                    sendToTVWall.itemId = Send_To_TV_Wall;
                                    sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                                    data.add(sendToTVWall);
                                }
                            } else {
                                Source source = DataManager.getInstance().getSource(sourceId);
                                GlobalItem sendToTVWall = new GlobalItem();
                                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
                                if (!source.getCanSendToTVWall()) {
                                    sendToTVWall.isEnable = false;
                                    sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                                }
                                sendToTVWall.itemId = Send_To_TV_Wall;
                                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                                data.add(sendToTVWall);
                            }
                        }
                        else
                        {
                            GlobalItem sendToTVWall = new GlobalItem();
                            sendToTVWall.isEnable = false;
                            sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                            sendToTVWall.itemId = Send_To_TV_Wall;
                            sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                            data.add(sendToTVWall);
                        }
                    }
                }
                // Filter is appended after any TV-wall entry, so in mode 3 it is the last item.
                globalMenuItem = new GlobalItem();
                globalMenuItem.icon = R.drawable.filter_enable_2x;
                globalMenuItem.itemId = Filter;
                globalMenuItem.itemName = context.getString(R.string.filter);
                data.add(globalMenuItem);
            }
        }

        globalMenuList.setData(data);
        return globalMenuList;
    }


    /**
     * Appends Google-map view options to the caller's lists: Navigation Menu and Filter in both, a
     * TV-wall entry on CMS servers with a TV-wall list, and an event-alert toggle in primary. No
     * element or view permissions are checked; only JUtil's TV-wall permission decides whether
     * that entry is enabled.
     */
    public GlobalMenuList createGoogleMapOnViewMenu(Context context,  GlobalMenuListListener listener, ArrayList<GlobalItem> primaryData, ArrayList<GlobalItem> secondaryData, boolean isEventAlertOn)
    {
        GlobalMenuList globalMenuList = new GlobalMenuList(context);
        globalMenuList.setGlobalMenuListListener(listener);

        GlobalItem naviMenu = new GlobalItem();
        naviMenu.icon = R.drawable.navigation_menu_icon;
        naviMenu.itemId = Navigation_Menu;
        naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
        primaryData.add(naviMenu);

        // These lines reset fields on the naviMenu object already added to primaryData, so both
        // lists hold one shared GlobalItem. A change made to it through one list is visible in the
        // other.
        naviMenu.icon = R.drawable.navigation_menu_icon;
        naviMenu.itemId = Navigation_Menu;
        naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
        secondaryData.add(naviMenu);



        if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList()) {
            // With permission the entry is enabled; without it, a disabled entry is added instead.
            if (JUtil.hasTvWallPermission()) {
                GlobalItem sendToTVWall = new GlobalItem();
                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
                sendToTVWall.itemId = Send_To_TV_Wall;
                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                primaryData.add(sendToTVWall);
            }
            else
            {
                GlobalItem sendToTVWall = new GlobalItem();
                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                sendToTVWall.itemId = Send_To_TV_Wall;
                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                sendToTVWall.isEnable = false;
                primaryData.add(sendToTVWall);
            }
        }


        // Filter uses a separate object for each list, unlike the navigation entry above.
        GlobalItem globalMenuItem = new GlobalItem();
        globalMenuItem.icon = R.drawable.filter_enable_2x;
        globalMenuItem.itemId = Filter;
        globalMenuItem.itemName = context.getString(R.string.filter);
        primaryData.add(globalMenuItem);

        globalMenuItem = new GlobalItem();
        globalMenuItem.icon = R.drawable.filter_enable_2x;
        globalMenuItem.itemId = Filter;
        globalMenuItem.itemName = context.getString(R.string.filter);
        secondaryData.add(globalMenuItem);


        // The toggle offers the opposite of the current state. With alerts off the entry carries
        // Event_Alert_On; with alerts on it carries Event_Alert_Off.
        if(!isEventAlertOn)
        {
            GlobalItem alertOn = new GlobalItem();
            alertOn.icon = R.drawable.global_menu_event_alert_on_2x;
            alertOn.itemId = Event_Alert_On;
            alertOn.itemName = context.getString(R.string.event_alert);
            primaryData.add(alertOn);
        }
        else
        {
            GlobalItem alertOff = new GlobalItem();
            alertOff.icon = R.drawable.global_menu_event_alert_off_2x;
            alertOff.itemId = Event_Alert_Off;
            alertOff.itemName = context.getString(R.string.event_alert);
            primaryData.add(alertOff);
        }

        return globalMenuList;
    }




    /**
     * Appends a Navigation Menu entry and, on CMS servers with a TV-wall list, a TV-wall entry to
     * the caller's data list. The returned menu has the listener attached but no data set here.
     */
    public GlobalMenuList createEmapMenu(Context context,  GlobalMenuListListener listener, ArrayList<GlobalItem> data)
    {
        GlobalMenuList globalMenuList = new GlobalMenuList(context);
        globalMenuList.setGlobalMenuListListener(listener);


        GlobalItem naviMenu = new GlobalItem();
        naviMenu.icon = R.drawable.navigation_menu_icon;
        naviMenu.itemId = Navigation_Menu;
        naviMenu.itemName = context.getString(R.string.ListMenuAlertDialogTitle);
        data.add(naviMenu);

        // Without TV-wall permission a disabled entry is added in its place.
        if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList()) {
            if (JUtil.hasTvWallPermission()) {
                GlobalItem sendToTVWall = new GlobalItem();
                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
                sendToTVWall.itemId = Send_To_TV_Wall;
                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                data.add(sendToTVWall);
            }
            else
            {
                GlobalItem sendToTVWall = new GlobalItem();
                sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
                sendToTVWall.itemId = Send_To_TV_Wall;
                sendToTVWall.itemName = context.getString(R.string.send_to_tv_wall);
                sendToTVWall.isEnable = false;
                data.add(sendToTVWall);
            }
        }

        return globalMenuList;
    }



    /**
     * Builds a menu holding a single enabled Search entry, with its data set before the listener.
     */
    public GlobalMenuList createSearchResultMenu(Context context,  GlobalMenuListListener listener)
    {
        GlobalMenuList globalMenuList = new GlobalMenuList(context);

        ArrayList<GlobalItem> data = new ArrayList<GlobalItem>();

        GlobalItem searchIcon = new GlobalItem();
        searchIcon.icon = R.drawable.search_enable_2x;
        searchIcon.itemId = Search;
        searchIcon.itemName = context.getString(R.string.search);
        data.add(searchIcon);

        globalMenuList.setData(data);
        globalMenuList.setGlobalMenuListListener(listener);
        return globalMenuList;
    }
}
