/*
 * Shows one user's profile, built from a JSON string passed as an argument, and fills it in from a
 * chain of asynchronous server requests. onCreateView wires the contact rows to dial, mail, chat
 * and browser intents, creates the shared profile response handler through initListeners, then
 * calls getProfileInfo. When that handler succeeds it fills the views and either requests batch
 * info, if ratings are missing, or moves on to rooms and the map. Rooms come as ID lists and their
 * localized names come from a second batch request; the names are then joined into the branches
 * row. The steps share user and userRooms and are chained through uiHandler messages, which run on
 * the main thread.
 */
package pro.obmetix.app.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.interfaces.AbstractFragment;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.objects.FullUserProfile;
import pro.obmetix.app.objects.ProfileInfoRoom;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomButton;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.ObmeTixImage;

/**
 * The host activity must implement ProfileFragmentInteractionListener, because every button
 * action, the freezer config and setFragment go through listener.
 */
public class FragmentUserProfile extends AbstractFragment {

    /**
     * Set in onAttach by casting the host activity. It is used for freezer config, private
     * messages, edit, logout and the language picker, and it is told about this fragment in each
     * onResume.
     */
    private ProfileFragmentInteractionListener                  listener;

    /**
     * Message codes for uiHandler. GET_BATCH_INFO is sent when a loaded profile has no ratings,
     * and GET_ROOMS once ratings are shown or when rooms are retried. Any other code only
     * dismisses the UI freezer.
     */
    protected static final int                                  HOLDER_GET_BATCH_INFO = 1;
    protected static final int                                  HOLDER_GET_ROOMS = 2;

    /**
     * JSON keys read by the room-info batch parser: a "rooms" array of objects, each with an "id"
     * and a "names" object that maps a language to a room name.
     */
    protected static final String                               TAG_ID = "id";
    protected static final String                               TAG_NAMES = "names";
    protected static final String                               TAG_ROOMS = "rooms";

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String                                 ARG_USER_JSON = "user";
    private static final String                                 ARG_CAN_SEND_MESSAGE = "canSend";

    private CustomTextView                                      userJob, userLocation, userEmail, userFax, userName;
    private CustomTextView                                      userWebSite, userTaxId, userSkype;
    private CustomTextView                                      userInterests, userBranches, userPhone;
    private CustomTextView                                      ratingsTrust, ratingsPro, ratingsContra, ratingsThanks;
    private ObmeTixImage                                      userAvatar;
    private LinearLayout                                        languagesLayout, faxLayout, phoneLayout, skypeLayout, webSiteLayout;
    private ImageView                                           languageFlag;
    private RelativeLayout                                      buttonsLayout;
    private CustomButton                                        buttonEdit, buttonLogout;
    private ViewStub                                            languagesStub;
    private ImageView                                           sendPmMessage;
    private CustomTextView                                      screenTitle;
    private MapView                                             mapView;
    private GoogleMap                                           map;

    /**
     * Created once in initListeners and reused by both getProfileInfo and getProfileInfoBatch.
     * Both responses are parsed into user through updateUser, so both end in the same onSuccess.
     */
    private MAJsonAsyncResponseHandler<Boolean>                 aditionalInfoHandler;
    private Resources                                           resources;
    /**
     * Bound to the main looper, so each step it queues runs on the UI thread after the network
     * callback that queued it has returned.
     */
    private Handler                                             uiHandler;

    //user data
    protected ArrayList<ProfileInfoRoom>                        userRooms;
    private FullUserProfile                                     user;
    /**
     * True when the shown user's ID equals the logged-in user's ID. This switches on the language
     * row, the edit and logout buttons and the room link for own rooms, and it keeps empty contact
     * rows visible.
     */
    private boolean                                             isMyProfile;
    private boolean                                             canSendPM;
    /**
     * Reset to 0 in initListeners and only read by the debug log in getProfileBranches.
     */
    private int                                                 fetchedRooms;

