/*
 * Game activity that, in onCreate, initializes one carrier billing SDK chosen by JT_GetOperators
 * (1, 2, or anything else) from an '&'-separated string filled by GetParamsFromServer. Game code
 * calls the static doPay, which stores its argument in mParam and posts to the static PayHandler.
 * The handler then calls pay, which routes to ltpay, dxpay or mmpay using the same operator check.
 * Results are reported through MainPayCB as 0 or -1, and successes track a statistic when
 * nIndexWIFI is true.
 */
package com.briritra.race;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.nordetra.ctwifistatistic.CtwifiStatistic;
import com.chinaMobile.MobileAgent;
import com.umeng.analytics.MobclickAgent;
import com.unicom.dcLoader.Utils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import mm.sms.purchasesdk.SMSPurchase;

import org.dx.race.R;
import org.jengine.lib.JEngineActivity;
import org.jengine.lib.JEngineNetPkServer;

public class JRace extends JEngineActivity {

	public static final String CompanyName = "示例游戏工作室";
	public static final String PhoneNum = "000000000000";
	public static SMSPurchase purchase;
	private JEngineNetPkServer mJNetPkServer = null;
	private Context context;
	private IAPListener mListener;
     /**
      * Gates trackRegister after successful payments, both here and in IAPListener.
      */
     public static boolean nIndexWIFI=false;  

