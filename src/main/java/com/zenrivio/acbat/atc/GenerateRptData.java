/*
 * Builds the end-of-day report tables for the accounting date in the GWA field AC_DT. execute
 * calls InsertRptData, which runs a fixed chain of bound SQL statements: it sums successful
 * transactions per merchant terminal into RPTTRMSUM, nets out refunds and fills in names and
 * derived amounts, then copies merchant account balances into RPTACBLHIS. On the last day of the
 * month it also builds per-merchant fee rows in RPTMTHSVR. Later statements read rows that earlier
 * ones wrote, so the order must be kept. Every negative affected-row count adds an error message
 * and returns 1 at once, and some zero counts also end the run early.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Generate Report Data 会计日期日终批处理程序，揽拓报表用汇总流水信息
 */
public class GenerateRptData {
	
	public static int execute(HiATLParam argsMap,  HiMessageContext ctx) throws HiException {
		
		int retCd = InsertRptData(argsMap, ctx);
		// A result of 1 means InsertRptData has already added its own error or stop message, so
		// only the success path adds "SUCC!". Both paths return 0.
		if(1 == retCd){
			return 0;
		}
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] {"SUCC!"});
        return 0;
	}
	
	/** 第一步：按商户号码/终端号生成交易汇总表数据 */
	public static int InsertRptData(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        HiETF GWA = HiATCUtils.getGWA(ctx);
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        /* 日终批量-获取会计日期 */
        String acDt = GWA.getChildValue("AC_DT");
        // FEE_PER_MTH is the monthly fee per terminal. It is used only in the month-end fee
        // calculation, where it is bound as a string.
        String feePerMth = GWA.getChildValue("FEE_PER_MTH");
        log.info("FEE_PER_MTH:" + feePerMth);
        /* 数据库操作start */
        String instrmsum = "INSERT INTO RPTTRMSUM (AGT_MERC_ID,MERC_ID,TRM_NO,UP_MERC_ID,AC_DT,TXN_NUM,TXN_AMT,FEE_AMT,BASE_FEE_AMT,TM_SMP) "
        		  + "SELECT B.AGT_MERC_ID,A.MERC_ID,A.TRM_NO,B.UP_MERC_ID,? AS AC_DT,COUNT(*) AS TXN_NUM, SUM(A.TXN_AMT) AS TXN_AMT, SUM(A.MERC_FEE_AMT) AS FEE_AMT, SUM(CASE WHEN C.BASE_AMT>0 THEN  (CASE WHEN (A.TXN_AMT-A.REF_AMT)*C.BASE_REF*0.01>C.BASE_AMT THEN C.BASE_AMT ELSE (A.TXN_AMT-A.REF_AMT)*C.BASE_REF*0.01 END) ELSE (A.TXN_AMT-A.REF_AMT)*C.BASE_REF*0.01 END ) AS BASE_FEE_AMT, ? AS TM_SMP FROM URMTYPET C ,URMTMINF B, HPSTJNL A WHERE A.AC_DT = ? AND A.MERC_ID=B.MERC_ID  AND C.TYP_ID=B.MCC_SUB_CD AND A.TXN_STS='S' AND A.TXN_TYP='N' AND (A.TXN_CD='2010060' OR A.TXN_CD='2010020' OR A.TXN_CD='2012004') GROUP BY B.AGT_MERC_ID,A.MERC_ID,A.TRM_NO,AC_DT,B.UP_MERC_ID";
        // Only rows with status S, type N and one of the three listed TXN_CD values are summed.
        // BASE_FEE_AMT is (TXN_AMT-REF_AMT)*BASE_REF percent, capped at BASE_AMT only when
        // BASE_AMT is positive. For example, 10000 with no refund and BASE_REF 0.5 gives 50, or 20
        // when BASE_AMT is 20.
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + instrmsum + "][" + acDt + "," 
        			+ GetDateTime.getTimeStamp() + "," + acDt + "]");
        int retCd = dbUtil.execUpdateBind(instrmsum, new String[] { acDt, GetDateTime.getTimeStamp(), acDt});
        log.info("retCd of SQL is:" + retCd);
        if (retCd < 0) {
            HiATCUtils.addMsg(ctx, "ACM00009", new String[] {
                    "INST RPTTRMSUM ERROR!"});
            return 1;
        }
        // When no transactions match, the refund merge and the derived-amount update are both
        // skipped, refunds of that date included, and the run goes straight on to the balance
        // copy.
        if (retCd == 0) {
            HiATCUtils.addMsg(ctx, "ACM00000", new String[] {
                    "NO DATA INSERT TO RPTTRMSUM!"});
            log.info("NO DATA INSERT TO RPTTRMSUM!");
        } else {
        	/* 扣减退货交易的笔数、金额及手续费 */
        	String subrefamt = "MERGE INTO RPTTRMSUM E USING  (SELECT B.AGT_MERC_ID,A.MERC_ID,A.TRM_NO,B.UP_MERC_ID,? AS AC_DT, -COUNT(*) AS TXN_NUM, (SUM(-A.TXN_AMT)) AS TXN_AMT,(SUM(-A.MERC_FEE_AMT)) AS FEE_AMT, ? AS TM_SMP FROM URMTYPET C, URMTMINF B, HPSTJNL A "
        	   		+ "WHERE A.AC_DT = ? AND A.MERC_ID=B.MERC_ID  AND C.TYP_ID=B.MCC_SUB_CD AND A.TXN_STS='S' AND A.TXN_TYP='N' AND (A.TXN_CD='2010080') GROUP BY B.AGT_MERC_ID,A.MERC_ID,A.TRM_NO,B.UP_MERC_ID) "
        		   	+ "D ON (E.MERC_ID=D.MERC_ID AND E.TRM_NO=D.TRM_NO AND E.AC_DT=?) WHEN MATCHED THEN UPDATE SET E.TXN_AMT=E.TXN_AMT+D.TXN_AMT,E.FEE_AMT=E.FEE_AMT+D.FEE_AMT,E.TXN_NUM=E.TXN_NUM+D.TXN_NUM "
        		    + "WHEN NOT MATCHED THEN INSERT (AGT_MERC_ID,MERC_ID,TRM_NO,UP_MERC_ID,AC_DT,TXN_NUM,TXN_AMT,FEE_AMT,BASE_FEE_AMT,TM_SMP) "
        		   	+ "VALUES (D.AGT_MERC_ID,D.MERC_ID,D.TRM_NO,D.UP_MERC_ID,D.AC_DT,D.TXN_NUM,D.TXN_AMT,D.FEE_AMT,0,D.TM_SMP)";
            // The MERGE adds the negated count, amount and fee of TXN_CD 2010080 to the terminal's
            // row for the date. For example, 5 transactions totalling 1000 plus one refund of 200
            // leave TXN_NUM 4 and TXN_AMT 800. A terminal that has only refunds gets a new row
            // with negative figures and BASE_FEE_AMT 0.
            if (log.isInfoEnabled())
                log.info("Execute SQL:[" + subrefamt + "][" + acDt + "," 
            			+ GetDateTime.getTimeStamp() + "," + acDt  + "," + acDt + "]");
            retCd = dbUtil.execUpdateBind(subrefamt, new String[] { acDt, GetDateTime.getTimeStamp(), acDt, acDt});
            log.info("retCd of SQL is:" + retCd);
            if (retCd < 0) {
                HiATCUtils.addMsg(ctx, "ACM00004", new String[] { "UPD RPTTRMSUM ERROR!" });
                log.info("UPD RPTTRMSUM ERROR!");
                return 1;
            }
            // A zero count here only means there were no refunds, and unlike the next step it does
            // not end the run.
            if (retCd == 0) {
                HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "NO DATA UPDATE!" });
                log.info("NO DATA UPDATE!");
            }
	        /* 取商户表中商户名称等信息并计算待清算金额及毛利润 */
			String addtrmsum = "UPDATE RPTTRMSUM A  SET (A.AGT_MERC_NM,A.MERC_CNM,A.UP_MERC_NM,A.MCC_SUB_CD,A.BASE_REF,A.TXN_AMT_BAL,A.PRFT)= "
			 			+ "(SELECT B.AGT_MERC_NM,B.MERC_CNM,B.UP_MERC_NM,B.MCC_SUB_CD,C.BASE_REF,A.TXN_AMT-A.FEE_AMT,A.FEE_AMT-A.BASE_FEE_AMT FROM URMTMINF B,URMTYPET C  "
			 			+ "WHERE A.AC_DT=? AND A.MERC_ID=B.MERC_ID AND B.MCC_SUB_CD=C.TYP_ID) WHERE EXISTS (SELECT 1 FROM URMTMINF B,URMTYPET C "
			 			+ "WHERE A.AC_DT=? AND A.MERC_ID=B.MERC_ID AND B.MCC_SUB_CD=C.TYP_ID)"; 
			 // This update must come after the merge so that TXN_AMT_BAL (TXN_AMT-FEE_AMT) and
			 // PRFT (FEE_AMT-BASE_FEE_AMT) use refund-adjusted figures. For example, 800, 8 and 5
			 // give 792 and 3. Rows for other dates, or with no matching merchant or type, are
			 // left unchanged.
			 if (log.isInfoEnabled())
                 log.info("Execute SQL:[" + addtrmsum + "][" + acDt + "," + acDt + "]");
             retCd = dbUtil.execUpdateBind(addtrmsum, new String[] { acDt, acDt });
             log.info("retCd of SQL is:" + retCd);
             if (retCd < 0) {
                 HiATCUtils.addMsg(ctx, "ACM00004", new String[] {
                         "UPD RPTTRMSUM ERROR!"});
                log.info("UPD RPTTRMSUM ERROR!");
                return 1;
            }
            if (retCd == 0) {
                HiATCUtils.addMsg(ctx, "ACM00000", new String[] {
                        "NO DATA UPDATE!"});
                log.info("NO DATA UPDATE!");
                // Returning 1 here skips the balance history and month-end steps, and also
                // suppresses the success message in execute.
                return 1;
            }
        }
        
        /* 第二步：生成商户账户历史表 */
        String insacblhis = "INSERT INTO RPTACBLHIS (MERC_ID,AC_DT,LAST_AC_BAL,CUR_AC_BAL,INC_AMT,FEE_AMT,PAY_AMT,TM_SMP) "
              + "SELECT A.MERC_ID,? AS AC_DT, (CASE WHEN A.UPD_DT=? THEN A.LAST_AC_BAL WHEN A.UPD_DT<? THEN A.CUR_AC_BAL ELSE 99999999 END) LAST_AC_BAL, "
              + "(CASE WHEN A.UPD_DT>? THEN A.LAST_AC_BAL ELSE A.CUR_AC_BAL END) CUR_AC_BAL,NVL(B.INC_AMT,0),0 AS FEE_AMT,NVL(B.PAY_AMT,0),? AS TM_SMP "
              + "FROM ACMTACBL A LEFT JOIN (SELECT MERC_ID,SUM(CR_AMT) AS INC_AMT,SUM(DR_AMT) AS PAY_AMT FROM ACMTCDDT WHERE AC_DT=? GROUP BY MERC_ID) "
              + "B ON A.MERC_ID=B.MERC_ID WHERE A.CAP_TYP='1'";
        // Only accounts with CAP_TYP '1' are copied, and UPD_DT decides how the balances are
        // taken. If the account was updated on the date, the stored last and current balances are
        // used. If it was last updated before the date, CUR_AC_BAL serves as both. If it was
        // updated after the date, the current balance takes LAST_AC_BAL and the opening balance
        // gets the placeholder. INC_AMT and PAY_AMT are that date's credit and debit sums, or 0
        // when there are none.
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + insacblhis + "][" + acDt + "," + acDt 
            			+ "," + acDt + "," + acDt + "," + GetDateTime.getTimeStamp() + "," + acDt + "]");
        retCd = dbUtil.execUpdateBind(insacblhis, new String[] { acDt, acDt, acDt, acDt, GetDateTime.getTimeStamp(), acDt});
        log.info("retCd of SQL is:" + retCd);
        if (retCd < 0) {
            HiATCUtils.addMsg(ctx, "ACM00009", new String[] {
                    "INST RPTACBLHIS ERROR!"});
            log.info("INST RPTACBLHIS ERROR!");
            return 1;
        }
        // When no rows are inserted, the placeholder update is skipped but the run continues.
        if (retCd == 0) {
            HiATCUtils.addMsg(ctx, "ACM00000", new String[] {
                    "NO DATA INSERT TO RPTACBLHIS!"});
            log.info("NO DATA INSERT TO RPTACBLHIS!");
        } else {
	        /* 对上日余额为占位值 99999999 的记录，按当前余额及收支金额倒推上日余额 */
	        String updacblhis = "UPDATE RPTACBLHIS SET LAST_AC_BAL = CUR_AC_BAL+PAY_AMT-INC_AMT WHERE LAST_AC_BAL = 99999999 AND AC_DT=?";
	        // The opening balance is rebuilt as closing plus debits minus credits. For example,
	        // CUR_AC_BAL 500, PAY_AMT 200 and INC_AMT 300 give LAST_AC_BAL 400.
	        if (log.isInfoEnabled())
	            log.info("Execute SQL:[" + updacblhis + "][" + acDt + "]");
	        retCd = dbUtil.execUpdateBind(updacblhis, new String[] { acDt });
	        log.info("retCd of SQL is:" + retCd);
	        if (retCd < 0) {
	            HiATCUtils.addMsg(ctx, "ACM00009", new String[] {
	                    "UPD RPTACBLHIS ERROR!"});
	            log.info("UPD RPTACBLHIS ERROR!");
	            return 1;
	        }
	        if (retCd == 0) {
	            HiATCUtils.addMsg(ctx, "ACM00000", new String[] {
	                    "NO DATA UPDATE INTO RPTACBLHIS!"});
	            log.info("NO DATA UPDATE INTO RPTACBLHIS!");
	        }
        }
          	
		/* 第三步：如果为月末，则生成商户服务费及年终服务费计息表*/
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date curAcDt = null;
        try {
			// acDt must be in yyyyMMdd form, and the parsed date is used only for the month-end
			// test.
			curAcDt = sdf.parse(acDt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		GregorianCalendar cal = new GregorianCalendar();  
        cal.setTime(curAcDt);
        // getActualMaximum gives the real length of the month, so the test also holds on the 28th
        // or 29th of February. On any other day the method returns 0 after the balance step.
        if (cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {	
	        //1.根据交易汇总表按商户汇总当月手续费
	 		String insmthsvr1 = "INSERT INTO RPTMTHSVR (MERC_ID,AC_MTH,FEE_AMT_SUM,TM_SMP) SELECT MERC_ID,?,SUM(FEE_AMT),? FROM RPTTRMSUM WHERE SUBSTR(AC_DT,0,6) = ? GROUP BY MERC_ID";
	 		// Fee totals come from RPTTRMSUM rows whose AC_DT begins with the yyyyMM of acDt, so
	 		// today's summary rows must already exist. Oracle treats a SUBSTR start of 0 as 1.
	 		if (log.isInfoEnabled())
	             log.info("Execute SQL:[" + insmthsvr1 + "][" + acDt.substring(0, 6) + "," + GetDateTime.getTimeStamp() + "," + acDt.substring(0, 6) + "]");
	        retCd = dbUtil.execUpdateBind(insmthsvr1, new String[] { acDt.substring(0, 6), GetDateTime.getTimeStamp(), acDt.substring(0, 6)});
	        log.info("retCd of SQL is:" + retCd);
	        if (retCd < 0) {
	            HiATCUtils.addMsg(ctx, "ACM00009", new String[] {
	                    "INST RPTMTHSVR ERROR!"});
	            log.info("INST RPTMTHSVR ERROR!");
	            return 1;
	        }
	        // If the month has no fee totals, the method returns 0 and skips every later month-end
	        // step, including the rows for merchants with no transactions.
	        if (retCd == 0) {
	            HiATCUtils.addMsg(ctx, "ACM00000", new String[] {
	                    "NO DATA INSERT!"});
	            log.info("NO DATA INSERT!");
	            return 0;
	        }
	        //2.取商户表中商户小类
	        String updmccsubcd = "UPDATE RPTMTHSVR A SET A.MCC_SUB_CD = (SELECT B.MCC_SUB_CD FROM URMTMINF B WHERE A.MERC_ID=B.MERC_ID AND A.AC_MTH=? AND B.MERC_STS='0') "
				+ "WHERE EXISTS (SELECT 1 FROM URMTMINF B WHERE A.MERC_ID=B.MERC_ID AND A.AC_MTH=? AND B.MERC_STS='0')";
	        // MCC_SUB_CD is set only for merchants with MERC_STS '0'. Other rows keep whatever
	        // value they were inserted with, and the fee calculation joins on this column.
	        if (log.isInfoEnabled())
                log.info("Execute SQL:[" + updmccsubcd + "][" + acDt.substring(0, 6) + "," + acDt.substring(0, 6) + "]");
            retCd = dbUtil.execUpdateBind(updmccsubcd, new String[] { acDt.substring(0, 6), acDt.substring(0, 6)});
            log.info("retCd of SQL is:" + retCd);
            if (retCd < 0) {
                HiATCUtils.addMsg(ctx, "ACM00009", new String[] { "UPD RPTMTHSVR ERROR!"});
                log.info("UPD RPTMTHSVR ERROR!");
                return 1;
            }
            if (retCd == 0) {
                HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "NO DATA UPDATED!"});
                log.info("NO DATA UPDATED!");
            }
            
            //3.补充当月无交易的正常商户
            String insmthsvr2 = "INSERT INTO RPTMTHSVR (MERC_ID,AC_MTH,MCC_SUB_CD,TM_SMP) "
				+ "SELECT MERC_ID,?,MCC_SUB_CD,? FROM URMTMINF WHERE MERC_ID NOT IN (SELECT MERC_ID FROM RPTMTHSVR WHERE AC_MTH = ?) AND MERC_STS = '0'";
	        // This insert must follow the fee-total insert so that NOT IN excludes merchants
	        // already present for the month. The new rows take MCC_SUB_CD from URMTMINF and do not
	        // set FEE_AMT_SUM.
	        if (log.isInfoEnabled())
	            log.info("Execute SQL:[" + insmthsvr2 + "][" + acDt.substring(0, 6) + "," + GetDateTime.getTimeStamp() + "," + acDt.substring(0, 6) + "]");
	        retCd = dbUtil.execUpdateBind(insmthsvr2, new String[] { acDt.substring(0, 6), GetDateTime.getTimeStamp(), acDt.substring(0, 6)});
	        log.info("retCd of SQL is:" + retCd);
	        if (retCd < 0) {
	            HiATCUtils.addMsg(ctx, "ACM00009", new String[] {
	                    "INST RPTMTHSVR ERROR!"});
	            log.info("INST RPTMTHSVR ERROR!");
	            return 1;
	        }
	        if (retCd == 0) {
	            HiATCUtils.addMsg(ctx, "ACM00000", new String[] {
	                    "NO DATA INSERT!"});
	            log.info("NO DATA INSERT!");
	        }
	        
	        //4.统计商户有效终端台数
	        String updmthsvr1 = "UPDATE RPTMTHSVR A SET A.MTH_CNT= (SELECT COUNT(*) FROM TMSTPOS B WHERE B.TRM_STS='Y' AND A.MERC_ID=B.MERC_ID AND A.AC_MTH = ? GROUP BY B.MERC_ID) "
				+ "WHERE EXISTS (SELECT 1 FROM TMSTPOS B WHERE B.TRM_STS='Y' AND A.MERC_ID=B.MERC_ID AND A.AC_MTH = ?)";
	        // MTH_CNT counts the merchant's terminals with TRM_STS 'Y'. Merchants with no such
	        // terminal are excluded by EXISTS, and a zero count here does not stop the run.
	        if (log.isInfoEnabled())
	            log.info("Execute SQL:[" + updmthsvr1 + "][" + acDt.substring(0, 6) + "," + acDt.substring(0, 6) + "]");
	        retCd = dbUtil.execUpdateBind(updmthsvr1, new String[] { acDt.substring(0, 6), acDt.substring(0, 6) });
	        log.info("retCd of SQL is:" + retCd);
	        if (retCd < 0) {
	            HiATCUtils.addMsg(ctx, "ACM00004", new String[] { "UPD RPTMTHSVR STEP1 ERROR!" });
	            log.info("NO DATA UPDATE!");
	            return 1;
	        }
	        
	        //5.统计本月之前装机的有效终端台数
	        String updmthsvr2 = "UPDATE RPTMTHSVR A SET A.SVR_CNT= (SELECT COUNT(*) FROM TMSTPOS B WHERE B.TRM_STS='Y' AND B.INS_DT<? AND A.MERC_ID=B.MERC_ID AND A.AC_MTH = ? GROUP BY B.MERC_ID) "
				+ "WHERE EXISTS (SELECT 1 FROM TMSTPOS B WHERE B.TRM_STS='Y' AND B.INS_DT<? AND A.MERC_ID=B.MERC_ID AND A.AC_MTH = ?)";
	        // SVR_CNT counts only active terminals with INS_DT before yyyyMM followed by 01. A
	        // terminal installed this month therefore counts toward the monthly fee but not toward
	        // the service fee.
	        if (log.isInfoEnabled())
	            log.info("Execute SQL:[" + updmthsvr2 + "][" + acDt.substring(0, 6) + "01" + ","
	            		+ acDt.substring(0, 6) + "," + acDt.substring(0, 6) + "01" + "," + acDt.substring(0, 6) + "]");
	        retCd = dbUtil.execUpdateBind(updmthsvr2, new String[] { acDt.substring(0, 6) + "01", acDt.substring(0, 6), acDt.substring(0, 6) + "01", acDt.substring(0, 6) });
	        log.info("retCd of SQL is:" + retCd);
	        if (retCd < 0) {
	            HiATCUtils.addMsg(ctx, "ACM00004", new String[] { "UPD RPTMTHSVR STEP2 ERROR!" });
	            log.info("NO DATA UPDATE!");
	            return 1;
	        }
	        
	        /* 月费=每台月费*有效台数（SIM_MTH_FEE、MTH_OWE）；按单台平均手续费所在阶梯取单台服务费，终端服务费=单台服务费*台数（TRM_SVR_FEE、SVR_OWE） */
	 		String calmthsvr1 = "UPDATE RPTMTHSVR A SET (A.SIM_MTH_FEE,A.MTH_OWE,A.FEE_PER_TRM,A.TRM_SVR_FEE,A.SVR_OWE)="
	 				+ "(SELECT ?*A.MTH_CNT AS SIM_MTH_FEE,?*A.MTH_CNT AS MTH_OWE,(CASE WHEN A.SVR_CNT!=0 THEN ROUND(A.FEE_AMT_SUM/A.SVR_CNT,2) ELSE 0 END) AS FEE_PER_TRM,"
	 				+ "(CASE WHEN A.SVR_CNT!=0 THEN (CASE WHEN ROUND(A.FEE_AMT_SUM/A.SVR_CNT,2)<B.TRD_AMT1 THEN TRD_SER1 WHEN ROUND(A.FEE_AMT_SUM/A.SVR_CNT,2)<B.TRD_AMT2 "
	 				+ "THEN TRD_SER2 ELSE 0 END)*A.SVR_CNT ELSE 0 END) AS TRM_SVR_FEE,(CASE WHEN A.SVR_CNT!=0 THEN (CASE WHEN ROUND(A.FEE_AMT_SUM/A.SVR_CNT,2)<B.TRD_AMT1 THEN TRD_SER1 "
					+ "WHEN ROUND(A.FEE_AMT_SUM/A.SVR_CNT,2)<B.TRD_AMT2 THEN TRD_SER2 ELSE 0 END)*A.SVR_CNT ELSE 0 END) AS SVR_OWE "
				    + "FROM URMTYPET B WHERE A.MCC_SUB_CD=B.TYP_ID AND A.AC_MTH=?) WHERE EXISTS (SELECT 1 FROM URMTYPET B WHERE A.MCC_SUB_CD=B.TYP_ID AND A.AC_MTH=?)";
	 		// SIM_MTH_FEE and MTH_OWE are FEE_PER_MTH times MTH_CNT. FEE_PER_TRM is
	 		// FEE_AMT_SUM/SVR_CNT rounded to 2 places. Each counted terminal is charged TRD_SER1
	 		// below TRD_AMT1, TRD_SER2 below TRD_AMT2, and otherwise nothing. For example, 300
	 		// over 4 terminals is 75.00, so with tiers of 50 and 100 and TRD_SER2 of 20 the fee is
	 		// 80. SVR_CNT 0 gives 0 for all three fee columns.
	 		if (log.isInfoEnabled())
                log.info("Execute SQL:[" + calmthsvr1 + "][" + feePerMth + "," + feePerMth + "," + acDt.substring(0, 6) + "," + acDt.substring(0, 6) + "]");
            retCd = dbUtil.execUpdateBind(calmthsvr1, new String[] { feePerMth, feePerMth, acDt.substring(0, 6), acDt.substring(0, 6)});
            log.info("retCd of SQL is:" + retCd);
            if (retCd < 0) {
                HiATCUtils.addMsg(ctx, "ACM00004", new String[] { "UPD RPTMTHSVR STEP3 ERROR!" });
                log.info("NO DATA UPDATE!");
                return 1;
            }
        }
		return 0;
	}
	
}
