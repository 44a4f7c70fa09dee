/*
 * Lets the user pick rooms to join, paying through in-app billing for every room after the first,
 * and then saves each room's push-notification flag to the server. A pager holds the root room
 * list at page 0 and appends child lists as the user drills into rooms that have children. Swiping
 * is off, so pages change only through showChildrenFor and back. Adding a room runs
 * addRoomClicked, then either a first-buy alert or startPayment and consumeListener, then
 * addRoomToServer and addRoomToList, with roomToAdd carrying the chosen room through these
 * asynchronous steps. The tick is enabled while changes are unsaved, and leaving with it enabled
 * posts the push settings through commitChangesAndExit before finishing.
 */
package pro.obmetix.app;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;

import ctb.utils.com.objects.LogObject;
import ctb.utils.com.objects.LogObject.LOG_MODE;

import iabs.interfaces.BuyListener;
import iabs.interfaces.ConsumeListener;
import iabs.interfaces.IABPurchase;
import iabs.objects.BuyItemResult;
import iabs.objects.ConsumeItemResponse;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.adapters.RoomsFragmentAdapter;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.fragments.FragmentAddRoomChild;
import pro.obmetix.app.fragments.FragmentAddRoomRoot;
import pro.obmetix.app.fragments.FragmentChatMain;
import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment.AddBranchFragmentInteractionlistener;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.IABPaymentManager;
import pro.obmetix.app.objects.AddBranchServerBranch;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.AlertDialogObject.BUTTONS_TYPE;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.AlertObjectUtils.ALERT_TYPE;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomPager;
import pro.obmetix.app.views.CustomTextView;

