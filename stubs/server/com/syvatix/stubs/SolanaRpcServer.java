// Stand-in for a Solana JSON-RPC node, which can't be reached here; for tests only.
// Start: SolanaRpcServer.start() (or StandIns.startAll(), which sets syvatix.rpc.url). Data: stubs/data/balances.json.
package com.syvatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON-RPC 2.0 on POST /: getBalance and getTokenAccountsByOwner (jsonParsed) from balances.json. */
public final class SolanaRpcServer extends StandInServer {
    static final String TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    private final JSONObject balances;
    private long slot = 330_000_000L;

    private SolanaRpcServer(JSONObject balances) { this.balances = balances; }

    /** Loads balances.json afresh and starts on 127.0.0.1 with a free port. */
    public static SolanaRpcServer start() {
        SolanaRpcServer s = new SolanaRpcServer(readData("balances.json"));
        s.open();
        return s;
    }

    /** http://127.0.0.1:PORT/ */
    public String url() { return origin() + "/"; }

    public synchronized void setLamports(String address, long lamports) {
        try {
            account(address).put("lamports", lamports);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the raw token amount (smallest units) the address holds of mint. */
    public synchronized void setTokenAmount(String address, String mint, long amount, int decimals) {
        try {
            JSONObject a = account(address), t = a.optJSONObject("tokens");
            if (t == null) a.put("tokens", t = new JSONObject());
            t.put(mint, new JSONObject().put("amount", Long.toString(amount)).put("decimals", decimals));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject account(String address) throws JSONException {
        JSONObject a = balances.optJSONObject(address);
        if (a == null) balances.put(address, a = new JSONObject().put("lamports", 0));
        return a;
    }

    @Override
    Object route(String m, List<String> p, Map<String, String> q, HttpExchange ex) throws Exception {
        if (!p.isEmpty()) throw noRoute();
        method(m, "POST");
        Object req;
        try {
            req = new JSONTokener(bodyText(ex)).nextValue();
        } catch (JSONException e) {
            req = null;
        }
        if (req instanceof JSONArray) {
            JSONArray in = (JSONArray) req, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(call(in.opt(i)));
            return in.length() == 0 ? error(JSONObject.NULL, -32600, "Invalid Request") : out;
        }
        return req instanceof JSONObject ? call(req) : error(JSONObject.NULL, -32700, "Parse error");
    }

    private JSONObject call(Object r) throws Exception {
        if (!(r instanceof JSONObject)) return error(JSONObject.NULL, -32600, "Invalid Request");
        JSONObject req = (JSONObject) r;
        Object id = req.has("id") ? req.get("id") : JSONObject.NULL;
        String method = str(req, "method");
        if (method == null) return error(id, -32600, "Invalid Request");
        JSONArray params = req.optJSONArray("params");
        Object value;
        switch (method) {
            case "getBalance": {
                // Any string is accepted as the address, so an unknown or malformed one just reads
                // 0 lamports, unlike a real Solana node, which answers -32602 for an address that
                // is not a valid base58 public key.
                String address = params == null ? null : params.optString(0, null);
                if (address == null) return error(id, -32602, "Invalid params");
                JSONObject a = balances.optJSONObject(address);
                value = a == null ? 0L : a.optLong("lamports");
                break;
            }
            case "getTokenAccountsByOwner": {
                String owner = params == null ? null : params.optString(0, null);
                JSONObject filter = params == null ? null : params.optJSONObject(1);
                if (owner == null || filter == null) return error(id, -32602, "Invalid params");
                // A third params element (the config object with encoding, commitment and so on)
                // is ignored here, so the answer always has the jsonParsed shape, while a real
                // node honours the requested encoding.
                value = tokenAccounts(owner, str(filter, "mint"), str(filter, "programId"));
                break;
            }
            default:
                return error(id, -32601, "Method not found");
        }
        JSONObject context = new JSONObject().put("slot", ++slot);
        return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", new JSONObject().put("context", context).put("value", value));
    }

    private JSONArray tokenAccounts(String owner, String mintFilter, String programFilter) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject a = balances.optJSONObject(owner), tokens = a == null ? null : a.optJSONObject("tokens");
        // Only the classic Token program passes as programId, and any other id, Token-2022
        // included, yields an empty list here, where a real node lists Token-2022 accounts too.
        if (tokens == null || mintFilter == null && !TOKEN_PROGRAM.equals(programFilter)) return out;
        for (Iterator<String> it = tokens.keys(); it.hasNext(); ) {
            String mint = it.next();
            if (mintFilter != null && !mintFilter.equals(mint)) continue;
            JSONObject t = tokens.getJSONObject(mint);
            String amount = str(t, "amount");
            int decimals = t.optInt("decimals");
            BigDecimal ui = new BigDecimal(amount).movePointLeft(decimals);
            JSONObject tokenAmount = new JSONObject().put("amount", amount).put("decimals", decimals)
                    .put("uiAmount", ui.doubleValue()).put("uiAmountString", ui.stripTrailingZeros().toPlainString());
            JSONObject info = new JSONObject().put("isNative", false).put("mint", mint).put("owner", owner)
                    .put("state", "initialized").put("tokenAmount", tokenAmount);
            JSONObject data = new JSONObject().put("program", "spl-token")
                    .put("parsed", new JSONObject().put("type", "account").put("info", info)).put("space", 165);
            byte[] pubkey = MessageDigest.getInstance("SHA-256").digest((owner + ":" + mint).getBytes(StandardCharsets.UTF_8));
            out.put(new JSONObject().put("pubkey", base58(pubkey)).put("account", new JSONObject()
                    .put("lamports", 2039280).put("owner", TOKEN_PROGRAM).put("executable", false)
                    .put("rentEpoch", 0).put("space", 165).put("data", data)));
        }
        return out;
    }

    private static JSONObject error(Object id, int code, String message) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id)
                .put("error", new JSONObject().put("code", code).put("message", message));
    }
}
