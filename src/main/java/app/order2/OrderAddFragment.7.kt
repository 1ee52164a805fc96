package app.order2

import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.BaseOrderAdd
import util.CommonData
import app.util.DialogUtil
import util.Misc
import app.util.ParcelableList
import app.util.ParcelableMap
import java.math.BigDecimal

open class OrderAddFragment : BaseOrderFragment(), View.OnClickListener, View.OnFocusChangeListener {
    // Copies what a picker screen returned into the order form; the result code tells which picker answered
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker or one that returns no extras leaves the form unchanged.
        if (data != null) {
            val extraData = data.extras
            if (extraData != null) {
                // The result code picks the picker type, and within a type, request code 0 and any
                // other request code fill different fields. Result codes not listed here are
                // ignored.
                when (resultCode) {
                    1 -> {
                        if (requestCode == 0) {
                            // The picked counterparty is applied through the host activity
                            val runnable = Runnable {
                                val company = Misc.toIntOrZero(extraData.getString("往来单位ID"))
                                if (partnerId != company) {
                                    val partnerName = extraData.getString("名称")
                                    setOrderDate(partnerName)
                                    setPartnerId(company)
                                    val partnerPhone = extraData.getString("电话", "")
                                    setProjectCode(partnerPhone)
                                    val partnerMobile = extraData.getString("手机号码", "")
                                    setRemark(partnerMobile)
                                }
                                val staffId = Misc.toIntOrZero(extraData.getString("对口联系人ID"))
                                // The contact from the counterparty applies only when no handler
                                // is set yet or "flagstaff" is still true. Picking a staff member
                                // directly (result 63) clears that flag, so a later counterparty
                                // pick will not overwrite that choice.
                                if (staffId > 0 && (handlerId <= 0 || dataBundle.getBoolean("flagstaff", true))) {
                                    setHandlerId(staffId)
                                    val staffName = extraData.getString("对口联系人", "")
                                    setHandlerName(staffName)
                                    val staffMobile = extraData.getString("对口联系人手机号码", "")
                                    setTaxNumber(staffMobile)
                                    val staffPhone = extraData.getString("对口联系人联系电话", "")
                                    setProjectName(staffPhone)
                                    val departId = Misc.toIntOrZero(extraData.getString("对口联系人部门ID"))
                                    // && binds tighter than ||. The department is replaced when
                                    // none is set, or when neither the department nor the staff
                                    // was picked by hand.
                                    if (departId > 0 && (departmentId <= 0 || dataBundle.getBoolean("flagdepart", true)
                                                && dataBundle.getBoolean("flagstaff", true))) {
                                        setDepartmentId(departId)
                                        val departName = extraData.getString("对口联系人部门", "")
                                        setDepartmentName(departName)
                                    }
                                    // These order types take a default receiving account, and the
                                    // types in the else-if list take a default paying account. Any
                                    // other type keeps its account untouched.
                                    if (intArrayOf(1, 6, 7, 14, 1002, 3).contains(orderType)) {
                                        //获取默认收款账户
                                        val accountId = Misc.toIntOrZero(extraData.getString("默认收款账户ID"))
                                        // "flagaccount" is cleared once accounts are chosen by
                                        // hand (result 75), after which counterparty defaults no
                                        // longer replace them.
                                        if (dataBundle.getBoolean("flagaccount", true) && accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认收款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            // Cleared first so the default leaves exactly one
                                            // account entry, with amount "0" and an empty payment
                                            // amount.
                                            accountAdapter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )
                                            accountAdapter.accountList2.add(spayrecord)
                                        }
                                    } else if (intArrayOf(0, 5, 103, 102, 4).contains(orderType)) {
                                        //获取默认付款账户
                                        val accountId = Misc.toIntOrZero(extraData.getString("默认付款账户ID"))
                                        if (dataBundle.getBoolean("flagaccount", true) && accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认付款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            accountAdapter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )
                                            accountAdapter.accountList2.add(spayrecord)
                                        }
                                    }
                                }
                                val settleUnitId = Misc.toIntOrZero(extraData.getString("结算单位ID"))
                                // "flagsettle" is cleared when a settlement unit is picked on its
                                // own (line 123), so a later counterparty pick keeps that unit.
                                if (settleUnitId > 0 && (settlementUnitId <= 0 || dataBundle.getBoolean("flagsettle", true))) {
                                    setSettlementUnitId(settleUnitId)
                                    val settleUnitName = extraData.getString("结算单位名称", "")
                                    setSettlementUnitName(settleUnitName)
                                    // Order types 5, 0, 3 and 100 read the prepaid/payable keys
                                    // and format with CommonData.MONEYDECIMAL. All other types
                                    // read the pre-received/receivable keys. The previous balance
                                    // is one key passed through subtractString with the opposite
                                    // key.
                                    if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                                        val dmPprePaid = Misc.formatString(Misc.parse(extraData.getString("结算_此前预收")))
                                        setPrevPrepaid(dmPprePaid)
                                        val dmPreRece = subtractString(Misc.parse(extraData.getString("结算_此前应收")), extraData.getString("结算_此前应付", "0"))
                                        setPrevReceivable(Misc.formatString(dmPreRece))
                                    } else {
                                        val dmPprePaid = Misc.formatString(Misc.parse(extraData.getString("结算_此前预付")), CommonData.MONEYDECIMAL)
                                        setPrevPrepaid(dmPprePaid)
                                        val dmPreRece = subtractString(Misc.parse(extraData.getString("结算_此前应付")), extraData.getString("结算_此前应收", "0"))
                                        setPrevReceivable(Misc.formatString(dmPreRece))
                                    }
                                }
                                // When the first flag is set, its keys give cycleStartDay and
                                // additionalType. Otherwise the second flag, if set, also turns
                                // auditRequired on and reads its own keys. Only when neither is
                                // set does line 115 take additionalType from the term key.
                                auditRequired = Misc.isTrue(extraData.getString("是否使用账期JS"))
                                if (auditRequired) {
                                    cycleStartDay = Misc.toIntOrZero(extraData.getString("账期开始日期"))
                                    additionalType = Misc.toIntOrZero(extraData.getString("结算日期"))
                                } else if (Misc.isTrue(extraData.getString("是否启用账期JS"))) {
                                    auditRequired = true
                                    cycleStartDay = Misc.toIntOrZero(extraData.getString(" 账期结束日期JS"))
                                    additionalType = Misc.toIntOrZero(extraData.getString("结算日期JS"))
                                }
                                if (!auditRequired)
                                    additionalType = Misc.toIntOrZero(extraData.getString("应收应付款期限JS"))
                                // Runs after auditRequired, cycleStartDay and additionalType are
                                // settled, so the refreshed date uses the new values.
                                refreshOrderDate()
                                dataBundle.putString("往来单位地址", extraData.getString("联系人地址", ""))
                            }
                            (activity as BaseOrderAdd).runAfterLoad(runnable)
                        } else {
                            val relateUnit = extraData.getString("名称")
                            setSettlementUnitName(relateUnit)
                            // Marks the settlement unit as chosen by hand; see the check at line
                            // 89.
                            dataBundle.putBoolean("flagsettle", false)
                            val settleUnitId = Misc.toIntOrZero(extraData.getString("往来单位ID"))
                            setSettlementUnitId(settleUnitId)

                            if (!intArrayOf(5, 0, 3, 100).contains(orderType)) {
                                val dmPprePaid = Misc.formatString(Misc.parse(extraData.getString("此前预收")))
                                setPrevPrepaid(dmPprePaid)
                                val dmPreRece = subtractString(Misc.parse(extraData.getString("此前应收")), extraData.getString("此前应付"))
                                setPrevReceivable(Misc.formatString(dmPreRece))
                            } else {
                                val dmPprePaid = Misc.formatString(Misc.parse(extraData.getString("此前预付")), CommonData.MONEYDECIMAL)
                                setPrevPrepaid(dmPprePaid)
                                val dmPreRece = subtractString(Misc.parse(extraData.getString("此前应付")), extraData.getString("此前应收"))
                                setPrevReceivable(Misc.formatString(dmPreRece))
                            }

                            // Unlike the counterparty branch, there is no fallback flag here. A
                            // false value always leads to the term key at line 146.
                            auditRequired = Misc.isTrue(extraData.getString("是否使用账期"))
                            if (auditRequired) {
                                cycleStartDay = Misc.toIntOrZero(extraData.getString("账期开始日期"))
                                additionalType = Misc.toIntOrZero(extraData.getString("结算日期"))
                            }

                            if (!auditRequired)
                                additionalType = Misc.toIntOrZero(extraData.getString("应收应付款期限"))
                            refreshOrderDate()
                        }
                    }
                    62 -> {
                        if (requestCode == 0) {
                            val warehouicName = extraData.getString("名称")
                            setWarehouse1Name(warehouicName)
                            setStorage1Id(Misc.toIntOrZero(extraData.getString("仓库ID")))
                            // The first warehouse stores its location settings under the "in_"
                            // keys. The second warehouse uses the "out_" keys at lines 165 and
                            // 174.
                            dataBundle.putBoolean("in_hw", Misc.isTrue(extraData.get("货位管理")))
                            dataBundle.putInt("in_hwID", Misc.toIntOrZero(extraData.get("默认货位ID")))
                        } else {
                            if (orderType == 1002) {
                                // For order type 1002 with valid items, switching to a different
                                // warehouse needs confirmation. The same warehouse, or no items,
                                // falls through and applies directly.
                                if ((activity as BaseOrderAdd).hasValidItems(1) && storage2Id != Misc.toIntOrZero(extraData.getString("仓库ID"))) {
                                    // The new warehouse is applied only inside the confirm
                                    // callback, after refreshAllPages.
                                    DialogUtil.showConfirmDialog(context, "更换仓库后，系统将清空所选商品", DialogInterface.OnClickListener { _, _ ->
                                        (activity as BaseOrderAdd).refreshAllPages()

                                        setWarehouseName(extraData.getString("名称"))
                                        setStorage2Id(Misc.toIntOrZero(extraData.getString("仓库ID")))
                                        dataBundle.putBoolean("out_hw", Misc.isTrue(extraData.get("货位管理")))
                                        dataBundle.putInt("out_hw_ID", Misc.toIntOrZero(extraData.get("默认货位ID")))
                                    }, null, false)
                                    // Returning here keeps the warehouse unchanged until the user
                                    // confirms. Without it, lines 172-175 would apply it at once.
                                    return
                                }
                            }

                            setWarehouseName(extraData.getString("名称"))
                            setStorage2Id(Misc.toIntOrZero(extraData.getString("仓库ID")))
                            dataBundle.putBoolean("out_hw", Misc.isTrue(extraData.get("货位管理")))
                            dataBundle.putInt("out_hw_ID", Misc.toIntOrZero(extraData.get("默认货位ID")))
                        }
                    }
                    63 -> {
                        if (requestCode == 0) {
                            val flagstaffinfo = extraData.getString("职员信息", "")
                            setHandlerName(flagstaffinfo)
                            setHandlerId(Misc.toIntOrZero(extraData.getString("职员ID")))
                            val staffMobile = extraData.getString("手机号", "")
                            setTaxNumber(staffMobile)
                            val staffPhone = extraData.getString("联系电话", "")
                            setProjectName(staffPhone)
                            // Records a hand-picked handler so counterparty defaults stop
                            // overriding it (line 39).
                            dataBundle.putBoolean("flagstaff", false)
                            // Department and default account are derived from the staff pick only
                            // when BaseApplication.isReady() is true.
                            if (BaseApplication.isReady()) {
                                val departId = Misc.toIntOrZero(extraData.getString("部门ID"))
                                if (departId > 0 && (departmentId <= 0 || dataBundle.getBoolean("flagdepart", true))) {
                                    val departName = extraData.getString("部门名称", "")
                                    setDepartmentName(departName)
                                    setDepartmentId(departId)
                                    // Repricing is skipped before initialization and for order
                                    // type 1002.
                                    if (initialized && orderType != 1002) {
                                        //部门ID变更时，重新定位价（销售价、采购价）
                                        (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
                                    }
                                }
                                if (intArrayOf(1, 6, 7, 14, 1002, 3).contains(orderType)) {
                                    //获取默认收款账户
                                    val accountId = Misc.toIntOrZero(extraData.getString("默认收款账户ID"))
                                    if (dataBundle.getBoolean("flagaccount", true)) {
                                        if (accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认收款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            accountAdapter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )

                                            accountAdapter.accountList2.add(spayrecord)
                                        }
                                    }

                                } else if (intArrayOf(0, 5, 103, 102, 4).contains(orderType)) {
                                    //获取默认付款账户
                                    val accountId = Misc.toIntOrZero(extraData.getString("默认付款账户ID"))
                                    if (dataBundle.getBoolean("flagaccount", true)) {
                                        if (accountId > 0) {
                                            val defaultAccountName = extraData.getString("默认付款账户名称", "")
                                            setAccountName(defaultAccountName)
                                            accountAdapter.accountList2.clear()
                                            val spayrecord = mapOf(
                                                "金额" to "0",
                                                "账户名称" to accountName,
                                                "账户编码" to "",
                                                "账户ID" to accountId.toString(),
                                                "支付金额" to ""
                                            )

                                            accountAdapter.accountList2.add(spayrecord)
                                        }
                                    }
                                }
                            }
                        } else {
                            val flagstaffinfo = extraData.getString("职员信息", "")
                            setContactPerson(flagstaffinfo)
                        }
                    }
                    64 -> {
                        // The department ID comes from the "s_ID" key, unlike the other pickers.
                        val departId = Misc.toIntOrZero(extraData.getString("s_ID"))
                        setDepartmentId(departId)
                        val departName = extraData.getString("部门名称")
                        setDepartmentName(departName)
                        // Records a hand-picked department so the checks at lines 48 and 190 leave
                        // it alone.
                        dataBundle.putBoolean("flagdepart", false)
                        if (initialized) {
                            //部门ID变更时，重新定位价（销售价、采购价）
                            (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
                        }
                    }
                    75 -> {
                        val choices = extraData.getParcelable<ParcelableList>("accounts")
                        // When the choice is empty, nothing changes except that "flagaccount" is
                        // still cleared at line 282.
                        if (!CommonData.isEmptyValue(choices)) {
                            var sum = BigDecimal.ZERO
                            // Several accounts show a combined label and clear "flagpay".
                            if (choices.list.size > 1) {
                                setAccountName("现金银行多账户")
                                dataBundle.putBoolean("flagpay", false)
                            }
                            else {
                                val firstAccountName = choices.list.first()["账户名称"] as String?
                                setAccountName(firstAccountName ?: "")
                            }
                            // Example: two accounts with payment amounts 30 and 20 give a total of
                            // 50.
                            choices.list.forEach {
                                sum = add2(sum, Misc.parse(it["支付金额"]))
                            }
                            // A single chosen account has two special cases. If the adapter held
                            // more than one account, the total is reset to zero. Otherwise a zero
                            // total falls back to payAmount. Both checks read the adapter before
                            // setAccountList at line 279 replaces its list, so that call must stay
                            // after them.
                            if (choices.size() == 1) {
                                if (accountAdapter.accountList2.size > 1) {
                                    sum = BigDecimal.ZERO
                                } else if (sum == BigDecimal.ZERO) {
                                    sum = Misc.parse(payAmount)
                                }
                            }

                            accountAdapter.setAccountList(choices.list)
                            setPaymentAmount(Misc.formatString(sum, CommonData.MONEYDECIMAL))
                        }
                        // Set even for an empty choice, so counterparty and staff defaults no
                        // longer replace accounts afterwards.
                        dataBundle.putBoolean("flagaccount", false)
                    }
                    98 -> {
                        val checkerId = Misc.toIntOrZero(extraData.getString("职员ID"))
                        setSettlementStatus(checkerId)
                        val checkerName = extraData.getString("职员名称")
                        setAuditorName(checkerName)
                    }
                    107 -> {
                        val address = extraData.getString("地址", "")
                        setDeliveryAddress(address)
                        // The contact name is copied only while "flagDlvM" is still true. The
                        // address and phone are always copied.
                        if (dataBundle.getBoolean("flagDlvM", true)) {
                            val handName = extraData.getString("联系人", "")
                            setContactPerson(handName)
                        }
                        val handPhone = extraData.getString("手机", "")
                        setContactPhone(handPhone)
                        dataBundle.putBoolean("flagDlvA", false)
                    }
                    300 -> {
                        val mapProduct: Parcelable = extraData.getParcelable("membercard")
                        // Anything other than a ParcelableMap under "membercard" is ignored. The
                        // map is cast to string values without a check.
                        if (mapProduct is ParcelableMap) {
                            setItemMap(mapProduct.getMap() as Map<String, String>)
                            // Three fields are cleared before repricing, so the reprice runs with
                            // those fields empty.
                            setContactName("")
                            setCustomerCode("")
                            setInvoiceNumber("")
                            (activity as BaseOrderAdd).confirmRepriceIfNeeded(-1, false)
                        }
                    }
                }
            }
        }
    }

}
