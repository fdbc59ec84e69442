/*
 * Wraps a Dialog that shows a message and a determinate progress bar. The constructor inflates the
 * layout through initDialog and hooks cancel to dismiss. After that, setMsgText, setMaxPro and
 * setPro drive the contents. Reaching a progress of 100 dismisses the dialog 300 ms later through
 * mHandler.
 */
package com.simple.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.simple.optimized.R;

@SuppressLint("HandlerLeak")
public class MyProgressBar {
	private Dialog dialog;
	private TextView msgText;
	private Context context;
	private ProgressBar pro1;
	/**
	 * Any message closes the dialog. setPro sends one when progress reaches 100.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			colseDialog();
			super.handleMessage(msg);
		}
	};
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		
		// Back key or outside touch dismisses the dialog.
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	public MyProgressBar(Context context) {
		this.context = context;
		dialog = new Dialog(context, R.style.AlertDialog);
		dialog.setOnCancelListener(onCancelListener);
		initDialog();
	}

	@SuppressLint("InflateParams")
	public void initDialog() {
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.myprogressbar, null);
		dialog.setContentView(view);
		msgText = (TextView) view.findViewById(R.id.message);
		// Found through the dialog, which works only after setContentView has installed the
		// inflated view.
		pro1 = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		pro1.setIndeterminate(false);
	}

	public void setMsgText(int id) {
		msgText.setText(id);
	}

	public void setMaxPro(int max) {
		pro1.setMax(max);
	}

	public void setPro(int pro) {
		pro1.setProgress(pro);
		// Only exactly 100 starts the close, whatever maximum setMaxPro set.
		if (pro == 100) {
			mHandler.sendEmptyMessageDelayed(0, 300);
		}
	}

	public void showDialog() {
		dialog.show();
	}

	public void colseDialog() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
