/*
 * Runs the chat screen for one conversation: a contact (type 0), a group (type 1) or a service
 * entry (type 4), chosen by the TARGET_TYPE and TARGET_ID extras that applyIntent reads.
 * setupViews builds the views, the adapter and the MessageRenderer, and onResume fills the shared
 * messages list from the local database through toChatEntities. Broadcasts reach handleBroadcast,
 * which appends incoming rows and settles outgoing ones through pendingMessages, a map keyed by
 * UUID. Voice, image and video messages are built by getEntity and handed to the renderer, which
 * calls back into refresh. A one-second timerTask counts down whisper entries and deletes them,
 * and the media buttons pause or reset the live room in LiveSessionManager until onActivityResult
 * restarts polling.
 */
package com.veldania.priritor.im.ac;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priritor.image.helper.BitmapCompressor;
import com.priritor.image.helper.BitmapLoader;
import com.priritor.platform.live.LiveActions;
import com.priritor.platform.live.LiveSessionManager;
import com.priritor.platform.live.LiveViewCallback;
import com.tuita.sdk.PushService;
import com.tuita.sdk.TuitaActions;
import com.tuita.sdk.TuitaSession;
import com.tuita.sdk.im.db.module.Contact;
import com.tuita.sdk.im.db.module.Group;
import com.tuita.sdk.im.db.module.MessageHistory;
import com.tuita.sdk.im.db.module.MessageRecent;
import com.tuita.sdk.im.db.module.ServiceMessage;
import com.tuita.sdk.im.db.module.ServiceMessageChild;
import com.tuita.sdk.im.db.module.ServiceMessageRecent;
import com.veldania.priritor.AppLogger;
import com.veldania.priritor.MainApplication;
import com.veldania.priritor.R;
import com.veldania.priritor.circle.activity.CircleSelImgGroupActivity;
import com.veldania.priritor.common.utils.JsonUtils;
import com.veldania.priritor.im.download.ImDownloader;
import com.veldania.priritor.im.module.GroupMember;
import com.veldania.priritor.im.module.MsgContent;
import com.veldania.priritor.im.receiver.ChatNotifier;
import com.veldania.priritor.im.render.MessageRenderer;
import com.veldania.priritor.im.render.MsgUtils;
import com.veldania.priritor.im.services.ImService;
import com.veldania.priritor.im.util.ContactUtils;
import com.veldania.priritor.im.util.DetailChangeListener;
import com.veldania.priritor.im.util.ImJumpUtils;
import com.veldania.priritor.im.view.RightSwipeView;
import com.veldania.priritor.module.ChatMsgEntity;
import com.veldania.priritor.module.ImageUrlInfo;
import com.veldania.priritor.module.User;
import com.veldania.priritor.ui.ToastHelper;
import com.veldania.priritor.ui.pulltorefresh.PullToRefreshBase;
import com.veldania.priritor.ui.pulltorefresh.PullToRefreshBase.Mode;
import com.veldania.priritor.ui.pulltorefresh.PullToRefreshListView;
import com.veldania.priritor.ui.webview.CustomWebView;
import com.veldania.priritor.utils.BackgroundExecutor;
import com.veldania.priritor.utils.ImageUtils;
import com.veldania.priritor.utils.IntentUtil;
import com.veldania.priritor.utils.KeyboardHelper;
import com.veldania.priritor.utils.MediaUtils;
import com.veldania.priritor.utils.SettingsPrefs;
import com.veldania.priritor.utils.StringUtils;
import com.veldania.priritor.utils.UserManager;
import com.veldania.priritor.videorecord.CameraActivity;
import com.veldania.priritor.ydypt.utils.ThemeUtils;

import adapter.ChatMessageAdapter;

import audiomode.AudioModeListener;

import bubble.BubbleSettings;

import config.FeatureToggle;

import db.MessageDbHelper;

import shangmai.ShangmaiReplyHelper;

import voice.VoicePlayer;
import voice.VoiceRecorder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 *
 */
