// Stand-in for the marketplace backend, which can't be reached here; for tests only.
// Start: MarketBackend.start() (or StandIns.startAll(), which sets syvatix.api.url). Data: stubs/data/cards.json.
package com.syvatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Marketplace backend under /api: card list, card detail/market/offers, buy and offer transactions, broadcast. */
public final class MarketBackend extends StandInServer {
    /** Program key of the single instruction in built transactions (the memo program; data is the order JSON). */
    static final String PROGRAM = "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr";
    private static final byte[] PROGRAM_KEY = unbase58(PROGRAM);
    private static final Pattern IMG = Pattern.compile(".*-(front|back)(-[ms])?\\.png");

    private final List<JSONObject> cards = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int offerSeq;

    private MarketBackend() throws JSONException {
        JSONArray a = readData("cards.json").getJSONArray("cards");
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            cards.add(c);
            JSONArray offers = c.optJSONArray("offers");
            for (int j = 0; offers != null && j < offers.length(); j++) {
                String id = str(offers.getJSONObject(j), "id");
                if (id != null && id.matches("of-\\d+")) offerSeq = Math.max(offerSeq, Integer.parseInt(id.substring(3)));
            }
        }
    }

    /** Loads cards.json afresh and starts on 127.0.0.1 with a free port. */
    public static MarketBackend start() {
        try {
            MarketBackend s = new MarketBackend();
            s.open();
            return s;
        } catch (JSONException e) {
            throw new IllegalStateException("Bad cards.json", e);
        }
    }

    /** http://127.0.0.1:PORT/api */
    public String url() { return origin() + "/api"; }

    // ---- accessors for tests ----

    /** Sets (or creates, for an unlisted card) the listing price in USDC; id is mint or cardId. */
    public synchronized void setListingPrice(String id, double price) {
        JSONObject c = find(id);
        if (c == null) throw new IllegalArgumentException("Unknown card " + id);
        try {
            JSONObject l = c.optJSONObject("listing");
            if (l == null) {
                l = new JSONObject().put("currency", "USDC").put("marketplace", "stand-in")
                        .put("sellerId", str(c.getJSONObject("owner"), "id")).put("createdAt", now()).put("status", "active");
                c.put("listing", l);
            }
            l.put("price", price);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Owner wallet of the card (mint or cardId), null when unknown. */
    public synchronized String ownerOf(String id) {
        JSONObject c = find(id);
        return c == null ? null : str(c.optJSONObject("owner"), "wallet");
    }

    /** Listing price or null when unlisted/unknown. */
    public synchronized Double listingPrice(String id) {
        JSONObject c = find(id);
        JSONObject l = c == null ? null : c.optJSONObject("listing");
        return l == null ? null : l.optDouble("price");
    }

    /** From now on the card's offers request (mint or cardId) answers 503; its other requests still work. */
    public synchronized void takeOffersDown(String id) {
        try {
            card(id).put("offersDown", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** buyerIds of the card's offers, oldest first. */
    public synchronized List<String> offerBuyers(String id) {
        List<String> out = new ArrayList<>();
        JSONObject c = find(id);
        JSONArray a = c == null ? null : c.optJSONArray("offers");
        for (int i = 0; a != null && i < a.length(); i++) out.add(str(a.optJSONObject(i), "buyerId"));
        return out;
    }

    // ---- routing ----

    @Override
    Object route(String m, List<String> p, Map<String, String> q, HttpExchange ex) throws Exception {
        int n = p.size();
        if (n < 3 || !p.get(0).equals("api") || !p.get(1).equals("cc")) throw noRoute();
        String r = p.get(2);
        if (n == 3 && r.equals("marketplace")) { method(m, "GET"); return marketplace(q); }
        if (n == 4 && r.equals("img")) { method(m, "GET"); return image("cc/img/" + p.get(3)); }
        if (r.equals("cards") && n >= 4 && n <= 5) {
            JSONObject c = card(p.get(3));
            if (n == 4) { method(m, "GET"); return detail(c); }
            if (p.get(4).equals("market")) { method(m, "GET"); return market(c); }
            if (p.get(4).equals("offers")) {
                method(m, "POST");
                if (c.optBoolean("offersDown")) throw new ApiError(503, "UNAVAILABLE", "Offers are unavailable");
                return answer().put("offers", offers(c));
            }
        }
        if (n == 4 && r.equals("buy") && p.get(3).equals("build")) { method(m, "POST"); return build("buy", bodyJson(ex)); }
        if (n == 3 && r.equals("make-offer")) { method(m, "POST"); return build("offer", bodyJson(ex)); }
        if (n == 3 && r.equals("broadcast")) { method(m, "POST"); return broadcast(bodyJson(ex)); }
        throw noRoute();
    }

    private static JSONObject answer() throws JSONException {
        return new JSONObject().put("source", "stand-in").put("asOf", now());
    }

    private JSONObject find(String id) {
        for (JSONObject c : cards) if (id.equals(str(c, "mint")) || id.equals(str(c, "cardId"))) return c;
        return null;
    }

    private JSONObject card(String id) {
        JSONObject c = id == null ? null : find(id);
        if (c == null) throw new ApiError(404, "NOT_FOUND", "Card not found");
        return c;
    }

    /** Image path from the data ("cc/img/<cardId>-front.png"), size "" | "m" | "s" adds a "-m"/"-s" suffix. */
    private static String imgPath(JSONObject c, String side, String size) {
        String path = str(c.optJSONObject("images"), side);
        return path == null || size.isEmpty() ? path : path.replaceFirst("\\.png$", "-" + size + ".png");
    }

    private String img(JSONObject c, String side, String size) {
        String path = imgPath(c, side, size);
        return path == null || path.startsWith("http") ? path : url() + "/" + path;
    }

    // ---- list ----

    private JSONObject marketplace(Map<String, String> q) throws JSONException {
        int step = num(q, "step", 20), page = num(q, "page", 1);
        if (step < 1 || page < 1) throw new ApiError(400, "BAD_REQUEST", "step and page must be >= 1");
        String search = blankToNull(q.get("search")), owner = blankToNull(q.get("ownerAddress"));
        Long min = q.containsKey("listPriceMin") ? (long) num(q, "listPriceMin", 0) : null;
        Long max = q.containsKey("listPriceMax") ? (long) num(q, "listPriceMax", 0) : null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : cards) {
            JSONObject l = c.optJSONObject("listing");
            if (search == null && owner == null && l == null) continue;
            if (search != null && !(str(c, "name").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))
                    || search.equals(str(c, "mint")) || search.equals(str(c, "gradingID")))) continue;
            if (owner != null && (l == null || !owner.equals(str(c.optJSONObject("owner"), "wallet")))) continue;
            if (min != null || max != null) {
                if (l == null) continue;
                long cents = Math.round(l.optDouble("price") * 100);
                if (min != null && cents < min || max != null && cents > max) continue;
            }
            found.add(c);
        }
        String order = q.getOrDefault("orderBy", "listedPriceAsc");
        Comparator<JSONObject> key;
        switch (order) {
            case "listedPriceAsc": key = Comparator.comparingDouble(c -> price(c)); break;
            case "listedPriceDesc": key = Comparator.comparingDouble(c -> -price(c)); break;
            case "listedDateDesc": key = Comparator.comparingLong(c -> -listedAt(c)); break;
            default: throw new ApiError(400, "BAD_REQUEST", "Unknown orderBy " + order);
        }
        found.sort(Comparator.<JSONObject, Boolean>comparing(c -> c.optJSONObject("listing") == null)
                .thenComparing(key).thenComparing(c -> str(c, "cardId")));
        int offset = (page - 1) * step;
        String cursor = blankToNull(q.get("cursor"));
        if (cursor != null) {
            try {
                offset = Integer.parseInt(new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).replace("offset:", ""));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "BAD_CURSOR", "Unknown cursor");
            }
            if (offset < 0) throw new ApiError(400, "BAD_CURSOR", "Unknown cursor");
        }
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + step); i++) items.put(item(found.get(i)));
        int next = offset + step;
        return answer().put("items", items).put("total", cards.size()).put("findTotal", found.size())
                .put("totalPages", (found.size() + step - 1) / step).put("step", step)
                .put("page", offset / step + 1)
                .put("nextCursor", next < found.size() ? cursorOf(next) : JSONObject.NULL);
    }

    private static String cursorOf(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static double price(JSONObject c) {
        JSONObject l = c.optJSONObject("listing");
        return l == null ? 0 : l.optDouble("price");
    }

    private static long listedAt(JSONObject c) {
        String t = str(c.optJSONObject("listing"), "createdAt");
        return t == null ? 0 : Instant.parse(t).toEpochMilli();
    }

    private static int num(Map<String, String> q, String k, int dflt) {
        String v = blankToNull(q.get(k));
        try {
            return v == null ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "BAD_REQUEST", k + " must be an integer");
        }
    }

    private static String blankToNull(String s) { return s == null || s.isBlank() ? null : s.trim(); }

    private JSONObject item(JSONObject c) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"mint", "cardId", "name", "grade", "gradingCompany", "category", "year", "insuredValue"}) o.put(k, c.opt(k));
        o.put("frontImage", img(c, "front", "")).put("backImage", img(c, "back", "")).put("nftStandard", "pNFT");
        JSONObject l = c.optJSONObject("listing");
        if (l != null) o.put("listing", listing(l, null));
        int open = 0;
        JSONArray a = c.optJSONArray("offers");
        for (int i = 0; a != null && i < a.length(); i++) if ("open".equals(str(a.optJSONObject(i), "status"))) open++;
        return o.put("offerCount", open);
    }

    private static JSONObject listing(JSONObject l, String listingAddress) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"price", "currency", "marketplace", "sellerId", "createdAt", "status"}) o.put(k, l.opt(k));
        return listingAddress == null ? o : o.put("listingAddress", listingAddress);
    }

    // ---- card ----

    private JSONObject detail(JSONObject c) throws JSONException {
        JSONObject o = answer();
        for (String k : new String[] {"mint", "cardId", "name", "grade"}) o.put(k, c.opt(k));
        o.put("gradeNum", Double.parseDouble(str(c, "grade")));
        for (String k : new String[] {"gradingCompany", "gradingID", "insuredValue", "year", "set", "serial", "category"}) o.put(k, c.opt(k));
        JSONObject pop = c.getJSONObject("population");
        return o.put("nftStandard", "pNFT")
                .put("population", new JSONObject().put("grader", pop.opt("grader"))
                        .put("gradePopulation", pop.opt("gradePopulation")).put("totalPopulation", pop.opt("totalPopulation")))
                .put("images", new JSONObject().put("front", img(c, "front", "")).put("frontM", img(c, "front", "m"))
                        .put("frontS", img(c, "front", "s")).put("back", img(c, "back", "")));
    }

    private JSONObject market(JSONObject c) throws Exception {
        JSONObject l = c.optJSONObject("listing"), owner = c.getJSONObject("owner");
        JSONArray all = new JSONArray();
        JSONObject one = new JSONObject();
        if (l != null) {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(("listing:" + str(c, "mint") + ":" + str(l, "createdAt")).getBytes(StandardCharsets.UTF_8));
            one = listing(l, base58(h));
            all.put(one);
        }
        return answer().put("status", l == null ? "unlisted" : "listed").put("nftStatus", "active")
                .put("inSwap", false).put("burnedForBridge", false)
                .put("owner", new JSONObject().put("id", owner.opt("id")).put("name", owner.opt("name")).put("wallet", owner.opt("wallet")))
                .put("listing", one).put("listings", all);
    }

    private static JSONArray offers(JSONObject c) throws JSONException {
        JSONArray out = new JSONArray(), a = c.optJSONArray("offers");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject f = a.getJSONObject(i), o = new JSONObject();
            for (String k : new String[] {"id", "buyerId", "price", "currency", "status", "createdAt", "source"}) o.put(k, f.opt(k));
            out.put(o);
        }
        return out;
    }

    private byte[] image(String path) {
        Matcher mt = IMG.matcher(path);
        if (mt.matches()) {
            String side = mt.group(1), size = mt.group(2) == null ? "" : mt.group(2).substring(1);
            for (JSONObject c : cards) {
                if (!path.equals(imgPath(c, side, size))) continue;
                int rgb = str(c, "cardId").hashCode() & 0xFFFFFF;
                int scale = size.equals("s") ? 4 : size.equals("m") ? 2 : 1;
                return png(240 / scale, 336 / scale, side.equals("front") ? rgb : ~rgb & 0xFFFFFF);
            }
        }
        throw new ApiError(404, "NOT_FOUND", "Image not found");
    }

    // ---- transactions ----

    /** Builds the unsigned transaction of a "buy" or an "offer". */
    private JSONObject build(String kind, JSONObject b) throws JSONException {
        String wallet = required(b, "wallet");
        JSONObject c = card(required(b, "nftAddress"));
        double price = priceOf(b.opt("price"));
        if (kind.equals("buy")) checkBuy(c, wallet, price); else checkOffer(c, wallet, price);
        return answer().put("kind", kind).put("transaction", transaction(walletKey(wallet), order(kind, c, price)));
    }

    private static void checkBuy(JSONObject c, String wallet, double price) {
        JSONObject l = c.optJSONObject("listing");
        if (l == null) throw new ApiError(409, "NOT_LISTED", "Card is not listed");
        if (wallet.equals(str(c.optJSONObject("owner"), "wallet"))) throw new ApiError(400, "OWN_LISTING", "You can't buy your own listing");
        double current = l.optDouble("price");
        if (Math.round(current * 100) != Math.round(price * 100)) {
            throw new ApiError(409, "PRICE_CHANGED", String.format(Locale.ROOT, "Price changed to %.2f USDC", current), current);
        }
    }

    private static void checkOffer(JSONObject c, String wallet, double price) {
        if (!(price > 0)) throw new ApiError(400, "INVALID_PRICE", "Offer price must be greater than 0");
        if (wallet.equals(str(c.optJSONObject("owner"), "wallet"))) throw new ApiError(400, "OWN_CARD", "You can't make an offer on your own card");
    }

    private static String required(JSONObject b, String k) {
        String v = str(b, k);
        if (v == null || v.isBlank()) throw new ApiError(400, "BAD_REQUEST", k + " is required");
        return v.trim();
    }

    private static double priceOf(Object v) {
        try {
            return v == null || v == JSONObject.NULL ? Double.NaN : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static byte[] walletKey(String wallet) {
        byte[] k = unbase58(wallet);
        if (k == null || k.length != 32) throw new ApiError(400, "INVALID_WALLET", "Wallet is not a valid address");
        return k;
    }

    private static JSONObject order(String kind, JSONObject c, double price) throws JSONException {
        return new JSONObject().put("kind", kind).put("cardId", str(c, "cardId")).put("price", price);
    }

    /** Unsigned legacy transaction: 1 empty signature slot + message with one instruction carrying the order JSON. */
    private String transaction(byte[] signer, JSONObject order) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        compact(t, 1);
        t.writeBytes(new byte[64]);
        t.writeBytes(new byte[] {1, 0, 1});
        compact(t, 2);
        t.writeBytes(signer);
        t.writeBytes(PROGRAM_KEY);
        byte[] blockhash = new byte[32];
        random.nextBytes(blockhash);
        t.writeBytes(blockhash);
        compact(t, 1);
        t.write(1);
        compact(t, 1);
        t.write(0);
        byte[] data = order.toString().getBytes(StandardCharsets.UTF_8);
        compact(t, data.length);
        t.writeBytes(data);
        return Base64.getEncoder().encodeToString(t.toByteArray());
    }

    private static void compact(ByteArrayOutputStream o, int v) {
        while (v >= 0x80) {
            o.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write(v);
    }

    private JSONObject broadcast(JSONObject b) throws JSONException {
        String wallet = required(b, "wallet");
        byte[] tx;
        try {
            tx = Base64.getDecoder().decode(required(b, "signedTransaction"));
        } catch (IllegalArgumentException e) {
            throw badTx();
        }
        Reader r = new Reader(tx);
        int sigCount = r.compact();
        if (sigCount < 1) throw badTx();
        // Only the first signature is kept and checked later, and any further signature slots are
        // skipped unread, whereas a Solana validator verifies every required signature against its
        // signer key.
        byte[] signature = r.take(64);
        r.take(64 * (sigCount - 1));
        int messageStart = r.pos;
        if (r.u8() != sigCount) throw badTx();
        // The two read-only account counts of the message header are skipped without any check,
        // while Solana validates them against the signature and account-key counts.
        r.take(2);
        int keyCount = r.compact();
        if (keyCount < 1) throw badTx();
        byte[][] keys = new byte[keyCount][];
        for (int i = 0; i < keyCount; i++) keys[i] = r.take(32);
        // The blockhash is not compared with anything, so a stale or random one passes here,
        // unlike on a Solana cluster, which refuses an unknown or expired blockhash.
        r.take(32); // recent blockhash
        JSONObject order = null;
        for (int i = 0, n = r.compact(); i < n; i++) {
            int program = r.u8();
            for (int j = 0, na = r.compact(); j < na; j++) if (r.u8() >= keyCount) throw badTx();
            byte[] data = r.take(r.compact());
            if (program >= keyCount) throw badTx();
            if (order == null && Arrays.equals(keys[program], PROGRAM_KEY)) {
                try {
                    order = new JSONObject(new String(data, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw badTx();
                }
            }
        }
        if (r.pos != tx.length || order == null) throw badTx();
        byte[] signer = walletKey(wallet);
        if (!Arrays.equals(keys[0], signer)) throw new ApiError(400, "WALLET_MISMATCH", "Transaction signer is not the wallet");
        if (!verify(signer, signature, Arrays.copyOfRange(tx, messageStart, tx.length))) {
            throw new ApiError(400, "BAD_SIGNATURE", "Signature verification failed");
        }
        String kind = str(order, "kind"), cardId = str(order, "cardId");
        double price = priceOf(order.opt("price"));
        JSONObject c = card(cardId);
        String message;
        if ("buy".equals(kind)) {
            checkBuy(c, wallet, price);
            c.put("owner", new JSONObject().put("id", wallet).put("name", "Wallet " + wallet.substring(0, 4)).put("wallet", wallet));
            c.remove("listing");
            message = "Purchase recorded";
        } else if ("offer".equals(kind)) {
            checkOffer(c, wallet, price);
            JSONArray a = c.optJSONArray("offers");
            if (a == null) c.put("offers", a = new JSONArray());
            a.put(new JSONObject().put("id", "of-" + ++offerSeq).put("buyerId", wallet)
                    .put("price", String.format(Locale.ROOT, "%.2f USDC", price)).put("currency", "USDC")
                    .put("status", "open").put("createdAt", now()).put("source", "stand-in"));
            message = "Offer recorded";
        } else {
            throw badTx();
        }
        return answer().put("success", true).put("signature", base58(signature)).put("message", message);
    }

    private static ApiError badTx() { return new ApiError(400, "BAD_TRANSACTION", "Malformed transaction"); }

    /** Ed25519 check with the JDK provider (SunEC preferred, in case another provider is installed first). */
    static boolean verify(byte[] publicKey, byte[] signature, byte[] message) {
        byte[] spki = new byte[44];
        System.arraycopy(HexFormat.of().parseHex("302a300506032b6570032100"), 0, spki, 0, 12);
        System.arraycopy(publicKey, 0, spki, 12, 32);
        try {
            KeyFactory kf;
            Signature s;
            try {
                kf = KeyFactory.getInstance("Ed25519", "SunEC");
                s = Signature.getInstance("Ed25519", "SunEC");
            } catch (GeneralSecurityException e) {
                kf = KeyFactory.getInstance("Ed25519");
                s = Signature.getInstance("Ed25519");
            }
            s.initVerify(kf.generatePublic(new X509EncodedKeySpec(spki)));
            s.update(message);
            return s.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Bounds-checked reader; running out of bytes is BAD_TRANSACTION. */
    private static final class Reader {
        final byte[] b;
        int pos;

        Reader(byte[] b) { this.b = b; }

        int u8() {
            if (pos >= b.length) throw badTx();
            return b[pos++] & 0xff;
        }

        byte[] take(int n) {
            if (n < 0 || n > b.length - pos) throw badTx();
            pos += n;
            return Arrays.copyOfRange(b, pos - n, pos);
        }

        int compact() {
            int v = 0;
            // Reads at most three bytes and so accepts values of up to 21 bits, whereas Solana's
            // compact-u16 encoding stops at 16 bits and rejects an overflowing third byte; every
            // length in broadcast is read through this looser decoder.
            for (int shift = 0; shift < 21; shift += 7) {
                int x = u8();
                v |= (x & 0x7f) << shift;
                if ((x & 0x80) == 0) return v;
            }
            throw badTx();
        }
    }
}
