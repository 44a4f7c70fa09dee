/*
 * Runs profile jobs against the in-process server: each test logs in through the real login screen
 * and builds ProfileActivity from the intent MainActivity queued. It then checks both the screen
 * and the user records in server.Main.store(). @Before saves and @After restores the app language
 * and the default Locale, which outlive a test, and @After closes the app before it stops the
 * server. The static helpers are shared with AddRoomTest. They wait through until, which polls up
 * to 30 s and fails the test on a timeout, and they find views by their shown text.
 */
package pro.obmetix.app.profile;

import static host.Phone.isShown;
import static host.Phone.visibleTexts;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import pro.obmetix.app.ChoseCityListActivity;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.ProfileActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.KeepRoomLockedManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.views.ObmeTixImage;
import server.Store;

/** Profile jobs of a logged-in user: view a profile, edit it, change the avatar, choose the language. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	/**
	 * Read before each test and restored after it.
	 */
	private String language;
	private Locale locale;
	private ActivityController<MainActivity> app;

	@Before
	public void startServer() throws Exception {
		// the app's language lives in a singleton that outlives the test
		language = StringManager.getInstance().getCurrentLanguage();
		locale = Locale.getDefault();
		server.Main.start();
	}

	@After
	public void stopServer() {
		// The app is closed while the server still answers, and only then is the language
		// restored.
		close(app);
		StringManager.getInstance().changeLanguage(language);
		Locale.setDefault(locale);
		server.Main.stop();
	}

	@Test
	public void anotherUsersProfileShowsDataRoomsRatingsAndItsContactRowsStartTheirIntents() throws Exception {
		MainActivity main = (app = logIn("ivan@example.org", "ivan123")).get();
		// The participant list of the room the main screen shows.
		final ListView participants = (ListView) main.findViewById(R.id.roomParticipantsList);
		// Anna is in the room Bricks
		until(() -> openDrawer(main).contains("Bricks"));
		// Opening the room fills the participant list from the server.
		tapRow(main.findViewById(R.id.mainFragmentProfileActions), "Bricks");
		// The row is found by the user id of its item, not by its text.
		until(() -> rowOfUser(participants, 2) >= 0);
		// A null view is enough for the click, given the position.
		participants.performItemClick(null, rowOfUser(participants, 2), 0);
		// The click queued the profile intent that openProfile builds the screen from.
		ProfileActivity profile = openProfile(main);

		assertEquals("Anna Smirnova", text(profile, R.id.profileFullName));
		assertEquals("Baltic Timber", text(profile, R.id.profileWorkPositionCompany));
		assertEquals("7", text(profile, R.id.profilePositiveValue));
		assertEquals("2", text(profile, R.id.profileTrustValue));
		assertEquals("Bricks", value(profile, R.id.includeBranches));
		assertEquals("Russia, Saint Petersburg", text(profile, R.id.profileCountryCity));
		assertFalse(isShown(profile, R.id.includeFax));
		assertTrue(isShown(profile, R.id.profileSendPM));

		// getNextStartedActivity takes intents off the queue in order, so each tap is checked
		// before the next.
		profile.findViewById(R.id.includePhone).findViewById(R.id.contactValue).performClick();
		Intent dial = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// For a tel: URI the scheme-specific part is the number itself.
		assertEquals("+7 812 000-00-02", dial.getData().getSchemeSpecificPart());
		profile.findViewById(R.id.includeEmail).findViewById(R.id.contactValue).performClick();
		// Mail and web site go through a chooser, which chosen unwraps.
		Intent mail = chosen(shadowOf(profile).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("anna@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		profile.findViewById(R.id.includeWebSite).findViewById(R.id.contactValue).performClick();
		Intent web = chosen(shadowOf(profile).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://baltic-timber.example"), web.getData());
	}

	@Test
	public void profileThatCannotBeLoadedShowsTheErrorAndCloses() throws Exception {
		MainActivity main = (app = logIn("ivan@example.org", "ivan123")).get();
		// The server has no user 99, so loading fails and its status, 404, is shown after the
		// error message.
		main.showProfile(new JSONObject("{\"id\":99,\"fullName\":\"Gone User\"}"), false);
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The negative button is expected to close the profile screen.
		alert(profile.getString(R.string.dialogErrorMessage) + " 404").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> profile.isFinishing());
	}

	@Test
	public void editedProfileIsSavedAndShownAfterTheReloadButAnEmptyNameSendsNothing() throws Exception {
		final ProfileActivity profile = openOwnProfile((app = logIn("ivan@example.org", "ivan123")).get());
		profile.findViewById(R.id.profileEditProfile).performClick();
		// Edit mode is on once its name field shows.
		until(() -> isShown(profile, R.id.Profile_Edit_Input_Name));
		EditText name = (EditText) profile.findViewById(R.id.Profile_Edit_Input_Name);

		name.setText("");
		profile.findViewById(R.id.profileEditConfirm).performClick();
		// An empty name turns the field's hint to the error colour.
		assertEquals(0xFFD32F2F, name.getCurrentHintTextColor());
		// A fixed 2.5 s pause, after which the server still holds the old name, so nothing was
		// sent.
		waitFor(() -> false, 2500);
		assertEquals("Ivan Petrov", user(1).profile.get("fullName"));
		assertTrue(isShown(profile, R.id.Profile_Edit_Input_Name));

		// the city picker needs the country: its code comes from the countries list
		profile.findViewById(R.id.Profile_Edit_Input_City).performClick();
		// peek leaves the intent queued, so the next line takes this same one.
		until(() -> shadowOf(profile).peekNextStartedActivityForResult().intent.hasExtra("countryCode"));
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("RU", pick.intent.getStringExtra("countryCode"));
		final ChoseCityListActivity cities = Robolectric.buildActivity(ChoseCityListActivity.class, pick.intent).setup().get();
		// The server lists four cities for RU; position 2 is Kazan, as the checks at the end
		// confirm.
		until(() -> cities.getListView().getCount() == 4);
		cities.getListView().performItemClick(null, 2, 0);
		// The result is handed back by hand, as Robolectric doesn't pass it between built
		// activities.
		shadowOf(profile).receiveResult(pick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());

		name.setText("Ivan Sidorov");
		((EditText) profile.findViewById(R.id.Profile_Edit_Input_Skype)).setText("ivan.sidorov");
		((EditText) profile.findViewById(R.id.Profile_Edit_Input_Site)).setText("https://stroymontazh.example");
		profile.findViewById(R.id.profileEditConfirm).performClick();
		// Both conditions must hold, so an old name left on the view screen can't pass the wait.
		until(() -> isShown(profile, R.id.profileFullName) && text(profile, R.id.profileFullName).equals("Ivan Sidorov"));
		until(() -> value(profile, R.id.includeSkype).equals("ivan.sidorov"));
		assertEquals("https://stroymontazh.example", value(profile, R.id.includeWebSite));
		assertTrue(isShown(profile, R.id.includeWebSite));
		assertEquals("Russia, Kazan", text(profile, R.id.profileCountryCity));
		// The city was saved on the server, not only shown.
		assertEquals("Kazan", user(1).profile.get("city"));
	}

	@Test
	public void pickedImageBecomesTheAvatarButOneTooBigIsRefused() throws Exception {
		final ProfileActivity profile = openOwnProfile((app = logIn("ivan@example.org", "ivan123")).get());
		profile.findViewById(R.id.profileEditProfile).performClick();
		until(() -> isShown(profile, R.id.Edit_Profile_Button_Change));

		// 6 × 1024 × 1024 = 6,291,456 bytes; only the size matters, since the refusal must show
		// and no avatar may reach the server.
		File big = new File(profile.getCacheDir(), "big.jpg");
		try (FileOutputStream out = new FileOutputStream(big)) {
			out.write(new byte[6 * 1024 * 1024]);
		}
		pickFromGallery(profile, big);
		alert(profile.getString(R.string.imageToBig)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(user(1).avatar);

		// A 64×64 opaque red image whose centre pixel later identifies it on screen.
		Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		File picked = new File(profile.getCacheDir(), "red.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pickFromGallery(profile, picked);
		// The upload is done once the store holds an avatar.
		until(() -> user(1).avatar != null);
		// Back leaves edit mode for the view screen, which loads the new avatar.
		profile.onBackPressed();
		until(() -> isShown(profile, R.id.profileFullName) && avatarColor(profile) == 0xFFFF0000);
	}

	@Test
	public void chosenLanguageSwitchesLabelsAndRoomNamesNowAndIsKeptForTheNextStart() throws Exception {
		// StringManager keeps the resources of the app it was first made for, which an earlier test
		// started: on a phone that is this app
		Field strings = StringManager.class.getDeclaredField("instance");
		strings.setAccessible(true);
		// A null receiver, as the field is static.
		strings.set(null, null);
		StringManager.newInstance(RuntimeEnvironment.getApplication());
		ProfileActivity profile = openOwnProfile((app = logIn("ivan@example.org", "ivan123")).get());
		// Room names are joined with "; ".
		assertEquals("Bricks; Sawn timber", value(profile, R.id.includeBranches));
		// Picks the row by its shown text in the dialog.
		pickLanguage(profile, "Русский");
		assertEquals("Мой профиль", text(profile, R.id.profileTitle));
		assertEquals("Изменить", text(profile, R.id.profileEditProfile));
		assertEquals("Кирпич; Пиломатериалы", value(profile, R.id.includeBranches));
		// The flag must be the Russian flag drawable resource.
		assertEquals(R.drawable.flag_ru, shadowOf(((ImageView) profile.findViewById(R.id.languageFlag)).getDrawable()).getCreatedFromResId());
		// The profile screen and the app are closed, and the chosen language must outlast them.
		profile.finish();
		close(app);

		// the next start fetches the strings of the chosen language and logs in with the saved account
		final MainActivity main = (app = Robolectric.buildActivity(MainActivity.class).setup()).get();
		until(() -> text(main, R.id.leftDrawerProfileName).length() > 0);
		profile = openOwnProfile(main);
		assertEquals("Мой профиль", text(profile, R.id.profileTitle));
		assertEquals("Изменить", text(profile, R.id.profileEditProfile));
		assertEquals("Кирпич; Пиломатериалы", value(profile, R.id.includeBranches));
		// Switching back must turn labels and room names to English again at once.
		pickLanguage(profile, "English");
		assertEquals("My profile", text(profile, R.id.profileTitle));
		assertEquals("Edit", text(profile, R.id.profileEditProfile));
		assertEquals("Bricks; Sawn timber", value(profile, R.id.includeBranches));
	}

	/** The log-in of LoginTest, until the left drawer shows the user's own profile. */
	static ActivityController<MainActivity> logIn(String email, String password) throws Exception {
		// Waits for the email field, types the account, taps log in, and returns once the drawer
		// shows the profile name.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = app.get();
		until(() -> isShown(main, R.id.loginEditTextEmail));
		((EditText) main.findViewById(R.id.loginEditTextEmail)).setText(email);
		((EditText) main.findViewById(R.id.loginEditTextPassword)).setText(password);
		main.findViewById(R.id.loginBtnLogin).performClick();
		until(() -> text(main, R.id.leftDrawerProfileName).length() > 0);
		return app;
	}

	/** Leaves the app as the user does, which ends its STOMP link and presence posts for the next test. */
	static void close(ActivityController<MainActivity> app) {
		// Null when a test failed before logging in or has already closed the app itself.
		if (app != null) {
			// Runs the lifecycle down in the order a real exit takes.
			app.pause().stop().destroy();
			KeepRoomLockedManager.getInstance("").endThread();
		}
	}

	private static ProfileActivity openOwnProfile(MainActivity main) throws Exception {
		// The profile info on the main screen opens the user's own profile.
		main.findViewById(R.id.mainFragmentProfileInfo).performClick();
		return openProfile(main);
	}

	/** The profile screen that the activity started, once its rooms are shown. */
	private static ProfileActivity openProfile(Activity from) throws Exception {
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		// A non-empty rooms row shows the profile data has loaded.
		until(() -> value(profile, R.id.includeBranches).length() > 0);
		return profile;
	}

	private static void pickFromGallery(ProfileActivity profile, File image) throws Exception {
		// Change avatar, then the gallery option, which starts a document picker.
		profile.findViewById(R.id.Edit_Profile_Button_Change).performClick();
		profile.findViewById(R.id.Select_Gallery_Button).performClick();
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		// Returns the file's URI as the picker's successful result.
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// Confirms the send question, whose text is the send string plus a question mark.
		alert(profile.getString(R.string.send) + "?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void pickLanguage(ProfileActivity profile, String language) throws Exception {
		((View) profile.findViewById(R.id.languageFlag).getParent()).performClick();
		// Runs the queued fragment transaction, so the picker can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment picker = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("languagePicker");
		ListView languages = (ListView) picker.getView().findViewById(R.id.languagesListView);
		// The row is the index of the language among the list's visible texts, which holds only
		// with one text per row.
		int row = visibleTexts(languages).indexOf(language);
		languages.performItemClick(languages.getChildAt(row), row, 0);
		// Lets the language switch apply before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour in the middle of the avatar that the profile screen shows, once it has faded in. */
	private static int avatarColor(Activity profile) {
		// 300 ms of frames let the fade-in finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ObmeTixImage avatar = (ObmeTixImage) profile.findViewById(R.id.profileAvatar);
		// 0 never equals opaque red, so until keeps waiting while the avatar isn't a layered
		// drawable yet.
		if (!(avatar.getImageDrawable() instanceof LayerDrawable)) {
			return 0;
		}
		LayerDrawable faded = (LayerDrawable) avatar.getImageDrawable();
		// The last layer is the image being faded in.
		Bitmap image = ((BitmapDrawable) faded.getDrawable(faded.getNumberOfLayers() - 1)).getBitmap();
		// For the 64×64 image the centre is pixel (32, 32).
		return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
	}

	private static int rowOfUser(ListView list, int userId) {
		// Returns -1 when the user is not listed, which keeps the wait at >= 0 going.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Items that are not ShortUser are passed over.
			if (item instanceof ShortUser && ((ShortUser) item).getUserID() == userId) {
				return i;
			}
		}
		return -1;
	}

	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The intent wrapped inside the chooser.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The alert that shows this message, once it shows. */
	static AlertDialog alert(String message) throws Exception {
		// Only the latest dialog is looked at, and it must be showing and contain the message, so
		// an older alert with the same text doesn't count.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the left drawer and lets a second of frames pass, which slides it in; returns its texts. */
	static List<String> openDrawer(MainActivity main) {
		main.findViewById(R.id.chatImageViewMenu).performClick();
		View screen = main.getWindow().getDecorView();
		// An off-screen canvas the size of the screen, so each frame is really drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms make 960 ms, about a second, for the drawer to slide in.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
		// The texts of the drawer's list, including its room names.
		return visibleTexts(main.findViewById(R.id.mainFragmentProfileActions));
	}

	/** Taps the row of the list under root that shows this text. */
	static void tapRow(View root, String text) {
		// The text must be shown somewhere under root, or the climb below throws a
		// NullPointerException.
		View row = shownText(root, text);
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		AbsListView list = (AbsListView) row.getParent();
		// The position is taken from the row view itself.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private static View shownText(View view, String text) {
		// contentEquals compares with any CharSequence, styled text included; views not shown are
		// skipped.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shownText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Store.User user(int id) {
		return server.Main.store().users.get(id);
	}

	static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Returns "" for a missing view or one that isn't a TextView, so wait conditions stay
		// false instead of throwing.
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}

	/** The value of a contact row of the profile screen. */
	static String value(Activity profile, int row) {
		// The value sits inside the contact row's included layout.
		return ((TextView) profile.findViewById(row).findViewById(R.id.contactValue)).getText().toString();
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// Waits up to 30 s; a condition that never holds fails the test here.
		assertTrue(waitFor(condition, 30000));
	}
}
