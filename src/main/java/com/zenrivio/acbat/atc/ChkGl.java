/*
 * Reconciles the day's account balances against the general ledger in three stages, which execute
 * runs in order. sumAcBal totals ACMTACBL balances per account type and capital type as of the GWA
 * accounting date AC_DT. writeGlTp maps each total to a ledger item and adds it into the ACMTGLTP
 * work row for that date and item. doCheckGl then compares each work row of that date with the
 * item's ACMTGLBL balances and records the result. All stages read AC_DT from the same GWA and use
 * the context's database utility, and a failing stage adds its own error message and returns 1,
 * which stops the run.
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
import com.hisun.message.HiMessageContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ChkGl {

	/**
	 * Always returns 0, so the outcome is carried by the message added to the context: ACM00000 on
	 * success or when there are no balances, otherwise the error message added by the stage that
	 * failed.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException{			
		
		// 01 轧批总账
		List acBalList = sumAcBal(ctx);
		// Finding no summed balances at all counts as a successful run with nothing to reconcile.
		if(null == acBalList){
			HiATCUtils.addMsg(ctx, "ACM00000", new String[] {"SUCC!"}); 
	        return 0;
		}
		
		// 02 更新总账临时表
		int retCd = writeGlTp(acBalList, ctx);
		if(retCd == 1){
			return 0;
		}
		
		// 03 对账
		retCd = doCheckGl(ctx);
		if(retCd == 1){
			return 0;
		}
		
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {"SUCC!"}); 
        return 0;
	}
	
	
	/**
	 * Only mappings with CHK_FLG 'Y' count, and if several match, the ORDER BY makes the smallest
	 * ITM_NO win; a null result makes writeGlTp skip the pair.
	 */
	public static String getItmrInfo(String acTyp,String capTyp,HiMessageContext ctx)throws HiException{
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String qryItmr = "SELECT ITM_NO FROM ACMTITMR WHERE "+
					     "AC_TYP = ? AND CAP_TYP = ? "+
					     "AND CHK_FLG = 'Y' ORDER BY ITM_NO";
		if(log.isInfoEnabled())
			log.info("Execute SQL:["+qryItmr+","+acTyp+","+capTyp+"]");
		List itmrList = dbUtil.execQueryBind(qryItmr,new String[]{acTyp,capTyp});
		if(null == itmrList || itmrList.size() == 0){
			return null;
		}
		
		return (String)((Map)itmrList.get(0)).get("ITM_NO");
	}
	
	/**
	 * writeGlTp reads BAL_DRT from the returned row; a null result makes it stop with ACM00005.
	 */
	public static Map getItmInfo(String itmNo,HiMessageContext ctx)throws HiException{
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String qryItem = "SELECT * FROM ACMTITEM WHERE ITM_NO = ?";
		if(log.isInfoEnabled())
			log.info("Execute SQL:["+qryItem+"]");
		List itmInfoList = dbUtil.execQueryBind(qryItem,new String[]{itmNo});
		if(null == itmInfoList || itmInfoList.size() == 0){
			return null;
		}else{
			return (Map)itmInfoList.get(0);
		}
		
	}
	
	public static List sumAcBal(HiMessageContext ctx)throws HiException{
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String acDt = GWA.getChildValue("AC_DT");  //账务日期
		
		// For each account, an UPD_DT later than AC_DT takes LAST_AC_BAL, otherwise CUR_AC_BAL.
		// Example: one account with UPD_DT not after AC_DT and CUR_AC_BAL 100, plus one updated
		// later with LAST_AC_BAL 40 and CUR_AC_BAL 70, give an AC_BAL of 140 for their type pair.
		String sumBal = "SELECT AC_TYP,CAP_TYP,SUM( CASE WHEN UPD_DT > ? THEN LAST_AC_BAL "+
						"ELSE CUR_AC_BAL END ) AS AC_BAL FROM ACMTACBL GROUP BY AC_TYP,CAP_TYP";
		
		if(log.isInfoEnabled())
			log.info("Execute SQL:["+sumBal+"]["+acDt+"]");
		List acBalList = dbUtil.execQueryBind(sumBal,new String[]{acDt});
		if(null == acBalList || acBalList.size() == 0){
			return null;
		}
		
		return acBalList;
	}
	
	/**
	 * Several type pairs may map to one item, so the first pair creates the ACMTGLTP row and later
	 * pairs add to it. Pairs with no checked mapping are skipped. A missing item or a write that
	 * affects no row ends the loop and returns 1.
	 */
	public static int writeGlTp(List acBalList,HiMessageContext ctx)throws HiException{
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String acDt = GWA.getChildValue("AC_DT");
		Iterator it = acBalList.iterator();
		while(it.hasNext()){
			Map acBalMap = (Map)it.next();
			String acTyp = (String)acBalMap.get("AC_TYP");
			String capTyp = (String)acBalMap.get("CAP_TYP");
			HiAmt acBal = new HiAmt((String)acBalMap.get("AC_BAL"));
			
			//获得总账号
			String itmNo = getItmrInfo(acTyp,capTyp,ctx);
			if(null == itmNo){
				continue;
			}
			
			//获得总账余额方向、实体科目、虚拟科目
			Map itmMap = getItmInfo(itmNo,ctx);
			if(itmMap == null){
				HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITM INFO NOT EXIST!"});
				return 1;
			}
			
			String iacBalDrt = (String)itmMap.get("BAL_DRT");
			//根据账户主数据的借贷标志及该科目的余额类型加到某一余额类型中
			String qryGltp = "SELECT * FROM ACMTGLTP WHERE AC_DT = ? AND ITM_NO = ? FOR UPDATE";
			if(log.isInfoEnabled())
				log.info("Execute SQL:["+qryGltp+"]["+acDt+","+itmNo+"]");
			List gltpList = dbUtil.execQueryBind(qryGltp,new String[]{acDt,itmNo});
			if(null != gltpList && gltpList.size() != 0){
				Map gltpMap = (Map)gltpList.get(0);
				HiAmt ldgDrBal = new HiAmt((String)gltpMap.get("LDG_DR_BAL"));
				HiAmt ldgCrBal = new HiAmt((String)gltpMap.get("LDG_CR_BAL"));
				
				// Example: an item with BAL_DRT 'D' fed by two pairs of 100.00 and 30.00 gets a
				// debit of 100.00 on insert, then 130.00 after this update, and its credit side
				// stays 0.
				if(StringUtils.equals("C", iacBalDrt)){
					ldgCrBal = ldgCrBal.add(acBal);
				}else{
					ldgDrBal = ldgDrBal.add(acBal);
				}
				
				String updGltp = "UPDATE ACMTGLTP SET LDG_DR_BAL = ?,LDG_CR_BAL = ? "+
						         "WHERE AC_DT = ? AND ITM_NO = ?";
				if(log.isInfoEnabled())
					log.info("Execute SQL:["+updGltp+"]["+ldgDrBal+"|"+ldgCrBal+"|"+acDt+"|"+itmNo+"]");
				int retCd = dbUtil.execUpdateBind(updGltp, new String[]{
						ldgDrBal.toString(),
						ldgCrBal.toString(),
						acDt,
						itmNo
				});
				if(retCd < 1){
					HiATCUtils.addMsg(ctx, "ACM00003", new String[]{"UPD ERROR!"});
					return 1;
				}
			}else{
				String istGltp = "INSERT INTO ACMTGLTP(AC_DT,ITM_NO,CCY,BAL_DRT,LDG_DR_BAL,LDG_CR_BAL,"+
								 "GL_DR_BAL,GL_CR_BAL,CHK_RSL,CHK_AMT,TM_SMP) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
				if(log.isInfoEnabled())
					log.info("Execute SQL:["+istGltp+"]["+acDt+","+itmNo+","+"CNY"+","+iacBalDrt+","+
							 acBal.toString()+","+"0"+","+"0"+","+"0"+","+"2"+","+"0"+","+GetDateTime.getTimeStamp()+"]");
				// New rows start with the balance on the side given by BAL_DRT (credit for "C",
				// debit for any other, as in the update above), the other side and both GL balances
				// at 0, CHK_RSL "2" and CHK_AMT 0.
				if(!StringUtils.equals("C", iacBalDrt)){
					int retCd = dbUtil.execUpdateBind(istGltp, new String[]{
							acDt,
							itmNo,
							"CNY",
							iacBalDrt,
							acBal.toString(),
							"0",
							"0",
							"0",
							"2",
							"0",
							GetDateTime.getTimeStamp()
					});
					if(retCd <= 0){
						HiATCUtils.addMsg(ctx, "ACM00009", new String[]{"INST ERROR!"});
						return 1;
					}
				}else{
					int retCd = dbUtil.execUpdateBind(istGltp, new String[]{
							acDt,
							itmNo,
							"CNY",
							iacBalDrt,
							"0",
							acBal.toString(),
							"0",
							"0",
							"2",
							"0",
							GetDateTime.getTimeStamp()
					});
					if(retCd <= 0){
						HiATCUtils.addMsg(ctx, "ACM00009", new String[]{"INST ERROR!"});
						return 1;
					}
				}
			}
			
    	}
		return 0;
	}
	
	/**
	 * Matches on ITM_NO only, not on date, and returns the first row or null; doCheckGl treats
	 * null as zero GL balances.
	 */
	public static Map getGlBal(String itmNo,HiMessageContext ctx)throws HiException{
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String qryGlbal = "SELECT * FROM ACMTGLBL WHERE ITM_NO = ?";
		if(log.isInfoEnabled())
			log.info("Execute SQL:["+qryGlbal+"]["+itmNo+"]");
		List glbalList = dbUtil.execQueryBind(qryGlbal,new String[]{itmNo});
		if(null == glbalList || glbalList.size() == 0){
			return null;
		}
		
		return (Map)glbalList.get(0);
	}
	
	/**
	 * Each ACMTGLTP row of AC_DT is locked, compared with its GL balances, and updated with the GL
	 * balances used plus CHK_RSL and CHK_AMT. Returns 1 with a message if there are no rows or if
	 * an update affects no row.
	 */
	public static int doCheckGl(HiMessageContext ctx)throws HiException{
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String acDt = GWA.getChildValue("AC_DT");
		// 当天临时总账信息
		String qryGltp = "SELECT * FROM ACMTGLTP WHERE AC_DT = ? FOR UPDATE";
		if(log.isInfoEnabled())
			log.info("Execute SQL:["+qryGltp+"]["+acDt+"]");
		List gltpList = dbUtil.execQueryBind(qryGltp,new String[]{acDt});
		if(null == gltpList || gltpList.size() == 0){
			HiATCUtils.addMsg(ctx, "ACM00016", new String[]{"GL CHK INFO NOT EXSIT!"});
			return 1;
		}
		
		Iterator it = gltpList.iterator();
		while(it.hasNext()){
			Map gltpMap = (Map)it.next();
			String itmNo = (String)gltpMap.get("ITM_NO");
			//总账余额
			Map glBalMap = getGlBal(itmNo,ctx);
			// These defaults apply when the item has no ACMTGLBL row. The blank direction puts any
			// difference on the debit side, and UPD_DD equal to AC_DT sends the check to the TD_*
			// branch below.
			String balDrt = " ";
			HiAmt tdDrBal = new HiAmt(0);
			HiAmt tdCrBal = new HiAmt(0);
			HiAmt lastDrBal = new HiAmt(0);
			HiAmt lastCrBal = new HiAmt(0);
			String updDD = acDt;
			if(null != glBalMap){
				balDrt = (String)glBalMap.get("BAL_DRT");
				tdDrBal = new HiAmt((String)glBalMap.get("TD_DR_BAL"));
				tdCrBal = new HiAmt((String)glBalMap.get("TD_CR_BAL"));
				lastDrBal = new HiAmt((String)glBalMap.get("LAST_DR_BAL"));
				lastCrBal = new HiAmt((String)glBalMap.get("LAST_CR_BAL"));
				updDD = (String)glBalMap.get("UPD_DD");
			}
			//临时账余额
			HiAmt ldgDrBal = new HiAmt((String)gltpMap.get("LDG_DR_BAL"));
			HiAmt ldgCrBal = new HiAmt((String)gltpMap.get("LDG_CR_BAL"));
			String chkRsl = (String)gltpMap.get("CHK_RSL");
			HiAmt chkAmt = new HiAmt(0);
			String updGltp = "UPDATE ACMTGLTP SET GL_DR_BAL = ? ,GL_CR_BAL = ? ,"+
					         "CHK_RSL = ?,CHK_AMT = ?,TM_SMP = ? "+
					         "WHERE ITM_NO = ? AND AC_DT = ?";
			// The dates are compared as strings, which orders them correctly only for fixed-width
			// digit dates. A GL last posted after AC_DT is checked on its LAST_* balances,
			// matching how sumAcBal uses LAST_AC_BAL for accounts updated after AC_DT; otherwise
			// the TD_* balances are used.
			if(updDD.compareTo(acDt) > 0){ //账务日期是否小于上次入账日期
				if(lastDrBal.compareTo(ldgDrBal) == 0 &&
				   lastCrBal.compareTo(ldgCrBal) == 0){
					chkRsl = "0";//平账
				}else{
					chkRsl = "1";//有差错
					// CHK_AMT is GL minus ledger on the BAL_DRT side of the GL row only, so a
					// difference that exists only on the other side gives CHK_RSL '1' with CHK_AMT
					// 0.
					if(StringUtils.equals(balDrt, "C")){
						chkAmt = lastCrBal.sub(ldgCrBal);
					}else{
						chkAmt = lastDrBal.sub(ldgDrBal);
					}
				}
				if(log.isInfoEnabled())
					log.info("Execute SQL:["+updGltp+"]["+
							 lastDrBal+","+lastCrBal+","+
							 chkRsl+","+chkAmt+","+
							 GetDateTime.getTimeStamp()+","+
							 itmNo+","+acDt+"]");
				// GL_DR_BAL and GL_CR_BAL store whichever pair was compared, here the LAST_*
				// balances.
				int retCd = dbUtil.execUpdateBind(updGltp, new String[]{
						lastDrBal.toString(),
						lastCrBal.toString(),
						chkRsl,
						chkAmt.toString(),
						GetDateTime.getTimeStamp(),
						itmNo,
						acDt
				});
				if(retCd < 1){
					HiATCUtils.addMsg(ctx, "ACM00003", new String[]{"UPD ERROR!"});
					return 1;
				}
			}else{
				if(tdDrBal.compareTo(ldgDrBal) == 0 &&
				   tdCrBal.compareTo(ldgCrBal) == 0){
					chkRsl = "0";//平账
				}else{
					chkRsl = "1";//有差错
					// Example: with balDrt 'D', TD_DR_BAL 500.00 against LDG_DR_BAL 480.00 gives
					// CHK_RSL '1' and CHK_AMT 20.00, and a ledger above the GL gives a negative
					// amount.
					if(StringUtils.equals(balDrt, "C")){
						chkAmt = tdCrBal.sub(ldgCrBal);
					}else{
						chkAmt = tdDrBal.sub(ldgDrBal);
					}
				}
				if(log.isInfoEnabled())
					log.info("Execute SQL:["+updGltp+"]["+
							 tdDrBal+","+tdCrBal+","+
							 chkRsl+","+chkAmt+","+
							 GetDateTime.getTimeStamp()+","+
							 itmNo+","+acDt+"]");
				int retCd = dbUtil.execUpdateBind(updGltp, new String[]{
						tdDrBal.toString(),
						tdCrBal.toString(),
						chkRsl,
						chkAmt.toString(),
						GetDateTime.getTimeStamp(),
						itmNo,
						acDt
				});
				if(retCd < 1){
					HiATCUtils.addMsg(ctx, "ACM00003", new String[]{"UPD ERROR!"});
					return 1;
				}
			}
		}
		return 0;
	}

}
