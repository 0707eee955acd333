// Stand-in for the promotion server, which can't be reached here; for tests only.
// Start: PromotionServer.start() (or StandIns.startAll(), which sets syvatix.promotion.url). Data: stubs/data/promotion.json.
package com.syvatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/** GET /promotion answers the current promotion; GET /promotion/banner.png serves its banner. */
public final class PromotionServer extends StandInServer {
    private JSONObject promotion;

    private PromotionServer(JSONObject promotion) { this.promotion = promotion; }

    /** Loads promotion.json afresh and starts on 127.0.0.1 with a free port. */
    public static PromotionServer start() {
        PromotionServer s = new PromotionServer(readData("promotion.json"));
        s.open();
        return s;
    }

    /** http://127.0.0.1:PORT/promotion */
    public String url() { return origin() + "/promotion"; }

    /** Replaces the promotion (fields title, content, CTA, link, bannerImage[, bannerColor "#RRGGBB"]); null: GET answers 404. */
    public synchronized void setPromotion(JSONObject p) { promotion = p; }

    @Override
    Object route(String m, List<String> p, Map<String, String> q, HttpExchange ex) throws Exception {
        if (p.isEmpty() || !p.get(0).equals("promotion") || p.size() > 2) throw noRoute();
        method(m, "GET");
        if (p.size() == 2) {
            if (!p.get(1).equals("banner.png")) throw noRoute();
            String colour = promotion == null ? null : str(promotion, "bannerColor");
            return png(320, 120, colour != null && colour.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(colour.substring(1), 16) : 0x5B3FD9);
        }
        if (promotion == null) throw new ApiError(404, "NOT_FOUND", "No promotion");
        String banner = str(promotion, "bannerImage");
        if (banner != null && !banner.startsWith("http")) banner = url() + "/" + banner;
        return new JSONObject().put("title", promotion.opt("title")).put("content", promotion.opt("content"))
                .put("CTA", promotion.opt("CTA")).put("link", promotion.opt("link"))
                .put("bannerImage", banner == null ? JSONObject.NULL : banner);
    }
}
