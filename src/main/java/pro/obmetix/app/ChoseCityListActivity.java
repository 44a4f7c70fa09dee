/*
 * Shows a searchable list of cities for the country code passed in the intent extras and returns
 * the tapped city name as the activity result. onCreate builds the views over citiesList and calls
 * sendRequest. That request fetches the cities as JSON, parses them in parseResponse, and appends
 * them in onSuccess. onTaskFinish then refreshes the adapter. Typing in the search box filters the
 * adapter through filter.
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

import com.loopj.android.http.impl.RequestParams;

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
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomEditText;

public class ChoseCityListActivity extends AbstractListActivy {

    private ImageView closeScreen;
    private ArrayList<String> citiesList;
    private String countryCode;

    /**
     * Intent extra keys: the caller passes the country under PARAM_COUNTRY, and the result comes
     * back under PARAM_CITY.
     */
    public static final String PARAM_COUNTRY = "countryCode";
    public static final String PARAM_CITY = "city";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no country to query, so the screen closes before any views are
        // set up.
        if (extras == null) {
            onBackPressed();
            return;
        }
        logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
        searchEditor = (CustomEditText) findViewById(R.id.Activity_Chose_EditText);
        String hint = StringManager.getInstance().getStringByResID(
                R.string.city);
        StringManager.getInstance().setHintTextToView(searchEditor,
                hint.substring(0, hint.length()));
        searchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        closeScreen = (ImageView) findViewById(R.id.Activity_Chose_Close);
        closeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        citiesList = new ArrayList<>();
        // The adapter is built over citiesList itself, so entries added to that list show after
        // notifyAdapter.
        setListAdapter(new FilterableStringAdapter(getApplicationContext(),R.layout.register_list_single_line_item,citiesList));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Returns the name at the tapped position with RESULT_OK and closes the screen.
                intent.putExtra(PARAM_CITY,citiesList.get(position));
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        // Bundle.getString yields null when the key is absent; the value is sent as given.
        countryCode = extras.getString(PARAM_COUNTRY);
        sendRequest();
    }

    @Override
    protected void sendRequest() {
        RequestParams params = new RequestParams();
        params.put(PARAM_COUNTRY,countryCode);
        // Asynchronous GET to the endpoint named by the string resource, with the country code as
        // the only parameter.
        MAHttpClientManager.doGetAsync(R.string.no_translate_cities, params, new MAJsonAsyncResponseHandler<ArrayList<String>>(mainHandler){
            @Override
            public void onTaskStart() {
                mainHandler.showUIFreezer();
            }

            // Runs on success and on failure, so the freezer is always dismissed and the list
            // redrawn.
            @Override
            public void onTaskFinish() {
                mainHandler.dismissUIFreezer();
                notifyAdapter();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, ArrayList<String> response) {
                logger.writeLog(new LogObject(ChoseCityListActivity.class,true,"succes "));
                // Entries are appended to what citiesList already holds.
                for(String cc : response){
                    citiesList.add(cc);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String errorResponse) {
                onRequestFailure(statusCode,headers,throwable,errorResponse);
            }

            // Reads a top-level object in which "status" and "cities" are handled and other keys
            // are skipped. An example is {"status":"ok","cities":[{"name":"A"},{"name":"B"}]},
            // which yields [A, B].
            @Override
            protected ArrayList<String> parseResponse(InputStream rawJsonData) throws Throwable {
                ArrayList<String> data = new ArrayList<>();
                JsonReader reader = null;
                String status;
                try {
                    reader = Utils.openReaderSafe(rawJsonData);
                    reader.beginObject();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if(name.equalsIgnoreCase("status")){
                            status = reader.nextString();
                            // An "ok" status moves on to the next key. Any other status reads the
                            // following key and value and joins them, so "message":"x" posts
                            // "message:x" as a dialog message.
                            if(status.equalsIgnoreCase("ok")) continue;
                            status =  reader.nextName();
                            status =status.concat(":").concat(reader.nextString());
                            mainHandler.obtainMessage(Constants.SHOW_DIALOG, status).sendToTarget();
                            // an error status ends the parsing
                            break;
                        }else if(name.equalsIgnoreCase("cities")){
                            reader.beginArray();
                            while(reader.peek() != JsonToken.END_ARRAY){
                                reader.beginObject();
                                while(reader.peek() != JsonToken.END_OBJECT){
                                    // Within each city object only the "name" value is kept; every
                                    // other field is skipped.
                                    if(reader.nextName().equalsIgnoreCase("name")){
                                        data.add(reader.nextString());
                                    }else{
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            reader.endArray();
                        }else{
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } catch (UnsupportedEncodingException ignored) {
                } finally {
                    Utils.closeJsonReaderSafe(reader);
                }
                return data;
            }
        });
    }

    /**
     * Passes the typed text to the adapter's filter, which the search box calls on each change.
     */
    protected void filter(CharSequence s) {
        ((FilterableStringAdapter) getListAdapter()).getFilter().filter(s);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Redraws the list after a request; a ClassCastException from an adapter of another type is
     * printed instead of thrown.
     */
    protected void notifyAdapter() {
        try {
            ((FilterableStringAdapter)getListAdapter()).notifyDataSetChanged();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

}
