/*
 * Turns the settlement orders dated for the next accounting day into PSMTSTL settlement rows.
 * execute walks a cursor over the PSMTSTLT rows whose STL_DT equals the gateway area's NEXT_AC_DT.
 * For each row, iniHashMap copies the columns into a map and adds ACT_STL_AMT, capped by the
 * balance that getMercBal looks up. iniPsmtstl then writes that map as one PSMTSTL row. The first
 * missing balance or failed insert ends the run with its own message instead of the success
 * message. The static batSeq and the gateway area's JRN_SEQ act as shared counters that advance as
 * rows are written.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.atc.common.HiAmt;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class CreateStlDocument {

	/**
	 * Written to BAT_SEQ of each inserted row; being static it starts at 1 once, keeps counting
	 * across every execute call in the same JVM, and moves only after a successful insert.
	 */
	public static int batSeq = 1;

	/**
	 * Returns 0 on every path that does not throw, so callers tell the outcome only by the message
	 * code added to ctx: ACM00000, ACM00013 or ACM00009; no rollback is done in this method.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiETF GWA = HiATCUtils.getGWA(ctx);
		// NEXT_AC_DT selects the orders, while iniPsmtstl stamps each row with the gateway's
		// current AC_DT instead.
		String nextAcDt = GWA.getChildValue("NEXT_AC_DT");
        int retCd = 0 ;
        HashMap psmtStltMap ;

		// 读取待生效的订单
		String qrypsmtstlt = "SELECT * FROM PSMTSTLT WHERE STL_DT = ? ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = ctx.getDataBaseUtil().getConnection();
			stmt = conn.prepareStatement(qrypsmtstlt);
			stmt.setString(1, nextAcDt);
			rs = stmt.executeQuery();
			// A null map makes the loop return early without the success message.
			while (rs != null && rs.next()) {
			    //得到map
                psmtStltMap = iniHashMap(rs,ctx);
                if (null == psmtStltMap){
                    HiATCUtils.addMsg(ctx, "ACM00013", new String[] { "STL INFO NOT EXIST!" });
                    return 0;
                }
			    //插入清算单
                retCd = iniPsmtstl(psmtStltMap,ctx);
				// iniPsmtstl returns 1 after adding ACM00009, so processing stops at the first
				// failed insert and rows already inserted stay.
				if ( retCd == 1 )
					return 0;
			}
		} catch (Exception e) {
			// Any SQL or conversion error raised while reading, building or inserting a row is
			// rethrown under code 220205.
			throw HiException.makeException("220205", e);
		} finally {
			// The statement, and with it the result set, is closed on every path out.
			ctx.getDataBaseUtil().close(stmt);
		}
		// 返回成功
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "SUCC!" });
		return 0;
	}
	/**
	 * 获取需要写入PSMTSTL的map
	 * @param rs 遍历结果集
	 * @param ctx 上下文
	 * @return
	 * @throws HiException
	 */
	public static HashMap iniHashMap(ResultSet rs, HiMessageContext ctx) throws HiException {
	    // Columns are read by name as strings, so a column absent from PSMTSTLT raises an
	    // SQLException, wrapped as 220205; the copied AC_DT, BAT_NO and BAT_SEQ are replaced by
	    // iniPsmtstl with its own values.
	    HashMap psmtStltMap = new HashMap();
	    try {
            psmtStltMap.put("AC_DT",rs.getString("AC_DT"));
            psmtStltMap.put("ORD_DT",rs.getString("ORD_DT"));
            psmtStltMap.put("ORD_TM",rs.getString("ORD_TM"));
            psmtStltMap.put("STL_DT",rs.getString("STL_DT"));
            psmtStltMap.put("CAP_TYP",rs.getString("CAP_TYP"));
            psmtStltMap.put("AMT_TYP",rs.getString("AMT_TYP"));
            psmtStltMap.put("AGR_PAY_DT",rs.getString("AGR_PAY_DT"));
            psmtStltMap.put("STL_STR_DT",rs.getString("STL_STR_DT"));
            psmtStltMap.put("STL_END_DT",rs.getString("STL_END_DT"));
            psmtStltMap.put("APL_STL_AMT",rs.getString("APL_STL_AMT"));
            psmtStltMap.put("STL_FEE",rs.getString("STL_FEE"));
            psmtStltMap.put("FEE_AMT",rs.getString("FEE_AMT"));
            psmtStltMap.put("MERC_ID",rs.getString("MERC_ID"));
            psmtStltMap.put("MERC_CNM",rs.getString("MERC_CNM"));
            psmtStltMap.put("WC_BNK",rs.getString("WC_BNK"));
            psmtStltMap.put("BNK_ACNM",rs.getString("BNK_ACNM"));
            psmtStltMap.put("OPN_BNK_PROV",rs.getString("OPN_BNK_PROV"));
            psmtStltMap.put("OPN_BNK_CITY",rs.getString("OPN_BNK_CITY"));
            psmtStltMap.put("WC_LBNK_NO",rs.getString("WC_LBNK_NO"));
            psmtStltMap.put("OPN_BNK_DESC",rs.getString("OPN_BNK_DESC"));
            psmtStltMap.put("STL_OAC",rs.getString("STL_OAC"));
            psmtStltMap.put("STL_OAC_CLS",rs.getString("STL_OAC_CLS"));
            psmtStltMap.put("ORD_STS",rs.getString("ORD_STS"));
            psmtStltMap.put("BAT_NO",rs.getString("BAT_NO"));
            psmtStltMap.put("BAT_SEQ",rs.getString("BAT_SEQ"));
            psmtStltMap.put("STATUS",rs.getString("STATUS"));
            psmtStltMap.put("DO_FLG",rs.getString("DO_FLG"));
            psmtStltMap.put("TXN_STS",rs.getString("TXN_STS"));
            //计算实际清算金额
            HiAmt actStlAmt = getMercBal(rs.getString("MERC_ID"),rs.getString("CAP_TYP"),ctx);
            // With no balance for the capital type, getMercBal has added ACM000029 and the caller
            // stops on the null map.
            if (actStlAmt == null) {
                return null;
            }
            HiAmt aplStlAmt = new HiAmt(rs.getString("APL_STL_AMT"));
            //若实际清算金额比之少，则以实际的清算金额为准
            if (aplStlAmt.compareTo(actStlAmt)<0){
                // ACT_STL_AMT ends as the smaller of request and balance: request 100.00 with
                // balance 80.00 keeps 80.00, request 50.00 with balance 80.00 gives 50.00, and
                // equal amounts keep the balance.
                actStlAmt = new HiAmt(rs.getString("APL_STL_AMT"));
            }
            psmtStltMap.put("ACT_STL_AMT",actStlAmt.toString());

            return psmtStltMap;
        } catch (Exception e) {
            throw HiException.makeException("220205", e);
        }
    }

    /**
     * 插入清算单
     * @param psmtStltMap
     * @param ctx
     * @return
     */
    public static int iniPsmtstl(HashMap psmtStltMap, HiMessageContext ctx) throws HiException {
        //取接口头
        HiETF GWA = HiATCUtils.getGWA(ctx);
        // JRN_NO and AC_DT come from the gateway area rather than the order map, so rows of one
        // run read them from the same gateway fields.
        String jrnNo = GWA.getChildValue("JRN_NO");
        String jrnSeq = GWA.getChildValue("JRN_SEQ");
        String acDt = GWA.getChildValue("AC_DT");
        HiMessage msg = ctx.getCurrentMsg();
        HiETF root = (HiETF)msg.getBody();
        // BAT_NO comes from the BSP_INF node of the message body and replaces the order's own
        // BAT_NO.
        String batNo = root.getChildNode("BSP_INF").getChildValue("BAT_NO");
        // The row is written with the current JRN_SEQ while the gateway area gets the next value:
        // "5" inserts 5 and leaves "6". NumberUtils.toInt gives 0 for a blank or non-numeric
        // value, which yields "1". The increment precedes the insert, so it happens even when the
        // insert fails.
        GWA.setChildValue("JRN_SEQ",String.valueOf(NumberUtils.toInt(jrnSeq)+1));
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        // 32 columns and 32 placeholders; the bind array below must follow this exact order, with
        // BAT_SEQ from batSeq and TM_SMP from GetDateTime.getTimeStamp.
        String instStlInfo = "INSERT INTO PSMTSTL(JRN_NO,JRN_SEQ,AC_DT,ORD_DT,ORD_TM,STL_DT,CAP_TYP,AMT_TYP,AGR_PAY_DT,STL_STR_DT,STL_END_DT,APL_STL_AMT,ACT_STL_AMT,STL_FEE,FEE_AMT,MERC_ID,MERC_CNM,WC_BNK,BNK_ACNM,OPN_BNK_PROV,OPN_BNK_CITY,WC_LBNK_NO,OPN_BNK_DESC,STL_OAC,STL_OAC_CLS,ORD_STS,BAT_NO,BAT_SEQ,STATUS,DO_FLG,TXN_STS,TM_SMP) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + instStlInfo + jrnNo+ "','" + jrnSeq + "','" + acDt + "','" + psmtStltMap.get("ORD_DT")+"','" + psmtStltMap.get("ORD_TM")+"','"  + psmtStltMap.get("STL_DT") + "','" +psmtStltMap.get("CAP_TYP")+"','" + psmtStltMap.get("AMT_TYP")+"','"  + psmtStltMap.get("AGR_PAY_DT") + "','" +psmtStltMap.get("STL_STR_DT")+"','" + psmtStltMap.get("STL_END_DT")+"','"  + psmtStltMap.get("APL_STL_AMT")+ "','" + psmtStltMap.get("ACT_STL_AMT")+"','" + psmtStltMap.get("STL_FEE")+"','"  + psmtStltMap.get("FEE_AMT")+ "','" +psmtStltMap.get("MERC_ID")+"','" + psmtStltMap.get("MERC_CNM")+"','"  + psmtStltMap.get("WC_BNK")+ "','" +psmtStltMap.get("BNK_ACNM")+"','" + psmtStltMap.get("OPN_BNK_PROV")
                                 +"','"+psmtStltMap.get("OPN_BNK_CITY")+ "','" + psmtStltMap.get("WC_LBNK_NO")+"','"+ psmtStltMap.get("OPN_BNK_DESC")+"','" + psmtStltMap.get("STL_OAC")+"','"
                                 +psmtStltMap.get("STL_OAC_CLS")+"','" + psmtStltMap.get("ORD_STS")+"','" + batNo + "','" +batSeq + "','"+ psmtStltMap.get("STATUS")+"','" + psmtStltMap.get("DO_FLG")+"','"
                                 + psmtStltMap.get("TXN_STS")
                                 +"','"+GetDateTime.getTimeStamp() );
        }
        int retCd = dbUtil.execUpdateBind(instStlInfo, new String[] { jrnNo, jrnSeq, acDt, (String)psmtStltMap.get("ORD_DT"),(String)psmtStltMap.get("ORD_TM"),(String)psmtStltMap.get("STL_DT"),(String)psmtStltMap.get("CAP_TYP"),(String)psmtStltMap.get("AMT_TYP"),(String)psmtStltMap.get("AGR_PAY_DT"),(String)psmtStltMap.get("STL_STR_DT"),(String)psmtStltMap.get("STL_END_DT"),(String)psmtStltMap.get("APL_STL_AMT"),(String)psmtStltMap.get("ACT_STL_AMT"),(String)psmtStltMap.get("STL_FEE"),(String)psmtStltMap.get("FEE_AMT"),(String)psmtStltMap.get("MERC_ID"),(String)psmtStltMap.get("MERC_CNM"),(String)psmtStltMap.get("WC_BNK"),(String)psmtStltMap.get("BNK_ACNM"),(String)psmtStltMap.get("OPN_BNK_PROV"),(String)psmtStltMap.get("OPN_BNK_CITY"),(String)psmtStltMap.get("WC_LBNK_NO"),(String)psmtStltMap.get("OPN_BNK_DESC"),(String)psmtStltMap.get("STL_OAC"),(String)psmtStltMap.get("STL_OAC_CLS"),(String)psmtStltMap.get("ORD_STS"),batNo,String.valueOf(batSeq),(String)psmtStltMap.get("STATUS"),(String)psmtStltMap.get("DO_FLG"),(String)psmtStltMap.get("TXN_STS"),GetDateTime.getTimeStamp() });
        // An update count below 1 means no row was written; batSeq is then left unchanged and 1
        // makes execute stop.
        if (retCd < 1) {
            HiATCUtils.addMsg(ctx, "ACM00009", new String[] { "INSERT ERROR!" });
            return 1;
        }
        batSeq++;
        return 0;
    }

    /**
     * 获取商家账户余额
     * @param mercId 商家ID
     * @param capTyp 资金类型
     * @param ctx
     * @return
     */
    public static HiAmt getMercBal(String mercId, String capTyp, HiMessageContext ctx) throws HiException {
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String qryBal = "SELECT * FROM ACMTACBL WHERE MERC_ID = ? AND CAP_TYP = ?";
        List balList = dbUtil.execQueryBind(qryBal, new String[] { mercId,capTyp });
        // With no ACMTACBL row for this merchant and capital type, the message is added here and
        // the null return makes iniHashMap return null.
        if (null == balList || balList.size() == 0) {
        HiATCUtils.addMsg(ctx, "ACM000029", new String[] { "MERC NOT EXIST!" });
        return null;
        }
        // When several rows match, only the first is used and its CUR_AC_BAL string becomes the
        // balance.
        Map balMap = (Map)balList.get(0);
        return new HiAmt((String)balMap.get("CUR_AC_BAL"));
    }


}
