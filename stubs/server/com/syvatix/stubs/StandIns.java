// Stand-ins for the app's servers (marketplace backend, promotion server, Solana RPC), which can't be reached here;
// for tests only. Start: StandIns s = StandIns.startAll(); ... s.stop();
package com.syvatix.stubs;

/** Starts the three stand-in servers with fresh data and points the app at them via System properties. */
public final class StandIns implements AutoCloseable {
    public final MarketBackend backend;
    public final PromotionServer promotion;
    public final SolanaRpcServer rpc;

    private StandIns(MarketBackend backend, PromotionServer promotion, SolanaRpcServer rpc) {
        this.backend = backend;
        this.promotion = promotion;
        this.rpc = rpc;
    }

    /** Starts all three on 127.0.0.1 (free ports) and sets syvatix.api.url, syvatix.promotion.url, syvatix.rpc.url. */
    public static StandIns startAll() {
        StandIns s = new StandIns(MarketBackend.start(), PromotionServer.start(), SolanaRpcServer.start());
        System.setProperty("syvatix.api.url", s.backend.url());
        System.setProperty("syvatix.promotion.url", s.promotion.url());
        System.setProperty("syvatix.rpc.url", s.rpc.url());
        return s;
    }

    /** Stops all three; the System properties keep pointing at them, so the app's calls then fail as with a server down. */
    public void stop() {
        backend.stop();
        promotion.stop();
        rpc.stop();
    }

    @Override
    public void close() { stop(); }
}
