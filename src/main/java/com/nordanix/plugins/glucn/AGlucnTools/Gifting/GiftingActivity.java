/*
 * Lets the user enter a numeric gift code and redeems it against a gifting server whose base URL,
 * device ID and optional proxy come from the launching intent. The OK button starts one background
 * request at a time. DoSendRequest builds the URL, tries up to three connection routes, checks for
 * HTTP 200 and reads the body. ProcessContent parses the body into a result code and gift IDs and
 * hands them to GiftManager. A toast reports each attempt, and a successful request closes the
 * screen two seconds later.
 */
package com.nordanix.plugins.glucn.AGlucnTools.Gifting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.ResUtils;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public final class GiftingActivity extends Activity 
{
	private static final String KEY_DEVICE_ID = "DeviceId";
	private static final String KEY_GIFTING_SERVER_BASE_URL = "GiftingServerBaseUrl";
	private static final String KEY_PROXY_ADDRESS = "ProxyAddress";
	private static final String KEY_PROXY_PORT = "ProxyPort";
	
	private final static int CONNECT_OK = 0;
	private final static int CONNECT_Error_ConnectionObject = -1;		//Error occured while trying to establish connection to Gifting server.
	private final static int CONNECT_Error_ConnectTimeout = -2;			//Server returns code other than 200.
	
	private final static int CONNECT_Error_ConnectException = -3;		//Error occured while opening connection.
	
	private final static int CONNECT_Error_ConnectReadbuffer = -4;		//Error occured while reading from InputStream.
	private final static int CONNECT_Error_NullCode = -5;				//Code entered by user is null or empty.
	private final static int CONNECT_Error_NullText = -6;				//Server returns no content.
	private final static int CONNECT_Error_MalformedURLException = -7;	//Error occured while generating URL.
	
	/**
	 * Parallel to ResultCodes by index. "OK" maps to CONNECT_OK, and the other two words map to -1
	 * and -2.
	 */
	private final static String[] ResultWords = {"OK","ACTIVATY","NULL"};
	private final static int[] ResultCodes = {CONNECT_OK, -1, -2};
	/**
	 * Filled with the code and the device ID and appended to the base URL.
	 */
	private final static String RequestUrlParamTemplate = "?code=%s&id=%s";
	
	
	private final static int SecondsToDelayBeforeClose = 2;
	
	
    /**
     * Read from the worker thread in SendGiftingRequest.
     */
    private EditText 	m_ctlEdit;
    
    private String giftingServerBaseUrl;
    private String deviceId;
    private String proxyAddress;
    private int proxyPort;
    /**
     * Set only in onCreate, when both a non-empty proxy address and a positive port were passed.
     */
    private boolean useProxy = false;
    /**
     * Guarded by the synchronized SendGiftingRequest, so a second tap is ignored while a request
     * runs. It is cleared when the worker finishes, including after an exception.
     */
    private boolean isSendingRequest = false;
    
    private final static Handler handler = new Handler(Looper.getMainLooper());
    
    private Drawable background;
    
    /**
     * Result of DoSendRequest. It holds content only for CONNECT_OK and errorMessage for every
     * failure code.
     */
    private final class GiftingServerResponse {
    	public final int code;
    	public final String content;
    	public final String errorMessage;
    	
    	public GiftingServerResponse(int code, String content, String errorMessage) {
    		this.code = code;
    		this.content = content;
    		this.errorMessage = errorMessage;
    	}
    }
    
    
    /**
     * Finishes the activity after 2 × 1000 = 2000 ms on the main looper.
     */
    private void DelayedFinish() {
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				GiftingActivity.this.finish();
			}
		}, SecondsToDelayBeforeClose * 1000);
    }
    
    /**
     * Runs on the worker thread and returns a response object instead of throwing. Each failure
     * stage maps to its own negative code.
     */
    private GiftingServerResponse DoSendRequest(String requestCode) {
    	if(requestCode == null || requestCode.equals("")) {
    		return new GiftingServerResponse(CONNECT_Error_NullCode, null, "requestCode is null or empty.");
    	}
    	
    	URL giftingServerUrl;
		try {
			String giftingServerRequestString = giftingServerBaseUrl 
					+ String.format(RequestUrlParamTemplate, requestCode, deviceId);
			giftingServerUrl = new URL(giftingServerRequestString);
		} catch (MalformedURLException e) {
			return new GiftingServerResponse(CONNECT_Error_MalformedURLException, null, "Error occured while generating URL: " + e.toString());
		}
		
		//Create different connection attempts here.
		int maxTimesToTry = 3;
    	HttpURLConnection giftingServerConn = null;
    	// Attempt 0 uses the intent's proxy and runs only when useProxy is set. Attempt 1 uses the
    	// system proxy settings, and attempt 2 uses no proxy. Without a configured proxy, attempt
    	// 0 leaves the connection null and the loop moves on. The first non-null connection ends
    	// the loop, and an exception moves on to the next attempt.
    	for(int i = 0; i < maxTimesToTry; i++) {
    		try {
    			if(i == 0 && useProxy) {
    				Debug.d("Trying to establish connection to server using given proxy settings. proxyAddress = '" + proxyAddress + "', proxyPort = '" + proxyPort + "'.");
    				Proxy giftingServerProxy = new Proxy(Proxy.Type.HTTP, 
    						new InetSocketAddress(proxyAddress, proxyPort));
    				giftingServerConn = (HttpURLConnection) giftingServerUrl.openConnection(giftingServerProxy);
    			} else if(i == 1) {
    				Debug.d("Trying to establish connection to server using system proxy settings.");
    				giftingServerConn = (HttpURLConnection) giftingServerUrl.openConnection();
    			} else if(i == 2) {
    				Debug.d("Trying to establish connection to server without proxy.");
    				giftingServerConn = (HttpURLConnection) giftingServerUrl.openConnection(Proxy.NO_PROXY);
    			}
    			
    			if(giftingServerConn != null) {
    				break;
    			}
    		} catch (IOException e) {
    			Debug.d("GiftingActivity.DoSendRequest: Failed to establish connection to Gifting server. Times tried = " + (i + 1));
    			Debug.d("GiftingActivity.DoSendRequest: Detail: " + e.toString());
    		} catch (IllegalArgumentException e) {
    			Debug.d("GiftingActivity.DoSendRequest: Failed to establish connection to Gifting server. Times tried = " + (i + 1));
    			Debug.d("GiftingActivity.DoSendRequest: Detail: " + e.toString());
    		} catch (UnsupportedOperationException e) {
    			Debug.d("Failed to establish connection to Gifting server. Times tried = " + (i + 1));
    			Debug.d("GiftingActivity.DoSendRequest: Detail: " + e.toString());
    		}
    	}
    	
    	if(giftingServerConn == null) {
    		return new GiftingServerResponse(CONNECT_Error_ConnectionObject, null, "Failed to establish connection to Gifting server after having failed all trials.");
    	}
    	
    	try {
			// 1 × 60 × 1000 = 60000 ms, applied only to connecting.
			int timeout = 1 * 60 * 1000; //1 minute
			giftingServerConn.setConnectTimeout(timeout);
			
			giftingServerConn.setDoOutput(true);
			giftingServerConn.setDoInput(true);
			giftingServerConn.setUseCaches(false);
			
			//IMPORTANT process order here.
			//(1) Do the connect
			//(2) Check response code
			//(3) Check response content
			giftingServerConn.connect();
			
			//Check response code
			int serverResponseCode = giftingServerConn.getResponseCode();
			// Any status other than 200 is reported as CONNECT_Error_ConnectTimeout.
			if(serverResponseCode != HttpURLConnection.HTTP_OK) {
				giftingServerConn.disconnect();
				
				return new GiftingServerResponse(CONNECT_Error_ConnectTimeout, null, "Server returned non-OK code: " + serverResponseCode);
			}
		} catch (IOException e) {
			giftingServerConn.disconnect();
			return new GiftingServerResponse(CONNECT_Error_ConnectException, null, "Error occured while openning connection: " + e.toString());
		}
    	
    	
    	//Check response content here.

		InputStreamReader giftingServerInputReader = null;
		StringBuilder results;
		try {
			giftingServerInputReader = new InputStreamReader(giftingServerConn.getInputStream());
			char[] buf = new char[512];
			int charsRead = 0;
			results = new StringBuilder();
			// Reads in 512-char chunks until read returns -1 at end of stream.
			while((charsRead = giftingServerInputReader.read(buf, 0, buf.length)) > 0) {
				results.append(buf, 0, charsRead);
			}
			
			// An empty body is treated as a failure, not as a successful empty result.
			if(results.length() == 0) {
				giftingServerConn.disconnect();
				return new GiftingServerResponse(CONNECT_Error_NullText, null, "Server response has no content.");
			}
		} catch (IOException e) {
			giftingServerConn.disconnect();
			return new GiftingServerResponse(CONNECT_Error_ConnectReadbuffer, null, "Error occured while generating URL: " + e.toString());
		}
		
		if(giftingServerInputReader != null) {
			try {
				giftingServerInputReader.close();
			} catch (IOException e) {
				Debug.w("GiftingActivity.DoSendRequest: Excpetion thrown while closing InputStreamReader: " + e);
			}
		}
		
		giftingServerConn.disconnect();

		return new GiftingServerResponse(CONNECT_OK, results.toString(), null);
    }
    
	private void PostGiftResult(int resultCode, String[] giftStrs) {
		GiftManager.OnGiftRequestResult(resultCode, giftStrs);
	}
    
    /**
     * Splits the body on "|" and matches the first field against ResultWords. A matching word with
     * a nonzero code is posted at once, for example "NULL|..." posts -2. "OK" and unknown words
     * fall through. At least three fields are needed, and field 2 is split on "," into gift IDs:
     * "OK|x|12,34" posts 0 with ["12","34"]. An empty array comes only from bodies such as "||",
     * because split drops trailing empty strings.
     */
    private void ProcessContent(String content){
    	
		String resultWord = "";
		String[] parsedData = content.split("\\|");
		
		if(parsedData.length == 0) {
			Debug.w("GiftingActivity.ProcessContent: parsedData is empty.");
			PostGiftResult(-3, null);
			return;
		}
		
		resultWord = parsedData[0];
		
		//Assumes the counts of ResultWords and ResultCodes are equal.
		for(int i = 0; i< ResultWords.length; ++i){
			if(ResultWords[i].equals(resultWord)){
				if(ResultCodes[i] != CONNECT_OK) {
					PostGiftResult(ResultCodes[i], null);
					return;
				}
			}
		}
			
		if(parsedData.length < 3) {
			Debug.w("GiftingActivity.ProcessContent: Missing required parts in parsedData.");
			PostGiftResult(-3, null);
			return;
		}
		
		String giftIdsStr = parsedData[2];
		String[] giftStrs = giftIdsStr.split(",");
		if(giftStrs.length == 0) {
			Debug.w("GiftingActivity.ProcessContent: giftStrs is too short.");
			PostGiftResult(-3, null);
			return;
		}
		
		PostGiftResult(0, giftStrs);
    }
    
    /**
     * The network work runs on a new background-priority thread, so the UI thread never blocks. On
     * success the toast is posted before the content is processed and the delayed close is
     * scheduled.
     */
    private synchronized void SendGiftingRequest() {
    	if(isSendingRequest) {
			return;
		}
		
		isSendingRequest = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					
					String giftCode = m_ctlEdit.getText().toString();
					GiftingServerResponse result = DoSendRequest(giftCode);
					
					ShowMessage(result.code);
					
					if(result.code == CONNECT_OK) {
						ProcessContent(result.content);
						DelayedFinish();
					} else {
						Debug.w("GiftingActivity.DoSendRequest: Send request failed: " + result.errorMessage);
					}
				} catch (Exception e) {
					Debug.e("GiftingActivity.SendGiftRequest: " + e.toString());
				}
				
	    		isSendingRequest = false;
			}
		}.start();
    }
    
    /**
     * Maps a result code to a fixed toast text. Codes without a case, such as -1, -3 and -4, use
     * the default text. The toast is posted to the main looper because this runs on the worker
     * thread.
     */
    private void ShowMessage(int resultCode){
    	final String msgText;
		switch(resultCode){
			case CONNECT_OK:
				msgText = "连接成功";
				break;
			case CONNECT_Error_ConnectTimeout:
				msgText = "连接超时";
				break;
			case CONNECT_Error_NullCode:
				msgText = "请填入兑换码";
				break;
			case CONNECT_Error_MalformedURLException:
				msgText = "服务器协议错误";
				break;
			case CONNECT_Error_NullText:
				msgText = "兑换码数据错误";
				break;
			default:
				msgText = "未知错误";
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT).show();
			}
		});
    }
    
	/**
	 * Window and orientation are set up before setContentView. The edit box takes half the screen
	 * width and each button a quarter, so a 1280-pixel width gives 640 and 320.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        if(background == null) {
	        background = getApplicationContext().
	    			getResources().getDrawable(ResUtils.getResID(this, "glucn_ui_transparent", "drawable"));
        }
        

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        Intent intent = getIntent();
        
        giftingServerBaseUrl = intent.getStringExtra(KEY_GIFTING_SERVER_BASE_URL);
        if(giftingServerBaseUrl == null) {
        	// A missing base URL stops the activity from being created.
        	throw new RuntimeException("GiftingActivity.onCreate: giftingServerBaseUrl is null.");
        }
        
        deviceId = intent.getStringExtra(KEY_DEVICE_ID);
        if(deviceId == null) {
        	Debug.d("GiftingActivity.onCreate: Device ID is null. Request will not include device ID.");
        }
        
        String proxyAddress = intent.getStringExtra(KEY_PROXY_ADDRESS);
        // The default of -1 means a missing port fails the port > 0 check, so no proxy is used.
        int proxyPort = intent.getIntExtra(KEY_PROXY_PORT, -1);
        if(!StringUtils.IsNullOrEmpty(proxyAddress) &&
           proxyPort > 0) {
        	useProxy = true;
        	this.proxyAddress = proxyAddress;
        	this.proxyPort = proxyPort;
        }
        
        this.setContentView(ResUtils.getResID(this, "glucn_ui_gift", "layout"));
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
       
        getWindow().setBackgroundDrawable(background);
        
        m_ctlEdit    = findViewById(ResUtils.getResID(this, "glucn_ui_gift_edit", "id"));
        m_ctlEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(screenWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
        m_ctlEdit.setLayoutParams(editLayoutParams);
        
        Button okButton = findViewById(ResUtils.getResID(this, "glucn_ui_gift_ok", "id"));
        Button cancelButton = findViewById(ResUtils.getResID(this, "glucn_ui_gift_cancel", "id"));
        
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
        		screenWidth / 4, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        okButton.setLayoutParams(buttonLayoutParams);
        cancelButton.setLayoutParams(buttonLayoutParams);
        
        okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SendGiftingRequest();
			}
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        });
	}
	
	

	@Override
	protected void onDestroy() {
		background = null;
		
		super.onDestroy();
	}


}
