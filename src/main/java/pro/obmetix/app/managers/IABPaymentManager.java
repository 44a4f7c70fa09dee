/*
 * Wraps the shared in-app billing controller for one consumable product. startController starts
 * the controller; on success the product's details are fetched, and the prepare state moves from
 * NOT_READY through PREAPARING to READY or READY_NO_PRICES, after which the initialisation
 * listener, if set, is called with null. Buying, consuming, unvalidated orders and market links
 * are passed straight to the controller.
 */
package pro.obmetix.app.managers;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.Item;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import iabs.IABController;
import iabs.IABControllerObject;
import iabs.connectors.amazon.AmazonIABPurchase;
import iabs.connectors.google.GoogleIABConnector;
import iabs.connectors.google.GoogleIABPurchase;
import iabs.interfaces.BuyListener;
import iabs.interfaces.ConsumeListener;
import iabs.interfaces.GetItemsListListener;
import iabs.interfaces.IABInitFinishedListener;
import iabs.interfaces.IABItem;
import iabs.interfaces.IABPurchase;
import iabs.interfaces.MultiConsumeListener;
import iabs.objects.GetItemListResult;
import iabs.objects.InitialisationResult;

import iabsutils.iab.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import pro.obmetix.app.interfaces.InitialisationListener;

public class IABPaymentManager {

    private IABController iabController;
    private ArrayList<String> idList;
    private InitialisationListener initialisationListener;
    /**
     * Read through getIabPrepareState; READY is reached only after both setup and the product list
     * fetch return result code -1.
     */
    private PREPARE_STATE iabPrepareState;

    public IABPaymentManager(InitialisationListener initialisationListener) {
        this.initialisationListener = initialisationListener;
        iabPrepareState = PREPARE_STATE.NOT_READY;
        iabController = IABController.getInstance();
    }

    /**
     * The security string is handed to the controller setup together with the activity.
     */
    public void startController(Activity activity, String security) {
        iabPrepareState = PREPARE_STATE.PREAPARING;
        iabController.startIABController(new IABControllerObject(activity, new IABInitFinishedListener() {
            @Override
            public void onInitialiseIabFinished(InitialisationResult result) {
                // Only code -1 goes on to fetch prices; any other code ends in READY_NO_PRICES. In
                // both cases the listener is told.
                if (result.getResultCode() == -1) {
                    refreshIab();
                } else {
                    iabPrepareState = PREPARE_STATE.READY_NO_PRICES;
                    if (initialisationListener != null) {
                        initialisationListener.onFinishIabInitialisation(null);
                    }
                }
            }
        }, security));


    }

    /**
     * Fetches details for the single product id; any result code other than -1 leaves the state at
     * READY_NO_PRICES.
     */
    private void refreshIab() {
        initList();
        iabController.getSKUList(idList, new GetItemsListListener() {
            @Override
            public void onGetItemListFinished(GetItemListResult result) {
                AppLogs.getInstance(15).writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "result get list " + result.getMessage() + " " + result.getResultCode()));
                if (result.getResultCode() == -1) {
                    iabPrepareState = PREPARE_STATE.READY;
                } else {
                    iabPrepareState = PREPARE_STATE.READY_NO_PRICES;
                }
                if (initialisationListener != null) {
                    initialisationListener.onFinishIabInitialisation(null);
                }
            }
        });
    }

    /**
     * Reuses one list and refills it with the single product id, so repeated refreshes don't grow
     * it.
     */
    private void initList() {
        if (idList == null) {
            idList = new ArrayList<String>();
        }
        idList.clear();
        idList.add(generateProductID());
    }

    /**
     * The product id is the fixed prefix as it stands.
     */
    private String generateProductID() {
        return "" + getPrefix();
    }

    private String getPrefix() {
        return "com.promarketpro.obmetix.chatpurchase";
    }

    public IABController getIabController() {
        return iabController;
    }

    public void release() {
        iabController.dispose(null);
    }

    public PREPARE_STATE getIabPrepareState() {
        return iabPrepareState;
    }

    public boolean handleRequestResult(int requestCode, int resultCode, Intent data) {
        return iabController.handleRequestResult(requestCode, resultCode, data);
    }

    /**
     * idList is filled only when the product list is fetched, so before that the controller gets
     * null.
     */
    public List<? extends IABPurchase> getUnfinishedPurchases() {
        return iabController.getUnconsumedPurchases(idList);
    }

    public Set<? extends IABPurchase> getSavedUnconsumedPurchases() {
        return iabController.getSavedUnconsumedPurchases();
    }

    /**
     * Null when no controller is held; otherwise whatever the controller holds for the product id.
     */
    public IABItem getIABItem() {
        return iabController == null ? null : iabController.getProductDetails(generateProductID());
    }

    public void buyProduct(BuyListener buyListener, Activity activity) {
        iabController.buyItem(activity, getIABItem(), buyListener);
    }

    public void consumeProduct(IABPurchase pruchase, ConsumeListener consumeListener) {
        iabController.consumeItem(pruchase, consumeListener);
    }

    public void multiConsumeProduct(List<? extends IABPurchase> purchases, MultiConsumeListener onConsumeMultiFinishedListener) {
        iabController.multiConsumeItem(purchases, onConsumeMultiFinishedListener);
    }

    /**
     * Replaces the listener told when setup finishes; null silences it.
     */
    public void setListener(InitialisationListener initialisationListener) {
        this.initialisationListener = initialisationListener;
    }

    public String getMarket() {
        return iabController.getMarketName();
    }

    public void removeUnvalidatedOrder(int imageID) {
        iabController.removeUnvalidated(imageID);
    }

    public boolean isOrderUnvalidated(int imageID) {
        return iabController.isOrderUnvalidated(imageID);
    }

    public IABPurchase getUnvalidatedOrder(int imageID) {
        return iabController.getUnvalidatedOrder(imageID);
    }

    public String getMarketAppName() {
        return iabController.getMarketAppName();
    }

    /**
     * Appends the package name to the controller's deep link; with no controller or no link the
     * result is null.
     */
    public String getMarketAppLink(String packageName) {
        String marketLink = null;
        if (iabController != null) {
            marketLink = iabController.getMarketDeepLink();
        }
        if (marketLink != null) {
            marketLink = marketLink.concat(packageName);
        }
        return marketLink;
    }

    /**
     * Builds a purchase of the type matching the active connector class, Google or Amazon, from
     * fixed literal values rather than a market response.
     */
    public IABPurchase getGiftPurchase() throws JSONException {
        return iabController.getIabConnectorClass() == GoogleIABConnector.class ? new GoogleIABPurchase(new Purchase("prefix", "{info:1}", "signature")) : new AmazonIABPurchase("sku", "token", Item.ItemType.CONSUMABLE, "userID");
    }

    /**
     * Stages in order of setup; READY_NO_PRICES and READY are both end states.
     */
    public enum PREPARE_STATE {
        NOT_READY, PREAPARING, READY_NO_PRICES, READY
    }

}
