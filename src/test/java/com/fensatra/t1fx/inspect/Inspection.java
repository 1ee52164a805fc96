package com.fensatra.t1fx.inspect;

import android.view.View;

import org.robolectric.shadows.ShadowBuild;

import start.AppDriver;

/** The ways of this job's tests to the inspection screen on a handheld with a scanner, and a row's quantity. */
class Inspection {
    private final AppDriver app;

    Inspection(AppDriver app) {
        this.app = app;
        // a handheld with a built-in scanner (BaseScanActivity listens to it on these models)
        ShadowBuild.setModel("SQ51");
    }

    /** 销售单验货 → 查询: the documents waiting for inspection. */
    String list() {
        app.clickText("销售单验货");
        app.step("wait 1000");
        app.clickId("search");
        app.step("wait 1500");
        return app.show("documents to inspect");
    }

    /** Opens the first listed document for inspection: its check icon. */
    String open() {
        app.clickId("imageView");
        app.step("wait 2000");
        return app.show("inspecting");
    }

    /** Types a quantity into the row whose goods name is shown (the field saves when it loses focus). */
    void typeQuantity(String goods, String quantity) {
        View row = app.findText(goods);
        while (row.findViewById(com.fensatra.t1fx.R.id.number_value) == null) {
            row = (View) row.getParent();
        }
        app.type(row.findViewById(com.fensatra.t1fx.R.id.number_value), quantity);
    }

    /** The submit action and one of 保存 / 暂存 / 过账. */
    void submit(String mode) {
        app.clickId("action_view");
        app.step("wait 500");
        app.clickText(mode);
        app.clickText("确定");
        app.step("wait 2000");
    }
}