@SuppressLint("NewApi")
public class AnXunIMChatActivity extends IMBaseActivity implements OnClickListener,
		LiveViewCallback, MessageRenderer.RefreshListener, DetailChangeListener, AudioModeListener {
	/**
	 * Intent extra keys. applyIntent reads its own literal keys ("TARGET_ID", "TARGET_TYPE",
	 * "FROM_SEARCH_TARGET" and others) rather than these constants.
	 */
	public static final String KEY_CONTACT = "KEY_CONTACT";
	public static final String KEY_FRIEND_NAME = "KEY_FRIEND_NAME";
	public static final String KEY_FRIEND_ID = "FREND_ID";
	public static final String KEY_ACTION = "KEY_ACTION";
	public static final String KEY_GET_CARD_ID = "KEY_GET_CARD_ID";
	public static final String KEY_GET_GROUPCARD_ID = "KEY_GET_GROUPCARD_ID";

	public static final String ACTION_SAY_HELLO = "ACTION_SAY_HELLO";
	public static final String ACTION_ASK_COIN = "ACTION_ASK_COIN";
	// 本地分享
	public static final String ACTION_SHARE_IMFRIEND = "ACTION_SHARE_IMFRIEND";
	// 询问分享
	public static final String ACTION_ASK_SHARE = "ACTION_ASK_SHARE";
	// 转发
	public static final String ACTION_FORWARD = "ACTION_FORWARD";

	public static final String ACTION_SEND_VCARD = "ACTION_SEND_VCARD";
	public static final String ACTION_SEND_GROUPCARD = "ACTION_SEND_GROUPCARD";

	public static final String MSG_UUID = "MSG_UUID";

	public static final String ASK_INTEREST = "com.veldania.im.ask.interest";

	public static final int CODE_FORWARD = 5;

	/**
	 * Request code passed to CameraActivity.invoke by the video button and matched in
	 * onActivityResult, where the recorded paths are read.
	 */
	public static final int REQUEST_CODE_VIDEO_RECORD = 20001;

	/**
	 * Both permissions must pass permissionCheck2 before invoke opens a chat and before the video
	 * button starts recording.
	 */
	public static String[] PERMISSION_LIVE = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};

	/**
	 * Static, so it is shared by every instance. onStop sets it to true, and onResume reloads
	 * history only while it is true (together with the adapter and isDetailOpen checks).
	 */
	public static boolean isFillListData = true;// 判断聊天记录是否要重新读取
	/**
	 * setupViews resets it to 0 and every image or video send sets it to 2. onResume skips the
	 * history reload only while it equals 3.
	 */
	public static int isDetailOpen = 0;

	private String title;
	private String avatar;
	int targetType;
	Long targetId = 0l;
	private Contact contact;
	private Group group;
	ServiceMessageRecent serviceRecent;//公众号
	
	boolean fromSearch;
	private int searchMsgId;
	
    /**
     * Both lists are replaced by each loadServiceMessage call, so they hold only the children or
     * image URLs parsed most recently.
     */
    List<ServiceMessageChild> serviceChildren = new ArrayList<ServiceMessageChild>();
    List<String> serviceImageUrls = new ArrayList<String>();
    
	ImDownloader imDownloader = new ImDownloader(this);
	IntentFilter intentFilter = new IntentFilter();
	private boolean fromBusinessPage = false;

	private RelativeLayout rootLayout;

	/**
	 * Recorded from rootLayout each time the window gains focus.
	 */
	private int rootHeight, rootWidth;

	private View audioLayoutView;
	private View swapButton;
	/**
	 * True while the audio panel is showing. The swap button flips it and shows whichever of the
	 * two panels it hides.
	 */
	private boolean audioPanelShown = true;

	private RelativeLayout audioLayout;
	private RelativeLayout functionLayout;

	LiveSessionManager liveManager;
	private ChatMessageAdapter messageAdapter;
	/**
	 * Filled on a background thread in onResume when more than 10 messages are unread. Tapping the
	 * unread banner swaps it into the visible list, after which it is cleared and set to null.
	 */
	List<ChatMsgEntity> unreadMessages;
	/**
	 * The adapter holds this same list, so every add, insert or removal must be followed by
	 * notifyDataSetChanged. Index 0 is the oldest loaded message and the last index the newest.
	 */
	private List<ChatMsgEntity> messages = new ArrayList<ChatMsgEntity>();
	private long firstChatId;
	/**
	 * Session order of the newest message shown. The offline branch of handleBroadcast queries
	 * rows after it, and send success and the 242 handler move it forward.
	 */
	long lastSessionOrder = 0L;
	private Long userId = 0l;
	/**
	 * Outgoing entries still waiting for a result, keyed by UUID. refresh and toChatEntities add
	 * entries with status 0, send success removes them, and send failure only reads them.
	 */
	private HashMap<String, ChatMsgEntity> pendingMessages = new HashMap<String, ChatMsgEntity>();
	ImService imService = ImService.getInstance();
	/**
	 * Dates of the last message that got a time label when walking upward (oldestTime) or downward
	 * (newestTime). A new label is shown once the gap exceeds 600 * 1000 ms, which is 10 minutes.
	 */
	private long oldestTime, newestTime;
	boolean livePaused;
	/**
	 * Set once a page comes back with fewer than 8 rows. Pull-to-refresh then stops loading, and
	 * onStop clears it again.
	 */
	boolean noMoreHistory;
	private TextView titleName;
	private ImageView moreButton;
	private Uri cameraImageUri;
	PullToRefreshListView messageList;
	MessageRenderer messageRenderer;
	ListView listView;
	private int unreadBubbleNum;
	private SharedPreferences bubblePrefs;
	private ImageView bubbleIcon;
	private RelativeLayout networkState;
	private RelativeLayout audioState;
	private TextView dialogTips;
	private ImageView audioIcon;
	/**
	 * Saved in onSaveInstanceState so applyIntent can restore the target after the activity is
	 * recreated.
	 */
	private Intent currentIntent = new Intent();
	private boolean pendingReload = false;
	private String aliasName;
	private String role;
	private LinearLayout unreadLayout;
	private TextView unreadText;
	List<MessageHistory> recentHistory;
	private CustomWebView webChatTitle;
	/**
	 * setupViews resets it to false. While it is true, voice messages are sent as type 1210
	 * instead of 12 and images as 1510 instead of 15.
	 */
	boolean whisperMode = false;
	private ImageView changeToLocalButton;

	public int getTargetType() {
		return targetType;
	}

	/**
	 * Does nothing unless both live permissions are granted. With the float-window toggle on and
	 * API 23 or higher but no overlay permission, it only shows the overlay permission dialog and
	 * does not open the chat. In every other case it enters the live room on the UI thread (only
	 * if a ready LiveSessionManager exists) and starts this activity with the TARGET_TYPE and
	 * TARGET_ID extras that applyIntent reads.
	 */
	public static void invoke(com.veldania.priritor.bases.BaseActivity ac, int targetType, long targetId) {

		if (ac.permissionCheck2(PERMISSION_LIVE)) {
			if (FeatureToggle.isFloatWindowEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(MainApplication.getInstance())) {
					ac.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (LiveSessionManager.getReadyInstance() != null) {
								LiveSessionManager.getInstance(ac);
								LiveSessionManager.showOverlayPermissionDialog(ac);

							}
						}
					});
				} else {
					ac.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (LiveSessionManager.getReadyInstance() != null) {
								LiveSessionManager.getReadyInstance();
								// The cast keeps only the low 32 bits of targetId, so ids above
								// Integer.MAX_VALUE reach enterRoom as a different number.
								LiveSessionManager.enterRoom((int) targetId);
							}
						}
					});
					Intent intent = new Intent();
					intent.setClass(ac, AnXunIMChatActivity.class);
					// FLAG_ACTIVITY_NEW_TASK allows the start from the given activity outside its
					// own task. An existing task may hand the intent to onNewIntent instead of
					// onCreate.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("TARGET_TYPE", targetType);
					intent.putExtra("TARGET_ID", targetId);
					ac.startActivity(intent);
				}
			} else {
				ac.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (LiveSessionManager.getReadyInstance() != null) {
							LiveSessionManager.getReadyInstance();
							LiveSessionManager.enterRoom((int) targetId);
						}
					}
				});
				Intent intent = new Intent();
				intent.setClass(ac, AnXunIMChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("TARGET_TYPE", targetType);
				intent.putExtra("TARGET_ID", targetId);
				ac.startActivity(intent);
			}
		}
	}



	/**
	 * Keeps the screen on while the chat is visible. setupViews runs first and may call finish()
	 * when no contact, group or service entry loads, yet the two receivers are still registered
	 * afterwards and onDestroy unregisters them. Registration failures are only printed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setupViews(getIntent());
		
		try {
			registerChatReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, intentFilter);  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Starting from 0 means the first incoming message always passes the vibration interval
		// check in handleBroadcast.
		lastVibrateTime = 0;

	}

	/**
	 * Releases the recorder, clears the room-entering flag, unregisters both receivers, detaches
	 * this view from LiveSessionManager and releases the renderer. The WebView teardown is in its
	 * own try block so it still runs if anything above throws.
	 */
	@Override
	protected void onDestroy() {

		try {
			if(voiceRecorder != null) {
				voiceRecorder.release();
			}
			LiveSessionManager.roomEntering = false;
			unregisterChatReceiver();
			if(connectivityReceiver != null) {
				unregisterReceiver(connectivityReceiver);
			}
			LiveSessionManager.attachView(null);
			if (messageRenderer != null) {
				messageRenderer.release();
			}
			// Drops failure reports (what 3) that handleBroadcast queued with a 3000 ms delay, so
			// they do not reach a destroyed activity.
			uiHandler.removeMessages(3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The WebView is detached from its parent before destroy() and the field is nulled so
			// nothing later touches it.
			rootLayout.removeView(webChatTitle);
			webChatTitle.setVisibility(View.GONE);
			webChatTitle.removeAllViews();
			webChatTitle.destroy();
			webChatTitle = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Nulling the field is what lets onResume register a new receiver. The media buttons call this
	 * before opening another activity, so chat broadcasts are not handled until the chat resumes.
	 */
	private void unregisterChatReceiver(){
		if (chatReceiver != null)
			unregisterReceiver(chatReceiver);
		chatReceiver = null;
	}
	
	/**
	 * Called from onCreate and again from onNewIntent. It re-inflates the layout and replaces the
	 * handlers, renderer and recorder each time, so every view field points at the new layout
	 * afterwards.
	 */
	@SuppressWarnings("deprecation")
	private void setupViews(Intent intent) {
		setContentView(R.layout.anxunn_im_comment_main);
		whisperMode = false;
		isDetailOpen = 0;

		timerHandler = new Handler();
		weakHandler = new WeakActivityHandler(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		User u = UserManager.getInstance().getUser();
		if (u != null) {
			userId = u.userId();
		}
		lastSessionOrder = 0;
		// Must run before anything below reads targetId, targetType, group, contact or title.
		applyIntent(intent);
		// 如果没数据了
		if(null == group && null == contact && null == serviceRecent) {
			finish();
			return;
		}
		// Reuses a ready live session when one exists. Otherwise it creates one bound to this
		// activity, and either way this activity is attached as its view callback.
		liveManager = LiveSessionManager.getReadyInstance();
		if (liveManager == null) {
			liveManager = LiveSessionManager.getInstance(this);
		} 
		LiveSessionManager.attachView(this);
		audioLayout = (RelativeLayout) findViewById(R.id.rl_anxun_audio_layout);
		functionLayout = (RelativeLayout) findViewById(R.id.rl_anxun_function_layout);
		findViewById(R.id.btn_back).setOnClickListener(this);
		titleName = (TextView) findViewById(R.id.title_name);

		messageList = (PullToRefreshListView) findViewById(R.id.im_listview);
		listView = messageList.getRefreshableView();
		listView.setSelector(R.color.transparent);
		messageList.setOnScrollListener(scrollListener);
		messageList.setLastUpdatedLabel("");
		messageList.setPullLabel("", Mode.PULL_DOWN_TO_REFRESH);
		messageList.setRefreshingLabel("", Mode.PULL_DOWN_TO_REFRESH);
		messageList.setReleaseLabel("", Mode.PULL_DOWN_TO_REFRESH);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		// Posted so the selection runs after the list has laid out, which puts the newest message
		// in view.
		messageList.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(listView.getCount());
			}
		});

		// A pull loads one older page unless noMoreHistory is set. onRefreshComplete is called
		// either way so the spinner always stops.
		messageList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!noMoreHistory) {
					loadMoreHistory();
				}
				messageList.onRefreshComplete();
			}
		});
		
		bubbleIcon = (ImageView) findViewById(R.id.silding_contactcount_im);
		networkState = (RelativeLayout) findViewById(R.id.network_state);
		audioState = (RelativeLayout) findViewById(R.id.audio_state);
		dialogTips = (TextView) findViewById(R.id.dialog_tips);
		audioIcon = (ImageView) findViewById(R.id.audio_icon);
		webChatTitle = (CustomWebView) findViewById(R.id.ll_web_chat_title);
		webChatTitle.setVisibility(View.GONE);
		networkState.setOnClickListener(this);
		// Tapping the offline banner opens the system settings screen above API 10, and the
		// wireless settings screen on older versions.
		networkState.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					startActivity(new Intent(
							android.provider.Settings.ACTION_SETTINGS));
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
				} else {
					startActivity(new Intent(
							android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
				}
			}
		});
		ThemeUtils.setTitleTextColor(titleName);
		ThemeUtils.setTitleBarBackground(findViewById(R.id.rl_layout));

		moreButton = (ImageView) findViewById(R.id.im_chat_more);
		moreButton.setOnClickListener(this);

		unreadText = (TextView) findViewById(R.id.tvlocation);
		unreadLayout = (LinearLayout) findViewById(R.id.lllocation);
		unreadLayout.setOnClickListener(this);
		RightSwipeView swipe=(RightSwipeView) findViewById(R.id.right_swipe);
		swipe.setGestureDetector(new GestureDetector(this));
		swipe.setSwipeEnabled(true);
		// A right swipe behaves exactly like the back button, including releasing live playback
		// first.
		swipe.setOnSwipeListener(new RightSwipeView.OnSwipeListener() {
			@Override
			public void onSwipe() {
				onBackPressed();
			}
		});

		rootLayout = (RelativeLayout) findViewById(R.id.activityRoot);
		findViewById(R.id.btn_anxun_im_photo).setOnClickListener(this);
		findViewById(R.id.btn_anxun_im_camera).setOnClickListener(this);
		findViewById(R.id.btn_anxun_im_video_record).setOnClickListener(this);
		findViewById(R.id.btn_anxun_im_live).setOnClickListener(this);
		audioLayoutView = findViewById(R.id.rl_anxun_audio_layout);
		swapButton = findViewById(R.id.btn_anxun_swap_audio_recorder);

		audioLayoutView.setOnClickListener(this);

		swapButton.setOnClickListener(this);
		changeToLocalButton = (ImageView) findViewById(R.id.tv_change_to_local);
		changeToLocalButton.setOnClickListener(this);

		// The adapter shares the messages list itself, so changes to that list show after a
		// notify.
		messageAdapter = new ChatMessageAdapter(this, messages);
		bubblePrefs = getSharedPreferences("BUBBLESP", Context.MODE_PRIVATE);
		messageList.setAdapter(messageAdapter);
		// When setupViews runs again through onNewIntent, the previous renderer is released before
		// a new one is bound to the current target.
		if (messageRenderer != null)
			messageRenderer.release();
		messageRenderer = new MessageRenderer(this, targetId, targetType);
		messageRenderer.setAutoDownload(true);// 始终自动下载图片
		messageRenderer.setRefreshListener(this);
		messageAdapter.setRenderer(messageRenderer);
		
		// 生成群聊应答语RecyclerView
		if(targetType == 1 && group!=null) {
			if(group!=null){
				groupCountText = imService.getGroupMemberCount(targetId)+"";
			}else{
				groupCountText = "";
			}
		
			//获取recyclerView对象  
	        shangmaiRecyclerView=(RecyclerView)findViewById(R.id.rv_shangmai_imlist);
	        //设置recyclerView的属性  
	        LinearLayoutManager mgr=new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
	        shangmaiRecyclerView.setLayoutManager(mgr);
	        shangmaiHelper = new ShangmaiReplyHelper(this, this, shangmaiRecyclerView, group.getGroup_id(), fromBusinessPage, orgAlias);
	        shangmaiHelper.load();
		}

		// Types 0 and 4 show the title without a count, and type 1 adds "(count)" next to it. Any
		// other type leaves the title text unset.
		if (targetType == 0 || targetType == 4) {
			titleName.setText(title);
			findViewById(R.id.group_count_tv).setVisibility(View.GONE);
		} else if (targetType == 1) {
			findViewById(R.id.group_count_tv).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.group_count_tv)).setText("("+groupCountText+")");
			titleName.setText(title);
		}

		// Releases the recorder built by an earlier setupViews call before binding a new one to
		// the current audio layout.
		if (voiceRecorder != null)
			voiceRecorder.release();
		voiceRecorder = new VoiceRecorder(audioLayout, this);
		// onRecordStart resets the live room and marks livePaused. onRecordFinished undoes that,
		// drops recordings with an empty path or zero length, and sends a non-empty file as voice
		// type 12 (1210 in whisperMode), with buildVoiceInfo supplying the text.
		voiceRecorder.setListener(new VoiceRecorder.RecordListener() {

			@Override
			public void onRecordFinished(String record_url, int audioLength) {
				livePaused = false;
				LiveSessionManager.roomEntering = false;
				LiveSessionManager.startPolling();
				Log.e("recirdaudioEnd", "2");
				if (StringUtils.isEmpty(record_url) || audioLength == 0) {
					return;
				}
				// 文件长度为0 无法读取时长 按失败处理
				if (new File(record_url).length() > 0) {
					Log.e("recirdaudioEnd", "3-1");

					ChatMsgEntity m = getEntity();
					m.setType(whisperMode ? 1210 : 12);
					m.setText(buildVoiceInfo(record_url, audioLength));
					Log.v("log", "msg voice text:" + m.getText());
					m.setUrl(record_url);
					m.setVoiceLength(audioLength);
					messageRenderer.sendVoice(m, audioLength);
				} else {
					Log.e("recirdaudioEnd", "3-2");
					Toast.makeText(context, "录音失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onRecordStart() {
				if (liveManager != null) {
					LiveSessionManager.resetRoom();
					livePaused = true;
				}
			}
		});
	}

	/**
	 * Returns null when the URL is empty or the length is 0. Otherwise it returns a JSON object
	 * with "length" stored as a string and "url"; for example 5 and "/a.amr" give length "5" and
	 * url "/a.amr". The record listener has already returned on those inputs, so it never receives
	 * null from here.
	 */
	private static String buildVoiceInfo(String url, int length) {
		String info = null;
		JSONObject jsonObject = new JSONObject();
		if (!TextUtils.isEmpty(url) && length != 0) {

			try {
				jsonObject.put("length", String.valueOf(length));
				jsonObject.put("url", url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			info = jsonObject.toString();

		}
		return info;
	}

	/**
	 * Refreshes the session state, the bubble icon and the title icon. When isFillListData is set,
	 * the adapter is not busy and isDetailOpen is not 3 (or forceFillList is set), it reloads
	 * history, sweeps whisper entries and decides whether to show the unread banner. It then
	 * re-registers the chat receiver if it was dropped and clears the message-box red dot.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The group is loaded again on every resume. If a group chat's group is gone, the user goes
		// back to the main page.
		group = ImService.getInstance().getGroup(targetId);
		if (targetType == 1 && null == group) {
			IntentUtil.gotoMainPage(this);
			finish();
			return;
		}
		
		// 当前进入的会话
		PushService.setCurrentChatId(MainApplication.getInstance(), targetId);
		loadBubleData();
		SettingsPrefs.getInstance();
		if (SettingsPrefs.getBoolean("showIcon", false)) {
			showTitleIcon();
		} else {
			hideTitleIcon();
		}
		if ((isFillListData && messageAdapter != null && !messageAdapter.isBusy() && isDetailOpen!=3) || forceFillList) {
			if (targetId != null && targetId != 0) {
				// Runs off the UI thread. More than 10 unread messages (with type not 4 and not
				// from search) loads them into unreadMessages, marks the first one with the unread
				// line and posts what 2 to show the banner. Otherwise it posts what 4 to hide it.
				// Either way the unread count is cleared afterwards, and service types 4 and 6
				// also clear the service unread count.
				BackgroundExecutor.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						// For example, 15 unread gives a banner with 15, while exactly 10 hides
						// it.
						if (unreadCount > 10 && AnXunIMChatActivity.this.targetType != 4 && !fromSearch) {
							unreadMessages = toChatEntities(ImService.getInstance().getUnreadMessages(targetId, unreadCount), false);
							if (unreadMessages.size() > 0)
								unreadMessages.get(0).setShowUnreadLine(true);
							Message msg = new Message();
							msg.what = 2;
							uiHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 4;
							uiHandler.sendMessage(msg);
						}

						ImService.getInstance().clearUnread(targetId, targetType);
						if (targetType == 4 || targetType == 6) {
							ImService.getInstance().clearServiceUnread(serviceRecent.getService_id(), serviceRecent.getCate_id());
						}
					}
				});
			}
			 
			 // Both branches run the same query. searchMsgId is 0 unless the chat was opened from
			 // search. Index 0 supplies firstChatId, and the last row supplies lastSessionOrder
			 // and newestTime. oldestTime starts at newestTime so that time labels are computed
			 // upward from the bottom.
			 if(fromSearch){//从聊天记录搜索过来
				 try {
					recentHistory = MessageDbHelper.getInstance(this).queryHistory(Long.parseLong(UserManager.getInstance().getUserId()),
							searchMsgId, targetId, targetType);
					if(recentHistory.size() > 0){
						firstChatId = recentHistory.get(0).getChat_id();
						lastSessionOrder = recentHistory.get(recentHistory.size() - 1).getSession_order();
						newestTime = recentHistory.get(recentHistory.size() - 1).getDate();
						oldestTime = newestTime;
					}
					if (messages != null)
						messages.clear();
					messages.addAll(toChatEntities(recentHistory, false));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			 } else {
				try {
					recentHistory = MessageDbHelper.getInstance(this).queryHistory(Long.parseLong(UserManager.getInstance().getUserId()),
							searchMsgId, targetId, targetType);
					if(recentHistory.size() > 0){
						firstChatId = recentHistory.get(0).getChat_id();
						lastSessionOrder = recentHistory.get(recentHistory.size() - 1).getSession_order();
						newestTime = recentHistory.get(recentHistory.size() - 1).getDate();
						oldestTime = newestTime;
					}
					if (messages != null)
						messages.clear();
					messages.addAll(toChatEntities(recentHistory, false));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			 }
			// Whisper entries that are already expired or marked deleted are passed to
			// dropWhisperMessage and stay in the list, marked. Live ones add to whisperCount,
			// which starts the one-second timer below if it is not already running.
			if (messageAdapter != null && messages != null) {
				for (int i = 0; i < messages.size(); i++) {
					ChatMsgEntity entity = messages.get(i);
					if (entity.isSendWhisperType() && entity.getWhisperTimestamp() > 0) {
						if (entity.getTimerLength() <= 0 || entity.isWhisperDelete())
							dropWhisperMessage(entity);
						else
							whisperCount++;
					}
				}
			} else {
				stopTimer();
			}
			if (whisperCount != 0 && !timerRunning)
				startTimer();
			// A first page shorter than 8 rows means nothing older exists. The oldest row then
			// always gets a time label, because toChatEntities never labels it against an older
			// message.
			if (messages.size() < 8) {
				noMoreHistory = true;
				if (messages.size() > 0)
					messages.get(0).setShowTime(true);
			}
			// When the chat was opened from search and fewer than 8 rows came back, an older page
			// is requested at once.
			if(fromSearch){
				if(recentHistory.size() < 8){//从聊天记录搜索过来
					loadMoreHistory();
				} else{	
					messageList.post(new Runnable() {
						@Override
						public void run() {
							listView.requestFocusFromTouch();
							listView.setSelection(listView.getTop());
					 	}
					});
				}
			}
			if (messageAdapter != null) {
				messageAdapter.notifyDataSetChanged();
			}
		}
		// The receiver is null after a media button unregistered it, so it is registered again
		// when the chat returns to the front.
		try {
			if (chatReceiver == null) {
				registerChatReceiver();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.btn_back).setFocusable(false);
		findViewById(R.id.im_chat_more).setFocusable(false);
		// 清消息盒子小红点
		if (targetType == 0 || targetType == 1) {
			ImService.getInstance().clearRedDot(1);
		} else if (targetType == 4) {
			ImService.getInstance().clearRedDot(targetId.intValue());
		}
		// The change-to-local button is shown again on every resume.
		changeToLocalButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The stored "bubblenum" counter minus this chat's unread count. For example, 7 stored and 3
	 * unread here give 4, so the icon shows when bubbles are enabled. handleBroadcast raises the
	 * counter for messages from other chats.
	 */
	public void loadBubleData() {
		unreadBubbleNum = bubblePrefs.getInt("bubblenum", 0) - unreadCount;
			if (unreadBubbleNum > 0 && BubbleSettings.isBubbleEnabled()) {
				bubbleIcon.setVisibility(View.VISIBLE);
			} else {
				bubbleIcon.setVisibility(View.INVISIBLE);
			}
	}

	/**
	 * Never shown for service chats (type 4).
	 */
	@Override
	public void showTitleIcon() {
		if (targetType != 4) {
			audioIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideTitleIcon() {
		audioIcon.setVisibility(View.GONE);
	}

	/**
	 * Shows the switch banner at full opacity. The fade from 1 to 0 waits 1000 ms and then runs
	 * for 1000 ms, so the banner is hidden about 2 seconds after the call.
	 */
	@Override
	public void showTipsText(int tipText) {
		dialogTips.setText("成功切换到" + getResources().getString(tipText) + "!");
		audioState.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(1,0);
		animation.setDuration(1000);
		animation.setStartOffset(1000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				audioState.setVisibility(View.GONE);
			}
		});
		audioState.startAnimation(animation);
	}

	/**
	 * Filled by isBindSns and passed on to the group details screen when the more button is
	 * tapped.
	 */
	private String orgAlias;
	private int bindSnsType;
	private String openInvite, openCheck, entryCondition;
	private int shareCount;

	/**
	 * Stores the binding details reported for the group. Type 1 reveals shangmaiRecyclerView,
	 * which setupViews creates only for group chats, so this needs a group chat.
	 */
	@Override
	public void isBindSns(int type, String open_invite, String open_check, String entry_condtion, String org_alias,
			String alias_name, String role) {
		this.bindSnsType = type;
		if (bindSnsType == 1) {
			shangmaiRecyclerView.setVisibility(View.VISIBLE);
		}
		this.openInvite = open_invite;
		this.openCheck = open_check;
		this.entryCondition = entry_condtion;
		this.orgAlias = org_alias;
		this.aliasName = alias_name;
		this.role = role;
	}
	
	/**
	 * Turns database rows into list entries and keeps the input order. With isNews false it walks
	 * from the last row up to the first, inserting each entry at the front, and labels against
	 * oldestTime. For example, dates 10:00, 10:05 and 10:20, with oldestTime at 10:20, label only
	 * 10:05: it is 15 minutes from 10:20, while 10:00 is 5 minutes from 10:05. With isNews true it
	 * walks forward against newestTime and appends. Rows with status 0 are registered in
	 * pendingMessages.
	 */
	private synchronized List<ChatMsgEntity> toChatEntities(List<MessageHistory> find, boolean isNews) {
		List<ChatMsgEntity> l = new ArrayList<ChatMsgEntity>();
		if (find == null || find.size() <= 0)
			return l;
		
		for (int i = 0; i < find.size(); ++i) {
			MessageHistory m;
			ChatMsgEntity e;
			
			if(!isNews) {
				m = find.get(find.size() - i - 1);
				e = new ChatMsgEntity(m);
				if (Math.abs(oldestTime - e.getDate()) > 600 * 1000) {
					e.setShowTime(true);
					oldestTime = e.getDate();
				}
			} else {
				m = find.get(i);
				e = new ChatMsgEntity(m);
				if (Math.abs(newestTime - e.getDate()) > 600 * 1000) {
					e.setShowTime(true);
					newestTime = e.getDate();
				}
			}
			
			// Service chats (type 4) also get their parsed service message attached before the
			// icon is chosen.
			if (targetType == 4) {
					loadServiceMessage(m, e);
			}
			// Incoming messages use the chat avatar for types 0 and 4, and the sender image for
			// groups when by2 is non-empty. Outgoing messages use the current user's image, which
			// requires a logged-in user.
			if (e.isComMsg()) {
				if (targetType == 0
						|| targetType == 4)
					e.setIconUrl(avatar);
				else if (targetType == 1
						&& !TextUtils.isEmpty(m.getBy2())) {
					e.setIconUrl(e.getUserImage());
				}
			} else {
				e.setIconUrl(UserManager.getInstance().getUser().image());
			}
			
			if(isNews){
				l.add(e);
			} else{
				l.add(0, e);
			}
			
			if (m.getStatus() == 0) {
				pendingMessages.put(m.getUuid(), e);
			}
		}
		return l;
	}
	
	private Handler timerHandler;
	// 每秒更新阅后即焚消息的剩余时间，到时删除
	Runnable timerTask = new Runnable() {

		@Override
		public void run() {
			// The task keeps re-posting itself every 1000 ms while whisperCount is positive. Once
			// the count reaches 0, stopTimer ends the chain.
			if (whisperCount > 0) {
				if (messageAdapter != null && messages != null) {
					Iterator<ChatMsgEntity> iterator = messages.iterator();
					boolean updated = false;
					while (iterator.hasNext()) {
						ChatMsgEntity entity = iterator.next();
						if (entity != null && entity.isSendWhisperType() && entity.getWhisperTimestamp() > 0
								&& !entity.isWhisperDelete()) {
							updated = true;
							if (entity.getTimerLength() <= 0) {
								iterator.remove();
								dropWhisperMessage(entity);
								whisperCount--;
							} else
								entity.setTimerLength(entity.getTimerLength() - 1);
						}
						if (updated)
							messageAdapter.notifyDataSetChanged();
					}
				} else {
					stopTimer();
				}
				timerHandler.postDelayed(this, 1000);
			} else {
				stopTimer();
			}

		}
	};

	private boolean timerRunning;

	/**
	 * The first tick comes after 1 s. Callers check timerRunning first so that two chains of ticks
	 * are not scheduled.
	 */
	public void startTimer() {
		timerHandler.postDelayed(timerTask, 1000);
		timerRunning = true;
	}

	/**
	 * Callback from the renderer and from WeakActivityHandler case 1. Status 0 appends a new
	 * outgoing entry and tracks it as pending. Status 3 marks a resend of an entry already shown:
	 * it is reset to 0 and tracked again but not added a second time. Status 1 appends without
	 * tracking, and any other status only refreshes the list.
	 */
	@Override
	synchronized public void refresh(ChatMsgEntity msgEntity) {

		Log.d("1111111", "IM refresh status:" + msgEntity.status);

		if (msgEntity.status == 0) {

			messages.add(msgEntity);
			if (unreadLayout != null) {
				unreadLayout.setVisibility(View.GONE);
			}
			pendingMessages.put(msgEntity.UUId, msgEntity);
		} else if (msgEntity.status == 3) {
			msgEntity.status = 0;
			pendingMessages.put(msgEntity.UUId, msgEntity);
		} else if (msgEntity.status == 1) {
			messages.add(msgEntity);
			if (unreadLayout != null) {
				unreadLayout.setVisibility(View.GONE);
			}
		}
		messageAdapter.notifyDataSetChanged();

	}

	/**
	 * Uses the id of the current top entry as the cursor, queries in mode 1 and prepends the
	 * result; fewer than 8 rows sets noMoreHistory and labels the new top. Selecting row
	 * onLoadDataCount keeps the previously top message at the top. For example, 8 loaded rows put
	 * old row 0, now row 8, there. Nothing is queried while the list is empty.
	 */
	protected final void loadMoreHistory() {
		messageList.onRefreshComplete();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				int onLoadDataCount = 0;
				if (messages.size() > 0) {
					firstChatId = messages.get(0).getId();

					List<ChatMsgEntity> list = toChatEntities(imService.queryHistory(targetId, firstChatId, targetType, 1), false);
					onLoadDataCount = list.size();
					messages.addAll(0, list);
					if (onLoadDataCount < 8) {
						noMoreHistory = true;
						if (messages.size() > 0)
							messages.get(0).setShowTime(true);
					}
				}

				// Loading older history discards the pending unread list and hides its banner.
				if (unreadLayout.isShown()) {
					if (unreadMessages != null) {
						unreadMessages.clear();
						unreadMessages = null;
					}
					unreadLayout.setVisibility(View.GONE);
				}

				if (onLoadDataCount > 0) {
					messageAdapter.notifyDataSetChanged();
					listView.setSelectionFromTop(onLoadDataCount, 0);
				} else
					listView.setSelectionFromTop(1, listView.getHeight());
			}
		});
	}

	/**
	 * Zeroes the count and cancels any queued tick. Only updateWhisper or the sweep in onResume
	 * start the countdown again.
	 */
	public void stopTimer() {
		whisperCount = 0;
		if (timerTask != null) {
			timerHandler.removeCallbacks(timerTask);
		}
		timerRunning = false;
	}

	/**
	 * Clears the current-chat id and stops any voice message that is playing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PushService.setCurrentChatId(MainApplication.getInstance(), 0L);
		VoicePlayer.getInstance().stop(); // 停止播放录音.
	}

	/**
	 * While live playback is ready, back only releases the live session and the chat stays open.
	 * Otherwise the whisper timer stops and the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (liveManager != null && LiveSessionManager.isPlaybackReady()) {
			LiveSessionManager.releaseLive();
		} else {
			stopTimer();
			finish();
		}
	}

	BroadcastReceiver chatReceiver;
	/**
	 * True when new-message alerts are on for this chat. applyIntent derives it (is_news_notify
	 * equal to 1 turns it off), and msgNotifyChange sets it to the inverse of its argument.
	 */
	private boolean newsNotify;
	/** 聊天消息的广播接收器 **/
	private void registerChatReceiver() {

		if (chatReceiver == null) {
			chatReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String data = intent.getStringExtra("data");
					String action = intent.getAction();

					if (TuitaActions.ACTION_CHAT_MESSAGE.equals(action)) {
						AppLogger.getInstance();
						AppLogger.log(data, "广播收到聊天消息");
						handleBroadcast(context, intent, data);
						ChatNotifier.handleMessage(context, intent);
					} else if (TuitaActions.ACTION_MESSAGE_TIP.equals(action)) {
						// 这里做数据更新
						try {
							// Tip broadcasts carry a uuid and a tip text. Every entry with that
							// UUID is turned into type 27, with text holding MsgContent JSON of
							// the tip and an empty jump type.
							JSONObject jsonObject = new JSONObject(data);
							String uuid = JsonUtils.getString(jsonObject, "uuid");
							String tip = JsonUtils.getString(jsonObject, "tip");
							if (messages != null) {
								for (ChatMsgEntity entity : messages) {
									if (entity.UUId.equals(uuid)) {
										MsgContent msgContent = new MsgContent();
										msgContent.setText(tip);
										msgContent.setJumpType("");
										entity.setText(JsonUtils.getGson().toJson(msgContent));
										entity.setType(27);
										entity.setTempText("tip");
										messageAdapter.notifyDataSetChanged();
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (LiveActions.ACTION_LIVE_CHAT.equals(action)) {
					}
				}

			};

		}
		IntentFilter myIntentFilter = new IntentFilter(TuitaActions.ACTION_CHAT_MESSAGE);
		myIntentFilter.addAction(TuitaActions.ACTION_MESSAGE_TIP);
		myIntentFilter.addAction(LiveActions.ACTION_LIVE_CHAT);

		// 注册广播
		registerReceiver(chatReceiver, myIntentFilter);
	}

	/**
	 * Only the intent is saved. onRestoreInstanceState runs after onCreate and before onResume, so
	 * applyIntent reloads the target from it before the list is refreshed.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("intent", currentIntent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		applyIntent((Intent) savedInstanceState.getParcelable("intent"));
	}

	/**
	 * Defaults are targetId 0 and targetType 6. The recent entry gives unreadCount (its bubble
	 * number, or 0). Types 0, 1 and 4 load a contact, group or service entry. When that entry is
	 * missing it shows a toast, removes the recent entry and closes the chat, and for a missing
	 * group whose live room matches it also resets the room. Other types load nothing.
	 */
	private void applyIntent(Intent intent) {
		if(intent != null){
			currentIntent = intent;
			targetId = intent.getLongExtra("TARGET_ID", 0l);
			targetType = intent.getIntExtra("TARGET_TYPE", 6);
			fromBusinessPage = intent.getBooleanExtra("from_business_page", false);
			
			fromSearch = intent.getBooleanExtra("FROM_SEARCH_TARGET", false);
			if(fromSearch)
				searchMsgId = intent.getIntExtra("MSG_ID", 0);
			
			recentMessage = ImService.getInstance().getRecentMessage(targetId, targetType);
			if (recentMessage != null)
				unreadCount = recentMessage.getBubble_num();
			else
				unreadCount = 0;
			if (targetType == 0) {
				contact = ImService.getInstance().getContact(targetId);
				if (null == contact){
					Toast.makeText(getApplicationContext(), "读取用户信息失败", Toast.LENGTH_SHORT).show();
					ImService.getInstance().removeRecent(targetType, targetId);
					ImJumpUtils.closeChat(this);
				}else{
					avatar = contact.getAvatar();
					title = ContactUtils.getDisplayName(contact);
					newsNotify = contact.getIs_news_notify() == 1 ? false : true;
				}
				
			} else if (targetType == 1) {
				// For groups, by1 of the recent entry is reset to "0" and saved on every open.
				if (recentMessage != null) {
					recentMessage.setBy1("0");
					ImService.getInstance().saveRecent(recentMessage);
				}
				group = ImService.getInstance().getGroup(targetId);
				if(null == group){
					Toast.makeText(getApplicationContext(), "视频房间正在创建中，请您稍后重试。", Toast.LENGTH_SHORT).show();
					if (LiveSessionManager.getReadyInstance() != null
							&& LiveSessionManager.getCurrentRoomId() == targetId) {
						LiveSessionManager.resetRoom();
					}
					ImService.getInstance().removeRecent(targetType, targetId);
					ImJumpUtils.closeChat(this);
				}else{
					title = group.getGroup_nick_name();
					newsNotify = group.getIs_news_notify() == 1 ? false : true;
				}
				
			} else if (targetType == 4) {
				serviceRecent = ImService.getInstance().getServiceRecent(targetId);
				if(null == serviceRecent) {
					Toast.makeText(getApplicationContext(), "该服务号不存在", Toast.LENGTH_SHORT).show();
					ImService.getInstance().removeRecent(targetType, targetId);
					ImJumpUtils.closeChat(this);
				} else{
					title = serviceRecent.getService_name();
					avatar = serviceRecent.getService_avatar();
					
					// A null or "0" by3 means alerts are on.
					newsNotify = serviceRecent.getBy3() == null|| serviceRecent.getBy3().equals("0") ? true : false;
				}											
			}
			shareCount = intent.getIntExtra("share_count", 0);

		}
	}

	/**
	 * Sizes are read only once the window has focus, when the layout has real dimensions.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			rootHeight = rootLayout.getHeight();
			rootWidth = rootLayout.getWidth();
		}
	}

	private int whisperCount;

	private boolean forceFillList;

	private RecyclerView shangmaiRecyclerView; // 商脉应答语

	private ShangmaiReplyHelper shangmaiHelper;  // 商脉应答语数据处理 
 			
	private String groupCountText; // 群聊天人数
	


	/**
	 * Shows a toast and returns true while a voice recording is in progress. The media buttons use
	 * it to refuse to start.
	 */
	public boolean isRecording(){
		if(voiceRecorder != null){
			if(voiceRecorder.isRecording()){
				ToastHelper.showText(this, "正在录制语音，请稍后...");
				return true;
			}
		}
		return false;
	}

	/**
	 * Static, so the click throttle applies across all instances of this screen.
	 */
	private static double lastClickTime = 0.0;
	private MessageRecent recentMessage;

	private VoiceRecorder voiceRecorder;

	private Vibrator vibrator;
	private final static double DOUBLE_CLICK_INTERVAL = 800d;

	/**
	 * Returns true within 1000 ms of lastEnterRoomTime, or within 800 ms of the last accepted
	 * click. Only accepted clicks move lastClickTime, so taps at 0, 500 and 900 ms give false,
	 * true, false.
	 */
	public static boolean isFastDoubleClick() {
		if(isFastEnterRoomClick()) {
			return true;
		}
		double nowTime = System.currentTimeMillis();
		double interval = nowTime - lastClickTime;
		if (interval < DOUBLE_CLICK_INTERVAL) {
			return true;
		} else {
			lastClickTime = nowTime;
			return false;
		}
	}
	

	public static double lastEnterRoomTime = 0.0;
	/**
	 * Returns true within 1000 ms of lastEnterRoomTime, and also restarts live polling when it
	 * does.
	 */
	public static boolean isFastEnterRoomClick() {
		double nowTime = System.currentTimeMillis();
		double interval = nowTime - lastEnterRoomTime;
		if (interval < 1000d) {
			LiveSessionManager.startPolling();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Every finish clears the unread count on a background thread and stops the whisper timer
	 * before the activity closes.
	 */
	@Override
	public void finish() {
		if (targetId != null && targetId != 0) {
			BackgroundExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					ImService.getInstance().clearUnread(targetId, targetType);
				}
			});
			
		}
		stopTimer();
		super.finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back: {
			onBackPressed();
			break;
		}
		// Refused while recording or on a fast repeat tap. The chat receiver is dropped and the
		// image picker starts with request 1; onActivityResult handles request 1 with RESULT_OK
		// and, separately, result code 512 from any request.
		case R.id.btn_anxun_im_photo: {
			if (isRecording()) {
				return;
			}
			if (isFastDoubleClick())
				return;
			// 图库的intent
			unregisterChatReceiver();
			Intent intent = new Intent(this, CircleSelImgGroupActivity.class);
			intent.putExtra("piclen",  0);
			startActivityForResult(intent, 1);
			break;
		}
		// Marks a room as entering and resets any live room, then inserts an empty MediaStore row
		// to get an output Uri for the capture. That Uri stays in cameraImageUri for request 2.
		// The receiver is dropped only when a camera app can take the intent.
		case R.id.btn_anxun_im_camera: {

			if (isRecording()) {
				return;
			}
			if (isFastDoubleClick())
				return;
			LiveSessionManager.roomEntering = true;
			changeToLocalButton.setVisibility(View.VISIBLE);
			if (liveManager != null) {
				LiveSessionManager.resetRoom();
				livePaused = true;
			}
			try {
				cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

				if (cameraImageUri != null) {
					// 启动相机
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
					if (MediaUtils.canHandleIntent(this, intent)) {
						unregisterChatReceiver();
						startActivityForResult(intent, 2);
					} else {
						ToastHelper.makeText(this, getString(R.string.dont_have_camera_app), Toast.LENGTH_SHORT);
						ToastHelper.show();
					}
				} else {
					ToastHelper.makeText(this, getString(R.string.cant_insert_album), Toast.LENGTH_SHORT);
					ToastHelper.show();
				}

			} catch (Exception e) {
				ToastHelper.makeText(this, getString(R.string.cant_insert_album), Toast.LENGTH_SHORT);
				ToastHelper.show();
			}

			break;
		}
		// Starts recording only after the permission check passes. The 500 ms delay opens
		// CameraActivity with request REQUEST_CODE_VIDEO_RECORD and then drops the chat receiver.
		case R.id.btn_anxun_im_video_record: {
			try {
				if (isRecording()) {
					return;
				}
				if (isFastDoubleClick())
					return;
				LiveSessionManager.roomEntering = true;
				changeToLocalButton.setVisibility(View.VISIBLE);
				if (permissionCheck2(PERMISSION_LIVE)) {
					if (liveManager != null) {
						LiveSessionManager.resetRoom();
						livePaused = true;
					}
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CameraActivity.invoke(AnXunIMChatActivity.this, 15, false, REQUEST_CODE_VIDEO_RECORD);
							unregisterChatReceiver();
						}
					}, 500);
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		// Does nothing without a live manager. While the stream is not yet running it only shows a
		// toast; otherwise the live view is refreshed after 500 ms.
		case R.id.btn_anxun_im_live: {
			if (isFastDoubleClick())
				return;
			changeToLocalButton.setVisibility(View.VISIBLE);
			if (liveManager != null) {
				if (isRecording()) {
					return;
				}
				if (!LiveSessionManager.isStreaming()) {
					ToastHelper.showText(this, "正在加载直播，请稍后...");
					return;
				} else {
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LiveSessionManager.refreshLive();
						}
					}, 500);
				}
			}
			break;
		}
		// Group chats only. This activity is registered as the static detail listener so
		// msgNotifyChange reaches it, and the binding details from isBindSns are passed along.
		case R.id.im_chat_more: {
			new KeyboardHelper(this).hide();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			if(targetType == 1){
				NewGroupDetailsActivity.mDetailChangeListener = this;
				ImJumpUtils.openGroupDetails(this, group, bindSnsType, openInvite,
						openCheck, entryCondition, orgAlias, aliasName, role);
			}
			break;
		}
		// Replaces the whole visible list with the unread messages, the first of which carries the
		// unread line, then scrolls to the top after 500 ms.
		case R.id.lllocation: {
			if (unreadMessages != null && unreadMessages.size() > 0) {
				messages.clear();
				messages.addAll(unreadMessages);
				unreadMessages.clear();
				unreadMessages = null;
				unreadLayout.setVisibility(View.GONE);
				messageAdapter.notifyDataSetChanged();
				messageList.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.smoothScrollToPositionFromTop(0, 0, 500);
					}
				}, 500);
			}
			break;
		}
		// Swaps the audio and function panels and rotates the button by 180 degrees over 100 ms.
		// It turns 0 to 180 and then 180 to 360, so two taps bring it back to its starting angle.
		case R.id.btn_anxun_swap_audio_recorder: {
			livePaused = true;
			Log.e("clickanxun", "dianji");
			ObjectAnimator animator;
			if (audioPanelShown) {
				audioLayout.setVisibility(View.GONE);
				functionLayout.setVisibility(View.VISIBLE);
				animator = ObjectAnimator.ofFloat(swapButton, "rotation", 0f, 180f);
				audioPanelShown = false;
			} else {
				audioLayout.setVisibility(View.VISIBLE);
				functionLayout.setVisibility(View.GONE);
				audioPanelShown = true;
				animator = ObjectAnimator.ofFloat(swapButton, "rotation", 180f, 360f);
			}
			animator.setDuration(100);
			animator.start();
			break;
		}
		// Acts only when no room is being entered and a stream is running. The live session is
		// suspended only while the camera is off.
		case R.id.tv_change_to_local: {
			if (!LiveSessionManager.roomEntering && LiveSessionManager.isStreaming()) {
				if (liveManager != null && !LiveSessionManager.isCameraOn()) {
					LiveSessionManager.suspendLive();
				}
				changeToLocalButton.setVisibility(View.VISIBLE);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Synchronized with refresh and toChatEntities, so broadcast handling does not interleave with
	 * those updates to the shared list and pending map. Rows that fail to parse are ignored.
	 */
	private synchronized void handleBroadcast(Context context, Intent intent, String data) {
		if (data != null) {
			MessageHistory msg = parseMessage(data);
			if (msg == null) {
				return;
			}
			// A failure for a stored message more than 3000 ms old is shown at once; a newer or
			// unknown one is delayed by 3000 ms. For example, a message saved 1 s earlier is
			// marked failed 3 s after the broadcast.
			if (TuitaActions.ACTION_SEND_FAILED.equals(msg.getAction())) {// 发送消息失败
				Message message = new Message();
				message.obj = msg;
				message.what = 3;
				MessageHistory historyMessage = MessageDbHelper.getInstance(this).findByUuid(msg.getUuid(),
						userId);

				if (historyMessage != null
						&& (System.currentTimeMillis() - historyMessage
						.getDate()) > 3000) {
					uiHandler.sendMessage(message);
				} else {
					uiHandler.sendMessageDelayed(message, 3000);
				}
			} else if (TuitaActions.ACTION_OFFLINE.equals(msg.getAction())) {
				// Fetches rows after lastSessionOrder (mode 2) off the UI thread and converts them
				// as new messages. The append itself happens on the main thread through
				// messageHandler case 242.
				BackgroundExecutor.getInstance().submit(new Runnable() {
					@Override
					public void run() {
						List<MessageHistory> tmp = imService.queryHistory(targetId, lastSessionOrder, targetType, 2);
						List<ChatMsgEntity> list = toChatEntities(tmp, true);

						// 将数据发送到主线程
						Message msg = Message.obtain(messageHandler);
						msg.what = 242;
						msg.obj = list;
						messageHandler.sendMessage(msg);
					}
				});
			} else if (TuitaActions.ACTION_SEND_SUCCESS.equals(msg.getAction())) {// 发送消息成功
				if (msg == null) {
					return;
				}
				ChatMsgEntity entity = pendingMessages.remove(msg.getUuid());
				if (entity != null) {

					if (entity.getDate() == 0 || entity.getDate() == 0)
						entity.setDate(System.currentTimeMillis());
					// Like new incoming messages below, the send-success time label is measured
					// against newestTime, the message at the bottom.
					if (Math.abs(entity.getDate() - newestTime) > 600 * 1000) {
						entity.setShowTime(true);
						newestTime = entity.getDate();
					}
					entity.setSuccess();
					entity.setSessionOrd(msg.getSession_order());
					lastSessionOrder = msg.getSession_order();

				}
				if (entity != null) {
					if(entity.getType() == 1510) {
						updateWhisper(entity, 30);
					} else {
						updateWhisper(entity, 10);
					}
				}
				messageAdapter.notifyDataSetChanged();

				if (targetId != null && targetId != 0) {
					BackgroundExecutor.getInstance().execute(new Runnable() {

						@Override
						public void run() {
							ImService.getInstance().clearUnread(targetId, targetType);
						}
					});
				}
			} else if (TuitaActions.ACTION_INSERT.equals(msg.getAction())) {
				if (targetId == msg.getChat_id()) {
					messages.add(new ChatMsgEntity(msg));
					messageAdapter.notifyDataSetChanged();
				}
			} else if (TuitaActions.ACTION_NEW_MESSAGE.equals(msg.getAction())) {// 新消息

				long sender = msg.getChat_id();
				if((msg.getChat_type() == 1 ||
						 msg.getChat_type() == 0)
						&& msg.getContent_type() != 1001 && msg.getChat_id() != 0) {//常规消息, 其他session
					if (sender != targetId) {
						bubbleIcon.setVisibility(View.VISIBLE);
						SharedPreferences.Editor edit = bubblePrefs.edit();
						edit.putInt("bubblenum", bubblePrefs.getInt("bubblenum", 0) + 1);
						edit.commit();
					} else {
						if(msg.getContent_type() != 27 && msg.getContent_type() != 35){
                          ++unreadCount;
							if (SettingsPrefs.getBoolean("pushSwitch", true)) {
								// The vibrate setting gates both: a mention (by1 "1") vibrates even
								// when this chat is muted. VIBRATE_INTERVAL limits how often it vibrates.
								if (SettingsPrefs.getBoolean("tuita_push_vibrate", true)
										&& (newsNotify || (msg.getBy1()!=null && msg.getBy1().equals("1")))) {// 新消息提醒
									vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
									long timeNew = System.currentTimeMillis();
									boolean vibrateResult = timeNew - lastVibrateTime >= TuitaActions.VIBRATE_INTERVAL;
									if (vibrateResult) {
										vibrator.vibrate(800);
										lastVibrateTime = timeNew;
									}
								}
							}
						}
					}
				}
				// Appended only when both id and type match this chat. Groups take the sender
				// image from the GroupMember JSON in by2 and reset the group flag to "0"; service
				// chats attach the service message and the chat avatar.
				if (targetId != null && targetId.equals(msg.getChat_id()) && targetType == msg.getChat_type()) {
					ChatMsgEntity entity = new ChatMsgEntity(msg);
					if (targetType == 0) {
						if (entity.isComMsg()) {
							entity.setIconUrl(avatar);
						} else {
							entity.setIconUrl(UserManager.getInstance().getUser().image());
						}
					} else if (targetType == 1) {
						ImService.getInstance().updateGroupFlag(msg.getChat_id(), userId, "0");
						if (!TextUtils.isEmpty(msg.getBy2())) {
							GroupMember gm = new Gson().fromJson(msg.getBy2(), new TypeToken<GroupMember>() {
							}.getType());
							entity.setIconUrl(gm.getUserImage());
						}
					} else if (targetType == 4) {
							loadServiceMessage(msg, entity);
						entity.setIconUrl(avatar);
					}
					if (entity.getDate() == 0 || entity.getDate() == 0)
						entity.setDate(System.currentTimeMillis());
					if (Math.abs(entity.getDate() - newestTime) > 600 * 1000) {
						entity.setShowTime(true);
						newestTime = entity.getDate();
					}
					messages.add(entity);
					if (unreadLayout != null) {
						unreadLayout.setVisibility(View.GONE);
					}
					messageAdapter.notifyDataSetChanged();
					// A null text shows a failure toast. In a group, one specific text shows a
					// toast and closes the chat.
					if (entity.getText() == null) {
						Toast.makeText(this, getString(R.string.im_operat_fail), //
								Toast.LENGTH_LONG).show();
					} else {
						if (targetType == 1
								&& entity.getText().equals("您已经不在群组了.")) {
							Toast.makeText(this, "抱歉,您被请出该群",//
									Toast.LENGTH_LONG).show();
							ImJumpUtils.closeChat(this);
						}
					}
				}
			}
		}
	}

	private WeakActivityHandler weakHandler;

	private long lastVibrateTime;

	private ConnectivityManager connectivityManager;

	private NetworkInfo networkInfo;

	int unreadCount;

	/**
	 * Reads each field through JsonUtils first. Any exception there falls back to Gson on the same
	 * string, and if that also fails the result is null, which handleBroadcast ignores.
	 */
	private MessageHistory parseMessage(String str) {
        try {
        	MessageHistory msg = new MessageHistory();
        	JSONObject obj = new JSONObject(str);
        	msg.setAction(JsonUtils.getString(obj,"action"));
        	msg.setId(JsonUtils.getLong(obj,"id"));
        	msg.setMyid(JsonUtils.getLong(obj,"myid"));
        	msg.setChat_id(JsonUtils.getLong(obj,"chat_id"));
        	msg.setChat_type(JsonUtils.getInt(obj,"chat_type"));
        	msg.setContent(JsonUtils.getString(obj,"content"));
            msg.setContent_type(JsonUtils.getInt(obj,"content_type"));
        	msg.setDate(JsonUtils.getLong(obj,"date"));
        	msg.setSession_order(JsonUtils.getLong(obj,"session_order"));
        	msg.setUuid(JsonUtils.getString(obj,"uuid"));
        	msg.setStatus(JsonUtils.getInt(obj,"status"));
        	msg.setSender(JsonUtils.getLong(obj, "sender"));
        	msg.setBy1(JsonUtils.getString(obj, "by1"));
            msg.setBy2(JsonUtils.getString(obj, "by2"));
            msg.setBy3(JsonUtils.getString(obj, "by3"));
            msg.setBy4(JsonUtils.getString(obj, "by4"));
            msg.setContentforat(JsonUtils.getString(obj, "contentforat"));
            msg.setFileMsgId(JsonUtils.getLong(obj, "fileMsgId"));
            msg.setPushFrom(JsonUtils.getString(obj, "pushFrom"));
        	return msg;
        } catch (Exception e) {
        	try {
        		return new Gson().fromJson(str, new TypeToken<MessageHistory>(){}.getType());
			} catch (Exception ee) {
				return null;
			}
        }
	}

	/**
	 * Holds the activity weakly and drops messages once it is gone. Case 1 shows a single prepared
	 * image through refresh; case 2 hands the whole batch to the renderer with index 0.
	 */
	public final class WeakActivityHandler extends Handler {
		private final WeakReference<Activity> activityRef;

		public WeakActivityHandler(Activity a) {
			activityRef = new WeakReference<Activity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Activity activity = activityRef.get();
			if (null != activity) {
				switch (msg.what) {
				case 1:
					try {
						refresh(((ImageUrlInfo) msg.obj).getChatMsgEntity());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						if (messageRenderer != null) {
							messageRenderer.sendImages(
									(List<ImageUrlInfo>) msg.obj,
									0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Marks the list for a full reload on the next resume and lets history paging start again. It
	 * also stops recording, and when the activity is finishing it resets the session token.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		isFillListData = true;
		noMoreHistory = false;

		if (voiceRecorder != null) {
			voiceRecorder.stop();
		}
		if(isFinishing()){
			TuitaSession.token = "";
		}
	}

	/**
	 * The media buttons set roomEntering, so every result clears it and restarts live polling,
	 * even when cancelled. Each image path treats height greater than or equal to width as
	 * vertical, so a square image counts as vertical; for example 1080x1920 gives vertical with
	 * width 1080 and height 1920.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		LiveSessionManager.roomEntering = false;
		LiveSessionManager.startPolling();
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A single picked image is decoded, saved as name.jpg in the image directory and
			// compressed into that same file at quality 60 before it is sent. A missing file name
			// falls back to the current time in milliseconds.
			case 1:
				if (data != null) {
					try {
						String picPath = MediaUtils.getPath(data.getData(), this);
						String fileName = ImageUtils.getFileName(picPath);
						if (TextUtils.isEmpty(fileName)) {
							fileName = System.currentTimeMillis() + "";
						}
						File targetFile = new File(picPath);
						Bitmap bmp = BitmapLoader.load(targetFile);
						float minWidth, minHeight;
						boolean isVertical = false;
						if (bmp.getHeight() < bmp.getWidth()) {
							minWidth = bmp.getWidth();
							minHeight = bmp.getHeight();
						} else {
							minHeight = bmp.getHeight();
							minWidth = bmp.getWidth();
							isVertical = true;
						}
						ImageUtils.saveBitmap(context, bmp, MsgUtils.getImageDir(this), fileName + ".jpg");
						File imageFile = new File(MsgUtils.getImageDir(this), fileName + ".jpg");
						BitmapCompressor.compress(bmp, imageFile, 60);
						cameraImageUri = null;
						this.sendImageMessage(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), isVertical,
								minWidth, minHeight);
					} catch (Exception e) {
						try {
							ToastHelper.makeText(this, "无法选择此图片", Toast.LENGTH_SHORT);
							ToastHelper.show();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
				break;
			// The capture is read back through the Uri saved by the camera button and rotated by
			// the degree stored in its picture data, and a thumbnail is saved before sending. A
			// null Uri shows an error toast.
			case 2:
				try {
					if (cameraImageUri != null) {
						// 为了生成缩略图
						String picPath = MediaUtils.getPath(cameraImageUri, this);
						File targetFile = new File(picPath);
						Bitmap bmp = BitmapLoader.load(targetFile);
						bmp = ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(picPath), bmp);
						String fileName = ImageUtils.getFileName(picPath);
						float minWidth, minHeight;
						boolean isVertical = false;
						if (bmp.getHeight() < bmp.getWidth()) {
							minWidth = bmp.getWidth();
							minHeight = bmp.getHeight();
						} else {
							minHeight = bmp.getHeight();
							minWidth = bmp.getWidth();
							isVertical = true;
						}
						// 为了生成缩略图
						picPath = MsgUtils.saveThumbnail(AnXunIMChatActivity.this, fileName, bmp);
						this.sendImageMessage(picPath, picPath, isVertical, minWidth,
								minHeight);

					} else {
						ToastHelper.makeText(this,//
								getResources().getString(R.string.self_get_image_error), Toast.LENGTH_SHORT);
						ToastHelper.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Sent as type 36. buildVideoInfo gets empty strings for the two remote URLs, and a
			// null data intent ends in the catch block.
			case REQUEST_CODE_VIDEO_RECORD:
				try {

					String localVideoUrl = data.getStringExtra("local_video_path");
					String localPhotoUrl = data.getStringExtra("local_photo_path");
					String timeLength = data.getStringExtra("video_sum_time");
					ChatMsgEntity m = getEntity();

					m.setText(buildVideoInfo(localVideoUrl, "", localPhotoUrl, "", timeLength));
					m.setType(36);
					isDetailOpen = 2;
					messageRenderer.sendVideo(m, localVideoUrl, localPhotoUrl, timeLength);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		} else if (resultCode == 512) {
			try {
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							List<ImageUrlInfo> imageUrlInfos = new ArrayList<ImageUrlInfo>();
							List<String> strings = data.getStringArrayListExtra("imgseldata");
							for (int i = 0; i < strings.size(); i++) {
								try {
									// 为了生成缩略图
									String picPath = strings.get(i);
									String fileName = ImageUtils.getFileName(picPath);
									if (TextUtils.isEmpty(fileName)) {
										fileName = System.currentTimeMillis() + "";
									}
									ImageUtils.ensureReadable(picPath);
									File targetFile = new File(picPath);
									Bitmap bmp = BitmapLoader.load(targetFile);
									float minWidth, minHeight;
									boolean isVertical = false;
									if (bmp.getHeight() < bmp.getWidth()) {
										minWidth = bmp.getWidth();
										minHeight = bmp.getHeight();
									} else {
										minHeight = bmp.getHeight();
										minWidth = bmp.getWidth();
										isVertical = true;
									}
									// 为了生成缩略图
									picPath = MsgUtils.saveThumbnail(context, fileName, bmp);
									ImageUrlInfo info = new ImageUrlInfo();
									info.setPic_file_path(picPath);
									info.setVertical(isVertical);
									info.setMinHeight(minHeight);
									info.setMinWidth(minWidth);

									ChatMsgEntity m = getEntity();
									m.setText(buildImageInfo(info.getPic_file_path(), info
											.getPic_file_path(), info.isVertical(), info.getMinWidth(),
											info.getMinHeight()));
									if (whisperMode)
										m.setType(1510);
									else
										m.setType(15);
									m.setUrl(info.getPic_file_path());
									m.setMinHeight(info.getMinHeight());
									m.setMinWidth(info.getMinWidth());
									isDetailOpen = 2;

									m.setSendId(userId);
									String uuid = ImService.getInstance().saveOutgoingMessage(targetType, targetId,
											m.getType(), m.getText(), m.getRetry());

									info.setChatMsgEntity(m);
									if (uuid != null) {
										m.UUId = uuid;
									}
									info.setChatMsgEntity(m);
									imageUrlInfos.add(info);
									Message imageMsg = new Message();
									imageMsg.what = 1;
									imageMsg.obj = info;
									weakHandler.sendMessage(imageMsg);
								} catch (Exception e) {
									e.printStackTrace();
									ToastHelper
											.makeText(AnXunIMChatActivity.this, "无法选择此图片", Toast.LENGTH_SHORT);
									ToastHelper.show();
								}
							}

							Message msg = new Message();
							msg.what = 2;
							msg.obj = imageUrlInfos;
							weakHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	public static final int WHISPERTYPEDELETE = 7;

	/**
	 * The entry is marked deleted at once, so the timer and the resume sweep skip it. The database
	 * delete is posted to the UI thread: groups use deleteGroupWhisper and other types
	 * deleteWhisper with the chat type, both keyed by the entry's retry value.
	 */
	private void dropWhisperMessage(ChatMsgEntity entity) {
		entity.setWhisperDelete(true);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
			if(targetType == 1)
				ImService.getInstance().deleteGroupWhisper(entity.chatId, entity.getRetry());
			else
				ImService.getInstance().deleteWhisper(entity.chatId, entity.getRetry(), targetType);
			}
		});
	}

	/**
	 * Builds an image entry of type 15 (1510 in whisperMode) with the JSON text from
	 * buildImageInfo and hands it to the renderer, which reports back through refresh.
	 */
	private void sendImageMessage(String url, String localUrl, boolean isVertical, float width, float height) {
		ChatMsgEntity m = getEntity();
		m.setText(buildImageInfo(url, localUrl, isVertical, width, height));
		if (whisperMode)
			m.setType(1510);
		else
			m.setType(15);
		m.setUrl(url);
		m.setMinHeight(height);
		m.setMinWidth(width);
		isDetailOpen = 2;
		messageRenderer.sendImage(m, localUrl, isVertical, width, height);
	}

	/**
	 * Base for every outgoing message: the sender is the current user, the target is this chat,
	 * and the icon is the user's image, so a logged-in user is required.
	 */
	public ChatMsgEntity getEntity() {
		ChatMsgEntity m = new ChatMsgEntity();
		m.userId = userId;
		m.chatId = targetId;
		m.setSendId(userId);
		m.setChatType(targetType);
		m.setIconUrl(UserManager.getInstance().getUser().image());
		return m;
	}

	/**
	 * Holds url, localPath, isVertical, image-height and image-width. Both callers pass the same
	 * path as url and localPath. org.json rejects non-finite numbers, so a NaN size would leave
	 * out the keys after it.
	 */
	private static String buildImageInfo(String url, String localPath, boolean isVertical, float imageWidth,
			float imageHeight) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("url", url);
			jsonObject.put("localPath", localPath);
			jsonObject.put("isVertical", isVertical);
			jsonObject.put("image-height", imageHeight);
			jsonObject.put("image-width", imageWidth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Holds the local and remote video and cover paths and the duration string under "time".
	 */
	private static String buildVideoInfo(String localVideoUrl, String ossVideoUrl, String localPhotoUrl,
			String ossPhotoUrl, String timeLength) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("localVideoUrl", localVideoUrl);
			jsonObject.put("ossVideoUrl", ossVideoUrl);
			jsonObject.put("localPhotoUrl", localPhotoUrl);
			jsonObject.put("ossPhotoUrl", ossPhotoUrl);
			jsonObject.put("time", timeLength);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	/**
	 * Only whisper-type entries are changed. The countdown length and the current time are stored
	 * on the entry and saved through updateWhisperTime. The live count rises and the timer starts
	 * if it is idle.
	 */
	public void updateWhisper(ChatMsgEntity e, long timelength) {
		if (e != null && e.isSendWhisperType()) {
			e.setTimerLength(timelength);
			long t = Calendar.getInstance().getTimeInMillis();
			e.setWhisperTimestamp(t);

			if (imService != null)
				imService.updateWhisperTime(e.getRetry(), e.getType(), targetId, t);
			
			whisperCount++;
			if (!timerRunning)
				startTimer();
		}
	}

	/**
	 * Reads the pending entry without removing it, so a later success broadcast can still settle
	 * it. The entry gains a date if it had none and is marked failed.
	 */
	public void msgFaildReceiver(MessageHistory msg) {

		if (msg != null) {
			ChatMsgEntity entity = pendingMessages.get(msg.getUuid());

			if (entity != null) {
				if (entity.getDate() == 0 || entity.getDate() == 0)
					entity.setDate(System.currentTimeMillis());
				entity.setFailed();
				messageAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The new intent replaces the target and the whole view tree through setupViews. The chat
	 * receiver registered earlier stays in place.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setupViews(intent);
	}

	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				try {
					sendImageMessage(data.getString("pic_file_path"), data.getString("pic_file_path"), data.getBoolean("isVertical"), data.getFloat("minWidth"), data.getFloat("minHeight"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// For example, an unreadCount of 15 shows the count 15. The count is then zeroed,
				// so later bubble calculations no longer subtract it.
				unreadText.setText(unreadCount + "条未读消息");
				unreadLayout.setVisibility(View.VISIBLE);
				unreadCount = 0;
				break;
			case 3: {
				if (msg.obj instanceof MessageHistory && !isFinishing()) {
					MessageHistory message = (MessageHistory) msg.obj;
					msgFaildReceiver(message);
				}
				break;
			}
			case 4:
				unreadLayout.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Case 242 appends the offline rows on the main thread and moves lastSessionOrder to the last
	 * entry, so the next offline query starts after it.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 242:
				List<ChatMsgEntity> list = (List<ChatMsgEntity>) msg.obj;
				messages.addAll(list);
				messageAdapter.notifyDataSetChanged();
				updateLastSessionOrder();
				break;
			}

		}

	};

	/**
	 * Unchanged while the list is empty.
	 */
	protected final void updateLastSessionOrder() {
		if (messages.size() > 0)
			lastSessionOrder = messages.get(messages.size() - 1).getSessionOrd();
	}

	@Override
	public void msgNotifyChange(boolean notify) {
		newsNotify = !notify;
	}

	/**
	 * The offline banner shows when there is no active network or it is not available, and hides
	 * otherwise. It is skipped while the banner view is not yet bound.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {  
                connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkState != null) {
                	if(networkInfo != null && networkInfo.isAvailable()) {  
                    	networkState.setVisibility(View.GONE);
                    } else {
                    	networkState.setVisibility(View.VISIBLE);
                    }
                }
            }  
		}
	};
	
	
	 private AbsListView.OnScrollListener  scrollListener=new AbsListView.OnScrollListener() {  
	         @Override  
	         public void onScrollStateChanged(AbsListView view, int scrollState) {  
	             if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
	                 int firstVisibleIndex=listView.getFirstVisiblePosition();  
	                 View indexView=listView.getChildAt(firstVisibleIndex);  
	                 if(indexView!=null){  
	                     indexView.getTop();   
	                 }  
	             }  
	         }  
	  
	         @Override  
	         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
	  
	         }  
	  
	     }; 

	private int pendingCount = 0;

	/**
	 * Called through LiveViewCallback to show or hide the change-to-local button.
	 */
	@Override
	public void showChangeToLocalButton(boolean show) {
		changeToLocalButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only content types 16 and 17 are looked up, by UUID. Detail type 2 parses the extra JSON
	 * into a list of children, detail type 1 parses the image URL field into a list of strings,
	 * and the result is attached to the entry.
	 */
	private void loadServiceMessage(MessageHistory m,ChatMsgEntity e){
		if ( m.getContent_type() ==16 || m.getContent_type() ==17) {
            ServiceMessage svMessage = imService.getServiceMessage(m.getUuid());
            if (svMessage != null) {
                if (svMessage.getDetail_type()==2) {
                    serviceChildren = new Gson().fromJson(svMessage.getExra(),
                            new TypeToken<List<ServiceMessageChild>>() {
                            }
                                    .getType());
                    svMessage.appendmServiceMessageChilds(serviceChildren);
                } else if (svMessage.getDetail_type()==1) {
                    serviceImageUrls = new Gson().fromJson(svMessage.getImage_url(),
                            new TypeToken<List<String>>() {
                            }
                                    .getType());
                    svMessage.appendImageUrls(serviceImageUrls);
                }
                e.setServiceMessage(svMessage);
            }
        }
	}
}
