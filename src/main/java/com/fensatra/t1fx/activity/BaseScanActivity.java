/*
 * Base activity for screens that take scanner input. Subclasses supply the layout and toolbar, and
 * onCreate then builds a custom action-bar view whose back, action, filter and title clicks go
 * through one listener into overridable hooks. Scans arrive through the receiver set up in
 * registerScannerReceiver and reach onScanned unless the activity is paused. A shared loading
 * dialog is shown at once by showLoading and hidden by an idle handler that is both queued on the
 * main message queue and forced after 300 ms; the dialogNotCancelable flag links these paths.
 * onDestroy releases the receiver, loaders, dialog and sounds.
 */
package com.fensatra.t1fx.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.billing.DataResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.data.DataLoader;
import app.data.JsonCallback;
import app.util.ApiFactory;
import app.util.DialogUtil;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * 扫码Activity基类
 * 提供了扫码能力和基本的Activity配置，和提供通用的设置 
 */
public abstract class BaseScanActivity extends AppCompatActivity implements JsonCallback  {
	
	/**
	 * Build.MODEL values for which registerScannerReceiver installs a scan receiver; other models
	 * get no receiver but still get sounds.
	 */
	private static final List<String> scannerModels=Arrays.asList("U+2000", "SQ51", "SQ43", "SQ27");
	
