/*
 * Lists the installed non-system apps that report cached data and lets the user check rows and ask
 * the system to free cache. Loading runs on a background thread: ProcessData reads the installed
 * apps, and queryFilterAppInfo builds an AppInfo for each through makeAppInfo and
 * Utility.queryPacakgeSize. The result goes to mHandler, which drops apps without cache, rebuilds
 * the selection map and binds MyAdapter. mlistAppInfo and isCheckedMap are linked by position: map
 * key i is the checked state of row i, and the handler replaces both together on each load. The
 * clear button calls clearLeave once per checked row and then reloads.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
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
import android.widget.TextView;

import com.simple.optimized.R;
import com.simple.optimized.SimpleApp;
import com.simple.optimized.bean.AppInfo;
import com.simple.tools.SurfaceTool;
import com.simple.tools.Utility;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 缓存清理
 */
@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
public class ClearCacheCard extends Fragment {

	public static final int FILTER_ALL_APP = 0; // 所有应用程序
	public static final int FILTER_SYSTEM_APP = 1; // 系统程序
	public static final int FILTER_THIRD_APP = 2; // 第三方应用程序
	public static final int FILTER_SDCARD_APP = 3; // 安装在SDCard的应用程序

	// Shown before every ProcessData call and cancelled by the handler once a result has been
	// shown.
	private Dialog proDialog = null; // 加载对话框
	// The loading thread replaces this list on each load, and queryFilterAppInfo reads it on that
	// same thread.
	public List<ApplicationInfo> allAppcations = null;
	// 应用程序缓存信息类
	private List<AppInfo> mlistAppInfo = new ArrayList<AppInfo>();

	// Keys run from 0 to n-1, one per row of mlistAppInfo. It stays null until the first load has
	// finished.
	private Map<Integer, Boolean> isCheckedMap = null;
	private TextView cacheText;
	private CheckBox allSelectCheck;
	private ListView mListView = null;
	private PackageManager mPackageManager = null;
	// Created on the first non-empty load and only notified after that.
	private MyAdapter clearAdapter = null;

	public static ClearCacheCard newInstance() {
		ClearCacheCard fragment = new ClearCacheCard();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView has already inflated the views by this point, so the handler can fill
		// cacheText and mListView when the result arrives.
		proDialog = SurfaceTool.createLoadingDialog(getActivity());
		proDialog.show();
		ProcessData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because ProcessData, started from onActivityCreated, uses it on the worker
		// thread.
		mPackageManager = getActivity().getPackageManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No parent is passed. The fragment manager attaches the returned view.
		View root = inflater.inflate(R.layout.clear_cache_main, null);
		initAllView(root);
		return root;
	}

