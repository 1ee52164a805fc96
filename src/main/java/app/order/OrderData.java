/*
 * Wraps one Android Bundle as a typed order record with 55 named properties listed in PROPERTIES.
 * Each accessor reads or writes its property through the inherited readValue and writeProperty
 * helpers, naming the property by a fixed index into that table. The constructor seeds empty
 * containers for the list and map properties, then points every per-property Bundle field at the
 * same bundle. Factory.create wraps an incoming bundle whose source fields use Chinese labels,
 * converts those fields into the named properties, and splits the line items into two lists when
 * the order type is 14. Each getter ending in 2 throws NoSuchElementException when readValue finds
 * nothing, so a property has to be written or already present before it is read.
 */
package app.order;

import android.os.Bundle;
import android.os.Parcelable;

import app.billing.PropertyBundle;
import app.util.CommonUtil;
import app.util.ParcelableList;
import app.util.ParcelableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * PropertyBundle's readValue and writeProperty do the bundle access; this class only supplies, for
 * each accessor, the target bundle, the property descriptor or its name, and the expected value
 * class.
 */
public class OrderData extends PropertyBundle {
    /**
     * Holds the bundle passed to the constructor, so getBundle can hand back the same object that
     * the setters pass to writeProperty.
     */
    private Bundle bundle2;
    /**
     * Descriptor table read by position: every accessor below picks its entry by a fixed index,
     * from 0 for ordertypeid up to 54 for submit, and each getter uses the entry's name as the
     * lookup name. Inserting, removing or reordering an entry shifts those indices, and accessors
     * would then read or write the wrong property without any error. Entry 47, offline, is built
     * as a read-only property reference, while all the other entries are mutable references.
     */
    static final KProperty[] PROPERTIES = new KProperty[]{(KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "ordertypeid", "getOrdertypeid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "ordertypename", "getOrdertypename()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "orderid", "getOrderid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "orderno", "getOrderno()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "orderdate", "getOrderdate()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "partner", "getPartner()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "partnerid", "getPartnerid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "depart", "getDepart()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "departid", "getDepartid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "staff", "getStaff()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "staffid", "getStaffid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "settle", "getSettle()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "settleid", "getSettleid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "account", "getAccount()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "accountid", "getAccountid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "audit", "getAudit()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "auditid", "getAuditid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "stock", "getStock()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "storeid", "getStoreid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "outstock", "getOutstock()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "outstockid", "getOutstockid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "out_hw", "getOut_hw()Z")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "in_hw", "getIn_hw()Z")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "notes", "getNotes()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "additional", "getAdditional()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "paymoney", "getPaymoney()Ljava/math/BigDecimal;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "arrivedate", "getArrivedate()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "alreadypay", "getAlreadypay()Ljava/math/BigDecimal;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "alreadyprepay", "getAlreadyprepay()Ljava/math/BigDecimal;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "memcardno", "getMemcardno()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "pointmoney", "getPointmoney()Ljava/math/BigDecimal;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "pointvalue", "getPointvalue()Ljava/math/BigDecimal;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "cardpayvalue", "getCardpayvalue()Ljava/math/BigDecimal;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "preferential", "getPreferential()Ljava/math/BigDecimal;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "orderdatetime", "getOrderdatetime()Ljava/util/Date;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "pricetracked", "getPricetracked()Z")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "userid", "getUserid()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "deliveryman", "getDeliveryman()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "deliveryadd", "getDeliveryadd()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "reGetNo", "getReGetNo()Z")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "deliveryMobile", "getDeliveryMobile()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "staffMobile", "getStaffMobile()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "staffPhone", "getStaffPhone()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "list1", "getList1()Ljava/util/List;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "list2", "getList2()Ljava/util/List;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "vipCard", "getVipCard()Ljava/util/Map;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "delete", "getDelete()Z")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "offline", "getOffline()Z")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "edit", "getEdit()Z")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "pricerate", "getPricerate()I")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "unitMobile", "getUnitMobile()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "unitPhone", "getUnitPhone()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "accountList", "getAccountList()Ljava/util/List;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "UUID", "getUUID()Ljava/lang/String;")), (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OrderData.class), "submit", "getSubmit()Z"))};
    /**
     * Shared stateless factory used by the static create method; the null marker only selects the
     * public constructor, which forwards to the private one.
     */
    public static final Factory FACTORY = new Factory((DefaultConstructorMarker)null);
    private static final Parcelable.Creator<PropertyBundle> CREATOR2 = Companion.getCreator();
    /**
     * One Bundle field per property, each passed to readValue or writeProperty as the storage for
     * that property. The constructor assigns all of them the same bundle, so a write through any
     * one of them shows through all the others and through getBundle.
     */
    private final Bundle ordertypeidBundle;
    private final Bundle ordertypenameBundle;
    private final Bundle orderidBundle;
    private final Bundle ordernoBundle;
    private final Bundle orderdateBundle;
    private final Bundle partnerBundle;
    private final Bundle partneridBundle;
    private final Bundle departBundle;
    private final Bundle departidBundle;
    private final Bundle staffBundle;
    private final Bundle staffidBundle;
    private final Bundle settleBundle;
    private final Bundle settleidBundle;
    private final Bundle accountBundle;
    private final Bundle accountidBundle;
    private final Bundle auditBundle;
    private final Bundle auditidBundle;
    private final Bundle stockBundle;
    private final Bundle storeidBundle;
    private final Bundle outstockBundle;
    private final Bundle outstockidBundle;
    /**
     * Backs out_hw at index 21, which getOut_hw2 reads.
     */
    private final Bundle outHwBundle;
    /**
     * Backs in_hw at index 22.
     */
    private final Bundle inHwBundle;
    private final Bundle notesBundle;
    private final Bundle additionalBundle;
    private final Bundle paymoneyBundle;
    private final Bundle arrivedateBundle;
    private final Bundle alreadypayBundle;
    private final Bundle alreadyprepayBundle;
    private final Bundle memcardnoBundle;
    private final Bundle pointmoneyBundle;
    private final Bundle pointvalueBundle;
    private final Bundle cardpayvalueBundle;
    private final Bundle preferentialBundle;
    private final Bundle orderdatetimeBundle;
    private final Bundle pricetrackedBundle;
    private final Bundle useridBundle;
    private final Bundle deliverymanBundle;
    private final Bundle deliveryaddBundle;
    private final Bundle reGetNoBundle;
    private final Bundle deliveryMobileBundle;
    private final Bundle staffMobileBundle;
    private final Bundle staffPhoneBundle;
    private final Bundle list1Bundle;
    private final Bundle list2Bundle;
    private final Bundle vipCardBundle;
    private final Bundle deleteBundle;
    private final Bundle offlineBundle;
    /**
     * Backs the edit property at index 48, which getEdit2 reads, despite the field's different
     * name.
     */
    private final Bundle editFlagBundle;
    private final Bundle pricerateBundle;
    private final Bundle unitMobileBundle;
    private final Bundle unitPhoneBundle;
    private final Bundle accountListBundle;
    private final Bundle UUIDBundle;
    private final Bundle submitBundle;

    /**
     * Calls super with the bundle first, then adds each of the four container properties only when
     * its key is missing. A bundle that already carries these lists or the map, for example one
     * rebuilt from a parcel, keeps them. The keys match the PROPERTIES names list1, list2,
     * accountList and vipCard, which are the names getList12, getList22, getAccountList2 and
     * getVipCard2 pass to readValue.
     */
    public OrderData(Bundle bundle) {
        super(bundle);
        this.bundle2 = bundle;
        // containsKey is true even for a key mapped to null, so a list1 entry that is explicitly
        // null is left as null rather than replaced with an empty list.
        if (!this.bundle2.containsKey("list1")) {
            // The empty ArrayList is wrapped in ParcelableList because putParcelable only accepts
            // a Parcelable, and this keeps the list writable into a parcel with the rest of the
            // bundle.
            this.bundle2.putParcelable("list1", (Parcelable)new ParcelableList((List)(new ArrayList())));
        }

        if (!this.bundle2.containsKey("list2")) {
            this.bundle2.putParcelable("list2", (Parcelable)new ParcelableList((List)(new ArrayList())));
        }

        if (!this.bundle2.containsKey("accountList")) {
            this.bundle2.putParcelable("accountList", (Parcelable)new ParcelableList((List)(new ArrayList())));
        }

        if (!this.bundle2.containsKey("vipCard")) {
            // The map is a LinkedHashMap, so entries that are later put into this default vipCard
            // keep their insertion order.
            this.bundle2.putParcelable("vipCard", (Parcelable)new ParcelableMap((Map)(new LinkedHashMap())));
        }

        // Every property is backed by the same bundle
        this.ordertypeidBundle = bundle;
        this.ordertypenameBundle = bundle;
        this.orderidBundle = bundle;
        this.ordernoBundle = bundle;
        this.orderdateBundle = bundle;
        this.partnerBundle = bundle;
        this.partneridBundle = bundle;
        this.departBundle = bundle;
        this.departidBundle = bundle;
        this.staffBundle = bundle;
        this.staffidBundle = bundle;
        this.settleBundle = bundle;
        this.settleidBundle = bundle;
        this.accountBundle = bundle;
        this.accountidBundle = bundle;
        this.auditBundle = bundle;
        this.auditidBundle = bundle;
        this.stockBundle = bundle;
        this.storeidBundle = bundle;
        this.outstockBundle = bundle;
        this.outstockidBundle = bundle;
        this.outHwBundle = bundle;
        this.inHwBundle = bundle;
        this.notesBundle = bundle;
        this.additionalBundle = bundle;
        this.paymoneyBundle = bundle;
        this.arrivedateBundle = bundle;
        this.alreadypayBundle = bundle;
        this.alreadyprepayBundle = bundle;
        this.memcardnoBundle = bundle;
        this.pointmoneyBundle = bundle;
        this.pointvalueBundle = bundle;
        this.cardpayvalueBundle = bundle;
        this.preferentialBundle = bundle;
        this.orderdatetimeBundle = bundle;
        this.pricetrackedBundle = bundle;
        this.useridBundle = bundle;
        this.deliverymanBundle = bundle;
        this.deliveryaddBundle = bundle;
        this.reGetNoBundle = bundle;
        this.deliveryMobileBundle = bundle;
        this.staffMobileBundle = bundle;
        this.staffPhoneBundle = bundle;
        this.list1Bundle = bundle;
        this.list2Bundle = bundle;
        this.vipCardBundle = bundle;
        this.deleteBundle = bundle;
        this.offlineBundle = bundle;
        this.editFlagBundle = bundle;
        this.pricerateBundle = bundle;
        this.unitMobileBundle = bundle;
        this.unitPhoneBundle = bundle;
        this.accountListBundle = bundle;
        this.UUIDBundle = bundle;
        this.submitBundle = bundle;
    }

    /**
     * Static shortcut for FACTORY.create; Factory.create holds the conversion rules and its
     * preconditions.
     */
    public static final OrderData create(Bundle dataBundle) {
        return FACTORY.create(dataBundle);
    }

    /**
     * Returns the constructor's bundle itself, which is also the bundle every setter passes to
     * writeProperty, so it reflects all writes made so far.
     */
    public final Bundle getBundle() {
        return this.bundle2;
    }

    /**
     * Every getter ending in 2 follows this shape. readValue is asked for a value of the given
     * class under PROPERTIES[i].getName(), and a null result becomes NoSuchElementException. The
     * message says that no key-value pair with that name and type was found, here the name
     * memcardno and the type String. A stored null therefore cannot be told apart from a missing
     * entry. Index 29 is memcardno.
     */
    public String getMemcardno2() {
        Object v = this.readValue(String.class, this.memcardnoBundle, PROPERTIES[29].getName());
        if (v != null) {
            return (String)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[29].getName() + "类型为" + String.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Every setter hands writeProperty the backing bundle, this object and the PROPERTIES entry at
     * the matching index, here 38 for deliveryadd. The value is not checked here, so any null
     * handling is left to writeProperty.
     */
    public void setDeliveryadd(String value) {
        this.writeProperty(this.deliveryaddBundle, (PropertyBundle)this, PROPERTIES[38], value);
    }

    /**
     * Returns the raw date text that Factory.create copied from the source bundle, without
     * parsing. When the source key is absent, create stores an empty string, so this returns ""
     * rather than throwing.
     */
    public String getOrderdate2() {
        Object v = this.readValue(String.class, this.orderdateBundle, PROPERTIES[4].getName());
        if (v != null) {
            return (String)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[4].getName() + "类型为" + String.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * The int is boxed to Integer on its way to writeProperty; getStaffid2 reads it back as
     * Integer.class through readValue.
     */
    public void setStaffid(int value) {
        this.writeProperty(this.staffidBundle, (PropertyBundle)this, PROPERTIES[10], value);
    }

    public void setDepart(String value) {
        this.writeProperty(this.departBundle, (PropertyBundle)this, PROPERTIES[7], value);
    }

    /**
     * Factory.create fills this from CommonUtil.toBigDecimal applied to the source's
     * points-exchange text.
     */
    public void setPointvalue(BigDecimal value) {
        this.writeProperty(this.pointvalueBundle, (PropertyBundle)this, PROPERTIES[31], value);
    }

    /**
     * create stores the source's order-type label here, or "" when the label is absent. This label
     * is separate from ordertypeid, which create reads but never writes.
     */
    public String getOrdertypename2() {
        Object v = this.readValue(String.class, this.ordertypenameBundle, PROPERTIES[1].getName());
        if (v != null) {
            return (String)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[1].getName() + "类型为" + String.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Factory.create calls this first, passing whatever CommonUtil.toIntOrZero makes of the source
     * ID string, including a null string when that key is absent.
     */
    public void setOrderid(int value) {
        this.writeProperty(this.orderidBundle, (PropertyBundle)this, PROPERTIES[2], value);
    }

    /**
     * create fills this from the source's document-number text, defaulting to "".
     */
    public void setOrderno(String value) {
        this.writeProperty(this.ordernoBundle, (PropertyBundle)this, PROPERTIES[3], value);
    }

    public void setAlreadypay(BigDecimal value) {
        this.writeProperty(this.alreadypayBundle, (PropertyBundle)this, PROPERTIES[27], value);
    }

    /**
     * Only the type-14 branch of Factory.create calls this. For other order types, list2 keeps the
     * empty list the constructor stored, or whatever the bundle already held.
     */
    public void setList2(List<Map<String, String>> value) {
        this.writeProperty(this.list2Bundle, (PropertyBundle)this, PROPERTIES[44], value);
    }

    /**
     * Index 46 is delete. create never writes it, so getDelete2 throws unless a caller sets it or
     * the bundle already holds it.
     */
    public void setDelete(boolean value) {
        this.writeProperty(this.deleteBundle, (PropertyBundle)this, PROPERTIES[46], value);
    }

    /**
     * The Boolean from readValue is auto-unboxed into the primitive return value; the null check
     * above it prevents a NullPointerException during unboxing.
     */
    public boolean getSubmit2() {
        Object v = this.readValue(Boolean.class, this.submitBundle, PROPERTIES[54].getName());
        if (v != null) {
            return (Boolean)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[54].getName() + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * create fills cardpayvalue from the stored-value-card payment text through
     * CommonUtil.toBigDecimal.
     */
    public BigDecimal getCardpayvalue2() {
        Object v = this.readValue(BigDecimal.class, this.cardpayvalueBundle, PROPERTIES[32].getName());
        if (v != null) {
            return (BigDecimal)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[32].getName() + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
        }
    }

    public BigDecimal getPointvalue2() {
        Object v = this.readValue(BigDecimal.class, this.pointvalueBundle, PROPERTIES[31].getName());
        if (v != null) {
            return (BigDecimal)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[31].getName() + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Index 53 is UUID. Nothing in this class generates the value, so it holds only what callers
     * write or what the bundle already held.
     */
    public void setUUID(String value) {
        this.writeProperty(this.UUIDBundle, (PropertyBundle)this, PROPERTIES[53], value);
    }

    /**
     * Reads back the flag set by setDelete. It throws on a fresh order, because create does not
     * set it.
     */
    public boolean getDelete2() {
        Object v = this.readValue(Boolean.class, this.deleteBundle, PROPERTIES[46].getName());
        if (v != null) {
            return (Boolean)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[46].getName() + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * The value is requested as Integer.class but converted through Number.intValue, so the cast
     * accepts any Number that readValue returns. For a Long, only the low 32 bits survive.
     */
    public int getOrderid2() {
        Object v = this.readValue(Integer.class, this.orderidBundle, PROPERTIES[2].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[2].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * create passes the converted partner-unit ID here, right after setOrderid and before any text
     * field.
     */
    public void setPartnerid(int value) {
        this.writeProperty(this.partneridBundle, (PropertyBundle)this, PROPERTIES[6], value);
    }

    /**
     * Stores the date only as text; the Date-typed property is orderdatetime, at index 34.
     */
    public void setOrderdate(String value) {
        this.writeProperty(this.orderdateBundle, (PropertyBundle)this, PROPERTIES[4], value);
    }

    public void setAlreadyprepay(BigDecimal value) {
        this.writeProperty(this.alreadyprepayBundle, (PropertyBundle)this, PROPERTIES[28], value);
    }

    /**
     * Factory.create never sets accountList, so after create it holds the constructor's empty list
     * unless the source bundle already carried one.
     */
    public void setAccountList(List<Map<String, String>> value) {
        this.writeProperty(this.accountListBundle, (PropertyBundle)this, PROPERTIES[52], value);
    }

    public void setSubmit(boolean value) {
        this.writeProperty(this.submitBundle, (PropertyBundle)this, PROPERTIES[54], value);
    }

    /**
     * The raw List is cast to List<Map<String, String>> without checking its elements. An element
     * of the wrong type only fails when a caller uses it as a map.
     */
    public List<Map<String, String>> getAccountList2() {
        Object v = this.readValue(List.class, this.accountListBundle, PROPERTIES[52].getName());
        if (v != null) {
            return (List)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[52].getName() + "类型为" + List.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Holds the source document number as text, or "" when the source lacks it.
     */
    public String getOrderno2() {
        Object v = this.readValue(String.class, this.ordernoBundle, PROPERTIES[3].getName());
        if (v != null) {
            return (String)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[3].getName() + "类型为" + String.class.getSimpleName() + "类型的键值对");
        }
    }

    public void setDepartid(int value) {
        this.writeProperty(this.departidBundle, (PropertyBundle)this, PROPERTIES[8], value);
    }

    /**
     * create copies the partner-unit name here, with "" for an absent or non-String source entry.
     */
    public void setPartner(String value) {
        this.writeProperty(this.partnerBundle, (PropertyBundle)this, PROPERTIES[5], value);
    }

    /**
     * Index 30 is pointmoney, the points-to-cash amount that create parses from text.
     */
    public void setPointmoney(BigDecimal value) {
        this.writeProperty(this.pointmoneyBundle, (PropertyBundle)this, PROPERTIES[30], value);
    }

    /**
     * Returns the partner-unit name text. Because create always writes at least "", this does not
     * throw on an order built by create.
     */
    public String getPartner2() {
        Object v = this.readValue(String.class, this.partnerBundle, PROPERTIES[5].getName());
        if (v != null) {
            return (String)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[5].getName() + "类型为" + String.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Index 12 is settleid. create fills it from the settlement-unit ID key, which it reads with
     * no default.
     */
    public void setSettleid(int value) {
        this.writeProperty(this.settleidBundle, (PropertyBundle)this, PROPERTIES[12], value);
    }

    public void setStaff(String value) {
        this.writeProperty(this.staffBundle, (PropertyBundle)this, PROPERTIES[9], value);
    }

    public void setCardpayvalue(BigDecimal value) {
        this.writeProperty(this.cardpayvalueBundle, (PropertyBundle)this, PROPERTIES[32], value);
    }

    /**
     * Pairs with setPartnerid. The name text and the ID are separate properties, and nothing here
     * keeps them consistent.
     */
    public int getPartnerid2() {
        Object v = this.readValue(Integer.class, this.partneridBundle, PROPERTIES[6].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[6].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    public void setAccountid(int value) {
        this.writeProperty(this.accountidBundle, (PropertyBundle)this, PROPERTIES[14], value);
    }

    /**
     * create fills settle from the settlement-unit name, while settleid comes from a separate ID
     * key.
     */
    public void setSettle(String value) {
        this.writeProperty(this.settleBundle, (PropertyBundle)this, PROPERTIES[11], value);
    }

    /**
     * Index 33 is preferential, which create parses from the whole-order discount text.
     */
    public void setPreferential(BigDecimal value) {
        this.writeProperty(this.preferentialBundle, (PropertyBundle)this, PROPERTIES[33], value);
    }

    /**
     * Reads the department ID that create converted from the source's department-ID key.
     */
    public int getDepartid2() {
        Object v = this.readValue(Integer.class, this.departidBundle, PROPERTIES[8].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[8].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    public void setAuditid(int value) {
        this.writeProperty(this.auditidBundle, (PropertyBundle)this, PROPERTIES[16], value);
    }

    /**
     * create fills account from the payment-account name, and accountid from a key whose ID suffix
     * is written in lowercase.
     */
    public void setAccount(String value) {
        this.writeProperty(this.accountBundle, (PropertyBundle)this, PROPERTIES[13], value);
    }

    /**
     * Returns the handler's name text. The numeric ID is read separately through getStaffid2.
     */
    public String getStaff2() {
        Object v = this.readValue(String.class, this.staffBundle, PROPERTIES[9].getName());
        if (v != null) {
            return (String)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[9].getName() + "类型为" + String.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Index 18 is storeid, paired with the stock name at index 17; create fills both from the
     * source's slot-1 warehouse keys.
     */
    public void setStoreid(int value) {
        this.writeProperty(this.storeidBundle, (PropertyBundle)this, PROPERTIES[18], value);
    }

    public void setAudit(String value) {
        this.writeProperty(this.auditBundle, (PropertyBundle)this, PROPERTIES[15], value);
    }

    /**
     * Reads index 10, which create fills from the handler-ID key.
     */
    public int getStaffid2() {
        Object v = this.readValue(Integer.class, this.staffidBundle, PROPERTIES[10].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[10].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Index 20 is outstockid, paired with outstock at index 19; create fills both from the slot-2
     * warehouse keys.
     */
    public void setOutstockid(int value) {
        this.writeProperty(this.outstockidBundle, (PropertyBundle)this, PROPERTIES[20], value);
    }

    public void setStock(String value) {
        this.writeProperty(this.stockBundle, (PropertyBundle)this, PROPERTIES[17], value);
    }

    /**
     * Reads the settlement-unit ID that setSettleid stored under index 12.
     */
    public int getSettleid2() {
        Object v = this.readValue(Integer.class, this.settleidBundle, PROPERTIES[12].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[12].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Index 36 is userid. create does not set it, so it has to come from a caller or from the
     * bundle.
     */
    public void setUserid(int value) {
        this.writeProperty(this.useridBundle, (PropertyBundle)this, PROPERTIES[36], value);
    }

    public void setOutstock(String value) {
        this.writeProperty(this.outstockBundle, (PropertyBundle)this, PROPERTIES[19], value);
    }

    /**
     * Reads the slot-1 warehouse ID; the slot-2 warehouse ID is read through getOutstockid2.
     */
    public int getStoreid2() {
        Object v = this.readValue(Integer.class, this.storeidBundle, PROPERTIES[18].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[18].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * create fills notes from the summary text and additional from the extra-notes text; they are
     * two separate properties.
     */
    public void setNotes(String value) {
        this.writeProperty(this.notesBundle, (PropertyBundle)this, PROPERTIES[23], value);
    }

    /**
     * Returns the slot-2 warehouse name, which create copies from the source's slot-2 warehouse
     * label.
     */
    public String getOutstock2() {
        Object v = this.readValue(String.class, this.outstockBundle, PROPERTIES[19].getName());
        if (v != null) {
            return (String)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[19].getName() + "类型为" + String.class.getSimpleName() + "类型的键值对");
        }
    }

    public void setAdditional(String value) {
        this.writeProperty(this.additionalBundle, (PropertyBundle)this, PROPERTIES[24], value);
    }

    /**
     * Reads index 20, the slot-2 warehouse ID; slot 1 is read through getStoreid2.
     */
    public int getOutstockid2() {
        Object v = this.readValue(Integer.class, this.outstockidBundle, PROPERTIES[20].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[20].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Which source key feeds this depends on the order type; see the date choice in
     * Factory.create.
     */
    public void setArrivedate(String value) {
        this.writeProperty(this.arrivedateBundle, (PropertyBundle)this, PROPERTIES[26], value);
    }


    /**
     * Index 37 is deliveryman, filled by create from the delivery-contact text.
     */
    public void setDeliveryman(String value) {
        this.writeProperty(this.deliverymanBundle, (PropertyBundle)this, PROPERTIES[37], value);
    }

    /**
     * Index 21 is out_hw. create never writes it, so this throws unless the value was set
     * beforehand under that name.
     */
    public boolean getOut_hw2() {
        Object v = this.readValue(Boolean.class, this.outHwBundle, PROPERTIES[21].getName());
        if (v != null) {
            return (Boolean)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[21].getName() + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Returns the points-to-cash amount that create parsed. Because that parse is checked for
     * null, an order from create always has a value here.
     */
    public BigDecimal getPointmoney2() {
        Object v = this.readValue(BigDecimal.class, this.pointmoneyBundle, PROPERTIES[30].getName());
        if (v != null) {
            return (BigDecimal)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[30].getName() + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * create fills this from the delivery contact's mobile text; staffMobile and unitMobile are
     * separate properties.
     */
    public void setDeliveryMobile(String value) {
        this.writeProperty(this.deliveryMobileBundle, (PropertyBundle)this, PROPERTIES[40], value);
    }

    /**
     * On a bundle that started without vipCard, this returns the constructor's
     * LinkedHashMap-backed map, which keeps entry insertion order.
     */
    public Map<String,String> getVipCard2() {
        Object v = this.readValue(Map.class, this.vipCardBundle, PROPERTIES[45].getName());
        if (v != null) {
            return (Map)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[45].getName() + "类型为" + Map.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Reads the whole-order discount at index 33 as the BigDecimal that CommonUtil.toBigDecimal
     * produced in create.
     */
    public BigDecimal getPreferential2() {
        Object v = this.readValue(BigDecimal.class, this.preferentialBundle, PROPERTIES[33].getName());
        if (v != null) {
            return (BigDecimal)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[33].getName() + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
        }
    }


    /**
     * Index 39 is reGetNo. create does not set it, so on a fresh order this throws unless a caller
     * has written it.
     */
    public boolean getReGetNo2() {
        Object v = this.readValue(Boolean.class, this.reGetNoBundle, PROPERTIES[39].getName());
        if (v != null) {
            return (Boolean)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[39].getName() + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * After create, this list holds only the outgoing items when the order type is 14, and every
     * item of the source list for any other type.
     */
    public List<Map<String,String>> getList12() {
        Object v = this.readValue(List.class, this.list1Bundle, PROPERTIES[43].getName());
        if (v != null) {
            return (List)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[43].getName() + "类型为" + List.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * After create, this list holds the incoming items for order type 14. For other types it is
     * empty, unless the bundle already held a list2.
     */
    public List<Map<String, String>> getList22() {
        Object v = this.readValue(List.class, this.list2Bundle, PROPERTIES[44].getName());
        if (v != null) {
            return (List)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[44].getName() + "类型为" + List.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * create reads this value twice but never writes it. It must already be present under the name
     * ordertypeid in the bundle passed to create, otherwise this getter throws
     * NoSuchElementException partway through create.
     */
    public int getOrdertypeid2() {
        Object v = this.readValue(Integer.class, this.ordertypeidBundle, PROPERTIES[0].getName());
        if (v != null) {
            return ((Number)v).intValue();
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[0].getName() + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
        }
    }

    /**
     * Writing the type here only affects later reads. create's branching happens during create,
     * using whatever is in the bundle at that moment.
     */
    public void setOrdertypeid(int value) {
        this.writeProperty(this.ordertypeidBundle, (PropertyBundle)this, PROPERTIES[0], value);
    }

    public void setOrdertypename(String value) {
        this.writeProperty(this.ordertypenameBundle, (PropertyBundle)this, PROPERTIES[1], value);
    }

    /**
     * Index 25 is paymoney, which create parses from the receipt or payment amount text.
     */
    public void setPaymoney(BigDecimal value) {
        this.writeProperty(this.paymoneyBundle, (PropertyBundle)this, PROPERTIES[25], value);
    }

    /**
     * create passes new Date(), the moment of conversion, not the source's date text, which goes
     * to orderdate instead.
     */
    public void setOrderdatetime(Date value) {
        this.writeProperty(this.orderdatetimeBundle, (PropertyBundle)this, PROPERTIES[34], value);
    }

    /**
     * Replaces the whole list. create calls this once in each branch, so list1 always ends up as a
     * non-null list after create.
     */
    public void setList1(List<Map<String, String>> value) {
        this.writeProperty(this.list1Bundle, (PropertyBundle)this, PROPERTIES[43], value);
    }

    /**
     * Replaces the whole map, including the ParcelableMap default the constructor may have stored.
     */
    public void setVipCard(Map<String, String> value) {
        this.writeProperty(this.vipCardBundle, (PropertyBundle)this, PROPERTIES[45], value);
    }

    /**
     * create fills this from CommonUtil.isTrue applied to the price-tracking text.
     */
    public void setPricetracked(boolean value) {
        this.writeProperty(this.pricetrackedBundle, (PropertyBundle)this, PROPERTIES[35], value);
    }

    /**
     * Reads through editFlagBundle, using the entry named edit at index 48.
     */
    public boolean getEdit2() {
        Object v = this.readValue(Boolean.class, this.editFlagBundle, PROPERTIES[48].getName());
        if (v != null) {
            return (Boolean)v;
        } else {
            throw new NoSuchElementException("没有找到名称为" + PROPERTIES[48].getName() + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
        }
    }


    /**
     * Stateless converter from a source bundle keyed by Chinese field labels into an OrderData
     * that wraps that same bundle.
     */
    public static final class Factory {
        /**
         * Runs in a fixed order: wrap the bundle, copy the scalar fields, then build the item
         * lists. Every setter passes dataBundle itself to writeProperty, so the new property
         * values end up next to the original labelled entries in the caller's bundle. The date
         * choice and the type-14 split both read ordertypeid, which this method never writes, so
         * the caller must supply it under that name.
         */
        public final OrderData create(Bundle dataBundle) {
            OrderData order = new OrderData(dataBundle);
            // The ID lookups pass no default, unlike the text lookups. CommonUtil.toIntOrZero therefore
            // receives null whenever the key is absent.
            order.setOrderid(CommonUtil.toIntOrZero(dataBundle.getString("单据ID")));
            // Text fields use getString with a default of "". Android returns the default when the
            // key is absent, when it is mapped to null, or when it holds a non-String value, so
            // the null check on the next line cannot fail.
            String text = dataBundle.getString("单据类型", "");
            // checkExpressionValueIsNotNull throws IllegalStateException carrying its second
            // argument when the value is null. That argument is only message text.
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"单据类型\",\"\")");
            order.setOrdertypename(text);
            order.setOrderdatetime(new Date());
            order.setPartnerid(CommonUtil.toIntOrZero(dataBundle.getString("往来单位ID")));
            text = dataBundle.getString("往来单位名称", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"往来单位名称\", \"\")");
            order.setPartner(text);

            text = dataBundle.getString("单据日期", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"单据日期\", \"\")");
            order.setOrderdate(text);

            // Order types 0 and 1 read the receipt-date key, and every other type reads the
            // arrival/pickup-date key. For example, type 1 takes the receipt date, while type 2 or
            // 14 takes the arrival date. A negative type also falls to the arrival date, because
            // both bounds must hold.
            text = dataBundle.getString(order.getOrdertypeid2() >= 0 && 1 >= order.getOrdertypeid2() ? "收款日期" : "到货/取货日期", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(if \u2026\u6536\u6b3e\u65e5\u671f\" else \"\u5230\u8d27/\u53d6\u8d27\u65e5\u671f\", \"\")");
            order.setArrivedate(text);

            text = dataBundle.getString("单据编号", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"单据编号\", \"\")");
            order.setOrderno(text);

            // Source slot 2 feeds outstock and outstockid, and slot 1 feeds stock and storeid.
            // Each ID key is read with no default, so an absent key reaches CommonUtil.toIntOrZero
            // as null.
            text = dataBundle.getString("库房2", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"库房2\", \"\")");
            order.setOutstock(text);
            order.setOutstockid(CommonUtil.toIntOrZero(dataBundle.getString("库存2ID")));
            text = dataBundle.getString("库房1", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"库房1\", \"\")");
            order.setStock(text);
            order.setStoreid(CommonUtil.toIntOrZero(dataBundle.getString("库存1ID")));

            text = dataBundle.getString("经手人", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"经手人\", \"\")");
            order.setStaff(text);
            // The handler's name and ID come from two separate source keys, and nothing here
            // checks that they agree.
            order.setStaffid(CommonUtil.toIntOrZero(dataBundle.getString("经手人ID")));
            text = dataBundle.getString("结算单位名称", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"结算单位名称\", \"\")");
            order.setSettle(text);

            order.setSettleid(CommonUtil.toIntOrZero(dataBundle.getString("结算单位ID")));

            // The money fields go through CommonUtil.toBigDecimal on a string that defaults to "". If
            // it returns null, the Kotlin check throws IllegalStateException, and the rest of
            // create never runs.
            BigDecimal alreadypay = CommonUtil.toBigDecimal((Object)dataBundle.getString("此前应收/付", ""));
            Intrinsics.checkExpressionValueIsNotNull(alreadypay, "Misc.parse(this)");
            order.setAlreadypay(alreadypay);

            alreadypay = CommonUtil.toBigDecimal((Object)dataBundle.getString("此前预收/付", ""));
            Intrinsics.checkExpressionValueIsNotNull(alreadypay, "Misc.parse(this)");
            order.setAlreadyprepay(alreadypay);

            text = dataBundle.getString("摘要","");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"摘要\", \"\")");
            order.setNotes(text);

            text = dataBundle.getString("附加说明", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"附加说明\", \"\")");
            order.setAdditional(text);

            // Same parse-then-check pattern as the prior-balance fields. A null from
            // CommonUtil.toBigDecimal here aborts create, after the earlier setters have already
            // written into dataBundle.
            BigDecimal paymoney = CommonUtil.toBigDecimal((Object)dataBundle.getString("收/付款金额", ""));
            Intrinsics.checkExpressionValueIsNotNull(paymoney, "Misc.parse(this)");
            order.setPaymoney(paymoney);

            text = dataBundle.getString("收/付款账户", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"收/付款账户\", \"\")");
            order.setAccount(text);
            // This ID key ends in lowercase id, unlike the other ID keys, so lookups must match it
            // exactly.
            order.setAccountid(CommonUtil.toIntOrZero(dataBundle.getString("收/付款账户id")));
            text = dataBundle.getString("审核人", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"审核人\", \"\")");
            order.setAudit(text);
            order.setAuditid(CommonUtil.toIntOrZero(dataBundle.getString("审核人ID")));

            // The points-exchange value and the points-to-cash amount are parsed separately, and
            // neither is derived from the other here.
            BigDecimal pointvalue = CommonUtil.toBigDecimal((Object)dataBundle.getString("兑换积分", ""));
            Intrinsics.checkExpressionValueIsNotNull(pointvalue, "Misc.parse(this)");
            order.setPointvalue(pointvalue);

            BigDecimal pointmoney = CommonUtil.toBigDecimal((Object)dataBundle.getString("积分抵现", ""));
            Intrinsics.checkExpressionValueIsNotNull(pointmoney, "Misc.parse(this)");
            order.setPointmoney(pointmoney);

            order.setDepartid(CommonUtil.toIntOrZero(dataBundle.getString("部门ID")));

            text = dataBundle.getString("部门名称", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"部门名称\", \"\")");
            order.setDepart(text);

            // The stored-value-card payment text is parsed the same way, defaulting to "" before
            // conversion.
            BigDecimal cardpayvalue = CommonUtil.toBigDecimal((Object)dataBundle.getString("储值卡支付", ""));
            Intrinsics.checkExpressionValueIsNotNull(cardpayvalue, "Misc.parse(this)");
            order.setCardpayvalue(cardpayvalue);

            text = dataBundle.getString("送货地址", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"送货地址\", \"\")");
            order.setDeliveryadd(text);

            // The boolean lookup also has no default, so CommonUtil.isTrue receives null when
            // "价格跟踪本单" is absent.
            order.setPricetracked(CommonUtil.isTrue(dataBundle.getString("价格跟踪本单")));

            // The whole-order discount is parsed after the price-tracking flag. A null result
            // throws here, leaving the items lists unset by this call.
            BigDecimal preferential = CommonUtil.toBigDecimal((Object)dataBundle.getString("整单折让", ""));
            Intrinsics.checkExpressionValueIsNotNull(preferential, "Misc.parse(this)");
            order.setPreferential(preferential);

            text = dataBundle.getString("送货联系人", "");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"送货联系人\", \"\")");
            order.setDeliveryman(text);

            text = dataBundle.getString("送货联系人手机","");
            Intrinsics.checkExpressionValueIsNotNull(text, "dataBundle.getString(\"送货联系人手机\",\"\")");
            order.setDeliveryMobile(text);

            // The items come from the Parcelable stored under orders. The cast throws
            // ClassCastException if that entry is some other Parcelable. A missing entry leaves
            // orders null, so list1, and list2 for type 14, end up as new empty lists.
            ParcelableList orders = (ParcelableList)dataBundle.getParcelable("orders");
            // Starts as a new empty ArrayList, so setList1 receives a non-null list even when
            // there are no items.
            List list1 = (List)(new ArrayList());
            // Order type 14 splits the items into outgoing (list1) and incoming (list2) goods
            if (order.getOrdertypeid2() == 14) {
                if (orders != null) {
                    List items = orders.getItems();
                    if (items != null) {
                        for (Object item : items) {
                            // Each item must be a Map and its display-type value a String,
                            // otherwise a cast throws ClassCastException. A missing display type
                            // gives null, which areEqual treats as unequal. Items with any other
                            // label go into neither list. For example, three items labelled
                            // outgoing, incoming and a third label give list1 one item and list2
                            // one item, and the third item is dropped.
                            if (Intrinsics.areEqual((Object)"出库商品", (Object)((String)((Map)item).get("显示类型")))) {
                                list1.add(item);
                            }
                        }
                    }
                }
                order.setList1(list1);
                List list2 = (List)(new ArrayList());
                // The item list is scanned a second time rather than split in one pass. Each pass
                // keeps the source order of its matching items.
                if (orders != null) {
                    List items = orders.getItems();
                    if (items != null) {
                        for (Object item : items) {
                            if (Intrinsics.areEqual((Object)"入库商品", (Object)((String)((Map)item).get("显示类型")))) {
                                list2.add(item);
                            }
                        }
                    }
                }
                order.setList2(list2);
            } else {
                if (orders != null) {
                    List items = orders.getItems();
                    if (items != null) {
                        // For non-14 types, list1 becomes the list object that getItems returned,
                        // unfiltered and not copied into the new ArrayList, and only when that
                        // result is non-null.
                        list1 = items;
                    }
                }
                // This branch leaves list2 untouched, so it stays as the constructor or the bundle
                // left it.
                order.setList1(list1);
            }

            // The returned order and the caller's dataBundle share storage, so later setter calls
            // also change the caller's bundle.
            return order;
        }

        /**
         * Private, so the factory is reached through the public constructor below.
         */
        private Factory() {
        }

        /**
         * The marker argument is ignored; it only gives FACTORY's initializer a public constructor
         * to call with null.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
