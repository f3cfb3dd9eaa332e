package com.quavinia.touchlock.lite.tracking.session;

import com.quavinia.touchlock.lite.tracking.ReportBuilder;

/**
 * Where a report type goes: id is the network code and category the type code stored with each
 * report. Every report of this app goes to the thaKho network.
 */
public class ReportSession {
    public static final int NETWORK_THA_KHO = 1;

    public final int id;
    public final int category;
    public final BuilderFactory builderFactory;

    private ReportSession(int id, int category) {
        this.id = id;
        this.category = category;
        this.builderFactory = new BuilderFactory(category);
    }

    public static ReportSession forType(int type) {
        return new ReportSession(NETWORK_THA_KHO, type);
    }

    public static class BuilderFactory {
        private final int type;

        BuilderFactory(int type) {
            this.type = type;
        }

        public ReportBuilder create(boolean withIdentity) {
            return new ReportBuilder(type, withIdentity);
        }
    }
}
