/*
 * Settles one merchant payout from the message body. It reads the effective settlement rule and
 * the merchant record, takes the fee off when the settlement class is "0", and unless the amount
 * type is "4" withholds any outstanding deposit and bond before booking the rest. Control runs
 * from execute into updMercStlBal, which calls the query helpers and then, for each withholding,
 * doDrCrdpsBond, UpdateMerchBalance.updMercBal and a direct record update, and finally the balance
 * debit, updActStlAmt and doDrCrItem. Both posting helpers share the INP_DAT node of the message
 * root, setting its fields before each CreateTxnDetail call and reading MSG_CD back afterwards.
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
import com.zenrivio.actxn.atc.CreateTxnDetail;
import com.zenrivio.actxn.atc.UpdateMerchBalance;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UpdMercStlBal{
	/**
	 * Shared zero amount: the starting value of both deductions, the floor for the bond check, and
	 * the fourth argument of every updMercBal call in this class.
	 */
	public static HiAmt zero = new HiAmt(0);
	/**
	 * Returns 0 whether or not settlement succeeded; only success adds PSS00000, so a failure
	 * shows through the message code the failing step already added.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)throws HiException{
		int retCd = updMercStlBal(argsMap, ctx);
    	if(retCd==1){
    		return 0;
    	}else {
    		HiATCUtils.addMsg(ctx, "PSS00000", new String[] {"SUCC!"});
    		return 0;
    	}
	}
	/**
	 * Returns 0 on success or 1 at the first failing step, each of which adds its own message code
	 * first; the successful branches add ACM00000.
	 */
	public static int updMercStlBal(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = (HiETF)msg.getBody();
		Logger log = HiLog.getLogger(msg);
		String stlAmt = root.getChildValue("APL_STL_AMT");//结算金额
		String feeAmt = root.getChildValue("FEE_AMT");//手续费
		String mercId = root.getChildValue("MERC_ID");
		String capTyp = root.getChildValue("CAP_TYP");//资金类型
		String stlDt = root.getChildValue("AC_DT");//结算日期
		String amtTyp = root.getChildValue("AMT_TYP");//金额类型
		String jrnNo = root.getChildValue("JRN_NO");
		String jrnSeq = root.getChildValue("JRN_SEQ");
		log.info("UpdMercBal is begin!");
		// The settlement rule is fetched first, but the merchant record is checked first, so a
		// missing merchant returns 1 before a missing rule is reported; the merchant lookups add
		// ACM40002 themselves.
		Map mercStlMap = getMercStlInfo(mercId, stlDt, amtTyp,ctx);		
		Map mercInfoMap = null;		
		//若AmtTyp为'1'，取URMTMINF表；否则，取URMTAGNT表
		if(StringUtils.equals(amtTyp, "1")){
			mercInfoMap = getMercInfo(mercId,ctx);
		}else{
			mercInfoMap = getAgentMercInfo(mercId,ctx);
		}
		if(mercInfoMap==null){
			return 1;
		}
		if(mercStlMap==null){
			HiATCUtils.addMsg(ctx, "ACM40013", new String[] {"MERC STL INFO NOT EXIST!"});
			return 1;
		}
		String stlTyp = (String)mercStlMap.get("STL_CLS");
		if(log.isInfoEnabled()){
			log.info("MERC_ID:[" + mercId + "]amtTyp:[" + amtTyp + "]stl_cls:[" + stlTyp + "]");
		}
		// A blank settlement class counts as "0", so the fee is then deducted.
		if(StringUtils.isBlank(stlTyp)){
			stlTyp = "0";
		}
		// Example: APL_STL_AMT 100.00 and FEE_AMT 2.00 give 98.00 under class "0"; any other
		// class, or a blank fee, leaves 100.00.
		HiAmt actStlAmt = new HiAmt(stlAmt);		
		if(StringUtils.equals(stlTyp,"0")&&!StringUtils.isBlank(feeAmt)){			
			actStlAmt = actStlAmt.sub(new HiAmt(feeAmt));			
		}
		// Keeps the amount after the fee but before deposit and bond withholding; the later
		// balance debit uses it, while the settlement record and posting use the reduced
		// actStlAmt.
		HiAmt OldActAmt = actStlAmt;
		// Amount type "4" skips withholding, the balance debit and the posting, and only writes
		// the amount to the settlement record.
		if(!StringUtils.equals(amtTyp, "4")){
	        //查是否801
			String actyp = (String)mercInfoMap.get("AC_TYP");
	        // Account type "801" skips deposit and bond withholding but is still debited and
	        // posted.
	        if(!StringUtils.equals(actyp, "801")){
	            log.info("!801");
	            String dpsamt = (String)mercInfoMap.get("MERC_DPS_AMT");//商户押金
	            String bondamt = (String)mercInfoMap.get("MERC_BOND_AMT");//商户保证金
	            String bondrec = (String)mercInfoMap.get("MERC_BOND_REC");//已收回保证金
	            String dpsrec = (String)mercInfoMap.get("MERC_DPS_REC");//已收回押金
	            HiAmt DpsAmt = new HiAmt(dpsamt);
	            HiAmt DpsRec = new HiAmt(dpsrec);
	            HiAmt BondAmt = new HiAmt(bondamt);
	            HiAmt BondRec = new HiAmt(bondrec);
	            HiAmt dpsDedAmt=zero;
	            HiAmt bondDedAmt=zero;            
	            log.info("dpsamt："+dpsamt);
	            log.info("dpsrec:"+dpsrec);
	            log.info("bondamt:"+bondamt);
	            log.info("bondrec:"+bondrec);
	            //扣收押金
	            if(DpsAmt.compareTo(DpsRec)>0){
	                log.info("!dpsrec");                
	                dpsDedAmt = actStlAmt.min(DpsAmt.sub(DpsRec));
	                actStlAmt = actStlAmt.sub(dpsDedAmt);
					// The journal entry is written before the balance and deposit record updates. A
					// failure returns 1, so no SUCC! is added, and earlier writes stay in place
					// unless the framework rolls them back on the message code.
					int retCd = doDrCrdpsBond(root, argsMap, ctx, mercInfoMap, mercId, dpsDedAmt, "d");
					if(retCd==1){
						return 1;
					}
					//更新MERC_BAL余额
					retCd = UpdateMerchBalance.updMercBal(mercId, "C", dpsDedAmt, zero, "2", ctx);
					if(retCd==1){
						return 1;
					}
					HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
					// The table follows the same amtTyp choice as the merchant read, so the row
					// updated is the one the amounts came from.
					String updActStl = StringUtils.equals(amtTyp, "1") ? "UPDATE URMTMINF SET MERC_DPS_REC = MERC_DPS_REC + ? WHERE MERC_ID = ?"
							: "UPDATE URMTAGNT SET MERC_DPS_REC = MERC_DPS_REC + ? WHERE AGT_MERC_ID = ?";
					if(log.isInfoEnabled()){
						log.info("Execute SQL:[" + updActStl + "][" + dpsDedAmt + "]");
					}
					retCd = dbUtil.execUpdateBind(updActStl, new String[]{dpsDedAmt.toString(), mercId});
					// Zero rows updated means the merchant row is missing. Deposit and bond are
					// read from and written back to URMTAGNT when amtTyp is not "1".
					if(retCd<=0){
						HiATCUtils.addMsg(ctx, "ACM40004", new String[]{"UPD DPSINF ERROR!"});
						return 1;				
					}
	            }
	            //扣收保证金
	            if(BondAmt.compareTo(BondRec)>0&&actStlAmt.compareTo(zero)>0){
	                log.info("!bondrec");
	                bondDedAmt = actStlAmt.min(BondAmt.sub(BondRec));
	                actStlAmt = actStlAmt.sub(bondDedAmt);
					int retCd = doDrCrdpsBond(root, argsMap, ctx, mercInfoMap, mercId, bondDedAmt, "b");
					if(retCd==1){
						return 1;
					}
					//更新MERC_BAL余额
					retCd = UpdateMerchBalance.updMercBal(mercId, "C", bondDedAmt, zero, "3", ctx);
					if(retCd==1){
						return 1;
					}
					HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
					String updActStl = StringUtils.equals(amtTyp, "1") ? "UPDATE URMTMINF SET MERC_BOND_REC = MERC_BOND_REC + ? WHERE MERC_ID = ?"
							: "UPDATE URMTAGNT SET MERC_BOND_REC = MERC_BOND_REC + ? WHERE AGT_MERC_ID = ?";
					if(log.isInfoEnabled()){
						log.info("Execute SQL:[" + updActStl + "][" + bondDedAmt + "]");
					}
					retCd = dbUtil.execUpdateBind(updActStl, new String[]{bondDedAmt.toString(), mercId});
					if(retCd<=0){
						HiATCUtils.addMsg(ctx, "ACM40004", new String[]{"UPD BONDINF ERROR!"});
						return 1;
					}
	            }
	        }
	        //更新商户余额，此时减去的是原金额，不是实际金额
			int retCd = UpdateMerchBalance.updMercBal(mercId, "D", OldActAmt, zero, capTyp, ctx);
			if(retCd==1){
				return 1;
			}
			//更新PSMTSTL表中的实际结算金额
			retCd = updActStlAmt(jrnNo, jrnSeq, stlDt, actStlAmt, ctx);
			if(retCd ==1){
				return 1;
			}
	        //封账务            
			retCd = doDrCrItem(root, argsMap, ctx, mercInfoMap, mercId, actStlAmt, amtTyp);
			if(retCd==1){
				return 1;
			}			
			HiATCUtils.addMsg(ctx, "ACM00000", new String[] {"SUC"});
			return 0;
		}
		int retCd = updActStlAmt(jrnNo, jrnSeq, stlDt, actStlAmt, ctx);
		if(retCd ==1){
			return 1;
		}
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] {"SUC!"});
		return 0;		
	}	
	/**
	 * Picks the rule valid on acDt, with EFF_DT on or before it and EXP_DT after it; when several
	 * rows match, the first returned is used. Returns null after adding ACM40013 when none match.
	 */
	public static Map getMercStlInfo(String mercId,String acDt, String amtTyp,HiMessageContext ctx)throws HiException{
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String stlInfo="SELECT * FROM URMTMSTL WHERE MERC_ID = ? AND AMT_TYP = ? AND EFF_DT <= ? AND EXP_DT > ?";		
		if(log.isInfoEnabled()){
			log.info("Execute SQL:[" + stlInfo + "][" + mercId + "," + amtTyp + "," + acDt + "," + acDt + "]");
		}
		List mercStlList = dbUtil.execQueryBind(stlInfo, new String[]{mercId,amtTyp, acDt,acDt});
		if(mercStlList==null||mercStlList.size()==0){
			HiATCUtils.addMsg(ctx, "ACM40013", new String[] {"MERC STL INFO NOT EXIST!"});
			return null;
		}
		return (Map) mercStlList.get(0);
	}
	/**
	 * Fills a two-leg entry: debit item 2181010001 on the merchant's account and credit item
	 * 2181030001, both for actStlAmt under the caller's amount type. CreateTxnDetail then reads
	 * these fields from INP_DAT.
	 */
	public static int doDrCrItem(HiETF root, HiATLParam argsMap,
			HiMessageContext ctx, Map mercInfoMap, String mercId,
			HiAmt actStlAmt, String amtTyp) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF inpData = root.getChildNode("INP_DAT");
		if(inpData==null){
			inpData = root.appendNode("INP_DAT");
		}		
		String acTyp = (String)mercInfoMap.get("AC_TYP");
		String acNo = (String) mercInfoMap.get("AC_NO");
		inpData.setChildValue("ITM_NO_1", "2181010001");
		inpData.setChildValue("MERC_ID_1", mercId);
		inpData.setChildValue("AC_TYP_1", acTyp);
		inpData.setChildValue("AC_NO_1", acNo);
		inpData.setChildValue("DC_FLG_1", "D");
		inpData.setChildValue("CAP_TYP_1", "1");
		inpData.setChildValue("AMT_1", actStlAmt.toString());
		inpData.setChildValue("AMT_TYP_1", amtTyp);
		inpData.setChildValue("ITM_NO_2", "2181030001");
		inpData.setChildValue("CAP_TYP_2", "1");
		inpData.setChildValue("DC_FLG_2", "C");
		inpData.setChildValue("AMT_2", actStlAmt.toString());
		inpData.setChildValue("AMT_TYP_2", amtTyp);
		inpData.setChildValue("TX_CD", "0200050");
		inpData.setChildValue("EXP_TX_CD", "0200050");
		inpData.setChildValue("TX_DESC", "结算");
		inpData.setChildValue("TX_AMT", actStlAmt.toString());
		inpData.setChildValue("UPD_BAL_FLG", "1");
		if(log.isInfoEnabled()){
			log.info("Before CreateTxnDetail:[" + inpData.toString() + "]");
		}
		CreateTxnDetail.execute(argsMap, ctx);
		// A blank MSG_CD counts as success; otherwise the text after its first three characters
		// must be "00000", so "ACM00000" passes and "ACM40004" fails with that code re-added.
		if(!StringUtils.isBlank(inpData.getChildValue("MSG_CD"))&&!StringUtils.equals(inpData.getChildValue("MSG_CD").substring(3), "00000")){
			HiATCUtils.addMsg(ctx, inpData.getChildValue("MSG_CD"), new String[]{"CREATE TXN DETAIL ERROR!"});
			return 1;
		}
		if(log.isInfoEnabled()){
			log.info("After CreateTxnDetail:[" + inpData.toString() + "]");
		}
		return 0;
	}
	/**
	 * Sets the net amount and status S2 on the row keyed by journal number and sequence; acDt is
	 * only logged. Zero rows updated adds ACM40003 and returns 1.
	 */
	public static int updActStlAmt(String jrnNo,String jrnSeq,String acDt,HiAmt actStlAmt,HiMessageContext ctx)throws HiException{
		HiDataBaseUtil dbUtil=ctx.getDataBaseUtil();
		Logger log=HiLog.getLogger(ctx.getCurrentMsg());				
		String updActStl = "UPDATE PSMTSTL SET ACT_STL_AMT = ?,ORD_STS = 'S2'"+
		"WHERE JRN_NO = ? AND JRN_SEQ = ?";
		if(log.isInfoEnabled()){
			log.info("Execute SQL:[" + updActStl + "][" + actStlAmt + "," + jrnNo + "," + jrnSeq + "," + acDt + "]");
		}		
		int recNum = dbUtil.execUpdateBind(updActStl, 
				new String[] {actStlAmt.toString(),jrnNo, jrnSeq});		

		if (recNum <= 0) {
			 HiATCUtils.addMsg(ctx, "ACM40003", new String[] {"UPD ERROR!"});
			 return 1; 
		}
		return 0;
	}
	/**
	 * Returns the first URMTMINF row for the merchant, or null after adding ACM40002.
	 */
	public static Map getMercInfo(String mercId,HiMessageContext ctx) throws HiException{
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log =HiLog.getLogger(ctx.getCurrentMsg());
		
		String qryMercInfo = "SELECT * FROM URMTMINF WHERE MERC_ID = ?";
		if(log.isInfoEnabled()){
			log.info("Execute SQL:[" + qryMercInfo + "][" + mercId + "]");
		}
		List mercInfoList = dbUtil.execQueryBind(qryMercInfo, new String[]{mercId});
		if(mercInfoList==null||mercInfoList.size()==0){
			HiATCUtils.addMsg(ctx, "ACM40002", new String[] {"MERC INFO NOT EXIST!"});
			return null;
		}
		return (Map) mercInfoList.get(0);
	}
	/**
	 * FOR UPDATE locks the agent row until the transaction ends, so the recovered deposit and bond
	 * read here stay current until the increments later in updMercStlBal.
	 */
	public static Map getAgentMercInfo(String mercId,HiMessageContext ctx) throws HiException{
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log =HiLog.getLogger(ctx.getCurrentMsg());
		
		String qryAgnt = "SELECT * FROM URMTAGNT WHERE AGT_MERC_ID = ? FOR UPDATE";
		if(log.isInfoEnabled()){
			log.info("Execute SQL:[" + qryAgnt + "][" + mercId + "]");
		}
		List agntMercList = dbUtil.execQueryBind(qryAgnt, new String[]{mercId});
		if(agntMercList==null||agntMercList.size()==0){
			HiATCUtils.addMsg(ctx, "ACM40002", new String[] {"MERC INFO NOT EXIST!"});
			return null;
		}
		return (Map) agntMercList.get(0);
	}
	/**
	 * Builds a withholding entry: debit item 2181010001 on the merchant and credit the deposit or
	 * bond item, both legs for the deducted amount with amount type fixed at "1" whatever the
	 * caller's type, under transaction code 0200060.
	 */
	public static int doDrCrdpsBond(HiETF root, HiATLParam argsMap,
			HiMessageContext ctx, Map mercInfoMap, String mercId,
			HiAmt actStlAmt, String dbflg) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF inpData = root.getChildNode("INP_DAT");
		if(inpData==null){
			inpData = root.appendNode("INP_DAT");
		}		
		String acTyp = (String)mercInfoMap.get("AC_TYP");
		String acNo = (String) mercInfoMap.get("AC_NO");
		inpData.setChildValue("ITM_NO_1", "2181010001");
		inpData.setChildValue("MERC_ID_1", mercId);
		inpData.setChildValue("CAP_TYP_1", "1");
		inpData.setChildValue("AC_TYP_1", acTyp);
		inpData.setChildValue("AC_NO_1", acNo);
		inpData.setChildValue("DC_FLG_1", "D");
		inpData.setChildValue("AMT_1", actStlAmt.toString());
		inpData.setChildValue("AMT_TYP_1", "1");
		
		// Only "d" selects the deposit item; any other flag books to bond.
		if(StringUtils.equals(dbflg,"d")){ 
						
			inpData.setChildValue("ITM_NO_2", "2181010002");//商户押金
			inpData.setChildValue("TX_DESC", "押金扣减");
			inpData.setChildValue("CAP_TYP_2", "2");			
		}else{
			
			inpData.setChildValue("ITM_NO_2", "2181010003");//商户保证金
			inpData.setChildValue("TX_DESC", "保证金扣减");
			inpData.setChildValue("CAP_TYP_2", "3");
		}
		inpData.setChildValue("AC_TYP_2", acTyp);
		inpData.setChildValue("MERC_ID_2", mercId);
		inpData.setChildValue("DC_FLG_2", "C");
		inpData.setChildValue("AMT_2", actStlAmt.toString());
		inpData.setChildValue("AMT_TYP_2", "1");		
		inpData.setChildValue("TX_CD", "0200060");
		inpData.setChildValue("EXP_TX_CD", "0200060");		
		inpData.setChildValue("TX_AMT", actStlAmt.toString());
		inpData.setChildValue("UPD_BAL_FLG", "1");
		if(log.isInfoEnabled()){
			log.info("Before CreateTxnDetail:[" + inpData.toString() + "]");
		}
		CreateTxnDetail.execute(argsMap, ctx);
		// Same MSG_CD rule as in doDrCrItem: blank or a code ending in "00000" is success.
		if(!StringUtils.isBlank(inpData.getChildValue("MSG_CD"))&&!StringUtils.equals(inpData.getChildValue("MSG_CD").substring(3), "00000")){
			HiATCUtils.addMsg(ctx, inpData.getChildValue("MSG_CD"), new String[]{"CREATE TXN DETAIL ERROR!"});
			return 1;
		}
		if(log.isInfoEnabled()){
			log.info("After CreateTxnDetail:[" + inpData.toString() + "]");
		}
		return 0;
	}

}
