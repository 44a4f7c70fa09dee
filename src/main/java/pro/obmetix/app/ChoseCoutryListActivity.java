/*
 * Shows the server's country list, filters it as the user types, and returns the chosen country's
 * code and name. onCreate fetches the list once with a GET. parseResponse turns the JSON into
 * Country objects, and onSuccess copies them into two parallel lists, countryCodes and
 * countryNames, where one index refers to one country. Only countryNames backs the filterable
 * adapter, so a click maps the name back to its original index to find the code. mainHandler's UI
 * freezer is shown while the request runs.
 */
package pro.obmetix.app;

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

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;

import pro.obmetix.app.adapters.FilterableStringAdapter;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.AbstractListActivy;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.Country;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomEditText;

public class ChoseCoutryListActivity extends AbstractListActivy{

	/**
	 * Intent extra keys for the returned code and name.
	 */
	public static final String PARAM_CODE = "code";
	public static final String PARAM_NAME = "name";
	private ImageView closeScreen;
	/**
	 * Filled together in onSuccess, so index i in both lists describes the same country.
	 */
	private ArrayList<String> countryNames,countryCodes;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose);
		logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
		searchEditor=(CustomEditText)findViewById(R.id.Activity_Chose_EditText);
		String hint = StringManager.getInstance().getStringByResID(R.string.country);
		StringManager.getInstance().setHintTextToView(searchEditor, hint.substring(0, hint.length()));
		searchEditor.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each text change runs the adapter's filter again with the full current text.
				filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		closeScreen=(ImageView)findViewById(R.id.Activity_Chose_Close);
		closeScreen.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		countryCodes = new ArrayList<String>();
		countryNames = new ArrayList<String>();
		FilterableStringAdapter adapter = new FilterableStringAdapter(getApplicationContext(), R.layout.register_list_single_line_item, countryNames);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				String s = countryNames.get(position);
				// getOriginalIndex looks the name up in the adapter's unfiltered data, giving the
				// index into countryCodes.
				int originalPosition = ((FilterableStringAdapter) getListAdapter()).getOriginalIndex(s);
				Intent i= new Intent();
				i.putExtra(PARAM_CODE, countryCodes.get(originalPosition));
				i.putExtra(PARAM_NAME, countryNames.get(position));
				ChoseCoutryListActivity.this.setResult(RESULT_OK, i);
				finish();
			}
			
		});
		// The list is requested once, when the screen is created.
		sendRequest();
	}

	@Override
	protected void sendRequest() {
		MAHttpClientManager.doGetAsync(R.string.no_translate_countries, null, new MAJsonAsyncResponseHandler<ArrayList<Country>>(mainHandler){

			@Override
			public void onTaskStart() {
				// The freezer shown here is dismissed in onTaskFinish.
				mainHandler.showUIFreezer();
			}

			@Override
			public void onTaskFinish() {
				mainHandler.dismissUIFreezer();
				// Refreshes the adapter so that names appended in onSuccess are shown.
				notifyAdapter();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,	ArrayList<Country> response) {
				logger.writeLog(new LogObject(ChoseCoutryListActivity.class, true, "succes "));
				// Entries are appended to both lists in the same order, which keeps their indexes
				// aligned.
				for (Country cc : response) {
					countryCodes.add(cc.getCountryCode());
					countryNames.add(cc.getCountryName());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String failureMessage) {
				onRequestFailure(statusCode, headers, throwable, failureMessage);
			}

		@Override
		protected ArrayList<Country> parseResponse(InputStream rawJsonData)
				throws Throwable {
			ArrayList<Country> data = new ArrayList<Country>();
			JsonReader reader = null;
			try {
				reader = Utils.openReaderSafe(rawJsonData);
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equalsIgnoreCase("status")) {
						String val = reader.nextString();
						// For a status other than "ok", the next field is read as a string and
						// joined with a colon, so status "error" followed by "bad key" gives
						// "error:bad key", which is posted to mainHandler as SHOW_DIALOG.
						if (!val.equalsIgnoreCase("ok")) {
							name=reader.nextName();
							val=val.concat(":").concat(reader.nextString());
						    mainHandler.obtainMessage(Constants.SHOW_DIALOG,val).sendToTarget();
							}
					}else if(name.equalsIgnoreCase("countries")){
						reader.beginArray();
						while (reader.peek() != JsonToken.END_ARRAY) {
							String code = null, cName = null;
							reader.beginObject();
							while (reader.peek() != JsonToken.END_OBJECT) {		
									name = reader.nextName();
									if (name.equalsIgnoreCase("isoCode")) {
										code = reader.nextString();
									} else if (name.equalsIgnoreCase("name")) {
										cName = reader.nextString();
									}else{
										reader.skipValue();
									}
								}
								Country c = new Country(code, cName);
								data.add(c);
								reader.endObject();
							}
							reader.endArray();
					}else{
						reader.skipValue();
					}
				}
				reader.endObject();		
			} catch (UnsupportedEncodingException e) {
			}finally{
				Utils.closeJsonReaderSafe(reader);
			}
			return data;
		}

		}, new HeadersManager.ADDITION_HEADER[0]);
	}
	
	/**
	 * Filtering goes through the adapter's own Filter.
	 */
	protected void filter(CharSequence s) {
		((FilterableStringAdapter)getListAdapter()).getFilter().filter(s);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Refreshes the list; a ClassCastException, if the adapter is not a FilterableStringAdapter,
	 * is printed and ignored.
	 */
	protected void notifyAdapter() {
		try {
			((FilterableStringAdapter) getListAdapter()).notifyDataSetChanged();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}		
	}
}
