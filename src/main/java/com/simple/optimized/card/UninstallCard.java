/*
 * Shows the installed non-system apps in a checkable list with their size and install location,
 * lets the user sort it by name, install time or size, and opens the platform uninstall screen for
 * each checked app. onCreate starts a worker thread that builds the AppInfo list and posts it to
 * mHandler, which swaps it into mlistAppInfo on the UI thread, resets isCheckedMap and closes the
 * loading dialog. MyAdapter draws rows from mlistAppInfo and isCheckedMap, which share one index
 * space: map entry i is the checked state of row i. The sort menu re-sorts the list in place and
 * replays the same handler message, so every sort clears the selection.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.simple.optimized.R;
import com.simple.optimized.SimpleApp;
import com.simple.optimized.bean.AppInfo;
import com.simple.simpletool.GetAppMemory;
import com.simple.tools.ShanConstant;
import com.simple.tools.SurfaceTool;
import com.simple.tools.Utility;
import com.simple.widget.MyClickTouchListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 卸载应用软件
 */
@SuppressLint( { "HandlerLeak", "UseSparseArrays" })
public class UninstallCard extends Fragment {
	private TextView mSdCardExteranlMemoryTotal,mSdCardExteranlMemory, mDeviceExteranlMemoryTotal,mDeviceExteranlMemory;
	private ProgressBar mSdCardProgressBar, mDeviceProgressBar;
	private Dialog proDialog = null;
	// Raw result of getInstalledApplications, sorted by display name; written and read only on the
	// loading thread inside ProcessData.
	public List<ApplicationInfo> allAppcations = null;
	private List<AppInfo> mlistAppInfo = new ArrayList<AppInfo>();

	// Keys are row positions in mlistAppInfo. The map is null until the first non-empty load, and
	// after that holds one entry per row. Every load or sort rebuilds it with every entry set to
	// false.
	private Map<Integer, Boolean> isCheckedMap = null;//存储每个复选框的状态
	private ListView mListView = null;
	private PackageManager mPackageManager = null;
	private MyAdapter adapter = null;
	private Button mSortButton;

	private PopupWindow mSortPopup; // 排序菜单
	
	public static final int FILTER_ALL_APP = 0; // 列出所有的应用程序包,include 1、2
	public static final int FILTER_SYSTEM_APP = 1; // 列出系统应用程序包
	public static final int FILTER_THIRD_APP = 2; // 列出所有第三方安装的应用程序包
	public static final int FILTER_SDCARD_APP = 3; // 列出所有安装在SDCard的应用程序包
	private GetAppMemory appMemory;
	// 1 sorts by name, 2 by install time and 3 by size. Starting at 3 orders the first load by
	// size, smallest first.
	private int sortType = 3;

