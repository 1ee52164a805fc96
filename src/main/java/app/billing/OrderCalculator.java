/*
 * Builds the JSON request for submitting an order from the values held in an Android Bundle. The
 * Factory picks a concrete subclass from flags and the order type in the bundle, and each subclass
 * supplies check() and createPage(). The request is built lazily on the first getJsObj() or
 * toString() call: load() runs appendItems, check and appendItems again, filling the item buffer,
 * the totals and three bundle entries, and only then is createPage asked for the page, which gets
 * version and user id fields attached. The isDebit flag read at construction drives the sign and
 * value rules of the SignedAmount, Renderer and nested mappers.
 */
package app.billing;

import android.os.Bundle;

import com.fensatra.t1fx.activity.BaseApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import app.order.OrderData;
import request.PostBody;
import app.util.BillUtils;
import app.util.CommonUtil;

public abstract class OrderCalculator implements PostBody {
    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderCalculator.class),
            "jsObj", "getJsObj()Lapp/billing/JsonRequest;"))};
    public static final Factory Companion = new Factory(null);
    private final Bundle bundle;
    /**
     * Holds the JsonRequest built by PageInit; the Kotlin lazy computes it once on first access
     * and caches it, and if the initializer throws, for example from check(), nothing is cached
     * and the next access runs load() again.
     */
    private final Lazy lazyPage;
    /**
     * This and the other BigDecimal totals start at zero in the constructor and are replaced on
     * every appendItems pass; price holds the summary's "number" total and pendingCostSum its
     * "gifsmoney" total.
     */
    private BigDecimal pendingCostSum;
    private final OrderData payments;
    private BigDecimal moneyCount;
    /**
     * Order type read from the bundle through OrderData; value 14 changes how appendItems combines
     * the two item lists.
     */
    private final int signature;
    /**
     * When true, SignedAmount negates amounts, ListIdMapper yields -1 and PaymentMapper yields
     * 0.0.
     */
    private final boolean isDebit;
    private final int quantity;
    private final int instant;
    private final int market;
    private BigDecimal price;
    private BigDecimal totalDisMoney;
    private BigDecimal incTaxMoney;
    private BigDecimal goodsCount;
    /**
     * region negates its int for a debit order; gift maps any value of 0 or less to -1.
     */
    private final Function2<Integer, DataSupply<? extends Object>, Integer> region;
    private final Function2<Integer, DataSupply<? extends Object>, Integer> gift;
    /**
     * Holds the item records written by appendItems; it is cleared at the start of every pass, so
     * it never carries items from an earlier pass.
     */
    private final StringBuilder buffer;
    private final Function2<JsonFieldSet, Integer, Unit> renderer;

    public OrderCalculator(Bundle bundle) {
        super();
        this.bundle = bundle;
        // OrderData wraps the same bundle that appendItems later writes totals into.
        this.payments = new OrderData(this.bundle);
        PageInit pageInit = new PageInit();
        this.lazyPage = LazyKt.lazy((Function0) pageInit);
        // These primitive values are copied once here; later changes to the bundle do not alter
        // them.
        this.signature = this.payments.getOrdertypeid2();
        this.isDebit = this.payments.getDelete2();
        this.quantity = this.payments.getOrderid2();
        this.instant = this.payments.getOutstockid2();
        this.market = this.payments.getStoreid2();
        BigDecimal zero = BigDecimal.ZERO;
        Intrinsics.checkExpressionValueIsNotNull(zero, "BigDecimal.ZERO");
        this.price = zero;
        zero = BigDecimal.ZERO;
        Intrinsics.checkExpressionValueIsNotNull(zero, "BigDecimal.ZERO");
        this.moneyCount = zero;
        zero = BigDecimal.ZERO;
        Intrinsics.checkExpressionValueIsNotNull(zero, "BigDecimal.ZERO");
        this.pendingCostSum = zero;
        zero = BigDecimal.ZERO;
        Intrinsics.checkExpressionValueIsNotNull(zero, "BigDecimal.ZERO");
        this.totalDisMoney = zero;
        zero = BigDecimal.ZERO;
        Intrinsics.checkExpressionValueIsNotNull(zero, "BigDecimal.ZERO");
        this.incTaxMoney = zero;
        zero = BigDecimal.ZERO;
        Intrinsics.checkExpressionValueIsNotNull(zero, "BigDecimal.ZERO");
        this.goodsCount = zero;
        SignedAmount signedAmount = new SignedAmount();
        this.region = (Function2) signedAmount;
        this.gift = (Function2) QuantityClamp.INSTANCE;
        this.buffer = new StringBuilder();
        Renderer fieldRenderer = new Renderer();
        this.renderer = (Function2) fieldRenderer;
    }

    @Override
    public String toString() {
        // Calling toString triggers the full lazy build, including check(), so it can throw the
        // exception check() raises.
        String text = this.getJsObj().toString();
        return text;
    }

    /**
     * Called once per successful lazy build, after load(), so implementations can read the totals,
     * the buffer and the bundle entries written by appendItems.
     */
    public abstract JsonRequest createPage();

    public final int getQuantity() {
        return this.quantity;
    }

    public final JsonRequest getJsObj() {
        Lazy lazy = this.lazyPage;
        KProperty property = $$delegatedProperties[0];
        return (JsonRequest) lazy.getValue();
    }

    public final Bundle getBundle() {
        return this.bundle;
    }

    public void appendItems() {
        // Each pass rebuilds the item string from the current lists.
        this.buffer.setLength(0);
        // Slot 0 holds list12 and slot 1 list22; both are kept for the totals step below, and
        // either may be null, which skips its items.
        List[] lists = new List[2];
        lists[0] = this.payments.getList12();
        List firstList = lists[0];
        if (firstList != null) {
            Iterable items = (Iterable) firstList;
            StringBuilder builder = this.buffer;
            // Each item is written as id,gift,amount with tax,special price,quantity;
            for (Map item : (Iterable<Map>) items) {
                // Amount with tax is 折后金额 times (1 + 税率 / 100), the rate rounded half-up to
                // BillUtils.countScale places first; e.g. 折后金额 100 and 税率 13 give 100 * 1.13 = 113
                // before formatDecimal and formatAmount shape it.
                StringBuilder line = builder.append(BillUtils.toStringOrEmpty(item.get("商品ID"))).append(",")
                        .append(CommonUtil.isTrue(item.get("赠品")) ? "1" : "0").append(",")
                        .append(BillUtils.formatAmount((Object) CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item.get("折后金额"))
                                .multiply(BigDecimal.ONE.add(CommonUtil.toBigDecimal(item.get("税率"))
                                        .setScale(BillUtils.countScale, RoundingMode.HALF_UP).divide(BillUtils.HUNDRED, BillUtils.countScale, RoundingMode.HALF_UP))))))
                        .append(",");
                // A non-String value here throws ClassCastException; a missing one counts as empty
                // and so gives flag 0.
                String special = (String) item.get("特价");
                if (special == null) {
                    special = "";
                }

                // The flag is 1 only when the value contains 特价 anywhere, compared
                // case-sensitively; the record ends with the formatted 数量 and a semicolon.
                line.append(BillUtils.toStringOrEmpty((Object) (StringsKt.contains((CharSequence) special, (CharSequence) "特价", false) ? "1" : "0"))).append(",").append(BillUtils.formatAmount(item.get("数量"))).append(";");
            }
        }

        lists[1] = this.payments.getList22();
        List secondList = lists[1];
        if (secondList != null) {
            Iterable items = (Iterable) secondList;
            StringBuilder builder = this.buffer;
            for (Map item : (Iterable<Map>) items) {
                // Second-list items use the same record format and go into the same buffer right
                // after the first list's records.
                StringBuilder line = builder.append(BillUtils.toStringOrEmpty(item.get("商品ID"))).append(",")
                        .append(CommonUtil.isTrue(item.get("赠品")) ? "1" : "0").append(",")
                        .append(BillUtils.formatAmount((Object) CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item.get("折后金额"))
                                .multiply(BigDecimal.ONE.add(CommonUtil.toBigDecimal(item.get("税率"))
                                        .setScale(BillUtils.countScale, RoundingMode.HALF_UP).divide(BillUtils.HUNDRED, BillUtils.countScale, RoundingMode.HALF_UP))))))
                        .append(",");
                String special = (String) item.get("特价");
                if (special == null) {
                    special = "";
                }

                line.append(BillUtils.toStringOrEmpty((Object) (StringsKt.contains((CharSequence) special, (CharSequence) "特价", false) ? "1" : "0"))).append(",").append(BillUtils.formatAmount(item.get("数量"))).append(";");
            }
        }

        // Totals come from the first list only; the second list affects them only in the order
        // type 14 branch below. A key missing from the summary leaves that total at zero.
        Map<String, BigDecimal> totals = CommonUtil.summarizeSales(lists[0]);
        BigDecimal number = totals.get("number");
        if (number == null) {
            number = BigDecimal.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(number, "BigDecimal.ZERO");
        }

        this.price = number;
        BigDecimal totalMoney = totals.get("totalmoney");
        if (totalMoney == null) {
            totalMoney = BigDecimal.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(totalMoney, "BigDecimal.ZERO");
        }

        this.moneyCount = totalMoney;
        BigDecimal giftMoney = totals.get("gifsmoney");
        if (giftMoney == null) {
            giftMoney = BigDecimal.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(giftMoney, "BigDecimal.ZERO");
        }

        this.pendingCostSum = giftMoney;
        BigDecimal disMoney = totals.get("totaldismoney");
        if (disMoney == null) {
            disMoney = BigDecimal.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(disMoney, "BigDecimal.ZERO");
        }

        this.totalDisMoney = disMoney;
        BigDecimal taxMoney = totals.get("incTaxmoney");
        if (taxMoney == null) {
            taxMoney = BigDecimal.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(taxMoney, "BigDecimal.ZERO");
        }

        this.incTaxMoney = taxMoney;
        BigDecimal count = totals.get("goodscount");
        if (count == null) {
            count = BigDecimal.ZERO;
            Intrinsics.checkExpressionValueIsNotNull(count, "BigDecimal.ZERO");
        }

        this.goodsCount = count;
        // For order type 14 the second list's totals are folded into the first list's totals.
        if (this.signature == 14 && !BillUtils.isEmptyValue(lists[1])) {
            Map<String, BigDecimal> outCalute = CommonUtil.summarizeSales(lists[1]);
            BigDecimal result = this.moneyCount.subtract(outCalute.get("totalmoney"));
            Intrinsics.checkExpressionValueIsNotNull(result, "moneyCount.subtract(outCalute[\"totalmoney\"])");
            this.moneyCount = result;
            result = this.totalDisMoney.subtract(outCalute.get("totaldismoney"));
            Intrinsics.checkExpressionValueIsNotNull(result, "totalDisMoney.subtract(outCalute[\"totaldismoney\"])");
            this.totalDisMoney = result;
            result = this.incTaxMoney.subtract(outCalute.get("incTaxmoney"));
            Intrinsics.checkExpressionValueIsNotNull(result, "incTaxMoney.subtract(outCalute[\"incTaxmoney\"])");
            this.incTaxMoney = result;
            result = this.goodsCount.add(outCalute.get("goodscount"));
            Intrinsics.checkExpressionValueIsNotNull(result, "goodsCount.add(outCalute[\"goodscount\"])");
            this.goodsCount = result;
        }

        // These entries go into the shared bundle on every pass, so check() between the two passes
        // of load() sees the first pass's values; toPlainString writes 1E+3 as 1000 rather than in
        // exponent form.
        this.bundle.putString("totaldismoney", this.totalDisMoney.toPlainString());
        this.bundle.putString("incTaxmoney", this.incTaxMoney.toPlainString());
        this.bundle.putString("totalNum", this.price.toPlainString());
    }

    public final int getSignature() {
        return this.signature;
    }

    public final boolean isDebit() {
        return this.isDebit;
    }

    public final int getInstant() {
        return this.instant;
    }

    public final int getMarket() {
        return this.market;
    }

    public final BigDecimal getPrice() {
        return this.price;
    }

    public final BigDecimal getMoneyCount() {
        return this.moneyCount;
    }

    public final BigDecimal getTotalDisMoney() {
        return this.totalDisMoney;
    }

    public final BigDecimal getPendingCostSum() {
        return this.pendingCostSum;
    }

    public final Function2<Integer, DataSupply<? extends Object>, Integer> getRegion() {
        return this.region;
    }

    public final Function2<Integer, DataSupply<? extends Object>, Integer> getGift() {
        return this.gift;
    }

    public final StringBuilder getBuffer() {
        return this.buffer;
    }

    public final Function2<JsonFieldSet, Integer, Unit> getRenderer() {
        return this.renderer;
    }

    /**
     * Checks the order before its page is built, and throws IllegalArgumentException with a
     * message for the user when it is incomplete.
     */
    public abstract void check();

    /**
     * appendItems rebuilds the buffer and the totals on each pass, so the second pass sees what
     * check() changed.
     */
    protected void load() {
        this.appendItems();
        this.check();
        this.appendItems();
    }

    public final OrderData getPayments() {
        return this.payments;
    }

    public static final PostBody create(Bundle postData) {
        return Companion.create(postData);
    }

    public static final class Factory {
        public final PostBody create(Bundle postData) {
            Intrinsics.checkParameterIsNotNull(postData, "postData");
            // The yh flag is tested before the order type, so when it is true ordertypeid is
            // ignored and component alone picks between the two inspection types.
            boolean paidOnline = postData.getBoolean("yh", false);
            // A missing ordertypeid reads as 1 and goes through the same tests as any other code.
            int orderCode = postData.getInt("ordertypeid", 1);
            PostBody result;
            if (paidOnline) {
                result = postData.getBoolean("component", false) ? (PostBody) (new InspectionSubmitRequest(postData)) : (PostBody) (new InspectionSubmitTask(postData));
            } else if (orderCode == 1002) {
                result = (PostBody) (new StockOrderSubmit(postData));
            } else if (BillUtils.isOrderCode(orderCode)) {
                result = (PostBody) (new OrderSubmitRequest(postData));
            } else if (ArraysKt.contains(new int[]{101, 100, 103}, orderCode)) {
                result = (PostBody) (new OrderForm(postData));
            } else {
                // 102 gives FeeAccountValidator; every code not matched above falls through to
                // OrderRequest.
                result = orderCode == 102 ? (PostBody) (new FeeAccountValidator(postData)) : (PostBody) (new OrderRequest(postData));
            }

            return result;
        }

        private Factory() {
        }

        /**
         * Lets the enclosing class create Companion despite the private no-argument constructor;
         * the marker argument is ignored.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Bound to its OrderCalculator and reads isDebit on each call, so the sign follows the
     * calculator that created it: amount 5 gives -5 for a debit order and 5 otherwise.
     */
    final class SignedAmount extends Lambda implements Function2 {
        public final int apply(int amount, DataSupply<? extends Object> supply) {
            Intrinsics.checkParameterIsNotNull(supply, "<anonymous parameter 1>");
            return OrderCalculator.this.isDebit() ? amount * -1 : amount;
        }

        @Override
        public Object invoke(Object first, Object second) {
            // Accepts any Number as the first argument and narrows it with intValue, so 2.9
            // becomes 2.
            return apply(((Number) first).intValue(), (DataSupply) second);
        }

        SignedAmount() {
            super(2);
        }
    }

    final class Renderer extends Lambda implements Function2 {
        /**
         * Registers the common fields on a JsonFieldSet in this order: ListID, the quantity value
         * with the region mapper, 账户ID, 支付金额 and the effective user id.
         */
        public final void apply(JsonFieldSet receiver, int it) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            final class ListIdMapper extends Lambda implements Function2 {
                ListIdMapper() {
                    super(2);
                }

                public final int apply(int id, DataSupply<? extends Object> supply) {
                    Intrinsics.checkParameterIsNotNull(supply, "<anonymous parameter 1>");
                    // For a debit order every ListID becomes -1, whatever id was supplied.
                    return OrderCalculator.this.isDebit() ? -1 : id;
                }

                @Override
                public Object invoke(Object first, Object second) {
                    return apply(((Number) first).intValue(), (DataSupply) second);
                }
            }
            receiver.addIntField("ListID", (Function2) new ListIdMapper());
            // Uses getRegion(), so the values behind this field and 账户ID are negated for a debit
            // order, e.g. 7 becomes -7.
            receiver.addField(Integer.valueOf(OrderCalculator.this.getQuantity()), OrderCalculator.this.getRegion());
            receiver.addIntField("账户ID", OrderCalculator.this.getRegion());
            final class PaymentMapper extends Lambda implements Function2 {
                PaymentMapper() {
                    super(2);
                }

                public final double apply(double amount, DataSupply<? extends Object> supply) {
                    Intrinsics.checkParameterIsNotNull(supply, "<anonymous parameter 1>");
                    // A debit order sends 支付金额 as 0.0; otherwise the amount passes through
                    // unchanged.
                    return OrderCalculator.this.isDebit() ? 0.0 : amount;
                }

                @Override
                public Object invoke(Object first, Object second) {
                    return apply(((Number) first).doubleValue(), (DataSupply) second);
                }
            }
            JsonFieldSet.addDoubleField(receiver, "支付金额", 0, (Function2) new PaymentMapper(), 2, (Object) null);
            // The user id is fetched when the renderer runs, not when the calculator is
            // constructed.
            JsonFieldSet.addField(receiver, (Object) Integer.valueOf(BaseApplication.getEffectiveUserId()), null, 2, (Object) null);
        }

        @Override
        public Object invoke(Object first, Object second) {
            // Returns Unit because the function type declares a result; the fields are added to
            // the receiver as a side effect.
            this.apply((JsonFieldSet) first, ((Number) second).intValue());
            return Unit.INSTANCE;
        }

        Renderer() {
            super(2);
        }
    }

    final class PageInit extends Lambda implements Function0 {
        public final JsonRequest apply() {
            // load() must run first: createPage relies on the totals and buffer it fills, and a
            // failing check() stops the build here before any page exists.
            OrderCalculator.this.load();
            JsonRequest jsObj = OrderCalculator.this.createPage();
            // Both mappers are shared singletons, so every page gets the same version and user id
            // function objects.
            jsObj.addVersion((Function1) ProductNameMapper.INSTANCE);
            jsObj.addUserId((Function1) AppCodeMapper.INSTANCE);
            return jsObj;
        }

        @Override
        public Object invoke() {
            return this.apply();
        }

        PageInit() {
            super(0);
        }
    }
}
