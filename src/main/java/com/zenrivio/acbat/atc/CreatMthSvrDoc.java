/*
 * Copies the previous month's MTH_OWE and SVR_OWE amounts into the BSPMTHSVR interface table, but
 * only in the first half of the month. execute derives the month from the GWA date AC_DT and reads
 * the matching RPTMTHSVR rows for merchants whose MERC_STS is '0' through a JDBC statement. It
 * turns each row into a map with iniHashMap and passes it to iniBspMthSvr, which inserts one row
 * tagged with the message body's batch number. The static batSeq counter numbers the inserted
 * rows, is shared by all calls, and is not reset by execute.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CreatMthSvrDoc {

	/**
	 * Advanced only after a successful insert, so a failed insert does not use up a number.
	 */
	public static int batSeq = 1;
	/**
	 * Always returns 0. ACM00000 marks success or a skipped day; an insert failure leaves its
	 * ACM00009 message and stops; exceptions inside the loop are rethrown as HiException 220205.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException{		
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String acDt = GWA.getChildValue("AC_DT");  //账务日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date curAcDt = null;
		try {
			curAcDt = sdf.parse(acDt);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(curAcDt);
		// Work runs only on days 1 to 15; from day 16 on it reports success without reading or
		// writing.
		if(cal.get(Calendar.DAY_OF_MONTH) >= 16){
			HiATCUtils.addMsg(ctx, "ACM00000", new String[] {"SUCC!"});
            return 0;
		}
		// Because the day is at most 15, the date stepped back one month always exists, and
		// January rolls back to December of the prior year. The first six characters of the
		// yyyyMMdd result are the AC_MTH value queried.
		cal.add(Calendar.MONTH, -1);
		String stlDt = sdf.format(cal.getTime());
		
		// Rows whose two amounts sum to zero are left out.
		String qrymthsvrlst = "SELECT A.MERC_ID,A.MTH_OWE,A.SVR_OWE FROM RPTMTHSVR A,URMTMINF B "+
							  "WHERE A.MTH_OWE+A.SVR_OWE!=0 AND A.AC_MTH=? AND A.MERC_ID=B.MERC_ID "+
							  "AND B.MERC_STS='0'";
		if(log.isInfoEnabled())
			log.info("Execute SQL:["+qrymthsvrlst+"]["+stlDt.substring(0, 6)+"]");
		
		HashMap mthsvrMap;
		int retCd;
		ResultSet rs = null;
    	PreparedStatement stmt = null;
    	try{
    		Connection conn = ctx.getDataBaseUtil().getConnection();
    		//查询余额和应付服务费表信息
			stmt = conn.prepareStatement(qrymthsvrlst);
			stmt.setString(1, stlDt.substring(0,6));
			rs = stmt.executeQuery();
			while(rs != null && rs.next()){
				//初始化hashmap
				log.info("INIT HASHMAP!");
				mthsvrMap = iniHashMap(rs,ctx);
				if(mthsvrMap == null){
					HiATCUtils.addMsg(ctx, "ACM00013", new String[]{"MTHSVR STLINFO NOT EXIST!"});
					return 0;
				}
				//初始化BSPMTHSVR 接口取数
				log.info("INIT BSPINF!");
		    	retCd = iniBspMthSvr(mthsvrMap,ctx);
		    	if(retCd == 1){
		    		return 0;
		    	}
			}
    	}catch (Exception e) {
        	throw HiException.makeException("220205", e);
		}finally {
    		// The statement is closed on every path out; the result set goes with it.
    		ctx.getDataBaseUtil().close(stmt);
		}
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {"SUCC!"}); 
        return 0;
	}
	
	/**
	 * Reads the current row without moving the cursor, so rs.next() in execute controls the
	 * iteration.
	 */
	public static HashMap iniHashMap(ResultSet rs,HiMessageContext ctx)throws HiException{
		 HashMap mthsvrMap=new HashMap();
		 Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		 log.info("INIT HASHMAP!");
		 try{ 
			mthsvrMap.put("MERC_ID", rs.getString("MERC_ID"));
			mthsvrMap.put("MTH_OWE", rs.getString("MTH_OWE"));
			mthsvrMap.put("SVR_OWE", rs.getString("SVR_OWE"));
		 }catch (Exception e) {
		    throw HiException.makeException("220205", e);
		 }
		 return mthsvrMap;
	}
	
	public static int iniBspMthSvr(HashMap mthsvrMap, HiMessageContext ctx)throws HiException{
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		log.info("INIT BSPINF!");
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = (HiETF) msg.getBody();
    	// Every row of one run shares this BAT_NO and is told apart by BAT_SEQ.
    	String batNo = root.getChildNode("BSP_INF").getChildValue("BAT_NO");
		
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		
		String instBspInfo = "INSERT INTO BSPMTHSVR(AC_DT,MERC_ID,MTH_OWE,SVR_OWE,BAT_NO,BAT_SEQ,STATUS,DO_FLG,TXN_STS,TM_SMP) "+
					         "VALUES(?,?,?,?,?,?,?,?,?,?)";
		if(log.isInfoEnabled())
			log.info("["+instBspInfo+"]["+acDt+","+
												  mthsvrMap.get("MERC_ID")+","+
												  mthsvrMap.get("MTH_OWE")+","+
												  mthsvrMap.get("SVR_OWE")+","+
												  batNo+","+batSeq+","+"U"+","+"Y"+","+
												  "U"+","+GetDateTime.getTimeStamp()+"]");
		int retCd = dbUtil.execUpdateBind(instBspInfo, new String[]{
				acDt,
				(String)mthsvrMap.get("MERC_ID"),
				(String)mthsvrMap.get("MTH_OWE"),
				(String)mthsvrMap.get("SVR_OWE"),
				batNo,
				String.valueOf(batSeq),
				"U",
				"Y",
				"U",
				GetDateTime.getTimeStamp()
		});
		log.info("retCd of SQL is:"+retCd);
		if(retCd < 1){
			HiATCUtils.addMsg(ctx, "ACM00009", new String[]{"INSERT ERROR!"});
			return 1;
		}
		batSeq++;
		return 0;
	}
}
