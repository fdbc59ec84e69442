/*
 * Lists the running processes from ProcessUtil, each with a checkbox; the kill button calls
 * killBackgroundProcesses for every checked one, then shows free and recovered memory and reloads.
 * Check state lives in isCheckedMap, not in the row views, because rows are recycled; the
 * select-all box, row taps and getView all read or write it by position. loadProcess must run
 * after the adapter exists, which onCreateView ensures.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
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

import com.androidlord.optimizationbox.managesystem.bean.BasicProcessBean;
import com.simple.optimized.R;
import com.simple.simpletool.ProcessUtil;
import com.simple.widget.ClearDataToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程管理: the running processes, to check and kill.
 */
@SuppressLint("UseSparseArrays")
public class KillProCard extends Fragment {
	private List<BasicProcessBean> mProcessList = new ArrayList<BasicProcessBean>();
	/** Keys are list positions, rebuilt on every load. */
	private Map<Integer, Boolean> isCheckedMap = new HashMap<Integer, Boolean>();
	private ListView mListView;
	private CheckBox allSelectCheck;
	private MyAdapter adapter;
	private ActivityManager activityManager;

	public static KillProCard newInstance() {
		return new KillProCard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched once in onCreate, before any view exists, because killProcess and getAvailMemory
		// both use it.
		activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.kill_app_main, null);
		mListView = (ListView) root.findViewById(R.id.kill_list);
		allSelectCheck = (CheckBox) root.findViewById(R.id.allSelectCheck);
		Button killButton = (Button) root.findViewById(R.id.onekey_kills);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);

		killButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				killProcess();
			}
		});
		allSelectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Marks every current position, then redraws so the visible boxes follow the map.
				for (int i = 0; i < mProcessList.size(); i++) {
					isCheckedMap.put(i, checked);
				}
				adapter.notifyDataSetChanged();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's own box is flipped first and its new state copied into the map, so the
				// view and the map agree for that position.
				CheckBox cBox = (CheckBox) view.findViewById(R.id.check);
				cBox.setChecked(!cBox.isChecked());
				isCheckedMap.put(position, cBox.isChecked());
			}
		});
		loadProcess();
		return root;
	}

	/** Lists the running processes, all unchecked. */
	private void loadProcess() {
		mProcessList = new ProcessUtil(getActivity()).getbasicprocess();
		isCheckedMap.clear();
		// Every position from 0 to size-1 needs an entry: getView and killProcess unbox the value,
		// and a missing key would throw NullPointerException.
		for (int i = 0; i < mProcessList.size(); i++) {
			isCheckedMap.put(i, false);
		}
		adapter.notifyDataSetChanged();
	}

	/** Kills each checked process, tells what it freed, and lists the processes again. */
	private void killProcess() {
		// Available memory is read before and after the kills; for example, 500 MB before and 620
		// MB after reports 620 MB free and 120 MB recovered.
		long before = getAvailMemory();
		int killed = 0;
		for (int i = 0; i < mProcessList.size(); i++) {
			if (isCheckedMap.get(i)) {
				activityManager.killBackgroundProcesses(mProcessList.get(i).getProcessname());
				killed++;
			}
		}
		long after = getAvailMemory();
		// The third line formats the first clear_set string with the number of checked processes.
		ClearDataToast.makeText(getActivity(),
				getString(R.string.memory_free, SystemCard.convertStorage(after)),
				getString(R.string.memory_recovered, SystemCard.convertStorage(after - before)),
				String.format(getResources().getStringArray(R.array.clear_set)[0], killed)).show();
		// When select-all was checked, unchecking it lets its listener clear the old positions;
		// loadProcess then rebuilds the map for the new list either way.
		allSelectCheck.setChecked(false);
		loadProcess();
	}

	private long getAvailMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);
		return info.availMem;
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mProcessList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProcessList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows inflate with no parent and are reused; every field, including the checkbox,
				// is set on each call so a recycled row never shows another process's state.
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.manage_system_process_manager_item, null);
			}
			BasicProcessBean bean = mProcessList.get(position);
			((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(bean.getIcon());
			((TextView) convertView.findViewById(R.id.applicationname)).setText(bean.getApplicationname());
			((CheckBox) convertView.findViewById(R.id.check)).setChecked(isCheckedMap.get(position));
			return convertView;
		}
	}
}
