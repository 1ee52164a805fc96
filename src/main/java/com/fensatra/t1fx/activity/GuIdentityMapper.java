/*
 * Adapts the product rows fetched for one order so the verification screen and the delete post can
 * read them. Each row gets 17 source fields copied under second keys, keeping the originals, plus
 * a GUIdentity value. Rows are changed in place and the same result object is returned.
 */
package com.fensatra.t1fx.activity;

import app.billing.DataResult;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

// Copies each product row's fields to the keys the verification screen reads
// and keeps the leading token of Former_GUIdentity as GUIdentity.
final class GuIdentityMapper extends Lambda<DataResult> implements Function1<DataResult, DataResult> {
    public static final GuIdentityMapper instance = new GuIdentityMapper();

    GuIdentityMapper() {
        super(1);
    }

    @Override
    public final DataResult invoke(DataResult data) {
        Map activeMap = MapsKt.mapOf(TuplesKt.to("Former_List_ID", "ListID"), TuplesKt.to("Prod_Name", "名称"), TuplesKt.to("Prod_Code", "商品编码"), TuplesKt.to("Prod_ID", "商品ID"), TuplesKt.to("_Prod_ProdDw", "单位"), TuplesKt.to("Prod_ProdDw", "单位ID"), TuplesKt.to("ProdSpec", "规格"), TuplesKt.to("ProdType", "型号"), TuplesKt.to("BarCode", "条码"), TuplesKt.to("Prod_Number", "数量"), TuplesKt.to("CheckNumber", "验货数量"), TuplesKt.to("_Stor_ID", "仓库名称"), TuplesKt.to("Stor_ID", "仓库ID"), TuplesKt.to("_Ss_ID", "货位名称"), TuplesKt.to("Ss_ID", "货位ID"), TuplesKt.to("SerialNOList", "序列号"), TuplesKt.to("YHSerialNOList", "已选序列号"));
        for (Iterator iterator = ((Iterable) data).iterator(); iterator.hasNext();) {
            Map map = (Map) iterator.next();
            for (Map.Entry entry : (Set<Map.Entry>) activeMap.entrySet()) {
                if (map.get(entry.getKey()) == null) {
                    String message = entry.getKey() + " is null";
                    throw new IllegalArgumentException(message.toString());
                }
                Object key = entry.getValue();
                Object current = map.get(entry.getKey());
                if (current == null) {
                    Intrinsics.throwNpe();
                }
                map.put(key, current);
            }
            // The class matches word characters, '|' and '-', so "A1-2|B C" gives "A1-2|B". A
            // missing field or no match gives an empty string.
            Regex regex = new Regex("[\\w|-]+");
            String str = (String) map.get("Former_GUIdentity");
            MatchResult match = regex.find(str != null ? (CharSequence) str : (CharSequence) "", 0);
            String identity;
            if (match == null || (identity = match.getValue()) == null) {
                identity = "";
            }
            map.put("GUIdentity", identity);
        }
        return data;
    }
}
