/*
 * Lets the user search organizations by name against the server and returns the picked name as the
 * activity result. Each keystroke resets a shared delay that one background counter thread counts
 * down, so a request goes out only after typing pauses. The thread then waits for any request in
 * flight and posts SEND_REQUEST to uiHandler. sendRequest posts a JSON search, reads the FullName
 * of each company in the response, and fills companiesList, which backs the list adapter.
 * requestDelay is guarded by lockObject and haveActiveRequest is volatile because both threads
 * touch them.
 */
package pro.obmetix.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

import pro.obmetix.app.adapters.StringListAdapter;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.AbstractListActivy;
import pro.obmetix.app.managers.DialogViewCreator;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomEditText;

public class ChoseCompanyListActivity extends AbstractListActivy  {
	
	/**
	 * Message code the counter thread posts to uiHandler once the typing pause is over.
	 */
	protected static final int SEND_REQUEST=0;
	public static final int CHOSE_COMPANY = 1;
	private static final int DEFAULT_REQUEST_DELAY = 500;
	/**
	 * Intent extra key under which the picked company name is returned.
	 */
	public static final String PARAM_VALUE = "value";
	private ImageView closeScreen;
	/**
	 * Search body template: %1$s receives the search text through String.format and sits in the
	 * ContainsText filter, and a second filter asks for results sorted by id, descending.
	 */
	private static final String REQ_DATA = "{"
			+ "\"Provider\": \"Companies\",\"Query\":{\"Filters\":[{\"Name\": \"ContainsText\",\"Data\": \"%1$s\"},"
			+ "{\"Name\":\"SortById\",\"Data\":{\"IsDescending\":1}}]}}";

