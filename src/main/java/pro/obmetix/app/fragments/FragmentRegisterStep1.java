/*
 * Collects the first page of registration data: name and surname, position, country, city and
 * organisation, plus optional map coordinates. Country, organisation and city cannot be typed
 * into. A tap opens a picker activity for a result, and onActivityResult copies the choice back
 * into the field. The city picker needs a country first, and choosing a different country clears
 * the city. On Continue, all five field texts are written into the registration object taken from
 * the host activity in onAttach. The listener's forward callback is called only when objectFilled
 * finds each of the five non-empty.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ctb.utils.com.utils.StringUtils;

import pro.obmetix.app.ChoseCityListActivity;
import pro.obmetix.app.ChoseCompanyListActivity;
import pro.obmetix.app.ChoseCoutryListActivity;
import pro.obmetix.app.PRMapActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.RegisterActivity;
import pro.obmetix.app.interfaces.FragmentAbstractRegister;
import pro.obmetix.app.objects.Country;
import pro.obmetix.app.objects.RegistrationObject;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomEditText;
import pro.obmetix.app.views.CustomTextView;

public class FragmentRegisterStep1 extends FragmentAbstractRegister {

    /**
     * Host activity cast in onAttach. It supplies the registration object and receives the step,
     * back and forward events.
     */
    private FragmentStep1InteractionListener listener;

    /**
     * Registration object that user is creating during using this fragment
     */
    private RegistrationObject registrationObject;

    /**
     * {@link TextView} for giving it as title the string
     * <b>registration</b>
     */
    private CustomTextView textViewRegistration;

    /**
     * Country that user selected
     */
    private Country choosedCountry;

    /**
     * Edit text for inputting country
     */
    private CustomEditText editTextCountry;

    /**
     * {@link EditText} for the user to input full name and surname in the same
     * time
     */
    private CustomEditText editTextNameSurname;

    /**
     * {@link TextView} in which we will put string <b>organisation</b>
     */
    private CustomEditText editTextCompany;

    /**
     * {@link TextView} in which we will put string <b>city</b>
     */
    private CustomEditText editTextCity;

    /**
     * {@link EditText} for user to input her $his position
     */
    private CustomEditText editTextPosition;

    /**
     * {@link TextView} for showing that there is optional option to pick point on
     * map
     */
    private CustomTextView textViewPickOnMap;

    /**
     * {@link Button} that will go to the next registration step / fragment
     */
    private CustomButton buttonContinue;

    /**
     * {@link Button} that will go to the previous registration step / fragment
     */
    private CustomButton buttonBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_register_step_1,
                container, false);

        editTextCity = (CustomEditText) mainView.findViewById(R.id.Register_City);
        stringManager.setHintTextToView(editTextCity, R.string.city);
        // With TYPE_NULL the keyboard cannot edit the field. Its text changes only through the
        // city picker result or through the reset when a new country is chosen. The same holds for
        // organisation and country below.
        editTextCity.setInputType(InputType.TYPE_NULL);
        editTextCity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The city list is opened with the chosen country's code. Until a country is
                // picked, a tap on the city field does nothing.
                if (choosedCountry != null) {
                    editTextCity.setWrong(false);
                    showChooseCity();
                }
            }
        });

        editTextCompany = (CustomEditText) mainView.findViewById(R.id.Register_Company);
        stringManager.setHintTextToView(editTextCompany, R.string.organization);
        editTextCompany.setInputType(InputType.TYPE_NULL);
        editTextCompany.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editTextCompany.setWrong(false);
                showChooseCompany();
            }
        });

        editTextCountry = (CustomEditText) mainView
                .findViewById(R.id.Register_Country);
        stringManager.setHintTextToView(editTextCountry, R.string.country);
        editTextCountry.setInputType(InputType.TYPE_NULL);
        editTextCountry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editTextCountry.setWrong(false);
                showChooseCoutry();
            }
        });

        editTextPosition = (CustomEditText) mainView
                .findViewById(R.id.Register_Position);
        stringManager.setHintTextToView(editTextPosition, R.string.position);
        // The fragment itself is passed as the focus listener. It must therefore implement
        // View.OnFocusChangeListener, which it inherits because this class declares no interface
        // of its own.
        editTextPosition.setOnFocusChangeListener(this);

        editTextNameSurname = (CustomEditText) mainView
                .findViewById(R.id.Register_FullName);
        stringManager.setHintTextToView(editTextNameSurname, R.string.nameSurname);
        editTextNameSurname.setOnFocusChangeListener(this);

        textViewPickOnMap = (CustomTextView) mainView
                .findViewById(R.id.Register_PointOnMap);
        stringManager.setTextToView(textViewPickOnMap, R.string.pointOnMap);
        textViewPickOnMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map result comes back in onActivityResult under PICK_ON_MAP_REQUEST_CODE and
                // only sets the coordinates. objectFilled does not check them, so picking a point
                // stays optional.
                Intent in = prepareMapIntent(null, true);
                startActivityForResult(in, Constants.PICK_ON_MAP_REQUEST_CODE);
            }
        });

        buttonBack = (CustomButton) mainView.findViewById(R.id.Register_Button_Negative);
        stringManager.setTextToView(buttonBack, R.string.back);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onNegativeButtonClicked();
            }
        });

        buttonContinue = (CustomButton) mainView.findViewById(R.id.Register_Button_Positive);
        stringManager.setTextToView(buttonContinue, R.string.forward);
        buttonContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The texts are copied into the registration object before validation. A failed
                // attempt still leaves the latest values there.
                registrationObject.setCity(editTextCity.getText().toString());
                registrationObject.setCompany(editTextCompany.getText()
                        .toString());
                registrationObject.setCountry(editTextCountry.getText().toString());
                registrationObject.setNameSurname(editTextNameSurname.getText()
                        .toString());
                registrationObject.setPosition(editTextPosition.getText()
                        .toString());

                // The listener moves to the next step only if every required field is non-empty.
                // Otherwise the empty fields stay marked wrong and nothing else happens.
                if (objectFilled()) {
                    listener.onPositiveButtonClicked();
                }
            }
        });

        textViewRegistration = (CustomTextView) mainView
                .findViewById(R.id.Register_Title);
        stringManager.setTextToView(textViewRegistration, R.string.registration);

        return mainView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.CHOOSE_COUNTRY_REQUEST_CODE:
                // user choose some country
                if (resultCode == Activity.RESULT_OK) {
                    // Extras are read only on RESULT_OK. A cancelled picker leaves the field
                    // unchanged.
                    Bundle extra = data.getExtras();
                    Country country = new Country(extra.getString(ChoseCoutryListActivity.PARAM_CODE),
                            extra.getString(ChoseCoutryListActivity.PARAM_NAME));
                    // The chosen country is replaced, and the city emptied, only when no country
                    // was set or the code differs. Codes are compared ignoring case, so "de" after
                    // "DE" keeps the current city.
                    if (choosedCountry == null
                            || !choosedCountry.getCountryCode().equalsIgnoreCase(
                            country.getCountryCode())) {
                        choosedCountry = country;
                        editTextCity.setText(new String());
                    }
                    // The field shows the stored country's name. After a same-code result this is
                    // still the earlier country's name.
                    editTextCountry.setText(choosedCountry.getCountryName());
                    editTextCountry.setWrong(false);
                }
                break;
            case Constants.CHOOSE_COMPANY_REQUEST_CODE:
                // user choose some company
                if (resultCode == Activity.RESULT_OK) {
                    String value = data.getExtras().getString(ChoseCompanyListActivity.PARAM_VALUE);
                    editTextCompany.setText(value);
                }
                break;
            case Constants.CHOOSE_CITY_REQUEST_CODE:
                // user choose some city
                if (resultCode == Activity.RESULT_OK) {
                    // The city text is replaced as returned by the picker. The country is not
                    // checked again here.
                    String value = data.getExtras().getString(ChoseCityListActivity.PARAM_CITY);
                    editTextCity.setText(value);
                }
                break;
            case Constants.PICK_ON_MAP_REQUEST_CODE:
                // user picked a point on map
                if (resultCode == Activity.RESULT_OK) {
                    // The coordinates are stored as the string the map activity returned. They go
                    // straight into the registration object without appearing in any field.
                    String value = data.getExtras().getString(PRMapActivity.ARGUMENT_LAT_LNG);
                    registrationObject.setCoordinates(value);
                }
                break;
        }
        // The superclass handler runs after the switch for every request code, including codes
        // this fragment does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Start activity to pick city
     */
    protected void showChooseCity() {
        Intent in = new Intent(getActivity(), ChoseCityListActivity.class);
        // choosedCountry is non-null here because the only caller, the city field's click handler,
        // checks it first.
        in.putExtra(ChoseCityListActivity.PARAM_COUNTRY, choosedCountry.getCountryCode());

        startActivityForResult(in, Constants.CHOOSE_CITY_REQUEST_CODE);
    }

    /**
     * Start activity to pick coutry
     */
    protected void showChooseCoutry() {
        Intent in = new Intent(getActivity(), ChoseCoutryListActivity.class);
        startActivityForResult(in, Constants.CHOOSE_COUNTRY_REQUEST_CODE);
    }

    /**
     * Start activity to pick company
     */
    protected void showChooseCompany() {
        Intent in = new Intent(getActivity(), ChoseCompanyListActivity.class);
        startActivityForResult(in, Constants.CHOOSE_COMPANY_REQUEST_CODE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (FragmentStep1InteractionListener) activity;
            // The registration object is fetched once, when the fragment attaches. The Continue
            // handler and the map result both write into it.
            registrationObject = listener.getRegistrationObject();

        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reports FIRST to the host, so returning to this page from a later step
        // resets the step shown.
        listener.setStep(RegisterActivity.REGISTER_STEP.FIRST);
    }

    @Override
    protected boolean objectFilled() {
        boolean rez = true;
        // Focus is removed from all five fields before they are marked, so no field keeps the
        // cursor while errors are shown.
        editTextCity.clearFocus();
        editTextCompany.clearFocus();
        editTextCountry.clearFocus();
        editTextNameSurname.clearFocus();
        editTextPosition.clearFocus();

        // Each check runs even after an earlier one fails, so all empty fields are marked at once.
        // For example, an empty city and an empty position both get marked and the method returns
        // false. isNullOrEmpty is the only test, so a value of spaces passes.
        if (StringUtils.isNullOrEmpty(registrationObject.getCity())) {
            editTextCity.setWrong(true);
            rez = false;
        }

        if (StringUtils.isNullOrEmpty(registrationObject.getCompany())) {
            editTextCompany.setWrong(true);
            rez = false;
        }

        if (StringUtils.isNullOrEmpty(registrationObject.getCountry())) {
            editTextCountry.setWrong(true);
            rez = false;
        }

        if (StringUtils.isNullOrEmpty(registrationObject.getNameSurname())) {
            editTextNameSurname.setWrong(true);
            rez = false;
        }

        if (StringUtils.isNullOrEmpty(registrationObject.getPosition())) {
            editTextPosition.setWrong(true);
            rez = false;
        }

        return rez;
    }

    /**
     * Adds no methods. It names the listener type this step casts to, and the host must implement
     * everything inherited from the register interaction listener, including getRegistrationObject
     * and setStep.
     */
    public interface FragmentStep1InteractionListener extends
            FragmentRegisterInteractionListener {
    }
}