	// What codes: 1 delivers a new list in obj, or null to keep the current one; 2 only closes the
	// dialog; 3 only redraws. Each case runs on the thread that built the fragment.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					// The sort menu sends this message with no obj, so the list it already sorted
					// in place stays.
					mlistAppInfo = (List<AppInfo>) msg.obj;
				}
				if (mlistAppInfo == null || mlistAppInfo.size() < 1) { 
					// An empty list clears the shown rows and closes the loading dialog. The
					// selection map keeps its old value, which is null on the first load, so
					// select-all and uninstall do nothing.
					adapter.notifyDataSetChanged();
					mHandler.sendEmptyMessage(2);
				} else {
					int total=mlistAppInfo.size();
					// A fresh all-false map on each load or sort keeps positions aligned. After a
					// sort, an old entry for position 4 would point at a different app.
					isCheckedMap = new HashMap<Integer, Boolean>(total);
					//初始化已选中的状态
					for(int i=0;i<total;i++){
						isCheckedMap.put(i, false);
					}
					mListView.requestLayout();
					//更新listView数据
					adapter.notifyDataSetChanged();
				}
				proDialog.cancel();
				// One second after each load or sort, case 3 redraws the list a second time.
				mHandler.sendEmptyMessageDelayed(3, 1000);
				break;
			case 2:
				proDialog.cancel();
				break;
			case 3:
				adapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The dialog is shown before the loading thread starts and is closed when message 1 or 2
		// arrives.
		proDialog = SurfaceTool.createLoadingDialog(getActivity());
		proDialog.show();
		mPackageManager = SimpleApp.SimpleContext.getPackageManager();
		ProcessData();
		// appMemory is created here, in onCreate, before onCreateView calls initTopProgress, which
		// reads it.
		appMemory = new GetAppMemory(getActivity());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.remove_app_main, null);
		initAllView(root);
		return root;
	}

	public void initAllView(View root) {
		TextView title_label = (TextView) root
				.findViewById(R.id.custom_title_label);
		title_label.setText(R.string.main_menu_remove);
		mSortButton = (Button) root.findViewById(R.id.custom_title_btn_right);
		mSortButton.setVisibility(View.VISIBLE);
		
		mDeviceProgressBar = (ProgressBar) root.findViewById(R.id.deviceProgressBar);
		mSdCardProgressBar = (ProgressBar) root.findViewById(R.id.sdCardProgressBar);
		mSdCardExteranlMemoryTotal = (TextView) root.findViewById(R.id.sdCardExteranlMemoryTotal);
		mSdCardExteranlMemory = (TextView) root.findViewById(R.id.sdCardExteranlMemory);
		mDeviceExteranlMemoryTotal = (TextView) root.findViewById(R.id.deviceExteranlMemoryTotal);
		mDeviceExteranlMemory = (TextView) root.findViewById(R.id.deviceExteranlMemory);
		
		mListView = (ListView) root.findViewById(R.id.appListView);
		Button btnLeft = (Button) root.findViewById(R.id.custom_title_btn_left);
		ImageView refreshBtn = (ImageView) root.findViewById(R.id.re_fresh);
		Button removeApp = (Button) root.findViewById(R.id.removeApp);
		CheckBox allSelectCheck = (CheckBox) root
				.findViewById(R.id.allSelectCheck);

		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		
		// Needs the bar and label fields looked up above.
		initTopProgress();
		
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().sendBroadcast(new Intent(ShanConstant.SHOUMENU));
			}
		});
		
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reruns the whole load, and the selection is lost when the new message 1 arrives.
				proDialog.show();
				ProcessData();
			}
		});

		removeApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				operateData();
			}
		});

		allSelectCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 数据尚未加载完成
						if (isCheckedMap == null) {
							return;
						}
						if (isChecked) {
							int total = mlistAppInfo.size();
							for (int i = 0; i < total; i++) {
								isCheckedMap.put(i, true);
							}
						} else {
							int total = mlistAppInfo.size();
							for (int i = 0; i < total; i++) {
								isCheckedMap.put(i, false);
							}
						}

						mListView.requestLayout();
						adapter.notifyDataSetChanged();
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The map, not the checkbox, is what getView and operateData read. A row view that
				// is recycled later gets its check state back from the map.
				CheckBox cBox = (CheckBox) view
						.findViewById(R.id.appCheck);
				if (cBox.isChecked()){
					cBox.setChecked(false);
					isCheckedMap.put(position, false);
				}else {
					cBox.setChecked(true);
					isCheckedMap.put(position, true);
				}
			}
		});

		mSortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortApp();
			}
		});

	}

	public void initTopProgress() {
		mDeviceExteranlMemoryTotal.setText(String.valueOf( appMemory.getInternalMemoryTotalSize()));
		mDeviceExteranlMemory.setText(String.valueOf( appMemory.getInternalMemoryAvailableSize()));
		mSdCardExteranlMemoryTotal.setText(String.valueOf( appMemory.getExternalMemoryTotalSize()));
		mSdCardExteranlMemory.setText(String.valueOf( appMemory.getExternalMemoryAvailableSize()));
		// Each value is divided by 1024 before the int cast, and each bar shows used space as
		// total minus free. For example, a total of 4194304 and a free value of 1048576 give max
		// 4096 and progress 3072, a bar three quarters full.
		int memoryTotal=(int) (appMemory.getDeviceMemoryTotleSize()/1024);
		int memory=(int) (appMemory.getDeviceMemoryFreeSize()/1024);
		mDeviceProgressBar.setMax(memoryTotal);
		mDeviceProgressBar.setProgress(memoryTotal-memory);
		
		int sdTotal= (int)(appMemory.getExternalMemoryTotalProgress()/1024);
		int sd= (int)(appMemory.getExternalMemoryAvailableProgress()/1024);
		mSdCardProgressBar.setMax(sdTotal);
		mSdCardProgressBar.setProgress(sdTotal-sd);
	}

	public void operateData() {
		// 数据尚未加载完成
		if (isCheckedMap == null) {
			return;
		}
		// Each checked row starts its own ACTION_DELETE activity for its package, in row order, so
		// three checked rows start three uninstall screens one after another. If one fails to
		// start, the error is printed and the loop goes on. The map size equals the list size
		// after a non-empty load.
		for(int i=0;i<isCheckedMap.size();i++){
			if(isCheckedMap.get(i)){
				try {
				 Intent mIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", mlistAppInfo.get(i).getPkgName(), null));
				  getActivity().startActivity(mIntent); 
				} catch (Exception e) {
	               e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 得到所有应用列表
	 */
	private List<AppInfo> queryFilterAppInfo() {
		List<AppInfo> allInfo = new ArrayList<AppInfo>();
		for (ApplicationInfo app : allAppcations) {
			
			// Apps with FLAG_SYSTEM are skipped before any AppInfo is built for them.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {// 过滤系统程序
				continue;
			}
			AppInfo appInfo = makeAppInfo(app);
			// If the size query throws, the app is still listed with whatever size its AppInfo
			// already holds.
			try {
				Utility.queryPacakgeSize(app.packageName, mPackageManager, appInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 判断应用安装的位置
			if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				appInfo.setAppLocation("0");//0手机sd卡
				allInfo.add(appInfo);
			} else {
				appInfo.setAppLocation("1");// 1手机
				allInfo.add(appInfo);
			}
		}
		return allInfo;
	}

	private AppInfo makeAppInfo(ApplicationInfo applicationInfo) {
		AppInfo appInfo = new AppInfo();
		appInfo.setAppLabel(applicationInfo
				.loadLabel(mPackageManager).toString());
		appInfo.setAppIcon(Utility.createAppDrawable(SimpleApp.SimpleContext, applicationInfo.loadIcon(mPackageManager)));
		appInfo.setPkgName(applicationInfo.packageName);
		// The install time is the last-modified time of the APK file, stored as a
		// "yyyy-MM-dd HH:mm:ss" string so that string order is time order.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(new File(applicationInfo.sourceDir)
				.lastModified()));
		appInfo.setInstallTime(date);
		return appInfo;
	}
	public void  ProcessData() {
		// allAppcations is replaced on a worker thread. The adapter sees the new list only after
		// message 1 hands it over and redraws it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				allAppcations = mPackageManager.getInstalledApplications(0);
				// Collections.sort is stable, so this first sort by display name decides the order
				// of apps that tie under sortType, such as two apps of the same size.
				Collections.sort(allAppcations, new ApplicationInfo.DisplayNameComparator(mPackageManager));
				List<AppInfo> list = queryFilterAppInfo();
				Collections.sort(list,new ComparatorAppLable());
				// The list reaches mlistAppInfo on the UI thread with message 1, together with its
				// selection map, so no layout pass sees one without the other.
				mHandler.obtainMessage(1, list).sendToTarget();

			}
		}).start();
	}
	
	/**
	 * 格式化文件大小
	 */
	private String formateFileSize(long size) {
		// Formatter turns the byte count into a short string with a unit such as KB or MB.
		return Formatter.formatFileSize(SimpleApp.SimpleContext, size);
	}

	// Rows come from mlistAppInfo, so the count is zero and no row is drawn until message 1 swaps
	// in a non-empty list.
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mlistAppInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mlistAppInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so the same app gets a different id after a sort.
			return position;
		}

		@Override
		public View getView(final int position, View contentView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when none is offered for reuse. Its child views are
			// cached in a ViewHolder on the tag, so recycled rows skip findViewById.
			if (contentView == null) {
				contentView = LayoutInflater.from(SimpleApp.SimpleContext).inflate(
						R.layout.remove_app_list_data, null);
				holder = new ViewHolder();
				holder.appIcon = (ImageView) contentView
						.findViewById(R.id.appIcon);
				holder.appName = (TextView) contentView.findViewById(R.id.appName);
				holder.appSize = (TextView) contentView.findViewById(R.id.appSize);
				holder.appPlace = (TextView) contentView.findViewById(R.id.appLocation);
				holder.selectCb = (CheckBox) contentView
						.findViewById(R.id.appCheck);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			AppInfo appInfo = (AppInfo) getItem(position);

			holder.appIcon.setImageDrawable(appInfo.getAppIcon());
			holder.appName.setText(appInfo.getAppLabel());
			holder.appSize.setText(formateFileSize(appInfo.getTotalsize()));
			if(appInfo.getAppLocation().equals("0")){
				holder.appPlace.setText(R.string.app_install_sd);
			}else{
				holder.appPlace.setText(R.string.app_install_phone);
			}
            // The map entry is unboxed, so every drawn position needs one. Setting the box both
            // ways clears a check left over from the row's previous use.
            if(isCheckedMap.get(position)){
            	holder.selectCb.setChecked(true);
            }else{
            	holder.selectCb.setChecked(false);
            }
			return contentView;
		}

		public class ViewHolder {
			private ImageView appIcon;
			private TextView appName;
			private TextView appSize;
			private TextView appPlace;
			private CheckBox selectCb;
		}
	}

	
	/*
	 * 自定义排序比较类
	 */
	private class ComparatorAppLable implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo sm1, AppInfo sm2) {
			int compareTo=0;
			// sortType is read on every compare, so whichever value is set before Collections.sort
			// picks the order. Case 1 compares labels by UTF-16 code units, so "Zoo" sorts before
			// "apple". Case 2 swaps the operands, so the newest install comes first. Case 3 puts
			// the smallest total size first.
			switch (sortType) {
			case 1:
				compareTo= sm1.getAppLabel().compareTo(sm2.getAppLabel());
				break;
			case 2:
				compareTo= sm2.getInstallTime().compareTo(sm1.getInstallTime());
				break;
			case 3:
				compareTo=  Long.compare(sm1.getTotalsize(), sm2.getTotalsize());
				break;
			default:
				compareTo= sm1.getAppLabel().compareTo(sm2.getAppLabel());
				break;
			}
			return compareTo;
		}
	}

	protected void sortApp() {
		if (mSortPopup == null) {
			View popupView = getActivity().getLayoutInflater().inflate(
					R.layout.main_sort_popup_layout, null);
			popupView.findViewById(R.id.main_sort_name).setOnClickListener(
					mCTL);
			popupView.findViewById(R.id.main_sort_time).setOnClickListener(
					mCTL);
			popupView.findViewById(R.id.main_sort_size).setOnClickListener(
					mCTL);
			// The popup is built on the first open and reused after that. Making it focusable and
			// outside-touchable, and giving it a background drawable, lets a tap outside close it.
			mSortPopup = new PopupWindow(popupView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mSortPopup.setFocusable(true);
			mSortPopup.setOutsideTouchable(true);
			mSortPopup.setBackgroundDrawable(new BitmapDrawable(getResources()));
		}
		mSortPopup.showAsDropDown(mSortButton, 0, 0);
		// Each time the menu opens, only the radio of the current sortType is on.
		mSortPopup.getContentView().findViewById(R.id.main_sort_name_radio)
				.setBackgroundResource(getColorSelectBack(sortType == 1 ? 1 : 0));
		mSortPopup.getContentView().findViewById(R.id.main_sort_time_radio)
				.setBackgroundResource(getColorSelectBack(sortType == 2 ? 1 : 0));
		mSortPopup.getContentView().findViewById(R.id.main_sort_size_radio)
				.setBackgroundResource(getColorSelectBack(sortType == 3 ? 1 : 0));
	}

	// Maps 1 to the "on" radio drawable and any other value to the "off" one.
	private int getColorSelectBack(int  keyOp) {
		int colorT = 0;
		if (keyOp == 1) {
			colorT = R.drawable.radio_btn_on;
		} else {
			colorT = R.drawable.radio_btn_off;
		}
		return colorT;
	}

	// 点击事件
	private MyClickTouchListener mCTL = new MyClickTouchListener() {
		@Override
		public void onClick(View v) {
			// The popup closes first. The chosen order is then set in sortType, mlistAppInfo is
			// sorted in place on the UI thread, and an empty message 1 keeps that list while
			// rebuilding the selection map.
			mSortPopup.dismiss();
			switch (v.getId()) {
			case R.id.main_sort_name:
				sortType = 1;
				mSortPopup.getContentView()
						.findViewById(R.id.main_sort_name_radio)
						.setBackgroundResource(getColorSelectBack( 1));
				Collections.sort(mlistAppInfo, new ComparatorAppLable());
				mHandler.sendEmptyMessage(1);
				break;
			case R.id.main_sort_time:
				sortType = 2;
				mSortPopup.getContentView()
						.findViewById(R.id.main_sort_time_radio)
						.setBackgroundResource(getColorSelectBack( 1));
				Collections.sort(mlistAppInfo, new ComparatorAppLable());
				mHandler.sendEmptyMessage(1);
				break;
			case R.id.main_sort_size:
				sortType = 3;
				mSortPopup.getContentView()
						.findViewById(R.id.main_sort_size_radio)
						.setBackgroundResource(getColorSelectBack(1));
				Collections.sort(mlistAppInfo, new ComparatorAppLable());
				mHandler.sendEmptyMessage(1);
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
}
