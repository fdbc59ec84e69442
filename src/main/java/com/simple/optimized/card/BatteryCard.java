/*
 * Shows the device's battery state and opens battery-related screens. onCreate registers a
 * receiver for ACTION_BATTERY_CHANGED, and each broadcast copies its extras into the fields below
 * and posts message 1 to mHandler. The handler then calls getBattery, which writes those fields
 * into the views found by initAllView. Charge and remaining times are rough estimates built from
 * the level percent. The class also has two static helpers that change the system master sync
 * setting, one of them through reflection.
 */
package com.simple.optimized.card;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.simple.optimized.BatteryMore;
import com.simple.optimized.R;
import com.simple.tools.ShanConstant;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("HandlerLeak")
public class BatteryCard extends Fragment{
	/**
	 * batteryIcon1 shows the level icon inside remainLayout, and batteryIcon2 shows the plug-type
	 * icon inside chargLayout.
	 */
	private ImageView batteryIcon1,batteryIcon2;
	private BroadcastReceiver  batteryReceiver;
	/**
	 * All these fields stay 0 (technology stays empty) until the first broadcast arrives, and the
	 * receiver overwrites all of them except batteryLevel on each broadcast.
	 */
	private int batteryLevel = 0; // 电池电量 0-100
	/**
	 * This is the unscaled EXTRA_LEVEL value. It is shown with a percent sign and feeds the
	 * charge-time formula, while batteryLevel picks the icon and the remaining time.
	 */
	private int rawlevel = 0;
	private int plugged = 0; // 用电池还是充电器
	private int health = 0; // 电池健康程度
	private int status = 0; // 电池状态
	private int voltage = 0; //电压,0.001V
	private int temperature = 0;//温度，0.1摄氏度
	private String technology = ""; //电池技术工艺
	

