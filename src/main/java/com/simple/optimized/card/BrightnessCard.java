/*
 * Lets the user change the screen brightness and the automatic brightness mode. Moving the seek
 * bar applies a clamped value at once through LightUtil, and OK saves that value. Cancel restores
 * the auto mode and the brightness that were read when the card was created. The checkbox turns
 * auto brightness on or off and mirrors the choice into PrefTool.
 */
package com.simple.optimized.card;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.simple.optimized.R;
import com.simple.tools.LightUtil;
import com.simple.tools.PrefTool;
import com.simple.tools.ShanConstant;

public class BrightnessCard extends Fragment{
	private TextView nowBrightText;
	private SeekBar seekBright;					//亮度调节条
	private Button btnOk,btnCancel;				//取消确定按钮
	private CheckBox dynaBrightness;			//自动调节亮度

	/**
	 * This is the last value applied from the seek bar, and it is what OK saves.
	 */
	private int nowBrightProgress = 10;
	/**
	 * It is captured in onCreate, before any change from this screen, so Cancel can restore it.
	 */
	private int oldBrightProgress = 0;
	/**
	 * Holds the system auto-brightness mode as read when the view was built; Cancel returns to it.
	 */
	private boolean remAutoBr = true;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oldBrightProgress = LightUtil.getScreenBrightness(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myMainView = inflater.inflate(R.layout.brightness_setting_main, null);
		initAllView(myMainView);
		return myMainView;
	}
	
	
	/*****************************************初始各View及预置数据****************************************/
	public void initAllView(View myMainView){
		TextView titleText = (TextView)myMainView.findViewById(R.id.custom_title_label);
		nowBrightText = (TextView)myMainView.findViewById(R.id.nowBrightness);
		seekBright = (SeekBar)myMainView.findViewById(R.id.bright_alpha);
		
		btnOk = (Button)myMainView.findViewById(R.id.settingOk);
		btnCancel = (Button)myMainView.findViewById(R.id.settingCancel);
		
		dynaBrightness = (CheckBox)myMainView.findViewById(R.id.dynaBrightness);
		Button btnLeft = (Button) myMainView.findViewById(R.id.custom_title_btn_left);
		titleText.setText(R.string.main_menu_brightness);
		
		/**确定：保存新的亮度*/
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**将新的亮度值保存*/
				LightUtil.saveBrightness(
						getActivity().getContentResolver(), nowBrightProgress);
			}
		});
		/**把设置改为原设置*/
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**如果原来是自动调节*/
				if(remAutoBr){
					LightUtil.startAutoBrightness(getActivity());
					PrefTool.setAutoBrightness(BrightnessCard.this.getActivity(), true);
				}else{
					LightUtil.stopAutoBrightness(getActivity());
					PrefTool.setAutoBrightness(BrightnessCard.this.getActivity(), false);
				}
				/**seekbar置原亮度值*/
				seekBright.setProgress(oldBrightProgress);
				/**并把原亮度值设置到系统*/
				LightUtil.setBrightness(getActivity(), oldBrightProgress);
			}
		});	
			
		
		/*****************************************SeekBar的值********************************************/
		nowBrightProgress =LightUtil.getScreenBrightness(getActivity());		
		seekBright.setMax(255);
		seekBright.setProgress(nowBrightProgress);
		nowBrightText.setText(String.format(
				getResources().getString(R.string.brightness_now),nowBrightProgress));
		
		seekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Values below 10 are raised to 10, so dragging to 3 sets brightness 10 while the
				// thumb stays at 3.
				progress = progress > 10 ? progress : 10;
				nowBrightProgress = progress;
				/**设置屏幕亮度通过调用函数实现*/
				LightUtil.setBrightness(getActivity(), progress);
				
				nowBrightText.setText(String.format(
						getResources().getString(R.string.brightness_now),nowBrightProgress));
			}
		});
		
		btnLeft.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				getActivity().sendBroadcast(new Intent(ShanConstant.SHOUMENU));
			}
		});
		

		// This listener is attached before setChecked below. If the stored mode differs from the
		// checkbox's initial state, the listener fires and re-applies the mode.
		dynaBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButtom, boolean isChecked) {
				if(isChecked){
					LightUtil.startAutoBrightness(getActivity());
					PrefTool.setAutoBrightness(BrightnessCard.this.getActivity(), true);
				}else{
					LightUtil.stopAutoBrightness(getActivity());
					PrefTool.setAutoBrightness(BrightnessCard.this.getActivity(), false);
				}
			}
		});

		/**在一开始的时候自动调节是开启还是关闭*/
		remAutoBr = LightUtil.isAutoBrightness(getActivity().getContentResolver());	
		dynaBrightness.setChecked(remAutoBr);
		// The preference is written here as well, because setChecked does not fire the listener
		// when the state does not change.
		if(remAutoBr){
			PrefTool.setAutoBrightness(BrightnessCard.this.getActivity(), true);
		}else{
			PrefTool.setAutoBrightness(BrightnessCard.this.getActivity(), false);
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
}
