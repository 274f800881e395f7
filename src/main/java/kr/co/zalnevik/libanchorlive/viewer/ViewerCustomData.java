/*
 * Holds the resource ids, texts and flags that tell the viewer which views, drawables and strings
 * to use, so a host app can supply its own layouts. Two factories fill it for the library's own
 * live and VOD layouts, and each also builds the ChatListAdapter.CustomData for chat rows.
 * createNew returns an instance with only the constructor defaults. All fields are public and are
 * read after construction.
 */
package kr.co.zalnevik.libanchorlive.viewer;

import android.app.Activity;

import kr.co.zalnevik.libanchorlive.R;
import kr.co.zalnevik.libanchorlive.chat.ChatListAdapter;

@SuppressWarnings("UNUSED")
public class ViewerCustomData {

    /**
     * Any int field not set here or by a factory stays 0, and any object field stays null.
     */
    public ViewerCustomData() {

        // The admin chat colour defaults to opaque white in ARGB form, and the admin level
        // defaults to the string "9001".
        this.iAdminChatColor = 0xffffffff;
        this.strAdminChatLevel = "9001";
    }

    public static ViewerCustomData createNew() {

        return new ViewerCustomData();
    }

    /**
     * Fills the live layout ids, the preparing-to-air text and image, and the message entry and
     * send controls. It takes appName from the caller, and uses resid_icon for both icon fields.
     */
    public static ViewerCustomData createDefaultLiveViewerData(Activity activity, String appName, int resid_icon) {

        ViewerCustomData customData             = new ViewerCustomData();

        customData.resid_layoutContentView      = R.layout.libanchor_live_viewer;
        customData.resid_touchEventView         = R.id.flLiveRootView;
        customData.resid_tvRoomName             = R.id.tvRoomName;
        customData.resid_vChatContainer         = R.id.llChatPanel;
        customData.resid_lvChatListView         = R.id.miniChatListView;
        customData.resid_flImageViewFrameLayout = R.id.flLiveScreenWrapper;
        customData.resid_btnChatVisible         = R.id.btnChatPanelVisibility;
        customData.resid_btnExit                = R.id.btnExit;
        customData.resid_ivOnAirImageView       = R.id.ivReadyToOnAir;
        customData.resid_ivBroadScreen          = R.id.ivBroadScreen;
        customData.resid_drwPrepareToOnAir      = R.drawable.libanchor_prepare_to_onair;
        customData.prepareToOnAir  = "\uBC29\uC1A1 \uC900\uBE44 \uC911 \uC785\uB2C8\uB2E4...";
        customData.useOnAirImage = true;
        customData.resid_rlUILayoutRoot         = R.id.rlUIRootView;
        customData.resid_llTopPanel             = R.id.llTopPanel;
        customData.resid_edtMessage             = R.id.edtMessage;
        customData.resid_btnShowBigChat         = R.id.btnChatMode;
        customData.resid_btnSendMessage         = R.id.btnSendMessage;
        // The live default is an empty string, not null.
        customData.ownSiteMarker                = "";
        customData.panel_notice_message         = "공지";
        customData.appName                      = appName;
        customData.resid_icon                   = resid_icon;
        customData.resid_lollipopIcon           = resid_icon;

        // Both factories give chat rows the same list-item layout and the same time, nickname and
        // message text views.
        ChatListAdapter.CustomData chatListAdapterCustomData = ChatListAdapter.createCustomData();
        chatListAdapterCustomData.resid_layoutChatListItem = R.layout.libanchor_chat_listitem;
        chatListAdapterCustomData.resid_textTime = R.id.textTime;
        chatListAdapterCustomData.resid_textNick = R.id.textNick;
        chatListAdapterCustomData.resid_textMessage = R.id.textMessage;

        customData.chatListAdapterCustomData = chatListAdapterCustomData;

        return customData;
    }