	private volatile boolean haveActiveRequest; //set while a request is in progress
	private Object lockObject; // lock for separating syncronization blocks
	private  CopyOnWriteArrayList<String> companiesList; // companies received from the server, shown in the list
	private AppLogs logger;
	/**
	 * Counted down in 100 ms steps by the counter thread and reset to 500 on every text change;
	 * both threads read and write it.
	 */
	private long requestDelay = DEFAULT_REQUEST_DELAY; // delay between user"s input. default value = 500 ms
	/**
	 * Holds the last counter thread; a new one starts only when this one is null or has ended.
	 */
	private Thread counterThread; //thread for request delay counter 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose);
		logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
		lockObject = new Object();
		searchEditor=(CustomEditText)findViewById(R.id.Activity_Chose_EditText);
		String hint = StringManager.getInstance().getStringByResID(R.string.organization);
		StringManager.getInstance().setHintTextToView(searchEditor, hint.substring(0, hint.length()));
		searchEditor.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				synchronized (lockObject) { // delay counter doesn't works properly without this block
					// Resetting extends the countdown already running: a keystroke 300 ms into the
					// count makes the request go out about 800 ms after the first keystroke.
					requestDelay = DEFAULT_REQUEST_DELAY;
				}
				// A new thread starts only when none is counting; later keystrokes just reset the
				// delay.
				if (counterThread==null || !counterThread.isAlive()) {
					startCounter(s.toString());
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		closeScreen=(ImageView)findViewById(R.id.Activity_Chose_Close);
		closeScreen.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		// The same list object is given to the adapter, so clearing or filling it and then calling
		// notifyAdapter updates the screen.
		companiesList=new CopyOnWriteArrayList<String>();
		StringListAdapter adapter = new StringListAdapter(getApplicationContext(), R.layout.register_list_single_line_item, companiesList);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int positions, long id) {
				Intent extra = new Intent();
				// The clicked row's string is returned under PARAM_VALUE with RESULT_OK, and the
				// screen closes.
				extra.putExtra(PARAM_VALUE, (String) adapter.getItemAtPosition(positions));
				ChoseCompanyListActivity.this.setResult(RESULT_OK, extra);
				finish();
			}			
		});
	}

	/*
	 * this thread created for avoiding of rapid requests to the server.
	 * if you enter text slower than via request delay it requests, but if your speed was higher thread continues to count delay
	 * even if there are no enter text events. 
	 */
	protected void startCounter(final String s) {
		counterThread = new Thread(new Runnable(){
			@Override
			public void run() {

				// Background priority keeps the countdown from competing with the UI thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// Stops once requestDelay reaches zero or less; with no further typing, that takes
				// five passes of 100 ms.
				while (requestDelay>0) { // time count cycle 
					try {
						Thread.sleep(100); // 100 ms sleep
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (lockObject) { // syncronization of requestDelay changing
						requestDelay = requestDelay-100;
					}
				}
				// Waits for the previous request to finish, polling every 500 ms, so only one
				// request is in flight. onTaskFinish, and onPause when finishing, clear the flag.
				while (haveActiveRequest) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Thread.interrupted also clears the interrupt flag; an interrupted counter posts
				// nothing.
				if (!(Thread.interrupted())) {
					uiHandler.obtainMessage(SEND_REQUEST).sendToTarget();
				}
				
			}
			
		});
		counterThread.start();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag when the screen goes away lets a counter thread waiting in startCounter
		// end; sendRequest then sends nothing. A request in flight clears it in onTaskFinish.
		if (isFinishing()) {
			haveActiveRequest = false;
		}
	}
	@Override
	protected void sendRequest() {
		// The list is emptied before the blank-text check, so clearing the search field also
		// clears the results.
		companiesList.clear();
		notifyAdapter();
		String text = searchEditor.getText().toString();
		// Nothing is sent for empty or whitespace-only text or while finishing, and
		// haveActiveRequest stays false, so a waiting counter is not held up.
		if (StringUtils.isNullOrEmpty(text) || StringUtils.isBlank(text) || isFinishing()) return;
		
		// Set before the call, so a counter thread that ends its countdown now waits in its
		// polling loop until onTaskFinish clears it.
		haveActiveRequest=true;
		StringEntity entity = null;
		try {
			// The filled-in body is encoded as UTF-8; if that fails, an app-error alert with a
			// close button is shown and no request is made.
			entity = new StringEntity(String.format(REQ_DATA, stringToSend),"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			mainHandler.showAlert(AlertObjectUtils.getObjectOfLocalError(AlertObjectUtils.ALERT_TYPE.APP_ERROR, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, DialogViewCreator.negativeDismissListener)));
			return;
		}
		Utils.logD(true, "RQ "+String.format(REQ_DATA, stringToSend));
		MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_search,entity,
				new MAJsonAsyncResponseHandler<CopyOnWriteArrayList<String>>(uiHandler) {
				
					
					@Override
					public void onTaskStart() {
						notifyAdapter();
					}

					@Override
					public void onTaskFinish() {
						// Clearing the flag releases a counter thread polling in startCounter.
						haveActiveRequest=false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							CopyOnWriteArrayList<String> response) {
						//add to list input values
						if (response.isEmpty() && !StringUtils.isNullOrEmpty(stringToSend)) {
							response.add(stringToSend);
						}
								
						companiesList.addAll(response);
						// The typed text is also appended when the server results don't contain it
						// exactly: "Alp" returning ["Alpha Ltd"] shows ["Alpha Ltd", "Alp"], while
						// an empty result shows "Alp" only once.
						if (!companiesList.contains(stringToSend)) {
							companiesList.add(stringToSend);
						}
						notifyAdapter();
						logger.writeLog(new LogObject(ChoseCompanyListActivity.class, true, "succes "));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String failureMessage) {
						// Failure handling is left to onRequestFailure.
						onRequestFailure(statusCode, headers, throwable,
								failureMessage);
					}

			// Expects a top-level object with "status" and "_embedded"; any other key is skipped.
			@Override
			protected CopyOnWriteArrayList<String> parseResponse(
					InputStream rawJsonData) throws Throwable {
				CopyOnWriteArrayList<String> data = new CopyOnWriteArrayList<String>();
				JsonReader reader = null;
				try {
					reader = Utils.openReaderSafe(rawJsonData);
					reader.beginObject();// json
					while (reader.hasNext()) {
						String name = reader.nextName();
						logger.writeLog(new LogObject(ChoseCompanyListActivity.class, true, "name "+name));
						if (name.equalsIgnoreCase("status")) {
							String val = reader.nextString();
							// A status other than "ok" posts SHOW_DIALOG to uiHandler with the
							// status text, but parsing goes on and any companies found are still
							// returned.
							if (!val.equalsIgnoreCase("ok")) {
								logger.writeLog(new LogObject(ChoseCompanyListActivity.class,true,"val "+val));
								uiHandler.obtainMessage(Constants.SHOW_DIALOG,val).sendToTarget();
							}
						}else if(name.equalsIgnoreCase("_embedded")){//json
							reader.beginObject();
							// Only the first key inside "_embedded" is read, and its value must be
							// the array of entries.
							reader.nextName();//array name
							reader.beginArray();
								while (reader.peek() != JsonToken.END_ARRAY) {
									reader.beginObject();
									while (reader.peek() != JsonToken.END_OBJECT) {
										// In each entry only the "Company" object is opened, and
										// from it only FullName is kept, giving one name per
										// company in response order.
										if (reader.nextName().equalsIgnoreCase("Company")) { //json
											reader.beginObject();
											while (reader.peek() != JsonToken.END_OBJECT) {
												String nm = reader.nextName();
												if (nm.equalsIgnoreCase("FullName")) {
													String comp = reader.nextString();
													data.add(comp);
												} else {
													reader.skipValue();
												}
											}
											reader.endObject();
										}else{
											reader.skipValue();
										}
									}
									reader.endObject();
								}
								reader.endArray();
								reader.endObject();
						}else{
							reader.skipValue();
						}
					}
					reader.endObject();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();				
				}finally{
					Utils.closeJsonReaderSafe(reader);
				}
				return data;
			}
		},0,HeadersManager.ADDITION_HEADER.X_COMPAT_USE_JSON_SERIALIZER);
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "start request " + stringToSend));
		
	}
	
	/**
	 * Refreshes the list after companiesList changes; a ClassCastException, if the adapter is not
	 * a StringListAdapter, is printed and ignored.
	 */
	protected void notifyAdapter(){
		try {
			((StringListAdapter) getListAdapter()).notifyDataSetChanged();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// The negative button refreshes the list; every other button goes to the base class
		// handling.
		case DialogInterface.BUTTON_NEGATIVE:
			notifyAdapter();
			break;

		default:
			super.onClick(dialog, which);
			break;
		}
	}
	
	
}
