/*
 * Provides screen helpers: one hides the soft keyboard for an input field, and two build a loading
 * dialog from the loading_layout resource, the second also showing a message. The dialogs are
 * returned without being shown, so callers must call show and later dismiss on them. Both dialogs
 * use the AlertDialog style and fill the window.
 */
package com.simple.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simple.optimized.R;

public class SurfaceTool {
	public static void dismissSoftInput(EditText editText,Activity mThis){
		InputMethodManager imm = (InputMethodManager)mThis.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open. The field's window token
		// ties the request to that field's window.
		imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); //如果input获取的焦点，隐藏软键盘
	}
	
	 public static Dialog createLoadingDialog(Context context) {
         LayoutInflater inflater = LayoutInflater.from(context);
         View v = inflater.inflate(R.layout.loading_layout, null);
         // The loading_layout container found inside the inflated view becomes the dialog's
         // content.
         LinearLayout layout = (LinearLayout) v.findViewById(R.id.loading_layout);       
         Dialog loadingDialog = new Dialog(context,R.style.AlertDialog);  // 创建自定义样式dialog
         // setCancelable(false) also blocks the Back key, so the dialog closes only when code
         // dismisses it.
         loadingDialog.setCancelable(false);    //设置点击屏幕Dialog不消失
         // FILL_PARENT is the same value as MATCH_PARENT, so the content fills the dialog window.
         loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.FILL_PARENT,
                         LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
         return loadingDialog;

	 }

	 public static Dialog createLoadingDialogMod(Context context,String msg) {
         LayoutInflater inflater = LayoutInflater.from(context);
         View v = inflater.inflate(R.layout.loading_layout, null);
         LinearLayout layout = (LinearLayout) v.findViewById(R.id.loading_layout);       
         // progress_tip is looked up in the same inflated view, so the text set here appears
         // inside the container used as content.
         TextView tipTextView = (TextView)v.findViewById(R.id.progress_tip);
         
         tipTextView.setText(msg);// 设置加载信息
         
         Dialog loadingDialog = new Dialog(context,R.style.AlertDialog);
         loadingDialog.setCancelable(false);
         loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.FILL_PARENT,
                         LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
         return loadingDialog;

	 }
}