public class AddRoomActivity extends AbstractActivity implements AddBranchFragmentInteractionlistener
		, OnClickListener {

	/**
	 * JSON field carrying a room's push flag in the push-config request.
	 */
	public static final String TAG_ENABLE_PUSH = "enablePushNotifications";
	public static final String PICKED_ROOM = "pickedRoom";
	/**
	 * CURRENT_ROOM_LIST holds an int count on the incoming intent but a JSON string of room IDs in
	 * the result intent.
	 */
	public static final String CURRENT_ROOM_LIST = "currentUserRoomsCount";
	public static final String TAG_ID= "id";
	private RoomsFragmentAdapter adapter;
	/**
	 * Push flag last recorded per room ID. changePushState compares current flags against it, and
	 * a missing key reads as false.
	 */
	private SparseBooleanArray userBranchesNotifications;

	/**
	 * Room chosen in addRoomClicked and read by the purchase, consume and server callbacks. It is
	 * cleared on a failed purchase or consume, and addRoomToServer needs it non-null.
	 */
	private AddBranchServerBranch roomToAdd;
	private CustomTextView title;
	/**
	 * Rooms the user had on entry. Zero means a first buy, which changes how back, the tick and
	 * changePushState behave.
	 */
	private int totalUserRooms;
	private ImageView confirmOperation;
	private CustomPager viewPager;
	private IABPaymentManager paymentManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The payment manager gets first chance at the result because the purchase flow returns
		// through this callback. Results it does not claim get the normal handling.
		if (paymentManager != null
				&& paymentManager.handleRequestResult(requestCode, resultCode, data)) {
			logger.writeLog(new LogObject(this.getClass(), true, LOG_MODE.INFO, "onActivityResult handled by IABUtil."));

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void resetStates() {
		// Hands the recorded push flags to the root fragment so its rooms show the saved state
		// again. It is called before leaving without saving.
		adapter.getFragment(0).updateUserRoomsNotification(userBranchesNotifications);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built anew below, so the restored ones are not wanted.
		super.onCreate(null);
		Bundle bundle =getIntent().getExtras();
		// Without extras totalUserRooms cannot be read, so the app restarts and the rest of setup
		// is skipped, leaving views, adapter and paymentManager unset.
		if(bundle == null) {
			Utils.restartApp(instance);
			return;
		}

		this.paymentManager = MainApplication.getPaymentManager();
		setContentView(R.layout.activity_add_room);
		confirmOperation = (ImageView)findViewById(R.id.tickImageView);
		confirmOperation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On a first buy the tick passes an empty Intent, so finishBuyBranches sets
				// RESULT_OK. Otherwise null leads to the default back handling without setting a
				// result.
				if(totalUserRooms == 0) {
					commitChangesAndExit(new Intent());
				} else {
					commitChangesAndExit(null);
				}
			}
		});
		title = (CustomTextView)findViewById(R.id.addRoomTitle);
		viewPager = (CustomPager) findViewById(R.id.customPager1);
		// Pages within two positions of the current one stay alive while navigating.
		viewPager.setOffscreenPageLimit(2);
		adapter = new RoomsFragmentAdapter(fragmentManager);
		// Swiping is disabled, so pages change only through showChildrenFor and onBackPressed.
		viewPager.setReceiveInput(false);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				title.setText(adapter.getFragmentByPosition(position).getTitle());
				// The tick is shown only on the root page.
				if(position == 0) {
					confirmOperation.setVisibility(View.VISIBLE);
				} else {
					confirmOperation.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		adapter.addFragment(new FragmentAddRoomRoot(), 0);
		title.setText(adapter.getFragmentByPosition(0).getTitle());
		confirmOperation.setVisibility(View.VISIBLE);
		// Nothing is unsaved yet; addRoomToList and changePushState enable the tick later.
		confirmOperation.setEnabled(false);
		// Defaults to 0 if the extra is absent.
		totalUserRooms = bundle.getInt(CURRENT_ROOM_LIST);
		userBranchesNotifications = new SparseBooleanArray();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
	}

	/**
	 * With unsaved changes, posts every user room with its push flag, e.g.
	 * {"rooms":[{"id":4,"enablePushNotifications":true}]}, and finishes only after the server
	 * accepts it. Otherwise it finishes at once. A null intent ends through the default back
	 * handling, and a non-null one as RESULT_OK.
	 */
	protected void commitChangesAndExit(final Intent intentToSend) {
		if(confirmOperation.isEnabled()) {
			final JSONObject json = new JSONObject();
			JSONArray arr = new JSONArray();
			try {
				for(AddBranchServerBranch sbsb: adapter.getUserRooms()) {
					final JSONObject dataObj = new JSONObject();
					dataObj.put(TAG_ID, sbsb.getRoom().getRoomID());
					dataObj.put(TAG_ENABLE_PUSH, sbsb.isPushEnabled());
					arr.put(dataObj);
				}
				json.put("rooms", arr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				final StringEntity se= new StringEntity(json.toString(), "UTF-8");
				MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_change_push_config, se
						, new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {
					@Override
					public void onTaskStart() {
						mainHandler.showUIFreezer();
					}

					@Override
					public void onTaskFinish() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, Boolean response) {
						// Changes are now saved, so the tick is turned off before finishing with
						// this call's intent.
						confirmOperation.setEnabled(false);
						mainHandler.dismissUIFreezer();
						finishBuyBranches(intentToSend);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
						OnClickListener clickListener = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Close abandons the save and goes back without a result; any
								// other button retries the same post with the same intent.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									finishBuyBranches(null);
									break;
								default:
                                    commitChangesAndExit(intentToSend);
									break;
								}
							}
						};
						AlertDialogObject object;
						// A socket error gets a retry dialog; other errors show the status with a
						// single Close button.
						if(throwable instanceof SocketException) {
							object = AlertObjectUtils.getObjectOfRetry(clickListener);
						} else {

							object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable,
									new AlertButtonObject(BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dialogRetryButtonClose,
									clickListener));
						}
						logger.writeLog(new LogObject(AddRoomActivity.class
								, true, LOG_MODE.INFO, "failure no_translate_change_push_config "+failureMessage + " " + statusCode));
						mainHandler.showAlert(object);
					}

					@Override
					protected Boolean parseResponse(InputStream rawJsonData)
							throws Throwable {
						return null;
					}
				},HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			finishBuyBranches(intentToSend);
		}
	}
	@Override
	public void onBackPressed() {
		int currentItem = viewPager.getCurrentItem();
		if(currentItem == 0) {
			if(totalUserRooms == 0) {
				// first buy: nothing should happen
			} else {
				// Unsaved push changes trigger a warning first, and dialogConfirmSaveClickListener
				// then either leaves without saving or stays.
				if(confirmOperation.isEnabled()) {
					mainHandler.showAlert(AlertObjectUtils.getObjectOfLocalError(ALERT_TYPE.SAVE_DATA_BEFORE_EXIT
							, new AlertButtonObject(R.string.dataNotSavedWarningOk, dialogConfirmSaveClickListener)
							, new AlertButtonObject(BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dataNotSavedWarningCancel, dialogConfirmSaveClickListener)));
		        } else if(totalUserRooms == adapter.getUserRooms().size()) {
                    // Same room count as on entry and nothing unsaved, so leave as a plain cancel.
                    logger.writeLog(new LogObject(getClass(), true, LOG_MODE.INFO, "onBackPressed with cancel"));
		            super.onBackPressed();
		        } else {
                    // Rooms were added, so their IDs are returned as RESULT_OK.
                    logger.writeLog(new LogObject(getClass(), true, LOG_MODE.INFO, "onBackPressed will sendData"));
					Intent in = getIntentForResult();
		            finishBuyBranches(in);
		        }
			}
		} else {
			// On a child page, back steps to the previous page instead of leaving.
			viewPager.setCurrentItem(currentItem-1);
		}
	}

	/**
	 * Builds the result intent with the user's room IDs as a JSON array string under
	 * CURRENT_ROOM_LIST; rooms 4 and 9 give "[4,9]".
	 */
	private Intent getIntentForResult() {
		Intent in = new Intent();
		JSONArray array = new JSONArray();
		for(AddBranchServerBranch absb: adapter.getUserRooms()) {
			array.put(absb.getRoom().getRoomID());
		}
		in.putExtra(CURRENT_ROOM_LIST, array.toString());
		return in;
	}

	/**
	 * A null intent calls the superclass back handling directly, bypassing this class's
	 * onBackPressed and its unsaved-change checks. Otherwise the intent is returned as RESULT_OK.
	 */
	private void finishBuyBranches(final Intent in) {
		if(in == null) {
			super.onBackPressed();
		} else {
			setResult(RESULT_OK, in);
			finish();
		}
	}
	@Override
	public void addRoomClicked(final AddBranchServerBranch room) {
		roomToAdd = room;
	    logger.writeLog(new LogObject(AddRoomActivity.class, true, LOG_MODE.INFO, "addRoomClicked  "));
		// The first room skips billing: the alert's Buy button calls addRoomToServer directly,
		// which then picks the free endpoint. The flag passed tells the alert whether the room has
		// no children. Later rooms go through startPayment.
		if(adapter.getUserRooms().isEmpty()) {
		    mainHandler.showAlert(AlertObjectUtils.getObjectOfFirstBuy(room.getRoomChildren() == null || room.getRoomChildren().isEmpty()
		            , new AlertButtonObject(R.string.buy, firstBuyClickListener)
		            , new AlertButtonObject(BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.cancel, firstBuyClickListener)));
		} else {
		    startPayment();
		}
	}

	protected OnClickListener firstBuyClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button other than Cancel starts the free add.
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			default:
				addRoomToServer();
				break;
			}
		}
	};


    protected OnClickListener dialogConfirmSaveClickListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancel only closes the dialog. Any other button restores the recorded push flags via
			// resetStates and leaves through the default back handling, discarding unsaved
			// changes.
			dialog.dismiss();
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			default:
				dialog.dismiss();
				resetStates();
		        finishBuyBranches(null);
				break;
			}

		}
	};


	/**
	 * Buys the product through paymentManager. A result code of -1 counts as success, and the
	 * purchase is then consumed, with consumeListener continuing to the server add. Any other code
	 * closes the dialog and clears roomToAdd, so the room is not added.
	 */
	private void startPayment() {
		if(paymentManager != null) {
			paymentManager.buyProduct(new BuyListener() {

				@Override
				public void onBuyItemFinished(BuyItemResult result) {
					if(result.getResultCode() == -1) {
						try {
							logger.writeLog(new LogObject(AddRoomActivity.class, true, LOG_MODE.INFO, "Buy "+result.getPurchase().toJSONObject().toString()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					    // The freezer stays up through consume and the server call. It is
					    // dismissed on a failed consume or after a successful server add.
					    mainHandler.showUIFreezer();
						IABPurchase ppp = result.getPurchase();
						if(paymentManager != null) {
							paymentManager.consumeProduct(ppp, consumeListener);
						}

					} else {
					    dismissAlertDialog();
					    roomToAdd = null;
						if(result.getResultCode() == 3) {
							logger.writeLog(new LogObject(AddRoomActivity.class, true, LOG_MODE.INFO, "Item OWNED "));
						}
						logger.writeLog(new LogObject(AddRoomActivity.class, true, LOG_MODE.INFO, "can not buy "+result.getResultCode() + " " + result.getErroMessage()));
					}

				}
			}, instance);
		} else {
			logger.writeLog(new LogObject(AddRoomActivity.class, true, LOG_MODE.INFO, "paymentManager is null "));
			roomToAdd = null;
		}
	}

	protected ConsumeListener consumeListener = new ConsumeListener() {

		@Override
		public <T extends IABPurchase> void onConsumeFinish(
				ConsumeItemResponse<T> response) {
			logger.writeLog(new LogObject(AddRoomActivity.class, true, LOG_MODE.INFO, "Item consumed "+(response.getResultCode() == -1)));
			// Only a successful consume adds the room on the server; otherwise the choice is
			// dropped and the freezer dismissed.
			if(response.getResultCode() == -1) {
				addRoomToServer();
			} else {
				roomToAdd = null;
				mainHandler.dismissUIFreezer();
			}
		}
	};

	/**
	 * Posts the chosen room's ID as {"id": ...}, so roomToAdd must be set before this runs.
	 */
	private void addRoomToServer() {
	    logger.writeLog(new LogObject(AddRoomActivity.class, true, LOG_MODE.INFO, "addRoomToServer  "));
        final JSONObject json = new JSONObject();
        try {
    		json.put(TAG_ID, roomToAdd.getRoom().getRoomID());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// the first room goes to the free endpoint, later ones to the paid one
		int linkID = adapter.getUserRooms().isEmpty() ? R.string.no_translate_rooms_free : R.string.no_translate_rooms_paid;
		try {
			final StringEntity se = new StringEntity(json.toString(), "UTF-8");
			MAHttpClientManager.doPostAsyncEntity(linkID, se
					, new MAJsonAsyncResponseHandler<Boolean>(mainHandler) {
				@Override
				public void onTaskStart() {
					mainHandler.showUIFreezer();
				}

				@Override
				public void onTaskFinish() {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, Boolean response) {
					logger.writeLog(new LogObject(FragmentChatMain.class, true, LOG_MODE.INFO, "succes bought branch"));
					// Records the room, enables push for it and adds it to the user list, where
					// addRoomToList records the push flag again. changePushState then decides the
					// tick's final state.
					userBranchesNotifications.put(roomToAdd.getRoom().getRoomID(), false);
					roomToAdd.setPushEnabled(true);
					addRoomToList();
					mainHandler.dismissUIFreezer();
					changePushState();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
					AlertDialogObject object;
					// Socket errors offer a retry whose buttons reach this activity's onClick.
					if(throwable instanceof SocketException) {
						object = AlertObjectUtils.getObjectOfRetry(AddRoomActivity.this);
					} else {
						BUTTONS_TYPE bType = BUTTONS_TYPE.NEGATIVE_BUTTON;
						// If the failure body is JSON with a "message" field, the shown status
						// becomes 1006 and the button becomes neutral, which onClick handles by
						// restarting the app. A body that isn't JSON keeps the original status.
						try {
							JSONObject obj = new JSONObject(failureMessage);
							if(obj.has("message")) {
								statusCode = 1006;
								bType = BUTTONS_TYPE.NEUTRAL_BUTTON;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable,
								new AlertButtonObject(bType, R.string.dialogRetryButtonClose,AddRoomActivity.this));
					}
					logger.writeLog(new LogObject(AddRoomActivity.class
							, true, LOG_MODE.INFO, "failure bought branch "+failureMessage + " " + statusCode));
					mainHandler.showAlert(object);
				}

				@Override
				protected Boolean parseResponse(InputStream rawJsonData)
						throws Throwable {
					return null;
				}
			},HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Marks the room selected, adds it to the adapter's user list, records its push flag and
	 * refreshes every page's list before enabling the tick. A ClassCastException in the loop is
	 * swallowed, leaving later pages unrefreshed and the tick unchanged.
	 */
	private void addRoomToList() {
		roomToAdd.setSelected(true);
		adapter.addRoomToUsersList(roomToAdd);
		userBranchesNotifications.put(roomToAdd.getRoom().getRoomID(), roomToAdd.isPushEnabled());
		try {
			int size = adapter.getCount();
			for(int i=0; i < size;i++) {
				AddRoomAbstractFragment fragment = adapter.getFragment(i);
				fragment.notifyAdapter();
			}
			confirmOperation.setEnabled(true);
		} catch (ClassCastException e) {}
	}

	/**
	 * Opens the next page for a room with children. The index is one past the current page, so
	 * from the root it is 1. An existing page there is reused through reInit, with the flag true
	 * only for index 1; otherwise a new child page is appended. Rooms without children only log.
	 */
	@Override
	public void showChildrenFor(AddBranchServerBranch room) {
		if(!room.hasChildren()) {
			logger.writeLog(new LogObject(this.getClass(), true, LOG_MODE.INFO, " room has no children" ));
		} else {
			int index = viewPager.getCurrentItem()+1;
			logger.writeLog(new LogObject(this.getClass(), true, LOG_MODE.INFO, " size "+adapter.getCount() +" index "+index));
			if(adapter.getCount() > index) {
				// Within this class, pages past position 0 are added only as FragmentAddRoomChild
				// below, so the cast holds.
				FragmentAddRoomChild chFragment = (FragmentAddRoomChild)adapter.getFragment(index);
				chFragment.reInit(room, index < 2);
				adapter.notifyDataSetChanged();
			} else {
				FragmentAddRoomChild childFragment = FragmentAddRoomChild.newInstance(room);
				adapter.addFragment(childFragment, adapter.getCount());
				adapter.notifyDataSetChanged();
			}
			viewPager.setCurrentItem(index, true);
		}

	}

	/**
	 * Returns the picked room's ID in PICKED_ROOM along with the user's room list. With unsaved
	 * changes, OK first saves the push settings through commitChangesAndExit, while Cancel goes to
	 * dialogConfirmSaveClickListener, which just closes the dialog.
	 */
	@Override
	public void onPersonalRoomClicked(final AddBranchServerBranch room) {
		if(confirmOperation.isEnabled()) {
			mainHandler.showAlert(AlertObjectUtils.getObjectOfLocalError(ALERT_TYPE.SAVE_DATA_BEFORE_EXIT
					, new AlertButtonObject(R.string.dataNotSavedWarningOk, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								Intent in = getIntentForResult();
								in.putExtra(PICKED_ROOM, room.getRoom().getRoomID());
								commitChangesAndExit(in);
							}
						}
					} )
					, new AlertButtonObject(BUTTONS_TYPE.NEGATIVE_BUTTON, R.string.dataNotSavedWarningCancel, dialogConfirmSaveClickListener)));
        } else {
			Intent in = getIntentForResult();
			in.putExtra(PICKED_ROOM, room.getRoom().getRoomID());
			commitChangesAndExit(in);
		}
	}

	@Override
	public boolean userHasRoom(int roomId) {
		// Membership is answered by the root fragment at position 0.
		return ((FragmentAddRoomRoot)adapter.getFragmentByPosition(0)).isFragmentInUserList(roomId);
	}

	@Override
	public void onFailToGetRoomsClickListener() {
		// Reuses the back logic, so on the root page it may warn about unsaved changes or leave.
		onBackPressed();
	}

	/**
	 * Handles the addRoomToServer failure dialogs. Close dismisses, and retry posts message -1 to
	 * mainHandler and repeats the add. Any other button, such as the neutral one chosen for a
	 * "message" failure, restarts the app.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			mainHandler.obtainMessage(-1).sendToTarget();
			addRoomToServer();
			break;
        default:
            Utils.restartApp(instance);
		}
	}

	@Override
	public FreezerConfigObject getFreezerConfig() {
		return freezerConfigObject;
	}

	@Override
	public void changePushState() {
        boolean result = false;
        logger.writeLog(new LogObject(getClass(), true, LOG_MODE.INFO, "changePush called"));
        // When the user already had rooms, the tick is enabled if any room's push flag differs
        // from the recorded one, e.g. room 7 recorded true but now off. On a first buy it is
        // enabled as soon as any room was added.
        if(totalUserRooms != 0) {
            for(AddBranchServerBranch sbsb:adapter.getUserRooms()) {
                logger.writeLog(new LogObject(getClass(), true, LOG_MODE.INFO, sbsb.isPushEnabled()+"/"+userBranchesNotifications.get(sbsb.getRoom().getRoomID())));
                if(userBranchesNotifications.get(sbsb.getRoom().getRoomID()) != sbsb.isPushEnabled()) {
                    result = true;
                    break;
                }
            }
        } else {
            result = adapter.getUserRooms().isEmpty() ? false : true;
        }
        confirmOperation.setEnabled(result);
	}

	@Override
	public boolean canParseChildren() {
		logger.writeLog(new LogObject(getClass(), true, LOG_MODE.INFO, "canParse "+viewPager.getCurrentItem()));
		// Children can be expanded only from page 0 or 1, matching the index < 2 flag given to
		// reInit.
		return (viewPager.getCurrentItem() < 2);
	}
}