	private Button btnOk,btnUsage;
	//充电或剩余时间，电池图标，电池剩余，电池类型，时间，温度
	private TextView battertLeftTime,batteryChargeOrLeftTime,batteryTypeText,batteryTemperatureText,batteryVoltageText,batteryHealthText;
	private TextView batteryShowTxt1,batteryShowTxt2;
	private FrameLayout chargLayout,remainLayout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//注册广播
		batteryReceiver = new BatteryReceiver();
		IntentFilter batteryFilter = new IntentFilter();   
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);  
	
		getActivity().registerReceiver(batteryReceiver, batteryFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myMainView = inflater.inflate(R.layout.battery_main1, null);
		initAllView(myMainView);
		return myMainView;
	}
	
	/*****************************************初始各View及预置数据****************************************/
	public void initAllView(View myMainView){
		TextView titleText = (TextView)myMainView.findViewById(R.id.custom_title_label);
		titleText.setText(R.string.main_menu_battery);
		
		
		Button btnLeft = (Button) myMainView.findViewById(R.id.custom_title_btn_left);
		Button btnRight = (Button) myMainView.findViewById(R.id.custom_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		
		//电池充电布局，和剩余布局
		chargLayout = (FrameLayout)myMainView.findViewById(R.id.battery_charging_img);
		remainLayout = (FrameLayout)myMainView.findViewById(R.id.battery_remaing_img);
		
		//电池图标、文字1、2
		batteryIcon1 = (ImageView)myMainView.findViewById(R.id.battery_icon1);
		batteryIcon2 = (ImageView)myMainView.findViewById(R.id.battery_icon2);
		batteryShowTxt1 = (TextView)myMainView.findViewById(R.id.battery_show_txt1);
		batteryShowTxt2 = (TextView)myMainView.findViewById(R.id.battery_show_txt2);
		//剩余时间、类型、状态、温度
		battertLeftTime = (TextView)myMainView.findViewById(R.id.ba_left_time);
		batteryChargeOrLeftTime = (TextView)myMainView.findViewById(R.id.left_or_charging_time);
		batteryHealthText = (TextView)myMainView.findViewById(R.id.batteryHealthText);
		batteryVoltageText = (TextView)myMainView.findViewById(R.id.batteryVoltageText);
		batteryTemperatureText = (TextView)myMainView.findViewById(R.id.batteryTemperatureText);
		batteryTypeText = (TextView)myMainView.findViewById(R.id.batteryTypeText);
		//确定、查看详情
		btnOk = (Button) myMainView.findViewById(R.id.settingOk);
		btnUsage = (Button) myMainView.findViewById(R.id.settingUsage);

		btnOk.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {}
		});
		//查看耗电详情
		btnUsage.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				seeSystemBattery();
			}
		});
		//显示菜单
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left title button does not act directly; it sends the ShanConstant.SHOUMENU
				// broadcast for any listening receiver.
				getActivity().sendBroadcast(new Intent(ShanConstant.SHOUMENU));
			}
		});
		//电池更多信息
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), BatteryMore.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	/**************************************获取电池状态***************************************/
	public void getBattery(){
		
		// Voltage arrives in millivolts and temperature in tenths of a degree, so 4200 shows as
		// 4.2V and 315 as 31.5℃.
		batteryVoltageText.setText(voltage / 1000.0F + "V");
		
		batteryTemperatureText.setText(temperature / 10.0F + "℃");
		
		// If the broadcast has no "technology" extra, the field is null and shows as "null" here.
		batteryTypeText.setText(technology + getResources().getString(R.string.dianci_str));
		
		
		batteryShowTxt1.setText(rawlevel + "%");
		//判断电池健康
		if(health == BatteryManager.BATTERY_HEALTH_GOOD){
			batteryHealthText.setText(R.string.health_good);
		}else if(health == BatteryManager.BATTERY_HEALTH_DEAD){
			batteryHealthText.setText(R.string.health_dead);
		}else if(health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE){
			batteryHealthText.setText(R.string.health_over_voltage);
		}else if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT){
			batteryHealthText.setText(R.string.health_overheat);
		}else if(health == BatteryManager.BATTERY_HEALTH_UNKNOWN  ){
			batteryHealthText.setText(R.string.health_unknow);
		}
		//判断充电显示
		switch(status){
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			batteryChargeOrLeftTime.setText(R.string.status_unknow);
			battertLeftTime.setText(R.string.status_unknow);
			break;
			
		case BatteryManager.BATTERY_STATUS_CHARGING:
			String chargeTime = "";
			chargLayout.setVisibility(View.VISIBLE);
			remainLayout.setVisibility(View.GONE);
			batteryChargeOrLeftTime.setText(R.string.battery_charging_time);
			
			// The background is cleared so that only the plug image set below is drawn.
			batteryIcon2.setBackgroundResource(android.R.color.transparent);
			// For rawlevel 40 the numerator is 1800 - 720 = 1080, giving 1.08h on AC, 2.16h on USB
			// and 4.32h wireless. Any other plug type leaves chargeTime empty.
			if(plugged == BatteryManager.BATTERY_PLUGGED_AC){
				batteryIcon2.setImageResource(R.drawable.ac_pluged);
				batteryShowTxt2.setText(R.string.plugged_ac_label);
				chargeTime = (30*60-rawlevel*30*60*0.01) / 1000.0 + "h";
			}else if (plugged == BatteryManager.BATTERY_PLUGGED_USB){
				batteryIcon2.setImageResource(R.drawable.usb_pluged);
				batteryShowTxt2.setText(R.string.plugged_usb_label);
				chargeTime = (30*60-rawlevel*30*60*0.01) / 500.0 + "h";
			}else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS){
				batteryIcon2.setImageResource(R.drawable.usb_pluged);
				batteryShowTxt2.setText(R.string.plugged_wirless_label);
				chargeTime = (30*60-rawlevel*30*60*0.01) / 250.0 + "h";
			}
			
			battertLeftTime.setText(chargeTime);
			break;
			
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			chargLayout.setVisibility(View.GONE);
			remainLayout.setVisibility(View.VISIBLE);

			batteryChargeOrLeftTime.setText(R.string.battery_left_time);
			
			// Levels below 10 set no icon, so batteryIcon1 keeps its earlier image. For example, a
			// batteryLevel of 47 falls to battery_004.
			if(batteryLevel>=95){
				batteryIcon1.setImageResource(R.drawable.battery_010);
			}else if(batteryLevel>=90){
				batteryIcon1.setImageResource(R.drawable.battery_009);
			}else if(batteryLevel>=80){
				batteryIcon1.setImageResource(R.drawable.battery_008);
			}else if(batteryLevel>=70){
				batteryIcon1.setImageResource(R.drawable.battery_007);
			}else if(batteryLevel>=60){
				batteryIcon1.setImageResource(R.drawable.battery_006);
			}else if(batteryLevel>=50){
				batteryIcon1.setImageResource(R.drawable.battery_005);
			}else if(batteryLevel>=40){
				batteryIcon1.setImageResource(R.drawable.battery_004);
			}else if(batteryLevel>=30){
				batteryIcon1.setImageResource(R.drawable.battery_003);
			}else if(batteryLevel>=20){
				batteryIcon1.setImageResource(R.drawable.battery_002);
			}else if(batteryLevel>=10){
				batteryIcon1.setImageResource(R.drawable.battery_001);
			}
			
			// The estimate scales the full-battery time from receiveTime() by the level percent.
			// returnTime() then shows it as hours and minutes.
			battertLeftTime.setText(returnTime((long)(receiveTime() * 0.01 * batteryLevel)));
			break;
		
		case BatteryManager.BATTERY_STATUS_FULL:
			chargLayout.setVisibility(View.GONE);
			remainLayout.setVisibility(View.VISIBLE);
			batteryIcon1.setImageResource(R.drawable.battery_010);
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * The handler is built with the fragment on the main thread, so getBattery touches the views
	 * on that thread. Only message 1 triggers an update, and any other code is ignored.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getBattery();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**************************************获取电池信息的广播接收**********************************************/
   public class BatteryReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every missing extra defaults to -1; only the technology extra becomes null instead.
			rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); 
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1); 
            //状态
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1); 
            //健康
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1); 
            //插电
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            //电池平均电压
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1); 
            //电池温度
        	temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            //技术
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // The guard avoids a division by zero. Without a valid scale, batteryLevel keeps its
            // previous value. Integer division truncates, so rawlevel 150 with scale 200 gives 75.
            if(rawlevel >= 0 && scale > 0){  
            	batteryLevel = (rawlevel * 100) / scale;
            }
			// The view update is posted to mHandler rather than done inside onReceive.
			mHandler.sendEmptyMessage(1);
		}
   }
   
   //固定时刻的毫秒值，用于估算剩余时间
   // 13:26:08 on 1 January 1970 UTC, so the value is the 13 h 26 min 8 s a full battery lasts.
   public long receiveTime(){
	  // Every field down to the millisecond is set, so the current time from getInstance has no
	  // effect. The result is always 48,368,000 ms (13 × 3600 + 26 × 60 + 8 = 48,368 s).
	  Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	  cal.set(Calendar.YEAR, 1970);
	  cal.set(Calendar.MONTH, 0);
	  cal.set(Calendar.DAY_OF_MONTH, 1);
	  cal.set(Calendar.HOUR_OF_DAY, 13);
	  cal.set(Calendar.MINUTE, 26);
	  cal.set(Calendar.SECOND, 8);
	  cal.set(Calendar.MILLISECOND, 0);
      long timeReturn = cal.getTimeInMillis();
	  return timeReturn;
   }
   
   //时间转换为 小时H分钟min
   public String returnTime(long millis){
	  // The millisecond count is read as a UTC time of day, so only durations under 24 h come out
	  // right, and seconds are dropped. For batteryLevel 50, 48,368,000 × 0.5 = 24,184,000 ms,
	  // which is 6 h 43 min 4 s and shows as "6H43min".
	  Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));  
      cal.setTimeInMillis(millis);
      int hours = cal.get(Calendar.HOUR_OF_DAY);  
      int minutes = cal.get(Calendar.MINUTE); 
       
      return hours + "H" + minutes + "min";
   }

	//查看系统耗电详情
	public void seeSystemBattery(){		
		// First it tries the settings battery history screen by its explicit class name. If
		// startActivity throws, it falls back to the ACTION_POWER_USAGE_SUMMARY intent. A second
		// failure is only printed.
		try{
			Intent mIntent = new Intent(Intent.ACTION_MAIN);
			mIntent.setClassName("com.android.settings",// 这是特殊的包路径
	            			"com.android.settings.battery_history.BatteryHistory");
			startActivity(mIntent);	
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}catch(Exception e){
			try {
				Intent intentBatteryUsage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
			    startActivity(intentBatteryUsage);
			    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} 
	}
	
    private static boolean setMasterSyncAutomatically(boolean sync){
	       boolean flag = false;
	       try{
	    	  // The method is looked up by reflection and invoked with a null receiver, i.e. as a
	    	  // static method. The helper returns true only if the invoke succeeded, and any
	    	  // exception yields false.
	    	  Method method = ContentResolver.class.getMethod("setMasterSyncAutomatically", Boolean.TYPE);
	    	  method.invoke(null, sync);
	    	  flag = true;
	       }
	       catch(Exception exception){
	    	  exception.printStackTrace();
	    	  flag = false;
	       }
	       return flag;
    }
    
    public static void autoBack(Context context){
       // This reads the current master sync flag and writes its opposite, so each call toggles the
       // setting.
       boolean flag = ContentResolver.getMasterSyncAutomatically();
       ContentResolver.setMasterSyncAutomatically(!flag);
    }

   @Override
   public void onDestroy() {
	   //取消电池广播接收
	   if (batteryReceiver != null) {
	       getActivity().unregisterReceiver(batteryReceiver);
       }
	   super.onDestroy();
   }

   @Override
   public void onResume() {
	   super.onResume();
   }
}
