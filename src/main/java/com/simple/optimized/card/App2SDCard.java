/*
 * A fragment with two swipeable pages that list user-installed apps: apps already on external
 * storage, and apps on internal storage that GetAppLocation reports as movable. Tapping a row
 * opens the system app-details screen. onCreate shows a loading dialog and calls ProcessData,
 * whose background thread reads and sorts the installed apps and then posts message 1 to mHandler.
 * The handler splits the apps into mlistPhone and mlistSdcard, binds one MyAdapter to each list
 * view, closes the dialog and refreshes both lists a second later.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.simple.optimized.R;
import com.simple.optimized.SimpleApp;
import com.simple.optimized.bean.AppInfo;
import com.simple.simpletool.GetAppLocation;
import com.simple.tools.ShanConstant;
import com.simple.tools.SurfaceTool;
import com.simple.tools.Utility;
import com.simple.widget.ShanxueViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("HandlerLeak")
public class App2SDCard extends Fragment{
	public static final int FILTER_ALL_APP = 0; // 所有应用程序
	public static final int FILTER_SYSTEM_APP = 1; // 系统程序
	public static final int FILTER_THIRD_APP = 2; // 第三方应用程序
	public static final int FILTER_SDCARD_APP = 3; // 安装在SDCard的应用程序 
	private ListView phoneListView,sdListView;//显示listview
	private GetAppLocation mGetAppLocation;
	private PackageManager mPackageManager;
	/**
	 * Written by the ProcessData thread and read by queryFilterAppInfo; message 1 is sent only
	 * after the sort finishes, so the handler sees the complete sorted list.
	 */
	public List<ApplicationInfo> allAppcations = null;
	private Dialog proDialog = null;
	/**
	 * Rebuilt on each call to queryFilterAppInfo; each list backs one MyAdapter and its row click
	 * handler.
	 */
	private List<AppInfo> mlistPhone,mlistSdcard;
	private MyAdapter adapter1 = null;
	private MyAdapter adapter2 = null;
	private ShanxueViewPager mTabPager = null;
	private  Button sdcardTab,phoneTab;
	/**
	 * Page index last selected, which MyOnPageChangeListener uses to decide which tab to reset;
	 * starts at 0, the external-storage page.
	 */
	private int currIndex = 0;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before ProcessData starts, because the background thread and makeAppInfo
		// both use mPackageManager.
		mPackageManager = this.getActivity().getPackageManager();
		// The dialog stays up until mHandler handles message 1 or 2.
		proDialog = SurfaceTool.createLoadingDialog(getActivity()); //进度条
		proDialog.show();
		
		ProcessData();
		// Assigned after the thread starts, but only read in queryFilterAppInfo, which runs when
		// message 1 is handled on this same looper after onCreate has returned.
		mGetAppLocation = new GetAppLocation(getActivity());
	}
	
	/**
	 * Message 1 builds and binds the lists, message 2 only closes the dialog, and message 3
	 * redraws both lists.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// Filtering, size queries and icon loading all run here on the handler's thread,
				// before the adapters exist.
				queryFilterAppInfo(); // 过滤应用程序
				adapter1 = new MyAdapter(mlistPhone);
				phoneListView.setAdapter(adapter1);
				adapter2 = new MyAdapter(mlistSdcard);
				sdListView.setAdapter(adapter2);
				proDialog.cancel();
				// Redraws both adapters 1000 ms later so they show any changes made afterwards to
				// the AppInfo objects they hold.
				mHandler.sendEmptyMessageDelayed(3, 1000);
				break;
			case 2:
				proDialog.cancel();
				break;
			case 3:
				adapter1.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root=inflater.inflate(R.layout.app_to_sd_main, null);
		
		initAllView(root);
		initTabView(root);
		return root;
	}
	
	public void initAllView(View root){
		
		((TextView) root.findViewById(R.id.custom_title_label)).setText(R.string.main_menu_app2sd);
		Button btnLeft=(Button) root.findViewById(R.id.custom_title_btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left title button only broadcasts ShanConstant.SHOUMENU; whatever receives
				// the broadcast decides what happens.
				getActivity()
				.sendBroadcast(new Intent(ShanConstant.SHOUMENU));
			}
		});
	}

	/**
	 * 初始化标签视图
	 */
	public  void initTabView(View root) {
		mTabPager = (ShanxueViewPager) root.findViewById(R.id.tabpager);
		mTabPager.setOffscreenPageLimit(0);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		LayoutInflater mLi = LayoutInflater.from(getActivity()); 
		// Both pages use the same layout, each with its own list view; view1 is page 0 (external
		// storage) and view2 is page 1 (internal storage).
		View view1 = mLi.inflate(R.layout.app_to_sd_item, null);
		View view2 = mLi.inflate(R.layout.app_to_sd_item, null);
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		
		sdcardTab = (Button) root.findViewById(R.id.np_male);
		phoneTab = (Button) root.findViewById(R.id.np_female);
		// Tab index equals page index: sdcardTab selects page 0 and phoneTab selects page 1.
		sdcardTab.setOnClickListener(new MyOnClickListener(0));
		phoneTab.setOnClickListener(new MyOnClickListener(1));
		
		sdListView=(ListView) view1.findViewById(R.id.listView);
		phoneListView=(ListView) view2.findViewById(R.id.listView);
		// instantiateItem adds the prebuilt view and returns that view as the page key, which lets
		// isViewFromObject compare by identity; destroyItem only detaches the view, so it can be
		// added again later.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager)container).addView(views.get(position));
				mTabPager.setObjectForPosition(views.get(position), position);
				return views.get(position);
			}
		};
		mTabPager.setAdapter(mPagerAdapter);
		
		mTabPager.setTransitionEffect(ShanxueViewPager.TransitionEffect.CubeOut);
		mTabPager.setPageMargin(30);
		
		// The position indexes mlistSdcard directly because adapter2 is built on that same list
		// object, so rows and list entries stay in the same order.
		sdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			
				goApkDetail(mlistSdcard.get(position).getPkgName()); 
				
			}
		});
		
		phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			
				// Same as above, using mlistPhone, the list behind adapter1.
				goApkDetail(mlistPhone.get(position).getPkgName()); 
				
			}
		});
	}

	public void ProcessData() {
		new Thread(new Runnable() {
			public void run() {
				allAppcations = mPackageManager.getInstalledApplications(
						PackageManager.GET_UNINSTALLED_PACKAGES);
				// Sorting by the label from PackageManager puts both lists in label order, because
				// queryFilterAppInfo keeps the iteration order.
				Collections.sort(allAppcations,
						new ApplicationInfo.DisplayNameComparator(
								mPackageManager));
				mHandler.sendEmptyMessage(1);
			}
		}).start();
	}

	/**
	 * Apps with FLAG_SYSTEM are skipped. A non-system app goes to mlistSdcard when
	 * FLAG_EXTERNAL_STORAGE is set; otherwise it goes to mlistPhone only if toSdCardCheck returns
	 * true. An internal app that fails the check appears in neither list. If the size query fails,
	 * the error is printed and the app is still listed.
	 */
	private void queryFilterAppInfo() {
		 mlistPhone = new ArrayList<AppInfo>();
		 mlistSdcard = new ArrayList<AppInfo>();
		for (ApplicationInfo app : allAppcations) {
			// 判断应用程序为系统的则不显示
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				AppInfo appInfo = makeAppInfo(app);
				// 查询并设置应用程序的大小
				try {
					// Fills in the size data on appInfo; getView displays its total.
					Utility.queryPacakgeSize(app.packageName,
							mPackageManager, appInfo);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// 首先判断SDcard上的应用程序
				if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					mlistSdcard.add(appInfo);
				} else {
					// 手机上可移动到SDCard的应用程序
					if (mGetAppLocation
							.toSdCardCheck(app, mPackageManager))
						mlistPhone.add(appInfo);

				}
			}
		}
	}

	/**
	 * 根据flags标记系统应用程序
	 * 
	 * @param flags
	 * @param appInfo
	 */
	public void fillListByFlag(int flags, AppInfo appInfo) {
		// 系统应用程序
		if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			// Only ever sets isSystem to true; when the flag is clear the field keeps its current
			// value.
			appInfo.isSystem = true;
		}
	}

	private AppInfo makeAppInfo(ApplicationInfo applicationInfo) {
		AppInfo appInfo = new AppInfo();
		appInfo.setAppLabel(applicationInfo.loadLabel(mPackageManager).toString());

		appInfo.setAppIcon(Utility.createAppDrawable(SimpleApp.SimpleContext,
				applicationInfo.loadIcon(mPackageManager)));
		appInfo.setPkgName(applicationInfo.packageName);
		return appInfo;
	}

	private String formateFileSize(long size) {
		// Turns a byte count into a short human-readable size string with units.
		return Formatter.formatFileSize(SimpleApp.SimpleContext, size);
	}
	
	public void goApkDetail(String pkgName)
	{
		// FROYO is API level 8. Up to that level, the old settings activity is started by class
		// name with the package in the "pkg" extra; newer levels pass the package as a package:
		// URI.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails"); 
			mIntent.putExtra("pkg", pkgName);
			getActivity().startActivity(mIntent);
		}
		else {
			Uri mUri = Uri.fromParts("package", pkgName, null);
			Intent mIntent =new Intent();
			mIntent.setData(mUri);
			// A class name that starts with a dot is expanded with the package before the slash,
			// giving com.android.settings.applications.InstalledAppDetails.
			mIntent.setComponent(ComponentName.unflattenFromString("com.android.settings/" + ".applications.InstalledAppDetails"));
			getActivity().startActivity(mIntent);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Keeps a reference to the list it is given, so rebuilding mlistPhone or mlistSdcard needs a
	 * new adapter, as message 1 creates.
	 */
	class MyAdapter extends BaseAdapter {
		private List<AppInfo> mList = null;

		public MyAdapter(List<AppInfo> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a row is inflated, and its child views are cached in a ViewHolder
			// tag, only when convertView is null.
			if (convertView == null) {
				convertView = LayoutInflater.from(SimpleApp.SimpleContext)
						.inflate(R.layout.remove_app_list_data, null);
				holder = new ViewHolder();
				holder.appIcon = (ImageView) convertView
						.findViewById(R.id.appIcon);
				holder.appName = (TextView) convertView
						.findViewById(R.id.appName);
				holder.appSize = (TextView) convertView
						.findViewById(R.id.appSize);
				holder.appPlace = (TextView) convertView
						.findViewById(R.id.appLocation);
				holder.selectCb = (CheckBox) convertView
						.findViewById(R.id.appCheck);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppInfo appInfo = (AppInfo) getItem(position);
			holder.appIcon.setImageDrawable(appInfo.getAppIcon());
			holder.appName.setText(appInfo.getAppLabel());
			// The total size goes into the appLocation text view, while the appSize view and the
			// checkbox are hidden on every row.
			holder.appPlace.setText(formateFileSize(appInfo.getTotalsize()));
			holder.appSize.setVisibility(View.GONE);
			holder.selectCb.setVisibility(View.GONE);
			return convertView;
		}

		public class ViewHolder {
			private ImageView appIcon;
			private TextView appName;
			private TextView appSize;
			private TextView appPlace;
			private CheckBox selectCb;
		}
	}
	
	class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
		}
	}
	
	/**
	 * Keeps the tab buttons in step with the current page.
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Highlights the tab for the new page and resets the other tab only if it was the
			// previous page. For example, moving from page 0 to page 1 highlights phoneTab, gives
			// sdcardTab the unselected colour and background because currIndex is 0, and then sets
			// currIndex to 1.
			switch (position) {
			case 0:
				sdcardTab.setTextColor(Color.argb(255, 51, 125, 220));
				sdcardTab.setBackgroundResource(R.drawable.tab_select);
				if (currIndex == 1) {
					phoneTab.setBackgroundResource(R.drawable.tab_unselect);
					phoneTab.setTextColor(Color.argb(255, 90, 90, 90));
				}
				break;
			case 1:
				phoneTab.setTextColor(Color.argb(255, 51, 125, 220));
				phoneTab.setBackgroundResource(R.drawable.tab_select);
				if (currIndex == 0) {
					sdcardTab.setTextColor(Color.argb(255, 90, 90, 90));
					sdcardTab.setBackgroundResource(R.drawable.tab_unselect);
				}
				break;
			}
			currIndex = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	}
}