	public static final int HANDLER_GOTO_WEB = 629144;
	public static final int HANDLER_GOTO_PAY = 629145;
	/**
	 * Static so that the static doPay and startweb can post to it; it is created only by the first
	 * onCreate.
	 */
	static private PayHandler mPayHandler = null;
	/**
	 * Holds the last doPay argument until the handler runs, so a second doPay before then replaces
	 * it.
	 */
	static private String mParam = "";
	public class PayResultListener implements Utils.UnipayPayResultListener
	{
		@Override
		public void PayResult(String paycode, int flag, String desc)
		{
			// Flags 9 and 15 report success, 2 and 3 report -1, and any other flag triggers no
			// MainPayCB call.
			if (flag == 9)
			{
				Toast.makeText(JRace.this, "支付成功", 1000).show();
				MainPayCB(0);
		          if(JRace.nIndexWIFI)
		          CtwifiStatistic.getInstance().trackRegister();
			}

			if (flag == 15)
			{
				Toast.makeText(JRace.this, "支付成功", 1000).show();
				MainPayCB(0);
		          if(JRace.nIndexWIFI)
		          CtwifiStatistic.getInstance().trackRegister();
			}
			else if (flag == 2)
			{
				Toast.makeText(JRace.this, "支付失败", 1000).show();
				MainPayCB(-1);
			}
			else if (flag == 3)
			{
				Toast.makeText(JRace.this, "支付取消", 1000).show();
				MainPayCB(-1);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Creating the handler once keeps it bound to the first activity instance and to the
		// looper of the thread that ran onCreate.
		if(mPayHandler == null){
			mPayHandler = new PayHandler();
		}
		//初始化支付参数
		byte[] param = new byte[256];
		GetParamsFromServer(param);
		// trim drops the unused NUL bytes of the 256-byte buffer, because String.trim strips all
		// characters at or below U+0020.
		String p = new String(param).trim();
		if(JT_GetOperators() == 1)
		{
			// 联通方面的 初始化
			String p1 = p.split("&")[0];
			String p2 = p.split("&")[1];
			String p3 = p.split("&")[2];
			
			Utils.getInstances().init(this, p1, p2, p3, CompanyName, PhoneNum, getString(R.string.app_name), "uid", new PayResultListener());
		}
		else if (JT_GetOperators()== 2)
		{
	       
			EgamePay.init(this);
		}
		else
		{
			// 移动
			context = this;

			// 初始化
			IAPHandler iapHandler = new IAPHandler(this);
			mListener = new IAPListener(this, iapHandler);
			purchase = SMSPurchase.getInstance();
			// p = appid & key
			String p1 = p.split("&")[0];
			String p2 = p.split("&")[1];
			// Needs at least two fields, otherwise the split throws.
			purchase.setAppInfo(p1, p2);
			purchase.smsInit(context, mListener);
		}

		mJNetPkServer = JEngineNetPkServer.getInstance();
		mJNetPkServer.init(this, "http://203.0.113.62:9092/game5/getaction.aspx?", 51, false, true, "1012");
	       
        CtwifiStatistic.init(this);
        CtwifiStatistic.setInDebug(true);
        
        CtwifiStatistic.getInstance().trackActive();
        
	}

	@Override
	public void onResume() {
		super.onResume();
		MobileAgent.onResume(this);
		MobclickAgent.onResume(this);
		
	}

	@Override
	public void onPause() {
		super.onPause();

		MobileAgent.onPause(this);
		MobclickAgent.onPause(this);
	}

	/**
	 * Needs six fields. p[2] is 1-based, so "3" picks index 2 from p[3]; p[4] and p[5] then
	 * replace the app info.
	 */
	private void mmpay(String param) {
		// mm计费
		String p[] = param.split("&");
		// 获取商品代码
		String paycode = getGameString(Integer.parseInt(p[2]) - 1, p[3]);
		// 其他参数
		purchase.setAppInfo(p[4], p[5], 2);
		// 开始计费
		purchase.smsOrder(this, paycode, mListener);
	}

	private void ltpay(String param) {
		String p[] = param.split("&"); 
		// Integer division truncates, so "650" becomes 6.
		int paymoney = Integer.parseInt(p[0]) / 100;// 元
		String billingIndex = "" + paymoney;
		String strarealargess = getGameString(Integer.parseInt(p[2]), p[3]);
		// Both lookups read p[3] at p[2] and at p[2] - 2.
		String strRealbillingIndex = getGameString(Integer.parseInt(p[2]) - 2, p[3]);
		// Digits are not pattern letters, so the six ones are copied literally ahead of the date,
		// with nothing between day and hour.
		SimpleDateFormat formatter = new SimpleDateFormat("111111yyyy-MM-ddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String strdate = formatter.format(curDate);
		Utils.getInstances().setBaseInfo(this, true, true, "");

		Utils.getInstances().pay(this,strRealbillingIndex,"", strarealargess, billingIndex, strdate, new PayResultListener());
	}
	
	private void dxpay(String param)
	{
		String p[] = param.split("&");
		// 获取商品代码
		String paycode = getGameString(Integer.parseInt(p[0]) - 3, p[1]);
		HashMap<String, String> payParams = new HashMap<String, String>();
		payParams.put("toolsAlias", paycode);
		EgamePay.pay(this, payParams, new EgamePayListener()
   		 {
			@Override
			public void paySuccess(Map<String, String> params) {
				Toast.makeText(JRace.this, "支付成功", Toast.LENGTH_LONG).show();
				MainPayCB(0);
		          if(JRace.nIndexWIFI)
		          CtwifiStatistic.getInstance().trackRegister();
			}

			@Override
			public void payFailed(Map<String, String> params, int errorInt) {
				Toast.makeText(JRace.this, "支付失败：错误代码：" + errorInt, Toast.LENGTH_LONG).show();
				MainPayCB(-1);
			}

			@Override
			public void payCancel(Map<String, String> params) {
				Toast.makeText(JRace.this, "支付已取消", Toast.LENGTH_LONG).show();
				MainPayCB(-1);
			}
		});
	}

	/**
	 * The operator is checked again on each call, so the route matches the SDK initialized in
	 * onCreate only while JT_GetOperators stays the same.
	 */
	private void pay(String param) {
		// 判断运营商：1 联通，2 电信，其他 移动
		if (JT_GetOperators() == 1) {
			
			ltpay(param);
		} else if(JT_GetOperators() ==2){
			dxpay(param);
		} 
		else
			mmpay(param);
	}

	/**
	 * Can be called from any thread, since the payment itself runs on the handler's looper; it
	 * throws NullPointerException before the first onCreate.
	 */
	public static void doPay(String param) {
		
		mParam = param;
		Message m = new Message();
		m.what = HANDLER_GOTO_PAY;
		mPayHandler.sendMessage(m);
		
	}
	//webyouxi
	public static void startweb(String param) {
		// The param argument is ignored.
		Message m = new Message();
		m.what = HANDLER_GOTO_WEB;
		
		mPayHandler.sendMessage(m);
	}
	public void doWeb()
	{
		Intent intent = new Intent();
		intent.setData(Uri
				.parse("http://wapgame.189.cn/hd/yx?CAF=20110041"));
		intent.setAction("android.intent.action.VIEW");
		startActivity(intent);
	}
	/**
	 * Being an inner class, it runs pay and doWeb against the JRace instance that created it.
	 */
	private class PayHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 if (msg.what == HANDLER_GOTO_PAY) {
				
				pay(mParam);
			}
			 else if (msg.what == HANDLER_GOTO_WEB) {
				 
				 doWeb();
		}
	}
	
	}
}
