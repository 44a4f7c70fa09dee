/*
 * Builds a goods event from one JSON object, storing title, region, price, unit, currency,
 * availability and the inherited deleted flag, then formats the display text once the object has
 * been read. The two nested enums turn JSON strings into a currency symbol and a price-unit string
 * resource, and each falls back to a default constant. updateMessageText needs the fields set
 * first, so the constructor calls it last, and getSourceText returns that formatted text.
 */
package pro.obmetix.app.objects.messagedata;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import pro.obmetix.app.R;

/**
 * Goods event read from one JSON object. Field names match ignoring case, unknown fields are
 * skipped, and fields missing from the JSON keep their Java defaults, except that a missing unit or
 * currency is read as an unknown one.
 */
public class GoodsMessageData extends MessageData {
    /**
     * Keys are compared with equalsIgnoreCase, so "Title" or "TITLE" also match.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_REGION = "region";
    private static final String TAG_PRICE_VALUE = "priceValue";
    private static final String TAG_PRICE_UNIT = "priceUnit";
    private static final String TAG_PRICE_CURRENCY = "currencyCode";
    private static final String TAG_IS_AVAILABLE = "isAvailable";

    private String title;
    private String region;
    private double priceValue;
    /**
     * Kept when the JSON has no priceUnit key; an unrecognised name also gives Unit through
     * getPriceUnitByName.
     */
    private PRICE_UNIT priceUnit = PRICE_UNIT.Unit;
    /**
     * Likewise RUB stays when currencyCode is absent or names no constant.
     */
    private CURENCY_UNIT curencyUnit = CURENCY_UNIT.RUB;
    private boolean isAvailable;

    public enum CURENCY_UNIT {
        USD("$"), EUR("€"), RUB("RUB"),GBP("£");

        /**
         * Shown before the price unit in the message text; RUB uses its code rather than a sign.
         */
        private String curencyValue;

        CURENCY_UNIT(String curencyValue) {
            this.curencyValue = curencyValue;
        }

        public String getCurencyValue() {
            return curencyValue;
        }

        /**
         * Matches the constant name, not the symbol, ignoring case: "usd" gives USD, while "$" or
         * null finds no match and gives RUB.
         */
        public static CURENCY_UNIT getCurrencyByName(String name) {
            for (CURENCY_UNIT c : values()) {
                if (c.name().equalsIgnoreCase(name))
                    return c;
            }
            return RUB;
        }
    }

    public enum PRICE_UNIT {
        Unit(R.string.goodPriceUnitsUnit),//Юнит
        Item(R.string.goodPriceUnitsItem),//Штука
        Package(R.string.goodPriceUnitsPackage),//Упаковка
        Metre(R.string.goodPriceUnitsMetre),//Метр
        RuningMetre(R.string.goodPriceUnitsRuningMetre),//Линейный метр
        SquareMetre(R.string.goodPriceUnitsSquareMetre),//Квадратный метр
        CubicMetre(R.string.goodPriceUnitsCubicMetre),//Кубический метр
        Litre(R.string.goodPriceUnitsLitre),// Литр
        Gram(R.string.goodPriceUnitsGram),//Грамм
        Kilogram(R.string.goodPriceUnitsKilogram),//Килограмм
        Quintal(R.string.goodPriceUnitsQuintal),//Центнер
        Tonne(R.string.goodPriceUnitsTonne);//Тонна

        private int resID;

        PRICE_UNIT(int resID) {
            this.resID = resID;
        }

        /**
         * Uses the same name matching as the currency lookup, so "squaremetre" gives SquareMetre
         * and anything else gives Unit.
         */
        public static PRICE_UNIT getPriceUnitByName(String name) {
            for (PRICE_UNIT c : PRICE_UNIT.values()) {
                if (c.name().equalsIgnoreCase(name))
                    return c;
            }
            return Unit;
        }

        public int getResID() {
            return resID;
        }
    }

    public GoodsMessageData(JsonReader reader) throws IOException {
        reader.beginObject();
        // Each branch consumes exactly one value, which keeps the reader aligned on the next name.
        while (reader.peek() != JsonToken.END_OBJECT) {
            String jsName = reader.nextName();
            if (jsName.equalsIgnoreCase(TAG_TITLE)) {
                title = reader.nextString();
                continue;
            }
            if (jsName.equalsIgnoreCase(TAG_REGION)) {
                region = reader.nextString();
                continue;
            }
            if (jsName.equalsIgnoreCase(TAG_PRICE_VALUE)) {
                priceValue = reader.nextDouble();
                continue;
            }
            if (jsName.equalsIgnoreCase(TAG_PRICE_UNIT)) {
                priceUnit = PRICE_UNIT.getPriceUnitByName(reader.nextString());
                continue;
            }
            if (jsName.equalsIgnoreCase(TAG_PRICE_CURRENCY)) {
                curencyUnit = CURENCY_UNIT.getCurrencyByName(reader.nextString());
                continue;
            }
            if (jsName.equalsIgnoreCase(TAG_IS_AVAILABLE)) {
                isAvailable = reader.nextBoolean();
                continue;
            }
            if (jsName.equalsIgnoreCase(MessageData.TAG_IS_DELETED)) {
                // Passes the current edited and unread flags back so only the deleted flag
                // changes.
                update(isEdited(), reader.nextBoolean(), isUnread());
                continue;
            }
            // Any other key has its whole value skipped, including nested objects or arrays.
            reader.skipValue();
        }
        reader.endObject();
        // Runs after endObject so the text uses the parsed fields rather than the defaults.
        updateMessageText();
    }

    @Override
    public void updateMessageText() {
        // Arguments fill the goodsAddedEvent resource in order. The price comes from
        // String.valueOf, so 100 becomes "100.0". The unit part is the currency sign, one
        // backslash, then the localised unit name, so USD with Kilogram gives "$\" followed by the
        // kilogram string.
        setMessageText(R.string.goodsAddedEvent, title, String.valueOf(priceValue), curencyUnit.getCurencyValue().concat("\\")
                .concat(stringManager.getStringByResID(priceUnit.resID)), region);
    }

    public CURENCY_UNIT getCurencyUnit() {
        return curencyUnit;
    }

    public PRICE_UNIT getPriceUnit() {
        return priceUnit;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getRegion() {
        return region;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public String getSourceText() {
        return getMessageText().toString();
    }
}
