package standin;

import org.json.JSONException;
import org.json.JSONObject;

/** Test-only: gives a stand-in user a product (the stand-in's own users hold none: unpaid). */
public final class TestProducts {
    private TestProducts() {}

    /** Dates as yyyyMMdd, as the login answer carries them. */
    public static void give(String userId, String itemID, String itemName, String startDate, String endDate) {
        synchronized (Api.class) {
            try {
                Api.users.get(userId).getJSONArray("products").put(new JSONObject().put("itemID", itemID)
                        .put("itemName", itemName).put("startDate", startDate).put("endDate", endDate));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
