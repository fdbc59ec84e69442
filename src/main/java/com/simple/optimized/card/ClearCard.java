/*
 * Shows a checklist of twelve kinds of history and wipes the checked ones when the clear button is
 * pressed. One row index links a title in clearTitle, an icon in clearIcon, a flag in isCheckedMap
 * and a case in operateData. Row clicks and the select-all box write the flags, and the adapter
 * redraws each checkbox from them. Pressing clear builds the progress dialog first and then runs
 * operateData, which calls one clearing method for each checked index. Call log and SMS rows are
 * deleted through content providers, search suggestions are cleared through
 * SearchRecentSuggestions, and the remaining kinds open another app's settings screen.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.simple.optimized.R;
import com.simple.optimized.SimpleApp;
import com.simple.tools.ShanConstant;
import com.simple.widget.MyProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ClearCard extends Fragment {
	/**
	 * Row labels in display order; each index must match the same index in clearIcon, the key in
	 * isCheckedMap and the case number in operateData.
	 */
	private int[] clearTitle = new int[] { R.string.clear_history_browser_history,
			R.string.clear_history_missedcall,
			R.string.clear_history_incomingcall,
			R.string.clear_history_outgoingcall,
			R.string.clear_history_outgoingsms,
			R.string.clear_history_incomingsms, R.string.clear_history_draftsms,
			R.string.clear_history_missedsms,
			R.string.clear_history_gmailsearch,
			R.string.clear_history_marketsearch,
			R.string.clear_history_youtubesearch,
			R.string.clear_history_quicksearch };

	/**
	 * Row icons, parallel to clearTitle; the adapter reads both with the same position, so the two
	 * arrays need the same length.
	 */
	private int[] clearIcon = new int[] {
			R.drawable.clear_history_icon_browser,
			R.drawable.clear_history_icon_missedcall,
			R.drawable.clear_history_icon_incomingcall,
			R.drawable.clear_history_icon_outgoingcall,
			R.drawable.clear_history_icon_outgoingsms,
			R.drawable.clear_history_icon_incomingsms,
			R.drawable.clear_history_icon_draftsms,
			R.drawable.clear_history_icon_missedsms,
			R.drawable.clear_history_icon_gmailsearch,
			R.drawable.clear_history_icon_marketsearch,
			R.drawable.clear_history_icon_youtubesearch,
			R.drawable.clear_history_icon_quicksearch };

	private Context mContext = null;
	private ListView mListView = null;

	private MyAdapter adapter = null;

	/**
	 * Progress dialog for one clear run; it is built anew by showOperateDialog on each clear click
	 * and must exist before operateData touches it.
	 */
	private MyProgressBar pd = null;

	/**
	 * Checked state per row, keyed by row index 0 to 11; the view's checkboxes are redrawn from
	 * it.
	 */
	private Map<Integer, Boolean> isCheckedMap = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public static ClearCard newInstance() {
		ClearCard fragment = new ClearCard();
		return fragment;
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = SimpleApp.SimpleContext;
		// Every index gets an entry here because getView and operateData unbox the stored Boolean
		// directly, so an absent key would fail.
		isCheckedMap = new HashMap<Integer, Boolean>(clearTitle.length);
		for (int i = 0; i < clearTitle.length; i++) { // 初始情况下为false，表示未被选择
			isCheckedMap.put(i, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.clear_history_main, null);
		initAllView(root);
		return root;
	}

	public void initAllView(View root) {
		TextView titleText = (TextView) root
				.findViewById(R.id.custom_title_label);
		mListView = (ListView) root.findViewById(R.id.appHistoryList);
		titleText.setText(R.string.main_menu_clear);
		Button  btnLeft = (Button) root.findViewById(R.id.custom_title_btn_left);
		Button historyClear = (Button) root.findViewById(R.id.historyClear);
		CheckBox allSelectCheck = (CheckBox) root
				.findViewById(R.id.allSelectCheck);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a broadcast with the action in ShanConstant.SHOUMENU; this fragment does
				// nothing else on that button.
				getActivity().sendBroadcast(new Intent(ShanConstant.SHOUMENU));
			}
		});
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		historyClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order matters: showOperateDialog creates pd, and operateData calls methods
				// on it.
				showOperateDialog();
				operateData();
			}
		});
		allSelectCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Both branches write every row flag; the checked branch stores true
						// through isChecked.
						int total = 0;
						if (isChecked) {
							total = clearTitle.length;
							for (int i = 0; i < total; i++) {
								isCheckedMap.put(i, isChecked);
							}
						} else {
							total = clearTitle.length;
							for (int i = 0; i < total; i++) {
								isCheckedMap.put(i, false);
							}
						}
						mListView.requestLayout();
						// Makes the list call getView again for visible rows, which copy the new
						// flags into the checkboxes.
						adapter.notifyDataSetChanged();
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long itemId) {
				// The row's checkbox and the map are flipped together so the view and the state
				// agree until the adapter next redraws the row from the map.
				CheckBox cBox = (CheckBox) view.findViewById(R.id.historyCheck);
				if (cBox.isChecked()) {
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
	 * Total size in bytes of the data partition, or 0 when no directory is returned.
	 */
	public static long getEnvironmentSize() {
		File mFile = Environment.getDataDirectory();
		long size = 0; // 定义一个long类型结果
		if (mFile != null) {
			StatFs mStatFs = new StatFs(mFile.getPath());
			// Both factors are cast to long before multiplying; for example 1,000,000 blocks of
			// 4096 bytes is 4,096,000,000, which is past the int maximum of about 2,147,000,000.
			size = (long) mStatFs.getBlockCount() * (long) mStatFs.getBlockSize(); // 计算大小
		}
		return size;
	}

	/**
	 * 全部删除
	 * 
	 */
	public void allClear() {
		// Runs the first nine clearing steps in table order without the progress dialog and
		// without reading the checked flags; it calls none of the three steps that open other
		// apps.
		browserClear();
		missedCallClear();
		incomingCallClear();
		outgoingCallClear();
		outgoingSmsClear();
		incomingSmsClear();
		draftSmsClear();
		missedSmsClear();
		gmailsearchClear();
	}

	public void operateData() {
		// Walks the indexes in table order and acts only on the checked ones. Each case sets the
		// dialog text and an increasing progress value before it runs its clearing step.
		for (int i = 0; i < isCheckedMap.size(); i++) {
			if (isCheckedMap.get(i)) {
				switch (i) {
				case 0:
					pd.setMsgText(clearTitle[0]);
					pd.setPro(8);
					browserClear();
					break;
				case 1:
					pd.setMsgText(clearTitle[1]);
					pd.setPro(17);
					missedCallClear();
					break;
				case 2:
					pd.setPro(25);
					pd.setMsgText(clearTitle[2]);
					incomingCallClear();
					break;
				case 3:
					pd.setPro(34);
					pd.setMsgText(clearTitle[3]);
					outgoingCallClear();
					break;
				case 4:
					pd.setPro(42);
					pd.setMsgText(clearTitle[4]);
					outgoingSmsClear();
					break;
				case 5:
					pd.setPro(51);
					pd.setMsgText(clearTitle[5]);
					incomingSmsClear();
					break;
				case 6:
					pd.setPro(58);
					pd.setMsgText(clearTitle[6]);
					draftSmsClear();
					break;
				case 7:
					pd.setPro(67);
					pd.setMsgText(clearTitle[7]);
					missedSmsClear();
					break;
				case 8:
					pd.setPro(75);
					pd.setMsgText(clearTitle[8]);
					gmailsearchClear();
					break;
				case 9:
					pd.setPro(84);
					pd.setMsgText(clearTitle[9]);
					marketHistoryClear();
					break;
				case 10:
					pd.setPro(92);
					pd.setMsgText(clearTitle[10]);
					youTubeHistoryClear();
					break;
				case 11:
					pd.setPro(100);
					pd.setMsgText(clearTitle[11]);
					quickSearchHistoryClear();
					break;
				}
			}
		}
		// Puts the bar at 100 whatever was checked; with only rows 1 and 4 checked the bar shows
		// 17, then 42, then 100.
		pd.setPro(100);
	}

	public  void showOperateDialog() {
		// Built on the hosting activity, unlike the clearing steps, which use mContext.
		pd = new MyProgressBar(getActivity());
		pd.setMsgText(clearTitle[0]);
		pd.setMaxPro(100);
		pd.showDialog();
	}

	public void browserClear() {
		Browser.clearHistory(SimpleApp.SimpleContext.getContentResolver());
	}

	public void draftSmsClear() {
		Uri mUri = Uri.parse("content://sms");
		// A single delete removes every SMS row whose TYPE column is 3, the draft type in the
		// platform's SMS tables.
		mContext.getContentResolver().delete(mUri, "TYPE='3'", null);
	}

	public void gmailsearchClear() {
		// The authority and mode must match the ones the target provider registered for
		// clearHistory to reach its stored suggestions.
		SearchRecentSuggestions mSearchRecentSuggestions = new SearchRecentSuggestions(
				mContext, "com.google.android.gmail.SuggestionProvider",
				SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		mSearchRecentSuggestions.clearHistory();
	}

	public void incomingCallClear() {
		ContentResolver mContentResolver = mContext.getContentResolver();
		// Selects call log rows with type 1, the platform's incoming call type.
		Cursor cursor = mContentResolver.query(CallLog.Calls.CONTENT_URI, null,
				"type=1", null, null);
		// Each matched row is deleted on its own by its _id, so every delete touches exactly one
		// row; the cursor is closed once the loop ends.
		while (cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String selection = "_id=" + id;
			mContentResolver.delete(CallLog.Calls.CONTENT_URI, selection, null);
		}
		cursor.close();
	}

	public void incomingSmsClear() {
		// Any exception from the delete is printed and swallowed, so the steps that follow it in
		// operateData still run.
		try {
			Uri mUri = Uri.parse("content://sms");
			// Removes SMS rows of TYPE 1, the platform's inbox type.
			mContext.getContentResolver().delete(mUri, "TYPE='1'", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void missedCallClear() {
		ContentResolver mContentResolver = mContext.getContentResolver();
		// Same per-row deletion as incomingCallClear, here for type 3, the missed call type.
		Cursor mCursor = mContentResolver.query(CallLog.Calls.CONTENT_URI, null,
				"type=3", null, null);
		while (mCursor.moveToNext()) {
			long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			String selection = "_id=" + id;
			mContentResolver.delete(CallLog.Calls.CONTENT_URI, selection, null);
		}
		mCursor.close();
	}

	public void outgoingCallClear() {
		ContentResolver mContentResolver = mContext.getContentResolver();
		// Same per-row deletion for type 2, the outgoing call type.
		Cursor mCursor = mContentResolver.query(CallLog.Calls.CONTENT_URI, null,
				"type=2", null, null);
		while (mCursor.moveToNext()) {
			long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			String selection = "_id=" + id;
			mContentResolver.delete(CallLog.Calls.CONTENT_URI, selection, null);
		}
		mCursor.close();
	}

	public void outgoingSmsClear() {
		Uri mUri = Uri.parse("content://sms");
		// Removes SMS rows of TYPE 2, the platform's sent type.
		mContext.getContentResolver().delete(mUri, "TYPE='2'", null);
	}

	public void marketHistoryClear() {
		boolean mFlg = true;
		PackageManager mPackageManager = mContext.getPackageManager();
		// When the package is not installed the user only sees a toast; the code below still runs.
		if (!hasApplication(mPackageManager, "com.android.vending" )) {
			Toast.makeText(mContext,
					mContext.getString(R.string.clear_history_marketsearch)
							+ "\n Could not be found", Toast.LENGTH_SHORT)
					.show();
		}

		if (!mFlg) {
			
				if(hasAppActivity(mPackageManager, "com.android.vending","com.android.vending.AssetBrowserActivity")){
					Intent mIntent1 = new Intent();
					mIntent1.setClassName("com.android.vending",
							"com.android.vending.AssetBrowserActivity");
					mContext.startActivity(mIntent1);
				}
		
		}

		// The settings screen opens only if the package manager can resolve that activity, so a
		// missing class gives no exception here.
		if (hasAppActivity(mPackageManager, "com.android.vending","com.google.android.finsky.activities.SettingsActivity")) {
			Intent mIntent2 = new Intent();
			mIntent2.setClassName("com.android.vending",
					"com.google.android.finsky.activities.SettingsActivity");
			// Starting an activity from a context that is not an activity needs the new task flag.
			mIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntent2);
		}
	}

	public void missedSmsClear() {
		Uri mUri = Uri.parse("content://sms");
		// Removes SMS rows whose TYPE is 5 in one delete; this backs the row titled
		// clear_history_missedsms.
		mContext.getContentResolver().delete(mUri, "TYPE='5'", null);
	}

	public void quickSearchHistoryClear() {
		try {
			// startActivity throws when the named class cannot be resolved, and that exception is
			// what moves control on to the fallback activity.
			Intent mIntent1 = new Intent();
			mIntent1.setClassName(
					"com.google.android.googlequicksearchbox",
					"com.google.android.googlequicksearchbox.preferences.SearchSettingsActivityChooser");
			mIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntent1);
		} catch (Exception e) {
			try {
				Intent mIntent2 = new Intent();
				mIntent2.setClassName("com.google.android.googlequicksearchbox",
						"com.google.android.googlequicksearchbox.SearchActivity");
				mIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(mIntent2);
			} catch (Exception e1) {
				// Reached only when both explicit activities fail to start.
				Toast.makeText(mContext,
						mContext.getString(R.string.clear_history_quicksearch)
								+ "\n Could not be found", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void youTubeHistoryClear() {
		boolean isOk = true;
		// Two settings class names are tried in turn. If both fail, a third is tried, and if that
		// fails too a toast says YouTube could not be found.
		try {
			Intent mIntent1 = new Intent(Intent.ACTION_VIEW);
			mIntent1.setClassName("com.google.android.youtube",
					"com.google.android.youtube.app.froyo.phone.SettingsActivity");
			mIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntent1);
		} catch (Exception e) {
			try {
				Intent mIntent3 = new Intent(Intent.ACTION_VIEW);
				mIntent3.setClassName("com.google.android.youtube",
						"com.google.android.youtube.SettingsActivity");
				mIntent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(mIntent3);
			}catch(Exception e3){
				e3.printStackTrace();
				isOk = false;
			}
		}
		// isOk turns false only after the first two attempts have both thrown, so the third
		// attempt runs only in that case.
		if (!isOk) {
			try {
				Intent mIntent2 = new Intent(Intent.ACTION_VIEW);
				mIntent2.setClassName("com.google.android.youtube",
						"com.google.android.youtube.app.honeycomb.SettingsActivity");
				mIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(mIntent2);
			} catch (Exception e2) {
				Toast.makeText(mContext,
						mContext.getString(R.string.clear_history_youtubesearch)
								+ "\n Could not be found", Toast.LENGTH_LONG)
						.show();
			}

		}

	}
	
	
	/**
	 * The check asks the package manager for the activity without starting it. It returns true if
	 * the lookup did not throw and false otherwise.
	 */
	private boolean hasAppActivity(PackageManager packageManager,
			  String packageName, String className){
			boolean flag = true;
			try{
				packageManager.getActivityInfo(new ComponentName(packageName, className), 0);
				flag = true;
			}catch(Exception e){
				e.printStackTrace();
				flag = false;
			}
			return flag;
}
	
	private boolean hasApplication(PackageManager packageManager,
			String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed, which
		// gives false. A non-null result gives true.
		PackageInfo mPackageInfo = null;
		boolean flag = false;
		try {
			mPackageInfo = packageManager.getPackageInfo(packageName,
					0);
			if (mPackageInfo != null) {
				flag = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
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
	 * Presents one row per clearTitle entry and reads each row's checkbox state from isCheckedMap.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return clearTitle.length;
		}

		@Override
		public Object getItem(int position) {
			// The item is just the row index, which is also the key used in isCheckedMap.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the views cached in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.clear_history_list_data, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.historyIcon);
				holder.title = (TextView) convertView
						.findViewById(R.id.historyName);
				holder.selectCb = (CheckBox) convertView
						.findViewById(R.id.historyCheck);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon.setImageResource(clearIcon[position]);
			holder.title.setText(clearTitle[position]);
			// The checkbox is set in both branches, so a recycled row never keeps the state of the
			// row it showed before.
			if (isCheckedMap.get(position)) {
				holder.selectCb.setChecked(true);
			} else {
				holder.selectCb.setChecked(false);
			}

			return convertView;
		}

		/**
		 * Holds a row's three child views so getView can reach them without searching the layout
		 * again.
		 */
		public class ViewHolder {
			private ImageView icon;

			private TextView title;

			private CheckBox selectCb;
		}
	}
}
