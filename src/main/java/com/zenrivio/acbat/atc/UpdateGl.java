/*
 * Posts one accounting date's voucher totals into the general-ledger balance table (ACMTGLBL),
 * then writes a snapshot of that table into the history table (ACMTGLHI) for the same date.
 * execute drives the run. sumVoch totals the vouchers for the AC_DT held in the GWA. doUpdGl
 * checks each item and hands it to updBal, which rewrites the item's balance row and then repeats
 * the same totals for each ancestor named by UP_ITM_NO. backUpGlBal then writes one history row
 * per balance row. Each step reads AC_DT from the same GWA, and each failure the code detects adds
 * a message to the context and returns 1 back up the chain.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.atc.common.HiAmt;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hiexpression.HiExpBasicFunctions;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/************************************************************************************
 * 
 *
 * <p>文件名: UpdateGl.java</p>
 * <p>描述: 总账日终处理</p>
 ***********************************************************************************/
public class UpdateGl {

    /***********************************************************************************
     * 
     * <p>Title:execute</p>
     * <p>描述: 总账日终主控方法</p>
     * @param args
     * @param ctx
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
        
        // Yields one map per item number, holding the summed credit and debit amounts and counts
        // for the date; everything after this works only from these per-item totals, not from
        // single vouchers.
        List sumVchList = sumVoch(ctx);                     //汇总当前上送日期凭证
        
        // When there are no vouchers for the date, the run reports success at once, and
        // backUpGlBal is not called, so no history rows are written for that date.
        if(null == sumVchList || sumVchList.size() == 0){
            HiATCUtils.addMsg(ctx, "ACM00000", new String[]{"SUCC!"});
            return 0;
        }
        // doUpdGl and backUpGlBal each return only 0 or 1, and a 1 means a message describing the
        // failure is already in the context.
        int retCd = doUpdGl(sumVchList,ctx);                //根据汇总后的凭证更新总账余额表
        // Each return in execute yields 0, so a caller tells success from failure by the message
        // left in the context, not by the returned value.
        if(retCd == 1){                                     //检查返回码
            return 0;
        }else{ 
            // The snapshot runs only after every summarised item and its ancestors have been
            // posted, so it reads balances that already include this date's vouchers.
            retCd = backUpGlBal(ctx);                       //更新总账历史表
            if(retCd >=1){
                return 0;
            }else{
                // The success message is added only when both stages returned 0.
                HiATCUtils.addMsg(ctx, "ACM00000", new String[]{"SUCC!"});
                return 0;
            }
        }
    }
    
    /***********************************************************************************
     * 
     * <p>Title:sumVoch</p>
     * <p>描述: 汇总当前上送日期凭证</p>
     * @param ctx
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static List sumVoch(HiMessageContext ctx)  throws HiException {
        
        // AC_DT in the GWA is the accounting date being processed; updBal and backUpGlBal read it
        // again from the GWA, so it has to stay the same for the whole run.
        HiETF GWA = HiATCUtils.getGWA(ctx);
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());

        String acDt = GWA.getChildValue("AC_DT");           //获取上送日期
        
        //汇总当前日期凭证SQL
        String qrySumVoch = "SELECT ITM_NO,SUM(CR_AMT) CR_AMT,SUM(DR_AMT) DR_AMT,SUM(CR_NUM) CR_NUM,SUM(DR_NUM) DR_NUM FROM ACMTVOCH " +
                       "WHERE AC_DT = ? AND UPD_BAL_FLG = '1' GROUP BY ITM_NO";
        if(log.isInfoEnabled()){
            log.info("Execute SQL:[" + qrySumVoch + "][" + acDt + "]");
        }
        
        // Only vouchers with UPD_BAL_FLG '1' for the date are summed, and GROUP BY ITM_NO turns,
        // say, ten vouchers on one item into a single row; updBal later casts each sum to String
        // and parses it into HiAmt.
        return dbUtil.execQueryBind(qrySumVoch, new String[]{acDt});    //查询
    }
    
    /***********************************************************************************
     * 
     * <p>Title:doUpdGl</p>
     * <p>描述: 根据汇总的凭证更新总账余额表</p>
     * @param sumVochList
     * @param ctx
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static int doUpdGl(List sumVochList,HiMessageContext ctx) throws HiException {

        int retCd;
        // Items are handled in the order the query returns them, and the loop stops at the first
        // item that fails, so later items are not posted by this call.
        for(Object vochRec : sumVochList){
            Map vochMap = (Map)vochRec;                     //汇总的凭证
            
            String itmNo = (String)vochMap.get("ITM_NO");   //获取凭证科目
            // The ACMTITEM record supplies the status checked below, plus the attributes and the
            // parent number that updBal needs.
            Map itmMap = getItmInfo(itmNo,ctx);             //查询科目信息
            if(null == itmMap){
                HiATCUtils.addMsg(ctx,"ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
                return 1;
            }
            
            String itmSts = (String)itmMap.get("ITM_STS");          //取科目状态
            // Only status "A" may be posted; a null status also fails, because
            // StringUtils.equals(null, "A") is false.
            if(!StringUtils.equals(itmSts, "A")){
                HiATCUtils.addMsg(ctx,"ACM00006", new String[]{"ITEM STS NOT NOMAL!"});
                return 1;
            }
            
            // updBal posts to this item and then to every ancestor before it returns, so a 1 here
            // may come from an ancestor's lookup or update, not only from this item's.
            retCd = updBal(vochMap,itmMap,ctx);                    //根据凭证和会计科目更新余额
            if(retCd == 1){
                return 1;
            }
        }
        
        // Reached only when every summary row has been posted; an empty list also returns 0.
        return 0;
    }
    
    /***********************************************************************************
     * 
     * <p>Title:updBal</p>
     * <p>描述: 根据凭证和会计科目更新余额</p>
     * @param vochMap
     * @param itmMap
     * @param ctx
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static int updBal(Map vochMap,Map itmMap,HiMessageContext ctx) throws HiException{
        // Writes one item's voucher totals into its ACMTGLBL row, creating the row if it is
        // missing, then calls itself with the same totals for the parent item. So a parent shared
        // by two summarised children receives both children's totals: children with net credits of
        // 300 and 200 add 500 to the parent's running balance.
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        
        //总账余额相关变量
        HiETF GWA = HiATCUtils.getGWA(ctx);
        String acDt = GWA.getChildValue("AC_DT");    //上送日期
        // LAST_* values describe the state before the day stored in UPD_DD; TD_*_AMT and TD_*_NUM
        // hold that day's activity, while TD_*_BAL is the running balance including every posting.
        HiAmt lastDrBal;                             //最新借方余额
        HiAmt lastCrBal;                             //最新贷方余额
        HiAmt tdDrBal;                               //借方累计余额
        HiAmt tdCrBal;                               //贷方累计余额
        HiAmt lastDrAmt;                             //最新借方发生额
        HiAmt lastCrAmt;                             //最新贷方发生额
        // Counts are carried as HiAmt as well, so they are added with the same add method as the
        // amounts.
        HiAmt lastDrNum;                             //最新借方数据条数
        HiAmt lastCrNum;                             //最新贷方数据条数
        HiAmt tdDrAmt;                               //当天借方发生额
        HiAmt tdCrAmt;                               //当天贷方发生额
        HiAmt tdDrNum;                               //当天借方数据条数
        HiAmt tdCrNum;                               //当天贷方数据条数
        
        //科目相关变量
        String balDrt;
        
        //凭证相关变量
        HiAmt drAmt;        
        HiAmt crAmt;        
        HiAmt drNum;        
        HiAmt crNum;
        
        String updDD;
        
        // FOR UPDATE locks the selected row until the surrounding transaction ends, so the read,
        // recompute and UPDATE below are not interleaved with another writer of the same item.
        String sqlGlInfo = "SELECT * FROM ACMTGLBL WHERE ITM_NO = ? FOR UPDATE";
        if(log.isInfoEnabled()){
            log.info("Execute SQL:[" + sqlGlInfo + "][" + itmMap.get("ITM_NO") + "]");
        }
        List glBalList = dbUtil.execQueryBind(sqlGlInfo, new String[]{(String)itmMap.get("ITM_NO")});  //查询总账余额信息
        
        // No balance row yet: one is created from the item's attributes, with this item's totals
        // as the first day's figures.
        if(null == glBalList || glBalList.size() ==0){                                                         //如果总账余额表没有该科目信息,新增该科目信息
            
            String insGlbal = "INSERT INTO ACMTGLBL(ITM_NO,CCY,ITM_CNM,ITM_TYP,ITM_CLS,ITM_ZBAL_FLG," +
                                 "LP_BF_FLG,BAL_DRT,BAL_OD_FLG,UP_ITM_NO,UPD_DD,LAST_DR_BAL,LAST_CR_BAL,TD_DR_AMT," +
                                 "TD_CR_AMT,TD_DR_NUM,TD_CR_NUM,TD_DR_BAL,TD_CR_BAL,GL_STS,TM_SMP) " +
                                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            String itmNo = (String)itmMap.get("ITM_NO");
            // Currency is fixed to "CNY" for new rows; backUpGlBal also writes "CNY" and ignores
            // the stored value.
            String ccy = "CNY";
            String itmNm = (String)itmMap.get("ITM_CNM");
            String itmTyp = (String)itmMap.get("ITM_TYP");
            String itmCls = (String)itmMap.get("ITM_CLS");
            String itmZbalFlg = (String)itmMap.get("ITM_ZBAL_FLG");
            String lpBfFlg = (String)itmMap.get("LP_BF_FLG");
            // A new row takes its balance direction from the item record, whereas an existing row
            // uses the BAL_DRT already stored in ACMTGLBL.
            balDrt = (String)itmMap.get("BAL_DRT");
            String balOdFlg = (String)itmMap.get("BAL_OD_FLG");
            String upItmNo = (String)itmMap.get("UP_ITM_NO");
            // A blank parent number is stored as a single space. The recursion below reads
            // UP_ITM_NO from the ACMTITEM map, not from this stored value.
            if(StringUtils.isBlank(upItmNo)){
                upItmNo = " ";
            }
            String itmSts = (String)itmMap.get("ITM_STS");
            
            // The previous-day balances start at zero because the item has no earlier state in
            // this table.
            lastDrBal = new HiAmt(0);
            lastCrBal = new HiAmt(0);
            tdDrBal = new HiAmt(0);
            tdCrBal = new HiAmt(0);
            tdDrAmt = new HiAmt((String)vochMap.get("DR_AMT"));
            tdCrAmt = new HiAmt((String)vochMap.get("CR_AMT"));
            tdDrNum = new HiAmt((String)vochMap.get("DR_NUM"));
            tdCrNum = new HiAmt((String)vochMap.get("CR_NUM"));
            
            // Only the side named by BAL_DRT carries the net and the other side stays zero. For
            // example, CR_AMT 500 and DR_AMT 200 give TD_CR_BAL 300 when BAL_DRT is "C"; any other
            // direction gives TD_DR_BAL -300.
            if(StringUtils.equals(balDrt, "C")){
                tdCrBal = new HiAmt((String)vochMap.get("CR_AMT")).sub(new HiAmt((String)vochMap.get("DR_AMT")));
            }else{
                tdDrBal = new HiAmt((String)vochMap.get("DR_AMT")).sub(new HiAmt((String)vochMap.get("CR_AMT")));
            }
            
            if(log.isInfoEnabled()){
                log.info("Execute SQL:[" + insGlbal + "][" + itmNo + "|" + ccy + "|" + itmNm + "|"
                         + itmTyp + "|" + itmCls + "|" + itmZbalFlg + "|" + lpBfFlg + "|"
                         + balDrt + "|" + balOdFlg + "|" + upItmNo + "|" + acDt + "|"
                         + lastDrBal + "|" + lastCrBal + "|" + tdDrAmt + "|" + tdCrAmt + "|"
                         + tdDrNum + "|" + tdCrNum + "|" + tdDrBal + "|" + tdCrBal + "|"
                         + itmSts + "|" + GetDateTime.getTimeStamp() + "]");
            }
            
            // The bind order must match the 21-column list: UPD_DD gets acDt, GL_STS gets the
            // item's ITM_STS, and TM_SMP gets a fresh timestamp.
            int retCd = dbUtil.execUpdateBind(insGlbal, new String[]{itmNo,ccy,itmNm,itmTyp,itmCls,itmZbalFlg,
                                              lpBfFlg,balDrt,balOdFlg,upItmNo,acDt,lastDrBal.toString(),lastCrBal.toString(),
                                              tdDrAmt.toString(),tdCrAmt.toString(),tdDrNum.toString(),tdCrNum.toString(),
                                              tdDrBal.toString(),tdCrBal.toString(),itmSts,GetDateTime.getTimeStamp()});
            // If fewer than one row is affected, the insert counts as failed and the method
            // returns before visiting any parent.
            if(retCd < 1){
                HiATCUtils.addMsg(ctx, "ACM00006", new String[]{"UPD GL BAL ERROR!"});
                return 1;
            }
        }else{
            
            // Only the first row is used, because the query selects by ITM_NO alone.
            Map glBalMap = (Map)glBalList.get(0);
            
            //科目相关变量
            balDrt = (String)glBalMap.get("BAL_DRT");
            
            //更新日期
            updDD = (String)glBalMap.get("UPD_DD");        //余额更新日期
            
            //总账余额相关变量
            lastDrBal = new HiAmt((String)glBalMap.get("LAST_DR_BAL"));           //最新借方余额
            lastCrBal = new HiAmt((String)glBalMap.get("LAST_CR_BAL"));           //最新贷方余额
            
            // Every stored figure is parsed up front; each date branch below replaces only the
            // figures it changes, and the single UPDATE writes all of them back.
            lastDrAmt = new HiAmt((String)glBalMap.get("LAST_DR_AMT"));           //最新借方发生额
            lastCrAmt = new HiAmt((String)glBalMap.get("LAST_CR_AMT"));           //最新贷方发生额
            
            lastDrNum = new HiAmt((String)glBalMap.get("LAST_DR_NUM"));           //最新借方数据条数
            lastCrNum = new HiAmt((String)glBalMap.get("LAST_CR_NUM"));           //最新贷方数据条数
            
            tdDrAmt = new HiAmt((String)glBalMap.get("TD_DR_AMT"));               //当天借方发生额
            tdCrAmt = new HiAmt((String)glBalMap.get("TD_CR_AMT"));               //当天贷方发生额
            
            tdDrBal = new HiAmt((String)glBalMap.get("TD_DR_BAL"));               //借方累计余额
            tdCrBal = new HiAmt((String)glBalMap.get("TD_CR_BAL"));               //贷方累计余额
            
            tdCrNum = new HiAmt((String)glBalMap.get("TD_CR_NUM"));               //当天贷方数据条数
            tdDrNum = new HiAmt((String)glBalMap.get("TD_DR_NUM"));               //当天借方数据条数
            
            //凭证相关变量
            drAmt = new HiAmt((String)vochMap.get("DR_AMT"));        
            crAmt = new HiAmt((String)vochMap.get("CR_AMT"));          
            drNum = new HiAmt((String)vochMap.get("DR_NUM"));          
            crNum = new HiAmt((String)vochMap.get("CR_NUM"));    
            
            // The running balance on the BAL_DRT side moves whatever the dates are. For example, a
            // stored TD_CR_BAL of 1000 with CR 500 and DR 200 becomes 1300.
            if(StringUtils.equals(balDrt, "C")){               //余额方向为C
                
                    tdCrBal = tdCrBal.add(crAmt).sub(drAmt);  //累计余额+发生额
                
                // UPD_DD and AC_DT are compared as strings, so the ordering is right only while
                // both use the same fixed-width format in which string order equals date order.
                if(updDD.compareTo(acDt) < 0){                  //若上次更新日期小于上送凭证日期
                    // New day: the stored day figures become the LAST figures. They are read from
                    // the map, so they hold the values from before this posting: LAST_CR_BAL gets
                    // 1000 while TD_CR_BAL becomes 1300 from the line above. Both sides are copied
                    // even though postings move only one side.
                    lastDrBal = new HiAmt((String)glBalMap.get("TD_DR_BAL"));      //最新借方余额 = 累计余额
                    lastCrBal = new HiAmt((String)glBalMap.get("TD_CR_BAL"));      //最新贷方余额 = 累计余额
                    lastDrAmt = new HiAmt((String)glBalMap.get("TD_DR_AMT"));      //最新借方发生额 = 累计借方发生额
                    lastCrAmt = new HiAmt((String)glBalMap.get("TD_CR_AMT"));      //最新贷方发生额 = 累计贷方发生额
                    lastDrNum = new HiAmt((String)glBalMap.get("TD_DR_NUM"));      //最新借方数据条数 = 累计借方数据条数
                    lastCrNum = new HiAmt((String)glBalMap.get("TD_CR_NUM"));      //最新贷方数据条数 = 累计贷方数据条数
                    
                    // The day amounts and counts restart from this item's totals instead of being
                    // added to the stored ones.
                    tdDrAmt = new HiAmt((String)vochMap.get("DR_AMT"));            //累计借方发生额清零,增加当天借方发生额
                    tdCrAmt = new HiAmt((String)vochMap.get("CR_AMT"));            //累计贷方发生额清零,增加当天贷方发生额
                    tdCrNum = new HiAmt((String)vochMap.get("CR_NUM"));            //累计贷方数据条数清零,增加当天贷方数据条数
                    tdDrNum = new HiAmt((String)vochMap.get("DR_NUM"));            //累计借方数据条数清零,增加当天借方数据条数
                    updDD = acDt;                                                  //设为当前更新日期
                    
                }else if(updDD.compareTo(acDt) > 0){                        //若上次更新日期大于上送凭证日期
                    
                    // Backdated posting: the row has already moved on to a later day, so the
                    // totals also go into the LAST figures, which describe the days before UPD_DD.
                    // For example, LAST_CR_BAL 1000 with CR 500 and DR 200 becomes 1300; the day
                    // amounts, the day counts and UPD_DD stay as stored.
                    lastCrBal = lastCrBal.add(crAmt).sub(drAmt);                   //更新最新贷方余额
                    lastDrAmt = lastDrAmt.add(drAmt);                              //更新最新借方发生额
                    lastCrAmt = lastCrAmt.add(crAmt);                              //更新最新贷方发生额
                    lastDrNum = lastDrNum.add(drNum);                              //更新最新借方数据条数
                    lastCrNum = lastCrNum.add(crNum);                              //更新最新贷方数据条数
                }else{                                                              //若上次更新日期等于上送凭证日期
                     // Same day: the totals are added to the stored day figures, so a TD_CR_AMT of
                     // 400 plus a CR_AMT of 500 gives 900.
                     tdCrAmt = tdCrAmt.add(crAmt);                                  //更新当天贷方发生额
                     tdDrAmt = tdDrAmt.add(drAmt);                                  //更新当天借方发生额
                     tdCrNum = tdCrNum.add(crNum);                                  //更新当天贷方数据条数
                     tdDrNum = tdDrNum.add(drNum);                                  //更新当天借方数据条数
                }
                

            }else{                                                          //余额方向不为C

                    // Mirror of the credit branch on the debit side. Any BAL_DRT other than "C",
                    // including null, lands here, and TD_DR_BAL grows by DR minus CR.
                    tdDrBal = tdDrBal.add(drAmt).sub(crAmt);  //累计余额+发生额
                
                // Same roll-over as in the credit branch: the stored day figures move into the
                // LAST figures and UPD_DD becomes acDt.
                if(updDD.compareTo(acDt) < 0){                  //若上次更新日期小于上送凭证日期
                    lastDrBal = new HiAmt((String)glBalMap.get("TD_DR_BAL"));      //最新借方余额 = 累计余额
                    lastCrBal = new HiAmt((String)glBalMap.get("TD_CR_BAL"));      //最新贷方余额 = 累计余额
                    lastDrAmt = new HiAmt((String)glBalMap.get("TD_DR_AMT"));      //最新借方发生额 = 累计借方发生额
                    lastCrAmt = new HiAmt((String)glBalMap.get("TD_CR_AMT"));      //最新贷方发生额 = 累计贷方发生额
                    lastDrNum = new HiAmt((String)glBalMap.get("TD_DR_NUM"));      //最新借方数据条数 = 累计借方数据条数
                    lastCrNum = new HiAmt((String)glBalMap.get("TD_CR_NUM"));      //最新贷方数据条数 = 累计贷方数据条数
                    
                    tdDrAmt = new HiAmt((String)vochMap.get("DR_AMT"));            //累计借方发生额清零,增加当天借方发生额
                    tdCrAmt = new HiAmt((String)vochMap.get("CR_AMT"));            //累计贷方发生额清零,增加当天贷方发生额
                    tdCrNum = new HiAmt((String)vochMap.get("CR_NUM"));            //累计贷方数据条数清零,增加当天贷方数据条数
                    tdDrNum = new HiAmt((String)vochMap.get("DR_NUM"));            //累计借方数据条数清零,增加当天借方数据条数
                    updDD = acDt;                                                  //设为当前更新日期
                }else if(updDD.compareTo(acDt) > 0){                           //若上次更新日期大于上送凭证日期
                        
                    // Backdated posting on a debit item: only LAST_DR_BAL moves, the same side as
                    // the running balance.
                    lastDrBal = lastDrBal.add(drAmt).sub(crAmt);                   //更新最新借方余额
                    lastDrAmt = lastDrAmt.add(drAmt);                              //更新最新借方发生额
                    lastCrAmt = lastCrAmt.add(crAmt);                              //更新最新贷方发生额
                    lastDrNum = lastDrNum.add(drNum);                              //更新最新借方数据条数
                    lastCrNum = lastCrNum.add(crNum);                              //更新最新贷方数据条数
                }else{                                                              //若上次更新日期等于上送凭证日期
                     tdCrAmt = tdCrAmt.add(crAmt);                                  //更新当天贷方发生额
                     tdDrAmt = tdDrAmt.add(drAmt);                                  //更新当天借方发生额
                     tdCrNum = tdCrNum.add(crNum);                                  //更新当天贷方数据条数
                     tdDrNum = tdDrNum.add(drNum);                                  //更新当天借方数据条数
                }
            }
            //更新总账余额表
            String updGlbal = "UPDATE ACMTGLBL SET LAST_DR_BAL = ?,LAST_CR_BAL = ?,LAST_DR_AMT = ?,LAST_CR_AMT = ?," +
                              "LAST_DR_NUM = ?,LAST_CR_NUM = ?,TD_DR_BAL = ?,TD_CR_BAL = ?,TD_DR_AMT = ?,TD_CR_AMT = ?," +
                              "TD_DR_NUM = ?,TD_CR_NUM = ?,UPD_DD = ?,TM_SMP = ? WHERE ITM_NO = ?";
            if(log.isInfoEnabled()){
                log.info("Execute SQL:[" + updGlbal + "][" + lastDrBal + "|" + lastCrBal + "|"
                         + lastDrAmt + "|" + lastCrAmt + "|" + lastDrNum + "|" + lastCrNum +"|"
                         + tdDrBal + "|" + tdCrBal + "|" + tdDrAmt + "|" + tdCrAmt + "|"
                         + tdDrNum + "|" + tdCrNum + "|" + updDD + "|" + GetDateTime.getTimeStamp() + "|"
                         + itmMap.get("ITM_NO") + "]");
            }
            // The binds follow the SET order: twelve figures, then UPD_DD (set to acDt only in the
            // new-day branch), the timestamp, and ITM_NO for the WHERE clause.
            int retCd = dbUtil.execUpdateBind(updGlbal,new String[]{lastDrBal.toString(),lastCrBal.toString(),
                                              lastDrAmt.toString(),
                                              lastCrAmt.toString(),lastDrNum.toString(),lastCrNum.toString(),
                                              tdDrBal.toString(),tdCrBal.toString(),tdDrAmt.toString(),
                                              tdCrAmt.toString(),tdDrNum.toString(),tdCrNum.toString(),
                                              updDD,GetDateTime.getTimeStamp(),(String)itmMap.get("ITM_NO")});
            // An update that touches no row counts as a failure, and the parents are not visited.
            if(retCd < 1){
                HiATCUtils.addMsg(ctx, "ACM00006", new String[]{"UPD GL BAL ERROR!"});
                return 1;
            }
        }
        
        //遍历直至根目录
        String upItmNo = (String)itmMap.get("UP_ITM_NO");
        // The parent number comes from the ACMTITEM map passed in, not from the balance row; a
        // blank value marks a root item and ends the climb.
        if(StringUtils.isBlank(upItmNo)){
            return 0;
        }else{
            // A missing parent record is reported as an error even though the child's balance row
            // has already been written above.
            Map upItmMap = getItmInfo(upItmNo,ctx);
            if(upItmMap == null){
                HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
                return 1;
            }else{
                // The unchanged vochMap is passed on, so each ancestor receives the child's totals
                // as they are, and a 1 from any level travels back to doUpdGl.
                int retCd = updBal(vochMap,upItmMap,ctx);
                if(retCd == 1){
                    return 1;
                }
            }
        }
        
        return 0;
    }
    
    /***********************************************************************************
     * 
     * <p>Title:getItmInfo</p>
     * <p>描述: 通过科目编号查询科目信息</p>
     * @param itmNo
     * @param ctx
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static Map getItmInfo(String itmNo,HiMessageContext ctx) throws HiException{
        // Returns the first matching ACMTITEM row, or null when there is none; doUpdGl and updBal
        // turn that null into message ACM00005.
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        
        String qryItmNo = "SELECT * FROM ACMTITEM WHERE ITM_NO = ?";
        if(log.isInfoEnabled()){
            log.info("Execute SQL:[" + qryItmNo + "][" + itmNo + "]");
        }
        
        List itmInfoList = dbUtil.execQueryBind(qryItmNo, new String[]{itmNo});  //查询科目信息
        if(null == itmInfoList || itmInfoList.size() == 0){
            return null;
        }
        
        return (Map)itmInfoList.get(0);
    }
    
    /***********************************************************************************
     * 
     * <p>Title:backUpGlBal</p>
     * <p>描述: 更新总账余额历史表</p>
     * @param ctx
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static int backUpGlBal(HiMessageContext ctx)throws HiException{
        
        // Writes one ACMTGLHI row dated AC_DT for each ACMTGLBL row, including items with no
        // vouchers on that date. The figures are reshaped according to how the row's UPD_DD
        // compares with AC_DT, so the history row describes AC_DT.
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        
        HiETF GWA = HiATCUtils.getGWA(ctx);
        String acDt = GWA.getChildValue("AC_DT");//上送日期
        
        // The whole table is read, so items not touched by this run are snapshotted as well.
        String qryGlbl = "SELECT * FROM ACMTGLBL";       //查询出科目余额表所有记录
        if(log.isInfoEnabled()){
            log.info("Execute SQL:[" + qryGlbl + "]");
        }
        
        List glblList = dbUtil.execQuery(qryGlbl);
        // With an empty table nothing is written, and execute still reports success.
        if(null == glblList || glblList.size() == 0){
            return 0;
        }
        
        String insGlhi = "INSERT INTO ACMTGLHI(AC_DT,ITM_NO,CCY,ITM_CNM,ITM_TYP,ITM_CLS,ITM_ZBAL_FLG,LP_BF_FLG," +
                           "BAL_DRT,BAL_OD_FLG,UP_ITM_NO,UPD_DD,LAST_DR_BAL,LAST_CR_BAL,LAST_DR_AMT,LAST_CR_AMT," +
                           "LAST_DR_NUM,LAST_CR_NUM,TD_DR_AMT,TD_CR_AMT,TD_DR_NUM,TD_CR_NUM,TD_DR_BAL,TD_CR_BAL," +
                           "GL_STS,TM_SMP) " +
                           "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        
        String itmNo;                    //科目编号
        String ccy;                      //币种
        String itmNm;                    //科目名称
        String itmTyp;                   //科目类型
        String itmCls;                   //科目分类
        String itmZbalFlg;               //科目轧差标志
        String lpBfFlg;                  //账户证件类别
        String balDrt;                   //余额方向
        String balOdFlg;                 //余额透支标志
        String upItmNo;                  //所属科目编号
        String updDD;                    //余额更新日期
        
        String lastDrBal;
        String lastCrBal;
        String lastDrAmt;
        String lastCrAmt;
        String lastDrNum;
        String lastCrNum;
        String tdDrAmt;
        String tdCrAmt;
        String tdDrNum;
        String tdCrNum;
        String tdDrBal;
        String tdCrBal;
        String GlSts;
        
        String lstDt;                                                      //上一日期
        
        for(Object glblObj : glblList){
            Map glblMap = (Map)glblObj;

            itmNo = (String)glblMap.get("ITM_NO");                    //科目编号
            ccy = "CNY";                                              //币种
            itmNm = (String)glblMap.get("ITM_CNM");                   //科目名称
            itmTyp = (String)glblMap.get("ITM_TYP");                  //科目类型
            itmCls = (String)glblMap.get("ITM_CLS");                  //科目分类
            itmZbalFlg = (String)glblMap.get("ITM_ZBAL_FLG");         //科目轧差标志
            lpBfFlg = (String)glblMap.get("LP_BF_FLG");               //账户证件类别
            balDrt = (String)glblMap.get("BAL_DRT");                  //余额方向
            balOdFlg = (String)glblMap.get("BAL_OD_FLG");             //余额透支标志
            upItmNo = (String)glblMap.get("UP_ITM_NO");               //所属科目编号
            // A blank parent is written as a single space, the same way updBal does when it
            // inserts.
            if(StringUtils.isBlank(upItmNo)){
                upItmNo = " ";
            }
            updDD = (String)glblMap.get("UPD_DD");                    //余额更新日期
            
            lastDrBal = (String)glblMap.get("LAST_DR_BAL");
            lastCrBal = (String)glblMap.get("LAST_CR_BAL");
            lastDrAmt = (String)glblMap.get("LAST_DR_AMT");
            lastCrAmt = (String)glblMap.get("LAST_CR_AMT");
            lastDrNum = (String)glblMap.get("LAST_DR_NUM");
            lastCrNum = (String)glblMap.get("LAST_CR_NUM");
            tdDrAmt = (String)glblMap.get("TD_DR_AMT");
            tdCrAmt = (String)glblMap.get("TD_CR_AMT");
            tdDrNum = (String)glblMap.get("TD_DR_NUM");
            tdCrNum = (String)glblMap.get("TD_CR_NUM");
            tdDrBal = (String)glblMap.get("TD_DR_BAL");
            tdCrBal = (String)glblMap.get("TD_CR_BAL");
            GlSts = (String)glblMap.get("GL_STS");
            
            // The row was last posted before AC_DT, so the item had no activity on AC_DT. The
            // history row rolls the day figures into the last figures, as a posting on a new date
            // does, and records zero day totals.
            if(updDD.compareTo(acDt) < 0){
                // The running balances keep their stored values because no posting changed them: a
                // TD_CR_BAL of 1300 is written both as LAST_CR_BAL and as TD_CR_BAL. UPD_DD is
                // written as stored, not as AC_DT.
                lastDrBal = (String)glblMap.get("TD_DR_BAL");
                lastCrBal = (String)glblMap.get("TD_CR_BAL");
                lastDrAmt = (String)glblMap.get("TD_DR_AMT");
                lastCrAmt = (String)glblMap.get("TD_CR_AMT");
                lastDrNum = (String)glblMap.get("TD_DR_NUM");
                lastCrNum = (String)glblMap.get("TD_CR_NUM");
                tdDrNum = "0";
                tdCrNum = "0";
                tdDrAmt = "0";
                tdCrAmt = "0";
            }else if(updDD.compareTo(acDt) > 0){
                // The row already belongs to a later day, so its LAST figures are used as the day
                // figures for AC_DT.
                tdDrBal = (String)glblMap.get("LAST_DR_BAL");
                tdCrBal = (String)glblMap.get("LAST_CR_BAL");
                tdDrNum = (String)glblMap.get("LAST_DR_NUM");
                tdCrNum = (String)glblMap.get("LAST_CR_NUM");
                tdDrAmt = (String)glblMap.get("LAST_DR_AMT");
                tdCrAmt = (String)glblMap.get("LAST_CR_AMT");
                
                // The LAST figures for this history row come from the history row written for the
                // preceding date.
                lstDt = getLstDt(acDt);
                
                Map glHiMap = qryGlHi(lstDt,itmNo,ctx);
                // With no history row for the preceding date, the LAST figures are written as "0".
                if(null == glHiMap){
                    lastDrBal = "0";
                    lastCrBal = "0";
                    lastDrAmt = "0";
                    lastCrAmt = "0";
                    lastDrNum = "0";
                    lastCrNum = "0";
                }else{
                    lastDrBal = (String)glHiMap.get("TD_DR_BAL");
                    lastCrBal = (String)glHiMap.get("TD_CR_BAL");
                    lastDrAmt = (String)glHiMap.get("TD_DR_AMT");
                    lastCrAmt = (String)glHiMap.get("TD_CR_AMT");
                    lastDrNum = (String)glHiMap.get("TD_DR_NUM");
                    lastCrNum = (String)glHiMap.get("TD_CR_NUM");
                }
            }

            // When UPD_DD equals AC_DT, neither branch runs and the row's figures are copied
            // unchanged.
            if(log.isInfoEnabled()){
                log.info("Execute SQL:[" + insGlhi + "][" + acDt + "|" + itmNo + "|" + ccy + "|"
                         + itmNm + "|" + itmTyp + "|" + itmCls + "|" + itmZbalFlg + "|" + lpBfFlg + "|"
                         + balDrt + "|" + balOdFlg + "|" + upItmNo + "|" + updDD + "|" + lastDrBal + "|"
                         + lastCrBal + "|" + lastDrAmt + "|" + lastCrAmt + "|" + lastDrNum + "|"
                         + lastCrNum + "|" + tdDrAmt + "|" + tdCrAmt + "|" + tdDrNum + "|"
                         + tdCrNum + "|" + tdDrBal + "|" + tdCrBal + "|" + GlSts + "|"
                         + GetDateTime.getTimeStamp() + "]");
            }
            
            // The 26 binds follow the column list. AC_DT and ITM_NO together identify the
            // snapshot, and these are the two values qryGlHi looks up on a later date.
            int retCd = dbUtil.execUpdateBind(insGlhi, new String[]{acDt,itmNo,ccy,itmNm,itmTyp,
                                              itmCls,itmZbalFlg,lpBfFlg,balDrt,balOdFlg,upItmNo,updDD,
                                              lastDrBal,lastCrBal,lastDrAmt,lastCrAmt,lastDrNum,
                                              lastCrNum,tdDrAmt,tdCrAmt,tdDrNum,tdCrNum,tdDrBal,
                                              tdCrBal,GlSts,GetDateTime.getTimeStamp()});
            // The loop stops at the first failed insert, so later balance rows are not snapshotted
            // by this call.
            if(retCd < 1){
                HiATCUtils.addMsg(ctx,"ACM00009", new String[]{"INSERT ERROR!"});
                return 1;
            }
        }
        
        // Reached only after an insert succeeded for each balance row.
        return 0;
    }
    
    /***********************************************************************************
     * 
     * <p>Title:getLstDt</p>
     * <p>描述: 获取前一天日期</p>
     * @param acDt
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static String getLstDt(String acDt) throws HiException{
        // Passes acDt with "-", "d" and "1" to CALCDATE; backUpGlBal uses the result as the AC_DT
        // to look up, so its format has to match the values stored in ACMTGLHI.AC_DT.
        String operArgs[] = {acDt,"-","d","1"};
        return HiExpBasicFunctions.CALCDATE(null, operArgs);
    }
    
    /***********************************************************************************
     * 
     * <p>Title:qryGlHi</p>
     * <p>描述: 查询GL历史表 根据科目编号和日期</p>
     * @param lstDt
     * @param itmNo
     * @param ctx
     * @return
     * @throws HiException
     ***********************************************************************************/
    public static Map qryGlHi(String lstDt,String itmNo,HiMessageContext ctx) throws HiException{
        // Returns the first history row for the item and date, or null; backUpGlBal treats null as
        // zero previous figures.
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        
        String qryGlHiInfo = "SELECT * FROM ACMTGLHI WHERE ITM_NO = ? AND AC_DT = ?";
        if(log.isInfoEnabled()){
            log.info("Execute SQL:[" + qryGlHiInfo + "][" + itmNo + "," + lstDt + "]");
        }
        
        List glHifoList = dbUtil.execQueryBind(qryGlHiInfo, new String[]{itmNo,lstDt});
        if(null == glHifoList || glHifoList.size() == 0){
            return null;
        }else{
            return (Map)glHifoList.get(0);
        }
    }
}
