/*
 * Sends a goods list for a member card to a data loader in batches of 100 and adds up the points
 * returned. run resets the running total and page index, computes sales totals and submits the
 * first batch. The loader's callback adds each batch's points and submits the next batch until the
 * list runs out, then reports the total through onTotalUpdated. setGoodsList and setMemberCard
 * must be called before run, and subclasses decide how errors, messages and the final total are
 * shown.
 */
package app.util;

import android.content.Context;

import app.data.DataCallback;
import app.data.DataLoader;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class OrderSubmitTask implements Runnable
{
    /**
     * Count of batches submitted so far; batch n covers goods n*100 up to n*100+100, clipped to
     * the list size.
     */
    private int pageIndex;
    private List<Map<String, String>> goodsList;
    private BigDecimal totalPoints;
    /**
     * Held weakly so a pending response does not keep the context alive; responses that arrive
     * after it is cleared are dropped.
     */
    private WeakReference<Context> contextRef;
    private Map<String, Object> memberCard;
    private Map<String, BigDecimal> priceTotals;
    private DataLoader orderApi;

    public abstract void showError(String message);
    public abstract void onTotalUpdated(double totalPoints);
    public abstract void showMessage(String message);

    public OrderSubmitTask(Context context)
    {
        contextRef = new WeakReference<>(context);
        pageIndex = 0;
        orderApi = ApiFactory.getStrategy(context, 1);
    }

    public void setGoodsList(List<Map<String, String>> goodsList)
    {
        this.goodsList = goodsList;
    }

    public void setMemberCard(Map<String, Object> memberCard)
    {
        this.memberCard = memberCard;
    }

    private void submitRange(int start, int end)
    {
        // Checks run in this order and stop at the first failure: empty range, missing member
        // card, missing goods.
        if(start >= end)
        {
            showError("商品列表为空");
        }
        else if(memberCard == null)
        {
            showError("会员卡为空，请先选择会员卡");
        }
        else if(goodsList == null || goodsList.size() == 0)
        {
            showError("商品为空，请先选择商品");
        }
        else {
            List<Object> args = new ArrayList<>();

            args.add(303);
            args.add(memberCard.get("ordertypeid"));  //业务类型
            args.add(memberCard.get("memcardno"));    //会员卡ID
            // The amount due is the summed discounted money minus the card's preferential amount.
            args.add(priceTotals.get("totaldismoney").subtract(CommonUtil.toBigDecimal(memberCard.get("preferential"))));   //应收金额
            args.add(CommonUtil.toBigDecimal(memberCard.get("pointmoney")).doubleValue());   //抵现积分

            StringBuilder builder = new StringBuilder();

            // Each kept item is written as id,gift,discounted money,special,quantity, and items
            // are joined by semicolons; the trailing semicolon is removed below.
            for(int index = start; index < end; ++index) {
                Map<String,String> goodsMap = goodsList.get(index);
                BigDecimal amount = CommonUtil.toBigDecimal((Object) goodsMap.get("数量"));

                // 跳过赠品、ListID 为负及数量不大于 0 的商品
                if(CommonUtil.isTrue(goodsMap.get("赠品"))
                        || CommonUtil.toIntOrZero(goodsMap.get("ListID")) < 0
                        || amount.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                builder.append(goodsMap.get("商品ID"));
                builder.append(",");
                builder.append(CommonUtil.isTrue(goodsMap.get("赠品")) ? "1" : "0");
                builder.append(",");
                builder.append(CommonUtil.formatDecimal(goodsMap.get("折后金额"), BillUtils.moneyScale));
                builder.append(",");
                builder.append(BillUtils.toStringOrEmpty((Object) goodsMap.get("特价")).contains("特价") ? "1" : "0");
                builder.append(",");
                builder.append(CommonUtil.formatDecimal(amount, BillUtils.quantityScale));
                builder.append(";");
            }

            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }

            args.add(builder.toString());

            orderApi.load(queryCallback, args);
        }
    }

    @Override
    public void run()
    {
        totalPoints = BigDecimal.ZERO;
        pageIndex = 0;
        // Totals cover the whole list, not one batch, so every batch sends the same amount due.
        priceTotals = CommonUtil.summarizeSales(goodsList);

        // 每次提交 100 条商品，结果返回后再提交下一批
        submitRange(pageIndex * 100, Math.min(pageIndex * 100 + 100, goodsList.size()));
        // Example with 250 goods: run sends 0 to 100 and sets pageIndex to 1; responses then send
        // 100 to 200 and 200 to 250, and after the third response 300 is not below 250, so the
        // total is reported.
        ++pageIndex;
    }

    private DataCallback queryCallback = new DataCallback() {
        @Override
        public void handleError(String errMsg, Exception ex) {
            if(ex != null) ex.printStackTrace();
            showMessage(errMsg);
        }
        @Override
        public void onListLoaded(List<Map<String, String>> dataList, String[] colNames, boolean cancel) {
            if(contextRef == null
            || contextRef.get() == null
            || cancel)
            {
                return;
            }

            Map<String,?> rowMap = dataList.get(0);

            // A non-empty member card id in the first row marks the batch as accepted; otherwise
            // the row's return message is shown and paging stops.
            if(!BillUtils.isEmptyValue(rowMap.get("会员卡ID"))) {
                totalPoints = totalPoints.add(CommonUtil.toBigDecimal(rowMap.get("积分")));
                if (pageIndex * 100 < goodsList.size()) {
                    submitRange(pageIndex * 100, Math.min(pageIndex * 100 + 100, goodsList.size()));
                    ++pageIndex;
                } else {
                    pageIndex = 0;
                    onTotalUpdated(totalPoints.doubleValue());
                }
            }
            else {
                pageIndex = 0;
                showMessage((String)rowMap.get("返回信息"));
            }
        }
    };
}
