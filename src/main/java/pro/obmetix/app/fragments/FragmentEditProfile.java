/*
 * Shows the current user's profile as an editable form, seeded from the object the host activity
 * supplies, and hands the edited values back through that activity's listener when the confirm
 * image is tapped. Company, country and city cannot be typed: tapping them opens chooser
 * activities whose results come back in onActivityResult. The city chooser needs a country code,
 * so when none is known the country list is fetched and searched for the saved country name first.
 * Six required fields (name, position, phone, company, country, city) are flagged with setWrong
 * and gate the confirm button. Avatar changes go through the inherited image picker, where
 * sendImage uploads the file and the handler built in initRequestHandlers refreshes the form.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.http.impl.RequestParams;

import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.http.Header;

import pro.obmetix.app.ChoseCityListActivity;
import pro.obmetix.app.ChoseCompanyListActivity;
import pro.obmetix.app.ChoseCoutryListActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.PRMapActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.interfaces.AbstractFragmentWithImagePicker;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.Country;
import pro.obmetix.app.objects.EditUserInfoObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.ObmeTixImage;

/**
 * Relies on onAttach, which the fragment lifecycle runs before onCreateView, to set listener and
 * objectToEdit before any view code reads them.
 */
public class FragmentEditProfile extends AbstractFragmentWithImagePicker {
    /**
     * Confirm image; showWrongOnEdit disables it, and checkAndEnableButton re-enables it only when
     * all six required fields have text.
     */
    private ImageView updateUserData;
    /**
     * Host activity cast in onAttach; it only receives objects that passed objectFilled.
     */
    private EditProfileInteractionListener listener;

    /**
     * Object returned by the host activity; read for the initial texts, and the only field this
     * class writes back into it is the map coordinates.
     */
    private EditUserInfoObject objectToEdit;


    private CustomButton changeAvatar;
    private ObmeTixImage avatar;
    private CustomEditText nameSurname;
    private CustomEditText company;
    private CustomEditText position;
    private CustomEditText taxId;
    private CustomEditText country;
    private CustomEditText city;
    private CustomEditText phone;
    private CustomEditText fax;
    private CustomEditText email;
    private CustomEditText skype;
    private CustomEditText site;
    private CustomEditText interests;
    private CustomTextView pointOnMap;