	public void initAllView(View root) {
		mListView = (ListView) root.findViewById(R.id.cache_list);

		Button clearCache = (Button) root.findViewById(R.id.historyClear);
		clearCache.setText(R.string.system_cacheclear_button);
		cacheText = (TextView) root.findViewById(R.id.cache_tip);
		ImageView refleshBtn = (ImageView) root.findViewById(R.id.re_fresh);
		allSelectCheck = (CheckBox) root.findViewById(R.id.allSelectCheck);

		clearCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				operateData();
			}
		});
		refleshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proDialog.show();
				ProcessData();
			}
		});
		allSelectCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						// Sets the flag for every index. Rows are then redrawn through
						// notifyDataSetChanged, and getView reads the map to set each checkbox.
						if (checked == true) {
							int count = mlistAppInfo.size();
							for (int i = 0; i < count; i++) {
								isCheckedMap.put(i, true);
							}
						} else {
							int count = mlistAppInfo.size();
							for (int i = 0; i < count; i++) {
								isCheckedMap.put(i, false);
							}
						}
						mListView.requestLayout();
						if (clearAdapter != null) {
							clearAdapter.notifyDataSetChanged();
						}
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Both the row's checkbox and the map are flipped. The checkbox shows the change
				// at once, and the map keeps it when the row is rebound after scrolling.
				CheckBox cBox = (CheckBox) view.findViewById(R.id.appCheck);
				if (cBox.isChecked() == true) {
					cBox.setChecked(false);
					isCheckedMap.put(position, false);
				} else {
					cBox.setChecked(true);
					isCheckedMap.put(position, true);
				}
			}
		});

	}

	/**
	 * 清除缓存数据
	 */
	public void operateData() {
		// 清除缓存
		for (int i = 0; isCheckedMap != null && i < isCheckedMap.size(); i++) {
			// clearLeave takes no position, so the selection only decides how many times the
			// device-wide request is sent. With rows 0 and 2 of three checked, it runs twice. A
			// failure is printed and the loop goes on.
			if (isCheckedMap.get(i).booleanValue() == true) {
				try {
					clearLeave(getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The reload drops rows whose cache is now gone and refreshes the count text.
		proDialog.show();
		ProcessData();
	}

	/**
	 * 遍历所有用户程序,显示所有有缓存数据的程序
	 */
	private List<AppInfo> queryFilterAppInfo() {
		List<AppInfo> allInfo = new ArrayList<AppInfo>();

		for (ApplicationInfo app : allAppcations) {

			// System apps are never listed. The rest are kept here; the handler keeps those whose
			// size answer reports cache.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				// 如果是系统应用，则跳过
				continue;
			} else {
				// 填充数据
				AppInfo appInfo = makeAppInfo(app);

				// A failed size query is logged; the app then has no cache and the handler drops it.
				try {
					// 获得APP缓存信息
					Utility.queryPacakgeSize(app.packageName, mPackageManager,
							appInfo);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// 是否安装在SD卡
				if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					// 安装在SDCard
					appInfo.setAppLocation("0");
					allInfo.add(appInfo);
				} else {
					// 安装在手机
					appInfo.setAppLocation("1");
					allInfo.add(appInfo);
				}
			}
		}
		return allInfo;
	}

	/**
	 * 由ApplicationInfo生成AppInfo
	 */
	private AppInfo makeAppInfo(ApplicationInfo applicationInfo) {
		AppInfo appInfo = new AppInfo();
		// Label and icon are loaded through the package manager. The icon is passed to
		// Utility.createAppDrawable together with the application context.
		appInfo.setAppLabel(applicationInfo.loadLabel(mPackageManager).toString());
		appInfo.setAppIcon(Utility.createAppDrawable(SimpleApp.SimpleContext,
				applicationInfo.loadIcon(mPackageManager)));
		appInfo.setPkgName(applicationInfo.packageName);
		return appInfo;
	}

	public void ProcessData() {
		// Loading runs off the main thread. It replaces allAppcations, then posts message 1 with the
		// new list so the list and views are touched on the handler's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// 获取所有安装的应用程序
				allAppcations = mPackageManager
						.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				// Sorts by each app's display label, so rows appear in label order.
				Collections.sort(allAppcations,
						new ApplicationInfo.DisplayNameComparator(
								mPackageManager));
				// 获取所有具有缓存信息的应用程序
				// The list reaches mlistAppInfo on the UI thread with message 1, together with its
				// selection map, so no layout pass sees one without the other.
				mHandler.obtainMessage(1, queryFilterAppInfo()).sendToTarget();
			}
		}).start();
	}

	// The no-argument constructor binds this handler to the looper of the thread that creates the
	// fragment. Messages sent from the worker thread therefore run there.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 carries the loaded list in obj. Message 2 has no data and only shows the
			// no-cache text.
			switch (msg.what) {
			case 1:
				// A load that ends after the fragment has left its activity has nothing to show.
				if (!isAdded()) {
					break;
				}
				mlistAppInfo = (List<AppInfo>) msg.obj;
				// The size answers come after the queries, before this message: only the apps
				// that report cache stay.
				for (Iterator<AppInfo> it = mlistAppInfo.iterator(); it.hasNext();) {
					if (it.next().cachesize <= 0) {
						it.remove();
					}
				}
				// An empty result clears the selection and the shown rows, then posts message 2.
				if (mlistAppInfo == null || mlistAppInfo.size() < 1) {
					isCheckedMap = new HashMap<Integer, Boolean>();
					if (clearAdapter != null) {
						clearAdapter.notifyDataSetChanged();
					}
					mHandler.sendEmptyMessage(2);
				} else {
					int count = mlistAppInfo.size();

					// Every row starts unchecked after a load, so earlier choices are not carried
					// over to positions that now hold other apps.
					isCheckedMap = new HashMap<Integer, Boolean>(count);
					for (int i = 0; i < count; i++) {
						isCheckedMap.put(i, false);
					}
					String str = getResources().getString(
							R.string.system_cache_size);
					// The number of listed apps is filled into the system_cache_size format
					// string.
					cacheText.setText(String.format(str, count));
					mListView.requestLayout();

					if (clearAdapter == null) {
						clearAdapter = new MyAdapter();
						mListView.setAdapter(clearAdapter);
					} else {
						clearAdapter.notifyDataSetChanged();
					}

				}
				// Closes the loading dialog that the caller of ProcessData showed.
				proDialog.cancel();
				break;
			case 2:
				// Reached through the empty branch of message 1. The dialog is cancelled again
				// here, which adds nothing once it is closed.
				cacheText.setText(R.string.system_tv_nocache);
				proDialog.cancel();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 格式化文件大小
	 */
	private String formateFileSize(long size) {
		// Formatter turns a byte count into short text with a unit, using the locale of the
		// application context.
		return Formatter.formatFileSize(SimpleApp.SimpleContext, size);
	}

	/**
	 * 清除所有应用程序缓存
	 */
	public void clearLeave(Context context) throws Exception {
		PackageManager pm = context.getPackageManager();
		// getMethod finds the method by its name and by the parameter types long and
		// IPackageDataObserver. If it is missing, NoSuchMethodException is thrown and reaches the
		// catch in operateData, as do failures from invoke.
		Method freeStorageMethod = pm.getClass().getMethod("freeStorageAndNotify",
				new Class[] { Long.TYPE, IPackageDataObserver.class });
		// Asks the system to leave total-partition-minus-one bytes free, which it cannot reach, so
		// it frees as much cache as it can. Example: 4096-byte blocks × 1,000,000 blocks =
		// 4,096,000,000, so 4,095,999,999 is requested.
		// The completion callback is empty, so per-package success or failure is ignored.
		freeStorageMethod.invoke(pm, getEnvironmentSize() - 1L, new IPackageDataObserver.Stub() {
			public void onRemoveCompleted(String packageName,
					boolean succeeded) throws RemoteException {
			}
		});
	}

	/**
	 * 获取data分区总大小
	 */
	private static long getEnvironmentSize() {
		File dataDir = Environment.getDataDirectory();
		long size = 0L;
		// Without a data directory the size stays 0.
		if (dataDir != null) {
			StatFs statFs = new StatFs(dataDir.getPath());
			// size is a long, so the int block size is widened before the multiply and large
			// partitions do not wrap.
			size = statFs.getBlockSize();
			long blockCount = statFs.getBlockCount();
			size *= blockCount;
		}
		return size;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// The adapter reads mlistAppInfo and isCheckedMap directly. It sees new data only when the
	// handler replaces those fields and then calls notifyDataSetChanged.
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
			// The position serves as the id, because rows have no other stable key.
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup viewGp) {
			ViewHolder holder = null;
			// A new row is inflated once, and its child views are kept in a ViewHolder stored as
			// the tag. A reused row takes them back from the tag without calling findViewById.
			if (null == contentView) {
				contentView = LayoutInflater.from(SimpleApp.SimpleContext)
						.inflate(R.layout.remove_app_list_data, null);
				holder = new ViewHolder();
				holder.appIcon = (ImageView) contentView
						.findViewById(R.id.appIcon);
				holder.appName = (TextView) contentView
						.findViewById(R.id.appName);
				holder.appSize = (TextView) contentView
						.findViewById(R.id.appSize);
				holder.appPlace = (TextView) contentView
						.findViewById(R.id.appLocation);
				holder.selectCb = (CheckBox) contentView
						.findViewById(R.id.appCheck);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			AppInfo appInfo = (AppInfo) getItem(position);

			// Every field is set on each call, because a reused row may last have shown another
			// app.
			holder.appIcon.setImageDrawable(appInfo.getAppIcon());
			holder.appName.setText(appInfo.getAppLabel());
			// The size shown is the cache size only, formatted through formateFileSize.
			holder.appSize.setText(formateFileSize(appInfo.getCachesize()));
			if (appInfo.getAppLocation().equals("0")) {
				holder.appPlace.setText(R.string.app_install_sd);
			} else {
				holder.appPlace.setText(R.string.app_install_phone);
			}

			// After each load the map holds an entry for every position, so unboxing the value
			// finds one.
			if (isCheckedMap.get(position) == true) {
				holder.selectCb.setChecked(true);
			} else {
				holder.selectCb.setChecked(false);
			}
			return contentView;
		}

		/**
		 * Holds the child views of one row so that getView can rebind them.
		 */
		public class ViewHolder {
			private ImageView appIcon;
			private TextView appName;
			private TextView appSize;
			private TextView appPlace;
			private CheckBox selectCb;
		}
	}
}