    /**
     * Packs the profile JSON and the PM permission into the arguments bundle, so that they are
     * available again in onCreate, including when the system re-creates the fragment.
     */
    public static FragmentUserProfile newInstance(String userJSON, boolean canSendMessage) {

        FragmentUserProfile fragment = new FragmentUserProfile();
        Bundle                          args = new Bundle();

        args.putString(ARG_USER_JSON, userJSON);
        args.putBoolean(ARG_CAN_SEND_MESSAGE, canSendMessage);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments, user, isMyProfile and canSendPM keep their defaults. The later code
        // dereferences user, so a fragment made by newInstance is expected.
        if (getArguments() != null) {

            try {
                user = new FullUserProfile(getArguments().getString(ARG_USER_JSON));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Compares the numeric IDs of the shown user and MainApplication's current user. For
            // example, IDs 42 and 42 give an own-profile screen.
            isMyProfile = user.getUser().getUserID() == MainApplication.getCurrentUser().getUserID();
            canSendPM = getArguments().getBoolean(ARG_CAN_SEND_MESSAGE, false);
        }


        // Only the three message codes above are handled. Each request step is queued here rather
        // than called directly from a response callback.
        uiHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case HOLDER_GET_ROOMS:
                        getProfileBranches();
                        break;

                    case HOLDER_GET_BATCH_INFO:
                        getProfileInfoBatch(user.getUser().getUserID());
                        break;

                    default:
                        mainHandler.dismissUIFreezer();
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the profile layout and looks up its views. Each contact row is an included
        // layout that holds a contactKey label and a contactValue text.
        mainView = inflater.inflate(R.layout.fragment_profile_user, container, false);

        screenTitle      = (CustomTextView) mainView.findViewById(R.id.profileTitle);
        userAvatar       = (ObmeTixImage) mainView.findViewById(R.id.profileAvatar);
        userAvatar.setImageDownloadListener(this);
        // A long press shows the numeric user ID in a toast. It returns false, so the long click
        // is not reported as consumed.
        userAvatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Toast.makeText(activity, "UserID " + user.getUser().getUserID(), Toast.LENGTH_LONG).show();

                return false;
            }
        });

        ratingsContra    = (CustomTextView) mainView.findViewById(R.id.profileNegativeValue);
        ratingsPro       = (CustomTextView) mainView.findViewById(R.id.profilePositiveValue);
        ratingsThanks    = (CustomTextView) mainView.findViewById(R.id.profileThanksValue);
        ratingsTrust     = (CustomTextView) mainView.findViewById(R.id.profileTrustValue);
        userName         = (CustomTextView) mainView.findViewById(R.id.profileFullName);
        userJob          = (CustomTextView) mainView.findViewById(R.id.profileWorkPositionCompany);

        userTaxId        = (CustomTextView) mainView.findViewById(R.id.profileTaxID);

        LinearLayout        mapLayout          = (LinearLayout) mainView.findViewById(R.id.profileMapLayout);
        userLocation                           = (CustomTextView) mainView.findViewById(R.id.profileCountryCity);

        // The Maps SDK is initialized before the map is used with CameraUpdateFactory and
        // BitmapDescriptorFactory. The MapView gets its onCreate here and its other lifecycle
        // calls from this fragment's overrides below.
        MapsInitializer.initialize(activity);
        mapView = (MapView) mainView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        // getMap can return null, so the UI settings here and the camera and marker code in
        // onSuccess only run when map is set.
        map = mapView.getMap();

        if (map != null) {

            // The embedded map is a static preview with no zoom controls, gestures or compass.
            // Tapping its layout opens a full map instead.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
        }

        mapLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the intent from the user's raw coordinates string through
                // prepareMapIntent from the base fragment.
                Intent in = prepareMapIntent(user.getCoordinates(), false);

                startActivity(in);
            }
        });

        phoneLayout      = (LinearLayout) mainView.findViewById(R.id.includePhone);

        ((CustomTextView) phoneLayout.findViewById(R.id.contactKey)).setText(R.string.phone);

        userPhone                              = (CustomTextView) phoneLayout.findViewById(R.id.contactValue);

        userPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL only opens the dialer with the number filled in, without placing a
                // call. The number is read from the text view at click time, so it matches the
                // last loaded profile.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", userPhone.getText().toString(), null));
                startActivity(intent);
            }
        });

        faxLayout        = (LinearLayout) mainView.findViewById(R.id.includeFax);

        ((CustomTextView) faxLayout.findViewById(R.id.contactKey)).setText(R.string.fax);

        userFax                                = (CustomTextView) faxLayout.findViewById(R.id.contactValue);
        // The fax value gets no click action and is disabled.
        userFax.setEnabled(false);

        LinearLayout    emailLayout      = (LinearLayout) mainView.findViewById(R.id.includeEmail);

        ((CustomTextView) emailLayout.findViewById(R.id.contactKey)).setText(R.string.email);

        userEmail                              = (CustomTextView) emailLayout.findViewById(R.id.contactValue);
        userEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // EXTRA_EMAIL takes an array of recipients, here just the shown address. The
                // chooser lets the user pick a mail app.
                Intent          emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { userEmail.getText().toString() });
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));

            }
        });

        skypeLayout      = (LinearLayout) mainView.findViewById(R.id.includeSkype);

        ((CustomTextView) skypeLayout.findViewById(R.id.contactKey)).setText(R.string.skype);

        userSkype                              = (CustomTextView) skypeLayout.findViewById(R.id.contactValue);
        userSkype.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String      skypeUserName = userSkype.getText().toString();

                // Taps on an empty or whitespace-only Skype name do nothing.
                if (!StringUtils.isNullOrEmpty(skypeUserName) && !StringUtils.isBlank(skypeUserName)) {

                    // With no Skype client installed, the user is sent to its store listing
                    // instead.
                    if (!Utils.isSkypeClientInstalled(activity)) {
                        Utils.goToMarket(activity, Constants.SKYPE_PACKAGE_NAME);
                    } else {

                        // Builds a chat URI from the shown name, for example "skype:abc?chat" for
                        // the name "abc". It then targets the client's named component in a new
                        // task.
                        String          skypeUriString = String.format("skype:%1$s?chat", userSkype.getText().toString());
                        Uri             skypeUri = Uri.parse(skypeUriString);
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

                        myIntent.setComponent(new ComponentName(Constants.SKYPE_PACKAGE_NAME, "com.skype.raider.Main"));
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(myIntent);
                    }
                }
            }
        });

        webSiteLayout    = (LinearLayout) mainView.findViewById(R.id.includeWebSite);

        ((CustomTextView) webSiteLayout.findViewById(R.id.contactKey)).setText(R.string.site);

        userWebSite                            = (CustomTextView) webSiteLayout.findViewById(R.id.contactValue);
        userWebSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The shown website text is parsed as a URI exactly as shown, and a chooser picks
                // the browser.
                Intent   browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(userWebSite.getText().toString()));

                startActivity(Intent.createChooser(browserIntent, "Choose Browser..."));
            }
        });

        LinearLayout    interestsLayout  = (LinearLayout) mainView.findViewById(R.id.includeInterests);
        userInterests                   = (CustomTextView) interestsLayout.findViewById(R.id.contactValue);

        LinearLayout        branchesLayout        = (LinearLayout) mainView.findViewById(R.id.includeBranches);
        userBranches                              = (CustomTextView) branchesLayout.findViewById(R.id.contactValue);

        languagesStub                       = (ViewStub) mainView.findViewById(R.id.languagesStub);
        sendPmMessage                       = (ImageView) mainView.findViewById(R.id.profileSendPM);
        sendPmMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands the profile's RoomUser to the host as the PM recipient; it is passed where
                // a ShortUser is expected.
                listener.sendPmMessage(user.getUser());
            }
        });
        buttonsLayout                       = (RelativeLayout) mainView.findViewById(R.id.profileButtonsLayout);

        // On the own profile, the language row is inflated from its stub and the edit and logout
        // buttons are shown. The PM icon is hidden, since a message to oneself makes no sense
        // here.
        if (isMyProfile) {

            languagesLayout = (LinearLayout) languagesStub.inflate();
            languagesLayout.setVisibility(View.VISIBLE);
            languagesLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "languages layout onCLick"));
                    // Only opens the picker through the host. The flag is refreshed later in
                    // updateTexts.
                    listener.showPickLanguage();
                }
            });
            languageFlag                = (ImageView) languagesLayout.findViewById(R.id.languageFlag);
            buttonsLayout.setVisibility(View.VISIBLE);
            buttonEdit                = (CustomButton) buttonsLayout.findViewById(R.id.profileEditProfile);

            buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.editProfile(user);
                }
            });

            buttonLogout                = (CustomButton) buttonsLayout.findViewById(R.id.profileLogOut);
            buttonLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.logout();
                }
            });

            // INVISIBLE keeps the icon's space in the layout, whereas GONE would shift the title
            // row.
            sendPmMessage.setVisibility(View.INVISIBLE);

        } else {

            if (!canSendPM) {
                sendPmMessage.setVisibility(View.INVISIBLE);
            }
        }

        // Must run before getProfileInfo, because it creates the response handler that the request
        // uses and shows the freezer that the response dismisses.
        initListeners();

        // Drops the avatar link that came with the argument JSON before the request. The link that
        // onSuccess logs and hands to userAvatar is whatever user holds after updateUser.
        user.getUser().setAvatarLink(null);
        getProfileInfo();

        return mainView;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Resources are kept here because onSuccess uses them for the location string.
        resources = activity.getResources();
        try {

            // The host activity is cast to the listener interface. A host that does not implement
            // it leaves listener unset.
            listener = (ProfileFragmentInteractionListener) activity;

        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Each MapView lifecycle call is forwarded from the matching fragment callback, as MapView
        // requires. On every resume the host is also told that this fragment is current.
        mapView.onResume();
        listener.setFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        mapView.onLowMemory();
    }

    //region_main_actions
    private void initListeners() {

        // Shows the host's UI freezer. It stays up until the profile handler's onTaskFinish, or
        // until uiHandler gets an unknown message.
        fetchedRooms = 0;
        mainHandler.showUIFreezer(listener.getFreezerConfig());

        // The same handler serves both the profile GET and the batch POST, so this onSuccess can
        // run twice for one screen.
        aditionalInfoHandler = new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {

            @Override
            protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {

                // Runs on the raw response stream. A true result means user was updated and the
                // views should be refreshed.
                return user.updateUser(rawJsonData);
            }


            @Override
            public void onTaskStart() {
            }

            @Override
            public void onTaskFinish() {
                mainHandler.dismissUIFreezer();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, Boolean response) {

                // A false result leaves the views as they are. A true result copies every profile
                // field into its view.
                if (response) {

                    RoomUser roomUser = user.getUser();
                    logger.writeLog(new LogObject(FragmentUserProfile.class, true, new String[]{"user " + user.getUser().getAvatarLink()}));

                    userAvatar.setUser(user.getUser());

                    userEmail.setText(user.getEmail());
                    userFax.setText(user.getFax());
                    userJob.setText(roomUser.getCompany());
                    // Formats the location from the profileLocationCountryCity string, using the
                    // country and the city.
                    userLocation.setText(resources.getString(R.string.profileLocationCountryCity, user.getCountry(), user.getCity()));
                    userName.setText(roomUser.getUserName());
                    userPhone.setText(user.getPhoneNumber());
                    userSkype.setText(user.getSkypeAccount());
                    // Writes the GPI label, a colon and the tax ID. A null tax ID gives just the
                    // label and the colon.
                    stringManager.setTextToView(userTaxId, stringManager.getStringByResID(R.string.GPI).concat(":")
                                                                        .concat(StringUtils.isNull(user.getTaxId()) ? new String() : user.getTaxId()));
                    userWebSite.setText(user.getWebSite());
                    userInterests.setText(user.getInterests());
                    // Called after the texts are set, because it decides visibility from the text
                    // each view now holds.
                    changeVisibility();

                    // Without ratings, the batch request is queued. Its response comes back
                    // through this same onSuccess: if ratings are then present, the else branch
                    // goes on to rooms and the map; otherwise another batch request is queued.
                    if (roomUser.getRatings() == null) {

                        uiHandler.obtainMessage(HOLDER_GET_BATCH_INFO).sendToTarget();
                    } else {
                        LatLng          position;

                        ratingsContra.setText(String.valueOf(roomUser.getRatings().getNegativeRating()));
                        ratingsPro.setText(String.valueOf(roomUser.getRatings().getPositiveRating()));
                        ratingsThanks.setText(String.valueOf(roomUser.getRatings().getThanksRating()));
                        ratingsTrust.setText(String.valueOf(roomUser.getRatings().getTrustRating()));

                        // The rooms request is queued on uiHandler, so it starts after this
                        // callback finishes.
                        uiHandler.obtainMessage(HOLDER_GET_ROOMS).sendToTarget();

                        // Coordinates that parseStringPosition cannot turn into a LatLng come back
                        // as null, and then the map is left alone.
                        position = Utils.parseStringPosition(user.getCoordinates());

                        if (position != null && map != null) {

                            // CameraPosition takes target, zoom, tilt and bearing: here the
                            // constant zoom, 10 degrees of tilt and a north-up bearing.
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(position, Constants.MAP_CAMERA_ZOOM, 10, 0)));
                            initMarker(position);
                        }
                    }

                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, final Throwable throwable, String failureMessage) {

                // Positive means retry: the current UI is dismissed and getProfileInfo runs again,
                // which clears the rooms and contact fields first. Any other button finishes the
                // host activity.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: // retry
                                mainHandler.obtainMessage(Constants.DISMIS_ANY_UI).sendToTarget();
                                getProfileInfo();
                                break;
                            default:
                                activity.finish();
                                break;
                        }
                    }
                };
                AlertDialogObject           object;

                // Socket errors get a retry dialog. Other errors get an error dialog whose only
                // button is a negative close, which therefore finishes the activity.
                if (throwable instanceof SocketException) {

                    object  = AlertObjectUtils.getObjectOfRetry(clickListener);
                } else {

                    object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, clickListener));
                }
                logger.writeLog(new LogObject(FragmentUserProfile.class, throwable, true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));
                mainHandler.showAlert(object);
            }

        };
    }

    /**
     * Only on another user's profile are the fax, phone, Skype and website rows hidden when their
     * text is blank. The own profile keeps them visible, and the email row is never hidden here.
     */
    protected void changeVisibility() {

        if (!isMyProfile) {

            faxLayout.setVisibility(StringUtils.isBlank(userFax.getText().toString()) ? View.GONE : View.VISIBLE);
            phoneLayout.setVisibility(StringUtils.isBlank(userPhone.getText().toString()) ? View.GONE : View.VISIBLE);
            skypeLayout.setVisibility(StringUtils.isBlank(userSkype.getText().toString()) ? View.GONE : View.VISIBLE);
            webSiteLayout.setVisibility(StringUtils.isBlank(userWebSite.getText().toString()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Needs a non-null map. Its only caller is inside onSuccess, after the check for null.
     */
    private void initMarker(LatLng position) {

        MarkerOptions    markerOptions = new MarkerOptions();

        markerOptions.position(position);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
        map.addMarker(markerOptions);
    }
    //endregion

    //region getProfileInfO
    private void getProfileInfo() {
        // Blanks the contact texts so that values from an earlier attempt do not stay on screen
        // during a retry, then asks for the profile by user ID.
        logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "getProfileInfO "));

        // Clearing the rooms makes the next getProfileBranches fetch the room IDs again.
        if (userRooms != null) {
            userRooms.clear();
        }

        userPhone.setText(new String());
        userFax.setText(new String());
        userEmail.setText(new String());
        userSkype.setText(new String());
        userWebSite.setText(new String());

        MAHttpClientManager.doGetAsync(MAHttpClientManager.getStringLink(R.string.no_translate_any_profile, String.valueOf(user.getUser().getUserID())), null, aditionalInfoHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
    }
    //endregion

    //region getProfileInfoBatch
    private void getProfileInfoBatch(int userId) {

        // Posts a body that holds a single ID, not an array; for example, user 42 gives
        // {"UserIds":42}. The response goes to the shared profile handler.
        logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "getProfileInfOBatch "));


            JSONObject json = new JSONObject();

            try {

                json.put("UserIds", userId);
                MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_profile_info_batch, new StringEntity(json.toString()) , aditionalInfoHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);

            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    }
    //endregion

    //region getProfileBranches
    private void getProfileBranches() {

        // Fetches room IDs only when none are cached. The own profile uses the paid-rooms link
        // without an ID; other users use the user-rooms link with their ID.
        if (userRooms == null || userRooms.isEmpty()) {

            MAHttpClientManager.doGetAsync(isMyProfile ? MAHttpClientManager.getStringLink(R.string.no_translate_rooms_paid)
                    : MAHttpClientManager.getStringLink(R.string.no_translate_user_rooms, String.valueOf(user.getUser().getUserID())),
                    null, new MAJsonAsyncResponseHandler<ArrayList<ProfileInfoRoom>>(mainHandler) {

                        @Override
                        public void onTaskStart() { }

                        @Override
                        public void onTaskFinish() {
                        }

                        // Expects an object whose every property is an array of integer room IDs.
                        // Property names are ignored and all arrays are joined in order; for
                        // example {"a":[1,2],"b":[3]} gives rooms 1, 2 and 3.
                        @Override
                        protected ArrayList<ProfileInfoRoom> parseResponse(InputStream rawJsonData) throws Throwable {

                            android.util.JsonReader reader = null;
                            ArrayList<ProfileInfoRoom>  rooms = new ArrayList<>();

                            try {

                                reader = Utils.openReaderSafe(rawJsonData);

                                reader.beginObject();

                                while (reader.hasNext()) {
                                    reader.nextName();
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        ProfileInfoRoom room = new ProfileInfoRoom(reader.nextInt());

                                        rooms.add(room);
                                    }
                                    reader.endArray();
                                }
                                reader.endObject();

                            } catch (java.io.UnsupportedEncodingException uee) {
                            } finally {
                                // The reader is closed in every case, including when parsing
                                // fails.
                                Utils.closeJsonReaderSafe(reader);
                            }

                            return rooms;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, ArrayList<ProfileInfoRoom> response) {

                            // The response replaces the list, and then the room names are
                            // requested for these IDs.
                            userRooms = response;
                            updateBranchesInfo();
                        }

                        @Override
                        public void onFailure(final int statusCode, Header[] headers, Throwable throwable, String failureMessage) {

                            // Retry queues another rooms fetch through uiHandler. Any other button
                            // only closes the dialog, and the profile stays on screen without
                            // branches.
                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE: // retry
                                            uiHandler.obtainMessage(HOLDER_GET_ROOMS).sendToTarget();
                                            break;
                                        default:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            };
                            AlertDialogObject           object;

                            if (throwable instanceof SocketException) {

                                object  = AlertObjectUtils.getObjectOfRetry(clickListener);
                            } else {

                                object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogErrorButtonClose, clickListener));
                            }

                            mainHandler.showAlert(object);
                        }

                    }, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
        } else {
            // Cached rooms skip the ID request and go straight to fetching their names.
            Utils.logD(true, "before updateInfo " + fetchedRooms + " " + userRooms.size());
            updateBranchesInfo();

        }
    }
    //endregion

    //region Branches
    private synchronized  void addActiveRooms() {

        StringBuilder builder = new StringBuilder();
        int             counter = 0;

        for (ProfileInfoRoom sr : userRooms) {
            counter ++;

            sr.changeLanguage(stringManager.getCurrentLanguage());

            String          name = sr.getRoomName();

            if (!StringUtils.isNullOrEmpty(name) && !StringUtils.isBlank(name)) {

                builder.append(name);
                if (counter < userRooms.size()) {
                    builder.append("; ");
                }
            } else {
                break;
            }
        }

        // The branches view may not exist yet when updateTexts calls this before onCreateView.
        if (userBranches != null) {
            userBranches.setText(builder);
        }
    }

    /**
     * Posts every cached room ID as UTF-8 JSON; rooms 5 and 9 give {"ids":[5,9]}. A parsed
     * response then rebuilds the branches text. A failure is only logged, with no dialog.
     */
    protected void updateBranchesInfo() {

        JSONArray       jsonArray = new JSONArray();

        for (ProfileInfoRoom sr : userRooms) {

            jsonArray.put(sr.getRoomID());
        }

        JSONObject              jsonObject = new JSONObject();

        try {
            jsonObject.put("ids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            // Only a true parse result refreshes the branches text.
            MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_room_info_batch, new StringEntity(jsonObject.toString(), "UTF-8"), new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, Boolean response) {

                    if (response) {
                        addActiveRooms();
                    }
                }

                @Override
                public void onTaskStart() {}

                @Override
                public void onTaskFinish() {}

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
                    logger.writeLog(new LogObject(FragmentUserProfile.class, throwable, true, LogObject.LOG_MODE.ERROR, "Update rooms data \nfail " + failureMessage));
                }

                @Override
                protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {

                    try {

                        android.util.JsonReader         reader = Utils.openReaderSafe(rawJsonData);

                        reader.beginObject();

                        while (reader.hasNext()) {

                            String      keyName = reader.nextName();

                            // Only the "rooms" array is read, and any other top-level key is
                            // skipped.
                            if (keyName.equals(TAG_ROOMS)) {

                                reader.beginArray(); // begin rooms array

                                while (reader.peek() != JsonToken.END_ARRAY) {

                                    reader.beginObject();

                                    // A room object without an "id" keeps ID 0, and its names are
                                    // attached to any cached room with ID 0.
                                    int                             roomID = 0;
                                    Map<String, String>             roomTitles= new HashMap<>();

                                    while (reader.peek() != JsonToken.END_OBJECT) {
                                        keyName = reader.nextName();

                                        // Inside each room object, "id" and "names" are read and
                                        // any other key is skipped. Names are collected as
                                        // language-to-title pairs.
                                        if (keyName.equals(TAG_ID)) {

                                            roomID = reader.nextInt();
                                        } else if (keyName.equals(TAG_NAMES)) {

                                            reader.beginObject();

                                            while (reader.peek() != JsonToken.END_OBJECT) {

                                                String          languageName = reader.nextName();
                                                String          roomName = reader.nextString();

                                                roomTitles.put(languageName, roomName);
                                            }
                                            reader.endObject();   //end title names
                                        } else {
                                            reader.skipValue();
                                        }
                                    }

                                    //find room and add to room names
                                    for (ProfileInfoRoom  spr : userRooms) {

                                        // The titles are added to every cached room with the
                                        // matching ID, so duplicate IDs get the same titles.
                                        if (spr.getRoomID() == roomID) {

                                            spr.addTitlesToRoom(roomTitles);
                                        }
                                    }

                                    reader.endObject();
                                }

                                reader.endArray();
                            } else {
                                reader.skipValue();
                            }
                        }


                         reader.endObject();

                    } catch (java.io.UnsupportedEncodingException uee) {
                        // An encoding error makes the parse return false, so the branches text is
                        // not rebuilt.
                        uee.printStackTrace();
                        return false;
                    }

                    return true;
                }
            }, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    //endregion

    @Override
    public void updateTexts () {

        // Re-applies all language-dependent text; it is called again when the app language
        // changes. The title is the myProfile string on the own profile, otherwise the user's
        // name.
        super.updateTexts();

        stringManager.setTextToView(screenTitle, isMyProfile ? stringManager.getStringByResID(R.string.myProfile) : user.getUser().getUserName());
        stringManager.setTextToView(buttonEdit, R.string.edit);
        stringManager.setTextToView(buttonLogout, R.string.logout);

        // The tax line is rebuilt only once the name view has text, which happens after a
        // successful profile response.
        if (StringUtils.isNotBlank(userName.getText().toString())) {
            stringManager.setTextToView(userTaxId, stringManager.getStringByResID(R.string.GPI).concat(":")
                                                                    .concat(StringUtils.isNull(user.getTaxId()) ? new String() : user.getTaxId()));
        }

        // Re-labels each contact row from the INCLUDE_LAYOUTS table.
        for (INCLUDE_LAYOUTS         il: INCLUDE_LAYOUTS.values()) {

            setContactKeyString(il.getIncludeID(), il.getStringID(), il.getDefaultVal());
        }

        if (languageFlag != null) {

            logger.writeLog(new LogObject(this.getClass(), true, LogObject.LOG_MODE.INFO, "language flag set " + stringManager.getCurrentLanguage()));

            // Looks up a drawable named "flag_" plus the current language code, for example
            // "flag_en" for "en".
            languageFlag.setImageResource(stringManager.getResIdentifier(String.format("flag_%1$s", stringManager.getCurrentLanguage()), "drawable"));
        }

        // Cached rooms switch to the new language and the branches text is rebuilt from them.
        if (userRooms != null) {

            for (ProfileInfoRoom sr : userRooms) {

                sr.changeLanguage(stringManager.getCurrentLanguage());
            }

            addActiveRooms();
        }
    }

    /**
     * Finds the included row by its ID, then its contactKey label, and sets the string resource
     * through stringManager.
     */
    private void setContactKeyString(int includeId, int stringId, String defaultValue) {

        CustomTextView      ctv = (CustomTextView) ((LinearLayout)mainView.findViewById(includeId)).findViewById(R.id.contactKey);

        stringManager.setTextToView(ctv, stringId);
    }

    /**
     * Contract the host activity must implement: freezer config, PM, logout, edit, language picker
     * and language change, and tracking of the current fragment.
     */
    public interface ProfileFragmentInteractionListener {

        public FreezerConfigObject                                      getFreezerConfig();

        public void                                                     sendPmMessage(ShortUser sender);

        public void                                                     logout();

        public void                                                     editProfile(FullUserProfile profile);

        public void                                                     showPickLanguage();

        public void                                                     changeAppLanguage(String language);

        public void                                                     setFragment(AbstractFragment fragment);
    }

    /**
     * Pairs each included contact row with its label string, so that updateTexts can re-label all
     * of them in one loop.
     */
    private enum INCLUDE_LAYOUTS {

        INCLUDE_BRANCEHS(R.id.includeBranches, R.string.branchesOfInterests, ""),
        INCLUDE_EMAIL(R.id.includeEmail, R.string.email, ""),
        INCLUDE_FAX(R.id.includeFax, R.string.fax, ""),
        INCLUDE_INTERESTS(R.id.includeInterests, R.string.interests, ""),
        INCLUDE_PHONE(R.id.includePhone, R.string.phone, ""),
        INCLUDE_SKYPE(R.id.includeSkype, R.string.skype, ""),
        INCLUDE_WEBSITE(R.id.includeWebSite, R.string.site, "");

        private int                                             includeID, stringID;
        private String                                          defaultVal;

        INCLUDE_LAYOUTS(int includeID, int stringID, String defaultVal) {

            this.includeID      = includeID;
            this.stringID       = stringID;
            this.defaultVal     = defaultVal;
        }

        public String getDefaultVal() {
            return defaultVal;
        }

        public int getIncludeID() {

            return includeID;
        }

        public int getStringID() {
            return stringID;
        }
    }
}