    /**
     * Stays null until a country is picked or resolved by getCountryInfo; the city tap uses it to
     * decide whether it can open the city chooser with a code.
     */
    private Country choosedCountry;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        changeAvatar = (CustomButton) mainView.findViewById(R.id.Edit_Profile_Button_Change);
        changeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickImageLayer();
            }
        });

        avatar = (ObmeTixImage) mainView.findViewById(R.id.profileAvatar);
        avatar.setImageDownloadListener(this);

        nameSurname = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Name);
        // Returning false lets the edit text still handle the touch itself, so focus and typing
        // work as usual while the other required fields are checked on finger-up.
        nameSurname.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The touched field is passed as clicked so its own wrong mark is cleared and
                    // it takes focus, while the remaining required fields are checked for blanks.
                    checkRequiredForValidity(nameSurname, phone, position);
                }
                return false;
            }
        });
        // afterTextChanged fires for every edit, including the setText and append calls in
        // fillData, so validation and focus changes also run while the form is being filled.
        nameSurname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRequiredForValidity(nameSurname, phone, position);
            }
        });

        company = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Company);
        // TYPE_NULL keeps the keyboard away, so the value can only come from the company chooser's
        // result.
        company.setInputType(InputType.TYPE_NULL);
        company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                company.setWrong(false);
                showChooseCompany();
            }
        });

        position = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Position);
        position.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    checkRequiredForValidity(position, nameSurname, phone);
                }
                return false;
            }
        });
        position.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRequiredForValidity(position, nameSurname, phone);
            }
        });

        taxId = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Tax);

        country = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Country);
        country.setInputType(InputType.TYPE_NULL);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark is cleared before the chooser opens; onActivityResult re-runs
                // validation when it returns.
                country.setWrong(false);
                showChooseCoutry();
            }
        });

        city = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_City);
        city.setInputType(InputType.TYPE_NULL);
        city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a resolved country there is no code to pass to the city chooser, so the
                // country is looked up first and its onSuccess clicks this field again.
                if (choosedCountry == null) {
                    getCountryInfo();
                } else {
                    city.setWrong(false);
                    showChooseCity();
                }
            }
        });

        phone = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Phone);
        phone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    checkRequiredForValidity(phone, position, nameSurname);
                }
                return false;
            }
        });

        phone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRequiredForValidity(phone, nameSurname, position);
            }
        });

        fax = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Fax);

        email = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Email);
        // Email is shown but not editable, and prepareEditInfoObject does not copy it, so it is
        // never part of the object sent to the listener.
        email.setInputType(InputType.TYPE_NULL);

        skype = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Skype);

        site = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Site);

        pointOnMap = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Map);
        pointOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the map from the coordinates already held in objectToEdit; the picked
                // point comes back under PICK_ON_MAP_REQUEST_CODE.
                Intent in = prepareMapIntent(objectToEdit.getCoordinates(), true);

                startActivityForResult(in, Constants.PICK_ON_MAP_REQUEST_CODE);
            }
        });

        updateUserData = (ImageView) mainView.findViewById(R.id.profileEditConfirm);

        interests = (CustomEditText) mainView.findViewById(R.id.Profile_Edit_Input_Interests);

        updateUserData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from the current field texts each time; objectFilled marks every missing
                // required field, so one tap shows all the gaps at once.
                EditUserInfoObject obj = prepareEditInfoObject();

                if (objectFilled(obj)) {
                    listener.updateData(obj);
                }
            }
        });


        // Handlers are set up before fillData, and fillData runs last because it needs every view
        // looked up above.
        initRequestHandlers();
        fillData();

        return mainView;
    }


    /**
     * Fetches the country list and searches it for the entry whose name matches objectToEdit's
     * country, ignoring case, to learn its code for the city chooser.
     */
    protected void getCountryInfo() {
        MAHttpClientManager.doGetAsync(R.string.no_translate_countries, null, new MAJsonAsyncResponseHandler<Country>(mainHandler) {
            @Override
            public void onTaskStart() {
                // The freezer is dismissed in onSuccess only; onTaskFinish does nothing.
                mainHandler.showUIFreezer();
            }

            @Override
            public void onTaskFinish() {


            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, Country response) {
                mainHandler.dismissUIFreezer();

                // Null when no listed name matched, in which case the city field is not clicked
                // again.
                choosedCountry = response;

                // reopen the city chooser only when the country was resolved, otherwise the click would refetch forever
                if (city != null && choosedCountry != null) {
                    city.performClick();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                // Only the positive button triggers a retry; the close button built below is
                // negative, so the switch ignores it.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getCountryInfo();
                                break;
                        }
                    }
                };

                AlertDialogObject object = null;

                // Socket errors get a retry dialog; any other failure gets a request-error dialog
                // with just a close button.
                if (throwable instanceof SocketException) {
                    object = AlertObjectUtils.getObjectOfRetry(clickListener);
                } else {
                    AlertButtonObject closeButt = new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, clickListener);
                    object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, closeButt);

                }

                logger.writeLog(new LogObject(FragmentUserProfile.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));

                mainHandler.showAlert(object);
            }

            @Override
            protected Country parseResponse(InputStream rawJsonData) throws Throwable {
                JsonReader reader = null;
                try {
                    reader = Utils.openReaderSafe(rawJsonData);

                    reader.beginObject();
                    while (reader.hasNext()) {
                        String tName = reader.nextName();

                        // Expects a top-level object holding a "countries" array of objects with
                        // "isoCode" and "name"; every other top-level key is skipped whole.
                        if (tName.equalsIgnoreCase("countries")) {
                            reader.beginArray();

                            // Loops on peek rather than hasNext, so the loop ends exactly at the
                            // array's closing bracket.
                            while (reader.peek() != JsonToken.END_ARRAY) {
                                reader.beginObject();

                                String code = null;
                                String cName = null;

                                // Unknown keys are skipped, so an entry with extra keys besides
                                // isoCode and name still yields both values; if objectToEdit's
                                // country is "germany", an entry named "Germany" matches below.
                                while (reader.peek() != JsonToken.END_OBJECT) {
                                    tName = reader.nextName();

                                    if (tName.equalsIgnoreCase("isoCode")) {
                                        code = reader.nextString();
                                    } else if (tName.equalsIgnoreCase("name")) {
                                        cName = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                // stop reading as soon as the user's country is found
                                if (cName.equalsIgnoreCase(objectToEdit.getCountry())) {
                                    // Returning mid-array leaves the reader unfinished; the
                                    // finally block closes it either way.
                                    return new Country(code, cName);
                                }

                                // Only reached for entries that did not match, so the next entry
                                // starts cleanly.
                                reader.endObject();
                            }

                            reader.endArray();

                        } else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();

                } catch (UnsupportedEncodingException e) {
                    // An encoding failure gives the same null result as "no match"; any other
                    // exception propagates out of parseResponse.
                    return null;
                } finally {
                    Utils.closeJsonReaderSafe(reader);
                }

                // Reached when the whole list was read without a matching name.
                return null;
            }
        }, new HeadersManager.ADDITION_HEADER[0]);
    }

    /**
     * clicked must be a CustomEditText because it is cast below. Each blank editor is marked
     * wrong, which also disables the button; the button state is then re-evaluated, and finally
     * clicked is unmarked and focused.
     */
    protected void checkRequiredForValidity(View clicked, CustomEditText... textEditors) {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "checkRequiredForValidity " + clicked + " " + textEditors.length));

        for (CustomEditText cet : textEditors) {
            String text = cet.getText().toString();

            if (StringUtils.isBlank(text)) {
                showWrongOnEdit(cet);
            }
        }

        // Can only enable the button; disabling happens solely through showWrongOnEdit, so a blank
        // field found above keeps it off unless objectFilled passes.
        checkAndEnableButton();

        // Unmarking after objectFilled ran means the field the user just touched never shows as
        // wrong, even when empty.
        CustomEditText ce = (CustomEditText) clicked;
        ce.setWrong(false);
        ce.requestFocus();
    }

    protected void checkAndEnableButton() {
        // objectFilled also marks missing required fields and clears focus on all six, so this
        // call changes the form, not just the button.
        EditUserInfoObject object = prepareEditInfoObject();


        if (objectFilled(object)) {
            updateUserData.setEnabled(true);
        }
    }

    protected void showWrongOnEdit(CustomEditText cet) {
        cet.setWrong(true);
        updateUserData.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every chooser result ends in checkRequiredForValidity with no extra editors, so only the
        // button check runs and the returned field is unmarked and focused, even on cancel.
        switch (requestCode) {
            case Constants.CHOOSE_COUNTRY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extra = data.getExtras();
                    // Replacing choosedCountry makes the next city tap use the new code; the city
                    // text itself is left as it was.
                    choosedCountry = new Country(extra.getString(ChoseCoutryListActivity.PARAM_CODE), extra.getString(ChoseCoutryListActivity.PARAM_NAME));

                    country.setText(choosedCountry.getCountryName());
                    country.setWrong(false);
                }

                checkRequiredForValidity(country);
                break;

            case Constants.CHOOSE_COMPANY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    String value = data.getExtras().getString(ChoseCompanyListActivity.PARAM_VALUE);

                    company.setText(value);
                }

                checkRequiredForValidity(company);
                break;

            case Constants.CHOOSE_CITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    String value = data.getExtras().getString(ChoseCityListActivity.PARAM_CITY);

                    city.setText(value);
                }

                checkRequiredForValidity(city);
                break;

            case Constants.PICK_ON_MAP_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Written into the activity's object because prepareEditInfoObject copies
                    // coordinates from objectToEdit, not from any view; no validation follows for
                    // this result.
                    objectToEdit.setCoordinates(data.getExtras().getString(PRMapActivity.ARGUMENT_LAT_LNG));
                    logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onAcRes objT " + objectToEdit.getCoordinates()));
                }
                break;

            default:
                break;
        }

        // Every result, including those handled above, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void showChooseCoutry() {
        Intent in = new Intent(getActivity(), ChoseCoutryListActivity.class);

        startActivityForResult(in, Constants.CHOOSE_COUNTRY_REQUEST_CODE);
    }

    protected void showChooseCompany() {
        Intent in = new Intent(getActivity(), ChoseCompanyListActivity.class);

        startActivityForResult(in, Constants.CHOOSE_COMPANY_REQUEST_CODE);
    }

    /**
     * Needs choosedCountry to be non-null; the city click listener only calls this after checking
     * that.
     */
    protected void showChooseCity() {
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "country " + choosedCountry.getCountryCode()));

        Intent in = new Intent(getActivity(), ChoseCityListActivity.class);

        in.putExtra(ChoseCityListActivity.PARAM_COUNTRY, choosedCountry.getCountryCode());

        startActivityForResult(in, Constants.CHOOSE_CITY_REQUEST_CODE);
    }


    /**
     * Each field is emptied and then appended with the saved value, which fires the text watchers;
     * calling this again discards any unsaved edits in the form.
     */
    private void fillData() {
        // Avatar always comes from the application's current user, not from objectToEdit.
        avatar.setUser(MainApplication.getCurrentUser());

        nameSurname.setText("");
        nameSurname.append(objectToEdit.getNameSurname());

        company.setText("");
        company.append(objectToEdit.getCompany());

        position.setText("");
        position.append(objectToEdit.getPosition());

        taxId.setText("");
        taxId.append(objectToEdit.getTaxId());

        country.setText("");
        country.append(objectToEdit.getCountry());

        city.setText("");
        city.append(objectToEdit.getCity());

        phone.setText("");
        phone.append(objectToEdit.getPhone());

        fax.setText("");
        fax.append(objectToEdit.getFax());

        email.setText("");
        email.append(objectToEdit.getEmail());

        skype.setText("");
        skype.append(objectToEdit.getSkype());

        site.setText("");
        site.append(objectToEdit.getSite());

        interests.setText("");
        interests.append(objectToEdit.getInterests());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fills the inherited resources field from the attaching activity.
        resources = activity.getResources();

        // The host activity must implement EditProfileInteractionListener, or this cast throws
        // ClassCastException.
        listener = (EditProfileInteractionListener) activity;
        objectToEdit = ((EditProfileInteractionListener) activity).getEditObject();

        // Assumes getEditObject returned a non-null object, since its coordinates are read
        // straight away.
        logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onAcAtt objT " + objectToEdit.getCoordinates()));

    }

    /**
     * Requires all six required texts to be non-empty and returns false if any is missing; for
     * example, an empty city and an empty phone mark both fields and give false. Fields are never
     * unmarked here.
     */
    protected boolean objectFilled(EditUserInfoObject object) {
        boolean rez = true;

        city.clearFocus();
        company.clearFocus();
        country.clearFocus();
        nameSurname.clearFocus();
        position.clearFocus();
        phone.clearFocus();

        if (StringUtils.isNullOrEmpty(object.getCity())) {
            rez = false;
            city.setWrong(true);
        }

        if (StringUtils.isNullOrEmpty(object.getCompany())) {
            rez = false;
            company.setWrong(true);
        }

        if (StringUtils.isNullOrEmpty(object.getCountry())) {
            rez = false;
            country.setWrong(true);
        }

        if (StringUtils.isNullOrEmpty(object.getNameSurname())) {
            rez = false;
            nameSurname.setWrong(true);
        }

        if (StringUtils.isNullOrEmpty(object.getPosition())) {
            rez = false;
            position.setWrong(true);
        }

        if (StringUtils.isNullOrEmpty(object.getPhone())) {
            rez = false;
            phone.setWrong(true);
        }

        return rez;
    }

    /**
     * Email is not copied, and coordinates come from objectToEdit because no view holds them.
     */
    private EditUserInfoObject prepareEditInfoObject() {
        EditUserInfoObject object = new EditUserInfoObject();

        object.setCity(city.getText().toString());
        object.setCompany(company.getText().toString());
        object.setCountry(country.getText().toString());
        object.setNameSurname(nameSurname.getText().toString());
        object.setPosition(position.getText().toString());
        object.setPhone(phone.getText().toString());
        object.setFax(fax.getText().toString());
        object.setInterests(interests.getText().toString());
        object.setSite(site.getText().toString());
        object.setSkype(skype.getText().toString());
        object.setTaxId(taxId.getText().toString());
        object.setCoordinates(objectToEdit.getCoordinates());

        return object;
    }

    @Override
    protected void sendImage() {
        // imageFile comes from the inherited image picker; if it cannot be opened, the stack trace
        // is printed and the request still goes out without the file part.
        RequestParams params = new RequestParams();

        try {
            params.put("file", imageFile, "image/jpg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Posts to the avatar link for "my" with the three extra headers listed here;
        // sendImageHandler must already exist from initRequestHandlers.
        MAHttpClientManager.doPostAsync(MAHttpClientManager.getStringLink(R.string.no_translate_avatar, "my"), params,
                sendImageHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2,
                HeadersManager.ADDITION_HEADER.NO_CONTENT_TYPE,
                HeadersManager.ADDITION_HEADER.ACCEPT_ENCODING_GZIP);
    }

    @Override
    protected void initRequestHandlers() {
        sendImageHandler = new MAJsonAsyncResponseHandler<String>(mainHandler) {
            @Override
            public void onTaskStart() {
                mainHandler.showUIFreezer();
            }

            @Override
            public void onTaskFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                // Clears the stored avatar link and the view's user, then fillData gives the
                // current user back to the avatar view; the form texts are also reset to
                // objectToEdit's values.
                MainApplication.getCurrentUser().setAvatarLink(null);
                avatar.setUser(null);

                fillData();

                mainHandler.dismissUIFreezer();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                // Failure handling is left to the inherited onSendImageFailed, and the freezer
                // shown at start is not dismissed here.
                onSendImageFailed(statusCode, headers, throwable, failureMessage);

                logger.writeLog(new LogObject(AbstractFragment.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));
            }

            @Override
            protected String parseResponse(InputStream rawJsonData) throws Throwable {
                // Turns the processed body into a String with the platform default charset; the
                // value is not used by onSuccess.
                return new String(Utils.processResponse(rawJsonData));
            }
        };
    }

    @Override
    public void updateTexts() {
        super.updateTexts();

        stringManager.setHintTextToView(nameSurname, R.string.nameSurname);
        stringManager.setHintTextToView(company, R.string.organization);
        stringManager.setHintTextToView(position, R.string.position);
        stringManager.setHintTextToView(site, R.string.site);
        stringManager.setHintTextToView(skype, R.string.skype);
        stringManager.setHintTextToView(email, R.string.email);
        stringManager.setHintTextToView(fax, R.string.fax);
        stringManager.setHintTextToView(phone, R.string.phone);
        stringManager.setHintTextToView(city, R.string.city);
        stringManager.setHintTextToView(taxId, R.string.GPI);
        stringManager.setHintTextToView(country, R.string.country);
        stringManager.setTextToView(changeAvatar, R.string.change);
        stringManager.setTextToView(pointOnMap, R.string.pointOnMap);

        CustomTextView ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_City);
        stringManager.setTextToView(ctv, R.string.city);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Company);
        stringManager.setTextToView(ctv, R.string.organization);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Country);
        stringManager.setTextToView(ctv, R.string.country);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Email);
        stringManager.setTextToView(ctv, R.string.email);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Fax);
        stringManager.setTextToView(ctv, R.string.fax);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Interests);
        stringManager.setTextToView(ctv, R.string.interests);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Name);
        stringManager.setTextToView(ctv, R.string.nameSurname);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Phone);
        // Only the phone label gets an appended asterisk, built from the localized string rather
        // than a resource.
        stringManager.setTextToView(ctv, stringManager.getStringByResID(R.string.phone).concat("*"));
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Position);
        stringManager.setTextToView(ctv, R.string.position);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Site);
        stringManager.setTextToView(ctv, R.string.site);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Skype);
        stringManager.setTextToView(ctv, R.string.skype);
        ctv = (CustomTextView) mainView.findViewById(R.id.Profile_Edit_Text_Tax);
        stringManager.setTextToView(ctv, R.string.GPI);

        ctv = (CustomTextView) mainView.findViewById(R.id.profileTitle);
        stringManager.setTextToView(ctv, R.string.edit);
    }

    /**
     * Host activities implement this. getEditObject supplies the form's starting data in onAttach,
     * and updateData receives an object only after the six required fields pass objectFilled;
     * changeAvatar is not called in this class.
     */
    public interface EditProfileInteractionListener {
        void updateData(EditUserInfoObject object);

        EditUserInfoObject getEditObject();

        void changeAvatar();
    }
}
