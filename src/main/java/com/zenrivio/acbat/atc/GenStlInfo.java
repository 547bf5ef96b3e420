/*
 * Builds one settlement order for a merchant and inserts it into PSMTSTLT. genStlInfo reads
 * journal values from the GWA message area, settlement period settings from the current result-set
 * row and bank-account details from mercactMap. It derives the settlement window and agreed pay
 * date through getStlStartDt, then binds every value into a single insert. It also advances
 * JRN_SEQ in the GWA, so later calls in the same context see the next sequence number.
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
import com.zenrivio.actxn.atc.GetConstParm;

import java.sql.ResultSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class GenStlInfo
{
  /**
   * Returns 0 when the insert affects a row, and returns 1 after adding message ACM00009
   * otherwise. Read failures on rs surface as HiException 220069. The caller must have rs
   * positioned on the merchant's settlement row.
   */
  public static int genStlInfo(Map mercactMap, ResultSet rs, HiAmt amt, HiAmt fee, HiAmt stlBegAmt, String amtTyp, HiATLParam argsMap, HiMessageContext ctx)
    throws HiException
  {
    HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
    Logger log = HiLog.getLogger(ctx.getCurrentMsg());
    HiETF GWA = HiATCUtils.getGWA(ctx);
    String acDt = GWA.getChildValue("AC_DT");
    String txTm = GWA.getChildValue("TX_TM");
    String jrnNo = GWA.getChildValue("JRN_NO");
    String jrnSeq = GWA.getChildValue("JRN_SEQ");

    String period = " ";
    String stlTrfDays = " ";
    String stlStrDt = " ";
    String stlEndDt = " ";
    String mercId = " ";
    String mercNm = " ";

    try {
      // Column reads come from whatever row rs currently points at; no cursor movement happens
      // here.
      period = rs.getString("STL_PERD");
      stlTrfDays = rs.getString("STL_TRF_DAYS");
      stlStrDt = rs.getString("LAST_STL_DT");
      stlEndDt = acDt;
      mercId = rs.getString("MERC_ID");
      mercNm = rs.getString("MERC_CNM");
    }
    catch (Exception e) {
      throw HiException.makeException("220069", e);
    }

    // Settlement starts the day after the last settlement date. The period ends on the current
    // accounting date. A first settlement, with no last date, takes the early date that
    // CreateStlInfo sums from.
    if (StringUtils.isBlank(stlStrDt)) {
      stlStrDt = CreateStlInfo.DEFAULT_LAST_STL_DT;
    }
    stlStrDt = getStlStartDt(stlStrDt, "1");

    // STL_SIGN "1" selects the alternate account fields (keys suffixed with "2")
    String stlSign = "";
    String stlFlg = "0";
    if (((String)mercactMap.get("STL_SIGN")).equals("1")) {
      stlSign = "2";
      stlFlg = "1";
    }

    // Blank or null map values become a single space, so each bound column gets a non-empty value.
    String wcBnk = StringUtils.isBlank((String)mercactMap.get("WC_BNK")) ? " " : (String)mercactMap.get("WC_BNK");
    String opnBnkProv = StringUtils.isBlank((String)mercactMap.get("OPN_BNK_PROV")) ? " " : (String)mercactMap.get("OPN_BNK_PROV");
    String opnBnkCity = StringUtils.isBlank((String)mercactMap.get("OPN_BNK_CITY")) ? " " : (String)mercactMap.get("OPN_BNK_CITY");
    String wcLbnkNo = StringUtils.isBlank((String)mercactMap.get("WC_LBNK_NO" + stlSign)) ? " " : (String)mercactMap.get("WC_LBNK_NO" + stlSign);
    String opnBnkDesc = StringUtils.isBlank((String)mercactMap.get("OPN_BNK_DESC" + stlSign)) ? " " : (String)mercactMap.get("OPN_BNK_DESC" + stlSign);
    String stlOac = StringUtils.isBlank((String)mercactMap.get("STL_OAC" + stlSign)) ? " " : (String)mercactMap.get("STL_OAC" + stlSign);
    String stlOacCls = StringUtils.isBlank((String)mercactMap.get("STL_OAC_CLS")) ? " " : (String)mercactMap.get("STL_OAC_CLS");
    String bnkAcnm = StringUtils.isBlank((String)mercactMap.get("BNK_ACNM" + stlSign)) ? " " : (String)mercactMap.get("BNK_ACNM" + stlSign);
    HiAmt stlFee = new HiAmt(0);

    // Only amounts below stlBegAmt take the configured STL_FEE_AMT as settlement fee; otherwise
    // stlFee stays zero.
    String stlFeeAmt = amt.compareTo(stlBegAmt) < 0 ? GetConstParm.getValue("STL_FEE_AMT", ctx) : null;
    if (stlFeeAmt != null)
    {
      stlFee = new HiAmt(stlFeeAmt);
    }

    String ordSts = "W3";
    // Blank, zero or non-numeric transfer days all become 1, because NumberUtils.toInt returns 0
    // for text it cannot parse.
    if (!StringUtils.isBlank(stlTrfDays)) {
      if (NumberUtils.toInt(stlTrfDays) == 0)
        stlTrfDays = "1";
    }
    else {
      stlTrfDays = "1";
    }
    // For example, transfer days "3" yield the accounting date plus three days; the same value
    // fills both STL_DT and AGR_PAY_DT.
    String agrPayDt = getStlStartDt(acDt, stlTrfDays);

    // The GWA gets jrnSeq plus one, while the insert below still binds the value read earlier; a
    // missing or non-numeric JRN_SEQ is stored as 1.
    GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));

    String instStlInfo = "INSERT INTO PSMTSTLT(JRN_NO,JRN_SEQ,AC_DT,ORD_DT,ORD_TM,STL_DT,CAP_TYP,AMT_TYP,AGR_PAY_DT,STL_STR_DT,STL_END_DT,APL_STL_AMT,STL_FEE,FEE_AMT,MERC_ID,MERC_CNM,WC_BNK,BNK_ACNM,OPN_BNK_PROV,OPN_BNK_CITY,WC_LBNK_NO,OPN_BNK_DESC,STL_OAC,STL_OAC_CLS,ORD_STS,STATUS,DO_FLG,TXN_STS,TM_SMP) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    if (log.isInfoEnabled()) {
      log.info("Execute SQL:[" + instStlInfo + "]['" + jrnNo + "','" + jrnSeq + "','" + acDt + "','" + acDt + "','" + txTm + "','" + agrPayDt + "','1','" + amtTyp + "','" + agrPayDt + "','" + stlStrDt + "','" + stlEndDt + "','" + amt.toString() + "','" + fee.toString() + "','" + mercId + "','" + mercNm + "','" + wcBnk + "','" + bnkAcnm + "','" + opnBnkProv + "','" + opnBnkCity + "','" + wcLbnkNo + "','" + opnBnkDesc + "','" + stlOac + "','" + stlFlg + "','" + ordSts + "','U,Y,'U','" + GetDateTime.getTimeStamp() + "]");
    }

    // Parameters follow the column list in order: stlFee fills STL_FEE and the caller's fee fills
    // FEE_AMT, and the timestamp is taken again here rather than reused from the log line.
    int retCd = dbUtil.execUpdateBind(instStlInfo, 
      new String[] { jrnNo, jrnSeq, acDt, acDt, txTm, agrPayDt, "1", 
      amtTyp, agrPayDt, stlStrDt, stlEndDt, amt.toString(), 
      stlFee.toString(), fee.toString(), mercId, mercNm, wcBnk, bnkAcnm, 
      opnBnkProv, opnBnkCity, wcLbnkNo, opnBnkDesc, stlOac, 
      stlFlg, ordSts, "U", "Y", "U", GetDateTime.getTimeStamp() });
    // A zero row count is reported through the message context rather than an exception, so the
    // caller must check the return code.
    if (retCd < 1) {
      HiATCUtils.addMsg(ctx, "ACM00009", new String[] { "INSERT ERROR!" });
      return 1;
    }

    return 0;
  }

  // Adds the given number of days to the date
  public static String getStlStartDt(String lstStlDt, String days)
    throws HiException
  {
    // CALCDATE receives the date, the "+" operator, the "d" unit and the count in that order;
    // genStlInfo passes "1" for the window start and the transfer days for the pay date.
    String[] operArgs = { lstStlDt, "+", "d", days };

    return HiExpBasicFunctions.CALCDATE(null, operArgs);
  }
}
