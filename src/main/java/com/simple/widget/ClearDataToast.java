/*
 * Builds a toast from a custom layout that shows three caller-supplied strings: free memory,
 * recovered memory and killed apps. The view is at least the screen's width wide and sits near the
 * bottom.
 */
package com.simple.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.simple.optimized.R;

@SuppressWarnings("deprecation")
public class ClearDataToast extends Toast {

	public ClearDataToast(Context context) {
		super(context);
	}

	@Override
	public void show() {
		super.show();
	}
	
	/**
	 * 显示清理信息的简单格式toast
	 * @param context 上下文
	 * @param Memoryfree 显示在memory_free中的文字
	 * @param recovered 显示在memory_recovered中的文字
	 * @param killed 显示在listappkill中的文字
	 * @return 构造好的toast
	 */
	public static ClearDataToast makeText(Context context, String Memoryfree, String recovered,
			String killed) {

		ClearDataToast result = new ClearDataToast(context);
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		View v = inflate.inflate(R.layout.toast_custom_layout, null);
		// Makes the toast at least the full display width in pixels.
		v.setMinimumWidth(dm.widthPixels);

		TextView tvFree = (TextView) v.findViewById(R.id.memory_free);
		TextView tvRecover = (TextView) v.findViewById(R.id.memory_recovered);
		TextView tvKilled = (TextView) v.findViewById(R.id.listappkill);

		tvFree.setText(Memoryfree);
		tvRecover.setText(recovered);
		tvKilled.setText(killed);
		result.setView(v);
		// Duration is passed straight through as 600 rather than as one of Toast's length
		// constants.
		result.setDuration(600);
		// Offset is 75 dp turned into pixels: density 2 gives 150 px above the bottom.
		result.setGravity(Gravity.BOTTOM, 0, (int) (75 * dm.density));

		return result;
	}

}