	// 标题
	protected String title = "";
	// 操作键是否可见
	protected boolean actionVisible = true;
	// 标题是否可点击
	protected boolean titleClickable = false;
	// 操作键图标
	protected int actionIcon = R.drawable.moreaction;
	// 筛选按钮是否可见
	protected boolean filterVisible = false;
	// 默认显示ActionBar ，如果需要隐藏则置为false
	protected boolean showActionBar = true;
	protected ImageButton backButton,actionButton;
	protected TextView titleView;
	protected Toolbar toolbar;
	protected SoundPool soundPool = null;
	/**
	 * Ids returned by SoundPool.load in initSounds; they stay 0 until then, and play and unload
	 * use them only when soundPool is set.
	 */
	private int scanSoundId, audioSoundId, promptSoundId;
	/**
	 * Set in onPause and cleared in onResume; while true, the scanner receiver drops incoming
	 * scans.
	 */
	private boolean paused = false;
	private BroadcastReceiver scannerReceiver;
	// 当前的数据加载任务
	protected DataLoader<DataResult> httpTask;
	/**
	 * Loaders cancelled in onDestroy. setHttpTasks replaces the whole array, and the loader
	 * created in onCreate is not in it.
	 */
	private DataLoader<DataResult>[] httpTasks= new DataLoader[2];
	private Dialog loadingDialog;
	/**
	 * The main queue's own IdleHandler list, found by reflection in onCreate; if no field matched
	 * it stays null and showLoadingDialog falls back to addIdleHandler.
	 */
	private ArrayList<MessageQueue.IdleHandler> pendingIdleHandlers;
	/**
	 * Captured at construction, so it is the queue of the thread that creates the activity, which
	 * is the main thread for framework-created activities.
	 */
	private final MessageQueue mainQueue = Looper.myQueue();
	/** 是否阻塞提交 */
	private boolean dialogNotCancelable;
	/**
	 * Dismisses the dialog and clears the blocking flag. Returning false makes the queue drop it
	 * after one idle run; the delayed callback in showLoadingDialog also calls it directly.
	 */
	private MessageQueue.IdleHandler hideLoadingHandler= new MessageQueue.IdleHandler() {
		
		@Override
		public boolean queueIdle() {
			boolean loadingShowing = loadingDialog != null && loadingDialog.isShowing();
			if(loadingShowing) {
				loadingDialog.dismiss();
			}
			dialogNotCancelable = false;
			return false;
		}
	};
	/**
	 * Called directly by showLoading rather than queued, so the dialog appears at once. With no
	 * dialog yet it builds and shows one; a hidden dialog is shown again with cancelable set to
	 * match the flag; a dialog already showing can only be made non-cancelable, never cancelable
	 * again.
	 */
	private MessageQueue.IdleHandler showLoadingHandler = new MessageQueue.IdleHandler() {
		
		@Override
		public boolean queueIdle() {
			if(!isFinishing()) {
				if(loadingDialog == null) {
					loadingDialog = new Dialog(BaseScanActivity.this, R.style.NotitleDialog);
					View loadingView = View.inflate(BaseScanActivity.this, R.layout.netloading, null);
					if(loadingView.getParent() != null) {
						ViewGroup parent = (ViewGroup)loadingView.getParent();
						parent.removeView(loadingView);
					}
					loadingDialog.setContentView(loadingView);
					// A reused dialog gets its cancelable state set again each time it is shown
					// after being hidden.
					if(dialogNotCancelable){
						loadingDialog.setCancelable(false);
					}
					loadingDialog.setCanceledOnTouchOutside(false);
					// On back it cancels the current httpTask first; returning false lets the
					// dialog still handle the key itself.
					loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_BACK && httpTask != null) {
								httpTask.cancel();
							}
							return false;
						}
					});
					loadingDialog.show();
				} else if(!loadingDialog.isShowing()) {
					loadingDialog.setCancelable(!dialogNotCancelable);
					loadingDialog.show();
				} else if(dialogNotCancelable){
					loadingDialog.setCancelable(false);
				}
			}
			return false;
		}
	};
	public boolean isPaused() {
		return paused;
	}

	public void showBlockingLoading() {
		showLoading(true);
	}
	/** Hides the loading dialog once every request is done, blocking or not. */
	public void hideBlockingLoading() {
		showLoadingDialog(false);
	}
	public void showLoading(boolean blocking) {
		try {
			// The flag is sticky: once true it stays true across calls until hideLoadingHandler
			// runs, so a later call with a different argument cannot clear it.
			dialogNotCancelable = dialogNotCancelable || !blocking;
			showLoadingHandler.queueIdle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void dismissLoading() {
		// While the flag is set this does nothing, and the dialog then closes only through
		// showLoadingDialog, for example via hideBlockingLoading or onPause.
		if(dialogNotCancelable) {
			return ;
		}
		showLoadingDialog(false);
	}

	public boolean isLoadingShowing() {
		return loadingDialog != null && loadingDialog.isShowing();
	}

	public void showError(String msg) {
		dismissLoading();
		DialogUtil.showToast(this, msg);
	}
	@Override
	public void handleError(String url, Exception e) {
		// The request URL becomes the toast text; the exception is not used.
		showError(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setLayout must run before initToolbar, because subclasses look up the toolbar in that
		// layout; getSupportActionBar below is non-null only once an action bar exists.
		setLayout();
		initToolbar();
		((BaseApplication)getApplication()).addActivity(this);
		httpTask = ApiFactory.getStrategy(this, ApiFactory.ACTIVITY_NET);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			// The custom view supplies backButton, titleView and actionButton, which onPostCreate,
			// updateTitle and updateActionButton need later; without an action bar these fields
			// stay null.
			ActionBar.LayoutParams layoutParam = new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			View actionView = View.inflate(this, R.layout.actionbar_layout, null);
			backButton = (ImageButton) actionView.findViewById(R.id.action_back);
			backButton.setOnClickListener(clickListener);
			titleView = (TextView) actionView.findViewById(R.id.title);
			actionButton = (ImageButton) actionView.findViewById(R.id.action_view);
			actionBar.setDisplayOptions(Gravity.CENTER_VERTICAL);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(actionView, layoutParam);
			if(!showActionBar) {
				actionBar.hide();
			}
		}
		try {
			// 通过反射取得消息队列内部的IdleHandler列表
			MessageQueue queue = mainQueue;
			// Takes the first ArrayList-typed field of the queue; any failure is only logged, and
			// pendingIdleHandlers then stays null.
			for(Field f : queue.getClass().getDeclaredFields()) {
				if(f.getType() == ArrayList.class) {
					f.setAccessible(true);
					pendingIdleHandlers = (ArrayList<MessageQueue.IdleHandler>) f.get(queue);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}


	/**
	 * 各扫码Activity需重写设置自己的Layout文件
	 */
	protected abstract void setLayout();
	/**
	 * 初始化ToolBar，根据每个页面实际情况进行修改
	 */
	protected abstract void initToolbar();

	/** Makes the layout's toolbar this screen's action bar. */
	protected void setupToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
		setSupportActionBar(toolbar);
	}

	protected void setupToolbar() {
		setupToolbar((Toolbar) findView(R.id.toolbar));
	}

	protected void setToolbar(Toolbar toolbar) {
		setupToolbar(toolbar);
	}

	@Override
	protected void onDestroy() {
		// Hides the keyboard before teardown, while the focused view still has a window token.
		View focusView = getCurrentFocus();
		if(focusView != null) {
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
		((BaseApplication)getApplication()).removeActivity(this);
		super.onDestroy();
		// Present only if registerScannerReceiver ran on a listed model.
		if(scannerReceiver != null) {
			unregisterReceiver(scannerReceiver);
		}
		for(DataLoader<DataResult> httpTask : httpTasks) {
			if(httpTask != null){
				httpTask.cancel();
			}
		}
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// soundPool exists only if initSounds ran; its three sounds are unloaded before the pool
		// is released.
		if(soundPool != null) {
			soundPool.unload(scanSoundId);
			soundPool.unload(audioSoundId);
			soundPool.unload(promptSoundId);
			soundPool.release();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFilePad=event.getScanCode() == 249;

		// Only for scan code 249, and only on the first down event (repeat count 0), so holding
		// the key does not resend the broadcast; the super call keeps normal key handling.
		if ((isFilePad)&&(event.getAction() == KeyEvent.ACTION_DOWN)&&(event.getRepeatCount() == 0)) {
			sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_DOWN"));
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isFilePad=event.getScanCode() == 249;

		// The up broadcast is skipped for a canceled key event.
		if ((isFilePad)&&(event.getAction() == KeyEvent.ACTION_UP)&&(!event.isCanceled())) {
			sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_UP"));
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every showLoadingDialog call queues the hide handler, so leaving the screen closes the
		// loading dialog.
		showLoadingDialog(true);
		paused = true;
		View focusView = getCurrentFocus();
		if(focusView != null) {
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass onCreate, so title, actionIcon, titleClickable and filterVisible
		// assigned there take effect here; it relies on titleView and actionButton from onCreate's
		// custom view.
		if(toolbar != null) {
			titleView.setText(title);
			updateActionButton();
			if(titleClickable) {
				titleView.setOnClickListener(clickListener);
				titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vane_clk,0);
			}

			if(filterVisible) {
				ImageButton filterButton = (ImageButton) toolbar.findViewById(R.id.filter);
				filterButton.setVisibility(View.VISIBLE);
				filterButton.setOnClickListener(clickListener);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if(toolbar != null) {
			// Posted so it runs after the current resume work; the soft input mode is set to
			// visible, but a focused EditText has its keyboard hidden again.
			toolbar.post(new Runnable() {
				@Override
				public void run() {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					View focusView = getWindow().getCurrentFocus();
					if(focusView instanceof EditText) {
						InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
					}
				}

			});
		}
	}

	/**
	 * Subclasses call this to receive scans; the receiver is kept in scannerReceiver so that
	 * onDestroy can unregister it.
	 */
	protected void registerScannerReceiver() {
		if(scannerModels.contains(Build.MODEL)) {
			scannerReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if(paused) {
						return;
					}
					// The first action carries the scan as a string. The second carries bytes plus
					// a length, which are turned into a String with the platform charset, and only
					// that path plays the scan sound.
					if("com.android.server.scannerservice.broadcast".equals(intent.getAction())) {
						String scannerData = intent.getStringExtra("scannerdata");
						onScanned(scannerData);
					} else if ("urovo.rcv.message".equals(intent.getAction())) {
						byte[] barcodeByte = intent.getByteArrayExtra("barocode");
						int barcodelen = intent.getIntExtra("length", 0);
						String scannerData = new String(barcodeByte, 0 ,barcodelen);
						onScanned(scannerData);
						playScanSound();
					}
				}
			};

			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction("com.android.server.scannerservice.broadcast");
			ifilter.addAction("urovo.rcv.message");
			registerReceiver(scannerReceiver, ifilter);
		}
		// Runs on every model, so the sound methods work even without a receiver.
		initSounds();
	}
	
	public void initSounds() {
		// Builds the pool only once, with a single stream on the notification stream type: through
		// AudioAttributes on API 21 and later, and through the older constructor below that.
		if(soundPool == null) {
			if (Build.VERSION.SDK_INT >= 21) {
				AudioAttributes attr = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build();
				soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attr).build();
			} else { 
				soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
			}
			scanSoundId = soundPool.load(this, R.raw.scan, 1);
			audioSoundId = soundPool.load(this, R.raw.audio, 1);
			promptSoundId = soundPool.load(this, R.raw.prompt, 1);
		}
	}
	
	public void playScanSound() {
		if(soundPool != null) {
			soundPool.play(scanSoundId, 1, 1, 1, 0, 1f);
		}
	}
	public void playAudio() {
		if(soundPool != null) {
			soundPool.play(audioSoundId, 1, 1, 1, 0, 1f);
		}
	}
	public void playPromptSound() {
		if(soundPool != null) {
			soundPool.play(promptSoundId, 1, 1, 1, 0, 1f);
		}
	}

	protected void onRefresh() {
	}

	protected void onFilterClick() {
	}
	protected void onTitleClick() {
	}
	/** Hook of a screen's own action button (TabPagerActivity's actionbtn). */
	protected void onActionClick() {
	}

	/**
	 * Needs titleView, which exists only if onCreate found an action bar; setTitleValue only
	 * stores the text for onPostCreate or refreshTitle.
	 */
	protected void updateTitle(String title) {
		this.title = title;
		titleView.setText(title);
	}
	
	protected void setToolbarTitle(String title) {
		updateTitle(title);
	}

	protected void refreshTitle() {
		titleView.setText(title);
	}

	public void setTitleValue(String title) {
		this.title = title;
	}

	protected void onScanned(String scanData) {
	}

	/**
	 * Unlike onPostCreate, this assumes toolbar is already set and contains an R.id.filter view.
	 */
	public void setFilterVisible(boolean filterVisible) {
		this.filterVisible = filterVisible;
		ImageButton filterButton = (ImageButton) toolbar.findViewById(R.id.filter);
		filterButton.setVisibility(filterVisible ? View.VISIBLE : View.GONE);
		filterButton.setOnClickListener(clickListener);
	}

	public void setActionIcon(int actionIcon) {
		this.actionIcon = actionIcon;
		updateActionButton();
	}

	public void setActionVisible(boolean actionVisible) {
		this.actionVisible = actionVisible;
		updateActionButton();
	}

	public void setTitleClickable(boolean titleClickable) {
		this.titleClickable = titleClickable;
	}

	/**
	 * Reloads the drawable on each call; actionButton must already exist from onCreate's action
	 * bar setup.
	 */
	protected void updateActionButton() {
		if(actionVisible) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setImageDrawable(getResources()
					.getDrawable(actionIcon));
			actionButton.setOnClickListener(clickListener);
		} else {
			actionButton.setVisibility(View.GONE);
		}
	}

	public void setHttpTasks(DataLoader<DataResult>[] httpTasks) {
		// Cancels only slot 1 of the old array before replacing it, then swaps httpTask for a
		// loader of strategy 1.
		if(this.httpTasks != null && this.httpTasks[1] != null) {
			this.httpTasks[1].cancel();
		}
		this.httpTasks = httpTasks;
		httpTask = ApiFactory.getStrategy(this, 1);
	}

	public DataLoader<DataResult>[] getHttpTasks() {
		return httpTasks;
	}

	/**
	 * Fails fast with the id in the message when the view is missing; the cast is unchecked, so a
	 * wrong type fails at the caller's assignment instead.
	 */
	protected <V extends View> V findView(int id) {
		View view = findViewById(id);
		if(view == null) {
			throw new java.lang.NullPointerException("查找控件失败,id为" + id);
		}
		return (V) view;
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches by view id: action runs onRefresh, back hides the keyboard and then goes
			// back, and filter and title run their hooks.
			switch (v.getId()) {
				case R.id.action_view:
					onRefresh();
					break;
				case R.id.action_back:
					// 隐藏键盘
					View currentFocus = getCurrentFocus();
					if (currentFocus != null){
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
					}					
				
					onBackPressed();
					break;
				case R.id.filter:
					onFilterClick();
					break;
				case R.id.title:
					onTitleClick();
					break;
			}
		}
	};

	public void clearInputFocus() {
		View focusView = getWindow().getCurrentFocus();
		if(focusView instanceof EditText) {
			focusView.clearFocus();
			// Making the toolbar focusable and giving it focus is what takes focus away from the
			// EditText.
			if(toolbar != null) {
				toolbar.setFocusable(true);
				toolbar.setFocusableInTouchMode(true);
				toolbar.requestFocus();
			}
		}
	}
	
	/**
	 * Subclasses that override this do not need to dismiss the dialog, since onListLoaded calls
	 * dismissLoading right after it.
	 */
	protected void onItemsLoaded(String[] items) {
		dismissLoading();
	}
	
	@Override
	public void onListLoaded(List<Map<String, String>> records,String[] items,boolean last) {
		// Columns are handed over before any subclass adds records; when last is true a "no
		// matching content found" toast is shown.
		onItemsLoaded(items);
		if(last){
			showToast("没有找到符合的内容");
		}
		dismissLoading();
	}
	
	@Override
	public void onJsonLoaded(JSONObject result) {
	}

	public void showToast(String error) {
		dismissLoading();
		DialogUtil.showToast(this, error);
	}
	//控制加载框显示
	public void showLoadingDialog(boolean showLoading) {
		if(!isFinishing()) {
			// Whatever its argument, every call queues hideLoadingHandler. It is added straight to
			// the queue's list when that list is known and lacks it; otherwise addIdleHandler is
			// used, which can add a second copy.
			MessageQueue.IdleHandler handler = hideLoadingHandler;
			synchronized(mainQueue) {
				if(pendingIdleHandlers == null || pendingIdleHandlers.contains(handler)){
					mainQueue.addIdleHandler(handler);
				} else {
					pendingIdleHandlers.add(handler);
				}
			}
			// Runs after 300 ms on an RxJava scheduler thread and forces the hide for each copy
			// still queued, so the dialog closes even if the main queue never goes idle. Example:
			// two quick calls leave two copies, and the loop runs queueIdle twice and removes
			// both.
			Observable.just(Integer.valueOf(0)).delay(300L, TimeUnit.MILLISECONDS).subscribe(new Consumer<Integer>() {

				@Override
				public void accept(Integer t) {
					synchronized (mainQueue) {
						while(pendingIdleHandlers != null && pendingIdleHandlers.contains(hideLoadingHandler)){
							hideLoadingHandler.queueIdle();
							pendingIdleHandlers.remove(hideLoadingHandler);
						}
					}
				}
			});
		}
	}

	
}