    /**
     * Fills the same shared ids as the live factory, plus the VOD controller, the file list and
     * the play and pause drawables. Message entry, send button, app name, icons and site marker
     * are not set here, so they stay 0 or null.
     */
    public static ViewerCustomData createDefaultVodViewerData(Activity activity) {

        ViewerCustomData customData             = new ViewerCustomData();

        customData.resid_layoutContentView      = R.layout.libanchor_vod_viewer;
        // Touch events go to the VOD root frame here rather than the live one.
        customData.resid_touchEventView         = R.id.flVodRootView;
        customData.resid_tvRoomName             = R.id.tvRoomName;
        customData.resid_vChatContainer         = R.id.llChatPanel;
        customData.resid_lvChatListView         = R.id.miniChatListView;
        customData.resid_flImageViewFrameLayout = R.id.flVodScreenWrapper;
        customData.resid_btnChatVisible         = R.id.btnChatPanelVisibility;
        customData.resid_btnExit                = R.id.btnExit;
        customData.resid_ivOnAirImageView       = R.id.ivReadyToOnAir;
        customData.resid_ivBroadScreen          = R.id.ivBroadScreen;
        customData.resid_drwPrepareToOnAir      = R.drawable.libanchor_prepare_to_onair;
        customData.prepareToOnAir  = "\uBC29\uC1A1 \uC900\uBE44 \uC911 \uC785\uB2C8\uB2E4...";
        customData.useOnAirImage = true;
        customData.resid_rlUILayoutRoot         = R.id.rlUIRootView;
        customData.resid_llTopPanel             = R.id.llTopPanel;
        customData.resid_btnShowBigChat         = R.id.btnChatMode;
        customData.resid_llVodController        = R.id.llVodController;
        customData.resid_btnVodList             = R.id.btnVodList;
        customData.resid_btnPlaySpeed           = R.id.btnPlaySpeed;
        customData.resid_tvPlayTime             = R.id.tvCurrentPlayTime;
        customData.resid_seekbar                = R.id.seekBar;
        customData.resid_tvTotalPlayTime        = R.id.tvEndPlayTime;
        customData.resid_btnPrev                = R.id.btnPrev;
        customData.resid_btnNext                = R.id.btnNext;
        customData.resid_btnPlay                = R.id.btnPlay;
        customData.resid_drwPlay                = R.drawable.libanchor_btn_play;
        customData.resid_drwPause               = R.drawable.libanchor_btn_pause;
        customData.panel_notice_message         = "공지";

        // Despite its prefix, this field takes a layout resource, used for each item in the VOD
        // file list.
        customData.resid_flVodFileList          = R.layout.libanchor_vodfile_listitem;
        customData.resid_tvVodFileListText      = R.id.tvVodFileItem;

        // ChatListAdapter Custom data
        ChatListAdapter.CustomData chatListAdapterCustomData = ChatListAdapter.createCustomData();
        chatListAdapterCustomData.resid_layoutChatListItem = R.layout.libanchor_chat_listitem;
        chatListAdapterCustomData.resid_textTime = R.id.textTime;
        chatListAdapterCustomData.resid_textNick = R.id.textNick;
        chatListAdapterCustomData.resid_textMessage = R.id.textMessage;

        customData.chatListAdapterCustomData = chatListAdapterCustomData;

        return customData;
    }
    /**
     * Content View resId
     */
    public int resid_layoutContentView;

    /**
     * Layout for one VOD file row and the text view inside it.
     */
    public int resid_flVodFileList;
    public int resid_tvVodFileListText;

    /**
     * 가장 상위 레이아웃 resId, Gesture Swipe 등을 구현한다.
     */
    public int resid_touchEventView;

    public int resid_tvRoomName;

    public int resid_vChatContainer;

    /**
     * listview
     */
    public int resid_lvChatListView;

    public int resid_flImageViewFrameLayout;

    /**
     * Hide/Expand Chat 패널
     */
    public int resid_btnChatVisible;

    /**
     * Viewer Exit button
     */
    public int resid_btnExit;

    /**
     * 방송준비 중 이미지 resId
     */
    public int resid_ivOnAirImageView;

    public int resid_ivBroadScreen;

    /**
     * Drawable for the preparing-to-air image. Both factories set it together with useOnAirImage
     * as true.
     */
    public int resid_drwPrepareToOnAir;

    /**
     * true 이면 resid_drwPrepareToOnAir 를 화면에 보여준다.
     */
    public boolean useOnAirImage;

    /**
     * Text for the preparing state. Both factories assign the same escaped string literal.
     */
    public String prepareToOnAir;

    /**
     * RootView
     */
    public int resid_rlUILayoutRoot;

    public int resid_llTopPanel;

    /**
     * 아래 3개는 tightly coupled Layout Resource
     */
    public int resid_edtMessage;
    public int resid_btnShowBigChat;
    public int resid_btnSendMessage;

    /**
     * Set to "" by the live factory and left null by the VOD factory.
     */
    public String ownSiteMarker;
    public int iAdminChatColor;
    public String strAdminChatLevel;
    public String panel_notice_message;
    public String appName;
    public int resid_icon;
    /**
     * The live factory sets this to the same caller icon as resid_icon.
     */
    public int resid_lollipopIcon;

    /**
     * Vod Layer
     */
    public int resid_llVodController;
    public int resid_btnVodList;
    public int resid_btnPlaySpeed;
    public int resid_tvPlayTime;
    public int resid_seekbar;
    public int resid_tvTotalPlayTime;
    public int resid_btnPrev;
    public int resid_btnNext;
    public int resid_btnPlay;

    /**
     * The VOD factory sets these to the library's play and pause button drawables.
     */
    public int resid_drwPlay;
    public int resid_drwPause;

    /**
     * Row layout and view ids handed on to the chat list adapter.
     */
    public ChatListAdapter.CustomData chatListAdapterCustomData;

}
